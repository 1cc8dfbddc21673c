/*
 * Drives MainActivity through the More menu's list screens and checks their pages, rows and detail
 * views. Most tests first fill the app database through the back office with sync, and only then
 * build the activity with open, so each screen starts from rows already stored. open sets the
 * controller and activity fields, and later helpers such as text, heart and openNewsDetail read
 * them, so open must run before them. page, titles and rows read one ViewPager page's
 * ListFragment, its adapter items and its laid-out row views.
 */
package pt.aldalor.suma.lists

import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest
import pt.aldalor.suma.lists.small_rows_list.ListFragment
import pt.aldalor.suma.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.suma.main_menu.NEWS_THEME
import pt.aldalor.suma.social_networks.youtube.YoutubeDetail

@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ListsTest : StandInTest() {

    /** Runs a back-office sync and waits until the database holds count infos. */
    private fun sync(count: Long, vararg requests: (Listener<Any>) -> Unit) {
        for (request in requests) {
            // The sentinel string lets the wait tell "no answer yet" apart from an answer of null,
            // because onResponse takes a nullable response.
            var result: Any? = "pending"
            // Requests run strictly in order: each one is sent only after the previous one has
            // answered.
            request(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    result = response
                }
            })
            waitFor { result != "pending" }
        }
        // An answer alone does not show how many rows infoDao holds, so the loop also waits until
        // infoDao counts exactly count rows; any other total keeps it waiting.
        waitFor { App.instance.database.infoDao.countOf() == count }
    }

    /**
     * Assigned by open and again after recreate, so it always refers to the live controller and
     * activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /** Opens More's button and waits for the screen's own update to finish. */
    private fun open(button: Int): ViewPager {
        // setup takes the activity through create, start and resume, so the home screen and the
        // More button exist.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<View>(R.id.more_bt).performClick()
        // The More screen's buttons appear only once its fragment is shown, so the wait comes
        // before the click.
        waitFor { activity.findViewById<View>(button) != null }
        activity.findViewById<View>(button).performClick()
        // A missing progress view gives null, which keeps the wait going. Waiting for GONE means
        // the screen's own update has ended before any adapter is read.
        waitFor { activity.findViewById<View>(R.id.progress)?.visibility == View.GONE }
        return activity.findViewById(R.id.viewpager)
    }

    /**
     * The casts expect a ViewPagerWithList adapter and ListFragment pages; any other screen throws
     * ClassCastException here.
     */
    private fun page(pager: ViewPager, position: Int) =
            (pager.adapter as ViewPagerWithList.MyPageFragmentAdapter).getItem(position) as ListFragment

    /**
     * Reads every adapter item, not only the rows on screen, so items past the visible area are
     * counted too.
     */
    private fun titles(page: ListFragment) = (0 until page.listAdapter.count).map { (page.listAdapter.getItem(it) as Item).title }

    /**
     * Child views exist only after the list has been laid out, so this waits for at least one
     * before returning it.
     */
    private fun rows(page: ListFragment): ListView {
        waitFor { page.listView.childCount > 0 }
        return page.listView
    }

    @Test
    fun newsGivesOneTitledPagePerSubcategoryInBlueRows() {
        val backOffice = App.instance.backOffice
        // Subcategories are requested first, then infos; 3 is the total number of news infos the
        // pages below split between them.
        sync(3, { backOffice.getSubcategories(it, NEWS_THEME, 0, 100) }, { backOffice.getInfos(it, NEWS_THEME, 0, 100) })

        val pager = open(R.id.noticias_bt)
        // Two subcategory pages holding two infos and one info: 2 + 1 = 3, the count sync waited
        // for.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(listOf("Atualidade", "Programa"), (0..1).map { pager.adapter!!.getPageTitle(it) })
        assertEquals(listOf("Festival de Inverno abre portas", "Concerto de encerramento confirmado"), titles(page(pager, 0)))
        assertEquals(listOf("Novos horários do mercado"), titles(page(pager, 1)))

        val row = rows(page(pager, 0)).getChildAt(0)
        // The cast expects a plain color background; any other drawable type throws
        // ClassCastException instead of failing the comparison.
        assertEquals(ContextCompat.getColor(row.context, R.color.colorPrimary), (row.background as ColorDrawable).color)
    }

    /** Offline, so no update refills them: the recreated pages show the rows they saved. */
    @Test
    fun newsPagesKeepTheirRowsWhenTheActivityIsRecreated() {
        val backOffice = App.instance.backOffice
        sync(3, { backOffice.getSubcategories(it, NEWS_THEME, 0, 100) }, { backOffice.getInfos(it, NEWS_THEME, 0, 100) })
        open(R.id.noticias_bt)
        // With no active network the recreated screen gets no update, so only its saved rows can
        // fill the pages.
        shadowOf(App.instance.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        controller.recreate()
        activity = controller.get()
        // Re-read on every call, because recreation replaces the main container's fragment and its
        // child pages.
        val pages = { activity.supportFragmentManager.findFragmentById(R.id.main_container)!!.childFragmentManager.fragments }
        waitFor { pages().size == 2 }
        // A page whose adapter is not set yet maps to null, so the comparison fails instead of
        // throwing; 2 and 1 match the split from the first test.
        assertEquals(listOf(2, 1), pages().map { (it as ListFragment).listAdapter?.count })
    }

    @Test
    fun highlightRowsHideTheTitleWhenShowTitleIsFalseAndShowTheUsersLikes() {
        // SHOW_TITLE is false for this highlight; together with the server's highlights it makes
        // the three infos sync waits for, and its row is expected first with a hidden title.
        server.putInfo(JsonParser().parse("""{"ID": 1004, "TITLE": "Só imagem", "CREATED_ON": "2026-12-07T10:00:00",
            "LAST_UPDATE_ON": "2026-12-07T10:00:00", "HIGHLIGHTED": "1", "SHOW_TITLE": false, "ORDER_VALUE": 0,
            "CATEGORY": "Cultura", "LIKES": 0, "OPTIONS": [], "IMAGES": []}""").asJsonObject)
        sync(3, { App.instance.backOffice.getHighlights(it, null, 0, 100) })

        val pager = open(R.id.em_destaque_bt)
        assertEquals(1, pager.adapter!!.count)
        val list = rows(page(pager, 0))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE),
                (0..2).map { list.getChildAt(it).findViewById<TextView>(R.id.title).visibility })

        // The row of a liked highlight, reused for one not liked, shows the empty heart.
        App.instance.preferences.edit().putInt("UserId", 1).commit()
        // User 1 is the user stored just above, so the like marks info 1001 as liked by the
        // current user.
        App.instance.database.userLikesDao.create(UserLike(1001, "Info", 1))
        // Maps an info id to its adapter position; first throws if no item has that id.
        val position = { id: Int -> (0..2).first { (list.adapter.getItem(it) as Item).id == id } }
        // A null convertView makes the adapter inflate a new row, bound to the liked info 1001.
        val row = list.adapter.getView(position(1001), null, list)
        val heart = { shadowOf(row.findViewById<ImageView>(R.id.likes_icon).drawable).createdFromResId }
        assertEquals(R.drawable.baseline_favorite_24px, heart())
        // Passing the liked row back as convertView rebinds it to 1002, so this check shows the
        // heart is reset on reuse and not left filled.
        list.adapter.getView(position(1002), row, list)
        assertEquals(R.drawable.baseline_favorite_border_24px, heart())
    }

    @Test
    fun contactsFirstOpenListsEveryRowAndSearchIgnoresCaseAndAccents() {
        // No sync runs first: the three rows come from the screen's own update, which open waits
        // for.
        val list = page(open(R.id.contacts_bt), 0)
        assertEquals(3, list.listAdapter.count)
        // The lowercase, unaccented "jose" must match "José Almeida"; filtering runs after the
        // text change, so the count is awaited.
        list.view!!.findViewById<EditText>(R.id.inputSearch).setText("jose")
        waitFor { list.listAdapter.count == 1 }
        assertEquals(listOf("José Almeida"), titles(list))
    }

    /** Opens the news row at position from the list, as the user does. */
    private fun openNewsDetail(position: Int) {
        val backOffice = App.instance.backOffice
        sync(3, { backOffice.getSubcategories(it, NEWS_THEME, 0, 100) }, { backOffice.getInfos(it, NEWS_THEME, 0, 100) })
        val list = rows(page(open(R.id.noticias_bt), 0))
        // Clicks through the ListView as a tap would, so the list's item click handler opens the
        // detail.
        list.performItemClick(list.getChildAt(position), position, 0)
        // The detail screen counts as shown once its title view exists in the activity.
        waitFor { activity.findViewById<View>(R.id.title_main) != null }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The drawable resource the likes icon was created from, read from the live activity.
     */
    private fun heart() = shadowOf(activity.findViewById<ImageView>(R.id.likes_icon).drawable).createdFromResId

    @Test
    fun detailShowsTheInfoAndTheLikesGroupFollowsTheBackOffice() {
        openNewsDetail(0)
        assertEquals("Festival de Inverno abre portas", text(R.id.title_main))
        assertEquals("Três dias de festa", text(R.id.subtitle_main))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.video_button_icon).visibility)
        // The like count before any click, as held by the back office data.
        assertEquals("4", text(R.id.likes))
        val likes = activity.findViewById<View>(R.id.likes_layout)

        // No UserId has been stored yet, so the click only shows the no_login dialog.
        likes.performClick()
        assertEquals(activity.getString(R.string.no_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        App.instance.preferences.edit().putInt("UserId", 1).commit()
        // Each click toggles the like: 4 becomes 5, the server records user 1 for info 1001 and
        // the heart fills; a second click returns to 4 and empties the set.
        likes.performClick()
        waitFor { text(R.id.likes) == "5" }
        // infoLikes is keyed by info id and holds the ids of the users who like it.
        assertEquals(setOf(1), server.infoLikes[1001])
        assertEquals(R.drawable.baseline_favorite_24px, heart())

        likes.performClick()
        waitFor { text(R.id.likes) == "4" }
        assertTrue(server.infoLikes[1001]!!.isEmpty())
        assertEquals(R.drawable.baseline_favorite_border_24px, heart())
    }

    @Test
    fun videoButtonOpensTheVideoLinkOptionInYoutubeDetail() {
        // Row 1 is the info carrying a Video Link option; row 0 has none, so its video button is
        // hidden.
        openNewsDetail(1)
        activity.findViewById<View>(R.id.video_button_icon).performClick()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_container) is YoutubeDetail }
        // YoutubeDetail receives the option's video id under the VIDEOID argument.
        assertEquals("vidEvento01", activity.supportFragmentManager.findFragmentById(R.id.main_container)!!.arguments!!.getString("VIDEOID"))
    }
}
