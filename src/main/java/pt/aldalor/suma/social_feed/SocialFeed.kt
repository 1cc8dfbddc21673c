/*
 * Holds the shown posts in posts, which FeedAdapter draws, and changes that list only after the
 * back office answers. loadPage's listener replaces or appends a page, and onSuccess wraps like,
 * comment, edit and delete so that their local change runs only on a null reply. page, loading and
 * lastPage together gate the scroll listener, so one page request runs at a time and none follows
 * a short page. A photo picked for a new post waits as Base64 text in newPostPhoto until publish
 * sends it.
 */
package pt.aldalor.suma.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pt.aldalor.backend.services.APIInterface.FeedComment
import pt.aldalor.backend.services.APIInterface.FeedElement
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.Utils

/**
 * The feed's posts, or with the argument isPersonalFeed the logged-in user's own, a page of
 * BackOffice.RECORDS at a time as the list reaches its end. A logged-in user (UserId other than
 * -1) can publish, like or unlike, comment, and edit or delete their own posts.
 */
class SocialFeed : Fragment() {

    /**
     * The posts in display order; FeedAdapter reads this list directly, so every change to it is
     * followed by notifyDataSetChanged.
     */
    private val posts = ArrayList<FeedElement>()
    /**
     * The last page whose reply was applied; scrolling asks for page + 1.
     */
    private var page = BackOffice.FIRST_PAGE
    /**
     * Set when a request goes out and cleared only by a list reply, so scroll events in between
     * start no second request.
     */
    private var loading = false
    /**
     * Set when a page holds fewer than RECORDS posts. A reply one post short ends the paging,
     * while a full reply lets one more request go out, whose empty list then ends it.
     */
    private var lastPage = false
    /**
     * Base64 text of the picked picture, set in onActivityResult and cleared after a successful
     * publish.
     */
    private var newPostPhoto: String? = null
    /**
     * Created with the fragment rather than the view, so a rebuilt view keeps the posts already
     * loaded.
     */
    private val adapter = FeedAdapter()

