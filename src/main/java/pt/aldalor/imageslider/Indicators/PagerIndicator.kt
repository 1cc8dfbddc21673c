/*
 * Builds the slide indicator in two steps: setCount replaces all dots with fresh views that have
 * no background, and setCurrent paints every dot as an oval. Call setCurrent after each setCount,
 * or the new dots stay invisible. setDotSize resizes existing dots, and later ones pick up the
 * size through dotParams.
 */
package pt.aldalor.imageslider.Indicators

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A row of dots, one per slide, the current one filled white.
 */
class PagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class IndicatorVisibility {
        Visible, Invisible
    }

    /**
     * Width and height in pixels. Each side gets a quarter of it as margin, so 16 gives 4 px
     * margins and 24 px per dot.
     */
    private var dotSize = 16

    fun setDotSize(size: Int) {
        dotSize = size
        for (i in 0 until childCount) {
            getChildAt(i).layoutParams = dotParams()
        }
    }

    fun setVisibility(visibility: IndicatorVisibility) {
        this.visibility = if (visibility == IndicatorVisibility.Visible) View.VISIBLE else View.INVISIBLE
    }

    fun setCount(count: Int) {
        removeAllViews()
        for (i in 0 until count) {
            val dot = View(context)
            dot.layoutParams = dotParams()
            addView(dot)
        }
    }

    fun setCurrent(position: Int) {
        for (i in 0 until childCount) {
            val dot = GradientDrawable()
            dot.shape = GradientDrawable.OVAL
            // Other dots are half-transparent white (alpha 128 of 255). A position outside 0 until
            // childCount leaves every dot dim.
            dot.setColor(if (i == position) Color.WHITE else Color.argb(128, 255, 255, 255))
            getChildAt(i).background = dot
        }
    }

    private fun dotParams(): LayoutParams {
        val params = LayoutParams(dotSize, dotSize)
        params.setMargins(dotSize / 4, 0, dotSize / 4, 0)
        return params
    }
}
