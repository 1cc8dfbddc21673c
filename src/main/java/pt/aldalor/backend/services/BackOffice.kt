/*
 * Wraps the back-office REST API and keeps its results in SharedPreferences and the ORMLite
 * database reached through DBHelper. Most public methods build a request with the Retrofit
 * APIInterface, enqueue it, and report to an optional Listener. On success the listener gets data
 * or null; on failure it gets a text such as the lower-cased HTTP reason or "error". An OkHttp
 * interceptor adds the bearer token stored under MY_TOKEN to every request, and getToken,
 * getTokenFromService and serverError keep that token fresh. The paged content syncs read a
 * per-kind last-update timestamp, fetch pages until one is shorter than the page size, store and
 * delete rows, and only then save the server's new timestamp. Item rows go through one serial
 * Needle background queue, and callAfterWrites queues the listener behind them so it runs on the
 * main thread after those writes.
 */
package pt.aldalor.backend.services

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.j256.ormlite.table.TableUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.sql.SQLException
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import needle.Needle
import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.json.JSONException
import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.backend.database.tables.tag.TagInfo
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One instance owns one Retrofit client and one APIInterface for its whole life. Both are built
 * while the object is constructed, so the Backend's preferences must already be usable then. The
 * database, preferences and context all come from the Backend passed in.
 */
class BackOffice(private val backendInstance: Backend) {

    private val database: DBHelper = backendInstance.database
    private val preferences: SharedPreferences = backendInstance.preferences
    /**
     * Stays null until the client getter first runs. After that the getter hands back this same
     * instance every time, so any OkHttpClient built on a later read is thrown away.
     */
    private var retrofit: Retrofit? = null
    /**
     * Built during construction through the client getter. This works because retrofit and
     * preferences, declared above, are already set when this initialiser runs. The getter uses no
     * property declared further down.
     */
    private var apiInterface: APIInterface = client.create(APIInterface::class.java)

    /**
     * Read again on every access, so a language change in preferences reaches the next request
     * with nothing rebuilt. It falls back to "pt" when no Language is stored.
     */
    private val currentLanguage: String
        get() = preferences.getString("Language", "pt")!!

    private val client: Retrofit
        get() {
            // Every read of this getter assembles a fresh OkHttpClient. It is only attached when
            // retrofit is still null.
            val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                    .addInterceptor(object : Interceptor {
                        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                            // The token is looked up for each request rather than captured when
                            // the client is built. A token saved later by getTokenFromService is
                            // therefore sent on the very next call without touching Retrofit.
                            val currtoken = preferences.getString("MY_TOKEN", "")!!
                            val newRequest = chain.request().newBuilder()
                                    .header("Authorization", "Bearer $currtoken")
                                    .build()
                            return chain.proceed(newRequest)
                        }
                    })
                    .build()

