package pt.aldalor.suma.lists

import java.sql.SQLException
import java.util.ArrayList
import pt.aldalor.suma.App
import pt.aldalor.suma.lists.small_rows_list.ListFragment
import pt.aldalor.suma.lists.small_rows_list.ViewPagerWithList

/**
 * All the stored infos of the INFO_THEME argument in one list, whatever their subcategory, with
 * the same refresh as ViewPagerWithList. For the contacts theme the list has its search field.
 */
class DetailedList : ViewPagerWithList() {

    @Throws(SQLException::class)
    override fun newPages(): List<ListFragment> {
        return listOf(ListFragment.newInstance(ArrayList(App.instance.database.getInfos(theme)), theme))
    }
}
