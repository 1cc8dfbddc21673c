/*
 * Checks that BackOffice sync calls store the server's data locally: calendar items, tags,
 * subcategories and infos per theme, highlights per tag, parameters, publicity with its click and
 * print counts, and files by category. Each sync runs through call or waitFor. The test then reads
 * the DAOs and the Last… preferences that hold each sync's date. Two tests follow a sync across
 * several calls: paging with deletes, and resetting the stored dates so that a sync starts over.
 */
package pt.aldalor.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import pt.aldalor.suma.main_menu.NEWS_THEME

class BackOfficeSyncTest : BackOfficeStandInTest() {

    @Test
    fun calendarSync() {
        assertNull(call { backOffice.getCalendar(it, 0, 100) })
        // The listener hears back once every row of the sync is stored.
        assertEquals(4L, database.calendarDao.countOf())
        val concert = database.calendarDao.queryForId(6003)
        // Item 6003 ends 90 minutes after it begins: 90 × 60000 = 5 400 000 ms.
        assertEquals(90 * 60000L, concert.endTimeInMillis - concert.beginTimeInMillis)
        assertNotNull(database.lookupFirstImageFor(concert))
        // The sync stores its date for the next call.
        assertNotNull(preferences.getString("LastCalendarUpdate", null))
    }

    @Test
    fun tagsSubcategoriesAndInfosByTheme() {
        assertNull(call { backOffice.getTags(it) })
        // The server's three tags are stored before the subcategories and infos of NEWS_THEME
        // follow.
        assertEquals(3L, database.tagDao.countOf())
        assertNull(call { backOffice.getSubcategories(it, NEWS_THEME, 0, 100) })
        assertEquals(2, database.getSubcategories(NEWS_THEME).size)
        assertNull(call { backOffice.getInfos(it, NEWS_THEME, 0, 100) })
        // The tag links are the last rows written for an info.
        assertEquals(2L, database.tagInfoDao.queryBuilder().where().eq("item_id", 1001).countOf())
        // getInfos for the theme returns 1001, 1002 and 1003 in that order.
        assertEquals(listOf(1001, 1002, 1003), database.getInfos(NEWS_THEME).map { it.id })
        val opening = database.infoDao.queryForId(1001)
        assertEquals(101, opening.subCategoryItem.id)
        assertEquals("Subtitle", opening.optionsStored.first().name)
        // Filtering by 1001's subcategory (101) keeps two of the three infos.
        assertEquals(listOf(1001, 1002), database.getInfos(opening.subCategoryItem).map { it.id })
        assertNotNull(preferences.getString("LastInfoNoticias", null))
        // Infos and subcategories each keep their own date key per theme.
        assertNotNull(preferences.getString("LastInfoSubcategoryNoticias", null))
    }

    /** Highlights of tag 3 (Cultura), then of tag 1 (Música): each tag syncs from its own date. */
    @Test
    fun highlightsOfEachTagFromItsOwnDate() {
        // The tag id is passed as a string, and each tag keeps its own sync date.
        assertNull(call { backOffice.getHighlights(it, "3", 0, 100) })
        assertEquals(listOf(1001), database.infoDao.queryForAll().map { it.id })
        assertNull(call { backOffice.getHighlights(it, "1", 0, 100) })
        // Sorted, because queryForAll promises no row order.
        assertEquals(listOf(1001, 1002), database.infoDao.queryForAll().map { it.id }.sorted())
    }

    @Test
    fun paramsReplaceTheOldOnes() {
        // A parameter stored before the sync and missing from the server's answer must be gone
        // afterwards.
        preferences.edit().putString("PARAMS_SPOTIFYLINK", "https://spotify.example").commit()
        assertNull(call { backOffice.getParamsItem(it) })
        assertEquals("https://www.facebook.com/festivalinverno.example", preferences.getString("PARAMS_FACEBOOKLINK", null))
        assertEquals("https://festival.example/privacidade", preferences.getString("PARAMS_POLITICAPRIVACIDADE", null))
        assertFalse(preferences.contains("PARAMS_SPOTIFYLINK"))
    }

