/*
 * Implements EventDao on one RoomDatabase. Two statement adapters, built once in the constructor,
 * handle inserts and deletes, each inside its own transaction. getAll runs a plain query and maps
 * every cursor row onto a new EventRecord.
 */
package dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import event.EventRecord;

public final class EventDao_Impl implements EventDao {
	private final RoomDatabase __db;

	private final EntityInsertionAdapter<EventRecord> __insertionAdapterOfEventRecord;

	private final EntityDeletionOrUpdateAdapter<EventRecord> __deletionAdapterOfEventRecord;

	public EventDao_Impl(final RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfEventRecord = new EntityInsertionAdapter<EventRecord>(__db) {
			@Override
			public String createQuery() {
				// nullif(?, 0) turns the default id 0 of a new record into NULL, so SQLite assigns
				// the next rowid. A nonzero id that already exists makes the statement abort.
				return "INSERT OR ABORT INTO `Event` (`id`,`action`,`label`,`param`,`event_time`) VALUES (nullif(?, 0),?,?,?,?)";
			}

			@Override
			public void bind(final SupportSQLiteStatement statement, final EventRecord entity) {
				// Positions 1 to 5 follow the column list in the insert query.
				statement.bindLong(1, entity.id);
				bindText(statement, 2, entity.action);
				bindText(statement, 3, entity.label);
				bindText(statement, 4, entity.param);
				bindText(statement, 5, entity.time);
			}
		};
		this.__deletionAdapterOfEventRecord = new EntityDeletionOrUpdateAdapter<EventRecord>(__db) {
			@Override
			public String createQuery() {
				// Only the id is bound, so other fields of the record are ignored. A record whose
				// id has no row deletes nothing.
				return "DELETE FROM `Event` WHERE `id` = ?";
			}

			@Override
			public void bind(final SupportSQLiteStatement statement, final EventRecord entity) {
				statement.bindLong(1, entity.id);
			}
		};
	}

	/**
	 * Sends a null field as SQL NULL instead of passing null to bindString.
	 */
	private static void bindText(final SupportSQLiteStatement statement, final int index, final String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}

	@Override
	public void insert(final EventRecord record) {
		__db.assertNotSuspendingTransaction();
		// If the adapter throws, setTransactionSuccessful is skipped, and endTransaction in the
		// finally block rolls the insert back.
		__db.beginTransaction();
		try {
			__insertionAdapterOfEventRecord.insert(record);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public List<EventRecord> getAll() {
		final String _sql = "SELECT * FROM Event";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		__db.assertNotSuspendingTransaction();
		final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
		try {
			// Each column is resolved by name once before the loop. A missing column fails here
			// instead of while reading rows.
			final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
			final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
			final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
			final int _cursorIndexOfParam = CursorUtil.getColumnIndexOrThrow(_cursor, "param");
			final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "event_time");
			// The list is sized from the row count, so it does not need to grow while rows are
			// added.
			final List<EventRecord> _result = new ArrayList<EventRecord>(_cursor.getCount());
			while (_cursor.moveToNext()) {
				final EventRecord _item = new EventRecord();
				_item.id = _cursor.getLong(_cursorIndexOfId);
				_item.action = _cursor.getString(_cursorIndexOfAction);
				_item.label = _cursor.getString(_cursorIndexOfLabel);
				_item.param = _cursor.getString(_cursorIndexOfParam);
				_item.time = _cursor.getString(_cursorIndexOfTime);
				_result.add(_item);
			}
			return _result;
		} finally {
			// The cursor is closed and the query object goes back to Room even when mapping
			// throws.
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public void delete(final EventRecord record) {
		__db.assertNotSuspendingTransaction();
		__db.beginTransaction();
		try {
			// handle returns the count of deleted rows, which is not used here.
			__deletionAdapterOfEventRecord.handle(record);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}
}
