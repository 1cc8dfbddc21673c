/*
 * Adds a switch to ViewPager that, when off, makes both touch hooks return false, so the pager
 * moves only through code.
 */
package pt.aldalor.imageslider.Tricks

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The slider's pager. With interactions off it ignores touches, so it only moves by code.
 */
class ViewPagerEx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /**
     * Mirrors ViewPager's page callbacks so callers need not implement ViewPager's interface;
     * SliderLayout wraps it.
     */
    interface OnPageChangeListener {
        fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
        fun onPageSelected(position: Int)
        fun onPageScrollStateChanged(state: Int)
    }

    var interactionsEnabled = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The && short-circuits, so with interactions off ViewPager never sees the touch.
        return interactionsEnabled && super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return interactionsEnabled && super.onTouchEvent(event)
    }
}
