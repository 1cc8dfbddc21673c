/*
 * Reads and trims the typed email. If Utils.validEmail accepts it, the login buttons are disabled
 * and the reset request is posted to the back office. Otherwise an invalid-email toast appears and
 * the dialog stays open.
 */
package pt.aldalor.suma.user_profile

import android.view.View
import android.widget.EditText
import android.widget.Toast

import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * Submits the form to forgot the password to the server
 */
internal class ForgotPasswordSubmitListener(val showListener:ForgotPasswordShowListener) : View.OnClickListener {
    override fun onClick(v: View) {
        val profile = showListener.clickListener.profile
        val email = showListener.input.findViewById<EditText>(R.id.edit_text).text.toString().trim()

        if (Utils.validEmail(email)) {
            // ForgotPasswordResponseListener re-enables these when the server replies.
            profile.enableDisableLoginsButton(profile.rootView,false)
            App.getInstance().backOffice.postForgotPassword(email,ForgotPasswordResponseListener(this))
        }
        else {
            Toast.makeText(profile.activity!!,profile.getString(R.string.invalid_email),Toast.LENGTH_SHORT).show()
        }
    }
}
