package pt.aldalor.suma.main_menu.top_five

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma.main_menu.NEWS_THEME

/**
 * The home screen's News page: the five newest stored infos of the theme, one row each. A click
 * opens the info's detail. MainMenu recreates the page after each refresh, so it reads the
 * database again.
 */
open class News : Fragment() {

    open val theme = NEWS_THEME
    open val rowLayout = R.layout.listview_item_blue

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL

        // createdOn reads "yyyy-MM-ddTHH:mm:ss", so the text order is the date order.
        val newest = App.instance.database.getInfos(theme).sortedByDescending { it.createdOn }.take(5)
        for (info in newest) {
            val row = inflater.inflate(rowLayout, list, false)
            Utils.fillImageView(this, row.findViewById<ImageView>(R.id.image), info, false, false, false)
            row.findViewById<TextView>(R.id.title).text = info.title
            row.findViewById<TextView>(R.id.date).text = info.formatedDate
            val subtitle = Utils.getValueFrom(info.optionsStored, "Subtitle")
            row.findViewById<TextView>(R.id.subtitle).text = subtitle
            row.findViewById<TextView>(R.id.subtitle).visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            row.setOnClickListener { open(info) }
            list.addView(row)
        }
        return list
    }

    open fun open(info: InfoItem) {
        Utils.startDetailFragment(activity as MainActivity, info, theme)
    }
}
