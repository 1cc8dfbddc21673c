/*
 * Shows locally stored interest points as list pages in a ViewPager, with pull-to-refresh syncing
 * from the back office. onCreateView builds the view, starts update() when online, and then fills
 * the pages from the database through getInfo(). update() checks the token response and may hand
 * control to an update dialog before performUpdates() runs. performUpdates() downloads points and,
 * on success, clears the pages and rebuilds them through getInfo(). currentPagerPosition is set
 * while pages scroll, so a rebuild returns to the last page shown.
 */
package pt.aldalor.suma.map

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.sql.SQLException
import java.util.ArrayList
import java.util.TreeMap
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma._libraries.SwipeRefreshCustom

class ViewPagerWithList_Map : Fragment() {

    private lateinit var fragments: ArrayList<ListFragment_Map>
    private var infos: MutableMap<String, ArrayList<*>>? = null
    private var activity: Activity? = null
    private var pageAdapter: MyPageFragmentAdapter? = null
    private lateinit var viewPager: ViewPager
    private lateinit var preferences: SharedPreferences
    private var swipeLayout: SwipeRefreshCustom?=null
    private var progressLoad: ProgressDialog? = null
    private var concelho:Boolean? = null
    private var v: View?=null
    /**
     * -1 means no page has scrolled yet, so getInfo leaves the pager on its first page.
     */
    private var currentPagerPosition : Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Requires a CONCELHO argument bundle, and the !! throws if the fragment has no arguments.
        concelho = arguments!!.getBoolean("CONCELHO")
        v = inflater.inflate(R.layout.lists_viewpager, container, false)
        viewPager = v!!.findViewById(R.id.viewpager) as ViewPager
        activity = getActivity()
        preferences=App.instance.getPreferences()
        fragments = ArrayList()
        infos = TreeMap()
        swipeLayout = v!!.findViewById(R.id.swipe_container)
        progressLoad = ProgressDialog(activity)
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it while
        // pages load.
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(false)
        currentPagerPosition = -1
        Utils.navigationBar(v!!,resources.getString(R.string.choose_area),activity!!)
        // update() is asynchronous, so getInfo below still shows the stored points at once,
        // whether or not a sync starts.
        if (Utils.isOnline(activity!!))
            update()
        swipeLayout!!.setOnRefreshListener(object: android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if(Utils.isOnline(activity!!))
                    update()
                else {
                    Toast.makeText(activity!!,getString(R.string.no_internet),Toast.LENGTH_SHORT).show()
                    // Stops the spinner the gesture started, because no listener callback will end
                    // it.
                    swipeLayout!!.isRefreshing = false
                }
            }
        })
        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return v!!
    }


    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The callback can arrive after the fragment is detached, and isAdded guards the
                // activity and view accesses below.
                if (isAdded) {
                    // For an Int response, Utils.showUpdateDialog decides the path. If it returns
                    // false, sync runs now. Otherwise the dialog button calls performUpdates and
                    // only the spinner stops here. Any other response syncs directly.
                    if (response != null && response is Int) {
                        if (!Utils.showUpdateDialog(response,activity!!,{ _: DialogInterface, _: Int -> performUpdates() },view!!.findViewById(R.id.update_available) as TextView))
                            performUpdates()
                        else
                            swipeLayout!!.isRefreshing = false
                    } else
                        performUpdates()
                }
            }
        })
    }

    fun performUpdates() {
        App.instance.backOffice.getInterestPoints(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    swipeLayout!!.isRefreshing = false
                    // A null response counts as success. The old pages are dropped and
                    // notifyDataSetChanged runs with a count of zero before getInfo builds a new
                    // adapter, so this needs getInfo to have set pageAdapter already.
                    if (response == null) {
                        // Update UI
                        fragments.clear()
                        infos!!.clear()
                        pageAdapter!!.notifyDataSetChanged()
                        try {
                            getInfo()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    private fun getInfo() {
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        // Puts up to 10000 tagged points from the local database into one page.
        val pois = App.instance.database.getPOIsTags(10000)
        fragments.add(ListFragment_Map.newInstance(pois as ArrayList<InterestPoint>))
        // An empty result adds a second, empty page, so the pager then holds two pages and the tab
        // strip below becomes visible.
        if(pois.isEmpty())
        fragments.add(ListFragment_Map.newInstance(ArrayList<InterestPoint>()))
        pageAdapter = MyPageFragmentAdapter(childFragmentManager)
        viewPager.adapter = pageAdapter
        // Each refresh comes back here: the last refresh's listener goes first.
        viewPager.clearOnPageChangeListeners()
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Until that page's list view exists, the swipe layout keeps its previous
                // scrollable view.
                if (fragments != null && fragments!!.size > 0 && fragments!![position] != null && fragments!![position].view != null && fragments!![position].listView != null)
                    swipeLayout!!.setMyScrollableView(fragments!![position].listView)
                currentPagerPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh works only while the pager is idle, so dragging or settling
                // pages cannot start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }

            override fun onPageSelected(position: Int) {

            }
        })
        val tabStrip = v!!.findViewById<PagerTabStrip>(R.id.pagertabstrip)
        // A single page needs no tabs. For example, a non-empty query gives one page and hides the
        // strip.
        if (fragments!!.size <=1)
            tabStrip.visibility = View.GONE
        else
            tabStrip.visibility = View.VISIBLE
        if (progressLoad != null && progressLoad!!.isShowing)
            progressLoad!!.dismiss()
        // After a refresh rebuild, this restores the page the user last scrolled to.
        if(currentPagerPosition!=-1) {
            viewPager.setCurrentItem(currentPagerPosition)
        }
    }

    /**
     * As an inner class, the adapter reads the fragment's own list, so getCount and getItem follow
     * every clear and add.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            var subcategory:String=""
            if (fragments.size>0)
                // A fragment with no subcategory gets an empty title.
                subcategory = fragments[position].subcategory ?: ""
            return subcategory
        }
    }


}
