/*
 * Runs when the user confirms account deletion. It logs an analytics event and checks
 * connectivity, then shows a cancelable wait dialog and asks the back office to delete the user.
 * While the fragment is still added, the response callback dismisses the wait dialog. It then logs
 * out on a null response or shows an error toast on any other.
 */
package pt.aldalor.suma.user_profile

import android.app.ProgressDialog
import android.content.DialogInterface
import android.widget.Toast

import com.microsoft.appcenter.analytics.Analytics

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * Submits the request to delete the user account
 */
internal class DeleteAccountConfirmListener : DialogInterface.OnClickListener {

    val buttonListener:DeleteAccountButtonListener

    constructor(buttonListener:DeleteAccountButtonListener){
        this.buttonListener = buttonListener
    }

    override fun onClick(dialogInterface:DialogInterface, i:Int) {

        val fragment = buttonListener.profile
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("DeleteAccount"))

        if (Utils.isOnline(fragment.activity!!)) {
            val progress = ProgressDialog(fragment.activity)
            progress.isIndeterminate = true
            // Back press can cancel the wait dialog, which ProgressCancelListener then dismisses,
            // but touches outside it can't; cancelling does not stop the delete request.
            progress.setCancelable(true)
            progress.setCanceledOnTouchOutside(false)
            progress.show()
            progress.setContentView(R.layout.wait)
            progress.setOnCancelListener(ProgressCancelListener(progress))

            App.getInstance().backOffice.deleteUser(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    // The fragment may have been detached while the request ran, so its activity
                    // and dialog are left alone then.
                    if (fragment.isAdded) {
                        progress.dismiss()
                        if (response == null) {
                            fragment.Logout(0)
                        } else {
                            Toast.makeText(fragment.activity, fragment.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        } else {
            Toast.makeText(fragment.activity!!, fragment.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }
}
