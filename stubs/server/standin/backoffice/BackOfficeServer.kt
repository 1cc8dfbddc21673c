// Stand-in for the app's back office (the REST server behind APIInterface, plus the YouTube Data
// API search the app asks for channel videos), for the tests and the start command. It serves on
// 127.0.0.1 with OkHttp's MockWebServer, keeps what the app posts, and serves the catalogue of
// backoffice-data.json (on the test class path) with real "updates since date", paging and deletes.
package standin.backoffice

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.InetAddress
import java.text.Normalizer
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class BackOfficeServer {

    class User(val userId: Int, var name: String?, var email: String, var password: String?, var phone: String?,
               var isPublic: Boolean, var picture: String?, var trace: String?, val guid: String, val options: JsonArray,
               val loginType: String?)

    /** kind is "Info" or "Agenda". */
    class Comment(val id: Int, val kind: String, val itemId: Int, val userId: Int, val text: String?, val createdOn: String)

    class Rating(val kind: String, val itemId: Int, val userId: Int, val rating: Int, val lastUpdated: String)

    class FeedComment(val userId: Int, val text: String?, val createdOn: String)

    class FeedPost(val id: Int, val userId: Int, var text: String?, var photo: String?, val createdOn: String, val state: Int,
                   val likedBy: MutableSet<Int>, val comments: MutableList<FeedComment>)

    class Logout(val userId: String?, val deviceToken: String?)

    class UserCoords(val id: Int, val userId: Int, val latitude: String, val longitude: String, val createdBy: Int, val createdOn: String)

    private class BadRequest : RuntimeException()

    private val lock = Any()
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: MockWebServer? = null
    /** http://127.0.0.1:<port>/ once started; replaces "{base}" in every answer. */
    private var base = ""

    private val tags = RecordCollection()
    private val subcategories = RecordCollection()
    private val infos = RecordCollection()
    private val agenda = RecordCollection()
    private val points = RecordCollection()
    private val publicity = RecordCollection()

    private val clientUsername: String
    private val clientPassword: String
    private val latestVersion: Int
    private val minimumVersion: Int
    private val storeLink: String?
    private val params: JsonArray
    private val notificationItems: JsonArray
    private val notificationTokens = HashSet<String>()
    private val files360: JsonArray
    private val youtubeChannels = HashMap<String, List<JsonObject>>()

    private val userById = LinkedHashMap<Int, User>()
    private val tokens = LinkedHashSet<String>()
    private val infoLikesByItem = LinkedHashMap<Int, MutableSet<Int>>()
    private val agendaLikesByItem = LinkedHashMap<Int, MutableSet<Int>>()
    private val commentList = ArrayList<Comment>()
    private val ratingList = ArrayList<Rating>()
    private val feedPostList = ArrayList<FeedPost>()
    private val answersByTheme = LinkedHashMap<String, MutableList<JsonObject>>()
    private val deviceTokenUsers = LinkedHashMap<String, Int?>()
    private val logoutList = ArrayList<Logout>()
    private val deliveryReportsByToken = LinkedHashMap<String, MutableList<Int>>()
    private val readReportsByToken = LinkedHashMap<String, MutableList<Int>>()
    private val clicksByAd = LinkedHashMap<Int, Int>()
    private val printsByAd = LinkedHashMap<Int, Int>()
    private val coordsByUser = LinkedHashMap<Int, UserCoords>()
    private val passwordRecoveryList = ArrayList<String>()
    /** Uploaded pictures by file name, served under /files/. */
    private val uploadedFiles = HashMap<String, ByteArray>()
    private val generatedPngs = HashMap<String, ByteArray>()

    private var nextUserId = 1
    private var nextCommentId = 1
    private var nextFeedPostId = 1
    private var nextCoordsId = 1

    init {
        val stream = BackOfficeServer::class.java.getResourceAsStream("/backoffice-data.json")
                ?: throw IllegalStateException("backoffice-data.json is not on the class path")
        val data = InputStreamReader(stream, Charsets.UTF_8).use { JsonParser().parse(it).asJsonObject }
        val loadedAt = System.currentTimeMillis()

        val client = data.getAsJsonObject("client")
        clientUsername = client.get("username").asString
        clientPassword = client.get("password").asString
        val versions = data.getAsJsonObject("versions")
        latestVersion = versions.get("latestVersion").asInt
        minimumVersion = versions.get("minimumVersion").asInt
        storeLink = data.text("storeLink")
        params = data.getAsJsonArray("params")
        files360 = data.getAsJsonArray("files360")

        for (record in data.getAsJsonArray("tags")) tags.put(record.asJsonObject, loadedAt)
        for (record in data.getAsJsonArray("subcategories")) subcategories.put(record.asJsonObject, loadedAt)
        for (record in data.getAsJsonArray("infos")) infos.put(record.asJsonObject, loadedAt)
        for (record in data.getAsJsonArray("agenda")) agenda.put(record.asJsonObject, loadedAt)
        for (record in data.getAsJsonArray("points")) points.put(record.asJsonObject, loadedAt)
        for (record in data.getAsJsonArray("publicity")) publicity.put(record.asJsonObject, loadedAt)

        val notifications = data.getAsJsonObject("notifications")
        notificationItems = notifications.getAsJsonArray("items")
        for (token in notifications.getAsJsonArray("deviceTokens")) notificationTokens.add(token.asString)

        for ((channelId, videos) in data.getAsJsonObject("youtube").entrySet()) {
            // Each channel's videos are sorted newest first by their publishedAt text once, here,
            // and youtubeSearch pages through them in that order. The YouTube Data API's search
            // orders by relevance unless the request's order parameter says otherwise, and this
            // server reads no order parameter.
            youtubeChannels[channelId] = videos.asJsonArray.map { it.asJsonObject }.sortedByDescending { it.get("publishedAt").asString }
        }

        for (element in data.getAsJsonArray("users")) {
            val record = element.asJsonObject
            val user = User(record.get("User_ID").asInt, record.text("Name"), record.get("Email").asString, record.text("Password"),
                    record.text("PHONE"), record.get("IS_PUBLIC").asBoolean, record.text("Picture"), record.text("Trace"),
                    record.get("GUID").asString, record.getAsJsonArray("OPTIONS"), null)
            userById[user.userId] = user
            nextUserId = maxOf(nextUserId, user.userId + 1)
        }

        for (element in data.getAsJsonArray("feed")) {
            val record = element.asJsonObject
            val comments = record.getAsJsonArray("Comments").map {
                val comment = it.asJsonObject
                FeedComment(comment.get("USER_ID").asInt, comment.text("TEXT"), comment.get("CREATED_ON").asString)
            }
            val post = FeedPost(record.get("ID").asInt, record.get("USER_ID").asInt, record.text("TEXT"), record.text("PHOTO"),
                    record.get("CREATED_ON").asString, record.get("STATE").asInt,
                    record.getAsJsonArray("LIKED_BY").map { it.asInt }.toMutableSet(), comments.toMutableList())
            feedPostList.add(post)
            nextFeedPostId = maxOf(nextFeedPostId, post.id + 1)
        }
    }

    /**
     * Starts on 127.0.0.1 at a free port, points the system properties backoffice.url and
     * youtube.url at it, and returns the back office's base URL http://127.0.0.1:<port>/api/.
     */
    fun start(): String {
        val webServer = MockWebServer()
        webServer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        webServer.start(InetAddress.getByName("127.0.0.1"), 0)
        synchronized(lock) {
            server = webServer
            base = "http://127.0.0.1:${webServer.port}/"
        }
        System.setProperty("backoffice.url", base + "api/")
        System.setProperty("youtube.url", base + "youtube/v3/")
        return base + "api/"
    }

    fun shutdown() {
        server?.shutdown()
        server = null
    }

    // Run-time data changes for the tests: each counts as a change at the time of the call.

    fun putInfo(record: JsonObject) = synchronized(lock) { infos.put(record, now()) }
    fun deleteInfo(id: Int): Boolean = synchronized(lock) { infos.delete(id, now()) }
    fun deleteAgendaItem(id: Int): Boolean = synchronized(lock) { agenda.delete(id, now()) }
    fun putInterestPoint(record: JsonObject) = synchronized(lock) { points.put(record, now()) }

    // Recorded state, as copies taken under the lock.

    val users: List<User> get() = synchronized(lock) { userById.values.toList() }
    /** Access tokens this server issued. */
    val issuedTokens: Set<String> get() = synchronized(lock) { tokens.toSet() }
    /** Info id to the ids of the users who like it. */
    val infoLikes: Map<Int, Set<Int>> get() = synchronized(lock) { infoLikesByItem.mapValues { it.value.toSet() } }
    /** Agenda item id to the ids of the users who like it. */
    val agendaLikes: Map<Int, Set<Int>> get() = synchronized(lock) { agendaLikesByItem.mapValues { it.value.toSet() } }
    val comments: List<Comment> get() = synchronized(lock) { commentList.toList() }
    val feedPosts: List<FeedPost> get() = synchronized(lock) { feedPostList.toList() }
    /** Bodies posted to Info/PostInfo (quiz and feedback answers) by the theme query sent. */
    val postedAnswers: Map<String, List<JsonObject>> get() = synchronized(lock) { answersByTheme.mapValues { it.value.toList() } }
    /** Device (push) tokens posted, each with the id of the user it is linked to, or null. */
    val deviceTokens: Map<String, Int?> get() = synchronized(lock) { LinkedHashMap(deviceTokenUsers) }
    val logouts: List<Logout> get() = synchronized(lock) { logoutList.toList() }
    /** Notification ids reported delivered, by device token ("" when none was sent). */
    val deliveryReports: Map<String, List<Int>> get() = synchronized(lock) { deliveryReportsByToken.mapValues { it.value.toList() } }
    /** Notification ids reported read, by device token ("" when none was sent). */
    val readReports: Map<String, List<Int>> get() = synchronized(lock) { readReportsByToken.mapValues { it.value.toList() } }
    /** Summed CLICKS by ad id. */
    val adClicks: Map<Int, Int> get() = synchronized(lock) { LinkedHashMap(clicksByAd) }
    /** Summed PRINTS by ad id. */
    val adPrints: Map<Int, Int> get() = synchronized(lock) { LinkedHashMap(printsByAd) }
    /** Emails a password recovery was asked for. */
    val passwordRecoveries: List<String> get() = synchronized(lock) { passwordRecoveryList.toList() }

    private fun now(): Long = System.currentTimeMillis()

    private fun answer(request: RecordedRequest): MockResponse {
        synchronized(lock) {
            try {
                return route(request)
            } catch (e: BadRequest) {
                return status(400, "Bad Request")
            } catch (e: NumberFormatException) {
                return status(400, "Bad Request")
            } catch (e: IllegalStateException) {
                return status(400, "Bad Request")
            } catch (e: UnsupportedOperationException) {
                return status(400, "Bad Request")
            } catch (e: JsonParseException) {
                return status(400, "Bad Request")
            } catch (e: Exception) {
                e.printStackTrace()
                return status(500, "Internal Server Error")
            }
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = HttpUrl.parse("http://127.0.0.1" + request.path) ?: return notFound()
        val path = url.encodedPath()
        val method = request.method

        if (path.startsWith("/files/") && method == "GET") return file(path.removePrefix("/files/"))
        if (path == "/youtube/v3/search" && method == "GET") return youtubeSearch(url)
        if (!path.startsWith("/api/")) return notFound()

        val endpoint = path.removePrefix("/api/")
        if (endpoint != "security/token") {
            val token = (request.getHeader("Authorization") ?: "").removePrefix("Bearer").trim()
            if (token.isNotEmpty() && token !in tokens) return status(401, "Unauthorized")
        }
        val body = request.body.clone().readUtf8()

        return when ("$method $endpoint") {
            "POST security/token" -> token(body)
            "GET User/GetUpdatePriority/29" -> updatePriority(url)
            "GET User/GetStoreLink/29" -> storeLink(url)

            "POST User/Register2" -> register(jsonBody(body))
            "POST User/Login" -> login(jsonBody(body))
            "GET User/GetUser/29" -> getUser(request.getHeader("user_hash"), url)
            "POST User/UpdateUser/29" -> updateUser(url, jsonBody(body))
            "POST User/UpdateUserPicture" -> updateUserPicture(jsonBody(body))
            "PUT User/Logout/29" -> logout(url)
            "DELETE User/DeleteUser/29" -> deleteUser(url)
            "POST User/RecoverPassword/29" -> recoverPassword(url)
            "GET User/GetAllUsers/29" -> allUsers()
            "GET User/GetLikesByUser/29" -> likesByUser(url)
            "GET Agenda/GetLikesByUser/29" -> json(idArray(agendaLikesByItem, userIdQuery(url)))
            "GET Info/GetLikesByUser/29" -> json(idArray(infoLikesByItem, userIdQuery(url)))

            "GET Info/GetUpdatesAndDeletes/29" -> {
                val theme = required(url, "theme")
                updates(infos, url) { stripAccents(it.text("CATEGORY") ?: "") == theme }
            }
            "GET Info/GetUpdatesAndDeletesHighlights/29" -> {
                val tag = url.queryParameter("tag")
                updates(infos, url) { it.text("HIGHLIGHTED") == "1" && (tag == null || hasTag(it, tag)) }
            }
            "GET Info/GetUpdatesAndDeletesSubcategories/29" -> {
                val theme = required(url, "theme")
                updates(subcategories, url) { stripAccents(it.text("CATEGORY") ?: "") == theme }
            }
            "GET Tag/GetUpdatesAndDeletes/29" -> json(tags.updatesAndDeletes(since(url), now(), 0, null) { true })
            "GET Agenda/GetUpdatesAndDeletes/29" -> updates(agenda, url) { true }
            "GET InterestPoint/GetUpdatesAndDeletes/29" -> updates(points, url) { true }
            "GET Publicity/GetUpdatesAndDeletes/29" -> updates(publicity, url) { true }

            "GET Info/GetInfoById/29" -> infos.get(requiredInt(url, "info_id"))?.let { json(it) } ?: notFound()
            "GET Agenda/GetAgendaById/29" -> agenda.get(requiredInt(url, "agenda_id"))?.let { json(it) } ?: notFound()
            "GET Info/GetInfoByOption/29" -> infoByOption(url)

            "POST Info/PostLike" -> like(infos, infoLikesByItem, jsonBody(body), true)
            "POST Info/PostDislike" -> like(infos, infoLikesByItem, jsonBody(body), false)
            "POST Agenda/PostLike" -> like(agenda, agendaLikesByItem, jsonBody(body), true)
            "POST Agenda/PostDislike" -> like(agenda, agendaLikesByItem, jsonBody(body), false)

            "GET Info/GetComments/29" -> commentsOf("Info", requiredInt(url, "info_id"))
            "GET Agenda/GetComments/29" -> commentsOf("Agenda", requiredInt(url, "agenda_id"))
            "POST Info/PostComment" -> postComment("Info", infos, jsonBody(body))
            "POST Agenda/PostComment" -> postComment("Agenda", agenda, jsonBody(body))
            "DELETE Info/DeleteComment/29" -> deleteComment("Info", url)
            "DELETE Agenda/DeleteComment/29" -> deleteComment("Agenda", url)

            "GET Info/GetRatings/29" -> ratingsOf("Info", requiredInt(url, "id"))
            "GET Agenda/GetRatings/29" -> ratingsOf("Agenda", requiredInt(url, "id"))
            "POST Info/PostRating" -> postRating("Info", infos, jsonBody(body))
            "POST Agenda/PostRating" -> postRating("Agenda", agenda, jsonBody(body))
            "GET Info/GetReport/29" -> report("Info", infos, requiredInt(url, "id"))
            "GET Agenda/GetReport/29" -> report("Agenda", agenda, requiredInt(url, "id"))

            "POST Info/PostInfo/29" -> {
                answersByTheme.getOrPut(required(url, "theme")) { ArrayList() }.add(jsonBody(body))
                ok()
            }

            "GET Feed/GetFeedPosts/29" -> feed(url, null)
            "GET Feed/GetFeedPostsFromUser/29" -> feed(url, userIdQuery(url) ?: -1)
            "POST Feed/PostFeedPost/29" -> postFeedPost(jsonBody(body))
            "POST Feed/EditFeedPost/29" -> editFeedPost(url, jsonBody(body))
            "GET Feed/DeleteFeedPost" -> deleteFeedPost(url)
            "POST Feed/PostFeedLike" -> likeFeedPost(url, true)
            "POST Feed/PostFeedDislike" -> likeFeedPost(url, false)
            "POST Feed/PostFeedComment" -> commentFeedPost(url, jsonBody(body))

            "POST Publicity/PostClicksAndImpressions" -> clicksAndImpressions(jsonBody(body))

            "POST Token/PostTokenV2" -> {
                val tokenBody = jsonBody(body)
                deviceTokenUsers[tokenBody.text("TOKEN") ?: throw BadRequest()] = tokenBody.number("USER_ID")
                ok()
            }
            "POST Notifications/DeliveryReport/29" -> notificationReport(deliveryReportsByToken, jsonBody(body))
            "POST Notifications/ReadReport/29" -> notificationReport(readReportsByToken, jsonBody(body))
            "GET Notifications/NotificationHistory/29" -> {
                val deviceToken = required(url, "device_token")
                json(if (deviceToken in deviceTokenUsers || deviceToken in notificationTokens) notificationItems else JsonArray())
            }

            "GET Parameter/GetParamsByEvent/29" -> json(params)
            "GET File/GetFilesByCategory/29" -> filesByCategory(required(url, "category"))
            "GET Trace/GetUsersCoords/29" -> usersCoords()
            "POST Trace/PostUserCoords/29" -> postUserCoords(url)

            else -> notFound()
        }
    }

    // Tokens and versions

    private fun token(body: String): MockResponse {
        val form = HttpUrl.parse("http://127.0.0.1/?$body") ?: throw BadRequest()
        if (form.queryParameter("grant_type") != "password" || form.queryParameter("username") != clientUsername
                || form.queryParameter("password") != clientPassword) {
            return status(400, "Bad Request")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens.add(token)
        val answer = JsonObject()
        answer.addProperty("access_token", token)
        answer.addProperty("expires_in", 1800)
        return json(answer)
    }

    private fun updatePriority(url: HttpUrl): MockResponse {
        val version = requiredInt(url, "version")
        val priority = if (version >= latestVersion) 0 else if (version >= minimumVersion) 1 else 2
        return json(JsonPrimitive(priority))
    }

    private fun storeLink(url: HttpUrl): MockResponse {
        val answer = JsonObject()
        if (url.queryParameter("platform") == "android") answer.addProperty("android_link", storeLink)
        return json(answer)
    }

    // Users

    private fun userJson(user: User, withGuid: Boolean): JsonObject {
        val json = JsonObject()
        json.addProperty("User_ID", user.userId)
        json.addProperty("Name", user.name)
        json.addProperty("IS_PUBLIC", user.isPublic)
        json.addProperty("PHONE", user.phone)
        json.addProperty("Email", user.email)
        json.addProperty("Picture", user.picture)
        json.addProperty("Trace", user.trace)
        json.add("OPTIONS", user.options)
        if (withGuid) json.addProperty("GUID", user.guid)
        return json
    }

    private fun userByEmail(email: String): User? = userById.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun addUser(name: String?, email: String, password: String?, picture: String?, loginType: String?): User {
        val user = User(nextUserId++, name, email, password, null, true, picture, "0", UUID.randomUUID().toString(), JsonArray(), loginType)
        userById[user.userId] = user
        return user
    }

    private fun register(body: JsonObject): MockResponse {
        val email = body.text("Email") ?: throw BadRequest()
        if (userByEmail(email) != null) return status(409, "Conflict")
        val user = addUser(body.text("Name"), email, body.text("Password"), body.text("Picture"), body.text("Login_Type"))
        body.text("Device_Token")?.let { deviceTokenUsers[it] = user.userId }
        return json(userJson(user, true))
    }

    /** A body with a login_type other than "custom" is a social login (1 = Facebook): no password. */
    private fun login(body: JsonObject): MockResponse {
        val email = body.text("email") ?: throw BadRequest()
        val loginType = body.text("login_type")
        if (loginType != null && loginType != "custom") {
            val user = userByEmail(email) ?: addUser(body.text("name"), email, null, body.text("picture"), loginType)
            return json(userJson(user, true))
        }
        val user = userByEmail(email) ?: return status(404, "User not found")
        if (user.password == null || user.password != body.text("password")) return status(403, "Forbidden")
        return json(userJson(user, true))
    }

    /** The user_hash header is the user's GUID; a user_id other than -1 must be that user's. */
    private fun getUser(hash: String?, url: HttpUrl): MockResponse {
        val id = userIdQuery(url)
        val user = userById.values.firstOrNull { it.guid == hash && (id == null || id == -1 || it.userId == id) }
                ?: return status(404, "User not found")
        return json(userJson(user, true))
    }

    private fun updateUser(url: HttpUrl, body: JsonObject): MockResponse {
        val user = userById[requiredInt(url, "user_id")] ?: return status(404, "User not found")
        val email = body.text("Email")
        if (email != null && !email.equals(user.email, ignoreCase = true) && userByEmail(email) != null) return status(409, "Conflict")
        if (body.has("Name")) user.name = body.text("Name")
        if (email != null) user.email = email
        if (body.has("PHONE")) user.phone = body.text("PHONE")
        if (body.has("IS_PUBLIC")) user.isPublic = truthy(body.get("IS_PUBLIC"))
        if (body.has("TRACED")) user.trace = body.text("TRACED")
        return json(userJson(user, true))
    }

    private fun updateUserPicture(body: JsonObject): MockResponse {
        val user = userById[body.number("USER_ID") ?: throw BadRequest()] ?: return status(404, "User not found")
        val bytes = decodeBase64(body.text("PICTURE") ?: throw BadRequest())
        val name = "user_${user.userId}.jpg"
        uploadedFiles[name] = bytes
        val picture = "{base}files/$name"
        user.picture = picture
        return json(JsonPrimitive(picture))
    }

    private fun logout(url: HttpUrl): MockResponse {
        val deviceToken = url.queryParameter("token")
        logoutList.add(Logout(url.queryParameter("user_id"), deviceToken))
        if (deviceToken != null && deviceToken in deviceTokenUsers) deviceTokenUsers[deviceToken] = null
        return ok()
    }

    private fun deleteUser(url: HttpUrl): MockResponse {
        userById.remove(requiredInt(url, "user_id")) ?: return status(404, "User not found")
        return ok()
    }

    private fun recoverPassword(url: HttpUrl): MockResponse {
        val email = required(url, "email")
        if (userByEmail(email) == null) return status(404, "User not found")
        passwordRecoveryList.add(email)
        return ok()
    }

    /** Every user, public or not, with IS_PUBLIC as stored; the GUID (the user's login hash) is left out. */
    private fun allUsers(): MockResponse {
        val array = JsonArray()
        for (user in userById.values) array.add(userJson(user, false))
        return json(array)
    }

    private fun likesByUser(url: HttpUrl): MockResponse {
        val userId = userIdQuery(url)
        val answer = JsonObject()
        answer.add("AGENDAS", idArray(agendaLikesByItem, userId))
        answer.add("INFOS", idArray(infoLikesByItem, userId))
        return json(answer)
    }

    private fun idArray(likes: Map<Int, Set<Int>>, userId: Int?): JsonArray {
        val array = JsonArray()
        for ((itemId, likers) in likes) {
            if (userId in likers) array.add(itemId)
        }
        return array
    }

    // Catalogue

    private fun updates(collection: RecordCollection, url: HttpUrl, matches: (JsonObject) -> Boolean): MockResponse {
        val page = intQuery(url, "page") ?: 0
        val records = intQuery(url, "records")
        if (page < 0 || (records != null && records <= 0)) throw BadRequest()
        return json(collection.updatesAndDeletes(since(url), now(), page, records, matches))
    }

    private fun since(url: HttpUrl): Long = Dates.parseServerDate(required(url, "date")) ?: throw BadRequest()

    /** The tag is a tag ID or a tag NAME; the info must list that tag in TAGS_many. */
    private fun hasTag(info: JsonObject, tag: String): Boolean {
        val tagId = tag.toIntOrNull() ?: tags.records().firstOrNull { it.text("NAME") == tag }?.get("ID")?.asInt ?: return false
        val tagsMany = info.getAsJsonArray("TAGS_many") ?: return false
        return tagsMany.any { it.asJsonObject.number("ID") == tagId }
    }

    private fun infoByOption(url: HttpUrl): MockResponse {
        val theme = required(url, "theme")
        val name = required(url, "name")
        val value = required(url, "value")
        val array = JsonArray()
        for (info in infos.records()) {
            if (stripAccents(info.text("CATEGORY") ?: "") != theme) continue
            val options = info.getAsJsonArray("OPTIONS") ?: continue
            if (options.any { it.asJsonObject.text("NAME") == name && it.asJsonObject.text("VALUE") == value }) array.add(info)
        }
        return json(array)
    }

    private fun filesByCategory(category: String): MockResponse {
        val array = JsonArray()
        for (element in files360) {
            val file = element.asJsonObject
            if (file.text("category") == category) {
                val item = JsonObject()
                item.add("ID", file.get("ID"))
                item.add("SOURCE_LINK", file.get("SOURCE_LINK"))
                array.add(item)
            }
        }
        return json(array)
    }

    // Likes, comments, ratings and reports per item

    /** Body keys as BackOffice sends them: user_id and info_id (also for agenda items). Answers the new count. */
    private fun like(collection: RecordCollection, likes: MutableMap<Int, MutableSet<Int>>, body: JsonObject, liked: Boolean): MockResponse {
        val userId = body.number("user_id") ?: throw BadRequest()
        val itemId = body.number("info_id") ?: throw BadRequest()
        val item = collection.get(itemId) ?: return notFound()
        if (userId !in userById) return status(404, "User not found")
        val likers = likes.getOrPut(itemId) { LinkedHashSet() }
        val changed = if (liked) likers.add(userId) else likers.remove(userId)
        if (changed) {
            val count = (item.number("LIKES") ?: 0) + if (liked) 1 else -1
            item.addProperty("LIKES", maxOf(0, count))
            collection.touch(itemId, now())
        }
        return json(JsonPrimitive(item.number("LIKES") ?: 0))
    }

    private fun commentsOf(kind: String, itemId: Int): MockResponse {
        val array = JsonArray()
        for (comment in commentList) {
            if (comment.kind != kind || comment.itemId != itemId) continue
            val user = userById[comment.userId]
            val json = JsonObject()
            json.addProperty("ID", comment.id)
            json.addProperty("COMMENT", comment.text)
            json.addProperty("CREATED_ON", comment.createdOn)
            json.addProperty("APPROVED", true)
            json.addProperty("USER_NAME", user?.name)
            json.addProperty("USER_IMAGE", user?.picture)
            json.addProperty("USER_ID", comment.userId)
            json.addProperty("ITEM_ID", comment.itemId)
            array.add(json)
        }
        return json(array)
    }

    /** Answers the new comment's id. */
    private fun postComment(kind: String, collection: RecordCollection, body: JsonObject): MockResponse {
        val userId = body.number("USER_ID") ?: throw BadRequest()
        val itemId = body.number("ITEM_ID") ?: throw BadRequest()
        if (collection.get(itemId) == null) return notFound()
        if (userId !in userById) return status(404, "User not found")
        val comment = Comment(nextCommentId++, kind, itemId, userId, body.text("COMMENT"), Dates.formatItemDate(now()))
        commentList.add(comment)
        return json(JsonPrimitive(comment.id))
    }

    /** Only the author deletes a comment; answers the deleted comment's id. */
    private fun deleteComment(kind: String, url: HttpUrl): MockResponse {
        val commentId = requiredInt(url, "comment_id")
        val comment = commentList.firstOrNull { it.kind == kind && it.id == commentId } ?: return notFound()
        if (comment.userId != requiredInt(url, "user_id")) return status(403, "Forbidden")
        commentList.remove(comment)
        return json(JsonPrimitive(comment.id))
    }

    private fun ratingsOf(kind: String, itemId: Int): MockResponse {
        val array = JsonArray()
        for (rating in ratingList) {
            if (rating.kind != kind || rating.itemId != itemId) continue
            val user = userById[rating.userId]
            val json = JsonObject()
            json.addProperty("USER_NAME", user?.name)
            json.addProperty("USER_IMAGE", user?.picture)
            json.addProperty("USER_ID", rating.userId)
            json.addProperty("ITEM_ID", rating.itemId)
            json.addProperty("RATING", rating.rating)
            json.addProperty("LAST_UPDATED", rating.lastUpdated)
            array.add(json)
        }
        return json(array)
    }

    /** One rating per user and item (a new one replaces the old); answers the item's new average rating, rounded. */
    private fun postRating(kind: String, collection: RecordCollection, body: JsonObject): MockResponse {
        val userId = body.number("USER_ID") ?: throw BadRequest()
        val itemId = body.number("ITEM_ID") ?: throw BadRequest()
        val value = body.number("RATING") ?: throw BadRequest()
        if (collection.get(itemId) == null) return notFound()
        if (userId !in userById) return status(404, "User not found")
        ratingList.removeAll { it.kind == kind && it.itemId == itemId && it.userId == userId }
        ratingList.add(Rating(kind, itemId, userId, value, Dates.formatItemDate(now())))
        return json(JsonPrimitive(Math.round(averageRating(kind, itemId)).toInt()))
    }

    private fun averageRating(kind: String, itemId: Int): Double {
        val values = ratingList.filter { it.kind == kind && it.itemId == itemId }.map { it.rating }
        return if (values.isEmpty()) 0.0 else values.average()
    }

    private fun report(kind: String, collection: RecordCollection, itemId: Int): MockResponse {
        val item = collection.get(itemId) ?: return notFound()
        val json = JsonObject()
        json.addProperty("ITEM_ID", itemId)
        json.addProperty("TOTAL_COMMENTS", commentList.count { it.kind == kind && it.itemId == itemId })
        json.addProperty("TOTAL_LIKES", item.number("LIKES") ?: 0)
        json.addProperty("AVERAGE_RATING", averageRating(kind, itemId))
        return json(json)
    }

    // Feed

    private fun feedPostJson(post: FeedPost, askingUserId: Int?): JsonObject {
        val author = userById[post.userId]
        val json = JsonObject()
        json.addProperty("ID", post.id)
        json.addProperty("USER_ID", post.userId)
        json.addProperty("TEXT", post.text)
        json.addProperty("PHOTO", post.photo)
        json.addProperty("USER_NAME", author?.name)
        json.addProperty("USER_PICTURE", author?.picture)
        json.addProperty("LIKES", post.likedBy.size)
        val comments = JsonArray()
        for (comment in post.comments) {
            val commenter = userById[comment.userId]
            val commentJson = JsonObject()
            commentJson.addProperty("USER_ID", comment.userId)
            commentJson.addProperty("USER_NAME", commenter?.name)
            commentJson.addProperty("USER_PHOTO", commenter?.picture)
            commentJson.addProperty("TEXT", comment.text)
            commentJson.addProperty("CREATED_ON", comment.createdOn)
            comments.add(commentJson)
        }
        json.add("Comments", comments)
        json.addProperty("STATE", post.state)
        json.addProperty("LIKED", askingUserId != null && askingUserId in post.likedBy)
        json.addProperty("CREATED_ON", post.createdOn)
        return json
    }

    /** Newest first, paged by page and records; authorId keeps only that user's posts. */
    private fun feed(url: HttpUrl, authorId: Int?): MockResponse {
        val askingUserId = userIdQuery(url)
        val page = intQuery(url, "page") ?: 0
        val records = intQuery(url, "records")
        if (page < 0 || (records != null && records <= 0)) throw BadRequest()
        val posts = feedPostList
                .filter { authorId == null || it.userId == authorId }
                .sortedWith(compareBy<FeedPost>({ it.createdOn }, { it.id }).reversed())
        val pagePosts = if (records == null) posts else posts.drop(page * records).take(records)
        val array = JsonArray()
        for (post in pagePosts) array.add(feedPostJson(post, askingUserId))
        return json(array)
    }

    /** A photo that is not a link is taken as Base64 image bytes and served at /files/feed_<id>.jpg. */
    private fun feedPhoto(postId: Int, photo: String?): String? {
        if (photo.isNullOrEmpty() || photo.startsWith("http://") || photo.startsWith("https://")) return photo
        val name = "feed_$postId.jpg"
        uploadedFiles[name] = decodeBase64(photo)
        return "{base}files/$name"
    }

    private fun postFeedPost(body: JsonObject): MockResponse {
        val userId = body.number("user_id") ?: throw BadRequest()
        if (userId !in userById) return status(404, "User not found")
        val id = nextFeedPostId++
        feedPostList.add(FeedPost(id, userId, body.text("text"), feedPhoto(id, body.text("photo")), Dates.formatItemDate(now()), 1,
                LinkedHashSet(), ArrayList()))
        val answer = JsonObject()
        answer.addProperty("ID", id)
        return json(answer)
    }

    private fun editFeedPost(url: HttpUrl, body: JsonObject): MockResponse {
        val post = feedPostList.firstOrNull { it.id == requiredInt(url, "post_id") } ?: return notFound()
        if (post.userId != requiredInt(url, "user_id")) return status(403, "Forbidden")
        if (body.has("text")) post.text = body.text("text")
        if (body.has("photo")) post.photo = feedPhoto(post.id, body.text("photo"))
        return ok()
    }

    private fun deleteFeedPost(url: HttpUrl): MockResponse {
        val post = feedPostList.firstOrNull { it.id == requiredInt(url, "post_id") } ?: return notFound()
        if (post.userId != requiredInt(url, "user_id")) return status(403, "Forbidden")
        feedPostList.remove(post)
        return ok()
    }

    private fun likeFeedPost(url: HttpUrl, liked: Boolean): MockResponse {
        val post = feedPostList.firstOrNull { it.id == requiredInt(url, "post_id") } ?: return notFound()
        val userId = requiredInt(url, "user_id")
        if (userId !in userById) return status(404, "User not found")
        if (liked) post.likedBy.add(userId) else post.likedBy.remove(userId)
        return ok()
    }

    private fun commentFeedPost(url: HttpUrl, body: JsonObject): MockResponse {
        val post = feedPostList.firstOrNull { it.id == requiredInt(url, "post_id") } ?: return notFound()
        val userId = body.number("user_id") ?: throw BadRequest()
        if (userId !in userById) return status(404, "User not found")
        post.comments.add(FeedComment(userId, body.text("text"), Dates.formatItemDate(now())))
        return ok()
    }

    // Publicity, notifications, coordinates

    private fun clicksAndImpressions(body: JsonObject): MockResponse {
        for (element in body.getAsJsonArray("ADS") ?: throw BadRequest()) {
            val ad = element.asJsonObject
            val id = ad.number("ID") ?: throw BadRequest()
            clicksByAd[id] = (clicksByAd[id] ?: 0) + (ad.number("CLICKS") ?: 0)
            printsByAd[id] = (printsByAd[id] ?: 0) + (ad.number("PRINTS") ?: 0)
        }
        return ok()
    }

    private fun notificationReport(reports: MutableMap<String, MutableList<Int>>, body: JsonObject): MockResponse {
        val ids = reports.getOrPut(body.text("DeviceToken") ?: "") { ArrayList() }
        for (id in body.getAsJsonArray("Notifications") ?: throw BadRequest()) ids.add(id.asInt)
        return ok()
    }

    private fun usersCoords(): MockResponse {
        val array = JsonArray()
        for (coords in coordsByUser.values) {
            val json = JsonObject()
            json.addProperty("ID", coords.id)
            json.addProperty("USER_ID", coords.userId)
            json.addProperty("LATITUDE", coords.latitude)
            json.addProperty("LONGITUDE", coords.longitude)
            json.addProperty("CREATED_BY", coords.createdBy)
            json.addProperty("CREATED_ON", coords.createdOn)
            array.add(json)
        }
        return json(array)
    }

    private fun postUserCoords(url: HttpUrl): MockResponse {
        val userId = requiredInt(url, "user_id")
        coordsByUser[userId] = UserCoords(nextCoordsId++, userId, required(url, "latitude"), required(url, "longitude"),
                intQuery(url, "created_by") ?: userId, Dates.formatItemDate(now()))
        return ok()
    }

    // YouTube Data API search and files

    private fun youtubeSearch(url: HttpUrl): MockResponse {
        // Only channelId, maxResults and pageToken are read, so q, type, order and key change
        // nothing here, whereas the YouTube Data API refuses a request without an API key or OAuth
        // token. A channel missing from the data gives an empty items array.
        val videos = youtubeChannels[url.queryParameter("channelId")] ?: emptyList()
        val maxResults = intQuery(url, "maxResults") ?: 5
        val pageToken = url.queryParameter("pageToken")
        // A page token here is "pagina" followed by the index of the first video to serve, e.g.
        // "pagina5" for the second page of five, where the YouTube Data API hands out opaque
        // tokens. A token whose rest is not a number is answered 400.
        val start = if (pageToken == null) 0 else pageToken.removePrefix("pagina").toIntOrNull() ?: throw BadRequest()
        // Here any positive maxResults is served and 0 is a 400, whereas the YouTube Data API
        // accepts only 0 to 50.
        if (maxResults <= 0 || start < 0) throw BadRequest()

        val items = JsonArray()
        for (video in videos.drop(start).take(maxResults)) {
            val videoId = video.get("videoId").asString
            val id = JsonObject()
            id.addProperty("kind", "youtube#video")
            id.addProperty("videoId", videoId)
            val thumbnail = JsonObject()
            // The thumbnail points at this server's /files/, where file() answers with a
            // solid-colour PNG made from the name, not an image of the video as YouTube serves.
            thumbnail.addProperty("url", "{base}files/youtube_$videoId.png")
            val thumbnails = JsonObject()
            thumbnails.add("default", thumbnail)
            val snippet = JsonObject()
            snippet.addProperty("title", video.get("title").asString)
            snippet.addProperty("publishedAt", video.get("publishedAt").asString)
            snippet.add("thumbnails", thumbnails)
            // Each item holds only id and snippet (title, publishedAt and a default thumbnail).
            // The YouTube Data API's items also carry kind and etag, and their snippet also
            // carries the channel, the description and medium and high thumbnails.
            val item = JsonObject()
            item.add("id", id)
            item.add("snippet", snippet)
            items.add(item)
        }
        // The answer holds items and, when more videos follow, nextPageToken, without the kind,
        // etag and pageInfo of the YouTube Data API's search response.
        val answer = JsonObject()
        answer.add("items", items)
        // Take 12 videos and maxResults 5. Start 0 gives pagina5 and start 5 gives pagina10. Start
        // 10 serves the last 2 with no token, since 10 + 5 < 12 is false.
        if (start + maxResults < videos.size) answer.addProperty("nextPageToken", "pagina${start + maxResults}")
        return json(answer)
    }

    /** Uploaded pictures as stored; any other <name>.png as a small solid-colour PNG made from its name. */
    private fun file(name: String): MockResponse {
        val uploaded = uploadedFiles[name]
        if (uploaded != null) return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(uploaded))
        if (!name.endsWith(".png") || name.contains('/')) return notFound()
        val png = generatedPngs.getOrPut(name) { solidColourPng(name) }
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    private fun solidColourPng(name: String): ByteArray {
        val hue = (name.hashCode() and 0xffff) / 65535f
        val rgb = java.awt.Color.HSBtoRGB(hue, 0.55f, 0.85f)
        val image = BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) {
            for (y in 0 until image.height) image.setRGB(x, y, rgb)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    // Helpers

    private fun json(element: JsonElement): MockResponse =
            MockResponse().setStatus("HTTP/1.1 200 OK")
                    .setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(gson.toJson(element).replace("{base}", base))

    private fun ok(): MockResponse = MockResponse().setStatus("HTTP/1.1 200 OK")

    private fun notFound(): MockResponse = status(404, "Not Found")

    /** The reason phrase is what the app shows (lower-cased), so each error sends its own. */
    private fun status(code: Int, reason: String): MockResponse {
        val body = JsonObject()
        body.addProperty("Message", reason)
        return MockResponse().setStatus("HTTP/1.1 $code $reason")
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString())
    }

    private fun jsonBody(body: String): JsonObject {
        val element = JsonParser().parse(body)
        if (!element.isJsonObject) throw BadRequest()
        return element.asJsonObject
    }

    private fun required(url: HttpUrl, name: String): String = url.queryParameter(name) ?: throw BadRequest()

    private fun intQuery(url: HttpUrl, name: String): Int? = url.queryParameter(name)?.let { it.toIntOrNull() ?: throw BadRequest() }

    private fun requiredInt(url: HttpUrl, name: String): Int = intQuery(url, name) ?: throw BadRequest()

    /** user_id as a number; absent or "null" counts as no user. */
    private fun userIdQuery(url: HttpUrl): Int? {
        val text = url.queryParameter("user_id")
        return if (text == null || text == "null") null else text.toIntOrNull() ?: throw BadRequest()
    }

    private fun truthy(element: JsonElement): Boolean {
        if (element.isJsonNull) return false
        val primitive = element.asJsonPrimitive
        return when {
            primitive.isBoolean -> primitive.asBoolean
            primitive.isNumber -> primitive.asInt != 0
            else -> primitive.asString == "1" || primitive.asString.equals("true", ignoreCase = true)
        }
    }

    private fun decodeBase64(text: String): ByteArray =
            try {
                Base64.getMimeDecoder().decode(text)
            } catch (e: IllegalArgumentException) {
                throw BadRequest()
            }

    private fun stripAccents(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
}

private fun JsonObject.text(key: String): String? {
    val element = get(key)
    return if (element == null || element.isJsonNull) null else element.asString
}

private fun JsonObject.number(key: String): Int? {
    val element = get(key)
    return if (element == null || element.isJsonNull) null else element.asInt
}

/** The server's dates: "date" in answers, and the times of things posted. */
internal object Dates {

    /** Answers' "date", e.g. 2026-12-17T17:37:56.123Z. */
    fun formatServerDate(millis: Long): String = utcFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Date(millis))

    /** Items' own times (CREATED_ON and the like), as the app parses them. */
    fun formatItemDate(millis: Long): String = utcFormat("yyyy-MM-dd'T'HH:mm:ss").format(Date(millis))

    /** Takes the form the server answers and the app's default, with or without milliseconds and zone letter; UTC. */
    fun parseServerDate(text: String): Long? {
        for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss")) {
            val position = ParsePosition(0)
            val date = utcFormat(pattern).parse(text, position)
            if (date != null && position.index == text.length) return date.time
        }
        return null
    }

    private fun utcFormat(pattern: String): SimpleDateFormat {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        format.isLenient = false
        return format
    }
}
