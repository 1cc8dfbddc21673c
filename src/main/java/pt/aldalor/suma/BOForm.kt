package pt.aldalor.suma

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class BOForm : Fragment()
