/*
 * Handles the answer to a profile update request for the UserProfile fragment and switches that
 * screen's display and edit views back out of edit mode. The constructor receives the fragment and
 * every view involved, and onResponse does the work only while the fragment is still added. A null
 * response is treated as success. The edited texts are copied into the read-only views, the
 * EDITING_PROFILE flag is cleared, a vCard QR code is rebuilt from the shown name, phone and
 * email, and both photo views fetch the picture again. Any other response opens a non-cancelable
 * dialog that either retries through updateUser with the same views or leaves through goBack.
 */
package pt.aldalor.suma.user_profile

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.google.zxing.WriterException

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.BuildConfig
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * Holds no state beyond these references, and the retry dialog passes each of them back to
 * updateUser.
 */
internal class UserProfileUpdateListener(
    private val userProfile: UserProfile,
    private val traceStatusLayout: LinearLayout,
    private val traceEdit: Switch,
    private val username: TextView,
    private val usernameEdit: EditText,
    private val email: TextView,
    private val emailEdit: EditText,
    private val phoneNumber: TextView,
    private val phoneNumberEdit: EditText,
    private val userPhoto: ImageView,
    private val userPhotoEdit: ImageView,
    private val logoutButton: Button,
    private val editButton: Button,
    private val traceStatus: TextView
) : Listener<Any>
{
    override fun onResponse(response: Any?)
    {
        // Skipped once the fragment is detached, because getString, getResources and getActivity
        // need an attached fragment.
        if (userProfile.isAdded)
        {
            // Runs with true for both outcomes, before the response is examined.
            userProfile.enableDisableLoginsButton(userProfile.rootView, true)

            if (response == null)
            {
                // With networking built in, the trace status row stays visible in read-only form;
                // otherwise it is hidden too. The switch is hidden either way.
                if (BuildConfig.HAS_NETWORKING)
                {
                    traceStatusLayout.visibility = View.VISIBLE
                    traceEdit.visibility = View.GONE
                }
                else
                {
                    traceStatusLayout.visibility = View.GONE
                    traceEdit.visibility = View.GONE
                }

                // Display mode: read-only views shown and edit views hidden, except the phone
                // number, which is hidden in both forms.
                username.visibility = View.VISIBLE
                usernameEdit.visibility = View.GONE
                email.visibility = View.VISIBLE
                emailEdit.visibility = View.GONE
                phoneNumber.visibility = View.GONE
                phoneNumberEdit.visibility = View.GONE
                userPhoto.visibility = View.VISIBLE
                userPhotoEdit.visibility = View.GONE
                logoutButton.text = userProfile.getResources().getString(R.string.logout)
                editButton.text = userProfile.getString(R.string.edit_information)

                username.text = usernameEdit.text
                email.text = emailEdit.text
                phoneNumber.text = phoneNumberEdit.text

                // IsPublic defaults to true, so a missing preference shows "yes".
                if (userProfile.preferences.getBoolean("IsPublic", true))
                {
                    traceStatus.text = userProfile.getString(R.string.yes)
                }
                else
                {
                    traceStatus.text = userProfile.getString(R.string.no)
                }

                Log.v("editInfo", "user posted sucessul")
                username.text = usernameEdit.text
                email.text = emailEdit.text
                phoneNumber.text = phoneNumberEdit.text

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                val editor = userProfile.preferences.edit()
                editor.putBoolean("EDITING_PROFILE", false)
                editor.apply()

                val contact = ("BEGIN:VCARD" + "\n"
                    + "VERSION:3.0" + "\n"
                    + "N:" + username.text.toString() + "\n"
                    + "TEL:" + phoneNumber.text.toString() + "\n"
                    + "EMAIL:" + email.text.toString() + "\n"
                    + "END:VCARD")
                // Looked up in the activity rather than in the fragment's own views; getActivity()
                // is non-null here because isAdded passed.
                val qrCodeImage = userProfile.getActivity()!!.findViewById<View>(R.id.qr_code) as ImageView

                // An encoding WriterException is only printed, so the previous QR image stays in
                // place.
                try
                {
                    qrCodeImage.setImageBitmap(Utils.createQRCode(contact, userProfile.getActivity()!!))
                }
                catch (e: WriterException)
                {
                    e.printStackTrace()
                }

                // Both photo views are refreshed so that either mode shows the current picture.
                userProfile.fetchUserPicture(userPhoto)
                userProfile.fetchUserPicture(userPhotoEdit)
            }
            else
            {
                // Update failed: offer to retry or to go back
                AlertDialog.Builder(userProfile.getActivity())
                    .setMessage(userProfile.getString(R.string.no_update))
                    .setTitle(userProfile.getString(R.string.warning))
                    .setPositiveButton(userProfile.getString(R.string.try_again), object : DialogInterface.OnClickListener
                    {
                        override fun onClick(dialog: DialogInterface, which: Int)
                        {
                            // Retries with the same views this listener holds, so the screen is
                            // updated in place.
                            userProfile.updateUser(editButton, logoutButton, userPhoto, userPhotoEdit, username, usernameEdit, email, emailEdit, phoneNumber, phoneNumberEdit, traceStatus, traceStatusLayout, traceEdit)
                        }
                    })
                    .setNegativeButton(userProfile.getString(R.string.cancelar), object : DialogInterface.OnClickListener
                    {
                        override fun onClick(dialog: DialogInterface, which: Int)
                        {
                            // Cancel leaves the screen instead of staying in edit mode.
                            userProfile.goBack()
                        }
                    })
                    .setCancelable(false)
                    .show()
            }
        }
    }

}
