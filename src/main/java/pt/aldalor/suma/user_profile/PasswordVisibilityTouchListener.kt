package pt.aldalor.suma.user_profile

import android.text.Selection
import android.text.Spannable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

/**
 * Shows the password in plain text while the field is pressed and hides it again on release or
 * when the gesture is cancelled.
 */
internal class PasswordVisibilityTouchListener(private val formPass:EditText) : View.OnTouchListener {
    override fun onTouch(v:View, ev:MotionEvent) : Boolean {
        var consumed = true
        // Swapping the transformation method moves the cursor, so its position is saved and
        // restored.
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_CANCEL) {
            val pos = formPass.selectionStart
            formPass.transformationMethod = PasswordTransformationMethod.getInstance()
            Selection.setSelection(formPass.text as Spannable, pos)
        } else if (ev.action == MotionEvent.ACTION_DOWN) {
            val pos = formPass.selectionStart
            formPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
            Selection.setSelection(formPass.text as Spannable, pos)
        } else {
            // Other actions return false, so only down, up and cancel events are consumed.
            consumed = false
        }
        return consumed
    }
}
