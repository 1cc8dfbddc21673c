/*
 * Runs the user's account screen as a fragment: a login form (email and password, Facebook,
 * registration, forgotten password) and, once a UserId is stored, a profile with read and edit
 * modes and a vCard QR code. Most state lives in the app's SharedPreferences. UserId chooses
 * between login and profile on creation, EDITING_PROFILE decides what the edit, logout and photo
 * buttons do, and the user fields fill the profile. Back-office calls go through
 * App.instance.backOffice, with listeners that re-enable the buttons. Photo picks and Facebook
 * results come back through onActivityResult.
 */
package pt.aldalor.suma.user_profile

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.JsonObject
import com.google.zxing.WriterException
import com.j256.ormlite.table.TableUtils

import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.BuildConfig
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The user's screen. With no user logged in (UserId -1) it shows the login form; with one, the
 * profile and the QR code of the user's vCard. The edit button switches the profile to its edit
 * fields and, pressed again, sends them; the logout button then cancels the edit.
 */
class UserProfile : Fragment() {

    /**
     * Set in onCreateView. The other methods reach every view through it, so calling them before
     * the view exists throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View
    /**
     * EDITING_PROFILE is kept in these preferences rather than in a field, so it outlives the
     * fragment; showProfile sets it back to false whenever a profile is shown.
     */
    val preferences: SharedPreferences = App.instance.preferences
    /**
     * Created in onCreateView, and every activity result is forwarded to it so the Facebook SDK
     * can finish its login flow.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * A single indeterminate dialog that is shown and dismissed only through
     * enableDisableLoginsButton.
     */
    private lateinit var loadingBar: ProgressDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.userprofile, container, false)
        Utils.navigationBar(rootView, getString(R.string.profile_label), activity!!)

        loadingBar = ProgressDialog(activity)
        loadingBar.isIndeterminate = true
        // The dialog is not cancelable, so it stays until a reply re-enables the buttons.
        loadingBar.setCancelable(false)

        val formEmail = rootView.findViewById<EditText>(R.id.form_email)
        val formPassword = rootView.findViewById<EditText>(R.id.form_password)
        rootView.findViewById<View>(R.id.show_hide_pw).setOnTouchListener(PasswordVisibilityTouchListener(formPassword))
        // The email is trimmed but the password is sent exactly as typed, so leading or trailing
        // spaces in it count.
        rootView.findViewById<View>(R.id.login_bt).setOnClickListener {
            val user = JsonObject()
            user.addProperty("email", formEmail.text.toString().trim())
            user.addProperty("password", formPassword.text.toString())
            login(user)
        }
        // Registration opens as a new fragment through MainActivity's transaction.
        rootView.findViewById<View>(R.id.register_bt).setOnClickListener {
            (activity as MainActivity).performTransaction(UserRegister())
        }
        rootView.findViewById<View>(R.id.forgot_password).setOnClickListener(ForgotPasswordClickListener(this))

        // The Facebook callback is registered again on every view creation, before any Facebook
        // login can start.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, FacebookLoginCallback(this))
        rootView.findViewById<View>(R.id.facebook_bt).setOnClickListener {
            // The form is disabled and the wait dialog is shown before the Facebook flow starts.
            enableDisableLoginsButton(rootView, false)
            // Asks for the public_profile and email permissions. Passing this fragment makes the
            // result arrive in its onActivityResult, which forwards it to callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
        }

        val editButton = rootView.findViewById<Button>(R.id.edit_bt)
        val logoutButton = rootView.findViewById<Button>(R.id.logout_bt)
        // The same button has two roles, chosen by EDITING_PROFILE. In read mode it enters edit
        // mode; in edit mode it saves, passing updateUser every view that the reply handler has to
        // update.
        editButton.setOnClickListener {
            if (preferences.getBoolean("EDITING_PROFILE", false)) {
                updateUser(editButton, logoutButton, rootView.findViewById(R.id.userphoto), rootView.findViewById(R.id.userphoto_edit),
                        rootView.findViewById(R.id.username), rootView.findViewById(R.id.username_edit),
                        rootView.findViewById(R.id.email), rootView.findViewById(R.id.email_edit),
                        rootView.findViewById(R.id.phone_number), rootView.findViewById(R.id.phone_number_edit),
                        rootView.findViewById(R.id.trace_status), rootView.findViewById(R.id.trace_status_layout),
                        rootView.findViewById(R.id.trace_edit))
            } else {
                setEditing(true)
            }
        }
        logoutButton.setOnClickListener {
            // While editing, this button is Cancel: showProfile refills every field from the
            // stored values, dropping the edits, and returns to read mode. Otherwise it logs out
            // as type 1, which keeps the app's Google access.
            if (preferences.getBoolean("EDITING_PROFILE", false)) showProfile() else Logout(1)
        }
        rootView.findViewById<View>(R.id.delete_bt).setOnClickListener(DeleteAccountButtonListener(this))
        // The photo is changed only while editing: the system's image picker, then PhotoUploadTask.
        rootView.findViewById<View>(R.id.update_photo).setOnClickListener {
            if (preferences.getBoolean("EDITING_PROFILE", false)) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                startActivityForResult(intent, PICK_PHOTO)
            }
        }

        // -1 means no user is stored. The login form then stays as the layout shows it.
        if (preferences.getInt("UserId", -1) != -1) {
            showProfile()
        }
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the Facebook callback manager first. Only a successful PICK_PHOTO
        // carrying a content URI is handled below.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && uri != null) {
            // Decoded with default options, so the bitmap has the image's full size.
            val selectedImage = BitmapFactory.decodeStream(activity!!.contentResolver.openInputStream(uri))
            val updatePhoto = rootView.findViewById<FrameLayout>(R.id.update_photo)
            // PhotoUploadListener enables the photo again when the reply arrives.
            updatePhoto.isEnabled = false
            // Shows the wait dialog for the duration of the upload.
            enableDisableLoginsButton(rootView, false)
            PhotoUploadTask(this, updatePhoto, selectedImage).execute()
        }
    }

    /**
     * False disables the login form's buttons and shows the wait dialog; true undoes both.
     */
    fun enableDisableLoginsButton(rootView: View, enabled: Boolean) {
        // These four ids belong to the login form, but they remain in rootView while the profile
        // shows. That is why this method also serves as the wait dialog for profile saves and
        // photo uploads.
        for (id in intArrayOf(R.id.login_bt, R.id.register_bt, R.id.forgot_password, R.id.facebook_bt)) {
            rootView.findViewById<View>(id).isEnabled = enabled
        }
        if (!enabled) {
            loadingBar.show()
            // Set after show(), whose first call installs the dialog's own content.
            loadingBar.setContentView(R.layout.wait)
        } else if (loadingBar.isShowing) {
            // Only a dialog that is showing is dismissed, so a call with true when nothing is
            // shown leaves the dialog alone.
            loadingBar.dismiss()
        }
    }

    /**
     * The stored ProfilePicture, cropped to a circle; login_template shows while it loads.
     */
    fun fetchUserPicture(imageView: ImageView) {
        // DiskCacheStrategy.ALL keeps both the downloaded original and the circle-cropped result,
        // so the read and edit image views can reuse the cached data.
        Glide.with(this).load(preferences.getString("ProfilePicture", "")).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.login_template).circleCrop()).into(imageView)
    }

    /**
     * Logs the user out of the back office, Facebook and Google sign-in, clears the user's
     * preferences and likes and shows the login form. Type 0 follows the deletion of the account,
     * so the app's Google access is revoked as well.
     */
    fun Logout(type: Int) {
        // The back office logout has no listener, so the local sign-out below goes ahead without
        // waiting for its reply.
        App.instance.backOffice.logoutUser(null)
        LoginManager.getInstance().logOut()

        // A lateinit local, so the connection callback created inside the builder chain can refer
        // to the client it belongs to.
        lateinit var googleApiClient: GoogleApiClient
        googleApiClient = GoogleApiClient.Builder(activity!!)
                .addApi(Auth.GOOGLE_SIGN_IN_API, GoogleSignInOptions.DEFAULT_SIGN_IN)
                .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                    override fun onConnected(bundle: Bundle?) {
                        // Google sign-out needs a connected client, so it runs from onConnected,
                        // after connect() below, and not directly in Logout.
                        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(LogoutLogCallback)
                        if (type == 0) {
                            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(LogoutNoOpCallback)
                        }
                    }

                    override fun onConnectionSuspended(cause: Int) {
                    }
                })
                .build()
        googleApiClient.connect()

        val editor = preferences.edit()
        // Removes USER_KEYS and every key starting with Option_, and leaves the app's other
        // settings. Example: with UserId, Option_news and LastInfoNoticias stored, the first two
        // go and LastInfoNoticias stays.
        for (key in preferences.all.keys) {
            if (key in USER_KEYS || key.startsWith("Option_")) {
                editor.remove(key)
            }
        }
        editor.apply()
        // Likes belong to the logged-in user, so the whole UserLike table is emptied together with
        // the preferences.
        TableUtils.clearTable(App.instance.database.connectionSource, UserLike::class.java)

        // Switches back to the login form. The profile views keep their old text until showProfile
        // fills them again.
        rootView.findViewById<View>(R.id.profile_layout).visibility = View.GONE
        rootView.findViewById<View>(R.id.login_layout).visibility = View.VISIBLE
    }

    /**
     * Builds the social-login body (email, name, picture URL and a login_type code such as
     * FACEBOOK_LOGIN_TYPE 1) with no password, and sends it through the same login path as the
     * form.
     */
    fun loginSocial(email: String, loginType: Int, name: String, photoUrl: String) {
        val user = JsonObject()
        user.addProperty("email", email)
        user.addProperty("name", name)
        user.addProperty("picture", photoUrl)
        user.addProperty("login_type", loginType)
        login(user)
    }

    /**
     * Sends the edit fields to the back office; UserProfileUpdateListener handles the reply.
     */
    fun updateUser(editButton: Button, logoutButton: Button, userPhoto: ImageView, userPhotoEdit: ImageView,
                   username: TextView, usernameEdit: EditText, email: TextView, emailEdit: EditText,
                   phoneNumber: TextView, phoneNumberEdit: EditText, traceStatus: TextView,
                   traceStatusLayout: LinearLayout, traceEdit: Switch) {
        // These are the back office's field names (Name, Email, PHONE, IS_PUBLIC), not the
        // preference keys that showProfile reads.
        val user = JsonObject()
        user.addProperty("Name", usernameEdit.text.toString())
        user.addProperty("Email", emailEdit.text.toString())
        user.addProperty("PHONE", phoneNumberEdit.text.toString())
        user.addProperty("IS_PUBLIC", traceEdit.isChecked)
        // Shows the wait dialog while the save is in flight.
        enableDisableLoginsButton(rootView, false)
        App.instance.backOffice.updateUser(user, UserProfileUpdateListener(this, traceStatusLayout, traceEdit, username,
                usernameEdit, email, emailEdit, phoneNumber, phoneNumberEdit, userPhoto, userPhotoEdit, logoutButton,
                editButton, traceStatus))
    }

    fun goBack() {
        activity!!.onBackPressed()
    }

    /**
     * The body goes to the back office's login: "email" and "password", or a social login.
     */
    private fun login(user: JsonObject) {
        enableDisableLoginsButton(rootView, false)
        App.instance.backOffice.loginUser(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The reply can arrive after the fragment is detached, and then getString and
                // activity would throw, so the reply is ignored.
                if (isAdded) {
                    enableDisableLoginsButton(rootView, true)
                    // A null response means the user is logged in.
                    if (response == null) {
                        showProfile()
                    } else {
                        Toast.makeText(activity, getString(R.string.login_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }, user)
    }

    /**
     * Fills the profile, in read mode, from the stored user, with the QR code of the vCard that
     * UserProfileUpdateListener builds after an edit.
     */
    private fun showProfile() {
        rootView.findViewById<View>(R.id.login_layout).visibility = View.GONE
        rootView.findViewById<View>(R.id.profile_layout).visibility = View.VISIBLE

        val username = preferences.getString("Username", "")
        val email = preferences.getString("Email", "")
        val phone = preferences.getString("Phone", "")
        // IsPublic defaults to true, so a user with no stored value shows as public and the switch
        // starts checked.
        val isPublic = preferences.getBoolean("IsPublic", true)
        rootView.findViewById<TextView>(R.id.username).text = username
        rootView.findViewById<EditText>(R.id.username_edit).setText(username)
        rootView.findViewById<TextView>(R.id.email).text = email
        rootView.findViewById<EditText>(R.id.email_edit).setText(email)
        rootView.findViewById<TextView>(R.id.phone_number).text = phone
        rootView.findViewById<EditText>(R.id.phone_number_edit).setText(phone)
        // The read view shows a yes or no string, while the edit switch mirrors the same flag.
        rootView.findViewById<TextView>(R.id.trace_status).text = getString(if (isPublic) R.string.yes else R.string.no)
        rootView.findViewById<Switch>(R.id.trace_edit).isChecked = isPublic
        fetchUserPicture(rootView.findViewById(R.id.userphoto))
        fetchUserPicture(rootView.findViewById(R.id.userphoto_edit))

        // The vCard uses version 3.0 with lines joined by \n. Example: username X, phone 912 and
        // email e give the lines N:X, TEL:912 and EMAIL:e between BEGIN and END.
        val contact = ("BEGIN:VCARD" + "\n"
                + "VERSION:3.0" + "\n"
                + "N:" + username + "\n"
                + "TEL:" + phone + "\n"
                + "EMAIL:" + email + "\n"
                + "END:VCARD")
        // Only an encoding WriterException is caught. The QR view then keeps what it showed
        // before, and the profile still ends in read mode.
        try {
            rootView.findViewById<ImageView>(R.id.qr_code).setImageBitmap(Utils.createQRCode(contact, activity!!))
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        // Always ends in read mode, so both Cancel and a completed login leave edit mode through
        // here.
        setEditing(false)
    }

    /**
     * Shows the edit fields or the read ones, as UserProfileUpdateListener does after a save (the
     * phone number shows only while editing), and keeps EDITING_PROFILE in step.
     */
    private fun setEditing(editing: Boolean) {
        // Example: with editing true, the read views become GONE, the edit views VISIBLE, and the
        // buttons read Save and Cancel.
        val read = if (editing) View.GONE else View.VISIBLE
        val edit = if (editing) View.VISIBLE else View.GONE
        for (id in intArrayOf(R.id.userphoto, R.id.username, R.id.email)) {
            rootView.findViewById<View>(id).visibility = read
        }
        // The read phone_number view is in neither list, so setEditing leaves its visibility as
        // the layout set it.
        for (id in intArrayOf(R.id.userphoto_edit, R.id.username_edit, R.id.email_edit, R.id.phone_number_edit)) {
            rootView.findViewById<View>(id).visibility = edit
        }
        // Without HAS_NETWORKING, the trace status and its switch stay hidden in both modes.
        rootView.findViewById<View>(R.id.trace_status_layout).visibility = if (BuildConfig.HAS_NETWORKING) read else View.GONE
        rootView.findViewById<View>(R.id.trace_edit).visibility = if (BuildConfig.HAS_NETWORKING) edit else View.GONE
        rootView.findViewById<Button>(R.id.edit_bt).text = getString(if (editing) R.string.save else R.string.edit_information)
        rootView.findViewById<Button>(R.id.logout_bt).text = getString(if (editing) R.string.cancelar else R.string.logout)
        // Written last, so the button handlers read the new mode on their next click.
        preferences.edit().putBoolean("EDITING_PROFILE", editing).apply()
    }

    companion object {
        const val TAG = "UserProfile"
        const val FACEBOOK_LOGIN_TYPE = 1
        /**
         * The request code that onActivityResult matches for the image picker.
         */
        private const val PICK_PHOTO = 1
        /**
         * The keys removed at logout, together with every key starting with Option_.
         * EDITING_PROFILE is among them, so the next login starts in read mode.
         */
        private val USER_KEYS = listOf("UserId", "Username", "Email", "Phone", "ProfilePicture", "IsPublic", "Trace", "GUID", "EDITING_PROFILE")
    }
}
