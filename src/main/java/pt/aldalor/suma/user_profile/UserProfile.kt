package pt.aldalor.suma.user_profile

import android.content.SharedPreferences
import android.support.v4.app.Fragment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import pt.aldalor.suma.App

/**
 * Placeholder: completed by its own issue.
 */
class UserProfile : Fragment() {

    lateinit var rootView: View
    val preferences: SharedPreferences = App.instance.preferences

    fun enableDisableLoginsButton(rootView: View, enabled: Boolean) {
    }

    fun fetchUserPicture(imageView: ImageView) {
    }

    fun Logout(type: Int) {
    }

    fun loginSocial(email: String, loginType: Int, name: String, photoUrl: String) {
    }

    fun updateUser(editButton: Button, logoutButton: Button, userPhoto: ImageView, userPhotoEdit: ImageView,
                   username: TextView, usernameEdit: EditText, email: TextView, emailEdit: EditText,
                   phoneNumber: TextView, phoneNumberEdit: EditText, traceStatus: TextView,
                   traceStatusLayout: LinearLayout, traceEdit: Switch) {
    }

    fun goBack() {
    }

    companion object {
        const val TAG = "UserProfile"
        const val FACEBOOK_LOGIN_TYPE = 1
    }
}
