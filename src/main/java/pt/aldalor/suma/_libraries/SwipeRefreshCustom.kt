package pt.aldalor.suma._libraries

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.util.AttributeSet
import android.view.View

/**
 * A SwipeRefreshLayout whose pull starts only once the given scrollable view is at its top, for
 * layouts where that view is not the direct child.
 */
class SwipeRefreshCustom @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    private var scrollableView: View? = null

    fun setMyScrollableView(view: View) {
        scrollableView = view
    }

    override fun canChildScrollUp(): Boolean {
        val view = scrollableView ?: return super.canChildScrollUp()
        return view.canScrollVertically(-1)
    }
}
