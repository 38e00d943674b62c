/*
 * Scrapes every category on a two-thread pool and reports progress to one listener, with clients
 * reaching the instance through LocalBinder. scrapeAllCategories clears the shared map, queues one
 * task per Category value that stores its result in the map under the map's lock, and then queues
 * a watcher task that polls the map size until every category has an entry before reporting
 * completion with a copy. The volatile mIsScraping flag makes a second call during a run return
 * early and is cleared only by the watcher. Every listener callback runs on a pool thread, not the
 * main thread.
 */
package com.example.firist.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.example.firist.model.MovieItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BackgroundScraperService extends Service {

    private static final String TAG = "BackgroundScraperService";
    
    private ExecutorService mExecutorService;
    private OnScrapeProgressListener mProgressListener;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Written on the calling thread and on a pool thread, so volatile keeps both views of it
     * current.
     */
    private volatile boolean mIsScraping = false;
    
    /**
     * One entry per category of the current run; its size is the progress count the watcher polls,
     * and writers synchronize on the map itself.
     */
    private Map<CategoryScraperService.Category, List<MovieItem>> mAllCategoryData;

    public interface OnScrapeProgressListener {
        void onScrapeStarted();
        void onCategoryScraped(CategoryScraperService.Category category, List<MovieItem> data);
        void onScrapeCompleted(Map<CategoryScraperService.Category, List<MovieItem>> allData);
        void onScrapeFailed(String error);
    }

    public class LocalBinder extends Binder {
        public BackgroundScraperService getService() {
            return BackgroundScraperService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The category tasks and the watcher share these two threads.
        mExecutorService = Executors.newFixedThreadPool(2);
        mAllCategoryData = new HashMap<>();
        Log.d(TAG, "BackgroundScraperService created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only asks to be restarted after being killed; no scrape begins here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            try {
                // shutdown lets queued tasks finish, and after 5 seconds shutdownNow interrupts
                // them, which makes the watcher's sleep throw.
                if (!mExecutorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                mExecutorService.shutdownNow();
            }
        }
        Log.d(TAG, "BackgroundScraperService destroyed");
    }

    public void setProgressListener(OnScrapeProgressListener listener) {
        mProgressListener = listener;
    }

    public void scrapeAllCategories() {
        if (mIsScraping) {
            Log.d(TAG, "Scraping already in progress");
            return;
        }
        
        mIsScraping = true;
        // Must be cleared because the watcher counts entries; leftovers from a previous run would
        // end the wait too early.
        mAllCategoryData.clear();
        
        if (mProgressListener != null) {
            mProgressListener.onScrapeStarted();
        }
        
        // Each constant appears once, so each task adds a distinct key and the map reaches
        // categories.length only after every task has stored something.
        CategoryScraperService.Category[] categories = CategoryScraperService.Category.values();
        
        for (CategoryScraperService.Category category : categories) {
            mExecutorService.execute(() -> {
                try {
                    List<MovieItem> data = CategoryScraperService.scrapeCategory(this, category);
                    
                    // A null result becomes an empty list so listeners get a value and the
                    // category still counts toward completion.
                    if (data == null) {
                        data = new ArrayList<>();
                    }

                    synchronized (mAllCategoryData) {
                        mAllCategoryData.put(category, data);
                    }

                    if (mProgressListener != null) {
                        mProgressListener.onCategoryScraped(category, data);
                    }
                    
                    Log.d(TAG, "Scraped " + data.size() + " items for " + category.getName());
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error scraping " + category.getName() + ": " + e.getMessage());
                    // Record the failed category so the completion wait below can finish
                    synchronized (mAllCategoryData) {
                        mAllCategoryData.put(category, new ArrayList<>());
                    }
                    if (mProgressListener != null) {
                        mProgressListener.onScrapeFailed("Failed to scrape " + category.getName());
                    }
                }
            });
        }

        // Waits until every category has reported, then signals completion
        mExecutorService.execute(() -> {
            try {
                // Checks every 500 ms; with N categories the loop ends once the Nth entry is put,
                // whether it came from success or failure.
                while (mAllCategoryData.size() < categories.length) {
                    Thread.sleep(500);
                }
                
                mIsScraping = false;
                if (mProgressListener != null) {
                    // A copy is handed over so the next run's clear cannot change what the
                    // listener received.
                    mProgressListener.onScrapeCompleted(new HashMap<>(mAllCategoryData));
                }
                Log.d(TAG, "All categories scraped: " + mAllCategoryData.size() + " categories");
                
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
                mIsScraping = false;
                if (mProgressListener != null) {
                    mProgressListener.onScrapeFailed("Scraping interrupted");
                }
            }
        });
    }

    public boolean isScraping() {
        return mIsScraping;
    }

    /**
     * Returns null for a category not yet stored in the current run, and the stored list itself
     * rather than a copy.
     */
    public List<MovieItem> getCategoryData(CategoryScraperService.Category category) {
        return mAllCategoryData.get(category);
    }

    /**
     * The map is copied under its lock, but the lists inside are the same objects.
     */
    public Map<CategoryScraperService.Category, List<MovieItem>> getAllCategoryData() {
        synchronized (mAllCategoryData) {
            return new HashMap<>(mAllCategoryData);
        }
    }

    /**
     * onStartCommand does not start a scrape, so a caller still binds and calls
     * scrapeAllCategories.
     */
    public static void startScraping(Context context) {
        Intent intent = new Intent(context, BackgroundScraperService.class);
        context.startService(intent);
    }
}
