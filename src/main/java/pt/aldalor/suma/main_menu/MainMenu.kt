/*
 * Builds the main screen: a highlight image slider on top and a tabbed pager of News, YouTube and,
 * when a Spotify link preference is set, Spotify pages. onViewCreated wires the pull-to-refresh
 * gesture, the tabs and the pager, then calls refresh(), which reloads the slider from the
 * database and rebuilds the pager pages. A pull runs the back-office requests, and a null response
 * from their listener calls refresh() again. The tab layout and the pager keep each other in sync
 * through two listeners. The slider's auto-cycle is started and stopped along with the fragment's
 * resume and stop.
 */
package pt.aldalor.suma.main_menu

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.microsoft.appcenter.analytics.Analytics

import java.sql.SQLException

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.Listener
import pt.aldalor.imageslider.Indicators.PagerIndicator
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.SliderTypes.BaseSliderView
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma._libraries.MagicViewPager
import pt.aldalor.suma._libraries.SwipeRefreshCustom
import pt.aldalor.suma._libraries.TouchyWebView
import pt.aldalor.suma.main_menu.top_five.News
import pt.aldalor.suma.main_menu.top_five.Spotify
import pt.aldalor.suma.main_menu.top_five.Youtube

class MainMenu : Fragment(){

    private lateinit var tabLayout: TabLayout
    private lateinit var adapter: PagerAdapter

    internal var viewPager: MagicViewPager? = null

    /**
     * Last page index reported by onPageScrolled, which during a drag is the page left of the
     * visible one; addTopFiveFragments uses it to restore the pager position after the pages are
     * rebuilt.
     */
    private var currentPagerPosition: Int = 0

