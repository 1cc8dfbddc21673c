/*
 * Shows an answer field under the INFO_THEME title and posts the trimmed answer to the back office
 * under that theme. The button stays disabled while the post is pending; a null response counts as
 * success.
 */
package pt.aldalor.suma

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import pt.aldalor.backend.services.Listener

/**
 * The quiz/feedback form titled INFO_THEME: one answer, posted to the back office under that
 * theme. Success thanks and closes the form, an error toasts, an empty answer is not sent.
 */
class BOForm : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bo_form, container, false)
        // The fragment must be created with an INFO_THEME string in its arguments, or these !!
        // throw.
        val theme = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(view, theme, activity!!)

        val answer = view.findViewById<EditText>(R.id.answer)
        val send = view.findViewById<View>(R.id.send)
        send.setOnClickListener {
            val text = answer.text.toString().trim()
            if (text.isNotEmpty()) {
                // Disabling before the request stops a second tap from posting the same answer
                // again.
                send.isEnabled = false
                App.instance.backOffice.postInfo(theme, text, object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // The response can arrive after the fragment is removed; isAdded skips the
                        // toast and activity calls then.
                        if (isAdded) {
                            send.isEnabled = true
                            if (response == null) {
                                Toast.makeText(activity, getString(R.string.form_thanks), Toast.LENGTH_SHORT).show()
                                activity!!.onBackPressed()
                            } else {
                                Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
            }
        }
        return view
    }
}
