/*
 * Builds a tabbed list of stored infos for one theme and keeps it in step with the back office.
 * onCreateView wires the views and shows the stored pages at once through getInfo. When online, it
 * also starts update, which may offer an app update before performUpdates syncs. A successful sync
 * calls getInfo again, which rebuilds the pages from the database and returns to the page last
 * scrolled to. The fragments list is shared by getInfo, the adapter and the page listener, so
 * getInfo must run only after viewPager and v are set.
 */
package pt.aldalor.suma.lists.small_rows_list

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import java.sql.SQLException
import java.util.ArrayList
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils
import pt.aldalor.suma._libraries.SwipeRefreshCustom

/**
 * The stored infos of the INFO_THEME argument, one ListFragment page per subcategory of the theme
 * (titled by it), or one page when it has none; the highlights label gives one page of highlights.
 * Pulling down syncs the theme with the back office.
 */
open class ViewPagerWithList : Fragment() {

    /**
     * The pages in tab order. The adapter and the scroll listener index it by position, and
     * getInfo replaces its contents in place.
     */
    private lateinit var fragments: ArrayList<ListFragment>
    private var activity: Activity? = null
    private lateinit var viewPager: ViewPager
    private var swipeLayout: SwipeRefreshCustom? = null
    private var progress: View? = null
    private var v: View? = null
    /**
     * Read from the arguments in onCreateView, before anything else uses it. newPages and
     * performUpdates compare it with the highlights label to choose their path.
     */
    protected var theme: String = ""
    /**
     * -1 until a page has scrolled. getInfo restores this index after a rebuild only while it
     * still fits, so page 3 is kept when the refresh gives 5 pages but not when it gives 2.
     */
    private var currentPagerPosition: Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        theme = arguments!!.getString("INFO_THEME")!!
        v = inflater.inflate(R.layout.lists_viewpager, container, false)
        viewPager = v!!.findViewById(R.id.viewpager)
        activity = getActivity()
        fragments = ArrayList()
        swipeLayout = v!!.findViewById(R.id.swipe_container)
        progress = v!!.findViewById(R.id.progress)
        Utils.navigationBar(v!!, theme, activity!!)
        // The progress view is shown only for this first sync. Every response path of update and
        // performUpdates hides it again through stopLoading.
        if (Utils.isOnline(activity!!)) {
            progress!!.visibility = View.VISIBLE
            update()
        }
        swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (Utils.isOnline(activity!!))
                    update()
                else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipeLayout!!.isRefreshing = false
                }
            }
        })
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The check skips positions past the list and pages whose view is not created yet.
                // Only then is the page's list handed to swipeLayout.
                if (position < fragments.size && fragments[position].view != null)
                    swipeLayout!!.setMyScrollableView(fragments[position].listView)
                currentPagerPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Pull-to-refresh works only while the pager is idle, so a sideways drag between
                // pages cannot start a refresh.
                swipeLayout!!.isEnabled = state == ViewPager.SCROLL_STATE_IDLE
            }
        })
        // Stored data is shown at once; the update started above finishes later in its callback.
        try {
            getInfo()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        return v!!
    }

    private fun stopLoading() {
        swipeLayout!!.isRefreshing = false
        progress!!.visibility = View.GONE
    }

    private fun update() {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The reply can arrive after the fragment has left its activity. The activity!!
                // and view!! calls below would then fail, so the reply is ignored.
                if (isAdded) {
                    // A true result means the dialog's button will run performUpdates.
                    if (response is Int && Utils.showUpdateDialog(response, activity!!, { _: DialogInterface, _: Int -> performUpdates() }, view!!.findViewById(R.id.update_available) as TextView))
                        // When the dialog is shown, loading stops now. The sync then runs only if
                        // its button is pressed.
                        stopLoading()
                    else
                        performUpdates()
                }
            }
        })
    }

    /**
     * Highlights take one request. Other themes fetch subcategories first and fetch infos only if
     * that succeeds. A failed subcategory reply goes straight to the final listener, which shows
     * the error toast.
     */
    fun performUpdates() {
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isAdded) {
                    stopLoading()
                    // A null response means the sync worked. Anything else is shown as an error.
                    if (response == null) {
                        try {
                            getInfo()
                        } catch (e: SQLException) {
                            e.printStackTrace()
                        }
                    } else
                        Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        }
        val backOffice = App.instance.backOffice
        if (theme == getString(R.string.highlights_label))
            backOffice.getHighlights(listener, null, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        else
            backOffice.getSubcategories(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (response == null)
                        backOffice.getInfos(listener, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
                    else
                        listener.onResponse(response)
                }
            }, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
    }

    /**
     * The pages of the stored data.
     */
    @Throws(SQLException::class)
    protected open fun newPages(): List<ListFragment> {
        val database = App.instance.database
        if (theme == getString(R.string.highlights_label))
            return listOf(ListFragment.newInstance(ArrayList(database.getHighlights(10000)), theme, null))
        val subcategories = database.getSubcategories(theme)
        if (subcategories.isEmpty())
            return listOf(ListFragment.newInstance(ArrayList(database.getInfos(theme)), theme, null))
        // For example, a theme with three subcategories gives three pages titled by them. The
        // subcategory-less case above passes a null title, so its tab reads "".
        return subcategories.map { ListFragment.newInstance(ArrayList(database.getInfos(it)), theme, it.title) }
    }

    @Throws(SQLException::class)
    private fun getInfo() {
        fragments.clear()
        fragments.addAll(newPages())
        // A new adapter on the child manager each time, so the pager asks for the new pages
        // instead of keeping the old ones.
        viewPager.adapter = MyPageFragmentAdapter(childFragmentManager)
        // The tab strip is hidden with zero or one page, since there is nothing to switch between.
        v!!.findViewById<PagerTabStrip>(R.id.pagertabstrip).visibility = if (fragments.size <= 1) View.GONE else View.VISIBLE
        if (currentPagerPosition != -1 && currentPagerPosition < fragments.size)
            viewPager.currentItem = currentPagerPosition
    }

    /**
     * Reads fragments live, so its count and pages follow whatever getInfo last put there.
     */
    inner class MyPageFragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return fragments[position].subcategory ?: ""
        }
    }
}