    /**
     * Time in milliseconds of the last refresh that actually went to the network; zero means none
     * yet, so the first pull always passes the five-second throttle.
     */
    internal var mRefresh: Long = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.main_menu, container, false)
        // Paired with the "Exit" event in onDestroyView, so each creation and destruction of this
        // screen's view is tracked once.
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Enter"))
        return view
    }

    override fun onDestroyView() {
        Analytics.trackEvent(Utils.AnalyticsAppCenter.MainScreen.name, Utils.getAnalyticsMap("Exit"))
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Throttles pulls to one network refresh per 5000 ms: with mRefresh at 10000, a
                // pull at 13000 gives 3000 and is skipped, while one at 15001 gives 5001 and
                // proceeds.
                if (System.currentTimeMillis() - mRefresh > 5000) {
                    Log.d("Refresh", "Going to refresh")

                    if (Utils.isOnline(requireActivity())) {
                        // The timestamp is stamped only when online, so an offline attempt does
                        // not start the throttle window.
                        mRefresh = System.currentTimeMillis()

                        Utils.performBackOfficeRequests(object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // The response can arrive after the fragment is detached;
                                // getString and the view lookups need it attached, so the result
                                // is dropped otherwise.
                                if (isAdded) {
                                    getView()!!.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false

                                    // A null response reloads the slider and pages, the string
                                    // "error" shows a toast, and any other value only stops the
                                    // spinner.
                                    if (response == null) {
                                        refresh()
                                    } else if ("error" == response) {
                                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }, NEWS_THEME)
                    } else {
                        Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        getView()!!.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false
                    }

                } else {
                    Log.d("Refresh", "NOT going to refresh")
                    // The spinner is stopped explicitly on every path, otherwise it would keep
                    // spinning after a skipped pull.
                    getView()!!.findViewById<SwipeRefreshCustom>(R.id.swipe_refresh).isRefreshing = false

                }
            }
        })

        tabLayout = getView()!!.findViewById<View>(R.id.tab_layout) as TabLayout
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.news_label)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.youtube)))

        // The Spotify tab is only added when the preference holds a link; since the adapter count
        // is taken from tabCount, page 2 exists only in that case.
        if (App.instance.preferences.getString("PARAMS_SPOTIFYLINK", null) != null) {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.spotify_label)))
        }

        viewPager = getView()!!.findViewById<View>(R.id.viewpager) as MagicViewPager
        // The adapter is a lateinit field created here, which is why refresh() must run after this
        // line: addTopFiveFragments calls notifyDataSetChanged on it.
        adapter = PagerAdapter(childFragmentManager, tabLayout.tabCount)

        viewPager?.adapter = adapter

        // With at most three pages, a limit of 2 keeps every page's fragment alive whichever page
        // is shown.
        viewPager?.offscreenPageLimit = 2
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                currentPagerPosition = position
            }

            // Swiping the pager selects the matching tab, and selecting a tab moves the pager,
            // keeping both on the same index.
            override fun onPageSelected(position: Int) {
                val tab = tabLayout.getTabAt(position)
                tab?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager?.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
        // Initial load of the slider and pages, placed after the pager and adapter are set up.
        refresh()
    }

    fun refresh() {
        val context = requireContext()

        configMainImageSlider(context)

        addTopFiveFragments()
    }

    /**
     * Pages come from a FragmentStatePagerAdapter, so their fragments can be destroyed and
     * recreated; an mCurrentPosition of -1 means no page has been measured yet.
     */
    inner class PagerAdapter(fm: FragmentManager, private var mNumOfTabs: Int) : FragmentStatePagerAdapter(fm) {
        private var mCurrentPosition = -1

        override fun getItem(position: Int): Fragment? {
            when (position) {
                0 -> return News()
                1 -> return Youtube()
                // The Spotify page gets a callback that moves the pager one page to the left.
                2 -> return Spotify.newInstance(object : TouchyWebView.ViewPagerListener {
                    override fun turnPage() {
                        try {
                            var moveTo = 1
                            if (viewPager != null) {
                                // Picks the current index, or 1 when on page 0, so the next line
                                // never goes below 0: from page 2 it moves to 1, and from page 0
                                // it stays at 0.
                                moveTo = if (viewPager!!.currentItem > 0) viewPager!!.currentItem else 1
                            }
                            viewPager?.currentItem =  moveTo - 1
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                })
                else -> return null
            }

        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // Measures the pager to the primary page's view only once per position change; if the
            // fragment has no view yet, mCurrentPosition is left unchanged so the next call
            // retries.
            if (position != mCurrentPosition) {
                val fragment = obj as Fragment
                val pager = container as MagicViewPager
                val view = fragment.view
                if (view != null) {
                    mCurrentPosition = position
                    pager.measureCurrentView(view)
                }
            }
        }

        override fun getCount(): Int {
            return mNumOfTabs
        }

        override fun getItemPosition(`object`: Any): Int {
            // refresh all fragments when data set changed; the recreated page is measured again
            mCurrentPosition = -1
            return POSITION_NONE
        }
    }

    /**
     * Configure main image slider with the new news
     */
    private fun configMainImageSlider(context: Context) {

        // Resets the slider before filling it: indicators resized, old slides removed and the
        // gradient overlay shown.
        Utils.resizeSliderPageIndicators(view!!.findViewById<SliderLayout>(R.id.image_slider_main))
        view!!.findViewById<SliderLayout>(R.id.image_slider_main).removeAllSliders()
        view!!.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(R.id.gradient)
                .setBackgroundResource(R.drawable.detailview_gradient)
        view!!.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<View>(R.id.gradient).visibility = View.VISIBLE

        try {
            //Adding slider images
            val items = App.instance.database.getHighlights(5)
            // Highlights are requested with argument 5; an empty result hides the slider
            // altogether.
            if (items.size > 0) {
                view!!.findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.VISIBLE
                for (item in items) {
                    val image = App.instance.database.lookupFirstImageFor(item)

                    val sliderView = Utils.newSlider(context, image, true)

                    // Each slide's listener captures its own item, so a tap opens the detail view
                    // for the highlight shown.
                    sliderView.setOnSliderClickListener(object : BaseSliderView.OnSliderClickListener {
                        override fun onSliderClick(slider: BaseSliderView) {
                            Utils.startDetailFragment(activity as MainActivity, item, getString(R.string.highlights_label))
                        }
                    })

                    view!!.findViewById<SliderLayout>(R.id.image_slider_main).addSlider(sliderView)
                }

                //Adding bottom titles
                val index = view!!.findViewById<SliderLayout>(R.id.image_slider_main).currentPosition
                // Title and date start from the slider's current position, which indexes into
                // items in the order the slides were added.
                val item = items[index]
                updateMainSliderValues(item)

                // A single highlight gets no indicators, swiping or auto-cycle, and the tap is
                // handled on the slider's parent instead.
                if (items.size == 1) {
                    view!!.findViewById<SliderLayout>(R.id.image_slider_main).setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible)
                    view!!.findViewById<SliderLayout>(R.id.image_slider_main).disableInteractions()
                    view!!.findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()

                    (view!!.findViewById<SliderLayout>(R.id.image_slider_main).parent as View).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            Utils.startDetailFragment(activity as MainActivity, items[0], getString(R.string.highlights_label))
                        }
                    })

                } else {
                    // Several highlights: a single one's click on the parent is dropped.
                    (view!!.findViewById<SliderLayout>(R.id.image_slider_main).parent as View).setOnClickListener(null)
                    view!!.findViewById<SliderLayout>(R.id.image_slider_main).addOnPageChangeListener(object : ViewPagerEx.OnPageChangeListener {
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                        }

                        override fun onPageSelected(position: Int) {
                            // Guards against a page index beyond the list, in which case the
                            // displayed texts are left as they are.
                            if (position <= items.size - 1) {
                                val item = items[position]
                                updateMainSliderValues(item)
                            }
                        }

                        override fun onPageScrollStateChanged(state: Int) {

                        }
                    })
                }

            } else {
                view!!.findViewById<SliderLayout>(R.id.image_slider_main).visibility = View.GONE
            }

        } catch (e: SQLException) {
            // A database failure is only logged; the slider keeps the cleared state set up at the
            // start of this method.
            e.printStackTrace()
        }

    }

    fun addTopFiveFragments() {
        // Because getItemPosition returns POSITION_NONE, this recreates every page fragment with
        // fresh data.
        adapter.notifyDataSetChanged()

        // Page 0 is the pager's default after rebuilding, so only a nonzero remembered position
        // needs restoring.
        if (currentPagerPosition != 0) {
            viewPager?.currentItem = currentPagerPosition
        }
    }

    /**
     * Refresh the values displayed in the title, date, extra image, ... of the main news slider
     */
    private fun updateMainSliderValues(item: Item) {
        if (view!!.findViewById<SliderLayout>(R.id.image_slider_main) != null) {
            view!!.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.title_main).text = item.title

            view!!.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.date_main).text = item.startDate
            // getDimension returns pixels, so the size is set in px units to avoid scaling it a
            // second time.
            view!!.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<TextView>(R.id.date_main).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.resources.getDimension(R.dimen.row_text_normal))

            // Only InfoItem and CalendarItem configure the video button; for any other item type
            // it keeps its previous setup.
            if (item is InfoItem) {
                Utils.startYoutubeWithFullscreenMainMenu(activity!!, item, view!!.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.video_button), "Video Link")
            } else if (item is CalendarItem) {
                Utils.startYoutubeWithFullscreenMainMenu(activity!!, item.videoLink, view!!.findViewById<SliderLayout>(R.id.image_slider_main).findViewById<ImageView>(R.id.video_button))
            }
        }

    }

    override fun onStop() {
        // Pairs with onResume so the slider does not cycle while the fragment is not visible.
        view!!.findViewById<SliderLayout>(R.id.image_slider_main).stopAutoCycle()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Auto-cycle starts only with more than one slide, matching the single-highlight case,
        // where cycling is stopped.
        if (view!!.findViewById<SliderLayout>(R.id.image_slider_main) != null && view!!.findViewById<SliderLayout>(R.id.image_slider_main).sliderCount > 1) {
            view!!.findViewById<SliderLayout>(R.id.image_slider_main).startAutoCycle()
        }
    }
}
