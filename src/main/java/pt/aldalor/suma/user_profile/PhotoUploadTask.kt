/*
 * Runs the photo upload off the main thread, Base64-encoding the selected bitmap and sending it to
 * the back office. PhotoUploadListener holds this task and reads profile and updatePhoto from it
 * to report the result and re-enable the control.
 */
package pt.aldalor.suma.user_profile

import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.FrameLayout

import pt.aldalor.suma.App
import pt.aldalor.suma.Utils

class PhotoUploadTask : AsyncTask<Void, Void, Void> {

    internal val profile:UserProfile
    private val selectedImage:Bitmap
    internal val updatePhoto:FrameLayout

    constructor(profile:UserProfile,updatePhoto:FrameLayout,selectedImage:Bitmap){
        this.profile = profile
        this.selectedImage = selectedImage
        this.updatePhoto = updatePhoto
    }

    override fun doInBackground(vararg params: Void?): Void? {
        App.getInstance().backOffice.updateUserPhoto(PhotoUploadListener(this), Utils.getImageBase64(selectedImage))

        return null
    }
}
