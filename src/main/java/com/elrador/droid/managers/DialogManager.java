/*
 * Builds and refreshes the activity-managed dialogs of the Activity.showDialog API, keyed by the
 * DialogType ordinal. Callers first store a title, message, optional icon and listeners in static
 * fields, then call showDialog; the platform asks the activity for the dialog once per id and
 * prepares it on every show, and createDialog and prepareDialog fit those two steps by reading
 * that shared state. Because the state is static and outlives each dialog, values from one dialog
 * carry into the next until they are overwritten or reset() clears them.
 */
package com.elrador.droid.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elrador.droid.R;

/**
 * A class for displaying dialogs through an activity's
 * showDialog() or dismissDialog() method, so that the dialog
 * title or message can be changed after it appears.
 * 
 */
public class DialogManager
{
    /**
     * Each constant's ordinal doubles as the dialog id. The two flags choose, per button, between
     * a listener that only dismisses (true) and the stored caller listener (false):
     * QUERY(false,true) runs mQueryClickListener on OK while Cancel just dismisses.
     */
    public enum DialogType
    {
        ALERT(true,true),
        ALERT_WITH_ACTION(false,true),
        INDETERMINATE_PROGRESS(),
        PROGRESS(),
        QUERY(false,true),
        QUERY_WITH_CANCEL(false,false); 
        
        boolean defaultOkButton;
        boolean defaultCancelButton;
        
        
        /**
         * Progress types take this form; their flags are not read by createDialog or
         * prepareDialog.
         */
        DialogType() 
        {
        	this(true,true);        	
        }
        DialogType(boolean defaultOkButton)
        {
            this(defaultOkButton,true);        	
        }
        DialogType(boolean defaultOkButton,boolean defaultCancelButton)
        {
            this.defaultOkButton = defaultOkButton;
        	this.defaultCancelButton = defaultCancelButton;
        }
        
        /**
         * Matches by ordinal, the inverse of showDialog's type.ordinal(); an id with no matching
         * constant gives null.
         */
        static DialogType getDialogType(int dialogId)
        {
            for (DialogType dialogType : DialogType.values())
            {
                if (dialogType.ordinal() == dialogId)
                {
                    return dialogType;
                }
            }
            return null;
        }
    }
 
    private final static String TAG = DialogManager.class.getSimpleName();

    /**
     * Shared content for whichever dialog is created or prepared next; set through the setters
     * below before showDialog.
     */
    private static String mTitle;
    
    private static String mMessage;
    private static int mIcon;
    /**
     * Tells whether mIcon applies; reset() clears only this flag, so a stale mIcon is then
     * ignored.
     */
    private static boolean mIconSet = false;
    
    /**
     * Used only for buttons whose DialogType flag is false.
     */
    private static DialogInterface.OnClickListener mQueryClickListener;
    private static DialogInterface.OnClickListener mCancelClickListener;
    /**
     * Attached to every prepared dialog, whatever its type.
     */
    private static DialogInterface.OnCancelListener mOnCancelListener;
    
    /**
     * Call before filling in a new dialog so no earlier title, message, listener or icon flag
     * leaks into it; mIcon itself is left as is.
     */
    public static void reset()
    {
    	mTitle = null;
    	mMessage = null;
    	
    	mQueryClickListener = null;
    	mCancelClickListener = null;
    	mOnCancelListener = null;
    	
    	mIconSet = false;
    }
    
    /**
     * The platform creates the dialog for this id on first use and prepares it on each call.
     */
    public static void showDialog(Activity parent, DialogType type) {
        parent.showDialog(type.ordinal());
    }
    
    /**
     * Activity.dismissDialog throws IllegalArgumentException when no dialog with this id was ever
     * shown.
     */
    public static void dismissDialog(Activity parent, DialogType type) {
        parent.dismissDialog(type.ordinal());
    }

    private static Toast displayToast(Activity parent, int duration, String message) {
        Toast toast = Toast.makeText(parent, message, duration);
        toast.show();
        
        return toast;
    }

    public static Toast displayToast(Activity parent, int duration, int resourceId) {
        return displayToast(parent, duration, parent.getResources().getString(resourceId));
    }
    
    public static Toast displayToast(Activity parent, int duration, int resourceId, Object... args) {
        return displayToast(parent, duration, parent.getResources().getString(resourceId, args));
    }

    /**
     * Runs once per id; what is set here is a first draft that prepareDialog overwrites before
     * each show.
     */
    public static Dialog createDialog(Activity parent, int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);

        builder.setTitle(mTitle);
        builder.setMessage(mMessage);
        
        // Non-cancelable by default, so back does not close alerts; the query and progress
        // branches turn it back on.
        builder.setCancelable(false);
        
        if(mIconSet)
            builder.setIcon(mIcon);
        
        DialogType type = DialogType.getDialogType(id);
        
        AlertDialog dialog;
        
