/*
 * Checks every button on the More screen, and the messages shown when a link, a login or the
 * network is missing. open clicks a button, captures whichever fragment replaced More, presses
 * back and waits for More again, so a whole list of buttons can be checked in one activity.
 * opensLink instead checks that the click started a VIEW intent for the URL stored in preferences
 * under the given key. Tests that need those links sync the params item before opening More.
 */
package pt.aldalor.suma.more

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Looper
import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import pt.aldalor.suma.App
import pt.aldalor.suma.BOForm
import pt.aldalor.suma.R
import pt.aldalor.suma.lists.DetailedList
import pt.aldalor.suma.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.suma.main_menu.MainMenu
import pt.aldalor.suma.main_menu.More
import pt.aldalor.suma.map.Maps
import pt.aldalor.suma.notifications.NotificationsHistory
import pt.aldalor.suma.photos.gallery.ImageGrid
import pt.aldalor.suma.photos.selfie.TakeAPhoto
import pt.aldalor.suma.social_feed.PreSocialFeed
import pt.aldalor.suma.social_feed.SocialFeed
import pt.aldalor.suma.social_networks.Twitter
import pt.aldalor.suma.social_networks.youtube.Youtube
import pt.aldalor.suma.user_profile.UserProfile
import pt.aldalor.suma.vuforia.VideoPlayback.app.VideoPlayback.VideoPlayback

class MoreTest : MoreScreens() {

    /** The screen the click opened; then back to More. */
    fun open(id: Int, item: Int = -1): Fragment {
        click(id, item)
        // Any screen that replaces More ends the wait; the caller asserts which one it is.
        waitFor { top() !is More }
        val screen = top()!!
        // Returning to More before the next click matters, because click finds its views in the
        // current layout.
        activity.onBackPressed()
        waitFor { top() is More }
        return screen
    }

    fun opensLink(param: String, id: Int, item: Int = -1) {
        click(id, item)
        // nextStartedActivity takes the oldest intent still queued, so any intent an earlier step
        // left unread would be returned here instead.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The expected URL is whatever the params sync stored under that key.
        assertEquals(App.instance.preferences.getString(param, null), intent.dataString)
    }

    @Test
    fun eachButtonOpensItsScreen() {
        sync { App.instance.backOffice.getParamsItem(it) }
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA)
        openMore()
        // Each themed screen gets its theme through the INFO_THEME argument; several of them share
        // one fragment class and differ only in that theme.
        val themed = listOf(Triple(R.id.quiz_bt, BOForm::class.java, "Questionário"),
                Triple(R.id.em_destaque_bt, ViewPagerWithList::class.java, "Destaques"),
                Triple(R.id.noticias_bt, ViewPagerWithList::class.java, "Notícias"),
                Triple(R.id.youtube_list_bt, ViewPagerWithList::class.java, "Youtube"),
                Triple(R.id.contacts_bt, DetailedList::class.java, "Contactos"),
                Triple(R.id.notification_history, NotificationsHistory::class.java, "Notificações"))
        for ((id, screenClass, theme) in themed) {
            val screen = open(id)
            assertEquals(screenClass, screen.javaClass)
            assertEquals(theme, screen.arguments!!.getString("INFO_THEME"))
        }
        assertTrue(open(R.id.mapa_bt) is Maps)
        assertTrue(open(R.id.galeria_bt) is ImageGrid)
        assertTrue(open(R.id.store_bt) is PreSocialFeed)
        assertTrue(open(R.id.selfies_bt) is TakeAPhoto)
        // Discards the camera intent that the selfie screen started, so the link checks below read
        // their own intents.
        shadowOf(activity).nextStartedActivity
        assertTrue(open(R.id.login_bt) is UserProfile)
        assertTrue(open(R.id.userimage) is UserProfile)
        assertTrue(open(R.id.twitter_bt) is Twitter)
        // For expandable buttons the item is a child index: child 0 expands the button and the
        // item is clicked next. Item 3 here is YouTube, items 1 and 2 are links.
        assertTrue(open(R.id.button_expandable_270_360, 3) is Youtube)
        val feed = open(R.id.button_expandable_0_90, 1)
        // Item 1 of this button opens the public feed with no arguments; item 2, after login, sets
        // isPersonalFeed.
        assertTrue(feed is SocialFeed && feed.arguments == null)

