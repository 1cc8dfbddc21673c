/*
 * Shows a YouTube embed page in a WebView. The fragment inflates the web view screen, titles the
 * navigation bar with the INFO_THEME argument and loads EMBED_URL followed by the VIDEOID
 * argument.
 */
package pt.aldalor.suma.social_networks.youtube

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView

import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The YouTube embed page of the VIDEOID argument, under the navigation bar titled INFO_THEME.
 */
class YoutubeDetail : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.webview_screen, container, false)
        Utils.navigationBar(view, arguments?.getString("INFO_THEME"), activity!!)
        val webView = view.findViewById<WebView>(R.id.webview)
        // JavaScript is turned on for the embed page's player scripts, and the
        // SetJavaScriptEnabled lint warning is suppressed on the method for this line.
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = WebChromeClient()
        // The video id is appended directly to EMBED_URL, with no separator or query string.
        webView.loadUrl(EMBED_URL + arguments?.getString("VIDEOID"))
        return view
    }

    companion object {
        const val EMBED_URL = "https://www.youtube.com/embed/"
    }
}
