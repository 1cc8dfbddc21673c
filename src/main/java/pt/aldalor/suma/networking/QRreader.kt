package pt.aldalor.suma.networking

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import pt.aldalor.suma.R

/**
 * Reads another user's QR code: takes a picture with the system camera, decodes the QR code in
 * it and offers to add the vCard it holds (the one the profile screen shows: N, TEL, EMAIL) to the
 * device's contacts. It closes once the offer is answered, when the picture is cancelled, or after
 * saying that the picture holds no contact code.
 */
class QRreader : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without EXTRA_OUTPUT the camera returns a small bitmap under "data".
        val picture = data?.extras?.get("data") as Bitmap?
        if (requestCode != TAKE_PICTURE || resultCode != Activity.RESULT_OK || picture == null) {
            finish()
            return
        }
        val fields = readCode(picture)?.lines()?.associate { it.substringBefore(":") to it.substringAfter(":") }
        if (fields == null || fields["BEGIN"] != "VCARD") {
            Toast.makeText(this, R.string.no_contact_code, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        offerContact(this, fields["N"], fields["TEL"], fields["EMAIL"]).setOnDismissListener { finish() }
    }

    /**
     * The text of the QR code in the picture, or null when none is found.
     */
    private fun readCode(picture: Bitmap): String? {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))).text
        } catch (e: ReaderException) {
            null
        }
    }

    companion object {
        private const val TAKE_PICTURE = 1

        /**
         * Asks whether to add the contact; yes opens the contacts app's insert screen filled with
         * the name, phone and email.
         */
        fun offerContact(activity: Activity, name: String?, phone: String?, email: String?): AlertDialog {
            return AlertDialog.Builder(activity)
                    .setTitle(R.string.add_contact)
                    .setMessage(listOfNotNull(name, phone, email).joinToString("\n"))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                        intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, name)
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                        activity.startActivity(intent)
                    }
                    .setNegativeButton(R.string.no, null)
                    .show()
        }
    }
}
