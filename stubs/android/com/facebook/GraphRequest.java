/*
 * Stand-in for the Facebook SDK's GraphRequest, for the "me" request: executeAsync answers, posted
 * on the main looper, with a JSON object holding the fields named in the "fields" parameter
 * (comma-separated; "id,name" when not given) of the account the access token was issued for:
 * "id", "name", and "email" only when the account has an e-mail address and the login was granted
 * the "email" permission. Other fields are left out. While the system property
 * "standin.facebook.graph" is "error:message", the request fails: no object, and a response with
 * that error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final String fields = parameters.getString("fields", "id,name");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String failure = System.getProperty("standin.facebook.graph");
                if (failure != null && failure.startsWith("error:")) {
                    callback.onCompleted(null, new GraphResponse(null, failure.substring("error:".length())));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    for (String field : fields.split(",")) {
                        String name = field.trim();
                        if (name.equals("id")) {
                            me.put("id", accessToken.getUserId());
                        } else if (name.equals("name")) {
                            me.put("name", accessToken.name);
                        } else if (name.equals("email") && !accessToken.email.isEmpty()
                                && accessToken.permissions.contains("email")) {
                            me.put("email", accessToken.email);
                        }
                    }
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(null, e.getMessage()));
                    return;
                }
                callback.onCompleted(me, new GraphResponse(me, null));
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
