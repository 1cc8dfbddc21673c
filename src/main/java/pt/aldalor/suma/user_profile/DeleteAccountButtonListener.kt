/*
 * Opens a yes/no warning dialog on click. Yes hands off to DeleteAccountConfirmListener, which
 * gets this listener and reaches the fragment through its profile field. No just closes the
 * dialog.
 */
package pt.aldalor.suma.user_profile

import android.support.v7.app.AlertDialog
import android.view.View

import pt.aldalor.suma.R

/**
 * Shows the delete account confirmation dialog
 */
internal class DeleteAccountButtonListener : View.OnClickListener {

    val profile:UserProfile

    constructor(profile:UserProfile){
        this.profile = profile
    }

    override fun onClick(v:View){
        AlertDialog.Builder(profile.activity!!)
            .setTitle(R.string.warning)
            .setMessage(R.string.confirm_delete_account)
            .setPositiveButton(R.string.yes,DeleteAccountConfirmListener(this))
            .setNegativeButton(R.string.no,null)
            .show()
        }
}
