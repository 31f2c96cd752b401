/*
 * Shows a transfer queue's progress in the Android status bar and replaces it with a summary once
 * the queue empties. The static factory picks a subclass from the notification type. The transfer
 * code then drives one instance through onTransferStarted, onTransferUpdated,
 * onTransferQueueChanged and onTransferFinished, which keep the remaining, completed and error
 * counts and re-post one ongoing notification. The protected on... and get... methods are hooks
 * that subclasses override to change how that notification is built, when progress is redrawn and
 * which icons and texts appear. Every post uses a tag and id derived from queue name and type, so
 * equal instances replace each other's notification.
 */
package com.elrador.sync.transfers.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.elrador.constants.TransferNotificationType;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.MotoUtils;
import com.elrador.sync.transfers.UserTransfer;

public class TransferNotification {
	private Context context;
	private PendingIntent pendingIntent;
	private PendingIntent finishedPendingIntent;
	private TransferNotificationType type;
	private String queueName;
	private int numRemaining;
	private int numCompleted;
	/**
	 * Failed transfers since the last reset; any nonzero count switches the finished icon and
	 * texts to their failed variants.
	 */
	private int numErrors;
	/**
	 * The ongoing notification currently posted, or null when none is showing; onTransferStarted
	 * creates it, reset clears it, and several callbacks leave it alone while it is null.
	 */
	private Notification notification;
	
