package event;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "Event")
public class EventRecord {
    /**
     * 0 means "not yet assigned", which the insert query's nullif relies on.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    public String action;
    public String label;
    public String param;

    @ColumnInfo(name = "event_time")
    public String time;
}
