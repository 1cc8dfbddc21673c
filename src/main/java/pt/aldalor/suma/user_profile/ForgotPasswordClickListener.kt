/*
 * Builds the forgot-password dialog around an inflated email field, then lets
 * ForgotPasswordShowListener wire the send button once the dialog is shown.
 */
package pt.aldalor.suma.user_profile

import android.app.AlertDialog
import android.view.View

import pt.aldalor.suma.R

/**
 * Shows a dialog with an email input so the user can request a password reset
 */
internal class ForgotPasswordClickListener(val profile:UserProfile) : View.OnClickListener {
    override fun onClick(v:View) {
        val input = profile.layoutInflater.inflate(R.layout.layout_edit_text,null)

        val dialog = AlertDialog.Builder(profile.activity)
                .setView(input)
                .setMessage(profile.getString(R.string.forgot_password_message))
                .setTitle(profile.getString(R.string.warning))
                .setPositiveButton(profile.getString(R.string.send),null)
                .setNegativeButton(profile.getString(R.string.cancelar),null)
                .setCancelable(false)
                .create()
        // Send is registered with a null listener, which would only dismiss the dialog. The show
        // listener overrides its click handling, so the dialog stays open until a successful
        // response dismisses it.
        dialog.setOnShowListener(ForgotPasswordShowListener(this,dialog,input))

        dialog.show()
    }

}
