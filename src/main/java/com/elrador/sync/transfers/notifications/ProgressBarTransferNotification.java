/*
 * Builds and refreshes an ongoing progress notification for a transfer in one of two modes. If the
 * Notification.Builder class loads, the hooks call it through reflection and rebuild the
 * notification from it each time. Otherwise, or if building fails in onCreateNotification, a plain
 * Notification with a custom RemoteViews progress layout is changed in place. The hooks share
 * builder and useCustomView. In builder mode, onCreateNotification must run first, because the
 * other hooks call methods on the builder it creates. reset drops the builder but keeps the mode.
 */
package com.elrador.sync.transfers.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.R;
import com.elrador.sync.transfers.UserTransfer;

public class ProgressBarTransferNotification extends TransferNotification {

    /**
     * Starts true and is cleared only by the constructor's class probe. It is set back to true for
     * good if builder creation fails.
     */
    private boolean useCustomView = true;
    /**
     * Typed as Object because the Builder type is reached only through reflection. It is created
     * in onCreateNotification and reused by the later hooks.
     */
    private Object builder = null;
    
    public ProgressBarTransferNotification(String id, TransferNotificationType type, Context context, PendingIntent intent, PendingIntent cancelIntent) {
        super(id, type, context, intent, cancelIntent);
        
        try {
            // If the class is missing, the exception is swallowed and custom-view mode stays on.
            Class.forName("android.app.Notification$Builder");
            useCustomView = false;
        } catch (Exception e) {}
    }
    
    @Override
    protected Notification onCreateNotification(UserTransfer task, int queueCount) {
        Notification notification = null;
        Context context = getContext();
        
        if (!useCustomView) {
            
            try {
                // Notification.Builder is accessed through reflection so the class also loads where it is missing
                Class<?> builderClazz = Class.forName("android.app.Notification$Builder");
                builder = builderClazz.getConstructor(Class.forName("android.content.Context")).newInstance((Object)context);
                
                builder.getClass()
                     .getMethod("setSmallIcon", int.class).invoke(builder, getIcon());
                builder.getClass()
                     .getMethod("setWhen", long.class).invoke(builder, (long)0);
                    
                    builder.getClass()
                        .getMethod("setTicker", CharSequence.class).invoke(builder, getStartedTicker(task));
                    
                builder.getClass()
                        .getMethod("setOngoing", boolean.class).invoke(builder, true);
                
                builder.getClass()
                        .getMethod("setOnlyAlertOnce", boolean.class).invoke(builder, true);
                
                builder.getClass()
                     .getMethod("setContentTitle", CharSequence.class).invoke(builder, getTitle());
                
                builder.getClass()
                     .getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
                
                builder.getClass()
                    .getMethod("setContentInfo", CharSequence.class).invoke(builder, "0%");
                
                // Starts on a 0-of-100 scale; onUpdateNotification switches to a 0-of-10000 scale.
                builder.getClass()
                    .getMethod("setProgress", int.class, int.class, boolean.class).invoke(builder, 100, 0, false);
                
                notification = (Notification)builder.getClass().getMethod("getNotification").invoke(builder);
            } catch (Exception e) {
                android.util.Log.e("ProgressNotification", "Error", e);
                // Any reflection failure switches this object to custom views for the rest of its
                // life, and the fallback below runs at once.
                useCustomView = true;
                builder = null;
                notification = null;
            }
        
        }
        
        // Also taken when the builder returned a null notification.
        if (useCustomView || notification == null) {
            notification = new Notification(getIcon(), getStartedTicker(task), 0L);
            // Ongoing matches the builder's setOngoing(true), so the user cannot dismiss the
            // notification.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // The later custom-mode hooks write to the ids description, progress_bar and
            // progress_text in this layout, so it must contain them.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
            contentView.setImageViewResource(R.id.icon, getIcon());
            notification.contentView = contentView;
        }
        return notification;
    }
    
    
    @Override
    protected Notification onPrepareNotification(Notification notification, UserTransfer task, int queueCount) {
        // Builder mode replaces the passed notification with a fresh one from the builder. If
        // reflection fails, the passed notification comes back unchanged and gets no new content
        // intent.
        if (!useCustomView) {
            
            try {
                builder.getClass()
                     .getMethod("setContentTitle", CharSequence.class).invoke(builder, getTitle());
                
                builder.getClass()
                     .getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
                
                builder.getClass()
                    .getMethod("setContentInfo", CharSequence.class).invoke(builder, "0%");
                
                builder.getClass()
                    .getMethod("setProgress", int.class, int.class, boolean.class).invoke(builder, 100, 0, false);
                
                notification = (Notification)builder.getClass().getMethod("getNotification").invoke(builder);
            } catch (Exception e) {
                return notification;
            }
            
            try {
                // A failure here is ignored, so the notification is still returned.
                notification.contentIntent = getPendingIntent();
            } catch (Exception e) {}
            
        } else {
        
            // Custom mode changes the contentView that onCreateNotification attached and resets
            // the bar to 0 of 10000.
            notification.contentIntent = getPendingIntent();
            notification.contentView.setTextViewText(R.id.description, getDescription());
            notification.contentView.setProgressBar(R.id.progress_bar, 10000, 0, false);
            notification.contentView.setTextViewText(R.id.progress_text, "0%");
        }
        return notification;
    }
    
