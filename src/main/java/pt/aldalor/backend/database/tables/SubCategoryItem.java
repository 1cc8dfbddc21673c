package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Gson fills this from the server JSON and ORMLite stores it in the "Subcategory" table, whose id
 * column Info rows reference.
 */
@DatabaseTable(tableName = "Subcategory")
public class SubCategoryItem extends Item {

    /**
     * This matches the field name, which ORMLite uses as the column name.
     */
    public static final String THEME = "theme";

    /**
     * A local column with no JSON name: the accent-stripped theme the item was synced under.
     */
    @DatabaseField
    private String theme;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public SubCategoryItem() {
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}
