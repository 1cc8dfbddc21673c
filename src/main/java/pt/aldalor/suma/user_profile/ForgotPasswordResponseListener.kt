package pt.aldalor.suma.user_profile

import android.widget.Toast

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.R

/**
 * Listens to the response of the server when the forgot password link was requested and submitted.
 */
internal class ForgotPasswordResponseListener(val submitListener:ForgotPasswordSubmitListener) : Listener<Any> {
    override fun onResponse(response: Any?) {
        val profile = submitListener.showListener.clickListener.profile
        if(profile.isAdded) {
            profile.enableDisableLoginsButton(profile.rootView,true)

            // The server message arrives lower-cased and is matched as a substring; other non-null
            // responses are a generic error, and null means success.
            if(response is String && response.contains("user not found")) {
                Toast.makeText(profile.activity!!,profile.getString(R.string.forgot_password_no_account),Toast.LENGTH_SHORT).show()
            }
            else if(response != null){
                Toast.makeText(profile.activity!!,profile.getString(R.string.forgot_password_error),Toast.LENGTH_SHORT).show()
            }
            else{
                Toast.makeText(profile.activity!!,profile.getString(R.string.forgot_password_success),Toast.LENGTH_SHORT).show()
                // Only success closes the dialog; on errors it stays open for another try.
                submitListener.showListener.dialog.dismiss()
            }
        }
    }
}
