/*
 * Shows the detail screen for one interest point, built on the DetailFragment layout. onCreateView
 * reads "id" and "theme" from the arguments, loads the point through the database DAO, passes it
 * to setItem and then calls setLayout. The overrides of setContent and setBottomButtons adjust
 * what the base layout shows: the title and location appear, while the date and likes are hidden
 * and the video icon is greyed.
 */
package pt.aldalor.suma.map

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.sql.SQLException
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.lists.small_rows_list.DetailFragment

class MapDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (container == null) {
            return null
        }

        val rootView = inflater.inflate(R.layout.detail_view, container, false)

        // get parameters
        try {
            // Without arguments the inflated view is discarded and no view is returned.
            val args = arguments ?: return null
            val id = args.getInt("id")
            setTheme(args.getString("theme"))

            // get place post
            setItem(App.instance.database.interestPointsDao.queryForId(id))

        } catch (e: SQLException) {
            // A failed query is only logged, and the layout is still built afterwards.
            e.printStackTrace()
        }

        setLayout(rootView!!, activity!!)
        return rootView
    }

    override fun setContent(rootView: View) {

        super.setContent(rootView)

        // The cast assumes that the item stored in onCreateView is an InterestPoint.
        val interestPoint = getItem() as InterestPoint

        val title_tv = rootView.findViewById<TextView>(pt.aldalor.suma.R.id.title_main)
        title_tv.text = interestPoint.title
        title_tv.visibility = View.VISIBLE

        val subtitle_tv = rootView.findViewById<TextView>(pt.aldalor.suma.R.id.subtitle_main)
        val subtitle = interestPoint.location

        // A missing or empty location hides the subtitle instead of leaving a blank line.
        if (subtitle.isNullOrEmpty()) {
            subtitle_tv.visibility = View.GONE
        } else {
            subtitle_tv.text = subtitle
            subtitle_tv.visibility = View.VISIBLE
        }

        val date_parent = rootView.findViewById<View>(R.id.date_parent) as LinearLayout
        date_parent.visibility = View.GONE

    }

    override fun setBottomButtons(rootView: View) {
        super.setBottomButtons(rootView)

        val view_video = (rootView.findViewById<View>(R.id.video_button_icon) as ImageView)
        view_video.drawable.setColorFilter(resources.getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP)

        // Hiding the icon's parent removes the whole likes group, not only the icon.
        val likes_parent = rootView.findViewById<View>(R.id.likes_icon).parent as View
        likes_parent.visibility = View.GONE
    }
}
