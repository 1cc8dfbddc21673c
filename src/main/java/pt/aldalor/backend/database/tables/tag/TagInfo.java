package pt.aldalor.backend.database.tables.tag;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Links an InfoItem to one of its tags in the "TagInfo" table. The tag is null when it was not
 * stored yet at the time of the link.
 */
@DatabaseTable(tableName = "TagInfo")
public class TagInfo {

    /**
     * The item reference's column name, as queries need it.
     */
    public static final String ITEM_ID = "item_id";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = ITEM_ID)
    private InfoItem item;
    @DatabaseField(foreign = true)
    private Tag tag;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public TagInfo() {
    }

    public TagInfo(InfoItem item, Tag tag) {
        this.item = item;
        this.tag = tag;
    }
}
