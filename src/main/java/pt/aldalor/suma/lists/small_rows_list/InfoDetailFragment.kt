package pt.aldalor.suma.lists.small_rows_list

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.suma.App

/**
 * Detail view for an InfoItem looked up by the "id" argument.
 */
class InfoDetailFragment : DetailFragment() {

    override fun loadItem(id: Int): Item? = App.instance.database.infoDao.queryForId(id)
}