    /**
     * Read from preferences on each use, so a login or logout shows at the next check.
     */
    private val userId: Int
        get() = App.instance.preferences.getInt("UserId", -1)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.social_feed, container, false)
        val isPersonalFeed = arguments?.getBoolean("isPersonalFeed") == true
        Utils.navigationBar(view, getString(if (isPersonalFeed) R.string.my_feed else R.string.feed), activity!!)

        // For a guest the composer keeps its layout visibility; only a logged-in user gets it
        // shown and wired.
        if (userId != -1) {
            view.findViewById<View>(R.id.new_post).visibility = View.VISIBLE
            view.findViewById<View>(R.id.choose_photo).setOnClickListener {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO)
            }
            view.findViewById<View>(R.id.publish).setOnClickListener { publish(view) }
        }

        val listView = view.findViewById<ListView>(R.id.posts)
        listView.adapter = adapter
        // Before the scroll listener, which setting calls once: the first page is loading then.
        loadPage(BackOffice.FIRST_PAGE)
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // The end is reached when the last visible row is the last row: with 20 rows, a
                // first visible row of 14 and 6 visible rows give 20 >= 20. The listener runs on
                // every scroll step, so loading and lastPage keep it from sending repeated
                // requests.
                if (firstVisibleItem + visibleItemCount >= totalItemCount && !loading && !lastPage) {
                    loadPage(page + 1)
                }
            }
        })
        return view
    }

    /**
     * The first page replaces the list; later pages are appended. A page shorter than RECORDS is
     * the last one.
     */
    private fun loadPage(pageToLoad: Int) {
        // Set before the request, so scroll events during it start no other.
        loading = true
        val listener = object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // A reply after the fragment has left is ignored, and so is any reply that is not
                // a list.
                if (isAdded && response is List<*>) {
                    if (pageToLoad == BackOffice.FIRST_PAGE) {
                        posts.clear()
                    }
                    @Suppress("UNCHECKED_CAST")
                    posts.addAll(response as List<FeedElement>)
                    // page records only pages actually received. Reloading the first page after a
                    // publish resets it to FIRST_PAGE, so scrolling continues from the second
                    // page.
                    page = pageToLoad
                    lastPage = response.size < BackOffice.RECORDS
                    loading = false
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // The argument is read again here and picks which of the two back-office lists is paged.
        if (arguments?.getBoolean("isPersonalFeed") == true) {
            App.instance.backOffice.getFeedByUser(listener, pageToLoad, BackOffice.RECORDS)
        } else {
            App.instance.backOffice.getFeedPosts(listener, pageToLoad, BackOffice.RECORDS)
        }
    }

    private fun publish(view: View) {
        val textView = view.findViewById<EditText>(R.id.new_post_text)
        val text = textView.text.toString().trim()
        // A post needs text or a photo; the text is trimmed, so text of only spaces counts as
        // empty.
        if (text.isEmpty() && newPostPhoto == null) {
            return
        }
        val post = JsonObject()
        post.addProperty("text", text)
        // With no photo picked, addProperty writes a JSON null for photo.
        post.addProperty("photo", newPostPhoto)
        App.instance.backOffice.addNewPost(post, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // Here, unlike onSuccess, a non-null reply means the post was accepted. The
                // composer is reset, and the first page is reloaded so that the new post appears
                // in the server's order.
                if (isAdded && response != null) {
                    textView.setText("")
                    newPostPhoto = null
                    view.findViewById<View>(R.id.new_post_photo).visibility = View.GONE
                    loadPage(BackOffice.FIRST_PAGE)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // The preview lives in the view, so a pick that arrives without a view is dropped.
        if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && uri != null && view != null) {
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, uri)
                // Only the Base64 text is kept for publishing; the bitmap serves just the preview.
                newPostPhoto = Utils.getImageBase64(bitmap)
                val preview = view!!.findViewById<ImageView>(R.id.new_post_photo)
                preview.setImageBitmap(bitmap)
                preview.visibility = View.VISIBLE
            } catch (e: IOException) {
                Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A back-office call whose null reply means success: then the change is made to the shown
     * list too.
     */
    private fun onSuccess(change: () -> Unit) = object : Listener<Any> {
        override fun onResponse(response: Any?) {
            if (isAdded && response == null) {
                // The change edits the same FeedElement objects that posts holds, so it shows at
                // this redraw and lasts until the next reload.
                change()
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * A dialog asking for a text, which goes to send unless it is empty.
     */
    private fun askText(text: String?, send: (String) -> Unit) {
        val input = EditText(activity)
        input.setText(text)
        AlertDialog.Builder(activity).setView(input)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val answer = input.text.toString().trim()
                    // Trimmed, so an answer of only spaces sends nothing and the dialog just
                    // closes.
                    if (answer.isNotEmpty()) send(answer)
                }
                .setNegativeButton(R.string.cancelar, null).show()
    }

    private fun like(post: FeedElement) {
        val backOffice = App.instance.backOffice
        // post.liked picks the call. The flag and the count change only after the server answers
        // null, so the heart shows the old state until then.
        if (post.liked) {
            backOffice.dislikePost(post.post_id, userId, onSuccess { post.liked = false; post.likes-- })
        } else {
            backOffice.likePost(post.post_id, userId, onSuccess { post.liked = true; post.likes++ })
        }
    }

    private fun comment(post: FeedElement) {
        askText(null) { text ->
            App.instance.backOffice.commentPost(post.post_id, userId, text, onSuccess {
                val preferences = App.instance.preferences
                // The comment is added locally with the stored user name and picture and the
                // current local time, so it shows without reloading the page.
                val created = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date())
                // comments is replaced by a new list ending in the new comment, which FeedAdapter
                // joins under the post as name: text lines.
                post.comments = post.comments + FeedComment().setComment(userId, preferences.getString("ProfilePicture", null), text, preferences.getString("Username", null), created)
            })
        }
    }

    private fun edit(post: FeedElement) {
        askText(post.text) { text ->
            val changes = JsonObject()
            changes.addProperty("text", text)
            // Only the text is sent as the change; the local post text updates once the server
            // answers null.
            App.instance.backOffice.editPost(post.post_id, userId, changes, onSuccess { post.text = text })
        }
    }

    private fun delete(post: FeedElement) {
        // Asks first; on success that post object is removed from posts, so its row disappears
        // without a reload.
        AlertDialog.Builder(activity).setMessage(R.string.confirm_delete_post)
                .setPositiveButton(R.string.yes) { _, _ ->
                    App.instance.backOffice.deletePost(post.post_id, userId, onSuccess { posts.remove(post) })
                }
                .setNegativeButton(R.string.no, null).show()
    }

    private inner class FeedAdapter : BaseAdapter() {
        override fun getCount(): Int = posts.size

        override fun getItem(position: Int): Any = posts[position]

        override fun getItemId(position: Int): Long = posts[position].post_id.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are reused, so every view below is set for each post, including the hidden
            // photo; otherwise a reused row would keep the previous post's content.
            val row = convertView ?: layoutInflater.inflate(R.layout.social_feed_item, parent, false)
            val post = posts[position]
            row.findViewById<TextView>(R.id.user_name).text = post.user_name
            row.findViewById<TextView>(R.id.date).text = post.date
            row.findViewById<TextView>(R.id.text).text = post.text
            row.findViewById<TextView>(R.id.likes).text = getString(R.string.likes_count, post.likes)
            row.findViewById<TextView>(R.id.comments).text = post.comments.joinToString("\n") { it.user_name + ": " + it.text }
            Glide.with(this@SocialFeed).load(post.user_photo)
                    .apply(RequestOptions().placeholder(R.drawable.login_template).circleCrop())
                    .into(row.findViewById<ImageView>(R.id.user_picture))
            val photo = row.findViewById<ImageView>(R.id.photo)
            if (post.photo.isNullOrEmpty()) {
                // clear cancels any load still running into this reused view, so an old picture
                // cannot land in it after it is hidden.
                Glide.with(this@SocialFeed).clear(photo)
                photo.visibility = View.GONE
            } else {
                photo.visibility = View.VISIBLE
                Glide.with(this@SocialFeed).load(post.photo).into(photo)
            }

            val like = row.findViewById<ImageView>(R.id.like)
            like.setImageResource(if (post.liked) R.drawable.baseline_favorite_24px else R.drawable.baseline_favorite_border_24px)
            // Like and comment show for any logged-in user; edit and delete show only on the
            // user's own posts, where post.user_id equals UserId.
            val loggedIn = if (userId != -1) View.VISIBLE else View.GONE
            val own = if (userId != -1 && post.user_id == userId) View.VISIBLE else View.GONE
            like.visibility = loggedIn
            row.findViewById<View>(R.id.comment).visibility = loggedIn
            row.findViewById<View>(R.id.edit).visibility = own
            row.findViewById<View>(R.id.delete).visibility = own
            // Listeners are set again on each bind, so a reused row acts on the post it now shows.
            like.setOnClickListener { like(post) }
            row.findViewById<View>(R.id.comment).setOnClickListener { comment(post) }
            row.findViewById<View>(R.id.edit).setOnClickListener { edit(post) }
            row.findViewById<View>(R.id.delete).setOnClickListener { delete(post) }
            return row
        }
    }

    companion object {
        /**
         * Request code of the picture chooser, matched in onActivityResult.
         */
        private const val PICK_PHOTO = 1
    }
}
