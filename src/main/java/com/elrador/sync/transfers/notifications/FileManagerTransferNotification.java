/*
 * Progress-bar notification that keeps a reference to the transfer given to its create, prepare
 * and update hooks. Each hook then hands off unchanged to the parent.
 */
package com.elrador.sync.transfers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.sync.transfers.UserTransfer;

public class FileManagerTransferNotification extends ProgressBarTransferNotification {
    /**
     * Holds the transfer from the most recent hook call, and stays null until the first one.
     */
    private UserTransfer currTransfer = null;
    
    public FileManagerTransferNotification(String id, TransferNotificationType type, Context context, PendingIntent intent, PendingIntent cancelIntent) {
        super(id, type, context, intent, cancelIntent);
    }
    
    @Override
    protected Notification onCreateNotification(UserTransfer task, int queueCount) {
        currTransfer = task;
        return super.onCreateNotification(task, queueCount);
    }
    
    @Override
    protected Notification onPrepareNotification(Notification notification, UserTransfer task, int queueCount) {
        currTransfer = task;
        return super.onPrepareNotification(notification, task, queueCount);
    }
    
    @Override
    protected Notification onUpdateNotification(Notification notification, UserTransfer task, long current, long total) {
        currTransfer = task;
        return super.onUpdateNotification(notification, task, current, total);
    }

}
