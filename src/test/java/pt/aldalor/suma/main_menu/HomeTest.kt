/*
 * Checks MainActivity's home screen: the bottom buttons, the pull to refresh that fills the
 * highlight slider and the top-five tabs, the offline pull, and a slider holding one highlight.
 * The activity is built lazily, so anything stored before its first use is already there when the
 * home screen loads. screen idles the main looper before reading the main container, so fragment
 * changes posted by clicks have run by then. slider and rows read views through screen, and pull
 * triggers a refresh without a real gesture.
 */
package pt.aldalor.suma.main_menu

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.imageslider.SliderLayout
import pt.aldalor.imageslider.Tricks.ViewPagerEx
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest
import pt.aldalor.suma.calendar.Calendar
import pt.aldalor.suma.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.suma.main_menu.top_five.News
import pt.aldalor.suma.main_menu.top_five.Youtube
import pt.aldalor.suma.map.ViewPagerWithList_Map
import pt.aldalor.suma.networking.Networking
import pt.aldalor.suma.notifications.NotificationsHistory
import pt.aldalor.suma.social_networks.youtube.YoutubeDetail

@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeTest : StandInTest() {

    /**
     * Built on first access. JUnit makes a new test object for each test method, so each test gets
     * a fresh activity.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun screen(): Fragment {
        // Clicks and back presses post fragment work to the main looper; idling runs it before the
        // lookup, and !! throws if the container is empty.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.main_container)!!
    }

    private fun slider() = screen().view!!.findViewById<SliderLayout>(R.id.image_slider_main)

    /**
     * A pull to refresh. Its gesture ends in an animation that Robolectric never finishes, so the
     * layout's listener is called as that animation's end would call it.
     */
    private fun pull() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Reads the layout's private listener field by reflection; if that field is renamed, this
        // throws NoSuchFieldException.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        // The spinner is set first, as a gesture would set it, so the offline test can check that
        // a failed refresh turns it off.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The rows of the home page of that class. */
    private fun rows(page: Class<*>): List<View> {
        val menu = screen() as MainMenu
        // Matches the exact class, not subclasses. The rows are the direct children of that
        // fragment's root view.
        val list = menu.childFragmentManager.fragments.first { it.javaClass == page }.view as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun bottomButtonsShowTheirScreens() {
        assertTrue(screen() is MainMenu)
        // Each click starts from the screen the previous one opened; home comes last so the loop
        // ends back on MainMenu.
        val screens = listOf(R.id.agenda_bt to Calendar::class.java, R.id.map_bt to ViewPagerWithList_Map::class.java,
                R.id.networking_bt to Networking::class.java, R.id.notifications_bt to NotificationsHistory::class.java,
                R.id.more_bt to More::class.java, R.id.home_bt to MainMenu::class.java)
        for ((button, screenClass) in screens) {
            activity.findViewById<View>(button).performClick()
            assertEquals(screenClass, screen().javaClass)
        }
    }

    @Test
    fun pullToRefreshFillsSliderAndTabs() {
        // Nothing is stored yet, so the slider starts hidden.
        assertEquals(View.GONE, slider().visibility)
        pull()
        // Two slides: the back office's two highlights.
        waitFor { slider().sliderCount == 2 }
        assertEquals(View.VISIBLE, slider().visibility)
        assertEquals("Festival de Inverno abre portas", slider().findViewById<TextView>(R.id.title_main).text)

        val news = rows(News::class.java)
        // Here "Novos horários do mercado" comes first, unlike the news list screen's first page.
        assertEquals(listOf("Novos horários do mercado", "Concerto de encerramento confirmado", "Festival de Inverno abre portas"),
                news.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // The rows must have some height and fit within the view pager, whose height is the upper
        // bound.
        assertTrue(news.sumOf { it.height } in 1..activity.findViewById<View>(R.id.viewpager).height)

        news[0].performClick()
        val detail = screen()
        assertTrue(detail is InfoDetailFragment)
        // The first row's info id and the news theme reach the detail as its arguments.
        assertEquals(1003, detail.arguments!!.getInt("id"))
        assertEquals(NEWS_THEME, detail.arguments!!.getString("theme"))
        // Back returns to the home screen before the next tab is used.
        activity.onBackPressed()

        rows(Youtube::class.java)[0].performClick()
        val video = screen()
        assertTrue(video is YoutubeDetail)
        assertEquals("vidEvento02", video.arguments!!.getString("VIDEOID"))
        activity.onBackPressed()

        // The first slide's page is tapped, so the highlight detail opens with id 1001 and the
        // highlights theme.
        slider().findViewById<ViewGroup>(R.id.slider_pager).getChildAt(0).performClick()
        val highlight = screen()
        assertTrue(highlight is InfoDetailFragment)
        assertEquals(1001, highlight.arguments!!.getInt("id"))
        assertEquals(activity.getString(R.string.highlights_label), highlight.arguments!!.getString("theme"))
        // Back on the home, the slider cycles again. The second highlight carries a "Video Link"
        // option: its slide shows the video button.
        activity.onBackPressed()
        // Advancing the looper four seconds is enough for the slider to move to its second slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("Concerto de encerramento confirmado", slider().findViewById<TextView>(R.id.title_main).text)
        slider().findViewById<View>(R.id.video_button).performClick()
        assertEquals("vidEvento01", screen().arguments!!.getString("VIDEOID"))
    }

    @Test
    fun offlinePullToastsAndStartsNoCoolDown() {
        // The original network is kept so the second pull can run online again.
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        pull()
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing)

        // Once the network is back, a pull refills the slider at once, so the failed pull left
        // nothing that blocks the next one.
        shadowOf(manager).setActiveNetworkInfo(network)
        pull()
        waitFor { slider().sliderCount == 2 }
    }

    @Test
    fun oneHighlightNeitherSwipesNorCyclesUntilARefreshBringsMore() {
        // Stored before slider() first touches the lazy activity, so the home screen loads with
        // exactly this one highlight.
        App.instance.database.infoDao.create(Gson().fromJson("{\"ID\":1,\"TITLE\":\"Único destaque\",\"HIGHLIGHTED\":\"1\"}", InfoItem::class.java))
        val slider = slider()
        assertEquals(1, slider.sliderCount)
        assertEquals("Único destaque", slider.findViewById<TextView>(R.id.title_main).text)
        // With one slide, the indicator is hidden and swipes are turned off.
        assertEquals(View.INVISIBLE, slider.findViewById<View>(R.id.slider_indicator).visibility)
        assertFalse(slider.findViewById<ViewPagerEx>(R.id.slider_pager).interactionsEnabled)

        // The back office's two highlights join it: three slides, nothing left of the single one.
        pull()
        waitFor { slider().sliderCount == 3 }
        assertEquals(View.VISIBLE, slider().findViewById<View>(R.id.slider_indicator).visibility)
        assertTrue(slider().findViewById<ViewPagerEx>(R.id.slider_pager).interactionsEnabled)
        // After the refresh, the slider's parent holds no click listener.
        assertFalse((slider().parent as View).hasOnClickListeners())
    }
}
