package pt.aldalor.suma.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.sql.SQLException
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.lists.small_rows_list.DetailFragment

/**
 * Detail view for an agenda item (CalendarItem) looked up by the "id" argument.
 */
class CalendarDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (container == null) {
            return null
        }

        val rootView = inflater.inflate(R.layout.detail_view, container, false)

        try {
            val args = arguments ?: return null
            setTheme(args.getString("theme"))
            setItem(App.instance.database.calendarDao.queryForId(args.getInt("id")))
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, activity!!)
        return rootView
    }
}
