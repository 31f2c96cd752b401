/*
 * Builds a server-info sync task whose listener records each callback, then enqueues it while the
 * sync manager is not running. It expects enqueue to return false, exactly one "cancelled"
 * callback and no finish callback, and the task to report itself cancelled afterwards.
 */
package com.elrador.sync;

import static org.junit.Assert.*;

import com.elrador.sync.server.LocalServerInfoSyncTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTaskEnqueueTest {
    @Test
    public void taskEnqueuedWhileSyncManagerIsNotRunningIsReportedCancelled() {
        final List<String> heard = new ArrayList<String>();
        SyncTask task = new LocalServerInfoSyncTask(new SyncTask.SyncTaskListener() {
            public void onTaskDidFinish(SyncTask t, boolean success) {
                heard.add("finished " + success);
            }

            public void onTaskWasCancelled(SyncTask t) {
                heard.add("cancelled");
            }
        });
        assertFalse(SyncManager.getInstance().isRunning());
        assertFalse(task.enqueue());
        assertEquals(java.util.Collections.singletonList("cancelled"), heard);
        assertTrue(task.isCancelled());
    }
}
