/*
 * Shows a registration form and sends new accounts to the backend through App.instance.backOffice.
 * onCreateView wires the submit, show-password and privacy-policy handlers and creates the wait
 * dialog, which enableDisableRegisterButton later shows and dismisses. Submit validates the fields
 * locally, then calls registerUser. registerUser builds a JSON body from the form, device and app
 * details, plus coordinates taken from the fragment arguments. A null result counts as success and
 * opens the user profile screen. Any other result fills the error label, with a separate message
 * for "conflict". Analytics events mark entering, submitting and leaving.
 */
package pt.aldalor.suma.user_profile

import android.Manifest
import android.content.pm.PackageManager
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Selection
import android.text.Spannable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.microsoft.appcenter.analytics.Analytics

import org.json.JSONException

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma.WebviewSimple

class UserRegister : Fragment()
{
    /**
     * Created in onCreateView and null until then, which is why enableDisableRegisterButton checks
     * it.
     */
    private var loadingBar: ProgressDialog? = null

    /**
     * Tracks leaving the registry screen before the view is destroyed, and closes the wait dialog
     * of a registration still pending.
     */
    override fun onDestroyView()
    {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Exit", "Registry"))
        // Passing true only dismisses the dialog if it is showing, so this is harmless when
        // nothing is pending.
        enableDisableRegisterButton(true)
        super.onDestroyView()
    }