        click(R.id.ar_bt)
        // AR starts a separate activity instead of a fragment.
        assertEquals(VideoPlayback::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        opensLink("PARAMS_WEBVIEWLINK", R.id.jogos_bt)
        opensLink("PARAMS_FACEBOOKLINK", R.id.facebook_bt)
        opensLink("PARAMS_INSTAGRAMLINK", R.id.instagram_bt)
        opensLink("PARAMS_WEBSITESOCIALLINK", R.id.website_bt)
        opensLink("PARAMS_INSTAGRAMLINK", R.id.button_expandable_270_360, 1)
        opensLink("PARAMS_FACEBOOKLINK", R.id.button_expandable_270_360, 2)

        logIn()
        openMore()
        // After login, the rebuilt More shows the user's name on the login button.
        assertEquals("Maria Oliveira", activity.findViewById<Button>(R.id.login_bt).text.toString())
        assertTrue(open(R.id.button_expandable_0_90, 2).arguments!!.getBoolean("isPersonalFeed"))
    }

    @Test
    fun withoutLinksLoginOrNetworkTheButtonsSaySo() {
        openMore()
        // No params are synced here, so no link is stored: the games button toasts available_soon
        // and Facebook starts nothing.
        click(R.id.jogos_bt)
        assertEquals(activity.getString(R.string.available_soon), ShadowToast.getTextOfLatestToast())
        click(R.id.facebook_bt)
        assertNull(shadowOf(activity).nextStartedActivity)

        // The personal feed without a login: the dialog, here and in PreSocialFeed.
        click(R.id.button_expandable_0_90, 2)
        assertEquals(activity.getString(R.string.no_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(top() is More)
        // Cleared so that the next check reads the second dialog rather than the first.
        ShadowAlertDialog.reset()
        click(R.id.store_bt)
        waitFor { top() is PreSocialFeed }
        click(R.id.personal_feed)
        assertEquals(activity.getString(R.string.no_login), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertTrue(top() is PreSocialFeed)

        activity.onBackPressed()
        waitFor { top() is More }
        // With no active network, the YouTube button refuses with need_internet.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(R.id.youtube_bt)
        assertEquals(activity.getString(R.string.need_internet), ShadowToast.getTextOfLatestToast())
    }

    /** The videos of a YouTube tap arrive after back was pressed: they open nothing. */
    @Test
    fun videosArrivingAfterLeavingOpenNothing() {
        sync { App.instance.backOffice.getParamsItem(it) }
        openMore()
        // The completed count of the AsyncTask pool is taken before the tap, so the wait ends once
        // the background fetch has finished.
        val tasks = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val done = tasks.completedTaskCount
        click(R.id.youtube_bt)
        // Back is pressed before the fetch can complete, leaving MainMenu underneath.
        activity.onBackPressed()
        waitFor { tasks.completedTaskCount > done }
        // Runs the fetch's posted result on the main thread; it must not push the YouTube screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(top() is MainMenu)
    }

    @Test
    fun theFormPostsItsAnswer() {
        openMore()
        click(R.id.quiz_bt)
        waitFor { top() is BOForm }
        // The first send, with the answer still empty, leaves the form on screen, since its answer
        // field is typed into afterwards.
        click(R.id.send)
        activity.findViewById<EditText>(R.id.answer).setText("Gostei muito do festival.")
        click(R.id.send)
        waitFor { top() is More }
        // Answers are keyed by form name; exactly one was posted, carrying the text under
        // DESCRIPTION.
        val answers = server.postedAnswers["Questionario"]!!
        assertEquals(1, answers.size)
        assertEquals("Gostei muito do festival.", answers[0].get("DESCRIPTION").asString)
        assertEquals(activity.getString(R.string.form_thanks), ShadowToast.getTextOfLatestToast())
    }
}
