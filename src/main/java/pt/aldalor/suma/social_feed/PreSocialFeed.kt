/*
 * Sends the user to SocialFeed through MainActivity.performTransaction. The public button opens it
 * without arguments, and the personal button opens it with isPersonalFeed set to true, which
 * switches SocialFeed to the user's own posts.
 */
package pt.aldalor.suma.social_feed

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The choice between the public feed and, for a logged-in user (UserId other than -1), the
 * user's own feed; without a login the no_login dialog shows, as in More's mural button.
 */
class PreSocialFeed : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.pre_social_feed, container, false)
        Utils.navigationBar(view, getString(R.string.feed), activity!!)

        // The public feed needs no login.
        view.findViewById<View>(R.id.public_feed).setOnClickListener {
            (activity as MainActivity).performTransaction(SocialFeed())
        }
        view.findViewById<View>(R.id.personal_feed).setOnClickListener {
            // UserId is read at each tap, so a login made after this screen opened counts; -1 is
            // the default when no user is stored.
            if (App.instance.preferences.getInt("UserId", -1) != -1) {
                val args = Bundle()
                args.putBoolean("isPersonalFeed", true)
                val fragment = SocialFeed()
                fragment.arguments = args
                (activity as MainActivity).performTransaction(fragment)
            } else {
                // The OK button only closes the dialog.
                AlertDialog.Builder(context).setMessage(getString(R.string.no_login))
                        .setPositiveButton("OK") { _: DialogInterface?, _: Int -> }.show()
            }
        }
        return view
    }
}