    /**
     * Creates the wait dialog before returning, and registerUser can only run from the submit
     * handler set up here, so the dialog exists by then.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val rootView = inflater.inflate(R.layout.userprofile_register, container, false)
        Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("Enter", "Registry"))
        Utils.navigationBar(rootView, getString(R.string.register_label), activity!!)
        rootView.findViewById<View>(R.id.submit).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                Utils.hideKeyboard(activity!!)
                Analytics.trackEvent(Utils.AnalyticsAppCenter.Login.name, Utils.getAnalyticsMap("RegistrySubmission"))
                // Fields are read without trimming, so spaces count toward the length checks.
                val name = (rootView.findViewById<View>(R.id.form_username) as TextView).text.toString()
                val email = (rootView.findViewById<View>(R.id.form_email) as TextView).text.toString()
                val password = (rootView.findViewById<View>(R.id.form_password) as TextView).text.toString()
                val validEmail = Utils.validEmail(email)
                // Minimums are 6 characters for the password and 3 for the name, e.g. "ab" fails
                // and "abc" passes.
                val isPasswordValid = password.length >= 6
                val isNameValid = name.length >= 3
                val messageErrorField = rootView.findViewById<View>(R.id.error) as TextView

                // Only one message is shown, chosen in the order offline, name, email, password,
                // e.g. a short name together with a bad email shows only the name message.
                if (!Utils.isOnline(activity!!) || !validEmail || !isPasswordValid || !isNameValid)
                {
                    messageErrorField.visibility = View.VISIBLE

                    if (!Utils.isOnline(activity!!))
                    {
                        messageErrorField.text = getString(R.string.no_internet)
                    }
                    else if (!isNameValid)
                    {
                        messageErrorField.text = getString(R.string.name_minimum)
                    }
                    else if (!validEmail)
                    {
                        messageErrorField.text = getString(R.string.invalid_email)
                    }
                    else
                    {
                        messageErrorField.text = getString(R.string.password_minimum)
                    }
                }
                else
                {
                    // photo is null, so the Picture property holds JSON null.
                    registerUser(email, name, password, null, rootView)
                    // Hidden at once, and registerUser's callback shows it again on failure.
                    messageErrorField.visibility = View.GONE
                }
            }
        })

        val passwordField = rootView.findViewById<View>(R.id.form_password) as EditText
        val showPsw = rootView.findViewById<View>(R.id.show_hide_pw)
        showPsw.setOnTouchListener(object : View.OnTouchListener
        {
            // Press-and-hold reveal: down shows the password and up masks it again. The cursor
            // position is saved and restored so it stays where it was across the swap.
            override fun onTouch(view: View, event: MotionEvent): Boolean
            {
                if (event.action == MotionEvent.ACTION_UP)
                {
                    val position = passwordField.selectionStart
                    passwordField.transformationMethod = PasswordTransformationMethod.getInstance()
                    Selection.setSelection(passwordField.text as Spannable, position)
                    return true
                }
                else if (event.action == MotionEvent.ACTION_DOWN)
                {
                    val position = passwordField.selectionStart
                    passwordField.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    Selection.setSelection(passwordField.text as Spannable, position)
                    return true
                }

                // Other touch actions are not consumed.
                return false
            }
        })

        // Indeterminate and not cancelable, so back press cannot dismiss it while a request is in
        // flight.
        loadingBar = ProgressDialog(activity)
        loadingBar!!.isIndeterminate = true
        loadingBar!!.setCancelable(false)

        val preferences = App.instance.preferences
        rootView.findViewById<View>(R.id.private_policy).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View)
            {
                // A missing key returns the default, which equals the compared value, so it is
                // treated the same as an unset URL.
                if (preferences.getString("PARAMS_POLITICAPRIVACIDADE", "") != "")
                {
                    if (Utils.isOnline(activity!!))
                    {
                        // Opens the policy URL in WebviewSimple with a title, through the
                        // activity's performTransaction.
                        val arguments = Bundle()
                        arguments.putString("INFO_THEME", getString(R.string.private_policy))
                        arguments.putString("URL", preferences.getString("PARAMS_POLITICAPRIVACIDADE", ""))
                        val webview = WebviewSimple()
                        webview.arguments = arguments
                        (activity as MainActivity).performTransaction(webview)
                    }
                    else
                    {
                        Toast.makeText(activity, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                    }
                }
                else
                {
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
                }
            }
        })

        return rootView
    }

    private fun registerUser(email: String, name: String, password: String, photo: String?, rootView: View)
    {
        // Shows the wait dialog before the request is built, and the callback dismisses it again
        // when the fragment is still added.
        enableDisableRegisterButton(false)

        val userData = JsonObject()

        try
        {
            userData.addProperty("Email", email)
            userData.addProperty("Name", name)
            userData.addProperty("Password", password)
            userData.addProperty("Event_ID", 29)
            userData.addProperty("Picture", photo)
            userData.addProperty("Device_Type", "android")
            // Without a stored NotificationCode the token is null, so the property becomes JSON
            // null.
            userData.addProperty("Device_Token", App.instance.preferences.getString("NotificationCode", null))
            userData.addProperty("Employee_ID", 116)
            userData.addProperty("Login_Type", "custom")
            // Combines device, API level and version code, e.g. "maker model product | API 28 |
            // Code version 42".
            var appVersion = device + " | " + androidVersion + " | "
            appVersion += getVersionCode(activity!!)
            userData.addProperty("App_Version", appVersion)
            // Adds latitude and longitude only when the fragment has arguments.
            putCoordinatesIfExists(userData)
        }
        catch (e: JSONException)
        {
            e.printStackTrace()
        }

        Log.d("UserRegister", "Register")
        // The answer arrives later, so the callback checks isAdded before it touches views,
        // resources or the activity.
        App.instance.backOffice.registerUser(object : Listener<Any>
        {
            override fun onResponse(result: Any?)
            {
                if (isAdded)
                {
                    enableDisableRegisterButton(true)

                    // null means success: a toast confirms it and MainActivity switches to the
                    // user profile fragment.
                    if (result == null)
                    {
                        Toast.makeText(activity, getString(R.string.login_registado), Toast.LENGTH_SHORT).show()
                        (activity as MainActivity).startUserProfileFrag()
                    }
                    else
                    {
                        val errorMessage: String

                        // A result equal to "conflict" means the email is taken, and any other
                        // non-null result gets the generic error.
                        if (result == "conflict")
                        {
                            errorMessage = getString(R.string.email_already_exists)
                        }
                        else
                        {
                            errorMessage = getString(R.string.error)
                        }

                        // Uses the rootView captured when the request was made to find the error
                        // label.
                        val messageLabel = rootView.findViewById<View>(R.id.error) as TextView
                        messageLabel.text = errorMessage
                        messageLabel.visibility = View.VISIBLE
                    }
                }
            }
        }, userData)
    }

    /**
     * false shows the wait dialog with the wait layout, and true dismisses it if it is showing.
     * Nothing happens before onCreateView has created the dialog.
     */
    private fun enableDisableRegisterButton(status: Boolean)
    {
        if (loadingBar != null)
        {
            if (!status)
            {
                loadingBar!!.show()
                // Called after show(), which builds the dialog's default content, so the wait
                // layout replaces it.
                loadingBar!!.setContentView(R.layout.wait)
            }
            else if (loadingBar!!.isShowing)
            {
                loadingBar!!.dismiss()
            }
        }
    }

    @Throws(JSONException::class)
    private fun putCoordinatesIfExists(user: JsonObject)
    {
        // The permission result is only logged, and the coordinates come from the arguments
        // whatever it is.
        val result = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION)
        Log.d("UserRegister", "Permissao de localização: " + (result == PackageManager.PERMISSION_GRANTED))

        if (arguments != null)
        {
            // Lat and Long are read as strings, and a missing key gives null and therefore a JSON
            // null.
            user.addProperty("latitude", arguments!!.getString("Lat"))
            user.addProperty("longitude", arguments!!.getString("Long"))
        }
    }

    companion object
    {
        // Computed on each access, e.g. maker, model and product separated by spaces.
        val device: String
            get() = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT
        val androidVersion: String
            get() = "API " + Build.VERSION.SDK_INT

        // Returns "Code version " followed by versionCode, or the text "null" when the package
        // lookup fails.
        fun getVersionCode(context: Context): String
        {
            var versionCode = "null"

            try
            {
                val version = context.packageManager.getPackageInfo(context.packageName, 0)
                versionCode = "Code version " + version.versionCode
            }
            catch (e: PackageManager.NameNotFoundException)
            {
                e.printStackTrace()
            }

            return versionCode
        }
    }
}
