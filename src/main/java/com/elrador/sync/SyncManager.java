package com.elrador.sync;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.ServerSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.interfaces.SyncManagerListener;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.sync.files.CleanCacheSyncTask;
import com.elrador.sync.files.ValidateCacheSyncTask;
import com.elrador.sync.media.MusicSyncTask;
import com.elrador.sync.media.PhotoSyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.SafeRunnable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * @brief Sync Manager class which maintains {@link SyncTask}s that are sync'd
 * with the server.
 */
public class SyncManager {
    /** String which stores SyncManager tag */
    private static final String TAG = SyncManager.class.getSimpleName();

    private static SyncManager instance;

    private List<SyncManagerListener> mListeners = new CopyOnWriteArrayList<SyncManagerListener>();

    private Map<SyncTask, Future<?>> taskList;
    private Map<Priority, ExecutorService> threadPools;

    private boolean isRunning = false;
    private boolean isSyncing = false;
    private long connectionCheckId = -1;

    /**
     * @brief The Priority enum is used to define the priority of a {@link SyncTask}
     * using a queue of certain max thread count.
     */
    public enum Priority {
        /**
         * Each priority gets a fixed pool of this many threads; extra tasks wait in that pool's
         * queue.
         */
        HIGH(4),
        THUMBNAIL(3),
        VIDEO_THUMBNAIL(2),
        MEDIUM(2),
        LOW(1);

        int numThreads;

        /**
         * @param numThreads to be used for this priority
         */
        private Priority(int numThreads) {
            this.numThreads = numThreads;
        }

        /**
         * @return maximum number of threads for this priority
         */
        private int getThreadCount() {
            return numThreads;
        }
    }

    /**
     * @brief private constructor
     */
    private SyncManager() {
        // Nothing to be done
    }

