/*
 * A menu fragment whose buttons lead to other screens or to outside links. Most buttons build a
 * Bundle keyed by INFO_THEME and pass a new fragment to MainActivity.performTransaction, while the
 * link buttons read a URL or ID from SharedPreferences and open it with ACTION_VIEW. The
 * preferences field is set in onCreateView, and onViewCreated, the click listeners, onResume and
 * the picture loaders all unwrap it with !!, so that lifecycle order has to hold. The YouTube
 * buttons start FetchVideos with this fragment as the IYoutube callback, and postExecuteMethod
 * then opens the Youtube screen. onResume switches the login button and the user picture between
 * the logged-in and logged-out states, using UserId -1 as the logged-out marker.
 */
package pt.aldalor.suma.main_menu

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.fangxu.allangleexpandablebutton.AllAngleExpandableButton
import com.fangxu.allangleexpandablebutton.ButtonData
import com.fangxu.allangleexpandablebutton.ButtonEventListener

import pt.aldalor.suma.App
import pt.aldalor.suma.AR_PERMISSIONS
import pt.aldalor.suma.BOForm
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma.lists.DetailedList
import pt.aldalor.suma.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.suma.map.Maps
import pt.aldalor.suma.notifications.NotificationsHistory
import pt.aldalor.suma.photos.gallery.ImageGrid
import pt.aldalor.suma.photos.selfie.TakeAPhoto
import pt.aldalor.suma.social_feed.PreSocialFeed
import pt.aldalor.suma.social_feed.SocialFeed
import pt.aldalor.suma.social_networks.Twitter
import pt.aldalor.suma.social_networks.youtube.FetchVideos
import pt.aldalor.suma.social_networks.youtube.IYoutube
import pt.aldalor.suma.social_networks.youtube.VideoItem
import pt.aldalor.suma.social_networks.youtube.Youtube
import pt.aldalor.suma.user_profile.UserProfile
import pt.aldalor.suma.vuforia.VideoPlayback.app.VideoPlayback.VideoPlayback

/**
 * Implements IYoutube so that FetchVideos, started from youtube_bt or from index 3 of the network
 * expandable button, can return its results through postExecuteMethod.
 */
class More : Fragment(), IYoutube{

