/*
 * Handles the Facebook login result. Cancel and error re-enable the login buttons, and error also
 * shows a toast. Success starts a Graph "me" request whose reply goes to FacebookProfileCallback,
 * which reaches the fragment through this callback's profile field.
 */
package pt.aldalor.suma.user_profile

import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult

import pt.aldalor.suma.R

internal class FacebookLoginCallback : FacebookCallback<LoginResult> {

    val profile:UserProfile

    constructor(profile:UserProfile){
        this.profile = profile
    }

    override fun onCancel() {
        Log.e("fb_login_sdk", "callback cancel")
        profile.enableDisableLoginsButton(profile.rootView,true)
    }

    override fun onError(exception: FacebookException) {
        Log.e("fb_login_sdk", "callback onError " + exception.message)

        var error = profile.getString(R.string.login_error)

        // Network failures get the no-internet message, matched by exact text or by substring; any
        // other error keeps the generic login error.
        if(exception.message == "net::ERR_INTERNET_DISCONNECTED" || exception.message!!.contains("CONNECTION_FAILURE"))
            error = profile.getString(R.string.no_internet)

        profile.enableDisableLoginsButton(profile.rootView,true)
        Toast.makeText(profile.activity, error, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(result: LoginResult) {
        Log.d("fb_login_sdk", "callback success")
        val request = GraphRequest.newMeRequest(result.accessToken,
                FacebookProfileCallback(this))

        val parameters = Bundle()
        // Only id, name and email are requested, and email can still be absent from the reply.
        parameters.putString("fields", "id,name,email")
        request.parameters = parameters
        request.executeAsync()
    }

}
