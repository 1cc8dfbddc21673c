package pt.aldalor.suma.lists.small_rows_list

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.j256.ormlite.stmt.SelectArg
import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The detail screen of one item (layout detail_view), under a navigation bar titled by the theme.
 * Subclasses inflate detail_view, set the theme and the item, then call setLayout.
 */
open class DetailFragment : Fragment() {

    private var detailTheme: String? = null
    private var detailItem: Item? = null
    private var activity: Activity? = null

    fun setTheme(theme: String?) {
        detailTheme = theme
    }

    fun setItem(item: Item?) {
        detailItem = item
    }

    fun getItem(): Item? = detailItem

    /**
     * The item of the "id" argument, from the subclass's table; subclasses that build their own
     * view (MapDetailFragment) do not need it.
     */
    open fun loadItem(id: Int): Item? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (container == null) {
            return null
        }

        val rootView = inflater.inflate(R.layout.detail_view, container, false)

        try {
            val args = arguments ?: return null
            setTheme(args.getString("theme"))
            setItem(loadItem(args.getInt("id")))
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, requireActivity())
        return rootView
    }

    fun setLayout(rootView: View, activity: Activity) {
        this.activity = activity
        setContent(rootView)
        setBottomButtons(rootView)
    }

    /**
     * Image, title, subtitle (an info's "Subtitle" option, an agenda item's location), date and
     * description.
     */
    open fun setContent(rootView: View) {
        Utils.navigationBar(rootView, detailTheme, activity!!)
        val item = detailItem ?: return

        Utils.fillImageView(this, rootView.findViewById(R.id.image), item, false, false, true)
        rootView.findViewById<TextView>(R.id.title_main).text = item.title

        val subtitle = when (item) {
            is InfoItem -> Utils.getValueFrom(item.optionsStored, "Subtitle")
            is CalendarItem -> item.location
            else -> null
        }
        val subtitleTextView = rootView.findViewById<TextView>(R.id.subtitle_main)
        subtitleTextView.text = subtitle
        subtitleTextView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE

        rootView.findViewById<TextView>(R.id.date).text = item.formatedDate
        rootView.findViewById<TextView>(R.id.description).text = item.description
    }

    /**
     * The video button, shown when the item has a video, and the likes group.
     */
    open fun setBottomButtons(rootView: View) {
        val item = detailItem

        val videoLink = when (item) {
            // An info's video is its "Video Link" option, else its own link when that is a YouTube one.
            is InfoItem -> Utils.getValueFrom(item.optionsStored, "Video Link")
                    ?: item.link?.takeIf { Utils.getYoutubeIdFrom(it) != null }
            is CalendarItem -> item.videoLink
            else -> null
        }
        val videoButton = rootView.findViewById<ImageView>(R.id.video_button_icon)
        if (videoLink.isNullOrEmpty()) {
            videoButton.visibility = View.GONE
        } else {
            videoButton.visibility = View.VISIBLE
            videoButton.setOnClickListener { Utils.openVideo(activity!!, videoLink, detailTheme) }
        }

        if (item !is InfoItem && item !is CalendarItem) {
            rootView.findViewById<View>(R.id.likes_layout).visibility = View.GONE
            return
        }
        showLikes(rootView, item)
        rootView.findViewById<View>(R.id.likes_layout).setOnClickListener { onLikesClick(rootView, item) }
    }

    private fun showLikes(rootView: View, item: Item) {
        rootView.findViewById<TextView>(R.id.likes).text = (if (item is CalendarItem) item.likes else (item as InfoItem).likes).toString()
        rootView.findViewById<ImageView>(R.id.likes_icon).setImageResource(
                if (Utils.userLikesItem(item)) R.drawable.baseline_favorite_24px else R.drawable.baseline_favorite_border_24px)
    }

    /**
     * A logged-in user likes the item, or unlikes it when he already likes it. The reply holds the
     * new count; the UserLike table then follows the back office.
     */
    private fun onLikesClick(rootView: View, item: Item) {
        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) {
            Utils.showDialog(activity!!, getString(R.string.no_login), -1)
            return
        }
        val liked = Utils.userLikesItem(item)
        val type = if (item is CalendarItem) "Calendar" else "Info"

        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    if (response is Int) {
                        val userLikesDao = App.instance.database.userLikesDao
                        if (liked) {
                            val deleteBuilder = userLikesDao.deleteBuilder()
                            deleteBuilder.where().eq("itemId", SelectArg(item.id)).and()
                                    .eq("type", SelectArg(type)).and().eq("userId", SelectArg(userId))
                            deleteBuilder.delete()
                        } else {
                            userLikesDao.create(UserLike(item.id, type, userId))
                        }
                        if (item is CalendarItem) item.likes = response else (item as InfoItem).likes = response
                        showLikes(rootView, item)
                    } else
                        Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            }
        }

        val backOffice = App.instance.backOffice
        if (item is CalendarItem) {
            if (liked) backOffice.postAgendaDislike(listener, userId, item) else backOffice.postAgendaLike(listener, userId, item)
        } else {
            if (liked) backOffice.postItemDislike(listener, userId, item) else backOffice.postItemLike(listener, userId, item)
        }
    }
}
