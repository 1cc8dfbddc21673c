/*
 * Shows slides in a pager with a dot indicator kept in step, and can move through them on a timer.
 * The slide list is the adapter's only data, and the adapter asks each slide for a new view
 * whenever a page is built. Adding or clearing slides notifies the adapter and resets the
 * indicator's count. A page-selected listener set up in init moves the indicator's current dot.
 * Auto-cycling reposts a task on the main looper until stopAutoCycle or detach, and outside page
 * listeners are wrapped and kept so removeAllSliders can take them off the pager.
 */
package pt.aldalor.imageslider

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.suma.R

/**
 * A pager of slides with a dot indicator, which can cycle through them on its own. Its layout
 * (slider_layout) also holds the gradient, title, date and video button shown over the slides.
 */
class SliderLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

    /**
     * Every change to this list must be followed by notifyDataSetChanged, as addSlider and
     * removeAllSliders do, or the pager reads a stale count.
     */
    private val sliders = ArrayList<BaseSliderView>()
    private val pager: ViewPagerEx
    private val indicator: PagerIndicator
    /**
     * Only the wrappers made by addOnPageChangeListener go here, so removeAllSliders drops those
     * and leaves the indicator listener from init in place.
     */
    private val pageListeners = ArrayList<ViewPager.OnPageChangeListener>()
    private val cycleHandler = Handler(Looper.getMainLooper())
    /**
     * Stops startAutoCycle from posting the task twice, which would make two chains of posts and
     * advance pages twice as often.
     */
    private var cycling = false

    private val cycleTask = object : Runnable {
        override fun run() {
            // With zero or one slide the pager stays put, but the task still reposts, so cycling
            // goes on once more slides are added.
            if (sliders.size > 1) {
                // Wraps from the last slide to the first: with 3 slides, position 2 becomes (2 +
                // 1) % 3 = 0.
                pager.setCurrentItem((pager.currentItem + 1) % sliders.size, true)
            }
            cycleHandler.postDelayed(this, CYCLE_DELAY)
        }
    }

    private val adapter = object : PagerAdapter() {
        override fun getCount(): Int = sliders.size

        // instantiateItem returns the view itself as the page key, so identity comparison pairs
        // each key with its view.
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = sliders[position].getView()
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        // POSITION_NONE marks every page as changed on notifyDataSetChanged, so the pager rebuilds
        // all pages instead of keeping views of cleared slides.
        override fun getItemPosition(obj: Any): Int = POSITION_NONE
    }

    init {
        // With attachToRoot true the inflated views become children of this layout, which
        // findViewById needs to find the pager and indicator.
        LayoutInflater.from(context).inflate(R.layout.slider_layout, this, true)
        pager = findViewById(R.id.slider_pager)
        indicator = findViewById(R.id.slider_indicator)
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicator.setCurrent(position)
            }
        })
    }

    val currentPosition: Int
        get() = pager.currentItem

    val sliderCount: Int
        get() = sliders.size

    fun addSlider(slider: BaseSliderView) {
        sliders.add(slider)
        adapter.notifyDataSetChanged()
        // The count is set before the current dot, so that position exists on the indicator.
        indicator.setCount(sliders.size)
        indicator.setCurrent(pager.currentItem)
    }

    /**
     * Also undoes a single slide's settings: the next slides swipe and show their indicator. The
     * page listeners added for the old slides are dropped too.
     */
    fun removeAllSliders() {
        for (listener in pageListeners) pager.removeOnPageChangeListener(listener)
        pageListeners.clear()
        sliders.clear()
        adapter.notifyDataSetChanged()
        indicator.setCount(0)
        indicator.setVisibility(PagerIndicator.IndicatorVisibility.Visible)
        pager.interactionsEnabled = true
    }

    fun setIndicatorVisibility(visibility: PagerIndicator.IndicatorVisibility) {
        indicator.setVisibility(visibility)
    }

    fun setIndicatorDotSize(size: Int) {
        indicator.setDotSize(size)
    }

    /**
     * No swiping from here on: the slides only move by code.
     */
    fun disableInteractions() {
        pager.interactionsEnabled = false
    }

    fun startAutoCycle() {
        if (!cycling) {
            cycling = true
            // The first move comes after one full delay, not right away.
            cycleHandler.postDelayed(cycleTask, CYCLE_DELAY)
        }
    }

    fun stopAutoCycle() {
        // Clearing the flag lets a later startAutoCycle post again.
        cycling = false
        cycleHandler.removeCallbacks(cycleTask)
    }

    fun addOnPageChangeListener(listener: ViewPagerEx.OnPageChangeListener) {
        // Adapts ViewPagerEx.OnPageChangeListener to ViewPager's own interface, passing all three
        // callbacks through unchanged.
        val pageListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                listener.onPageSelected(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                listener.onPageScrollStateChanged(state)
            }
        }
        pageListeners.add(pageListener)
        pager.addOnPageChangeListener(pageListener)
    }

    override fun onDetachedFromWindow() {
        // The queued task refers to this layout, so it is removed here rather than left posting
        // after the view is gone.
        stopAutoCycle()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Milliseconds between automatic moves, and before the first one.
         */
        private const val CYCLE_DELAY = 4000L
    }
}