            if (retrofit == null) {
                // The base URL can be replaced through the backoffice.url system property; without
                // it the built-in default is used.
                retrofit = Retrofit.Builder()
                        .baseUrl(System.getProperty("backoffice.url", "https://backoffice.example/api/"))
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okHttpClient)
                        .build()

            }
            return retrofit!!
        }

    companion object {
        /**
         * Shared by every instance. The init block and postClicksAndPrintsOfPublicity switch it to
         * UTC, so server timestamps are read and written as UTC. The per-instance formats below
         * stay in the device's default zone.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val dateAndTimeFormat = SimpleDateFormat("HH:mm, dd MMM", Locale.getDefault())

        /**
         * Sent by getCalendar as the page size of its request.
         */
        const val RECORDS: Int = 100
        /**
         * getPublicity posts the click and print counters only for this page, so they go out once
         * per sync and not once per page.
         */
        const val FIRST_PAGE: Int = 0

        /**
         * NFD splits an accented letter into its base letter plus combining marks, and the regex
         * then deletes the marks, so "Café" becomes "Cafe". Themes pass through this before they
         * reach requests and preference keys, so "Café" and "Cafe" share one request type and one
         * stored timestamp.
         */
        fun stripAccents(s: String): String {
            val temp = Normalizer.normalize(s, Normalizer.Form.NFD)
            val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            return pattern.replace(temp, "")
        }
    }

    /**
     * parseDate fills startHour with this, e.g. "14:05", in the device's default zone. A UTC start
     * of 09:00 therefore shows as 10:00 on a device one hour ahead.
     */
    private val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * parseDate fills startDate and lastDate with this. Month names follow the device's default
     * locale.
     */
    private val dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    private val dayFormatEU = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())


    init {
        // Runs on every construction and changes the shared companion format, not a copy.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * MY_TOKEN_DATE holds the expiry time, not the issue time, so a cached token is reused while
     * the current time is still before it. With nothing stored, the default 0 and the null token
     * force a fetch. The listener gets the token string when the cache is used, but after a fresh
     * fetch it gets whatever getUpdatePriority reports.
     */
    fun getToken(listener: Listener<Any>?) {
        val dateRef = preferences.getLong("MY_TOKEN_DATE", 0)
        val oldToken = preferences.getString("MY_TOKEN", null)
        val currDate = System.currentTimeMillis()

        if (currDate < dateRef && oldToken != null) {
            listener?.onResponse(oldToken)
        } else {
            getTokenFromService(listener)
        }
    }

    /**
     * Requests a token with the password grant, stores it with an expiry 30 minutes ahead, then
     * asks for the update priority and passes the listener on. An HTTP error or a transport
     * failure here reaches the listener.
     */
    private fun getTokenFromService(listener: Listener<Any>?) {
        // The request uses the fixed client credentials shown and the "password" grant type.
        val call = apiInterface.getToken("CLIENT_USERNAME", "CLIENT_PASSWORD", "password")
        call.enqueue(object : Callback<APIInterface.AccessToken> {
            override fun onResponse(call: Call<APIInterface.AccessToken>, response: Response<APIInterface.AccessToken>) {
                if (response.isSuccessful) {
                    val accesstoken = response.body()!!
                    val token = accesstoken.access_token
                    // token is considered valid for 30 minutes
                    val tokenExpiry = System.currentTimeMillis() + 1800000
                    val editor = preferences.edit()
                    editor.putString("MY_TOKEN", token)
                    editor.putLong("MY_TOKEN_DATE", tokenExpiry)
                    // apply writes to disk in the background but updates the in-memory values at
                    // once. The interceptor therefore reads the new token on the very next
                    // request.
                    editor.apply()
                    // A successful token fetch chains straight into the update-priority request.
                    // Only that request calls the listener, with the priority or with an error.
                    getUpdatePriority(listener)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.AccessToken>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the app's versionCode, the platform name and the user id. A stored UserId of -1, which
     * is also the default when none is stored, is sent as null instead of "-1".
     */
    private fun getUpdatePriority(listener: Listener<Any>?) {
        var userID: String? = preferences.getInt("UserId", -1).toString()
        if (userID == "-1") {
            userID = null
        }
        val call = apiInterface.getUpdatePriority(backendInstance.versionCode, "android", userID)

        call.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    val updatePriority = response.body()!!
                    Log.d("BO", "Update priority: $updatePriority")
                    Log.d("UpdatePriorityService", "successful")
                    // The Int from the server goes to the listener unchanged; nothing here
                    // interprets it.
                    listener?.onResponse(updatePriority)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Has no listener. The result is only saved to preferences, and errors are only logged.
     */
    fun getStoreLink() {

        val call = apiInterface.getStoreLink("android")

        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {

                    // A missing android_link key, or an empty value as checked below, leaves any
                    // STORE_LINK saved earlier untouched.
                    val storeLink = if (response.body()!!.has("android_link")) response.body()!!.get("android_link").asString else null

                    if (!storeLink.isNullOrEmpty())
                        preferences.edit().putString("STORE_LINK", storeLink).apply()

                    Log.d("StoreLinkService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * The theme is stripped of accents and used as the query type, e.g. "Café" is sent as "Cafe".
     * The listener gets null on success.
     */
    fun postInfo(themeToParse: String, answersToSend: String, listener: Listener<Any>?) {
        val newQueryType = stripAccents(themeToParse)
        val jsonBody = JsonObject()

        // TITLE carries the platform and the installed version code from getVersionCode, e.g.
        // "android (57)".
        jsonBody.addProperty("TITLE", "android (" + getVersionCode(backendInstance.context) + ")")
        // LANGUAGE and TAG both carry the stored language. Here the default is "en", while
        // currentLanguage and postNotificationToken default to "pt".
        jsonBody.addProperty("LANGUAGE", preferences.getString("Language", "en"))
        jsonBody.addProperty("DESCRIPTION", answersToSend)
        jsonBody.addProperty("TAG", preferences.getString("Language", "en"))


        val call = apiInterface.postInfo(newQueryType, jsonBody)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                if (response.isSuccessful) {
                    Log.d("postInfoService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Returns the installed package's versionCode. When the package lookup fails, it prints the
     * error and returns 1.
     */
    fun getVersionCode(context: Context): Int {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return 1
        }

    }

    /**
     * USER_ID is added only when a UserId other than -1 is stored. EVENT_ID 29 and EMPLOYEE_ID 116
     * are fixed values sent with every registration. No listener exists, so failures are only
     * logged.
     */
    fun postNotificationToken(refreshedToken: String, appVersion: Int, device: String) {
        val jsonBody = JsonObject()
        val userID = preferences.getInt("UserId", -1)
        if (userID != -1)
            jsonBody.addProperty("USER_ID", userID)
        jsonBody.addProperty("EVENT_ID", 29)
        jsonBody.addProperty("TOKEN", refreshedToken)
        jsonBody.addProperty("PLATFORM", "android")
        jsonBody.addProperty("EMPLOYEE_ID", 116)
        jsonBody.addProperty("DEVICE", device)
        jsonBody.addProperty("APP_VERSION", appVersion)
        jsonBody.addProperty("LANGUAGE", preferences.getString("Language", "pt"))
        Log.d("Backoffice", "JSON $jsonBody")

        val call = apiInterface.postNotificationToken(jsonBody)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                if (response.isSuccessful) {
                    Log.d("postNotCode", "notification code sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * The ids go out as a JSON array under Notifications, e.g. intArrayOf(3, 8) becomes [3, 8],
     * and an empty array sends an empty list. User_id is added only when someone is logged in.
     */
    fun postNotificationReadReport(notificationIds: IntArray) {

        val jsonBody = JsonObject()
        val userID = preferences.getInt("UserId", -1)
        if (userID != -1)
            jsonBody.addProperty("User_id", userID)
        jsonBody.addProperty("Emp_id", 116)
        // DeviceToken is always added here. When no NotificationCode is stored, Gson records it as
        // JSON null.
        jsonBody.addProperty("DeviceToken", preferences.getString("NotificationCode", null))
        val array = JsonArray()
        for (aNotificationID in notificationIds) {
            array.add(aNotificationID)
        }
        jsonBody.add("Notifications", array)

        val call = apiInterface.postNotificationReadReport(jsonBody)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                if (response.isSuccessful) {

                    Log.d("reportSent", "Report sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })

    }

    /**
     * Same body shape as the read report, except that the DeviceToken key is left out entirely
     * when no NotificationCode is stored.
     */
    fun postNotificationDeliveryReport(notificationIds: IntArray) {
        val jsonBody = JsonObject()
        val userID = preferences.getInt("UserId", -1)
        if (userID != -1)
            jsonBody.addProperty("User_id", userID)

        jsonBody.addProperty("Emp_id", 116)
        val deviceToken = preferences.getString("NotificationCode", null)
        if (deviceToken != null)
            jsonBody.addProperty("DeviceToken", deviceToken)
        val array = JsonArray()
        for (aNotificationID in notificationIds) {
            array.add(aNotificationID)
        }
        jsonBody.add("Notifications", array)
        val call = apiInterface.postNotificationDeliveryReport(jsonBody)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("DeliveryReportSent", "Report sent")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })

    }

    /**
     * A NotificationCode must already be stored. Without one, the !! below throws before any
     * request is made, and the listener is never called.
     */
    fun getNotificationHistory(listener: Listener<Any>?) {
        val deviceToken = preferences.getString("NotificationCode", null)

        val call = apiInterface.getNotificationHistory(deviceToken!!)

        call.enqueue(object : Callback<List<APIInterface.NotificationObj>> {
            override fun onResponse(call: Call<List<APIInterface.NotificationObj>>, response: Response<List<APIInterface.NotificationObj>>) {

                if (response.isSuccessful) {
                    val notifications = response.body()!!
                    listener?.onResponse(notifications)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.NotificationObj>>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }


    /**
     * On success, the name and email are taken from the submitted JSON under the keys "Name" and
     * "Email". The id, picture, visibility, trace and GUID come from the response. Both keys must
     * exist in the submitted object, or reading them throws.
     */
    fun registerUser(listener: Listener<Any>?, user: JsonObject) {

        val call = apiInterface.registerUser(user)

        call.enqueue(object : Callback<APIInterface.User?> {
            override fun onResponse(call: Call<APIInterface.User?>, response: Response<APIInterface.User?>) {

                if (response.isSuccessful) {

                    val editor = preferences.edit()
                    editor.putString("Username", user.get("Name").asString)
                    editor.putString("Email", user.get("Email").asString)

                    try {
                        val thisUser = response.body()!!
                        editor.putInt("UserId", thisUser.user_id)
                        editor.putString("ProfilePicture", thisUser.picture)
                        editor.putBoolean("IsPublic", thisUser.isPublic)
                        editor.putString("Trace", thisUser.trace)
                        editor.putString("GUID", thisUser.guid)

                        // Each server option becomes its own preference named "Option_" plus NAME;
                        // for example NAME "Theme" with VALUE "dark" is stored as Option_Theme =
                        // "dark". The options list must not be null, or the !! throws.
                        val options = response.body()!!.options
                        for (option in options!!) {
                            val currObject = option.asJsonObject

                            editor.putString("Option_" + currObject.get("NAME").asString, currObject.get("VALUE").asString)
                        }


                    } catch (e: IOException) {
                        e.printStackTrace()
                    }


                    Log.d("registerUser BO", "successful")
                    // Every put above is committed by this single apply, after the options loop.
                    // The listener is called only after that.
                    editor.apply()
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User?>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Here the email comes from the submitted JSON under the lowercase key "email"; every other
     * stored field, phone included, comes from the response.
     */
    fun loginUser(listener: Listener<Any>?, user: JsonObject) {

        val call = apiInterface.loginUser(user)

        call.enqueue(object : retrofit2.Callback<APIInterface.User?> {
            override fun onResponse(call: Call<APIInterface.User?>, response: Response<APIInterface.User?>) {

                if (response.isSuccessful) {
                    val userID = response.body()!!.user_id
                    val editor = preferences.edit()
                    editor.putInt("UserId", userID)
                    editor.putString("Username", response.body()!!.name)
                    editor.putString("Email", user.get("email").asString)
                    editor.putString("ProfilePicture", response.body()!!.picture)
                    editor.putString("Trace", response.body()!!.trace)
                    editor.putString("Phone", response.body()!!.phone)
                    editor.putBoolean("IsPublic", response.body()!!.isPublic)
                    editor.putString("GUID", response.body()!!.guid)

                    val options = response.body()!!.options
                    for (option in options!!) {
                        val currObject = option.asJsonObject

                        editor.putString("Option_" + currObject.get("NAME").asString, currObject.get("VALUE").asString)
                    }

                    editor.apply()

                    Log.d("loginUser BO", "successful")
                    listener?.onResponse(null)

                    // Runs after the listener has already been told of success. It rebuilds the
                    // local likes table for this user and reports nothing back.
                    getUserLikes(userID)
                } else {
                    serverError(call, response, listener)

                }
            }

            override fun onFailure(call: Call<APIInterface.User?>, t: Throwable) {
                clientError(t, listener)

            }
        })
    }


    /**
     * Looks a user up by hash, sending the current UserId, which is -1 when none is stored. On
     * success the stored profile is replaced with the returned one, and the likes are then
     * refreshed as loginUser does.
     */
    fun getUser(listener: Listener<Any>?, hash: String) {
        val userID = preferences.getInt("UserId", -1)

        val call = apiInterface.getUser(hash, userID)

        call.enqueue(object : retrofit2.Callback<APIInterface.User?> {
            override fun onResponse(call: Call<APIInterface.User?>, response: Response<APIInterface.User?>) {

                if (response.isSuccessful) {
                    val thisUserID = response.body()!!.user_id

                    val editor = preferences.edit()
                    editor.putInt("UserId", thisUserID)
                    editor.putString("Username", response.body()!!.name)
                    editor.putString("Email", response.body()!!.email)
                    editor.putString("ProfilePicture", response.body()!!.picture)
                    editor.putString("Trace", response.body()!!.trace)
                    editor.putString("Phone", response.body()!!.phone)
                    val options = response.body()!!.options
                    for (option in options!!) {
                        val currObject = option.asJsonObject

                        editor.putString("Option_" + currObject.get("NAME").asString, currObject.get("VALUE").asString)
                    }

                    editor.apply()


                    Log.d("getUserHash", "successful")
                    listener?.onResponse(null)

                    getUserLikes(thisUserID)
                } else {
                    serverError(call, response, listener)

                }
            }

            override fun onFailure(call: Call<APIInterface.User?>, t: Throwable) {
                clientError(t, listener)

            }
        })

    }

    /**
     * Replaces the local UserLike table with the server's list for userId. No listener is
     * involved; HTTP errors are only logged.
     */
    fun getUserLikes(userId: Int) {
        val call = apiInterface.getUserLikes(userId)
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {

                    try {
                        // The table is cleared before inserting, so likes removed on the server
                        // disappear locally. A failed clear is only printed, and the inserts below
                        // still run.
                        TableUtils.clearTable(database.connectionSource, UserLike::class.java)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }


                    Log.i("UserLikes", response.body()!!.toString())
                    // The JSON keys decide the kind: ids under AGENDAS are stored as "Calendar"
                    // likes and ids under INFOS as "Info" likes.
                    val agendasArray = response.body()!!.getAsJsonArray("AGENDAS")
                    val infosArray = response.body()!!.getAsJsonArray("INFOS")

                    for (agendaId in agendasArray) {
                        val tempUserLike = UserLike(agendaId.asInt, "Calendar", userId)
                        database.userLikesDao.create(tempUserLike)
                    }

                    for (infoId in infosArray) {
                        val tempUserLike = UserLike(infoId.asInt, "Info", userId)
                        database.userLikesDao.create(tempUserLike)
                    }

                    Log.d("ServiceUserLikes", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Hands the raw JsonArray body to the listener; nothing is stored.
     */
    fun getUserCoords(listener: Listener<Any>?) {

        val call = apiInterface.getUserCoords()

        call.enqueue(object : Callback<JsonArray> {
            override fun onResponse(call: Call<JsonArray>, response: Response<JsonArray>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())

                    if (response.isSuccessful) {
                        listener?.onResponse(response.body())
                    }
                    Log.d("UserCoordsService", "successful")

                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the UserId as text, "-1" when none is stored, together with the device token, which
     * may be null. No local preferences are cleared here.
     */
    fun logoutUser(listener: Listener<Any>?) {
        val deviceToken = preferences.getString("NotificationCode", null)
        val call = apiInterface.logoutUser(preferences.getInt("UserId", -1).toString(), deviceToken)

        call.enqueue(object : retrofit2.Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {

                    Log.d("LogoutUser", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * The body holds the user, the fixed event and employee values, and item.id under info_id. On
     * success the listener gets the Int the server returns.
     */
    fun postItemLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonBody = JsonObject()

        jsonBody.addProperty("user_id", userId)
        jsonBody.addProperty("event_id", 29)
        jsonBody.addProperty("employee_id", 116)
        jsonBody.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON $jsonBody")

        val call = apiInterface.postItemLike(jsonBody)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {

                if (response.isSuccessful && listener != null) {
                    listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Same body as postItemLike, including the info_id key; only the endpoint differs.
     */
    fun postAgendaLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonBody = JsonObject()

        jsonBody.addProperty("user_id", userId)
        jsonBody.addProperty("event_id", 29)
        jsonBody.addProperty("employee_id", 116)
        jsonBody.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON $jsonBody")

        val call = apiInterface.postAgendaLike(jsonBody)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {

                if (response.isSuccessful && listener != null) {
                    listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Same body as postItemLike, sent to the dislike endpoint.
     */
    fun postItemDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonBody = JsonObject()

        jsonBody.addProperty("user_id", userId)
        jsonBody.addProperty("event_id", 29)
        jsonBody.addProperty("employee_id", 116)
        jsonBody.addProperty("info_id", item.id)
        Log.d("Backoffice", "JSON $jsonBody")

        val call = apiInterface.postItemDislike(jsonBody)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {

                if (response.isSuccessful && listener != null) {
                    listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Same body again, sent to the agenda dislike endpoint.
     */
    fun postAgendaDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val jsonBody = JsonObject()

        jsonBody.addProperty("user_id", userId)
        jsonBody.addProperty("event_id", 29)
        jsonBody.addProperty("employee_id", 116)
        jsonBody.addProperty("info_id", item.id)

        Log.d("Backoffice", "JSON $jsonBody")

        val call = apiInterface.postAgendaDislike(jsonBody)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {

                if (response.isSuccessful && listener != null) {
                    listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * The listener gets the Report on success. HTTP errors pass to serverError without the
     * listener, so the listener is not told about them.
     */
    fun getInfoReport(listener: Listener<Any>?, itemId: Int) {

        val call = apiInterface.getInfoReport(itemId)

        call.enqueue(object : Callback<APIInterface.Report> {
            override fun onResponse(call: Call<APIInterface.Report>, response: Response<APIInterface.Report>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetInfoReportService", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * Calendar counterpart of getInfoReport, with the same handling of success and errors.
     */
    fun getCalendarReport(listener: Listener<Any>?, id: Int) {

        val call = apiInterface.getCalendarReport(id)

        call.enqueue(object : Callback<APIInterface.Report> {
            override fun onResponse(call: Call<APIInterface.Report>, response: Response<APIInterface.Report>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetAgendaReportService", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * The user id is sent as null when nobody is logged in. Comments go to the listener as a list,
     * and HTTP errors are only logged.
     */
    fun getInfoComments(listener: Listener<Any>?, itemId: Int) {

        var userID: String? = preferences.getInt("UserId", -1).toString()
        if (userID == "-1")
            userID = null

        val call = apiInterface.getInfoComments(itemId, userID)

        call.enqueue(object : Callback<List<APIInterface.Comment>> {
            override fun onResponse(call: Call<List<APIInterface.Comment>>, response: Response<List<APIInterface.Comment>>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetInfoCommentsService", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * Calendar counterpart of getInfoComments, with the same null user id rule.
     */
    fun getCalendarComments(listener: Listener<Any>?, itemId: Int) {

        var userID: String? = preferences.getInt("UserId", -1).toString()
        if (userID == "-1")
            userID = null


        val call = apiInterface.getCalendarComments(itemId, userID)

        call.enqueue(object : Callback<List<APIInterface.Comment>> {
            override fun onResponse(call: Call<List<APIInterface.Comment>>, response: Response<List<APIInterface.Comment>>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetAgendaCommentsServi", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * Passes the list of ratings for the item to the listener. HTTP errors are logged without
     * reaching it.
     */
    fun getRatingsInfo(listener: Listener<Any>?, itemId: Int) {

        val call = apiInterface.getRatingsInfo(itemId)

        call.enqueue(object : Callback<List<APIInterface.Rating>> {
            override fun onResponse(call: Call<List<APIInterface.Rating>>, response: Response<List<APIInterface.Rating>>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetRatingsService", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * Agenda counterpart of getRatingsInfo.
     */
    fun getRatingsAgenda(listener: Listener<Any>?, itemId: Int) {

        val call = apiInterface.getRatingsAgenda(itemId)

        call.enqueue(object : Callback<List<APIInterface.Rating>> {
            override fun onResponse(call: Call<List<APIInterface.Rating>>, response: Response<List<APIInterface.Rating>>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(response.body()!!)
                    Log.d("GetRatingsService", "successful")

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * Sends a Comment built from the user, the item and the text. On success the listener gets
     * null, not the server's Int.
     */
    fun postInfoComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {

        val newComment = APIInterface.Comment()
        newComment.user_id = userId
        newComment.itemId = itemId
        newComment.text = text

        val call = apiInterface.postInfoComment(newComment)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    listener.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }


        })

    }

    /**
     * Same as postInfoComment, sent to the calendar comment endpoint.
     */
    fun postCalendarComment(listener: Listener<Any>?, userId: Int, itemId: Int, text: String) {

        val newComment = APIInterface.Comment()
        newComment.user_id = userId
        newComment.itemId = itemId
        newComment.text = text

        val call = apiInterface.postCalendarComment(newComment)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    listener.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }


        })

    }

    /**
     * Removes a comment as the given user. On success the listener gets null.
     */
    fun deleteInfoComment(listener: Listener<Any>?, commentId: Int, userId: Int) {

        val call = apiInterface.deleteInfoComment(commentId, userId)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    listener.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }


        })

    }

    /**
     * Calendar counterpart of deleteInfoComment.
     */
    fun deleteCalendarComment(listener: Listener<Any>?, commentId: Int, userId: Int) {

        val call = apiInterface.deleteCalendarComment(commentId, userId)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    listener.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }


        })

    }

    /**
     * Sends a Rating for the item. The Int the server returns is passed on to the listener as the
     * average rating.
     */
    fun postItemRatingInfo(listener: Listener<Any>?, userId: Int, itemid: Int, ratingNum: Int) {

        val newRating = APIInterface.Rating()
        newRating.user_id = userId
        newRating.itemId = itemid
        newRating.rating = ratingNum

        val call = apiInterface.postRatingInfo(newRating)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    val avgRating = response.body()!!
                    listener.onResponse(avgRating)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }


        })

    }

    /**
     * Agenda counterpart of postItemRatingInfo.
     */
    fun postItemRatingAgenda(listener: Listener<Any>?, userId: Int, itemid: Int, ratingNum: Int) {

        val newRating = APIInterface.Rating()
        newRating.user_id = userId
        newRating.itemId = itemid
        newRating.rating = ratingNum

        val call = apiInterface.postRatingAgenda(newRating)

        call.enqueue(object : retrofit2.Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.isSuccessful && listener != null) {
                    val avgRating = response.body()!!
                    listener.onResponse(avgRating)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                clientError(t, listener)
            }


        })

    }

    /**
     * userIDStr is null when nobody is logged in. HTTP errors reach the listener.
     */
    fun getFeedByUser(listener: Listener<Any>?, page: Int, nRows: Int) {

        val userID = preferences.getInt("UserId", -1)

        var userIDStr: String? = userID.toString()
        if (userID == -1) {
            userIDStr = null
        }

        // The page and nRows go to the server as given; moving to further pages is left to the
        // caller.
        val call = apiInterface.getUserPostsFromUser(userIDStr, page, nRows)

        call.enqueue(object : Callback<List<APIInterface.FeedElement>> {
            override fun onResponse(call: Call<List<APIInterface.FeedElement>>, response: Response<List<APIInterface.FeedElement>>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    val feedItems = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(feedItems)

                } else {
                    serverError(call, response, listener)
                }
            }
        })


    }

    /**
     * Picks one of two getUserPosts overloads: with the user id when someone is logged in, and
     * without it otherwise. Inside the first branch userIDStr is never null. Both branches pass
     * the list of FeedElement to the listener.
     */
    fun getFeedPosts(listener: Listener<Any>?, page: Int, nRows: Int) {

        val userID = preferences.getInt("UserId", -1)

        var userIDStr: String? = userID.toString()
        if (userID == -1) {
            userIDStr = null
        }

        if (userID != -1) {

            val call = apiInterface.getUserPosts(userIDStr, page, nRows)

            call.enqueue(object : Callback<List<APIInterface.FeedElement>> {
                override fun onResponse(call: Call<List<APIInterface.FeedElement>>, response: Response<List<APIInterface.FeedElement>>) {
                    Log.d("URL", "" + response.raw().request().url())

                    if (response.isSuccessful) {
                        val feedItems = response.body()!!
                        Log.d("URL", "" + response.raw().request().url())
                        listener?.onResponse(feedItems)

                    } else {
                        serverError(call, response, listener)
                    }
                }
            })
        } else {

            val call = apiInterface.getUserPosts(page, nRows)

            call.enqueue(object : Callback<List<APIInterface.FeedElement>> {
                override fun onResponse(call: Call<List<APIInterface.FeedElement>>, response: Response<List<APIInterface.FeedElement>>) {
                    Log.d("URL", "" + response.raw().request().url())

                    if (response.isSuccessful) {
                        val feedItems = response.body()!!
                        Log.d("URL", "" + response.raw().request().url())
                        listener?.onResponse(feedItems)

                    } else {
                        serverError(call, response, listener)
                    }
                }
            })

        }
    }

    /**
     * The listener gets null on success. HTTP errors are only logged.
     */
    fun likePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val call = apiInterface.likePosts(postId, userId)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(null)

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * Deletes a feed post as the given user. Success passes null, and errors are only logged.
     */
    fun deletePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val call = apiInterface.deleteFeedPost(postId, userId)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(null)

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * Counterpart of likePost, sent to the dislike endpoint.
     */
    fun dislikePost(postId: Int, userId: Int, listener: Listener<Any>?) {
        val call = apiInterface.dislikePosts(postId, userId)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    listener?.onResponse(null)

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    /**
     * The post id goes to the call separately. The body carries the user, the text and the fixed
     * employee value.
     */
    fun commentPost(postId: Int, userId: Int, text: String, listener: Listener<Any>?) {

        val jsonBody = JsonObject()

        try {
            jsonBody.addProperty("user_id", userId)
            jsonBody.addProperty("text", text)
            jsonBody.addProperty("employee_id", 116)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val call = apiInterface.commentPosts(postId, jsonBody)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)

                } else {
                    serverError(call, response, null)
                }
            }
        })


    }

    fun editPost(postId: Int, userId: Int, jsonObject: JsonObject, listener: Listener<Any>?) {

        // This url is used only in the log line below; the request itself goes through postEdit
        // with the post and user ids.
        val url = "https://backoffice.example/api/Feed/EditFeedPost?event_id=29&user_id=" + userId + "&post_id=" + postId


        try {
            Log.e("BO", "POST " + url + " " + jsonObject.get("employee_id") + " " + jsonObject.get("user_id") + " " + jsonObject.get("text") + " " + jsonObject.get("photo"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        // The caller's JSON is sent exactly as given, so it must already hold every field the
        // server expects.
        val call = apiInterface.postEdit(jsonObject, postId, userId)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    listener?.onResponse(null)

                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })


    }


    /**
     * Adds the fixed employee_id and the current UserId, -1 when none is stored, to the caller's
     * own object. The caller sees these fields afterwards.
     */
    fun addNewPost(jsonObject: JsonObject, listener: Listener<Any>?) {
        try {
            jsonObject.addProperty("employee_id", 116)
            jsonObject.addProperty("user_id", preferences.getInt("UserId", -1))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        try {
            Log.e("BO", "POST https://backoffice.example/api/Feed/PostFeedPost/29 " + jsonObject.get("employee_id") + " " + jsonObject.get("user_id") + " " + jsonObject.get("text") + " " + jsonObject.get("photo"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val call = apiInterface.postNewPublish(jsonObject)

        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    val returnID = response.body()!!
                    Log.d("URL", "" + response.raw().request().url())
                    // The listener gets the whole response object.
                    listener?.onResponse(returnID)
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })


    }


    /**
     * Pages through calendar changes made since LastCalendarUpdate. For example, with nRows 100 a
     * page of 100 updates requests page + 1, and a page of 37 ends the sync. A last page of
     * exactly 100 costs one extra request that comes back shorter.
     */
    fun getCalendar(listener: Listener<Any>?, page: Int, nRows: Int) {
        // With no stored timestamp, a fixed early default is sent, so the first sync receives
        // everything.
        val lastUpdate = preferences.getString("LastCalendarUpdate", "2004-02-11T00:00:00.000Z")

        val call = apiInterface.getCalendar(lastUpdate!!, page, RECORDS, currentLanguage)

        call.enqueue(object : Callback<APIInterface.CalendarUpdates?> {
            override fun onResponse(call: Call<APIInterface.CalendarUpdates?>, response: Response<APIInterface.CalendarUpdates?>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())

                    val updates = response.body()!!.updates
                    for (item in updates) {
                        // parseDate runs here on the callback thread. writeItemToDatabase then
                        // stores the item on the serial background thread, and the listener is
                        // called once every write has finished.
                        parseDate(item)
                        writeItemToDatabase(item)
                    }


                    try {
                        val deleteList = response.body()!!.deletes
                        for (i in deleteList) {
                            // Deletes run directly on the callback thread, not on the serial write
                            // queue.
                            database.calendarDao.deleteById(i.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows)
                        getCalendar(listener, page + 1, nRows)
                    else {
                        val editor = preferences.edit()
                        // The new timestamp is saved only after the last page. An interrupted sync
                        // therefore starts again from page 0 with the old timestamp.
                        editor.putString("LastCalendarUpdate", response.body()!!.date).apply()
                        callAfterWrites(listener)
                        Log.d("CalendarService", "successful")
                    }


                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.CalendarUpdates?>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Each theme keeps its own timestamp under LastInfoSubcategory plus the stripped theme.
     * resetUpdatesDate also clears these keys, since they begin with LastInfo.
     */
    fun getSubcategories(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        val queryType = stripAccents(themeToParse)
        val pref = "LastInfoSubcategory$queryType"
        val lastUpdate = preferences.getString(pref, "2004-02-11T00:00:00.000Z")

        val call = apiInterface.getSubcategories(lastUpdate!!, queryType, page, nRows, currentLanguage)

        call.enqueue(object : Callback<APIInterface.SubcategoriesUpdates?> {
            override fun onResponse(call: Call<APIInterface.SubcategoriesUpdates?>, response: Response<APIInterface.SubcategoriesUpdates?>) {

                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())

                    for (item in updates) {
                        // Every written subcategory carries the stripped theme it was fetched for.
                        item.theme = queryType
                        parseDate(item)
                        writeItemToDatabase(item)
                    }


                    try {
                        val deleteList = response.body()!!.deletes
                        for (i in deleteList) {
                            database.subcategoryDao.deleteById(i.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows)
                        // Passing the already stripped queryType is harmless, because stripping it
                        // again changes nothing.
                        getSubcategories(listener, queryType, page + 1, nRows)
                    else {
                        preferences.edit().putString(pref, response.body()!!.date).apply()
                        callAfterWrites(listener)
                        Log.d("InfoCategoriesService", "$queryType successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.SubcategoriesUpdates?>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Uses the key LastInfo plus the stripped theme, so "Café" gives LastInfoCafe. Paging and the
     * final timestamp save follow getCalendar.
     */
    fun getInfos(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        val queryType = stripAccents(themeToParse)
        val lastUpdate = preferences.getString("LastInfo$queryType", "2004-02-11T00:00:00.000Z")

        val call = apiInterface.getInfos(lastUpdate!!, queryType, page, nRows, currentLanguage)

        call.enqueue(object : Callback<APIInterface.InfoUpdates?> {
            override fun onResponse(call: Call<APIInterface.InfoUpdates?>, response: Response<APIInterface.InfoUpdates?>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())

                    for (item in updates) {
                        parseDate(item)
                        writeItemToDatabase(item)
                    }

                    try {
                        val deleteList = response.body()!!.deletes
                        for (i in deleteList) {
                            database.infoDao.deleteById(i.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows)
                        getInfos(listener, queryType, page + 1, nRows)
                    else {
                        preferences.edit().putString("LastInfo$queryType", response.body()!!.date).apply()
                        callAfterWrites(listener)
                        Log.d("InfoService", "$queryType successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InfoUpdates?>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }


    /**
     * Fetches all tag changes in one request, with no paging. Tags are written on the callback
     * thread itself, so they are stored before the listener is called.
     */
    fun getTags(listener: Listener<Any>?) {

        val lastUpdate = preferences.getString("LastTags", "2004-02-11T00:00:00.000Z")

        val call = apiInterface.getTags(lastUpdate!!, currentLanguage)

        call.enqueue(object : Callback<APIInterface.TagUpdates?> {
            override fun onResponse(call: Call<APIInterface.TagUpdates?>, response: Response<APIInterface.TagUpdates?>) {
                if (response.isSuccessful) {
                    val tags = response.body()!!.updates

                    Log.d("URL", "" + response.raw().request().url())

                    for (tag in tags) {
                        // InfoItem writes look tags up in this table by id to build TagInfo links.
                        // Storing tags before infos lets those lookups find their rows.
                        database.tagDao.createOrUpdate(Tag(tag))
                    }

                    try {
                        val deleteList = response.body()!!.deletes
                        for (i in deleteList) {
                            database.tagDao.deleteById(i.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    preferences.edit().putString("LastTags", response.body()!!.date).apply()
                    listener?.onResponse(null)
                    Log.d("TagsService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.TagUpdates?>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Fetches the infos that match one option name and value and writes each one synchronously on
     * the callback thread. The steps match writeItemToDatabase for an InfoItem, without the
     * Selfies download. No timestamp is stored, and the listener is called only after every item
     * is written.
     */
    fun getInfosFiltered(listener: Listener<Any>?, themeToParse: String, name: String, value: String) {
        val queryType = stripAccents(themeToParse)

        val call = apiInterface.getInfoByOption(queryType, name, value, currentLanguage)

        call.enqueue(object : Callback<List<InfoItem>> {
            override fun onResponse(call: Call<List<InfoItem>>, response: Response<List<InfoItem>>) {
                if (response.isSuccessful) {

                    val items = response.body()!!

                    Log.d("URL", "" + response.raw().request().url())

                    for (item in items) {

                        parseDate(item)

                        try {

                            val images = item.images
                            // The old image links are cleared first, so the stored set matches the
                            // response.
                            database.clearItemImages(item, images)

                            item.subCategoryItem = database.subcategoryDao.queryForId(item.subcategoryId)
                            database.infoDao.createOrUpdate(item)
                            for (extraOption in item.options) {
                                database.extraOptionDao.createOrUpdate(Option(item, extraOption))
                            }

                            for (image in images) {
                                writeImageToDB(image)
                                database.imageInfoDao.createOrUpdate(ImageInfo(item, image))
                            }

                            val tagsFromJson = item.tagsIds
                            database.clearItemTags(item, tagsFromJson)
                            if (tagsFromJson != null) {
                                for (tagFromJson in tagsFromJson) {
                                    val tagDB = database.tagDao.queryForId(tagFromJson.id)
                                    database.tagInfoDao.createOrUpdate(TagInfo(item, tagDB))
                                }
                            }

                        } catch (e: SQLException) {
                            // An SQL error skips the rest of that item only; later items are still
                            // written.
                            e.printStackTrace()
                        }

                    }

                    listener?.onResponse(null)
                    Log.d("InfoService", "$queryType successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<InfoItem>>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Stores one info item synchronously on the callback thread, then reports null.
     */
    fun getInfoByID(contentID: Int, listener: Listener<Any>?) {

        val call = apiInterface.getInfoByID(contentID, currentLanguage)

        call.enqueue(object : Callback<InfoItem?> {
            override fun onResponse(call: Call<InfoItem?>, response: Response<InfoItem?>) {
                if (response.isSuccessful) {
                    val item = response.body()!!
                    parseDate(item)
                    try {

                        val images = item.images
                        database.clearItemImages(item, images)

                        item.subCategoryItem = database.subcategoryDao.queryForId(item.subcategoryId)
                        database.infoDao.createOrUpdate(item)
                        for (extraOption in item.options) {
                            database.extraOptionDao.createOrUpdate(Option(item, extraOption))
                        }

                        for (image in images) {
                            writeImageToDB(image)
                            database.imageInfoDao.createOrUpdate(ImageInfo(item, image))
                        }

                        val tagsFromJson = item.tagsIds
                        database.clearItemTags(item, tagsFromJson)
                        if (tagsFromJson != null) {
                            for (tagFromJson in tagsFromJson) {
                                val tagDB = database.tagDao.queryForId(tagFromJson.id)
                                database.tagInfoDao.createOrUpdate(TagInfo(item, tagDB))
                            }
                        }

                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    Log.d("GetInfoByIDService", "successful")
                    listener?.onResponse(null)
                } else {
                    // This error branch does its own handling instead of calling serverError. The
                    // raw error body goes to the listener, and a 401 also starts a token refresh.
                    // A 404 reports null, the same value a success reports.
                    try {
                        val error = response.errorBody()!!.string()
                        Log.d("Error ", call.request().url().toString() + "\n\t" + error)
                        if (response.code() == 401) {
                            getTokenFromService(null)
                            listener?.onResponse(error)
                        } else if (response.code() == 404)
                            listener?.onResponse(null)
                        else
                            listener?.onResponse(error)

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<InfoItem?>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Calendar counterpart of getInfoByID: the same write steps without options or tags, and the
     * same error branch.
     */
    fun getCalendarByID(contentID: Int, listener: Listener<Any>?) {
        val call = apiInterface.getAgendaByID(contentID, currentLanguage)

        call.enqueue(object : Callback<CalendarItem?> {
            override fun onResponse(call: Call<CalendarItem?>, response: Response<CalendarItem?>) {
                if (response.isSuccessful) {
                    val item = response.body()!!
                    parseDate(item)
                    try {

                        val images = item.images
                        database.clearItemImages(item, images)

                        database.calendarDao.createOrUpdate(item)

                        for (image in images) {
                            writeImageToDB(image)
                            database.imageCalendarDao.createOrUpdate(ImageCalendar(item, image))
                        }

                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    Log.d("GetInfoByIDService", "successful")
                    listener?.onResponse(null)
                } else {
                    try {
                        val error = response.errorBody()!!.string()
                        Log.d("Error ", call.request().url().toString() + "\n\t" + error)
                        if (response.code() == 401) {
                            getTokenFromService(null)
                            listener?.onResponse(error)
                        } else if (response.code() == 404)
                            listener?.onResponse(null)
                        else
                            listener?.onResponse(error)

                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<CalendarItem?>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }


    /**
     * Each tag value keeps its own timestamp, LastHighlights followed by the tag (none for a null
     * tag). Deleted highlights are removed from the info table.
     */
    fun getHighlights(listener: Listener<Any>?, tag: String?, page: Int, nRows: Int) {
        val lastUpdate = preferences.getString("LastHighlights" + (tag ?: ""), "2004-02-11T00:00:00.000Z")

        val call = apiInterface.getHighlights(lastUpdate!!, tag, page, nRows, currentLanguage)

        call.enqueue(object : Callback<APIInterface.InfoUpdates?> {
            override fun onResponse(call: Call<APIInterface.InfoUpdates?>, response: Response<APIInterface.InfoUpdates?>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {
                        parseDate(item)
                        writeItemToDatabase(item)
                    }


                    try {
                        val deleteList = response.body()!!.deletes
                        for (i in deleteList) {
                            database.infoDao.deleteById(i.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows)
                        // The recursion keeps the same tag, so every page of one sync ends under a
                        // single timestamp key.
                        getHighlights(listener, tag, page + 1, nRows)
                    else {

                        val editor = preferences.edit()
                        editor.putString("LastHighlights" + (tag ?: ""), response.body()!!.date).apply()
                        callAfterWrites(listener)
                        Log.d("HighlightsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InfoUpdates?>, t: Throwable) {
                clientError(t, listener)
            }
        })


    }

    /**
     * Same paging and timestamp rules as getCalendar, under LastPointsUpdate. Items are written
     * through writeItemToDatabaseInterestPoint.
     */
    fun getInterestPoints(listener: Listener<Any>?, page: Int, nRows: Int) {

        val lastUpdate = preferences.getString("LastPointsUpdate", "2004-02-11T00:00:00.000Z")

        val call = apiInterface.getInterestPoints(lastUpdate!!, page, nRows, currentLanguage)

        call.enqueue(object : Callback<APIInterface.InterestPointsUpdates?> {
            override fun onResponse(call: Call<APIInterface.InterestPointsUpdates?>, response: Response<APIInterface.InterestPointsUpdates?>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())

                    for (item in updates) {
                        parseDate(item)

                        writeItemToDatabaseInterestPoint(item)
                    }

                    try {
                        val deleteList = response.body()!!.deletes
                        for (i in deleteList) {
                            database.interestPointsDao.deleteById(i.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (updates.size >= nRows) {
                        getInterestPoints(listener, page + 1, nRows)
                    } else {
                        preferences.edit().putString("LastPointsUpdate", response.body()!!.date).apply()
                        callAfterWrites(listener)
                        Log.d("InterestPointsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.InterestPointsUpdates?>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Replaces every PARAMS_ preference with the server's list, then reports null.
     */
    fun getParamsItem(listener: Listener<Any>?) {

        val call = apiInterface.getParamsItem()

        call.enqueue(object : Callback<JsonArray> {
            override fun onResponse(call: Call<JsonArray>, response: Response<JsonArray>) {
                if (response.isSuccessful) {
                    val paramsFromServer = response.body()!!

                    Log.d("URL", "" + response.raw().request().url())

                    // All old PARAMS_ keys are removed first. A theme missing from the response,
                    // or sent with a null VALUE, therefore ends up with no key at all.
                    for ((key) in preferences.all) {
                        if (key.startsWith("PARAMS_")) {
                            preferences.edit().remove(key).apply()
                        }
                    }

                    for (i in 0..paramsFromServer.size()-1) {
                        val obj = response.body()!!.get(i).asJsonObject

                        if (!obj.get("VALUE").isJsonNull) {
                            Log.d("PREF", "" + obj.get("THEME_NAME").asString.toUpperCase())
                            // The key is PARAMS_ plus the upper-cased THEME_NAME, so "Map" becomes
                            // PARAMS_MAP. toUpperCase follows the default locale.
                            preferences.edit()
                                    .putString("PARAMS_" + obj.get("THEME_NAME").asString.toUpperCase(), obj.get("VALUE").asString)
                                    .apply()
                        }


                    }

                    listener?.onResponse(null)

                    Log.d("ParamsItemService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                clientError(t, listener)
            }
        })


    }

    /**
     * Counters are posted first without a listener, once per sync: the following pages do not post
     * them again. Image width comes from "WIDTH", default 1080.
     */
    fun getPublicity(listener: Listener<Any>?, page: Int, nRows: Int) {

        if (page == FIRST_PAGE) postClicksAndPrintsOfPublicity(null)

        val lastUpdate = preferences.getString("LastPublicityUpdate", "2004-02-11T00:00:00.000Z")
        val screenWidthInPx = preferences.getInt("WIDTH", 1080)

        val call = apiInterface.getPublicity(lastUpdate!!, screenWidthInPx, page, nRows)

        call.enqueue(object : Callback<APIInterface.PublicityUpdates?> {
            override fun onResponse(call: Call<APIInterface.PublicityUpdates?>, response: Response<APIInterface.PublicityUpdates?>) {
                if (response.isSuccessful) {
                    val updates = response.body()!!.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (item in updates) {

                        // Any exception while handling one ad is swallowed without a log, and the
                        // loop moves on to the next ad.
                        try {
                            // The local file path is set before the row is saved, so pathToFile is
                            // stored together with the ad.
                            fetchPublicityImages(item, item.sourceLink)
                            // autoClose is true only for a positive time. A value of 5 gives true;
                            // 0 or null give false.
                            item.autoClose = item.isAutoCloseTime != null && item.isAutoCloseTime!! > 0

                            database.publicityDao.createOrUpdate(item)

                        } catch (e: Exception) {

                        }

                    }


                    try {
                        val deleteList = response.body()!!.deletes
                        for (i in deleteList) {
                            database.publicityDao.deleteById(i.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    // Same page-size test as the other syncs. The listener here is called
                    // directly, not through callAfterWrites, because the rows are already stored
                    // on this thread.
                    if (updates.size >= nRows)
                        getPublicity(listener, page + 1, nRows)
                    else {
                        val editor = preferences.edit()
                        editor.putString("LastPublicityUpdate", response.body()!!.date).apply()
                        listener?.onResponse(null)
                        Log.d("PublicityService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.PublicityUpdates?>, t: Throwable) {
                clientError(t, listener)
            }
        })


    }

    /**
     * The extension is the text after the last dot of the link. A link ending in banner.png for ad
     * id 7 gives image__publicity7.png inside imageDir. A null link leaves pathToFile unset.
     */
    private fun fetchPublicityImages(item: Publicity, iconLink: String?) {
        if (iconLink != null) {

            val splitIcon = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val iconExtension = splitIcon[splitIcon.size - 1]

            item.pathToFile = getImageFilePathWithString("_publicity" + item.id, iconExtension)

            // downloadImage runs on a background thread and loads the link through Glide at the
            // stored screen size.
            Needle.onBackgroundThread().execute { downloadImage(iconLink) }
        }
    }


    /**
     * Reports PRINTS and CLICKS for every stored ad and takes the reported counts off once the
     * server accepts the report, so counts added meanwhile stay. USER_ID is sent as -1 when nobody
     * is logged in.
     */
    fun postClicksAndPrintsOfPublicity(listener: Listener<Any>?) {

        val jsonBody = JsonObject()
        val adsJsonArray = JsonArray()

        // This snapshot is what gets reported, and later it is what gets subtracted.
        val publicityList = database.publicityDao.queryForAll()

        val userID = preferences.getInt("UserId", -1)

        try {
            for (item in publicityList) {
                val adsJson = JsonObject()
                adsJson.addProperty("ID", item.id)
                adsJson.addProperty("PRINTS", item.numberOfPrints)
                adsJson.addProperty("CLICKS", item.numberOfClicks)

                adsJsonArray.add(adsJson)
            }

            jsonBody.addProperty("EVENT_ID", 29)
            jsonBody.addProperty("USER_ID", userID)
            // Forces UTC on the shared format before CREATED_ON is written as the current time.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            jsonBody.addProperty("CREATED_ON", dateFormat.format(Date()))
            jsonBody.addProperty("PLATFORM", "android")
            jsonBody.add("ADS", adsJsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val call = apiInterface.postPublicityClicksAndImpressions(jsonBody)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("PostPublicityService", "successful")

                    // The sent counts are taken off a fresh copy of each row, so increments made
                    // while the request was out survive. For example, if 5 clicks were sent and 7
                    // are stored by now, 2 remain. Ads deleted in the meantime are skipped.
                    for (item in publicityList) {
                        val stored = database.publicityDao.queryForId(item.id) ?: continue
                        stored.numberOfClicks -= item.numberOfClicks
                        stored.numberOfPrints -= item.numberOfPrints

                        database.publicityDao.createOrUpdate(stored)
                    }

                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })

    }

    /**
     * Here UserId defaults to 0 rather than -1. On success the returned string is saved as
     * ProfilePicture.
     */
    fun updateUserPhoto(listener: Listener<Any>?, imageBase64: String) {

        val userID = preferences.getInt("UserId", 0)

        val jsonUser = JsonObject()
        jsonUser.addProperty("USER_ID", userID)
        jsonUser.addProperty("PICTURE", imageBase64)

        val call = apiInterface.updateUserPhoto(jsonUser)

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val picUrl = response.body()!!

                    val editor = preferences.edit()
                    editor.putString("ProfilePicture", picUrl)
                    editor.apply()

                    Log.d("UpdateUserPhotoService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }


    /**
     * Sends the changes for the stored UserId, which defaults to 0 here. It then saves the
     * returned name, email, phone, visibility and options; UserId and the picture stay as they
     * are.
     */
    fun updateUser(user: JsonObject, listener: Listener<Any>?) {

        val userID = preferences.getInt("UserId", 0)

        val call = apiInterface.updateUser(userID, user)

        call.enqueue(object : Callback<APIInterface.User?> {
            override fun onResponse(call: Call<APIInterface.User?>, response: Response<APIInterface.User?>) {
                if (response.isSuccessful) {
                    val thisUser = response.body()!!

                    val editor = preferences.edit()
                    editor.putString("Username", thisUser.name)
                    editor.putString("Email", thisUser.email)
                    editor.putString("Phone", thisUser.phone)
                    editor.putBoolean("IsPublic", thisUser.isPublic)

                    val options = response.body()!!.options
                    for (option in options!!) {
                        val currObject = option.asJsonObject

                        editor.putString("Option_" + currObject.get("NAME").asString, currObject.get("VALUE").asString)
                    }


                    editor.apply()

                    Log.d("UpdateUserService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<APIInterface.User?>, t: Throwable) {
                clientError(t, listener)
            }
        })


    }

    /**
     * Passes the list of users straight to the listener; nothing is stored.
     */
    fun getAllUsers(listener: Listener<Any>?) {

        val call = apiInterface.getAllUsers()

        call.enqueue(object : Callback<List<APIInterface.User>> {
            override fun onResponse(call: Call<List<APIInterface.User>>, response: Response<List<APIInterface.User>>) {
                if (response.isSuccessful) {
                    Log.d("GetAllUsersService", "successful")
                    listener?.onResponse(response.body()!!)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<APIInterface.User>>, t: Throwable) {
                clientError(t, listener)
            }
        })


    }

    /**
     * Asks the server to start password recovery for the email. The listener gets null on success.
     */
    fun postForgotPassword(email: String, listener: Listener<Any>?) {

        val call = apiInterface.recoverPassword(email)

        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("RecoverPasswordService", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })


    }

    /**
     * Replaces the whole Image360Item table with the category's files, then stores each row and
     * starts its download. No listener exists, and HTTP errors are only logged.
     */
    fun getFilesByCategory(categoryID: String) {

        val call = apiInterface.getFilesByCategory(categoryID)

        call.enqueue(object : Callback<List<Image360Item>> {
            override fun onResponse(call: Call<List<Image360Item>>, response: Response<List<Image360Item>>) {
                Log.d("URL", "" + response.raw().request().url())

                if (response.isSuccessful) {
                    try {
                        TableUtils.clearTable(database.connectionSource, Image360Item::class.java)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    Log.i("Files By Category", response.body()!!.toString())

                    for (i in response.body()!!.indices) {
                        val item = response.body()!![i]

                        database.image360Dao.createOrUpdate(item)
                        // The row is saved first, so fetchImages360 can then update it with the
                        // file paths.
                        fetchImages360(item)
                    }

                    Log.d("Files By Category", "successful")
                } else {
                    serverError(call, response, null)
                }
            }
        })

    }

    /**
     * path is the absolute file in filesDir and filePath is the bare name. A jpg link for id 4
     * gives image_4.jpg in both: one absolute, one relative.
     */
    private fun fetchImages360(item: Image360Item) {
        val iconLink = item.sourceLink
        if (iconLink != null) {

            val splitIcon = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val iconExtension = splitIcon[splitIcon.size - 1]

            item.path = getImage360FilePath(item.id, iconExtension)
            item.filePath = "image_" + item.id + "." + iconExtension

            try {
                database.image360Dao.update(item)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The Glide request is started from the main thread, and the bitmap is written to
            // item.path once it is ready.
            Needle.onMainThread().execute { downloadImageAndSave(iconLink, item.path) }
        }
    }


    /**
     * Runs on the serial background thread, so callers return before the item is stored and
     * callAfterWrites hears back after it. Old image links are cleared first, so images removed
     * on the server vanish locally. For InfoItem the subcategory is looked up before saving, so
     * subcategories need to be stored first for the link to be set.
     */
    internal fun writeItemToDatabase(item: Item) {
        Needle.onBackgroundThread().serially().execute {
            try {
                val images = item.images
                database.clearItemImages(item, images)

                if (item is CalendarItem) {
                    database.calendarDao.createOrUpdate(item)
                    for (image in images) {
                        writeImageToDB(image)
                        database.imageCalendarDao.createOrUpdate(ImageCalendar(item, image))
                    }
                } else if (item is InfoItem) {
                    item.subCategoryItem = database.subcategoryDao.queryForId(item.subcategoryId)
                    database.infoDao.createOrUpdate(item)
                    for (extraOption in item.options) {
                        database.extraOptionDao.createOrUpdate(Option(item, extraOption))
                    }

                    for (image in images) {
                        // Only Selfies images are also downloaded and saved to disk.
                        // fetchSelfiesImages and writeImageToDB work out the same path for the
                        // image.
                        if (item.category == "Selfies")
                            fetchSelfiesImages(image)
                        writeImageToDB(image)
                        database.imageInfoDao.createOrUpdate(ImageInfo(item, image))
                    }

                    val tagsFromJson = item.tagsIds
                    database.clearItemTags(item, tagsFromJson)
                    if (tagsFromJson != null) {
                        for (tagFromJson in tagsFromJson) {
                            val tagDB = database.tagDao.queryForId(tagFromJson.id)
                            database.tagInfoDao.createOrUpdate(TagInfo(item, tagDB))
                        }
                    }
                }

                // This is checked on its own after the branches above, and a SubCategoryItem is
                // stored here.
                if (item is SubCategoryItem)
                    database.subcategoryDao.createOrUpdate(item)


            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Sets the image's path in imageDir, then has the main thread download the file and save it
     * there.
     */
    private fun fetchSelfiesImages(item: Image) {
        val iconLink = item.sourceLink
        if (iconLink != null) {

            val splitIcon = iconLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val iconExtension = splitIcon[splitIcon.size - 1]

            item.path = this.getImageFilePath(item.id, iconExtension)


            Needle.onMainThread().execute { downloadImageAndSave(iconLink, item.path) }


        }
    }

    /**
     * Calls the listener on the main thread once every write queued before it is stored.
     */
    private fun callAfterWrites(listener: Listener<Any>?) {
        Needle.onBackgroundThread().serially().execute { Needle.onMainThread().execute { listener?.onResponse(null) } }
    }

    /**
     * Unlike writeItemToDatabase, this saves the point itself before clearing its old image links.
     */
    private fun writeItemToDatabaseInterestPoint(interestPoint: InterestPoint) {
        Needle.onBackgroundThread().serially().execute {
            try {
                database.interestPointsDao.createOrUpdate(interestPoint)
                val images = interestPoint.images
                database.clearItemImages(interestPoint, images)

                for (image in images) {
                    writeImageToDB(image)
                    database.imageInterestPointsDao.createOrUpdate(ImageInterestPoint(interestPoint, image))
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }

    }


    /**
     * The extension is the last dot-separated part of sourceLink. An image with id 42 whose link
     * ends in photo.jpg gets image_42.jpg inside imageDir, and the row is saved with that local
     * path.
     */
    private fun writeImageToDB(image: Image) {

        val imageExtension = image.sourceLink.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().last()
        image.path = getImageFilePath(image.id, imageExtension)
        database.imageDao.createOrUpdate(image)

    }

    /**
     * A 401 starts a token refresh but does not retry the failed call; a 401 on the token request
     * itself starts none. The listener gets the HTTP reason phrase in lower case.
     */
    internal fun serverError(call: Call<*>, response: Response<*>, listener: Listener<Any>?) {
        try {
            // Leaving the token path out keeps a rejected token request from starting another
            // token request, which would repeat without end.
            if (response.code() == 401 && !call.request().url().encodedPath().endsWith("/security/token"))
                getTokenFromService(null)

            Log.d("Error ", call.request().url().toString() + "\n\t" + response.message().toLowerCase())

            listener?.onResponse(response.message().toLowerCase())
        } catch (e: IOException) {
            e.printStackTrace()

        }

    }

    /**
     * Transport failures give the listener the fixed string "error", unlike serverError's reason
     * phrase.
     */
    internal fun clientError(t: Throwable, listener: Listener<Any>?) {
        t.printStackTrace()
        listener?.onResponse("error")
    }

    /**
     * Fills the display fields from the server timestamps. Parsing uses the UTC companion format,
     * which reads the leading date and time and ignores any trailing text such as fractional
     * seconds. The display fields use the device's default zone. Only ParseException is caught.
     */
    internal fun parseDate(item: Item) {
        try {
            if (item is CalendarItem) {
                val date = dateFormat.parse(item.getStartDateFromJson())

                item.beginTimeInMillis = date.time
                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)

                // time must hold three colon-separated numbers. Fewer parts or non-numbers throw
                // an exception that is not caught here.
                val splitTime = item.time.split(":")
                val hours = Integer.parseInt(splitTime[0])
                val minutes = Integer.parseInt(splitTime[1])
                val seconds = Integer.parseInt(splitTime[2])
                // "01:30:00" gives 5400 seconds, which becomes 5,400,000 ms added to the start
                // below.
                val durationSeconds = (seconds + minutes * 60 + hours * 60 * 60).toLong()

                item.endTimeInMillis = item.beginTimeInMillis + TimeUnit.MILLISECONDS.convert(durationSeconds, TimeUnit.SECONDS)

            } else if (item is InfoItem) {
                val date = dateFormat.parse(item.createdOn)
                // Both createdOn and lastUpdate must parse. If createdOn fails, none of the three
                // fields is set.
                val lastDate = dateFormat.parse(item.lastUpdate)

                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)
                item.lastDate = dayFormat.format(lastDate)
            } else if (item is InterestPoint) {
                val date = dateFormat.parse(item.createdOn)

                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)
            }

        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Prefetches the image at SCREEN_WIDTH by SCREEN_HEIGHT, or 1080 by 1920 when they are unset,
     * and keeps all variants in the disk cache. The returned future is not used.
     */
    private fun downloadImage(url: String) {
        val width = preferences.getInt("SCREEN_WIDTH", 1080)
        val height = preferences.getInt("SCREEN_HEIGHT", 1920)
        Log.e("BO", "URL: $url Width: $width height: $height")

        Glide.with(backendInstance.context)
                .asBitmap()
                .load(url)
                .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .submit(width, height)
    }

    /**
     * Decodes the full image and writes it to path once Glide delivers the bitmap. The logs show
     * the saved path and the bitmap size.
     */
    private fun downloadImageAndSave(url: String, path: String) {
        Glide.with(backendInstance.context)
                .asBitmap()
                .load(url)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val width = resource.width
                        val height = resource.height

                        Log.e("BO", "icon selfie path " + saveToInternalStorage(path, resource))
                        Log.e("BO", "Selfie Width: $width height: $height")
                    }

                })
    }


    private fun getImageFilePath(id: Int, extension: String): String {
        // getDir creates imageDir when it does not exist yet; Android names it app_imageDir in the
        // app's data folder.
        val wrapper = ContextWrapper(backendInstance.context)

        var file = wrapper.getDir("imageDir", Context.MODE_PRIVATE)
        file = File(file, "image_$id.$extension")
        return file.absolutePath
    }

    private fun getImage360FilePath(id: Int, extension: String): String {

        // Unlike the other path helpers, this one places the file directly in filesDir.
        val file = File(backendInstance.context.filesDir, "image_$id.$extension")
        return file.absolutePath
    }

    /**
     * Same as getImageFilePath, but it takes a text id, which publicity paths need.
     */
    private fun getImageFilePathWithString(id: String, extension: String): String {
        val wrapper = ContextWrapper(backendInstance.context)

        var file = wrapper.getDir("imageDir", Context.MODE_PRIVATE)
        file = File(file, "image_$id.$extension")
        return file.absolutePath
    }

    /**
     * A path ending in png is written as PNG, and any other extension as JPEG at quality 100.
     * Errors are printed, and the absolute path is returned either way.
     */
    fun saveToInternalStorage(path: String, bitmapImage: Bitmap): String {

        val mypath = File(path)

        val extension = path.substring(path.lastIndexOf('.') + 1)

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(if (extension == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return mypath.absolutePath
    }


    /**
     * Clears sync timestamps so the next syncs fetch everything from the default again. The
     * LastInfo prefix covers both LastInfo and LastInfoSubcategory keys. LastHighlights keys and
     * LastPublicityUpdate are not touched.
     */
    fun resetUpdatesDate() {
        for ((key) in preferences.all) {
            if (key.startsWith("LastInfo")) {
                preferences.edit().remove(key).apply()
            }
        }
        val editor = preferences.edit()
        editor.remove("LastCalendarUpdate")
        editor.remove("LastBeaconsUpdate")
        editor.remove("LastPointsUpdate")
        editor.remove("LastTags")
        editor.apply()

    }

    /**
     * Deletes the account for the stored UserId, -1 when none is stored. Local preferences stay as
     * they are, and the listener gets null on success.
     */
    fun deleteUser(listener: Listener<Any>?) {
        val userID = preferences.getInt("UserId", -1)
        val call = apiInterface.deleteUser(userID)

        call.enqueue(object : retrofit2.Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                if (response.isSuccessful) {
                    Log.d("deleteUser", "successful")
                    listener?.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })


    }


}
