/*
 * Runs as an AsyncTask. doInBackground builds the search address, makes one blocking OkHttp call,
 * parses the JSON items into VideoItems and keeps the next page's token in a field. onPostExecute
 * then runs on the main thread and either calls the callback or toasts. Set pageToken before
 * execute, and run each instance once, as AsyncTask requires.
 */
package pt.aldalor.suma.social_networks.youtube

import android.content.Context
import android.os.AsyncTask
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonObject

import okhttp3.OkHttpClient
import okhttp3.Request

import pt.aldalor.suma.R

/**
 * Reads the channel's newest videos (20 a page, from pageToken's page when set) from the YouTube
 * Data API, whose address is the youtube.url setting, and hands them with the next page's token
 * to the callback. A failure only toasts; the callback is not called.
 */
class FetchVideos(private val callback: IYoutube, private val context: Context?, private val channelId: String?, private val isChannel: Boolean) : AsyncTask<Void, Void, ArrayList<VideoItem>?>() {

    /**
     * A token taken from an earlier reply's nextPageToken; null asks for the first page.
     */
    var pageToken: String? = null

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private var nextPageToken: String? = null

    override fun doInBackground(vararg params: Void?): ArrayList<VideoItem>? {
        // The system property replaces the base address; without it the public v3 endpoint is
        // used.
        var url = System.getProperty("youtube.url", "https://www.googleapis.com/youtube/v3/") +
                "search?part=snippet&channelId=" + channelId + "&order=date&type=video&maxResults=20"
        if (pageToken != null) {
            url += "&pageToken=" + pageToken
        }
        try {
            val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
            // A non-success status closes the body and returns null, which onPostExecute turns
            // into the error toast.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val answer = Gson().fromJson(response.body()!!.string(), JsonObject::class.java)
            val videos = ArrayList<VideoItem>()
            // Each item must carry id.videoId, title, thumbnails.default.url and publishedAt. A
            // missing one throws, and the catch below drops the whole page.
            for (element in answer.getAsJsonArray("items")) {
                val item = element.asJsonObject
                val snippet = item.getAsJsonObject("snippet")
                videos.add(VideoItem(item.getAsJsonObject("id").get("videoId").asString,
                        snippet.get("title").asString,
                        snippet.getAsJsonObject("thumbnails").getAsJsonObject("default").get("url").asString,
                        snippet.get("publishedAt").asString))
            }
            // Absent on the last page, so the token becomes null and the caller stops asking.
            nextPageToken = answer.get("nextPageToken")?.asString
            return videos
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    override fun onPostExecute(result: ArrayList<VideoItem>?) {
        if (result != null) {
            // With a null context a failure passes without any message.
            callback.postExecuteMethod(result, nextPageToken, isChannel)
        } else if (context != null) {
            Toast.makeText(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }
}
