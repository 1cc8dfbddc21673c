/*
 * Dismisses the given wait dialog when it is cancelled, as by back press, and does nothing else.
 */
package pt.aldalor.suma.user_profile

import android.app.ProgressDialog
import android.content.DialogInterface

internal class ProgressCancelListener : DialogInterface.OnCancelListener {
    val progress:ProgressDialog

    constructor(progress:ProgressDialog) {
        this.progress = progress
    }

    override fun onCancel(dialog: DialogInterface?) {
        progress.dismiss()
    }
}