        switch (type) {
            case PROGRESS:
            case INDETERMINATE_PROGRESS:
            	// Built directly rather than from the builder, so the stored title and icon do not
            	// reach it, only the message.
            	ProgressDialog progressDialog = new ProgressDialog(parent);
            	dialog = progressDialog;	
            	
                progressDialog.setMessage(mMessage);
                if(type == DialogType.PROGRESS)
                {
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setIndeterminate(false);
                }
                else
                {
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                }
                // A max of 100 lets callers report percent: setProgress(40) fills 40 percent of
                // the horizontal bar.
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.setCancelable(true);
                break;
            case ALERT:
            case ALERT_WITH_ACTION:
                // ALERT gets a dismiss-only button; ALERT_WITH_ACTION runs mQueryClickListener
                // instead.
                builder.setNeutralButton(okString(parent), 
                		type.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);

                dialog = builder.create();
                break;
            case QUERY:
            case QUERY_WITH_CANCEL:
                builder.setPositiveButton(okString(parent), 
                		type.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
                builder.setNegativeButton(cancelString(parent), 
                		type.defaultCancelButton ? getDefaultOnClickListener() : mCancelClickListener);
                builder.setCancelable(true);
                dialog = builder.create();
                break;
            default:
            	dialog = null;
            	Log.e(TAG, "Unexpected dialog ID in DialogManager createDialog()");
        }
        
        return dialog;
    }

    /**
     * Runs before every show, so it rewrites title, message and buttons from the current static
     * state; without it a reused dialog would keep the text from its first show.
     */
    public static void prepareDialog(Activity parent, int id, Dialog dialog) {
        DialogType type = DialogType.getDialogType(id);
        
        switch (type) {
            case PROGRESS:
            case INDETERMINATE_PROGRESS:
            	// A dialog of the wrong class is only logged; the cancel listener below is still
            	// set.
            	if(!(dialog instanceof ProgressDialog))
            	{
            		Log.e(TAG, "Our dialog to prepare was not a ProgressDialog for type: " + type);
            		break;
            	}
            	
            	ProgressDialog progressDialog = (ProgressDialog)dialog;	
            	
                progressDialog.setMessage(mMessage);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                break;

            case ALERT:
            case ALERT_WITH_ACTION:
            	if(!(dialog instanceof AlertDialog))
            	{
            		Log.e(TAG, "Our dialog to prepare was not an AlertDialog for type: " + type);
            		break;
            	}
            	
            	AlertDialog alert = (AlertDialog)dialog;
            	alert.setTitle(mTitle);
            	alert.setMessage(mMessage);
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, okString(parent), 
                		type.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
                break;

            case QUERY:        
            case QUERY_WITH_CANCEL:
            	if(!(dialog instanceof AlertDialog))
            	{
            		Log.e(TAG, "Our dialog to prepare was not an AlertDialog for type: " + type);
            		break;
            	}

            	AlertDialog query = (AlertDialog)dialog;
            	query.setTitle(mTitle);
            	query.setMessage(mMessage);
                // Positive and negative buttons are rebound with the same flag rule as in
                // createDialog.
                query.setButton(DialogInterface.BUTTON_POSITIVE, okString(parent),
                		type.defaultOkButton ? getDefaultOnClickListener() : mQueryClickListener);
                query.setButton(DialogInterface.BUTTON_NEGATIVE, cancelString(parent),
                		type.defaultCancelButton ? getDefaultOnClickListener() : mCancelClickListener);
                break;
            default:
                Log.e(TAG, "Unexpected dialog ID in DialogManager prepareDialog()");
        }
        
        // Applied for every type, so after reset() a reused dialog's earlier cancel listener is
        // replaced by null.
        dialog.setOnCancelListener(mOnCancelListener);
    }
    
    private static void setTitle(String title) {
        mTitle = title;
    }
    
    public static void setTitle(Context context, int resourceId) {
        setTitle(context.getResources().getString(resourceId));
    }
    
    public static void setTitle(Context context, int resourceId, Object... args) {
    	setTitle(context.getResources().getString(resourceId,args));
    }

    private static void setMessage(String message) {
        mMessage = message;
    }

    /**
     * msg.obj must be a String or null; any other object fails the cast.
     */
    public static void setMessage(Message msg) {
        setMessage((String)msg.obj);
    }
    
    public static void setMessage(Context context, int resourceId) {
    	setMessage(context.getResources().getString(resourceId));
    }
    
    public static void setMessage(Context context, int resourceId, Object... args) {
        setMessage(context.getResources().getString(resourceId, args));
    }

    public static void setIcon(int resourceId)
    {
    	mIcon = resourceId;
    	mIconSet = true;
    }
    
    public static void setQueryClickListener(DialogInterface.OnClickListener onClickListener)
    {
    	mQueryClickListener = onClickListener;
    }
    
    public static void setCancelClickListener(DialogInterface.OnClickListener onClickListener)
    {
    	mCancelClickListener = onClickListener;
    }
    
    public static void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
    	mOnCancelListener = onCancelListener;
    }
    
    private static String okString(Context context) {
    	return context.getResources().getString(R.string.command_ok);
    }
    
    private static String cancelString(Context context) {
    	return context.getResources().getString(R.string.command_cancel);
    }

    /**
     * A fresh listener on each call that only dismisses the dialog; used wherever a DialogType
     * flag is true.
     */
    private static DialogInterface.OnClickListener getDefaultOnClickListener()
    {
    	return new DialogInterface.OnClickListener() 
    	{
            public void onClick(DialogInterface dialog, int id) 
            {
            	dialog.dismiss();
            }
    	};
    }
}
