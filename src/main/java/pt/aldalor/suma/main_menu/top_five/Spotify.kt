/*
 * Shows the link stored under PARAMS_SPOTIFYLINK in a web page with JavaScript enabled.
 * newInstance sets the swipe listener before onCreateView hands it to the web view.
 */
package pt.aldalor.suma.main_menu.top_five

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient

import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma._libraries.TouchyWebView

/**
 * The home screen's Spotify page: PARAMS_SPOTIFYLINK in a TouchyWebView, which turns MainMenu's
 * pager through the listener when swiped past its edge.
 */
class Spotify : Fragment() {

    /**
     * Set only by newInstance and not saved in the arguments. A page the system recreates through
     * the no-argument constructor therefore has none.
     */
    private var viewPagerListener: TouchyWebView.ViewPagerListener? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.spotify, container, false)
        val webView = view.findViewById<TouchyWebView>(R.id.webview)
        webView.viewPagerListener = viewPagerListener
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links opening inside this web view.
        webView.webViewClient = WebViewClient()
        // With no stored link an empty address is loaded.
        webView.loadUrl(App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null) ?: "")
        return view
    }

    companion object {
        fun newInstance(listener: TouchyWebView.ViewPagerListener): Spotify {
            val fragment = Spotify()
            fragment.viewPagerListener = listener
            return fragment
        }
    }
}