    /**
     * Callback for FetchVideos through IYoutube. It hands the fetched videos to a new Youtube
     * fragment. NEXT_PAGE_TOKEN is left out of the arguments when null, so the receiver finds no
     * key rather than a null string. Videos that arrive after this screen was left open nothing.
     */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean) {
        if (!isAdded) return
        val args = Bundle()
        args.putSerializable("VIDEOS",videos)
        args.putString("INFO_THEME", "YOUTUBE")
        args.putBoolean("IS_CHANNEL", isChannel )
        if(nextPageToken != null){
            args.putString("NEXT_PAGE_TOKEN",nextPageToken)
        }

        val fragment = Youtube()
        fragment.arguments = args
        (activity as MainActivity).performTransaction(fragment)
    }
    /**
     * Null until onCreateView runs. Every later read unwraps it with !!, so any use before
     * onCreateView throws NullPointerException.
     */
    private var preferences: SharedPreferences? = null

    private var isFABOpen: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // The same store that checkUserHasSession reads through App.instance, so both see the same
        // UserId.
        preferences = App.instance.preferences

        return inflater.inflate(R.layout.fragment_more, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Load user photo
        fetchUserPicture(view.findViewById(R.id.userimage))
        //Show the YouTube list button when PARAMS_LOCKMENUS is set
        if (preferences!!.getString("PARAMS_LOCKMENUS", "")!="")
        {
            // A missing key and an empty value both give the default "", so in either case the
            // button keeps the visibility set in the layout.
            requireView().findViewById<Button>(R.id.youtube_list_bt).visibility = View.VISIBLE
        }

        // When the permissions are already held, VideoPlayback starts at once. Otherwise nothing
        // happens here, and the AR_PERMISSIONS branch of onRequestPermissionsResult starts it
        // after a successful grant.
        requireView().findViewById<Button>(R.id.ar_bt).setOnClickListener {
            if(Utils.checkARPermissions(this)) {
                (activity as MainActivity).startNewIntent(VideoPlayback::class.java)
            }
        }

        requireView().findViewById<Button>(R.id.jogos_bt).setOnClickListener {
            // An empty or missing link shows the available_soon toast. Any other string is parsed
            // as is, and if no installed app handles that URI, startActivity throws
            // ActivityNotFoundException.
            if(preferences!!.getString("PARAMS_WEBVIEWLINK", "")!="") {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(preferences!!.getString("PARAMS_WEBVIEWLINK", "")))
                startActivity(browserIntent)
            }
            else{
                Toast.makeText(activity, getString(R.string.available_soon), Toast.LENGTH_SHORT).show()
            }
        }

        requireView().findViewById<ImageButton>(R.id.notification_history).setOnClickListener {
            // These buttons pass a localized string resource as INFO_THEME, while noticias,
            // contacts and youtube_list pass the constants NEWS_THEME, CONTACTS_THEME and
            // YOUTUBE_THEME instead.
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.notifications))
            val fragment = NotificationsHistory()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.quiz_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.menu_form))
            val fragment = BOForm()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        // em_destaque, noticias and youtube_list all open ViewPagerWithList and differ only in the
        // INFO_THEME value.
        requireView().findViewById<Button>(R.id.em_destaque_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", getString(R.string.highlights_label))
            val fragment = ViewPagerWithList()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        //View User Profile
        requireView().findViewById<ImageView>(R.id.userimage).setOnClickListener {
            // The picture and login_bt both open UserProfile with no arguments, whether or not a
            // user is logged in.
            val fragment = UserProfile()
            (activity as MainActivity).performTransaction(fragment)
        }


        requireView().findViewById<Button>(R.id.login_bt).setOnClickListener{
            val fragment = UserProfile()
            (activity as MainActivity).performTransaction(fragment)
        }
        requireView().findViewById<Button>(R.id.noticias_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", NEWS_THEME)
            val fragment = ViewPagerWithList()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.mapa_bt).setOnClickListener {
            val fragment = Maps()
            (activity as MainActivity).performTransaction(fragment)
        }

        // The bundle is empty, so ImageGrid gets non-null arguments that hold no keys.
        requireView().findViewById<Button>(R.id.galeria_bt).setOnClickListener {
            val bundle = Bundle()
            val fragment = ImageGrid()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.store_bt).setOnClickListener {
            val fragment = PreSocialFeed()
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<Button>(R.id.selfies_bt).setOnClickListener {
            // Only AR_PERMISSIONS is handled in onRequestPermissionsResult, so granting photo
            // permissions here does not open TakeAPhoto by itself, and the user has to tap again.
            if(Utils.checkPhotoPermissions(this)) {
                val fragment = TakeAPhoto()
                (activity as MainActivity).performTransaction(fragment)
            }
        }

        requireView().findViewById<Button>(R.id.contacts_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", CONTACTS_THEME)
            val fragment = DetailedList()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        requireView().findViewById<ImageButton>(R.id.facebook_bt).setOnClickListener {
            // Unlike jogos_bt, an empty link does nothing at all: no toast and no online check.
            if(preferences!!.getString("PARAMS_FACEBOOKLINK", "")!="") {

                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(preferences!!.getString("PARAMS_FACEBOOKLINK", "")))
                startActivity(browserIntent)
            }
        }

        requireView().findViewById<ImageButton>(R.id.twitter_bt).setOnClickListener {
            // The online check comes first, so when offline the need_internet toast appears even
            // if no Twitter ID is set. The call to activity!! throws if the fragment is detached.
            if (Utils.isOnline(activity!!)) {
                if(preferences!!.getString("PARAMS_TWITTERID", "")!="") {
                    (activity as MainActivity).performTransaction(Twitter.newInstance(preferences!!.getString("PARAMS_TWITTERID", ""), true))
                }
            }else{
                Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            }
        }

        requireView().findViewById<ImageButton>(R.id.instagram_bt).setOnClickListener {
            if(preferences!!.getString("PARAMS_INSTAGRAMLINK", "")!="") {

                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(preferences!!.getString("PARAMS_INSTAGRAMLINK", "")))
                startActivity(browserIntent)
            }
        }

        requireView().findViewById<ImageButton>(R.id.youtube_bt).setOnClickListener {
            if (Utils.isOnline(activity!!)) {
                if(preferences!!.getString("PARAMS_YOUTUBECHANNELID", "")!="") {
                    // Only starts the fetch. The screen changes later, when the result reaches
                    // postExecuteMethod.
                    FetchVideos(this, activity, preferences!!.getString("PARAMS_YOUTUBECHANNELID", ""), true).execute()
                }
            }else{
                Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
            }
        }

       requireView().findViewById<ImageButton>(R.id.website_bt).setOnClickListener {
            if(preferences!!.getString("PARAMS_WEBSITESOCIALLINK", "")!="") {

                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(preferences!!.getString("PARAMS_WEBSITESOCIALLINK", "")))
                startActivity(browserIntent)
            }
        }

        requireView().findViewById<Button>(R.id.youtube_list_bt).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", YOUTUBE_THEME)
            val fragment = ViewPagerWithList()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }
        // Called last, after requireView is valid. The expandable buttons get their data and
        // listeners only after every plain button is wired.
        installButton0to90()
        installButton270to360()
    }

    /**
     * Index 0 gets icon padding 15f and yellowsuma, and the other entries get 10f and pinksuma.
     * setListenerMural acts only on indexes 1 and 2, so index 0 triggers nothing there.
     */
    private fun installButton0to90() {
        val button = requireView().findViewById<AllAngleExpandableButton>(R.id.button_expandable_0_90)

        //prepare button datas
        val buttonDatas = ArrayList<ButtonData>()
        // Both arrays are read at indexes 0..2. Shortening either array throws
        // ArrayIndexOutOfBoundsException, and extra entries are ignored.
        val drawable = intArrayOf(R.drawable.mural, R.drawable.mural, R.drawable.myfeed)
        val color = intArrayOf(R.color.yellowsuma, R.color.pinksuma, R.color.pinksuma)
        for (i in 0..2) {
            val buttonData = if (i == 0) {
                ButtonData.buildIconButton(context, drawable[i], 15f)
            } else {
                ButtonData.buildIconButton(context, drawable[i], 10f)
            }
            buttonData.setBackgroundColorId(context, color[i])
            buttonDatas.add(buttonData)
        }

        button.setButtonDatas(buttonDatas)

        //register listeners

        setListenerMural(button)
    }

    /**
     * Four entries, using the network, Instagram, Facebook and YouTube drawables in that order.
     * setListenerNetwork depends on this order through indexes 1, 2 and 3.
     */
    private fun installButton270to360() {
        val button = requireView().findViewById<AllAngleExpandableButton>(R.id.button_expandable_270_360)

        //prepare button datas
        val buttonDatas = ArrayList<ButtonData>()
        // Both arrays must keep at least four entries to match the 0..3 loop.
        val drawable = intArrayOf(R.drawable.network, R.drawable.instagram_icon, R.drawable.facebook_icon, R.drawable.youtube_icon)
        val color = intArrayOf(R.color.yellowsuma, R.color.pinksuma, R.color.pinksuma, R.color.pinksuma)
        for (i in 0..3) {
            val buttonData = if (i == 0) {
                ButtonData.buildIconButton(context, drawable[i], 15f)
            } else {
                ButtonData.buildIconButton(context, drawable[i], 3f)
            }
            buttonData.setBackgroundColorId(context, color[i])
            buttonDatas.add(buttonData)
        }

        button.setButtonDatas(buttonDatas)

        //register listeners

        setListenerNetwork(button)
    }

    /**
     * Index 1 opens SocialFeed with no arguments. Index 2 opens SocialFeed with
     * isPersonalFeed=true, but only when checkUserHasSession finds a UserId, and otherwise shows
     * the no_login dialog.
     */
    private fun setListenerMural(button: AllAngleExpandableButton){
        button.setButtonEventListener(object : ButtonEventListener {
            override fun onButtonClicked(index: Int) {
                if(index == 1) {
                    (activity as MainActivity).performTransaction(SocialFeed())
                }
                if(index == 2) {
                    if(checkUserHasSession()) {
                        val args = Bundle()
                        args.putBoolean("isPersonalFeed",true)
                        val fragment = SocialFeed()
                        fragment.arguments = args
                        (activity as MainActivity).performTransaction(fragment)
                    }
                    else{
                        // The OK handler is empty, so the button only closes the dialog.
                        val alertDialog = AlertDialog.Builder(context)
                        alertDialog.setMessage(context!!.getString(R.string.no_login))
                            .setPositiveButton("OK") { _: DialogInterface?, _: Int -> }.show()
                    }
                }
            }


            // Empty because ButtonEventListener requires these methods, and the screen does
            // nothing when the button expands or collapses.
            override fun onExpand() {

            }

            override fun onCollapse() {

            }
        })
    }

    private fun setListenerNetwork(button: AllAngleExpandableButton){
        button.setButtonEventListener(object : ButtonEventListener {
            override fun onButtonClicked(index: Int) {
                // Every index checks connectivity first. With an empty setting, Instagram shows
                // available_soon, while Facebook and YouTube do nothing.
                if (index == 1) {
                    if (Utils.isOnline(activity!!)) {
                        if(preferences!!.getString("PARAMS_INSTAGRAMLINK", "")!="") {

                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(preferences!!.getString("PARAMS_INSTAGRAMLINK", "")))
                            startActivity(browserIntent)
                        }
                        else{
                            Toast.makeText(activity!!, getString(R.string.available_soon), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                    }
                }
                if (index == 2) {
                    if (Utils.isOnline(activity!!)) {
                        if(preferences!!.getString("PARAMS_FACEBOOKLINK", "")!="") {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(preferences!!.getString("PARAMS_FACEBOOKLINK", "")))
                            startActivity(browserIntent)
                        }
                    } else {
                        Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                    }
                }
                if (index == 3) {
                    if (Utils.isOnline(activity!!)) {
                        if(preferences!!.getString("PARAMS_YOUTUBECHANNELID", "")!="") {
                            // Inside the anonymous listener, plain this is the
                            // ButtonEventListener, so this@More is needed to pass the fragment as
                            // the IYoutube callback.
                            FetchVideos(this@More, activity, preferences!!.getString("PARAMS_YOUTUBECHANNELID", ""), true).execute()
                        }
                    } else {
                        Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                    }
                }
            }


            override fun onExpand() {

            }

            override fun onCollapse() {

            }
        })
    }


    /**
     * Runs on every return to this screen, so a login or logout done elsewhere shows here. UserId
     * -1, or a missing key, means logged out. For example, UserId 42 puts Username on login_bt
     * with the circle background, and -1 clears the text and uses circle_login.
     */
    override fun onResume() {
        if(preferences!!.getInt("UserId", -1)!= -1){
            requireView().findViewById<Button>(R.id.login_bt).text = App.instance.preferences.getString("Username","")
            requireView().findViewById<Button>(R.id.login_bt).setBackgroundResource(R.drawable.circle)
            fetchUserPicture(requireView().findViewById(R.id.userimage))

        }
        else{
            requireView().findViewById<Button>(R.id.login_bt).text = ""
            requireView().findViewById<Button>(R.id.login_bt).setBackgroundDrawable(resources.getDrawable(R.drawable.circle_login))
            fetchDefaultUserPicture(requireView().findViewById(R.id.userimage))
        }
        super.onResume()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the AR request code leads anywhere. Any other request code, or a denied grant,
        // leaves the user on this screen.
        if (requestCode == AR_PERMISSIONS) {
            if (Utils.checkGrantedPermissions(grantResults)) {
                (activity as MainActivity).startNewIntent(VideoPlayback::class.java)
            }
        }
    }

    /**
     * Clears any color filter before loading. Glide.with(this) ties the request to this fragment's
     * lifecycle. The placeholder login_template shows until the load ends, DiskCacheStrategy.ALL
     * caches both the source and the circle-cropped result, and circleCrop makes the picture
     * round.
     */
    private fun fetchUserPicture(imageview : ImageView){
        val url : String? = preferences!!.getString("ProfilePicture", "")


        imageview.colorFilter = null
        imageview.colorFilter = null

        imageview.invalidate()
        Glide.with(this).load(url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.login_template).circleCrop()).into(imageview)
    }


    /**
     * Loads the same ProfilePicture URL with the same options as fetchUserPicture, but leaves the
     * color filter unchanged.
     */
    private fun fetchDefaultUserPicture(imageview : ImageView){
        val url : String? = preferences!!.getString("ProfilePicture", "")

        Glide.with(this).load(url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.login_template).circleCrop()).into(imageview)
    }

    private fun showToast(toast : String) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }
    /**
     * checkUserHasSession reads App.instance.preferences directly rather than the fragment field,
     * so it does not depend on onCreateView having run. It uses the same -1 marker as onResume.
     */
    companion object {
        private fun checkUserHasSession():Boolean{
            return (App.instance.preferences.getInt("UserId",-1) != -1)
        }
    }
}
