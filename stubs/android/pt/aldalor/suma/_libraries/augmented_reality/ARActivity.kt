/*
 * Stand-in for the augmented reality screen: its AR engine is not available on this host, so it
 * only shows one TextView saying so (R.string.ar_unavailable).
 */
package pt.aldalor.suma._libraries.augmented_reality

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.widget.TextView

import pt.aldalor.suma.R

open class ARActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = TextView(this)
        message.gravity = Gravity.CENTER
        message.setText(R.string.ar_unavailable)
        setContentView(message)
    }
}
