/*
 * Declares the Retrofit HTTP endpoints the backend client calls, plus the Gson-mapped classes
 * their JSON responses and request bodies map to. Retrofit builds the interface's implementation,
 * and each method returns a Call that the caller must execute or enqueue. The sync endpoints take
 * a last-sync date, a page number and a record count, and return an UpdatesAndDeletes subclass
 * holding the server date, the deleted ids and the typed updates. Several model classes reformat
 * their raw date strings each time they are read, using the shared BackOffice formatters, and
 * return the raw text when parsing fails.
 */
package pt.aldalor.backend.services

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Locale

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.tag.Tag

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface APIInterface {

    /**
     * The JsonObject body is serialized by the converter as is, so the caller chooses the keys.
     * The reply is mapped onto User through its SerializedName keys.
     */
    @POST("User/Login")
    @Headers("Content-Type: application/json")
    fun loginUser(@Body body: JsonObject): Call<User>

    @POST("User/Register2")
    @Headers("Content-Type: application/json")
    fun registerUser(@Body body: JsonObject): Call<User>

    /**
     * userHash travels as the user_hash request header, not as a query parameter. The id is
     * appended as user_id.
     */
    @GET("User/GetUser/29")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUser(@Header("user_hash") userHash: String, @Query("user_id") id: Int): Call<User>

    @PUT("User/Logout/29")
    fun logoutUser(@Query("user_id") id: String?, @Query("token") token: String?): Call<Void>

    /**
     * The emp_id already in the path stays, and user_id is appended after it.
     */
    @DELETE("User/DeleteUser/29?emp_id=116")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun deleteUser(@Query("user_id") id: Int): Call<Void>

    /**
     * The body is read as a bare integer. A null user_id is omitted from the query.
     */
    @GET("User/GetUpdatePriority/29")
    fun getUpdatePriority(@Query("version") version: Int, @Query("platform") platform: String, @Query("user_id") user_id: String?): Call<Int>

    @FormUrlEncoded
    @POST("security/token?29")
    fun getToken(@Field("username") username: String, @Field("password") password: String,
                 @Field("grant_type") grant_type: String): Call<AccessToken>

    /********** INFOS */
    @GET("Info/GetInfoById/29?emp_id=116")
    fun getInfoByID(@Query("info_id") id: Int, @Query("lang") lang: String): Call<InfoItem>

    /**
     * Returns every info item matching the theme, name and value filter, in the requested
     * language.
     */
    @GET("Info/GetInfoByOption/29?emp_id=116")
    fun getInfoByOption(@Query("theme") theme: String, @Query("name") name: String, @Query("value") value: String, @Query("lang") lang: String): Call<List<InfoItem>>

    /**
     * Incremental sync: date is the last-sync point, and page and records split the result. The
     * reply carries the next date, the deleted ids and the changed InfoItem rows.
     */
    @GET("Info/GetUpdatesAndDeletes/29")
    @Headers("Content-Type: application/json")
    fun getInfos(@Query("date") date: String, @Query("theme") theme: String, @Query("page") page: Int, @Query("records") records: Int, @Query("lang") lang: String): Call<InfoUpdates>

    /**
     * Same paging contract as getInfos. A null tag is omitted, so the query then has no tag
     * filter.
     */
    @GET("Info/GetUpdatesAndDeletesHighlights/29")
    @Headers("Content-Type: application/json")
    fun getHighlights(@Query("date") date: String, @Query("tag") tag: String?, @Query("page") page: Int, @Query("records") records: Int, @Query("lang") lang: String): Call<InfoUpdates>

    @GET("Info/GetUpdatesAndDeletesSubcategories/29")
    @Headers("Content-Type: application/json")
    fun getSubcategories(@Query("date") date: String, @Query("theme") theme: String, @Query("page") page: Int, @Query("records") records: Int, @Query("lang") lang: String): Call<SubcategoriesUpdates>

    /**
     * The theme goes in the query and the item data in the JSON body. Only the status is returned.
     */
    @POST("Info/PostInfo/29?emp_id=116")
    fun postInfo(@Query("theme") theme: String, @Body body: JsonObject): Call<Void>

    @GET("Info/GetRatings/29")
    @Headers("Content-Type: application/json")
    fun getRatingsInfo(@Query("id") id: Int): Call<List<Rating>>

    @GET("Info/GetReport/29")
    @Headers("Content-Type: application/json")
    fun getInfoReport(@Query("id") id: Int): Call<Report>

    /**
     * Gson serializes the Rating with its SerializedName keys, including the inherited USER_ID and
     * ITEM_ID fields. The integer reply is returned as is.
     */
    @POST("Info/PostRating")
    @Headers("Content-Type: application/json")
    fun postRatingInfo(@Body body: Rating): Call<Int>

    /**
     * Like and dislike take a caller-built JsonObject and return an integer from the server.
     */
    @POST("Info/PostLike")
    @Headers("Content-Type: application/json")
    fun postItemLike(@Body body: JsonObject): Call<Int>

    @POST("Info/PostDislike")
    @Headers("Content-Type: application/json")
    fun postItemDislike(@Body body: JsonObject): Call<Int>

    /**
     * A null idUser is omitted from the query. A present one is sent alongside info_id.
     */
    @GET("Info/GetComments/29")
    @Headers("Content-Type: application/json")
    fun getInfoComments(@Query("info_id") id: Int, @Query("user_id") idUser: String?): Call<List<Comment>>

    @POST("Info/PostComment")
    @Headers("Content-Type: application/json")
    fun postInfoComment(@Body body: Comment): Call<Int>

    /**
     * Unlike the comment getters, user_id here is a non-null Int, so it is always sent.
     */
    @DELETE("Info/DeleteComment/29")
    fun deleteInfoComment(@Query("comment_id") commentId: Int, @Query("user_id") idUser: Int): Call<Int>

    /*********Tags */
    @GET("Tag/GetUpdatesAndDeletes/29")
    @Headers("Content-Type: application/json")
    fun getTags(@Query("date") date: String, @Query("lang") lang: String): Call<TagUpdates>

    /*********Calendar */
    @GET("Agenda/GetUpdatesAndDeletes/29")
    @Headers("Content-Type: application/json")
    fun getCalendar(@Query("date") date: String, @Query("page") page: Int, @Query("records") records: Int, @Query("lang") lang: String): Call<CalendarUpdates>

    /**
     * Single-item fetch mirroring getInfoByID, but keyed by agenda_id.
     */
    @GET("Agenda/GetAgendaById/29?emp_id=116")
    fun getAgendaByID(@Query("agenda_id") id: Int, @Query("lang") lang: String): Call<CalendarItem>

    @GET("Agenda/GetRatings/29")
    @Headers("Content-Type: application/json")
    fun getRatingsAgenda(@Query("id") id: Int): Call<List<Rating>>

    @POST("Agenda/PostRating")
    @Headers("Content-Type: application/json")
    fun postRatingAgenda(@Body body: Rating): Call<Int>

    @GET("Agenda/GetReport/29")
    @Headers("Content-Type: application/json")
    fun getCalendarReport(@Query("id") id: Int): Call<Report>

    @GET("Agenda/GetComments/29")
    @Headers("Content-Type: application/json")
    fun getCalendarComments(@Query("agenda_id") id: Int, @Query("user_id") idUser: String?): Call<List<Comment>>

    @POST("Agenda/PostComment")
    @Headers("Content-Type: application/json")
    fun postCalendarComment(@Body body: Comment): Call<Int>

    @DELETE("Agenda/DeleteComment/29")
    fun deleteCalendarComment(@Query("comment_id") commentId: Int, @Query("user_id") idUser: Int): Call<Int>

    @POST("Agenda/PostLike")
    @Headers("Content-Type: application/json")
    fun postAgendaLike(@Body body: JsonObject): Call<Int>

    @POST("Agenda/PostDislike")
    @Headers("Content-Type: application/json")
    fun postAgendaDislike(@Body body: JsonObject): Call<Int>

    /**
     * Returns a raw JsonArray that the caller must parse itself.
     */
    @GET("Agenda/GetLikesByUser/29")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserAgendaLikes(@Query("user_id") id: Int): Call<JsonArray>

    /*********Interest Points */
    @GET("InterestPoint/GetUpdatesAndDeletes/29")
    @Headers("Content-Type: application/json")
    fun getInterestPoints(@Query("date") date: String, @Query("page") page: Int, @Query("records") records: Int, @Query("lang") lang: String): Call<InterestPointsUpdates>

    /*********Publicity */
    @GET("Publicity/GetUpdatesAndDeletes/29")
    @Headers("Content-Type: application/json")
    fun getPublicity(@Query("date") date: String, @Query("width") width: Int, @Query("page") page: Int, @Query("records") records: Int): Call<PublicityUpdates>

    /**
     * Only the HTTP status comes back for the posted counters.
     */
    @POST("Publicity/PostClicksAndImpressions")
    @Headers("Content-Type: application/json")
    fun postPublicityClicksAndImpressions(@Body body: JsonObject): Call<Void>

    /** MESSAGES */
    @POST("User/UpdateUser/29")
    @Headers("Content-Type: application/json")
    fun updateUser(@Query("user_id") id: Int, @Body body: JsonObject): Call<User>

    /**
     * The reply body is read as a String.
     */
    @POST("User/UpdateUserPicture")
    @Headers("Content-Type: application/json")
    fun updateUserPhoto(@Body body: JsonObject): Call<String>

    @GET("Trace/GetUsersCoords/29")
    @Headers("Content-Type: application/json")
    fun getUserCoords(): Call<JsonArray>

    /**
     * All values go as query parameters. Latitude and longitude are passed as strings, so their
     * formatting is up to the caller.
     */
    @POST("Trace/PostUserCoords/29")
    @Headers("Content-Type: application/json")
    fun postUserCoords(@Query("id") id: Int, @Query("user_id") user_id: Int, @Query("latitude") lat: String, @Query("longitude") lng: String, @Query("created_by") createdBy: Int): Call<Void>

    /**
     * This overload and the next share one endpoint. This one adds a user_id filter, which
     * Retrofit omits when it is null.
     */
    @GET("Feed/GetFeedPosts/29")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("user_id") user_id: String?, @Query("page") page: Int, @Query("records") records: Int): Call<List<FeedElement>>

    /**
     * Overload with no user_id key at all.
     */
    @GET("Feed/GetFeedPosts/29")
    @Headers("Content-Type: application/json")
    fun getUserPosts(@Query("page") page: Int, @Query("records") records: Int): Call<List<FeedElement>>

    /**
     * Same paging as getUserPosts, but the endpoint returns only the given user's posts.
     */
    @GET("Feed/GetFeedPostsFromUser/29")
    @Headers("Content-Type: application/json")
    fun getUserPostsFromUser(@Query("user_id") user_id: String?, @Query("page") page: Int, @Query("records") records: Int): Call<List<FeedElement>>

    /**
     * The created post comes back as a raw JsonObject.
     */
    @POST("Feed/PostFeedPost/29")
    fun postNewPublish(@Body body: JsonObject): Call<JsonObject>

    /**
     * This delete is issued as a GET, with post_id and user_id appended to the fixed event_id
     * query.
     */
    @GET("Feed/DeleteFeedPost?event_id=29")
    fun deleteFeedPost(@Query("post_id") post_id: Int, @Query("user_id") id: Int): Call<Void>

    /**
     * The edited content goes in the body, and post_id and user_id go in the query.
     */
    @POST("Feed/EditFeedPost/29")
    fun postEdit(@Body body: JsonObject, @Query("post_id") id: Int, @Query("user_id") user_id: Int): Call<Void>

    /**
     * post_id goes in the query and the comment data in the JSON body.
     */
    @POST("Feed/PostFeedComment")
    @Headers("Content-Type: application/json")
    fun commentPosts(@Query("post_id") post_id: Int, @Body body: JsonObject): Call<Void>

    /**
     * Like and dislike for feed posts send only query parameters, with no body.
     */
    @POST("Feed/PostFeedLike")
    @Headers("Content-Type: application/json")
    fun likePosts(@Query("post_id") post_id: Int, @Query("user_id") id: Int): Call<Void>

    @POST("Feed/PostFeedDislike")
    @Headers("Content-Type: application/json")
    fun dislikePosts(@Query("post_id") post_id: Int, @Query("user_id") id: Int): Call<Void>

    /**
     * This returns a JsonObject, while the info and agenda like lists return a JsonArray.
     */
    @GET("User/GetLikesByUser/29")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserLikes(@Query("user_id") id: Int): Call<JsonObject>

    @GET("Info/GetLikesByUser/29")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getUserInfoLikes(@Query("user_id") id: Int): Call<JsonArray>

    /**
     * The email is sent in the query string, not in a body.
     */
    @POST("User/RecoverPassword/29")
    fun recoverPassword(@Query("email") email: String): Call<Void>

    /**
     * Registers a device token for notifications using a caller-built JSON body.
     */
    @POST("Token/PostTokenV2")
    fun postNotificationToken(@Body body: JsonObject): Call<Void>

    @POST("Notifications/DeliveryReport/29")
    fun postNotificationDeliveryReport(@Body body: JsonObject): Call<Void>

    @POST("Notifications/ReadReport/29")
    fun postNotificationReadReport(@Body body: JsonObject): Call<Void>

    /**
     * Keyed only by device token. The reply is mapped onto NotificationObj.
     */
    @GET("Notifications/NotificationHistory/29")
    fun getNotificationHistory(@Query("device_token") deviceToken: String): Call<List<NotificationObj>>

    /** PARAMETERS */
    @Headers("Content-Type: application/json")
    @GET("Parameter/GetParamsByEvent/29")
    fun getParamsItem(): Call<JsonArray>

    /** GENERAL */
    @GET("User/GetAllUsers/29")
    @Headers("Content-Type: application/json")
    fun getAllUsers(): Call<List<User>>

    /**
     * platform selects which store entry the JsonObject reply describes.
     */
    @GET("User/GetStoreLink/29")
    fun getStoreLink(@Query("platform") platform: String): Call<JsonObject>

    /** DOWNLOAD**/
    @GET("File/GetFilesByCategory/29")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun getFilesByCategory(@Query("category") category: String): Call<List<Image360Item>>

    /**
     * It has no SerializedName, so Gson matches the JSON keys expires_in and access_token to these
     * field names directly.
     */
    class AccessToken {
        internal var expires_in: Int = 0
        internal var access_token: String? = null
    }

    /**
     * Accepts the id under either the upper-case or the lower-case key.
     */
    class Delete {
        @SerializedName(value = "DELETED_ID", alternate = ["deleted_id"])
        var id: Int = 0
    }

    /**
     * Gson fills these lateinit fields by reflection. If the reply omits a key, reading that field
     * throws UninitializedPropertyAccessException.
     */
    open class UpdatesAndDeletes {
        lateinit var date: String
        lateinit var deletes: List<Delete>
    }

    /**
     * Each subclass only adds a typed updates list to the shared date and deletes.
     */
    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    class TagUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Tag>
    }

    class SubcategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<SubCategoryItem>
    }

    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    class InterestPointsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }

    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }

    /**
     * user_id is read from User_ID or from an alternate key such as ID. Keys that are absent keep
     * these defaults.
     */
    class User {
        @SerializedName(value = "User_ID", alternate = ["ID", ""])
        var user_id: Int = 0
        @SerializedName("Name")
        var name: String? = null
        @SerializedName("IS_PUBLIC")
        var isPublic: Boolean = false
        @SerializedName("PHONE")
        var phone: String? = null
        @SerializedName("Email")
        var email: String? = null
        @SerializedName(value = "Picture", alternate = ["PICTURE"])
        var picture: String? = null
        @SerializedName(value = "Trace", alternate = ["TRACED"])
        var trace: String? = null
        /**
         * Kept as raw JSON, so its structure is interpreted wherever it is read.
         */
        @SerializedName("OPTIONS")
        var options: JsonArray? = null
        @SerializedName("GUID")
        var guid: String? = null
    }

    /**
     * The -1 ids stay in place when the JSON omits USER_ID or ITEM_ID, because the initializers
     * run before Gson sets fields.
     */
    open class CommentRatingCommon {
        @SerializedName("USER_NAME")
        var name: String? = null
        @SerializedName("USER_IMAGE")
        var picture: String? = null
        @SerializedName("USER_ID")
        var user_id: Int = -1
        @SerializedName("ITEM_ID")
        var itemId: Int = -1
    }

    class Comment : CommentRatingCommon() {
        @SerializedName("ID")
        var commentId: Int = -1
        @SerializedName("COMMENT")
        var text: String? = null
        @SerializedName("CREATED_ON")
        var createdOn: String? = null
            get() {
                // Reads the raw value with BackOffice.dateFormat and rewrites it with
                // dateAndTimeFormat. The stored field is never changed, and Gson reads fields
                // directly, so serializing a Comment sends the raw text. A null or unparseable
                // value makes parse throw, and the raw value is returned instead.
                try {
                    return BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field)!!)
                } catch (e: Exception) {
                    return field
                }
            }
        /**
         * Defaults to true when the reply has no APPROVED key.
         */
        @SerializedName("APPROVED")
        var approved: Boolean = true
    }

    class Rating : CommentRatingCommon() {
        @SerializedName("RATING")
        var rating: Int = 0
        @SerializedName("LAST_UPDATED")
        var lastUpdt: String? = null
            get() {
                // Keeps only the day and month in the pattern "dd/MM", in the default locale. When
                // lastUpdt is null, field!! throws inside the try, so null is returned.
                try {
                    return SimpleDateFormat("dd/MM", Locale.getDefault()).format(BackOffice.dateFormat.parse(field!!)!!)
                } catch (e: Exception) {
                    return field
                }
            }
    }

    /**
     * A summary of comments, likes and average rating for one item. averageRating is a Double, so
     * fractional averages survive.
     */
    class Report {
        @SerializedName("ITEM_ID")
        var itemId: Int = -1
        @SerializedName("TOTAL_COMMENTS")
        var totalComments: Int = 0
        @SerializedName("TOTAL_LIKES")
        var totalLikes: Int = 0
        @SerializedName("AVERAGE_RATING")
        var averageRating: Double = 0.0
    }

    /**
     * A comment nested in a feed post. Its created value is reformatted on read using its own
     * parser.
     */
    @SuppressLint("ParcelCreator")
    class FeedComment : Parcelable {
        @SerializedName("USER_ID")
        var user_id: Int = 0
        @SerializedName("USER_NAME")
        var user_name: String? = null
        @SerializedName("USER_PHOTO")
        var user_photo: String? = null
        @SerializedName("TEXT")
        var text: String? = null
        /**
         * Each instance has its own SimpleDateFormat for the "yyyy-MM-dd'T'HH:mm:ss" pattern. A
         * shared SimpleDateFormat is not safe to use from several threads.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        @SerializedName("CREATED_ON")
        var created = ""
            get() {
                try {
                    // DateFormat.parse reads from the start of the text and may ignore what
                    // follows, so extra text after the seconds still parses. Text that doesn't
                    // match returns the raw value.
                    return BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
                } catch (e: Exception) {
                    return field
                }
            }

        override fun describeContents(): Int {
            TODO("not implemented")
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            TODO("not implemented")
        }

        /**
         * Fills the fields and returns this, so it can be chained after the constructor. created
         * is stored raw and formatted later by its getter.
         */
        fun setComment(user_id: Int, user_photo: String?, text: String, user_name: String?, created: String): FeedComment {
            this.user_id = user_id
            this.user_photo = user_photo
            this.text = text
            this.user_name = user_name
            this.created = created

            return this
        }
    }

    /**
     * One feed post, including its comments and whether the requesting user liked it.
     */
    class FeedElement {
        @SerializedName("ID")
        var post_id: Int = 0
        @SerializedName("USER_ID")
        var user_id: Int = 0
        @SerializedName("TEXT")
        var text: String? = null
        @SerializedName("PHOTO")
        var photo: String? = null
        @SerializedName("USER_NAME")
        var user_name: String? = null
        @SerializedName("USER_PICTURE")
        var user_photo: String? = null
        @SerializedName("LIKES")
        var likes: Int = 0
        /**
         * Starts as an empty list, so a reply without Comments still leaves a usable list.
         */
        @SerializedName("Comments")
        var comments: List<FeedComment> = ArrayList()
        @SerializedName("STATE")
        var state: Int = 0
        @SerializedName("LIKED")
        var liked: Boolean = false
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        @SerializedName("CREATED_ON")
        var date: String? = ""
            get() {
                // Uses the same local pattern as FeedComment. A null date fails field!! inside the
                // try, so null is returned.
                try {
                    return BackOffice.dateAndTimeFormat.format(dateFormat.parse(field!!)!!)
                } catch (e: Exception) {
                    return field
                }
            }
    }

    class NotificationObj {
        @SerializedName("ID")
        var notificationId: Int = -1
        @SerializedName("Body")
        var body: String? = null
        @SerializedName("Date")
        var date: String? = null
        /**
         * Nullable, so a missing ContentID stays null rather than becoming 0.
         */
        @SerializedName("ContentID")
        var contentID: Int? = null
        @SerializedName("Subtitle")
        var subtitle: String? = null
        @SerializedName("Theme")
        var theme: String? = null
        @SerializedName("Title")
        var title: String? = null
        @SerializedName("Type")
        var type: Int? = null
        @SerializedName("Url")
        var url: String? = null

        val timeInMillis: Long
            get() {
                try {
                    // Epoch milliseconds of the parsed date. A null date, a parse error or a null
                    // result all fall through to 0, so such notifications sort first in ascending
                    // order.
                    return BackOffice.dateFormat.parse(date!!)!!.time
                } catch (e: Exception) {

                }

                return 0
            }

        val dateFormatted: String?
            get() {
                try {
                    // Same parse as timeInMillis, reformatted for display. It falls back to the
                    // raw date text, which may be null.
                    return BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(date!!)!!)
                } catch (e: Exception) {
                    return date
                }
            }
    }
}
