package com.elrador.sync;

import com.elrador.configuration.UpdateSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;

/**
 * Asks the central service whether a newer client exists and stores the answer for the dashboard.
 */
public class ClientUpdateSyncTask extends SyncTask {

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.LOW;
    }

    @Override
    public boolean execute() throws RemoteServerException {
        UpdateSettings.setUpdateInfo(ZumoManager.getInstance().getZumoDrive().getClientUpdateInfo(
                ZumoDroid.getInstance().getClientUpdateString(), ZumoDroid.getAppVersionCode()));
        return true;
    }

    @Override
    public int hashCode() {
        return ClientUpdateSyncTask.class.hashCode();
    }

    /**
     * All update checks are the same task.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ClientUpdateSyncTask;
    }
}
