/*
 * Stand-in for the Facebook SDK's LoginManager. Facebook sign-in is a host: the stand-in reports
 * the one account a run gives it in the system property "standin.facebook", read at each
 * logInWithReadPermissions:
 * - "id,name,email" logs that account in (the e-mail may be left empty: "id,name,"; the name is
 *   everything between the first and the last comma) with an access token that holds the
 *   permissions asked for;
 * - "cancel" is a login the user cancelled (onCancel);
 * - "error:message" is a failed login (onError with that message);
 * - unset is a failed login (onError "no account"), as is a value without two commas.
 * The outcome goes, posted on the main looper, to the callback registered last (registerCallback);
 * none is delivered when no callback is registered. logOut has no login to forget.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public final class LoginManager {

    private static final String ACCOUNT_PROPERTY = "standin.facebook";

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-in opens no login activity, so callbackManager receives no result to hand on; the
     * outcome goes straight to callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, final Collection<String> permissions) {
        final String account = System.getProperty(ACCOUNT_PROPERTY);
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    target.onError(new FacebookException("no account"));
                } else if (account.equals("cancel")) {
                    target.onCancel();
                } else if (account.startsWith("error:")) {
                    target.onError(new FacebookException(account.substring("error:".length())));
                } else {
                    int firstComma = account.indexOf(',');
                    int lastComma = account.lastIndexOf(',');
                    if (firstComma < 0 || firstComma == lastComma) {
                        target.onError(new FacebookException(ACCOUNT_PROPERTY + " is not id,name,email: " + account));
                        return;
                    }
                    target.onSuccess(new LoginResult(new AccessToken(account.substring(0, firstComma).trim(),
                            account.substring(firstComma + 1, lastComma).trim(),
                            account.substring(lastComma + 1).trim(),
                            permissions)));
                }
            }
        });
    }

    public void logOut() {
    }
}