    @Override
    protected boolean shouldUpdateNotification(Notification notification, UserTransfer task, long current, long total) {
        // Always true, so every progress report rebuilds the notification.
        return true;
    }
    
    @Override
    protected Notification onUpdateNotification(Notification notification, UserTransfer task, long current, long total) {

        
        // Example: 2,500 of 10,000 bytes gives progress 2500 and pctProgress 25. If total is 0,
        // the division gives NaN when current is 0 (cast to 0) and Infinity otherwise (cast to
        // Integer.MAX_VALUE).
        int progress = (int)((double)current / (double)total * 10000);
        int pctProgress = (int)((double)current / (double)total * 100);
        
        if (!useCustomView) {
            
            try {
                builder.getClass()
                     .getMethod("setContentTitle", CharSequence.class).invoke(builder, getTitle());
                
                builder.getClass()
                     .getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
                
                builder.getClass()
                    .getMethod("setContentInfo", CharSequence.class).invoke(builder, pctProgress + "%");
                
                builder.getClass()
                    .getMethod("setProgress", int.class, int.class, boolean.class).invoke(builder, 10000, progress, false);
                
                // If this fails, the passed notification is kept and still gets the content intent
                // below.
                notification = (Notification)builder.getClass().getMethod("getNotification").invoke(builder);
            } catch (Exception e) {}
        
        } else {
            // Custom mode uses getDescriptionText here, while prepare and queue changes use
            // getDescription.
            notification.contentView.setTextViewText(R.id.description, getDescriptionText());
            notification.contentView.setProgressBar(R.id.progress_bar, 10000, progress, false);
            notification.contentView.setTextViewText(R.id.progress_text, pctProgress + "%");
        }
        
        // The content intent is set in both modes.
        notification.contentIntent = getPendingIntent();
        return notification;
    }
    
    @Override
    protected Notification onUpdatedNotificationIntent(Notification notification) {
        notification.contentIntent = getPendingIntent();
        return notification;
    }
    
    @Override
    protected Notification onQueueChangedNotification(Notification notification, int queueCount) {
        
        // Only the title and text change. In builder mode the builder keeps its last progress
        // values, so the rebuilt notification shows them again.
        if (!useCustomView) {
            
            try {
                builder.getClass()
                     .getMethod("setContentTitle", CharSequence.class).invoke(builder, getTitle());
                
                builder.getClass()
                     .getMethod("setContentText", CharSequence.class).invoke(builder, getDescriptionSubText());
                
                notification = (Notification)builder.getClass().getMethod("getNotification").invoke(builder);
            } catch (Exception e) {
                return notification;
            }
            
            try {
                notification.contentIntent = getPendingIntent();
            } catch (Exception e) {}
          
        } else {
            // Custom mode updates only the description; the progress bar keeps its current values.
            notification.contentView.setTextViewText(R.id.description, getDescription());
        }
        return notification;
    }
    
    @Override
    protected String getDescriptionText() {
        return super.getDescriptionText();
    }
    
    /**
     * Calls the parent's getDescriptionText directly, so a subclass override of getDescriptionText
     * does not change the builder's content text.
     */
    protected String getDescriptionSubText() {
        return super.getDescriptionText();
    }
    
    @Override
    protected int getIcon() {
        // Builder mode always shows the transfer-sync icon. Custom mode uses the parent's icon,
        // including right after a failed builder attempt flips the mode.
        int icon = R.drawable.ic_status_bar_transfer_sync; 
                
        if (!useCustomView) {
            return icon;
        }
        
        return super.getIcon();
    }
    
    @Override
    public final void reset() {
        super.reset();
        builder = null;
    }

}
