package pt.aldalor.suma.lists.small_rows_list

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View

import pt.aldalor.backend.database.tables.Item

/**
 * Placeholder: completed by its own issue.
 */
open class DetailFragment : Fragment() {

    private var detailTheme: String? = null
    private var detailItem: Item? = null

    fun setTheme(theme: String?) {
        detailTheme = theme
    }

    fun setItem(item: Item?) {
        detailItem = item
    }

    fun getItem(): Item? = detailItem

    fun setLayout(rootView: View, activity: Activity) {
        setContent(rootView)
        setBottomButtons(rootView)
    }

    open fun setContent(rootView: View) {
    }

    open fun setBottomButtons(rootView: View) {
    }
}
