/*
 * A Room DAO over the Event table: insert one record, read all rows, and delete one record,
 * matched by its primary key.
 */
package dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import event.EventRecord;

@Dao
public interface EventDao {
    @Insert
    void insert(EventRecord record);

    @Query("SELECT * FROM Event")
    List<EventRecord> getAll();

    @Delete
    void delete(EventRecord record);
}