	public static TransferNotification createTransferNotification(String queueName,
			TransferNotificationType type, Context context,
			PendingIntent pendingIntent, PendingIntent finishedPendingIntent) {
		// A null type falls back to DEFAULT, so the switch never receives null and the base class
		// is built.
		if (type == null) type = TransferNotificationType.DEFAULT;
		
		TransferNotification transferNotification = null;
		switch (type) {
		case PROGRESSBAR:
			transferNotification = new ProgressBarTransferNotification(
					queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
			
		case MUSIC:
			transferNotification = new MusicTransferNotification(
					queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
			
		case PHOTOGALLERY:
			transferNotification = new PhotoGalleryTransferNotification(
					queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
			
		case FILEMANAGER:
			transferNotification = new FileManagerTransferNotification(
					queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
			
		case DEFAULT:
		default:
			transferNotification = new TransferNotification(
					queueName, type, context, pendingIntent, finishedPendingIntent);
			break;
		}
		
		return transferNotification;
	}
	
	public TransferNotification(String queueName, TransferNotificationType type,
			Context context, PendingIntent pendingIntent, PendingIntent finishedPendingIntent) {
		this.queueName = queueName;
		this.type = type;
		setContext(context);
		setPendingIntent(pendingIntent);
		setFinishedPendingIntent(finishedPendingIntent);
	}

	/**
	 * Takes over the context and both intents of another instance for the same queue, and re-posts
	 * the showing notification so its tap action uses the new intent; with nothing showing, only
	 * the fields change and the next post picks them up.
	 */
	public void updateNotification(TransferNotification newNotification) {
		setContext(newNotification.getContext());
		setPendingIntent(newNotification.getPendingIntent());
		setFinishedPendingIntent(newNotification.getFinishedPendingIntent());
		
		if (notification != null) {
			notification = onUpdatedNotificationIntent(notification);
			if (notification != null) {
				getNotificationManager().notify(getTag(), getId(), notification);
			}
		}
	}
	
	/**
	 * Called when no transfer is able to start, shows a one-time message informing the user
	 * @param message Text used for the ticker and the description
	 */
	public final void onTransferCantStart(String message) {
		Notification oneTimeMessage = new Notification(getCantStartIcon(), message, 0); 
		
		oneTimeMessage.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		oneTimeMessage.flags |= Notification.FLAG_ONGOING_EVENT;

		oneTimeMessage.setLatestEventInfo(context, getCantStartTitle(), message, pendingIntent);
		
		// Posted under the same tag and id as the ongoing notification, so it replaces any
		// progress shown and is itself replaced by the next onTransferStarted or removed by reset.
		getNotificationManager().notify(getTag(), getId(), oneTimeMessage);
		oneTimeMessage.tickerText = null;
	}
	
	/**
	 * Called when a transfer is started.  It will update the notification icon and description.
	 * @param transfer UserTransfer that is started.  Because multiple transfers can be running, this only contains current transfer.
	 * @param remaining Total number remaining.
	 * @param completed Total number completed. 
	 */
	public final void onTransferStarted(UserTransfer transfer, int remaining, int completed) {
		numRemaining = remaining;
		numCompleted = completed;
		
		// The notification is built once per run of transfers; later starts only refresh its texts
		// through onPrepareNotification.
		if (notification == null) {
			notification = onCreateNotification(transfer, remaining);
		}

		notification = onPrepareNotification(notification, transfer, remaining);		
		getNotificationManager().notify(getTag(), getId(), notification);
		// Clearing the ticker on the kept object after posting means later re-posts of it, such as
		// from updateNotification, update silently instead of showing the ticker again.
		notification.tickerText = null;
	}
	
	/**
	 * Called to update the notification with the progress of the particular transfer.
	 * @param transfer  UserTransfer related to this update.
	 * @param current  Current byte amount of transfer finished at the time of the update.
	 * @param total  Total bytes for this transfer.
	 */
	public final void onTransferUpdated(UserTransfer transfer, long current, long total) {
		// The base shouldUpdateNotification always returns false, so byte progress is drawn only
		// by subclasses that override it; when they do, a fresh notification is built from the
		// current remaining count and passed to onUpdateNotification.
		if (shouldUpdateNotification(notification, transfer, current, total)) {
			notification = onCreateNotification(transfer, getRemaining());
			notification = onUpdateNotification(notification, transfer, current, total);
			
			// The ticker is cleared before posting, so progress redraws never show the ticker text
			// that onCreateNotification set.
			notification.tickerText = null;
			getNotificationManager().notify(getTag(), getId(), notification);
		}
	}
	
	/**
	 * Called when a transfer is finished.  Once nothing remains, a finished notification
	 * is shown and the state is reset.
	 */
	public final void onTransferFinished(UserTransfer transfer, boolean success, int remaining, int completed) {
		numRemaining = remaining;
		numCompleted = completed;
		// Each failed transfer is counted until reset, so one failure anywhere in the run makes
		// the final summary use the failed icon and texts.
		if (success == false) numErrors++;
		
		// Example: with three queued, the first two calls report remaining 2 and 1 and only update
		// counts; the third reports 0 and posts the summary.
		if (numRemaining == 0) {
			Notification finishedNotification = new Notification(getFinishedIcon(), getFinishedTicker(), System.currentTimeMillis());
			finishedNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			finishedNotification.setLatestEventInfo(context, getFinishedTitle(), getFinishedDescription(), finishedPendingIntent);
			// Posted with the id but no tag, so the tagged cancel in reset leaves it visible;
			// FLAG_AUTO_CANCEL removes it when tapped, and clearOneTimeNotification removes it by
			// id.
			getNotificationManager().notify(getId(), finishedNotification);
			
			// Reset runs only after the summary is built, because the finished texts read the
			// completed and error counts that reset sets to zero.
			reset();
		}
	}
	
	/**
	 * Called when the number of transfers changes.  While transfers remain, the ongoing
	 * notification is refreshed; once nothing remains, the state is reset.
	 */
	public final void onTransferQueueChanged(int remaining, int completed) {
		numRemaining = remaining;
		numCompleted = completed;
		
		// Without a showing notification there is nothing to refresh; a subclass may return null
		// from onQueueChangedNotification to skip the post and keep the old notification.
		if (notification != null && numRemaining > 0) {
			Notification newNotification = onQueueChangedNotification(notification, remaining);

			if (newNotification != null) {			
				notification = newNotification;
				notification.tickerText = null;

				getNotificationManager().notify(getTag(), getId(), notification);
			}
		}
		
		// Emptying the queue this way removes the ongoing notification without posting a summary,
		// unlike onTransferFinished.
		if (numRemaining == 0) {
			reset();
		}
	}
	
	/**
	 * Zeroes all counters and cancels the tagged ongoing notification; dropping the reference
	 * makes the next onTransferStarted build a new one.
	 */
	public void reset() {
		numErrors = 0;
		numCompleted = 0;
		numRemaining = 0;
		
		getNotificationManager().cancel(getTag(), getId());
		notification = null;
	}
	
	/**
	 * Cancels by id without a tag, which matches the finished summary posted in onTransferFinished
	 * but not the tagged notifications.
	 */
	public final void clearOneTimeNotification() {
		NotificationManager notifyMgr = getNotificationManager();		
		notifyMgr.cancel(getId());
	}
	
	/**
	 * Builds an ongoing, alert-once notification whose ticker names the started transfer; texts
	 * and the intent are added afterwards by onPrepareNotification or onUpdateNotification.
	 */
	protected Notification onCreateNotification(UserTransfer transfer, int remaining) { 
		Notification updateNotification = new Notification(getIcon(), getStartedTicker(transfer), 0);
		updateNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		updateNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		return updateNotification;		
	}
	
	protected Notification onPrepareNotification(Notification notification, UserTransfer transfer, int remaining) {
		notification.setLatestEventInfo(context, getTitle(), getDescription(), pendingIntent);
		return notification;
	}
	
	protected boolean shouldUpdateNotification(Notification notification, UserTransfer transfer, long current, long total) {
		return false;
	}
	
	protected Notification onUpdateNotification(Notification notification, UserTransfer transfer, long current, long total) {
		return notification;
	}
	
	
	protected Notification onUpdatedNotificationIntent(Notification notification) {
		notification.setLatestEventInfo(context, getTitle(), getDescription(), pendingIntent);
		return notification;
	}
	
	protected Notification onQueueChangedNotification(Notification notification, int remaining) {
		notification.setLatestEventInfo(context, getTitle(), getDescription(), pendingIntent);
		return notification;
	}

	public final PendingIntent getPendingIntent() {
		return pendingIntent;
	}

	private void setPendingIntent(PendingIntent pendingIntent) {
		this.pendingIntent = pendingIntent;
	}
	
	public final PendingIntent getFinishedPendingIntent() {
		return finishedPendingIntent;
	}

	private void setFinishedPendingIntent(PendingIntent finishedPendingIntent) {
		this.finishedPendingIntent = finishedPendingIntent;
	}
	
	/**
	 * Helper function to get the notification manager using the current context.
	 */
	protected final NotificationManager getNotificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	protected final int getRemaining() {
		return numRemaining;
	}
	
	protected final int getCompleted() {
		return numCompleted;
	}
	
	public final int getErrors() {
		return numErrors;
	}
	
	/**
	 * Example: for type MUSIC the tag is TransferNotification_MUSIC; subclasses use the base class
	 * name too, so only the type separates tags.
	 */
	protected final String getTag() {
		return TransferNotification.class.getSimpleName() + "_" + getType();
	}
	
	/**
	 * Derived from hashCode, that is from queue name and type, so two instances for the same queue
	 * and type post to the same slot and replace each other.
	 */
	protected final int getId() {
		return this.hashCode();
	}
	
	protected int getCantStartIcon() {
		return R.drawable.sync_error;
	}

	protected int getIcon() {
		return R.drawable.sync_icon;
	}
	
	protected int getFailedIcon() {
		return R.drawable.sync_failed;
	}

	protected int getFinishedIcon() {
		// Any recorded error picks the failed icon; otherwise getIcon is used, including a
		// subclass override of it.
		return (getErrors() == 0) ? getIcon() : getFailedIcon();
	}
	
	private void setContext(Context context) {
		this.context = context;
	}
	
	protected final Context getContext() {
		return context;
	}
	
	public final TransferNotificationType getType() {
		return type;
	}
	
	public final String getQueueName() {
		return queueName;
	}

	protected String getCantStartTitle() {
		return String.format("%s", getQueueName());
	}
	
	protected String getTitle() {
		return String.format("%s", getQueueName());
	}

	/**
	 * When MotoUtils.isDataSaverOn and ZumoDroid.isConnectingOverMobile both hold, a fixed
	 * data-saver message replaces the counts; the method is final, so subclasses change only
	 * getDescriptionText.
	 */
	protected final String getDescription() {
		boolean dataSaverOn = MotoUtils.isDataSaverOn(context);
		if (dataSaverOn && ZumoDroid.isConnectingOverMobile()) {
			return getContext().getResources().getString(R.string.transfer_data_saver);
		}
		return getDescriptionText();
	}
	
	protected String getDescriptionText() {
		// The plural form is chosen by the remaining count and the format gets completed then
		// remaining; for example 3 done and 2 left selects the form for 2 with arguments 3 and 2.
		return getContext().getResources().getQuantityString(R.plurals.shared_notification_text_working, getRemaining(), getCompleted(), getRemaining());
	}
	
	protected final String getStartedTicker(UserTransfer transfer) {
		return getContext().getResources().getString(R.string.shared_notification_ticker_working, transfer.getFriendlyName());
	}
	
	protected String getFinishedTitle() {
		return String.format("%s", getQueueName());
	}
	
	protected String getFinishedDescription() {
		// The success text gets the completed count as both plural selector and format argument;
		// the failed text gets it only as selector.
		return (getErrors() == 0) ? getContext().getResources().getQuantityString(R.plurals.shared_notification_text_done_success, getCompleted(), getCompleted()) :
			getContext().getResources().getQuantityString(R.plurals.shared_notification_text_done_failed, getCompleted());
	}
	
	protected final String getFinishedTicker() {
		return  (getErrors() == 0) ? getContext().getResources().getQuantityString(R.plurals.shared_notification_ticker_done_success, getCompleted()) :
			getContext().getResources().getQuantityString(R.plurals.shared_notification_text_done_failed, getCompleted());		
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only queue name and type enter the hash and equality, matching getId; context, intents
		// and counters are ignored.
		result = prime * result + ((queueName == null) ? 0 : queueName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof TransferNotification)) return false;
		TransferNotification other = (TransferNotification) obj;
		if (queueName == null) {
			if (other.queueName != null) return false;
		} else if (!queueName.equals(other.queueName)) return false;
		if (type != other.type) return false;
		return true;
	}
}
