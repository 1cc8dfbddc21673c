package pt.aldalor.suma

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.j256.ormlite.dao.ForeignCollection
import com.j256.ormlite.stmt.SelectArg

import java.io.ByteArrayOutputStream

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.suma.calendar.CalendarDetailFragment
import pt.aldalor.suma.lists.small_rows_list.DetailFragment
import pt.aldalor.suma.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.suma.main_menu.YOUTUBE_THEME
import pt.aldalor.suma.map.MapDetailFragment
import pt.aldalor.suma.social_networks.youtube.YoutubeDetail

object Utils {

    /**
     * Event names sent to AppCenter Analytics.
     */
    enum class AnalyticsAppCenter {
        MainScreen, Login
    }

    private const val LOCATION_PERMISSIONS = 125

    /**
     * Fills the screen's top bar (the navigation_bar layout included in the view): the title, and a
     * back control that leaves the screen.
     */
    fun navigationBar(view: View, title: String?, activity: Activity) {
        view.findViewById<TextView>(R.id.nav_title).text = title
        view.findViewById<View>(R.id.nav_back).setOnClickListener { activity.onBackPressed() }
    }

    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    fun dpToPx(dp: Int, context: Context?): Int {
        val resources = context?.resources ?: Resources.getSystem()
        return Math.round(dp * resources.displayMetrics.density)
    }

    /**
     * True when every permission is already granted. Otherwise the missing ones are requested on
     * the fragment under requestCode, and its onRequestPermissionsResult goes on from there.
     */
    private fun checkPermissions(fragment: Fragment, permissions: Array<String>, requestCode: Int): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(fragment.requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        fragment.requestPermissions(missing.toTypedArray(), requestCode)
        return false
    }

