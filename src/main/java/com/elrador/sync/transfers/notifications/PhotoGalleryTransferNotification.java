/*
 * Progress-bar transfer notification with no behaviour of its own; the constructor passes every
 * argument to the parent unchanged.
 */
package com.elrador.sync.transfers.notifications;

import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;

public class PhotoGalleryTransferNotification extends ProgressBarTransferNotification {

    public PhotoGalleryTransferNotification(String id, TransferNotificationType type, Context context, PendingIntent intent, PendingIntent cancelIntent) {
        super(id, type, context, intent, cancelIntent);
    }


}
