/*
 * Keeps the last picture the camera returned in photo, and showPhoto copies it into the layout's
 * photo view, enabling share only while there is one. The camera runs through
 * startActivityForResult with the TAKE_PHOTO request code. onActivityResult stores the returned
 * thumbnail bitmap and redraws if the view exists. share then writes that bitmap to the media
 * store before sending it on.
 */
package pt.aldalor.suma.photos.selfie

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * Takes a picture with the system camera (opened on arrival and by the take_photo button), shows
 * it, and shares it through the system share sheet. The camera and storage permissions are
 * granted before this screen opens.
 */
class TakeAPhoto : Fragment() {

    /**
     * Null until a picture comes back; share stays disabled until then.
     */
    private var photo: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start, so a recreated fragment does not open the camera again over its
        // earlier result.
        if (savedInstanceState == null) {
            takePhoto()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.take_a_photo, container, false)
        Utils.navigationBar(view, getString(R.string.selfies), activity!!)
        view.findViewById<View>(R.id.take_photo).setOnClickListener { takePhoto() }
        view.findViewById<View>(R.id.share).setOnClickListener { share() }
        // Also restores the picture and the share state when the view is rebuilt while photo is
        // already set.
        showPhoto(view)
        return view
    }

    private fun takePhoto() {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            val bitmap = data?.extras?.get("data") as Bitmap?
            if (bitmap != null) {
                photo = bitmap
                // The result can arrive while there is no view; then only photo is kept, and
                // onCreateView shows it later.
                if (view != null) {
                    showPhoto(view!!)
                }
            }
        }
    }

    private fun showPhoto(view: View) {
        view.findViewById<ImageView>(R.id.photo).setImageBitmap(photo)
        view.findViewById<View>(R.id.share).isEnabled = photo != null
    }

    /**
     * The picture is stored in the gallery first, so the receiving app gets a content address.
     */
    private fun share() {
        // insertImage returns the new item's content address as text, or null when it could not be
        // stored, which ends in the error toast.
        val path = MediaStore.Images.Media.insertImage(activity!!.contentResolver, photo, getString(R.string.selfies), null)
        if (path == null) {
            Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
            return
        }
        val send = Intent(Intent.ACTION_SEND)
        send.type = "image/jpeg"
        // The text address is parsed back into a Uri because EXTRA_STREAM carries a Uri.
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse(path))
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }

    companion object {
        private const val TAKE_PHOTO = 1
    }
}
