/*
 * Tests contact sharing on the networking screen, both through the list of other users and through
 * the QR reader that turns a scanned vCard into a contacts insert. openNetworking builds
 * MainActivity, taps the networking button and drains the main looper so the fragment is on top.
 * Both paths end in acceptOffer, which confirms the latest dialog and checks the name, phone and
 * email extras of the Insert intent. The QR test runs with native graphics so that bitmaps hold
 * real pixels for encoding and decoding.
 */
package pt.aldalor.suma.networking

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.ContactsContract.Intents.Insert
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest
import pt.aldalor.suma.Utils

/**
 * Fixes the screen at 360x640 dp and xhdpi for every test here.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NetworkingTest : StandInTest() {

    private fun openNetworking(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.networking_bt).performClick()
        // Drains the main looper so the fragment transaction has run before the caller looks for
        // views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Accepts the contact offer and checks the contacts insert it starts. */
    private fun acceptOffer(activity: Activity, name: String, phone: String, email: String) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(Insert.ACTION, insert.action)
        // The three extras are compared as one list, so a mismatch shows all of them at once.
        assertEquals(listOf(name, phone, email), listOf(Insert.NAME, Insert.PHONE, Insert.EMAIL).map { insert.getStringExtra(it) })
    }

    @Test
    fun networkButtonWithoutLoginShowsTheDialog() {
        val activity = openNetworking()
        // No UserId is stored, so the network button shows the no_login dialog and Networking
        // stays on top.
        activity.findViewById<View>(R.id.rede).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.no_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_container) is Networking)
    }

    @Test
    fun networkListShowsOnlyPublicUsersAndOffersTheirContact() {
        // Storing UserId 2 is all the login this screen needs. The list then holds a single row,
        // for user 1.
        App.instance.preferences.edit().putInt("UserId", 2).apply()
        val activity = openNetworking()
        activity.findViewById<View>(R.id.rede).performClick()
        waitFor { activity.findViewById<ListView>(R.id.list)?.adapter != null }
        val list = activity.findViewById<ListView>(R.id.list)
        assertEquals(1, list.adapter.count)
        // getView builds the row straight from the adapter, without waiting for layout.
        val row = list.adapter.getView(0, null, list)
        assertEquals(listOf("Maria Oliveira", "maria.oliveira@correio.example", "+351 912 345 678"),
                listOf(R.id.name, R.id.email, R.id.phone).map { row.findViewById<TextView>(it).text.toString() })

        list.performItemClick(row, 0, 0)
        acceptOffer(activity, "Maria Oliveira", "+351 912 345 678", "maria.oliveira@correio.example")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrPictureOfAProfileOffersThatContact() {
        val activity = openNetworking()
        // Without camera permission, the tap only requests it.
        activity.findViewById<View>(R.id.qrcode).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The result is delivered by hand after the grant; the flow then starts QRreader.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(QRreader::class.java.name, started.component!!.className)

        // The reader is built from the started intent and asks the camera for a picture at once.
        val reader = Robolectric.buildActivity(QRreader::class.java, started).setup().get()
        val camera = shadowOf(reader).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val vCard = "BEGIN:VCARD\nVERSION:3.0\nN:João Pereira\nTEL:+351 913 456 789\nEMAIL:joao.pereira@correio.example\nEND:VCARD"
        // The camera result carries a QR image of the vCard, which leads to the same offer dialog
        // as the list.
        shadowOf(reader).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Utils.createQRCode(vCard, reader)))
        acceptOffer(reader, "João Pereira", "+351 913 456 789", "joao.pereira@correio.example")
        // The reader finishes after the offer is accepted.
        assertTrue(reader.isFinishing)

        val blankReader = Robolectric.buildActivity(QRreader::class.java).setup().get()
        val blank = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
        blank.eraseColor(Color.WHITE)
        // A plain white 120x160 picture holds no code, so the reader toasts no_contact_code and
        // finishes.
        shadowOf(blankReader).receiveResult(shadowOf(blankReader).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", blank))
        assertEquals(reader.getString(R.string.no_contact_code), ShadowToast.getTextOfLatestToast())
        assertTrue(blankReader.isFinishing)
    }
}
