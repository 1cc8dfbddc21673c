package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

/**
 * Links an InterestPoint to one of its images in the "ImageInterestPoint" table.
 */
@DatabaseTable(tableName = "ImageInterestPoint")
public class ImageInterestPoint {

    /**
     * The item reference's column name, as queries need it.
     */
    public static final String ITEM_ID = "item_id";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(foreign = true, columnName = ITEM_ID)
    private InterestPoint item;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image image;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public ImageInterestPoint() {
    }

    public ImageInterestPoint(InterestPoint item, Image image) {
        this.item = item;
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
