package pt.aldalor.backend.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.SelectArg
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import java.sql.SQLException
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
import pt.aldalor.backend.services.BackOffice

/**
 * The app's SQLite database "suma.db" through ORMLite. Every table is created on first use, and an
 * upgrade drops and recreates them all, so the next syncs fill them again. Query values go in as
 * SelectArg parameters.
 */
class DBHelper(context: Context) : OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_NAME = "suma.db"
        private const val DATABASE_VERSION = 1

        /**
         * Columns of InfoItem that it names no constant for. Like its constants, they match the
         * field names.
         */
        private const val HIGHLIGHTED = "highlighted"
        private const val SUBCATEGORY_ID = "subcategoryId"
    }

    // ORMLite keeps one DAO per class, so each read returns the same DAO.
    val userLikesDao: Dao<UserLike, Int>
        get() = getDao(UserLike::class.java)
    val calendarDao: Dao<CalendarItem, Int>
        get() = getDao(CalendarItem::class.java)
    val subcategoryDao: Dao<SubCategoryItem, Int>
        get() = getDao(SubCategoryItem::class.java)
    val infoDao: Dao<InfoItem, Int>
        get() = getDao(InfoItem::class.java)
    val tagDao: Dao<Tag, Int>
        get() = getDao(Tag::class.java)
    val extraOptionDao: Dao<Option, Int>
        get() = getDao(Option::class.java)
    val imageInfoDao: Dao<ImageInfo, Int>
        get() = getDao(ImageInfo::class.java)
    val tagInfoDao: Dao<TagInfo, Int>
        get() = getDao(TagInfo::class.java)
    val imageCalendarDao: Dao<ImageCalendar, Int>
        get() = getDao(ImageCalendar::class.java)
    val interestPointsDao: Dao<InterestPoint, Int>
        get() = getDao(InterestPoint::class.java)
    val publicityDao: Dao<Publicity, Int>
        get() = getDao(Publicity::class.java)
    val image360Dao: Dao<Image360Item, Int>
        get() = getDao(Image360Item::class.java)
    val imageInterestPointsDao: Dao<ImageInterestPoint, Int>
        get() = getDao(ImageInterestPoint::class.java)
    val imageDao: Dao<Image, Int>
        get() = getDao(Image::class.java)

    /**
     * Subcategory is created before Info, whose rows reference it, and the items before their link
     * tables.
     */
    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        try {
            TableUtils.createTable(connectionSource, UserLike::class.java)
            TableUtils.createTable(connectionSource, Tag::class.java)
            TableUtils.createTable(connectionSource, SubCategoryItem::class.java)
            TableUtils.createTable(connectionSource, InfoItem::class.java)
            TableUtils.createTable(connectionSource, CalendarItem::class.java)
            TableUtils.createTable(connectionSource, InterestPoint::class.java)
            TableUtils.createTable(connectionSource, Image::class.java)
            TableUtils.createTable(connectionSource, Option::class.java)
            TableUtils.createTable(connectionSource, TagInfo::class.java)
            TableUtils.createTable(connectionSource, ImageInfo::class.java)
            TableUtils.createTable(connectionSource, ImageCalendar::class.java)
            TableUtils.createTable(connectionSource, ImageInterestPoint::class.java)
            TableUtils.createTable(connectionSource, Publicity::class.java)
            TableUtils.createTable(connectionSource, Image360Item::class.java)
        } catch (e: SQLException) {
            throw RuntimeException(e)
        }
    }

    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        try {
            TableUtils.dropTable<Image360Item, Int>(connectionSource, Image360Item::class.java, true)
            TableUtils.dropTable<Publicity, Int>(connectionSource, Publicity::class.java, true)
            TableUtils.dropTable<ImageInterestPoint, Int>(connectionSource, ImageInterestPoint::class.java, true)
            TableUtils.dropTable<ImageCalendar, Int>(connectionSource, ImageCalendar::class.java, true)
            TableUtils.dropTable<ImageInfo, Int>(connectionSource, ImageInfo::class.java, true)
            TableUtils.dropTable<TagInfo, Int>(connectionSource, TagInfo::class.java, true)
            TableUtils.dropTable<Option, Int>(connectionSource, Option::class.java, true)
            TableUtils.dropTable<Image, Int>(connectionSource, Image::class.java, true)
            TableUtils.dropTable<InterestPoint, Int>(connectionSource, InterestPoint::class.java, true)
            TableUtils.dropTable<CalendarItem, Int>(connectionSource, CalendarItem::class.java, true)
            TableUtils.dropTable<InfoItem, Int>(connectionSource, InfoItem::class.java, true)
            TableUtils.dropTable<SubCategoryItem, Int>(connectionSource, SubCategoryItem::class.java, true)
            TableUtils.dropTable<Tag, Int>(connectionSource, Tag::class.java, true)
            TableUtils.dropTable<UserLike, Int>(connectionSource, UserLike::class.java, true)
        } catch (e: SQLException) {
            throw RuntimeException(e)
        }
        onCreate(database, connectionSource)
    }

    /**
     * Deletes the item's rows in its image link table, chosen by the item's type. The images
     * themselves stay in the Image table.
     */
    @Throws(SQLException::class)
    fun clearItemImages(item: Item, images: List<Image>) {
        when (item) {
            is InfoItem -> {
                val deleteBuilder = imageInfoDao.deleteBuilder()
                deleteBuilder.where().eq(ImageInfo.ITEM_ID, SelectArg(item.id))
                deleteBuilder.delete()
            }
            is CalendarItem -> {
                val deleteBuilder = imageCalendarDao.deleteBuilder()
                deleteBuilder.where().eq(ImageCalendar.ITEM_ID, SelectArg(item.id))
                deleteBuilder.delete()
            }
            is InterestPoint -> {
                val deleteBuilder = imageInterestPointsDao.deleteBuilder()
                deleteBuilder.where().eq(ImageInterestPoint.ITEM_ID, SelectArg(item.id))
                deleteBuilder.delete()
            }
        }
    }

    /**
     * Deletes the item's TagInfo rows.
     */
    @Throws(SQLException::class)
    fun clearItemTags(item: InfoItem, tags: ArrayList<Tag>?) {
        val deleteBuilder = tagInfoDao.deleteBuilder()
        deleteBuilder.where().eq(TagInfo.ITEM_ID, SelectArg(item.id))
        deleteBuilder.delete()
    }

    /**
     * The first image linked to an info, agenda item or point, in the order the links were
     * written. Null when it has none or is of another type.
     */
    @Throws(SQLException::class)
    fun lookupFirstImageFor(item: Item): Image? {
        return when (item) {
            is InfoItem -> imageInfoDao.queryBuilder().orderBy("id", true)
                    .where().eq(ImageInfo.ITEM_ID, SelectArg(item.id)).queryForFirst()?.image
            is CalendarItem -> imageCalendarDao.queryBuilder().orderBy("id", true)
                    .where().eq(ImageCalendar.ITEM_ID, SelectArg(item.id)).queryForFirst()?.image
            is InterestPoint -> imageInterestPointsDao.queryBuilder().orderBy("id", true)
                    .where().eq(ImageInterestPoint.ITEM_ID, SelectArg(item.id)).queryForFirst()?.image
            else -> null
        }
    }

    /**
     * Infos marked HIGHLIGHTED "1", by orderValue and then newest first, at most limit.
     */
    @Throws(SQLException::class)
    fun getHighlights(limit: Long): List<Item> {
        return infoDao.queryBuilder()
                .orderBy(InfoItem.ORDER_VALUE, true)
                .orderBy(InterestPoint.CREATED, false)
                .limit(limit)
                .where().eq(HIGHLIGHTED, SelectArg("1"))
                .query()
    }

    /**
     * All points by orderValue, at most limit. A database error gives an empty list.
     */
    fun getPOIs(limit: Long): Collection<InterestPoint> {
        return try {
            interestPointsDao.queryBuilder()
                    .orderBy(InterestPoint.ORDER_VALUE_POINT, true)
                    .limit(limit)
                    .query()
        } catch (e: SQLException) {
            e.printStackTrace()
            ArrayList()
        }
    }

    /**
     * One point for each distinct non-null tag, ordered by tag: the areas to choose from. The
     * result is an ArrayList.
     */
    @Throws(SQLException::class)
    fun getPOIsTags(limit: Long): List<InterestPoint> {
        return ArrayList(interestPointsDao.queryBuilder()
                .groupBy(InterestPoint.TAG)
                .orderBy(InterestPoint.TAG, true)
                .limit(limit)
                .where().isNotNull(InterestPoint.TAG)
                .query())
    }

    /**
     * Infos stored under the theme, spelled as given or accent-stripped, by orderValue.
     */
    @Throws(SQLException::class)
    fun getInfos(theme: String): List<InfoItem> {
        val queryBuilder = infoDao.queryBuilder().orderBy(InfoItem.ORDER_VALUE, true)
        queryBuilder.where()
                .eq(InfoItem.CATEGORY, SelectArg(theme))
                .or()
                .eq(InfoItem.CATEGORY, SelectArg(BackOffice.stripAccents(theme)))
        return queryBuilder.query()
    }

    /**
     * Subcategories synced under the theme, which they are stored under accent-stripped.
     */
    @Throws(SQLException::class)
    fun getSubcategories(theme: String): List<SubCategoryItem> {
        val queryBuilder = subcategoryDao.queryBuilder()
        queryBuilder.where().eq(SubCategoryItem.THEME, SelectArg(BackOffice.stripAccents(theme)))
        return queryBuilder.query()
    }

    /**
     * The subcategory's infos by orderValue, matched on the SUBCATEGORY_ID the server sent.
     */
    @Throws(SQLException::class)
    fun getInfos(subcategory: SubCategoryItem): List<InfoItem> {
        val queryBuilder = infoDao.queryBuilder().orderBy(InfoItem.ORDER_VALUE, true)
        queryBuilder.where().eq(SUBCATEGORY_ID, SelectArg(subcategory.id))
        return queryBuilder.query()
    }
}