    @Test
    fun publicityWithItsClicksAndPrintsReport() {
        assertNull(call { backOffice.getPublicity(it, 0, 100) })
        val ad = database.publicityDao.queryForId(8001)
        assertTrue(ad.autoClose)
        // The ad image is stored under a file name built from the ad's id.
        assertTrue(ad.pathToFile.endsWith("image__publicity8001.png"))
        assertFalse(database.publicityDao.queryForId(8002).autoClose)
        // Local counts are written to the database and then posted with no listener. The test
        // waits for the server to record them, and then for the local prints to go back to 0.
        ad.numberOfClicks = 2
        ad.numberOfPrints = 5
        database.publicityDao.update(ad)
        backOffice.postClicksAndPrintsOfPublicity(null)
        waitFor { server.adClicks[8001] == 2 && server.adPrints[8001] == 5 }
        waitFor { database.publicityDao.queryForId(8001).numberOfPrints == 0 }
    }

    /**
     * Every page asks with the same stored date, which only the last page replaces: with records 2
     * all five changes arrive, and the next sync brings only what changed since, deletes included.
     */
    @Test
    fun pagingPastRecordsAndDeletes() {
        // Five infos of category Ensaio, fetched two per page, which takes three pages.
        for (id in 1..5) server.putInfo(info(id))
        assertNull(call { backOffice.getInfos(it, "Ensaio", 0, 2) })
        assertEquals(5, database.getInfos("Ensaio").size)
        // The date kept after the first complete sync, compared after the second.
        val date = preferences.getString("LastInfoEnsaio", null)
        server.deleteInfo(1)
        server.putInfo(info(6))
        // The second sync removes 1 and adds 6, leaving ids 2 to 6.
        assertNull(call { backOffice.getInfos(it, "Ensaio", 0, 2) })
        assertEquals((2..6).toList(), database.getInfos("Ensaio").map { it.id })
        assertNotEquals(date, preferences.getString("LastInfoEnsaio", null))
    }

    /**
     * A minimal info record of category Ensaio, whose id also sets its title, timestamps and
     * ORDER_VALUE.
     */
    private fun info(id: Int): JsonObject {
        val info = JsonObject()
        info.addProperty("ID", id)
        info.addProperty("TITLE", "Ensaio $id")
        info.addProperty("CREATED_ON", "2026-12-0${id}T10:00:00")
        info.addProperty("LAST_UPDATE_ON", "2026-12-0${id}T10:00:00")
        info.addProperty("ORDER_VALUE", id)
        info.addProperty("CATEGORY", "Ensaio")
        info.add("OPTIONS", JsonArray())
        return info
    }

    @Test
    fun resetUpdatesDateMakesTheNextSyncStartOver() {
        assertNull(call { backOffice.getCalendar(it, 0, 100) })
        waitFor { database.calendarDao.countOf() == 4L }
        // A row removed only locally. After the reset, the next calendar sync must store it again.
        database.calendarDao.deleteById(6001)
        preferences.edit().putString("LastInfoSubcategoryNoticias", "2026-12-17T00:00:00.000Z")
                .putString("LastHighlights", "2026-12-17T00:00:00.000Z").commit()
        // resetUpdatesDate clears LastInfoSubcategoryNoticias but leaves LastHighlights, as the
        // next two checks require.
        backOffice.resetUpdatesDate()
        assertFalse(preferences.contains("LastInfoSubcategoryNoticias"))
        assertTrue(preferences.contains("LastHighlights"))
        assertNull(call { backOffice.getCalendar(it, 0, 100) })
        waitFor { database.calendarDao.queryForId(6001) != null }
    }

    @Test
    fun filesByCategory() {
        // No listener here, so the test polls. The file path gets a wait of its own, apart from
        // the row count.
        backOffice.getFilesByCategory("360")
        waitFor { database.image360Dao.countOf() == 2L }
        waitFor { database.image360Dao.queryForId(9002).filePath == "image_9002.png" }
    }
}
