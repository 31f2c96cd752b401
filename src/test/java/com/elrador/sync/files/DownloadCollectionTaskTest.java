/*
 * Checks how DownloadCollectionTask.executeSubTasks judges one item's list of tasks. Every fake
 * task appends its name to the shared ran list, so each test checks both the returned result and
 * which tasks actually ran, in order. A failing first task is expected to stop the list and give
 * false. A successful first task lets the later tasks run, even when one returns false or throws,
 * and the result stays true. A transfer that cannot start as the first task is expected to run
 * nothing and hand its status string to the collection.
 */
package com.elrador.sync.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a collection download judges the tasks of one item (its file, then its extras). */
@RunWith(RobolectricTestRunner.class)
public class DownloadCollectionTaskTest {
    /**
     * Task names in the order their execute ran; the first test runs two lists on this same
     * instance, so it clears the list in between.
     */
    private final List<String> ran = new ArrayList<String>();

    @Test
    public void onlyTheFirstTaskOfAnItemDecidesItsResult() {
        DownloadCollectionTask collection = collection();
        assertFalse(collection.executeSubTasks(Arrays.asList(task("file", false), task("thumbnail", true))));
        assertEquals(Arrays.asList("file"), ran);

        ran.clear();
        // The thumbnail's false and the preview's exception are expected to leave the file task's
        // true as the result.
        assertTrue(collection.executeSubTasks(Arrays.asList(task("file", true), task("thumbnail", false),
                task("preview", null))));
        assertEquals(Arrays.asList("file", "thumbnail", "preview"), ran);
    }

    @Test
    public void aFirstTransferThatCannotStartFailsTheItemWithItsStatus() {
        // Downloads wait for Wi-Fi by default and the device is not on Wi-Fi.
        TransferSyncTask waiting = new TransferSyncTask() {
            @Override
            public SyncManager.Priority getPriority() {
                return SyncManager.Priority.LOW;
            }

            @Override
            public boolean execute() {
                ran.add("file");
                return true;
            }
        };
        DownloadCollectionTask collection = collection();
        assertFalse(collection.executeSubTasks(Arrays.<SyncTask>asList(waiting, task("thumbnail", true))));
        // Empty: the transfer's execute, which would add "file", is expected never to be called.
        assertTrue(ran.isEmpty());
        // The collection is expected to report the transfer's own status string as its status.
        assertEquals(waiting.getStatusString(), collection.getStatusString());
    }

    private static DownloadCollectionTask collection() {
        // No server ids and a trivial execute, so only executeSubTasks is exercised.
        return new DownloadCollectionTask(false, true, false) {
            @Override
            protected Collection<String> getServerIds() {
                return Collections.emptyList();
            }

            @Override
            public boolean execute() {
                return true;
            }
        };
    }

    /** A task that records its run and returns the result, or throws when it is null. */
    private SyncTask task(final String name, final Boolean result) {
        return new SyncTask() {
            @Override
            public SyncManager.Priority getPriority() {
                return SyncManager.Priority.LOW;
            }

            @Override
            public boolean execute() throws Exception {
                ran.add(name);
                if (result == null) {
                    throw new Exception(name + " failed");
                }
                return result;
            }
        };
    }
}
