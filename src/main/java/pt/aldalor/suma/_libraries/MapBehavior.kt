package pt.aldalor.suma._libraries

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.util.AttributeSet
import android.view.View

/**
 * The map screen's bottom sheet. Its from() returns the MapBehavior itself, which the layout
 * names as the sheet's layout_behavior.
 */
class MapBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    companion object {
        @JvmStatic
        fun <V : View> from(view: V): MapBehavior<V> {
            val params = view.layoutParams as? CoordinatorLayout.LayoutParams
                    ?: throw IllegalArgumentException("The view is not a child of CoordinatorLayout")
            @Suppress("UNCHECKED_CAST")
            return params.behavior as? MapBehavior<V>
                    ?: throw IllegalArgumentException("The view is not associated with MapBehavior")
        }
    }
}
