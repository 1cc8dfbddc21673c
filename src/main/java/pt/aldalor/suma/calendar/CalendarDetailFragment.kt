package pt.aldalor.suma.calendar

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.suma.App
import pt.aldalor.suma.lists.small_rows_list.DetailFragment

/**
 * Detail view for an agenda item (CalendarItem) looked up by the "id" argument.
 */
class CalendarDetailFragment : DetailFragment() {

    override fun loadItem(id: Int): Item? = App.instance.database.calendarDao.queryForId(id)
}
