package com.elrador.droid.views.holders;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.droid.R;

/**
 * Adds a subtitle to the list item view.
 */
public class SubtitledListItemViewHolder<T extends ZumoIdentifiable> extends ListItemViewHolder<T> {

    /**
     * Both text views come from the inflated layout, so getView() must be non-null by this point.
     */
    private TextView subTitleText;
    private TextView subtitleRightText;

    private int subtitleTextColor;

    public SubtitledListItemViewHolder(final Context context) {
        this(context, R.layout.item_two_line);
    }

    protected SubtitledListItemViewHolder(final Context context, final int resourceID) {
        super(context, resourceID);
        // The layout must contain R.id.subTitle and R.id.subtitleRightText. findViewById returns
        // null otherwise, and the show/hide methods below would then throw.
        subTitleText = (TextView) getView().findViewById(R.id.subTitle);
        subtitleRightText = (TextView) getView().findViewById(R.id.subtitleRightText);
        // Read once so showEnabled can restore the normal colour after showDisabled has replaced
        // it.
        subtitleTextColor = context.getResources().getColor(R.color.subTitleTextColor);
    }

    public TextView getSubTitleText() {
        return subTitleText;
    }

    public TextView getSubtitleRightText() {
        return subtitleRightText;
    }

    /**
     *  Fixes up the layout for item_two_line so there's no visible empty space or strangely
     *  scrolling subTitle for rows without subtitle content.
     */
    public void hideSubtitleRightText() {
        subtitleRightText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams downloadedIconParams =
            (RelativeLayout.LayoutParams) getDownloadedIcon().getLayoutParams();
        // An anchor of 0 removes the rule. The two rules are always toggled together, so the icon
        // is never both bottom-aligned and centred.
        downloadedIconParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        downloadedIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        getDownloadedIcon().setPadding(0, 0, 0, 0);
    }

    /**
     * Fixes up the layout for item_two_line so the right text view is visible.
     */
    public void showSubtitleRightText() {
        subtitleRightText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams downloadedIconParams =
            (RelativeLayout.LayoutParams) getDownloadedIcon().getLayoutParams();
        // Reverses hideSubtitleRightText. The 5 px bottom padding replaces the zero padding set
        // there.
        downloadedIconParams.addRule(RelativeLayout.ALIGN_BOTTOM, getMainText().getId());
        downloadedIconParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        getDownloadedIcon().setPadding(0, 0, 0, 5);
    }

    /**
     * Fixes up the layout for item_two_line so there's no visible empty space or strangely
     * scrolling subTitle for rows without subtitle content.
     */
    public void hideSubtitleText() {
        subTitleText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams mainTextParams = (RelativeLayout.LayoutParams) getMainText().getLayoutParams();
        // Swaps top alignment for vertical centring. Padding values are in pixels and must match
        // those restored in showSubtitleText.
        mainTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        mainTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        getMainText().setPadding(6, 0, 30, 0);
    }

    /**
     * Fixes up the layout for item_two_line so the subtitle text is visible.
     */
    public void showSubtitleText() {
        subTitleText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams mainTextParams = (RelativeLayout.LayoutParams) getMainText().getLayoutParams();
        mainTextParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        mainTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        getMainText().setPadding(6, 5, 30, 0);
    }

    @Override
    public void showDisabled() {
        // Colours the subtitle before the superclass updates the rest of the row.
        getSubTitleText().setTextColor(disabledTextColor);
        super.showDisabled();
    }

    @Override
    public void showEnabled() {
        getSubTitleText().setTextColor(subtitleTextColor);
        super.showEnabled();
    }

}
