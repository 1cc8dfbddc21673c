package pt.aldalor.suma.user_profile

import android.util.Log

import com.facebook.GraphRequest
import com.facebook.GraphResponse

import org.json.JSONException
import org.json.JSONObject

/**
 *  Profile callback function
 */
internal class FacebookProfileCallback : GraphRequest.GraphJSONObjectCallback {

    private val loginCallback:FacebookLoginCallback

    constructor(loginCallback:FacebookLoginCallback){
        this.loginCallback = loginCallback
    }

    /**
     * Lê os dados do perfil e faz o login social

     * @param object  perfil
     * *
     * @param response resposta
     */
    override fun onCompleted(`object`: JSONObject?, response: GraphResponse?) {
        Log.d("FB Response", response.toString())
        // A failed request (no network, say) brings no profile: the login buttons work again.
        if (`object` == null) {
            loginCallback.profile.enableDisableLoginsButton(loginCallback.profile.rootView, true)
            return
        }
        try {
            val userId = `object`!!.getString("id")
            val nome = `object`.getString("name")
            var email = ""

            if (!`object`.has("email"))
                email = userId.trim({ it <= ' ' }) + "@facebook.com"
            else
                email = `object`.getString("email")

            // The photo URL is derived from the id and asks for a 500x500 picture.
            val fotoPerfilUrl = "https://graph.facebook.com/$userId/picture?height=500&width=500"

            Log.d(UserProfile.TAG, "---- FACEBOOK ----")
            Log.d(UserProfile.TAG, "Nome: " + nome)
            Log.d(UserProfile.TAG, "Email: " + email)
            Log.d(UserProfile.TAG, "Link: " + fotoPerfilUrl)

            // Chama o backend
            loginCallback.profile.loginSocial(email, UserProfile.FACEBOOK_LOGIN_TYPE, nome, fotoPerfilUrl)

        } catch (e: JSONException) {
            // A missing id or name only prints the stack trace; loginSocial is not called and
            // nothing re-enables the buttons.
            e.printStackTrace()
        }

    }
}
