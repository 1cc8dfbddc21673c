package pt.aldalor.suma.social_networks.youtube

/**
 * Receives the videos FetchVideos read, with the token of the next page (null on the last one).
 */
interface IYoutube {
    fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean)
}
