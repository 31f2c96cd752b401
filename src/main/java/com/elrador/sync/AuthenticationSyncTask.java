package com.elrador.sync;

import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;

/**
 * @brief Task that validates that our authentication is still valid
 */
public class AuthenticationSyncTask extends SyncTask {
    private static final String TAG = AuthenticationSyncTask.class.getSimpleName();

    /**
     * Default constructor
     */
    public AuthenticationSyncTask() {
        super();
    }

    /**
     * @param listener {@link SyncTaskListener} to be attached
     */
    public AuthenticationSyncTask(SyncTaskListener listener) {
        super(listener);
    }

    /**
     * @return {@link SyncManager.Priority} of this task
     */
    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    /**
     * @brief Execute the core piece of this task
     * @return true if the execution succeeded, otherwise false
     * @throws Exception in case of failure
     */
    @Override
    public boolean execute() throws Exception {
        // When not authenticated or offline, nothing is checked and the task still reports
        // success.
        if(AuthenticationManager.getInstance().isAuthenticated() && ZumoDroid.isOnline()) {
            try {
                if(!AuthenticationManager.getInstance().verifyCredentials()) {
                    //We were unable to verify and we care about the result
                    Log.w(TAG, "Could not verify credentials");
                    return false;
                }
            } catch(Exception e) {
                // An exception while verifying is only logged and falls through to true; only an
                // explicit false from verifyCredentials fails the task.
                Log.w(TAG, "Exception validating our credentials...", e);
            }
        }
        return true;
    }

    /**
     * @return String representation of this task
     */
    @Override
    public String toString() {
        return super.toString() + " User=" + AuthenticationManager.getInstance().getCredentials();
    }

    /**
     * @return integer hashcode of this task
     */
    @Override
    public int hashCode() {
        // Every instance returns the same hash and equals() matches any AuthenticationSyncTask, so
        // SyncManager keeps at most one active; a second add only attaches its listeners to the
        // active one.
        return 15;
    }

    /**
     * @param o {@link Object} to be compared
     * @return true if the object equals this one, otherwise false
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this != o) {
            if (o == null) {
                equal = false;
            } else if (!(o instanceof AuthenticationSyncTask)) {
                equal = false;
            }
        }
        return equal;
    }
}
