package pt.aldalor.backend.database.tables.option;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/**
 * A named value of an InfoItem. Gson fills it from the item's OPTIONS and ORMLite stores it in the
 * "Option" table, where InfoItem's optionsStored reads it through the infoItem reference.
 */
@DatabaseTable(tableName = "Option")
public class Option {

    /**
     * The server ID is the primary key, so a new sync updates the row instead of adding another.
     */
    @DatabaseField(id = true)
    @SerializedName("ID")
    private int id;
    @DatabaseField
    @SerializedName("NAME")
    private String name;
    @DatabaseField
    @SerializedName("VALUE")
    private String value;

    @DatabaseField(foreign = true)
    private InfoItem infoItem;

    /**
     * ORMLite and Gson need a no-argument constructor to build rows.
     */
    public Option() {
    }

    /**
     * Copies the option parsed from JSON and ties it to the item it belongs to.
     */
    public Option(InfoItem parent, Option from) {
        infoItem = parent;
        id = from.id;
        name = from.name;
        value = from.value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
