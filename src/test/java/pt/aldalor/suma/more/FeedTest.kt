/*
 * Drives the social feed screens through the app's UI and checks both the list rows and the
 * server's post records. Every test starts logged in as user 1, with the feed choice screen on
 * top. openFeed then picks the public or personal feed and binds list, which row, shows and shown
 * read from. row waits in two stages: first for the adapter to hold the post, then, after
 * scrolling to it, for a child view to render it, because a ListView has child views only for the
 * rows laid out on screen. Actions that open a dialog go through answerDialog, and post reads the
 * server's copy to confirm each change.
 */
package pt.aldalor.suma.more

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import pt.aldalor.backend.services.APIInterface.FeedElement
import pt.aldalor.suma.R
import pt.aldalor.suma.social_feed.PreSocialFeed
import pt.aldalor.suma.social_feed.SocialFeed

/**
 * The feed opened from More's store button by Maria (user 1).
 */
class FeedTest : MoreScreens() {

    /**
     * Bound by openFeed; a helper that reads it before a feed is opened throws, as the lateinit
     * property is still unset.
     */
    lateinit var list: ListView

    @Before
    fun openPreSocialFeed() {
        logIn()
        // The login runs before openMore, so More is built after the session exists.
        openMore()
        click(R.id.store_bt)
        waitFor { top() is PreSocialFeed }
    }

    fun openFeed(button: Int) {
        click(button)
        waitFor { top() is SocialFeed }
        // Looked up only once SocialFeed is on top, so it is the feed's own list.
        list = activity.findViewById(R.id.posts)
    }

    fun shows(row: View, text: String) = row.findViewById<TextView>(R.id.text).text == text

    /** The row showing the post with that text, scrolled into view. */
    fun row(text: String): View {
        // Waits on the adapter's data rather than on views, so a post still on its way from the
        // server is waited for instead of failing the test.
        waitFor { (0 until list.adapter.count).any { (list.adapter.getItem(it) as FeedElement).text == text } }
        // setSelection scrolls the matching position into view. first cannot throw here because
        // the wait above proved that a match exists.
        list.setSelection((0 until list.adapter.count).first { (list.adapter.getItem(it) as FeedElement).text == text })
        // childCount covers only the rows laid out after the scroll, so the rendered row is waited
        // for separately.
        waitFor { (0 until list.childCount).any { shows(list.getChildAt(it), text) } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { shows(it, text) }
    }

    fun shown(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    fun answerDialog(text: String?) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A non-null text is typed into the dialog's EditText view; null only confirms, as for the
        // delete prompt.
        if (text != null) (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Returns null once the server holds no post with that id, which is how a deletion is checked.
     */
    fun post(id: Int) = server.feedPosts.firstOrNull { it.id == id }

    @Test
    fun listsThePostsAndSendsNewPostLikeCommentEditAndDelete() {
        openFeed(R.id.public_feed)
        val question = "Alguém sabe a que horas começa o concerto de fado?"
        assertEquals("João Pereira", shown(row(question), R.id.user_name))
        assertEquals("0 gostos", shown(row(question), R.id.likes))
        // The question is post 2 and belongs to another user, so its edit control is gone.
        assertEquals(View.GONE, row(question).findViewById<View>(R.id.edit).visibility)
        assertEquals("1 gostos", shown(row("Que bela cerimónia de abertura!"), R.id.likes))
        assertEquals("João Pereira: Concordo, estava ótima.", shown(row("Que bela cerimónia de abertura!"), R.id.comments))

        // A like puts user 1 into post 2's likedBy set and the label goes from "0 gostos" to "1
        // gostos". A second click takes the like back out, leaving the set empty.
        row(question).findViewById<View>(R.id.like).performClick()
        waitFor { post(2)!!.likedBy == setOf(1) }
        assertEquals("1 gostos", shown(row(question), R.id.likes))
        row(question).findViewById<View>(R.id.like).performClick()
        waitFor { post(2)!!.likedBy.isEmpty() }

        row(question).findViewById<View>(R.id.comment).performClick()
        // The comment dialog's text is stored on post 2 under user 1, and the row's comment line
        // then shows the commenter's name before the text.
        answerDialog("Às 21h.")
        waitFor { post(2)!!.comments.any { it.userId == 1 && it.text == "Às 21h." } }
        waitFor { shown(row(question), R.id.comments) == "Maria Oliveira: Às 21h." }

        activity.findViewById<EditText>(R.id.new_post_text).setText("Publicação de teste")
        click(R.id.publish)
        waitFor { server.feedPosts.any { it.userId == 1 && it.text == "Publicação de teste" } }
        // The id is assigned by the server, so it is read back before the edit and delete steps
        // look the post up with post(id).
        val id = server.feedPosts.first { it.text == "Publicação de teste" }.id
        row("Publicação de teste").findViewById<View>(R.id.edit).performClick()
        answerDialog("Publicação editada")
        waitFor { post(id)!!.text == "Publicação editada" }
        // The row is found by its edited text, which also proves that the list was refreshed after
        // the edit.
        row("Publicação editada").findViewById<View>(R.id.delete).performClick()
        answerDialog(null)
        waitFor { post(id) == null }
        // After the delete, the list must shrink to the server's count, so no stale row remains.
        waitFor { list.adapter.count == server.feedPosts.size }
    }

    @Test
    fun thePersonalFeedListsTheUsersOwnPosts() {
        openFeed(R.id.personal_feed)
        waitFor { list.adapter.count > 0 }
        // Exactly as many rows as the server holds posts by user 1.
        assertEquals(server.feedPosts.count { it.userId == 1 }, list.adapter.count)
        // Only the laid-out children are checked, not every adapter item.
        assertTrue((0 until list.childCount).all { shown(list.getChildAt(it), R.id.user_name) == "Maria Oliveira" })
    }
}
