/*
 * Exercises BackOffice request methods against the BackOfficeServer that the base class starts:
 * tokens, the store link, unauthorized replies, refused tokens and connections, lookups by id, and
 * comments with ratings. Each test drives a request through call, which waits for the listener's
 * first answer, then checks the reply, the preferences, the database or the server's recorded
 * state. Tests that need another address build their own BackOffice through backOfficeAt, while
 * App's shared one keeps the server's URL.
 */
package pt.aldalor.backend

import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.suma.App

class BackOfficeCallsTest : BackOfficeStandInTest() {

    /** A BackOffice of its own, built while backoffice.url points at url instead of the stand-in. */
    private fun backOfficeAt(url: String): BackOffice {
        // BackOffice reads the backoffice.url property when it is constructed. The property is
        // therefore swapped only around the constructor and put back at once, so later objects
        // still reach the server.
        val standIn = System.getProperty("backoffice.url")
        System.setProperty("backoffice.url", url)
        val backOffice = BackOffice(App.instance)
        System.setProperty("backoffice.url", standIn)
        return backOffice
    }

    @Test
    fun tokenUpdatePriorityAndStoreLink() {
        // A fresh token request answers 0 and stores MY_TOKEN, which must be one the server
        // issued. A second request answers with that same stored token.
        assertEquals(0, call { backOffice.getToken(it) })
        val token = preferences.getString("MY_TOKEN", null)
        assertTrue(token in server.issuedTokens)
        assertEquals(token, call { backOffice.getToken(it) })
        // getStoreLink takes no listener, so the test polls until STORE_LINK is written.
        backOffice.getStoreLink()
        waitFor { preferences.getString("STORE_LINK", null) == "https://play.google.com/store/apps/details?id=pt.aldalor.suma" }
    }

    @Test
    fun unauthorizedStartsATokenRefresh() {
        // The server rejects this token. With its date at Long.MAX_VALUE, the refresh awaited
        // below has to come from the "unauthorized" reply.
        preferences.edit().putString("MY_TOKEN", "revogado").putLong("MY_TOKEN_DATE", Long.MAX_VALUE).commit()
        assertEquals("unauthorized", call { backOffice.getTags(it) })
        waitFor { preferences.getString("MY_TOKEN", null) in server.issuedTokens }
        // With the refreshed token, the same request succeeds and answers null.
        assertNull(call { backOffice.getTags(it) })
    }

    /** A back office that refuses the token itself: the caller hears it, and no other is asked. */
    @Test
    fun refusedTokenIsAskedForOnce() {
        val refusing = MockWebServer()
        refusing.dispatcher = object : Dispatcher() {
            // Every request, the token request included, gets a 401.
            override fun dispatch(request: RecordedRequest) = MockResponse().setStatus("HTTP/1.1 401 Unauthorized")
        }
        // Port 0 lets the system pick a free port, which is read back through refusing.port.
        refusing.start(InetAddress.getByName("127.0.0.1"), 0)
        val refused = backOfficeAt("http://127.0.0.1:${refusing.port}/api/")
        try {
            assertEquals("unauthorized", call { refused.getToken(it) })
            // About half a second of looper turns and sleeps (25 × 20 ms) gives any retry time to
            // reach the server before the count is checked.
            repeat(25) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(1, refusing.requestCount)
        } finally {
            refusing.shutdown()
        }
    }

    @Test
    fun infoAndCalendarItemById() {
        // Known ids are fetched and stored. Unknown ids 1999 and 6999 also answer null but add
        // nothing, so each table ends with exactly one row.
        assertNull(call { backOffice.getInfoByID(1001, it) })
        assertEquals("Subtitle", database.infoDao.queryForId(1001).optionsStored.first().name)
        assertNull(call { backOffice.getCalendarByID(6002, it) })
        assertTrue(database.calendarDao.queryForId(6002).beginTimeInMillis > 0)
        assertNull(call { backOffice.getInfoByID(1999, it) })
        assertNull(call { backOffice.getCalendarByID(6999, it) })
        assertEquals(1L, database.infoDao.countOf())
        assertEquals(1L, database.calendarDao.countOf())
    }

    @Test
    fun refusedConnectionGivesError() {
        // A free port is bound and then closed when use ends, so nothing listens there and the
        // connection is refused, which getTags reports as "error".
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = backOfficeAt("http://127.0.0.1:$closedPort/api/")
        assertEquals("error", call { unreachable.getTags(it) })
    }

    @Test
    fun commentsAndRatings() {
        assertNull(call { backOffice.postInfoComment(it, 1, 1002, "Excelente notícia") })
        val comment = (call { backOffice.getInfoComments(it, 1002) } as List<*>).single() as APIInterface.Comment
        assertEquals("Excelente notícia", comment.text)
        assertNull(call { backOffice.deleteInfoComment(it, comment.commentId, 1) })
        assertTrue((call { backOffice.getInfoComments(it, 1002) } as List<*>).isEmpty())
        // Posting a rating answers with the rating value itself, here 4.
        assertEquals(4, call { backOffice.postItemRatingInfo(it, 1, 1002, 4) })
        assertEquals(1, (call { backOffice.getRatingsInfo(it, 1002) } as List<*>).size)

        assertNull(call { backOffice.postCalendarComment(it, 2, 6001, "Lá estarei") })
        val agendaComment = (call { backOffice.getCalendarComments(it, 6001) } as List<*>).single() as APIInterface.Comment
        assertEquals(5, call { backOffice.postItemRatingAgenda(it, 2, 6001, 5) })
        assertEquals(5, ((call { backOffice.getRatingsAgenda(it, 6001) } as List<*>).single() as APIInterface.Rating).rating)
        // The report is taken before the agenda comment is deleted, so it still counts one
        // comment.
        assertEquals(1, (call { backOffice.getCalendarReport(it, 6001) } as APIInterface.Report).totalComments)
        assertNull(call { backOffice.deleteCalendarComment(it, agendaComment.commentId, 2) })
        // Both comments have been deleted by now, which empties the server's comment store.
        assertTrue(server.comments.isEmpty())
    }
}