    /**
     * @return globally instantiated single {@link SyncManager}
     */
    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }

        return instance;
    }

    /**
     * @brief Add a sync task to be executed as per its priority
     *
     * @param task to be added
     * @return true if the task is queued or already active, false if the manager isn't running
     */
    public synchronized boolean add(SyncTask task) {
        boolean added = false;

        Log.d(TAG, "Add task=" + task + ", isRunning=" + isRunning());
        if (isRunning()) {
            // First check if the task exists
            Future<?> futureTask = taskList.get(task);

            // If there's an active task, then attach these listeners to the active task
            if (futureTask == null) {
                // Add and execute the task
                futureTask = threadPools.get(task.getPriority()).submit(task);
                // Tasks are deduplicated by equals/hashCode: an equal task already in the map is
                // not submitted again.
                taskList.put(task, futureTask);
            }
            else {
                // If task is active and not cancelled, attach this task's listeners to this task
                if (!task.isCancelled()) {
                    Set<SyncTask> tasks = taskList.keySet();
                    for (SyncTask t : tasks) {
                        // Map lookup yields the future, not the stored key, so the key equal to
                        // this task is found to receive the new listeners.
                        if (t.equals(task)) {
                            t.addListeners(task.getListeners());
                            // Note: no need to run another task because active task will do its work
                            break;
                        }
                    }
                }
                else {
                    Log.w(TAG, "Adding to a task that's already cancelled: " + task);
                }
            }

            // True when the task was submitted or an equal one is already tracked, including when
            // the new task is cancelled; false only when not running.
            added = futureTask != null;
        }

        return added;
    }

    /**
     * @brief Cancel a sync task
     *
     * @param task to be cancelled
     * @param mayInterruptIfRunning whether a running task may be interrupted
     * @return whether the task was cancelled or not
     */
    public synchronized boolean cancel(SyncTask task, boolean mayInterruptIfRunning) {
        boolean cancelled = false;

        Log.d(TAG, "Cancel Task=" + task + ", mayInterruptIfRunning=" + mayInterruptIfRunning);

        if (isRunning()) {
            // Attempt to cancel the task if it is in the task list
            Future<?> futureTask = taskList.get(task);
            if (futureTask != null) {
                cancelled = futureTask.cancel(mayInterruptIfRunning);
                if(cancelled) {
                    Set<SyncTask> tasks = taskList.keySet();
                    for (SyncTask t : tasks) {
                        if (t.equals(task)) {
                            t.wasCancelled();

                            // Called with this monitor held; taskFinished's synchronized block
                            // re-enters the same lock and removes the entry.
                            taskFinished(t, false);
                            break;
                        }
                    }
                }
            }
        }

        return cancelled;
    }

    /**
     * @brief Start up command added in a separate thread.
     */
    public void startupAsync() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                startup();
            }

        }).start();
    }

    /**
     * @brief Start up command. Should be executed from a separate thread.
     */
    public synchronized void startup() {
        Log.i(TAG, "Starting up... TaskList=" + taskList);
        // Runs once per start: later calls do nothing while pools exist, and nothing starts unless
        // authenticated, leaving isRunning false so add rejects tasks.
        if ((threadPools == null) && AuthenticationManager.getInstance().isAuthenticated()) {
            taskList = new ConcurrentHashMap<SyncTask, Future<?>>();
            threadPools = new ConcurrentHashMap<SyncManager.Priority, ExecutorService>();

            for (final Priority priority : Priority.values()) {
                threadPools.put(priority, Executors.newFixedThreadPool(priority.getThreadCount(), new ThreadFactory() {

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread th = new Thread(r, "SyncManager Task(" + priority + ")");
                        // Daemon, minimum-priority threads keep sync work from blocking process
                        // exit or competing with the UI.
                        th.setPriority(Thread.MIN_PRIORITY);
                        th.setDaemon(true);
                        return th;
                    }
                }));
            }

            // add only accepts tasks once this flag is set, so it must come before the tasks
            // queued below.
            isRunning = true;

            //Prompt a metadata sync per category but only if ZumoDrive is included
            if(ServerSettings.includeZumoDrive()){
                syncMetadata(ZumoManager.getInstance().getZumoDrive(), EnumSet.allOf(FileCategory.class));
            }

            // Sync authentication
            new AuthenticationSyncTask(new SyncTask.SyncTaskListener() {

                @Override
                public void onTaskWasCancelled(SyncTask task) {
                    // Do nothing for now...
                }

                @Override
                public void onTaskDidFinish(SyncTask task, boolean success) {
                    if (!success) {
                        try {
                            // Sign out if the credentials could not be verified
                            ZumoManager.getInstance().signout();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to signout nicely...");
                            AuthenticationManager.getInstance().signout();
                        }
                    }
                }
            }).enqueue();

            // Sync local server info
            LocalServerInfoSyncTask.enqueueIfNecessary();

            // Sync client update info
            new ClientUpdateSyncTask().enqueue();

            //Sync client cleanup task
            new CleanCacheSyncTask().enqueue();

            //Enqueue a Validate Cache sync task
            RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

                @Override
                public void safeRun() {
                    ValidateCacheSyncTask.enqueueIfNecessary();
                }
            }, 30 * 1000);
        }
    }

    /**
     * @brief Stop the sync manager, cancels all tasks that have not started
     * and attempt to gracefully terminate any running tasks.
     */
    public synchronized void shutdown() {
        Log.i(TAG, "Shutting down... TaskList=" + taskList);

        // Terminate thread pools
        if(threadPools != null){
            // Cleared first so add and cancel stop accepting work while pools wind down.
            isRunning = false;

            // Book keeping
            Map<SyncTask, Future<?>> activeTasks = new HashMap<SyncTask, Future<?>>(taskList);
            taskList.clear();

            // Tell the thread pools to shutdown gracefully
            for (ExecutorService pool : threadPools.values()) {
                pool.shutdown();
            }

            // Wait for some time so threads can shut themselves down gracefully, if possible
            try {
                // The sleep runs with this monitor held, so add, cancel and taskFinished's removal
                // block for this 1000 ms grace period.
                Thread.sleep(1000);
            }
            catch (InterruptedException iex) {
                // Nothing to be done - won't interrupt the thread here
            }

            // Forcefully shutdown
            List<SyncTask> cancelledTasks = new LinkedList<SyncTask>();
            for (ExecutorService pool : threadPools.values()) {
                if (!pool.isTerminated()) {
                    // Pools still busy after the grace period are stopped; tasks that never
                    // started are collected to be notified.
                    List<Runnable> tasks = pool.shutdownNow();
                    if (tasks != null) {
                        for (Runnable runnable : tasks) {
                            if (runnable instanceof SyncTask) {
                                cancelledTasks.add((SyncTask) runnable);
                            }
                        }
                        for (Map.Entry<SyncTask, Future<?>> entry : activeTasks.entrySet()) {
                            if (tasks.contains(entry.getValue())) {
                                cancelledTasks.add(entry.getKey());
                            }
                        }
                    }
                }
            }

            // Clear thread pools hashmap
            threadPools = null;

            // Send notifications to all cancelled tasks
            for (SyncTask task : cancelledTasks) {
                task.wasCancelled();
            }
        }
    }

    /**
     * @brief Register some background ops to run at regular intervals
     */
    public void registerBackgroundOps() {
        unregisterBackgroundOps();

        // Register local server connection check
        connectionCheckId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {

            @Override
            public void safeRun() {
                LocalServerConnectionValidationTask task = new LocalServerConnectionValidationTask();

                // Run connection check task
                task.enqueue();
            }
        }, 10 * 60 * 1000, 10 * 60 * 1000);
    }

    /**
     * @brief Unregister background operations previously registered.
     */
    public void unregisterBackgroundOps() {
        // The initial -1 and the reset value 0 both mean nothing is registered.
        if (connectionCheckId > 0) {
            RunnableManager.getInstance().unregisterRunnable(connectionCheckId);
        }

        connectionCheckId = 0;
    }

    /**
     * @return true if services are started, otherwise false
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * @brief Called by the task when it is started.
     *
     * @param task started
     */
    void taskStarted(SyncTask task) {
        Log.d(TAG, "Started sync task: " + task);

        notifySyncStatusIfRequired();
    }

    /**
     * @brief Called by the task when it is stopped
     *
     * @param task that stopped
     * @param success whether task successfully finished or not
     */
    void taskFinished(SyncTask task, boolean success) {
        Log.d(TAG, "Finished sync task: " + task + ", success? " + success);

        //Remove the task from the task list
        synchronized(this) {
            Object removedObject = taskList.remove(task);
            if (removedObject == null) {
                Log.e(TAG, "Task finished but doesn't exist in the task list!");
            }
        }

        notifySyncStatusIfRequired();
    }

    /**
     * @brief Sync metadata from server for provided categories asynchronously.
     *
     * @param server to be synced
     * @param categories list of categories
     */
    public void syncMetadata(ZumoServer server, List<String> categories) {
        Set<FileCategory> categorySet= new HashSet<FileCategory>();
        for (String category : categories) {
            // valueOf is case-sensitive; an unknown name throws before any task is queued.
            categorySet.add(FileCategory.valueOf(category));
        }

        syncMetadata(server, categorySet);
    }

    /**
     * @brief Sync metadata from the server for provided categories asynchronously
     *
     * @param server to be synced
     * @param categories to sync
     */
    public void syncMetadata(ZumoServer server, Set<FileCategory> categories) {
        Log.i(TAG, "Syncing metadata for categories: " + categories + ", server="+ server);

        List<SyncTask> tasks = getSyncMetadataTasks(server, categories, false);

        for (SyncTask task : tasks) {
            task.enqueue();
        }
    }

    /**
     * @brief Reset metadata from the server for the provided categories asynchronously.
     *
     * @param server to reset metadata
     * @param categories to reset
     */
    public void resetMetadata(ZumoServer server, Set<FileCategory> categories) {
        Log.i(TAG, "Resetting metadata for categories: " + categories + ", server="+ server);

        List<SyncTask> tasks = getSyncMetadataTasks(server, categories, true);

        for (SyncTask task : tasks) {
            task.enqueue();
        }
    }

    /**
     * @brief Registers SyncManagerListener to receive SyncManager events
     *
     * @param listener to be registered
     */
    public void registerListener(SyncManagerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * @brief Unregisters SyncManagerListener to receive SyncManager events
     *
     * @param listener to unregister
     */
    public void unregisterListener(SyncManagerListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @brief Notifies all listeners when the syncing status changes
     */
    private void notifySyncStatusIfRequired() {
        boolean notify = false;
        boolean syncing;
        // Listeners fire only on transitions between idle and busy, not once per task. The
        // transition is decided under its own lock; listeners are called outside any lock.
        synchronized (mListeners) {
            if (isSyncing && taskList.isEmpty()) {
                isSyncing = false;
                notify = true;
            }
            else if(!isSyncing && !taskList.isEmpty()) {
                isSyncing = true;
                notify = true;
            }
            syncing = isSyncing;
        }

        if (notify) {
            // Notify all the listeners that the sync status changed
            for (SyncManagerListener listener : mListeners) {
                listener.syncStatus(syncing);
            }
        }
    }

    /**
     * @brief This is a helper method which returns a list of sync metadata tasks
     * for the provided category list.
     *
     * @param server to be synced
     * @param categories to be synced
     * @param forceReset if true, the table will be dropped and synced from start
     * @return a list of sync tasks for provided categories
     */
    private List<SyncTask> getSyncMetadataTasks(ZumoServer server, Set<FileCategory> categories, boolean forceReset) {
        List<SyncTask> tasks = new ArrayList<SyncTask>(categories.size());

        if (categories.contains(FileCategory.Music)) {
            tasks.add(new MusicSyncTask(server, forceReset));
        }

        // Video metadata isn't synced for ZumoDrive
        if (categories.contains(FileCategory.Video) && !server.isZumoDrive()) {
            tasks.add(new VideoSyncTask(server, forceReset));
        }

        if (categories.contains(FileCategory.Photo)) {
            tasks.add(new PhotoSyncTask(server, forceReset));
        }

        // Document is accepted but produces no task.
        if (categories.contains(FileCategory.Document)) {
            // Nothing to be done yet
        }

        return tasks;
    }
}
