/*
 * Builds the page address from the TWITTER_URL base plus the id handed to newInstance, and shows
 * that page in a WebView with JavaScript on. Create the fragment through newInstance, because
 * onCreateView reads both arguments with !! and needs them set.
 */
package pt.aldalor.suma.social_networks

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The Twitter account's page in a WebView under the navigation bar; the flag shows that bar.
 */
class Twitter : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.webview_screen, container, false)
        // When false, GONE removes the bar's space as well as hiding it.
        if (arguments!!.getBoolean(SHOW_NAVIGATION_BAR)) {
            Utils.navigationBar(view, "Twitter", activity!!)
        } else {
            view.findViewById<View>(R.id.navigation_bar).visibility = View.GONE
        }
        val webView = view.findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        // With a plain WebViewClient set, links open inside this WebView instead of being handed
        // to a browser app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(TWITTER_URL + arguments!!.getString(TWITTER_ID))
        return view
    }

    companion object {
        private const val TWITTER_ID = "TWITTER_ID"
        private const val SHOW_NAVIGATION_BAR = "SHOW_NAVIGATION_BAR"
        private const val TWITTER_URL = "https://mobile.twitter.com/"

        /**
         * Both values go into the arguments bundle, which the system keeps when it recreates the
         * fragment.
         */
        fun newInstance(twitterId: String?, showNavigationBar: Boolean): Twitter {
            val args = Bundle()
            args.putString(TWITTER_ID, twitterId)
            args.putBoolean(SHOW_NAVIGATION_BAR, showNavigationBar)
            val fragment = Twitter()
            fragment.arguments = args
            return fragment
        }
    }
}
