/*
 * Tests the user profile screen end to end against the server: registration, login and logout, a
 * failed login, password recovery, profile edits, a photo upload, account deletion, Facebook login
 * and the register form's checks. open builds a fresh MainActivity and shows the profile fragment.
 * Small helpers read and type into views by id, and click drains the main looper after each click
 * so that the work it posted has run. logIn combines these and waits for the profile layout.
 * qrText decodes the profile's QR bitmap with ZXing, which is why the class runs with native
 * graphics.
 */
package pt.aldalor.suma.user_profile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest

@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserProfileTest : StandInTest() {

    private lateinit var activity: MainActivity
    /**
     * A getter, so each use reads App.instance.preferences anew.
     */
    private val preferences get() = App.instance.preferences

    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startUserProfileFrag()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun view(id: Int): View = activity.findViewById(id)
    /**
     * isShown is true only if the view and all its ancestors are visible, which tells whether the
     * login or the profile layout is active.
     */
    private fun shown(id: Int) = view(id).isShown
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    private fun string(id: Int) = activity.getString(id)

    private fun click(id: Int) {
        view(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logIn(email: String, password: String) {
        open()
        type(R.id.form_email, email)
        type(R.id.form_password, password)
        click(R.id.login_bt)
        waitFor { shown(R.id.profile_layout) }
    }

    private fun qrText(): String {
        val bitmap = ((view(R.id.qr_code) as ImageView).drawable as BitmapDrawable).bitmap
        // The pixels are copied as ARGB ints, the form RGBLuminanceSource takes.
        // QRCodeReader.decode throws if it finds no code, which fails the test.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun registerThenLogoutThenLogInShowsTheProfileWithTheVcardQr() {
        open()
        click(R.id.register_bt)
        type(R.id.form_username, "Rita Sousa")
        type(R.id.form_email, "rita.sousa@correio.example")
        type(R.id.form_password, "Segura789")
        click(R.id.submit)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile && shown(R.id.profile_layout) }
        // -1 is the default, meaning no user is stored.
        val userId = preferences.getInt("UserId", -1)
        assertEquals("rita.sousa@correio.example", server.users.first { it.userId == userId }.email)

        // Logout clears UserId and Username locally at once, but the server only sees it later,
        // hence the wait.
        click(R.id.logout_bt)
        assertTrue(shown(R.id.login_layout))
        assertFalse(shown(R.id.profile_layout))
        assertEquals(-1, preferences.getInt("UserId", -1))
        assertNull(preferences.getString("Username", null))
        waitFor { server.logouts.any { it.userId == userId.toString() } }

        type(R.id.form_email, "rita.sousa@correio.example")
        type(R.id.form_password, "Segura789")
        click(R.id.login_bt)
        waitFor { shown(R.id.profile_layout) }
        assertEquals("Rita Sousa", text(R.id.username))
        // TEL is empty because registration takes no phone number.
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Rita Sousa\nTEL:\nEMAIL:rita.sousa@correio.example\nEND:VCARD", qrText())
    }

    @Test
    fun aWrongPasswordKeepsTheFormAndReenablesIt() {
        open()
        type(R.id.form_email, "maria.oliveira@correio.example")
        type(R.id.form_password, "Errada000")
        // performClick without draining the looper, so the disabled Facebook button and the
        // progress dialog are seen while the request is still running.
        view(R.id.login_bt).performClick()
        assertFalse(view(R.id.facebook_bt).isEnabled)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The failure re-enables login, closes the dialog and toasts login_error, with no user
        // stored.
        waitFor { view(R.id.login_bt).isEnabled }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(string(R.string.login_error), ShadowToast.getTextOfLatestToast())
        assertTrue(shown(R.id.login_layout))
        assertEquals(-1, preferences.getInt("UserId", -1))
    }

    @Test
    fun forgotPasswordRefusesABadAddressSaysNoAccountAndClosesOnSuccess() {
        open()
        click(R.id.forgot_password)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Types the address into the dialog's field and presses its positive button.
        val submit = { email: String ->
            dialog.findViewById<EditText>(R.id.edit_text).setText(email)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // An address with no domain is refused at once with invalid_email, so no wait is needed.
        submit("maria.oliveira")
        assertEquals(string(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
        // An unknown address gets the no account message from the server, and the dialog stays
        // open for another try.
        submit("ninguem@correio.example")
        waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.forgot_password_no_account) }
        assertTrue(dialog.isShowing)
        // Success closes the dialog, and the server records exactly that one recovery.
        submit("maria.oliveira@correio.example")
        waitFor { !dialog.isShowing }
        assertEquals(string(R.string.forgot_password_success), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("maria.oliveira@correio.example"), server.passwordRecoveries)
    }

    @Test
    fun anEditReachesTheBackOfficeAndReturnsToReadMode() {
        logIn("maria.oliveira@correio.example", "Segredo123")
        // The first edit_bt click enters edit mode and the second saves. The saved name and phone
        // reach the server, the text view and the QR vCard.
        click(R.id.edit_bt)
        assertTrue(shown(R.id.username_edit))
        type(R.id.username_edit, "Maria Oliveira Santos")
        type(R.id.phone_number_edit, "+351 900 000 001")
        click(R.id.edit_bt)
        waitFor { shown(R.id.username) }
        assertFalse(shown(R.id.username_edit))
        val user = server.users.first { it.userId == 1 }
        assertEquals("Maria Oliveira Santos", user.name)
        assertEquals("+351 900 000 001", user.phone)
        assertEquals("Maria Oliveira Santos", text(R.id.username))
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nN:Maria Oliveira Santos\nTEL:+351 900 000 001\nEMAIL:maria.oliveira@correio.example\nEND:VCARD", qrText())
    }

    @Test
    fun aPhotoUploadStoresTheNewPictureUrl() {
        logIn("maria.oliveira@correio.example", "Segredo123")
        click(R.id.edit_bt)
        click(R.id.update_photo)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        // The picker result is served by registering the PNG bytes of an 8x8 bitmap for that
        // content URI with the shadow resolver.
        val uri = Uri.parse("content://media/external/images/media/7")
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { ShadowToast.getTextOfLatestToast() == string(R.string.photo_updated) }
        // The server stores the picture under files/user_1.jpg, and preferences keep its full URL.
        assertTrue(server.users.first { it.userId == 1 }.picture!!.endsWith("files/user_1.jpg"))
        assertTrue(preferences.getString("ProfilePicture", null)!!.endsWith("/files/user_1.jpg"))
    }

    @Test
    fun deleteAccountReturnsToTheFormWithTheUsersPreferencesAndLikesGone() {
        logIn("joao.pereira@correio.example", "Privado456")
        // A like for user 2 is added locally, so a countOf of 0 afterwards shows that deletion
        // cleared the likes table.
        App.instance.database.userLikesDao.create(UserLike(1001, "Info", 2))
        click(R.id.delete_bt)
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { shown(R.id.login_layout) }
        assertTrue(server.users.none { it.userId == 2 })
        assertEquals(-1, preferences.getInt("UserId", -1))
        assertNull(preferences.getString("GUID", null))
        assertEquals(0L, App.instance.database.userLikesDao.countOf())
    }

    @Test
    fun theFacebookAccountLogsIn() {
        // The facebook system property supplies the account. The finally block clears both
        // properties even if an assertion fails.
        System.setProperty("standin.facebook", "fb2001,Ana Facebook,ana.facebook@correio.example")
        try {
            open()
            // A profile request that fails leaves the login buttons working for another try.
            System.setProperty("standin.facebook.graph", "error:network")
            click(R.id.facebook_bt)
            // Cleared before the retry, so the second tap succeeds.
            System.clearProperty("standin.facebook.graph")
            assertTrue(shown(R.id.login_layout) && view(R.id.facebook_bt).isEnabled)
            click(R.id.facebook_bt)
            waitFor { shown(R.id.profile_layout) }
        } finally {
            System.clearProperty("standin.facebook")
            System.clearProperty("standin.facebook.graph")
        }
        val user = server.users.first { it.email == "ana.facebook@correio.example" }
        // The account is stored with loginType "1" and becomes the stored UserId.
        assertEquals("1", user.loginType)
        assertEquals(user.userId, preferences.getInt("UserId", -1))
        assertEquals("Ana Facebook", text(R.id.username))
    }

    @Test
    fun registerShowsEachChecksMessageInOrderAndATakenEmail() {
        open()
        click(R.id.register_bt)
        // Fills the form, submits it and returns the error text that is shown.
        val submit = { name: String, email: String, password: String ->
            type(R.id.form_username, name)
            type(R.id.form_email, email)
            type(R.id.form_password, password)
            click(R.id.submit)
            text(R.id.error)
        }
        val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetworkInfo
        val connectivity = shadowOf(connectivityManager)
        // With no network, no_internet wins even though "Al" is also too short, so the network is
        // checked first. Each later call then fixes one field: name, then email, then a
        // five-letter password.
        connectivity.setActiveNetworkInfo(null)
        assertEquals(string(R.string.no_internet), submit("Al", "x", "abcde"))
        connectivity.setActiveNetworkInfo(network)
        assertEquals(string(R.string.name_minimum), submit("Al", "x", "abcde"))
        assertEquals(string(R.string.invalid_email), submit("Ana", "x", "abcde"))
        assertEquals(string(R.string.password_minimum), submit("Ana", "ana@correio.example", "abcde"))
        // A valid form with a taken email is refused by the server, so the error text is waited
        // for instead of returned.
        submit("Ana", "maria.oliveira@correio.example", "abcdef")
        waitFor { text(R.id.error) == string(R.string.email_already_exists) }
    }
}
