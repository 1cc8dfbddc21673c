package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * Links an InfoItem to one of its images in the "ImageInfo" table.
 */
@DatabaseTable(tableName = "ImageInfo")
public class ImageInfo {

    /**
     * The item reference's column name, as queries need it.
     */
    public static final String ITEM_ID = "item_id";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = ITEM_ID)
    private InfoItem item;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image image;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public ImageInfo() {
    }

    public ImageInfo(InfoItem item, Image image) {
        this.item = item;
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
