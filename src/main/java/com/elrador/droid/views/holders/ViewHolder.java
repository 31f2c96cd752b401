package com.elrador.droid.views.holders;

import android.content.Context;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Helps implement the View Holder design pattern.
 * This pattern is used primarily for Adapter views (like ListView), where the views start to get recycled
 * as you scroll off screen and appear back onscreen. The View Holder can hold additional information so that
 * the Adapter doesn't lose or recompute it.
 * This implementation maintains a subview for a list item. Classes extending this can hold additional
 * properties.
 */
public abstract  class ViewHolder {

    /**
     * Stays null when the holder was built without a layout id.
     */
    private View view;

    /**
     * Creates the "view under management" by this View Holder (and inflates it).
     * @param context
     * @param resourceID the id of the layout resource to inflate
     */
    protected ViewHolder(final Context context, final Integer resourceID) {
        // A null id skips inflation and leaves getView() null, for subclasses that supply no
        // layout.
        if (resourceID != null) {
            try {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null root, the layout's own layout_ attributes are not applied.
                view = inflater.inflate(resourceID, null);
                // Lets an adapter get this holder back from a recycled view through getTag().
                view.setTag(this);
            } catch (InflateException e) {
                Log.e(getClass().getSimpleName(), "Inflation Exception in view holder", e);
                // Rethrown after logging, so construction fails instead of yielding a holder with
                // no view.
                throw e;
            }
         }
    }

    /**
     * Returns a view to be implemented by the Adapter (the subview of the item full view)
     * @return the inflated view, or null if no layout was given
     */
    public View getView() {
        return view;
    }

}
