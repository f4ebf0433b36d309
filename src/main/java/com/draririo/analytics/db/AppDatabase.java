package com.draririo.analytics.db;

import android.content.Context;

import androidx.room.g0_2;
import androidx.room.h0_2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dao.EventDao;

public abstract class AppDatabase extends h0_2 {

    public abstract EventDao getEventDao();

    /**
     * Fixed pool of two threads; any task beyond two waits in the pool's unbounded queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static volatile AppDatabase instance;

    /**
     * Double-checked locking: the volatile field plus the re-check inside the lock means only one
     * instance is ever built. The application context is passed so the singleton never holds an
     * Activity.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = g0_2.a(context.getApplicationContext(),
                            AppDatabase.class, "event_db")
                            .d();
                }
            }
        }
        return instance;
    }
}
