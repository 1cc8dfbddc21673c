package pt.aldalor.suma.main_menu

import android.support.v4.app.Fragment
import android.view.View

/**
 * The support library's Fragment has no requireView: the inflated view, or an error when there is
 * none yet.
 */
fun Fragment.requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")
