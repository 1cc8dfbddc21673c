package pt.aldalor.suma.main_menu.top_five

import android.support.v4.app.Fragment

import pt.aldalor.suma._libraries.TouchyWebView

/**
 * Placeholder: completed by its own issue.
 */
class Spotify : Fragment() {

    private var viewPagerListener: TouchyWebView.ViewPagerListener? = null

    companion object {
        fun newInstance(listener: TouchyWebView.ViewPagerListener): Spotify {
            val fragment = Spotify()
            fragment.viewPagerListener = listener
            return fragment
        }
    }
}
