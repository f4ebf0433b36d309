/*
 * Holds one process-wide Room database, stored in the file event_db, whose only DAO is EventDao.
 * getInstance builds it lazily with double-checked locking on the volatile instance field, so
 * concurrent first calls still create a single database.
 */
package com.draririo.analytics.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dao.EventDao;

public abstract class AppDatabase extends RoomDatabase {

    public abstract EventDao getEventDao();

    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Uses the application context so the singleton does not hold on to a
                    // passed-in activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "event_db")
                            .build();
                }
            }
        }
        return instance;
    }
}
