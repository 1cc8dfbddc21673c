package pt.aldalor.suma.networking

import android.support.v7.app.AppCompatActivity

/**
 * Placeholder: completed by its own issue.
 */
class QRreader : AppCompatActivity()
