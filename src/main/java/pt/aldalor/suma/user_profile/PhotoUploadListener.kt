/*
 * Handles the back office reply to a photo upload started by PhotoUploadTask, doing nothing once
 * the fragment is detached.
 */
package pt.aldalor.suma.user_profile

import android.widget.ImageView
import android.widget.Toast

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.R

class PhotoUploadListener : Listener<Any> {

    private val task:PhotoUploadTask

    constructor(task:PhotoUploadTask){
        this.task = task
    }

    override fun onResponse(response: Any?) {
        if(task.profile.isAdded) {
            val fragment = task.profile
            fragment.enableDisableLoginsButton(fragment.rootView, true)
            // Views and toasts are touched on the UI thread, as Android requires.
            fragment.activity!!.runOnUiThread {
                // Null means success: both the profile photo and its edit copy reload the picture.
                // Any other response shows a generic error.
                if (response == null) {
                    val view = fragment.view!!
                    fragment.fetchUserPicture(view.findViewById<ImageView>(R.id.userphoto))
                    fragment.fetchUserPicture(view.findViewById<ImageView>(R.id.userphoto_edit))
                    Toast.makeText(fragment.activity, fragment.getString(R.string.photo_updated), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(fragment.activity, fragment.getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
                // The update-photo control is enabled again in both cases.
                task.updatePhoto.isEnabled = true
            }
        }
    }
}
