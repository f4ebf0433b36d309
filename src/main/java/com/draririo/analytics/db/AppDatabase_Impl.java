/*
 * Concrete Room database for AppDatabase at schema version 1, with a single Event table.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops, validates and opens the
 * schema, and forwards lifecycle events to every registered callback. The invalidation tracker
 * watches Event, clearAllTables empties it in one transaction, and getEventDao hands out one
 * lazily created EventDao_Impl per database instance.
 */
package com.draririo.analytics.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.EventDao;
import dao.EventDao_Impl;

public final class AppDatabase_Impl extends AppDatabase {
	/**
	 * Created on the first getEventDao call; volatile so the unlocked fast-path read sees a fully
	 * set reference.
	 */
	public volatile EventDao_Impl eventDao;

	@Override
	public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
		// Delegate version 1 is the schema version. Room runs createAllTables then onCreate on a
		// new file, and onOpen on every open. The first hash passed after the delegate must match
		// the stored identity, and the second is a legacy hash that is also accepted.
		final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
			public void createAllTables(final SupportSQLiteDatabase _db) {
				// The hash in the inserted row is the same string passed to the RoomOpenHelper constructor
				// below, so the two must change together.
				_db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action` TEXT, `label` TEXT, `param` TEXT, `event_time` TEXT)");
				// room_master_table keeps one row, id 42, holding the schema identity hash that
				// RoomOpenHelper checks when the file is opened.
				_db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				_db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '00c22c6bb2fe5435d18286a891d5945b')");
			}

			public void dropAllTables(final SupportSQLiteDatabase _db) {
				// Event is dropped before the mCallbacks entries are notified, so they see the table
				// already gone.
				_db.execSQL("DROP TABLE IF EXISTS `Event`");
				if (AppDatabase_Impl.this.mCallbacks != null) {
					for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
						AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
					}
				}
			}

			public void onCreate(final SupportSQLiteDatabase _db) {
				if (AppDatabase_Impl.this.mCallbacks != null) {
					for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
						AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
					}
				}
			}

			public void onOpen(final SupportSQLiteDatabase _db) {
				// Stores the open handle in mDatabase before internalInitInvalidationTracker and the
				// mCallbacks entries run with it.
				AppDatabase_Impl.this.mDatabase = _db;
				AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
				if (AppDatabase_Impl.this.mCallbacks != null) {
					for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
						AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
					}
				}
			}

			public void onPostMigrate(final SupportSQLiteDatabase _db) {
			}

			public void onPreMigrate(final SupportSQLiteDatabase _db) {
				// Removes full-text-search sync triggers before a migration changes the schema.
				DBUtil.dropFtsSyncTriggers(_db);
			}

			// Builds the expected shape of Event and compares it with what TableInfo.read finds in
			// the file. Any difference in columns, types, nullability, key position, foreign keys
			// or indices fails validation, and both shapes go into the message.
			public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
				final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(5);
				// The Column arguments are name, affinity, not-null, primary-key position, default
				// and origin; only id is not null, and it is key column 1.
				_columnsEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
				_columnsEvent.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, 1));
				_columnsEvent.put("label", new TableInfo.Column("label", "TEXT", false, 0, null, 1));
				_columnsEvent.put("param", new TableInfo.Column("param", "TEXT", false, 0, null, 1));
				_columnsEvent.put("event_time", new TableInfo.Column("event_time", "TEXT", false, 0, null, 1));
				final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(0);
				final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(0);
				final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
				final TableInfo _existingEvent = TableInfo.read(_db, "Event");
				if (!_infoEvent.equals(_existingEvent)) {
					return new RoomOpenHelper.ValidationResult(false, "Event(com.draririo.analytics.db.Event).\n"
							+ " Expected:\n" + _infoEvent + "\n"
							+ " Found:\n" + _existingEvent);
				}
				return new RoomOpenHelper.ValidationResult(true, null);
			}
		}, "00c22c6bb2fe5435d18286a891d5945b", "3aef21beb44c9c7d30e578e74b580b46");
		// Passes the configured file name and this callback to the factory, which returns the
		// helper that Room opens the database through.
		final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
		final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
		return _helper;
	}

	@Override
	public final InvalidationTracker createInvalidationTracker() {
		final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
		// There are no shadow tables or views, and only Event is watched, so writes to it notify
		// observers of that table.
		return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Event");
	}

	@Override
	public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
		// EventDao needs no type converters, so it maps to an empty list.
		_typeConvertersMap.put(EventDao.class, Collections.emptyList());
		return _typeConvertersMap;
	}

	@Override
	public void clearAllTables() {
		// Fails on the main thread, since the delete is blocking disk work.
		super.assertNotMainThread();
		final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
		try {
			// If the DELETE throws, endTransaction in finally runs without success marked, so the
			// transaction rolls back.
			super.beginTransaction();
			_db.execSQL("DELETE FROM `Event`");
			super.setTransactionSuccessful();
		} finally {
			super.endTransaction();
		}
	}

	@Override
	public final EventDao getEventDao() {
		// Fast path without a lock. The second null check inside the lock stops two threads from
		// each creating a DAO.
		if (eventDao != null) {
			return eventDao;
		} else {
			synchronized(this) {
				if(eventDao == null) {
					eventDao = new EventDao_Impl(this);
				}
				return eventDao;
			}
		}
	}
}
