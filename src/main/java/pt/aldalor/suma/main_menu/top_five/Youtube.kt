package pt.aldalor.suma.main_menu.top_five

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma.main_menu.YOUTUBE_THEME

/**
 * The home screen's Youtube page: the five newest stored infos of the theme, as News shows them,
 * in the YouTube row style. A click opens the info's video link.
 */
class Youtube : News() {

    override val theme = YOUTUBE_THEME
    override val rowLayout = R.layout.listview_item_blue_youtube

    override fun open(info: InfoItem) {
        Utils.openVideo(activity!!, info.link ?: return, theme)
    }
}
