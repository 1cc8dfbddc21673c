package pt.aldalor.backend

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import pt.aldalor.backend.services.APIInterface

class BackOfficeUserTest : BackOfficeStandInTest() {

    private fun json(vararg pairs: Pair<String, String>): JsonObject {
        val json = JsonObject()
        for ((key, value) in pairs) json.addProperty(key, value)
        return json
    }

    @Test
    fun accountFromRegisterToDelete() {
        val email = "ana.costa@correio.example"
        val user = json("Name" to "Ana Costa", "Email" to email, "Password" to "Chave789", "Login_Type" to "custom")
        assertNull(call { backOffice.registerUser(it, user) })
        val id = preferences.getInt("UserId", -1)
        assertEquals("conflict", call { backOffice.registerUser(it, user) })
        assertEquals("forbidden", call { backOffice.loginUser(it, json("email" to email, "password" to "Errada1")) })
        preferences.edit().putInt("UserId", -1).commit()
        assertNull(call { backOffice.loginUser(it, json("email" to email, "password" to "Chave789")) })
        assertEquals(id, preferences.getInt("UserId", -1))

        assertNull(call { backOffice.getUser(it, preferences.getString("GUID", null)!!) })
        assertEquals(email, preferences.getString("Email", null))
        assertNull(call { backOffice.updateUser(json("Name" to "Ana Sousa Costa", "PHONE" to "+351 914 000 000"), it) })
        assertEquals("Ana Sousa Costa", preferences.getString("Username", null))
        assertNull(call { backOffice.updateUserPhoto(it, "aW1hZ2Vt") })
        assertTrue(preferences.getString("ProfilePicture", null)!!.endsWith("/files/user_$id.jpg"))

        assertNull(call { backOffice.logoutUser(it) })
        assertEquals("$id", server.logouts.last().userId)
        assertNull(call { backOffice.deleteUser(it) })
        assertTrue(server.users.none { it.userId == id })
        assertEquals("user not found", call { backOffice.postForgotPassword(email, it) })
        assertNull(call { backOffice.postForgotPassword("maria.oliveira@correio.example", it) })
    }

    @Test
    fun likesAndReports() {
        assertNull(call { backOffice.getInfoByID(1003, it) })
        assertNull(call { backOffice.getCalendarByID(6004, it) })
        val info = database.infoDao.queryForId(1003)
        val agendaItem = database.calendarDao.queryForId(6004)
        val infoLikes = call { backOffice.postItemLike(it, 2, info) } as Int
        val agendaLikes = call { backOffice.postAgendaLike(it, 2, agendaItem) } as Int
        assertEquals(setOf(2), server.infoLikes[1003])
        assertEquals(infoLikes, (call { backOffice.getInfoReport(it, 1003) } as APIInterface.Report).totalLikes)
        assertEquals(agendaLikes, (call { backOffice.getCalendarReport(it, 6004) } as APIInterface.Report).totalLikes)

        assertNull(call { backOffice.loginUser(it, json("email" to "joao.pereira@correio.example", "password" to "Privado456")) })
        waitFor { database.userLikesDao.queryForFieldValues(mapOf("type" to "Info", "itemId" to 1003)).size == 1 }
        assertEquals(1, database.userLikesDao.queryForFieldValues(mapOf("type" to "Calendar", "itemId" to 6004)).size)

        assertEquals(infoLikes - 1, call { backOffice.postItemDislike(it, 2, info) })
        assertEquals(agendaLikes - 1, call { backOffice.postAgendaDislike(it, 2, agendaItem) })
        assertTrue(server.agendaLikes[6004]!!.isEmpty())
    }

    @Test
    fun commentsAndRatings() {
        assertNull(call { backOffice.postInfoComment(it, 1, 1002, "Excelente notícia") })
        val comment = (call { backOffice.getInfoComments(it, 1002) } as List<*>).single() as APIInterface.Comment
        assertEquals("Excelente notícia", comment.text)
        assertEquals("forbidden", call { backOffice.deleteInfoComment(it, comment.commentId, 2) })
        assertNull(call { backOffice.deleteInfoComment(it, comment.commentId, 1) })
        assertTrue((call { backOffice.getInfoComments(it, 1002) } as List<*>).isEmpty())
        assertEquals(4, call { backOffice.postItemRatingInfo(it, 1, 1002, 4) })
        assertEquals(3, call { backOffice.postItemRatingInfo(it, 2, 1002, 2) })
        assertEquals(2, (call { backOffice.getRatingsInfo(it, 1002) } as List<*>).size)

        assertNull(call { backOffice.postCalendarComment(it, 2, 6001, "Lá estarei") })
        val agendaComment = (call { backOffice.getCalendarComments(it, 6001) } as List<*>).single() as APIInterface.Comment
        assertEquals(5, call { backOffice.postItemRatingAgenda(it, 2, 6001, 5) })
        assertEquals(5, ((call { backOffice.getRatingsAgenda(it, 6001) } as List<*>).single() as APIInterface.Rating).rating)
        val report = call { backOffice.getCalendarReport(it, 6001) } as APIInterface.Report
        assertEquals(1, report.totalComments)
        assertEquals(5.0, report.averageRating, 0.0)
        assertNull(call { backOffice.deleteCalendarComment(it, agendaComment.commentId, 2) })
        assertTrue(server.comments.isEmpty())
    }

    @Test
    fun feed() {
        assertEquals(listOf(2, 1), (call { backOffice.getFeedPosts(it, 0, 10) } as List<*>).map { (it as APIInterface.FeedElement).post_id })
        preferences.edit().putInt("UserId", 1).commit()
        val post = (call { backOffice.addNewPost(json("text" to "Olá a todos"), it) } as JsonObject).get("ID").asInt
        assertNull(call { backOffice.editPost(post, 1, json("text" to "Olá a todos!"), it) })
        assertNull(call { backOffice.likePost(post, 1, it) })
        assertNull(call { backOffice.commentPost(post, 2, "Bem-vinda", it) })
        val mine = (call { backOffice.getFeedByUser(it, 0, 10) } as List<*>).associateBy { (it as APIInterface.FeedElement).post_id }
        assertEquals(setOf(post, 1), mine.keys)
        val added = mine[post] as APIInterface.FeedElement
        assertEquals("Olá a todos!", added.text)
        assertEquals("Bem-vinda", added.comments.single().text)
        assertTrue(added.liked)
        assertNull(call { backOffice.dislikePost(post, 1, it) })
        assertTrue(server.feedPosts.first { it.id == post }.likedBy.isEmpty())
        assertNull(call { backOffice.deletePost(post, 1, it) })
        assertTrue(server.feedPosts.none { it.id == post })
    }

    @Test
    fun notifications() {
        backOffice.postNotificationToken("token-ensaio", 1, "Robolectric")
        waitFor { "token-ensaio" in server.deviceTokens }
        preferences.edit().putString("NotificationCode", "token-ensaio").commit()
        val history = call { backOffice.getNotificationHistory(it) } as List<*>
        assertEquals(setOf(1, 2, 3, 4), history.map { (it as APIInterface.NotificationObj).notificationId }.toSet())
        backOffice.postNotificationDeliveryReport(intArrayOf(1, 2))
        backOffice.postNotificationReadReport(intArrayOf(2))
        waitFor { server.deliveryReports["token-ensaio"] == listOf(1, 2) && server.readReports["token-ensaio"] == listOf(2) }
    }
}
