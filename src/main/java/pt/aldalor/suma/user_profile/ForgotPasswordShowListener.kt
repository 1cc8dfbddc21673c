/*
 * Once shown, the dialog's positive button exists and gets ForgotPasswordSubmitListener in place
 * of its default dismissing handler. The fields carry the click listener, dialog and input onward.
 */
package pt.aldalor.suma.user_profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

internal class ForgotPasswordShowListener(val clickListener:ForgotPasswordClickListener,val dialog:AlertDialog,val input:View) : DialogInterface.OnShowListener {
    override fun onShow(dialogInterface: DialogInterface?) {
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener(ForgotPasswordSubmitListener(this))
    }
}