    /**
     * From Android 13 an app targeting it is always refused WRITE_EXTERNAL_STORAGE, so there only
     * the camera is asked for.
     */
    fun checkPhotoPermissions(fragment: Fragment): Boolean {
        val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE) else arrayOf(Manifest.permission.CAMERA)
        return checkPermissions(fragment, permissions, PHOTO_PERMISSIONS)
    }

    fun checkARPermissions(fragment: Fragment): Boolean {
        return checkPermissions(fragment, arrayOf(Manifest.permission.CAMERA), AR_PERMISSIONS)
    }

    fun checkCalendarPermissions(fragment: Fragment): Boolean {
        return checkPermissions(fragment, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), CALENDAR_PERMISSIONS)
    }

    fun checkLocationPermissions(fragment: Fragment): Boolean {
        return checkPermissions(fragment, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSIONS)
    }

    fun checkCameraAndLocationPermissions(fragment: Fragment): Boolean {
        return checkPermissions(fragment, arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), AR_PERMISSIONS)
    }

    /**
     * True only when something was answered and every answer is a grant.
     */
    fun checkGrantedPermissions(grantResults: IntArray): Boolean {
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Shows the item's first stored image: its downloaded file when there is one, else its link,
     * else image_not_found (or nothing, when hideWhenMissing).
     */
    fun fillImageView(fragment: Fragment, imageView: ImageView, item: Item, circleCrop: Boolean, centerCrop: Boolean, hideWhenMissing: Boolean) {
        val image = App.instance.database.lookupFirstImageFor(item)
        val source: Any? = image?.imageFile ?: image?.sourceLink
        if (source == null) {
            if (hideWhenMissing) {
                imageView.visibility = View.GONE
            } else {
                imageView.setImageResource(R.drawable.image_not_found)
            }
            return
        }
        imageView.visibility = View.VISIBLE
        var options = RequestOptions().error(R.drawable.image_not_found)
        if (circleCrop) options = options.circleCrop()
        if (centerCrop) options = options.centerCrop()
        Glide.with(fragment).load(source).apply(options).into(imageView)
    }

    /**
     * The value of the stored option with that name, or null.
     */
    fun getValueFrom(options: ForeignCollection<Option>?, name: String): String? {
        if (options == null) return null
        // The wrapped iterable closes the lazy collection's cursor, also on an early return.
        options.wrappedIterable.use { iterable ->
            for (option in iterable) {
                if (option.name == name) return option.value
            }
        }
        return null
    }

    /**
     * A slide showing the image's downloaded file, else its link, else image_not_found.
     */
    fun newSlider(context: Context, image: Image?, centerCrop: Boolean): BaseSliderView {
        val slider = BaseSliderView(context)
        val file = image?.imageFile
        when {
            file != null -> slider.image(file)
            image?.sourceLink != null -> slider.image(image.sourceLink)
            else -> slider.image(R.drawable.image_not_found)
        }
        slider.setCenterCrop(centerCrop)
        return slider
    }

    fun resizeSliderPageIndicators(slider: SliderLayout) {
        slider.setIndicatorDotSize(dpToPx(8, slider.context))
    }

    /**
     * Token, store link, params, tags, highlights, the theme's subcategories and infos, the
     * Youtube infos of the home's tab, agenda, points and publicity, one after the other. The
     * listener gets null when all succeeded, else the first error met ("error" when the server
     * could not be reached).
     */
    fun performBackOfficeRequests(listener: Listener<Any>, theme: String) {
        val backOffice = App.instance.backOffice
        val steps: List<(Listener<Any>) -> Unit> = listOf(
                { next -> backOffice.getParamsItem(next) },
                { next -> backOffice.getTags(next) },
                { next -> backOffice.getHighlights(next, null, BackOffice.FIRST_PAGE, BackOffice.RECORDS) },
                { next -> backOffice.getSubcategories(next, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS) },
                { next -> backOffice.getInfos(next, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS) },
                { next -> backOffice.getInfos(next, YOUTUBE_THEME, BackOffice.FIRST_PAGE, BackOffice.RECORDS) },
                { next -> backOffice.getCalendar(next, BackOffice.FIRST_PAGE, BackOffice.RECORDS) },
                { next -> backOffice.getInterestPoints(next, BackOffice.FIRST_PAGE, BackOffice.RECORDS) },
                { next -> backOffice.getPublicity(next, BackOffice.FIRST_PAGE, BackOffice.RECORDS) })

        fun runStep(index: Int) {
            if (index == steps.size) {
                listener.onResponse(null)
                return
            }
            steps[index](object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (response == null) runStep(index + 1) else listener.onResponse(response)
                }
            })
        }

        // getToken answers with the stored token or, after a fresh one, the update priority.
        backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (response is Int || (response != null && response == App.instance.preferences.getString("MY_TOKEN", null))) {
                    backOffice.getStoreLink()
                    runStep(0)
                } else {
                    listener.onResponse(response)
                }
            }
        })
    }

    /**
     * Priority 0 shows nothing. Priority 1 shows the update_available text, linking to the store.
     * From 2 up a dialog offers the update or onUpdate. Returns whether the dialog was shown.
     */
    fun showUpdateDialog(priority: Int, activity: Activity, onUpdate: DialogInterface.OnClickListener, updateAvailable: TextView): Boolean {
        if (priority <= 0) {
            return false
        }
        App.instance.backOffice.getStoreLink()
        if (priority == 1) {
            updateAvailable.visibility = View.VISIBLE
            updateAvailable.setOnClickListener { openStoreLink(activity) }
            return false
        }
        AlertDialog.Builder(activity)
                .setMessage(R.string.update_available)
                .setCancelable(false)
                .setPositiveButton(R.string.update) { _, _ -> openStoreLink(activity) }
                .setNegativeButton(R.string.later, onUpdate)
                .show()
        return true
    }

    private fun openStoreLink(activity: Activity) {
        val storeLink = App.instance.preferences.getString("STORE_LINK", null)
        if (canOpenLink(storeLink)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeLink)))
        }
    }

    /**
     * Opens the item's detail screen: agenda items, points and infos each have their own.
     */
    fun startDetailFragment(activity: MainActivity, item: Item, theme: String) {
        val bundle = Bundle()
        bundle.putInt("id", item.id)
        bundle.putString("theme", theme)
        val fragment: DetailFragment = when (item) {
            is CalendarItem -> CalendarDetailFragment()
            is InterestPoint -> MapDetailFragment()
            else -> InfoDetailFragment()
        }
        fragment.arguments = bundle
        activity.performTransaction(fragment)
    }

    fun startYoutubeWithFullscreenMainMenu(activity: Activity, item: InfoItem, videoButton: ImageView, optionName: String) {
        startYoutubeWithFullscreenMainMenu(activity, getValueFrom(item.optionsStored, optionName), videoButton)
    }

    /**
     * Shows the video button only for an item with a video link. A YouTube link opens in
     * YoutubeDetail, any other link in the browser.
     */
    fun startYoutubeWithFullscreenMainMenu(activity: Activity, videoLink: String?, videoButton: ImageView) {
        if (videoLink.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
            videoButton.setOnClickListener(null)
            return
        }
        videoButton.visibility = View.VISIBLE
        videoButton.setOnClickListener { openVideo(activity, videoLink, null) }
    }

    /**
     * A YouTube link opens in YoutubeDetail, any other link in the browser.
     */
    fun openVideo(activity: Activity, videoLink: String, theme: String?) {
        val videoId = getYoutubeIdFrom(videoLink)
        if (videoId != null) {
            val bundle = Bundle()
            bundle.putString("VIDEOID", videoId)
            bundle.putString("INFO_THEME", theme)
            val fragment = YoutubeDetail()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        } else if (canOpenLink(videoLink)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoLink)))
        }
    }

    /**
     * Whether the logged-in user likes the item, by the UserLike rows that login stored.
     */
    fun userLikesItem(item: Item): Boolean {
        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) return false
        val type = if (item is CalendarItem) "Calendar" else "Info"
        return App.instance.database.userLikesDao.queryBuilder().where()
                .eq("itemId", SelectArg(item.id)).and().eq("type", SelectArg(type)).and().eq("userId", SelectArg(userId))
                .countOf() > 0
    }

    /**
     * A black-on-white QR code of the text, as wide as the screen's shorter side.
     */
    fun createQRCode(text: String, activity: Activity): Bitmap {
        val metrics = activity.resources.displayMetrics
        val size = Math.min(metrics.widthPixels, metrics.heightPixels)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) {
                pixels[y * size + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    /**
     * The bitmap as a JPEG, Base64-encoded on one line.
     */
    fun getImageBase64(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Opens the notification's record: the stored info (or agenda item when theme is null), or,
     * when it is not stored yet, fetches it from the back office first.
     */
    fun checkIfNotifIDExistsInBD(activity: Activity, key: String, id: Int, theme: String?) {
        val database = App.instance.database
        val stored: () -> Item? = { if (theme == null) database.calendarDao.queryForId(id) else database.infoDao.queryForId(id) }
        val open: (Item) -> Unit = { item ->
            val bundle = Bundle()
            bundle.putInt(key, item.id)
            bundle.putString("theme", theme ?: activity.getString(R.string.notifications))
            val fragment: DetailFragment = if (item is CalendarItem) CalendarDetailFragment() else InfoDetailFragment()
            fragment.arguments = bundle
            (activity as MainActivity).performTransaction(fragment)
        }

        val item = stored()
        if (item != null) {
            open(item)
            return
        }
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                val fetched = if (response == null) stored() else null
                if (fetched != null) {
                    open(fetched)
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (theme == null) {
            App.instance.backOffice.getCalendarByID(id, listener)
        } else {
            App.instance.backOffice.getInfoByID(id, listener)
        }
    }

    /**
     * A non-empty link that reads as a web address, with or without its scheme.
     */
    fun canOpenLink(url: String?): Boolean {
        return !url.isNullOrEmpty() && Patterns.WEB_URL.matcher(url).matches()
    }

    private val TAG_COLORS = intArrayOf(
            Color.parseColor("#1565C0"), Color.parseColor("#2E7D32"), Color.parseColor("#C62828"),
            Color.parseColor("#6A1B9A"), Color.parseColor("#EF6C00"), Color.parseColor("#00838F"))

    /**
     * A fixed colour per tag name; items without a tag get the app's primary colour.
     */
    fun getColor(tag: String?, activity: Activity): Int {
        if (tag.isNullOrEmpty()) {
            return ContextCompat.getColor(activity, R.color.colorPrimary)
        }
        return TAG_COLORS[Math.abs(tag.hashCode() % TAG_COLORS.size)]
    }

    private val YOUTUBE_ID = Regex("(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))([A-Za-z0-9_-]{11})")

    /**
     * The video id of a youtu.be, watch, embed, v or shorts link, or null for any other link.
     */
    fun getYoutubeIdFrom(link: String?): String? {
        if (link == null) return null
        return YOUTUBE_ID.find(link)?.groupValues?.get(1)
    }

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun validEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * A message with an OK button; icon is a drawable id, or -1 for none.
     */
    fun showDialog(activity: Activity, message: String, icon: Int) {
        val builder = AlertDialog.Builder(activity).setMessage(message).setPositiveButton(R.string.ok, null)
        if (icon != -1) builder.setIcon(icon)
        builder.show()
    }

    /**
     * Opens the system's settings page of this app, where refused permissions can be granted.
     */
    fun startInstalledAppDetailsActivity(activity: Activity?) {
        if (activity == null) return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * Latitude and longitude both read as numbers within their ranges.
     */
    fun itemHasValidCoordinates(item: InterestPoint): Boolean {
        val latitude = item.latitude?.toDoubleOrNull() ?: return false
        val longitude = item.longitude?.toDoubleOrNull() ?: return false
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
    }

    fun getAnalyticsMap(action: String, screen: String? = null): Map<String, String> {
        val map = HashMap<String, String>()
        map["Action"] = action
        if (screen != null) map["Screen"] = screen
        return map
    }
}
