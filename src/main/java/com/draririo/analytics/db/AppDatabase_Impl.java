package com.draririo.analytics.db;

import androidx.room.i0_2;
import androidx.room.i_2;
import androidx.room.o_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.EventDao;
import dao.EventDao_Impl;
import p0.g_2;

public final class AppDatabase_Impl extends AppDatabase {
	public volatile EventDao_Impl eventDao;

	@Override
	public final r0.c_2 h(final i_2 config) {
		final i0_2 _openCallback = new i0_2(config, new i0_2.a_2(1) {
			public void a(final r0.b_2 _db) {
				// The hash in the inserted row is the same string passed to the i0_2 constructor
				// below, so the two must change together.
				_db.z("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action` TEXT, `label` TEXT, `param` TEXT, `event_time` TEXT)");
				_db.z("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
				_db.z("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '00c22c6bb2fe5435d18286a891d5945b')");
			}

			public void b(final r0.b_2 _db) {
				// Event is dropped before the h entries are notified, so they see the table
				// already gone.
				_db.z("DROP TABLE IF EXISTS `Event`");
				if (AppDatabase_Impl.this.h != null) {
					for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
						AppDatabase_Impl.this.h.get(_i).b(_db);
					}
				}
			}

			public void c(final r0.b_2 _db) {
				if (AppDatabase_Impl.this.h != null) {
					for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
						AppDatabase_Impl.this.h.get(_i).a(_db);
					}
				}
			}

			public void d(final r0.b_2 _db) {
				// Stores the open handle in a before r and the h entries run with it.
				AppDatabase_Impl.this.a = _db;
				AppDatabase_Impl.this.r(_db);
				if (AppDatabase_Impl.this.h != null) {
					for (int _i = 0, _size = AppDatabase_Impl.this.h.size(); _i < _size; _i++) {
						AppDatabase_Impl.this.h.get(_i).c(_db);
					}
				}
			}

			public void e(final r0.b_2 _db) {
			}

			public void f(final r0.b_2 _db) {
				p0.c_2.a(_db);
			}

			public i0_2.b_2 g(final r0.b_2 _db) {
				// Expected shape of Event. It must match the CREATE TABLE above column for column,
				// or the comparison below reports a mismatch.
				final HashMap<String, g_2.a_2> _columnsEvent = new HashMap<String, g_2.a_2>(5);
				_columnsEvent.put("id", new g_2.a_2("id", "INTEGER", true, 1, null, 1));
				_columnsEvent.put("action", new g_2.a_2("action", "TEXT", false, 0, null, 1));
				_columnsEvent.put("label", new g_2.a_2("label", "TEXT", false, 0, null, 1));
				_columnsEvent.put("param", new g_2.a_2("param", "TEXT", false, 0, null, 1));
				_columnsEvent.put("event_time", new g_2.a_2("event_time", "TEXT", false, 0, null, 1));
				final HashSet<g_2.b_2> _foreignKeysEvent = new HashSet<g_2.b_2>(0);
				final HashSet<g_2.d_2> _indicesEvent = new HashSet<g_2.d_2>(0);
				final g_2 _infoEvent = new g_2("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
				final g_2 _existingEvent = g_2.a(_db, "Event");
				// A mismatch is returned as false, with the expected and found schemas in the
				// message, instead of throwing here.
				if (!_infoEvent.equals(_existingEvent)) {
					return new i0_2.b_2(false, "Event(com.draririo.analytics.db.Event).\n"
							+ " Expected:\n" + _infoEvent + "\n"
							+ " Found:\n" + _existingEvent);
				}
				return new i0_2.b_2(true, null);
			}
		}, "00c22c6bb2fe5435d18286a891d5945b", "3aef21beb44c9c7d30e578e74b580b46");
		final r0.c_2.b_2 _sqliteConfig = r0.c_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
		final r0.c_2 _helper = config.a.a(_sqliteConfig);
		return _helper;
	}

	@Override
	public final o_2 g() {
		final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
		final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
		return new o_2(this, _shadowTablesMap, _viewTables, "Event");
	}

	@Override
	public final Map<Class<?>, List<Class<?>>> m() {
		final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
		// EventDao uses no type converters, so its list is empty.
		_typeConvertersMap.put(EventDao.class, Collections.emptyList());
		return _typeConvertersMap;
	}

	@Override
	public final EventDao getEventDao() {
		// The unlocked read relies on eventDao being volatile. The re-check under the instance
		// lock builds the DAO only once.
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
