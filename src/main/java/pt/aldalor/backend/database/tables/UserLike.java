package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A like the user gave, stored locally in the "UserLike" table. type is "Info" or "Calendar",
 * telling which table itemId belongs to.
 */
@DatabaseTable(tableName = "UserLike")
public class UserLike {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int itemId;
    @DatabaseField
    private String type;
    @DatabaseField
    private int userId;

    /**
     * ORMLite needs a no-argument constructor to build rows.
     */
    public UserLike() {
    }

    public UserLike(int itemId, String type, int userId) {
        this.itemId = itemId;
        this.type = type;
        this.userId = userId;
    }
}
