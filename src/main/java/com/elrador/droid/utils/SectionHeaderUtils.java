/*
 * Decides, for one list row, whether its view holder shows a section header and what that header
 * says. A header appears only on the first row of a section, labeled from sectionHeaders, and the
 * very first row also shows the total item count with a singular or plural noun.
 */
package com.elrador.droid.utils;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.elrador.droid.views.holders.ListItemViewHolder;

public class SectionHeaderUtils {
    public static void showOrHideSectionHeader(Object[] sectionHeaders, int i, int[] sectionPositions, int listSize, ListItemViewHolder<?> viewHolder, Resources res, 
            int nSingularId, int nPluralId) {
        if (sectionHeaders != null) {
            int sectionCount = IndexUtils.getSectionForPosition(i, sectionPositions);
            int positionForSection = IndexUtils.getPositionForSection(sectionCount, sectionPositions, listSize - 1);
            // Mapping the row to its section and back to that section's first position tells
            // whether this row starts the section; every other row hides the header.
            if (positionForSection == i) {

                String header;
                char headerChar = '#';
                if (sectionCount >= 0 && sectionCount < sectionHeaders.length) {
                    header = sectionHeaders[sectionCount].toString();
                } else {
                    header = String.valueOf(headerChar);
                }
                
                // A label of exactly one space means the row gets no header at all.
                if (header.length() == 1 && header.charAt(0) == ' ') {
                    viewHolder.hideHeader();
                } else {
                    viewHolder.showHeader();

                    TextView headerText = viewHolder.getHeaderText();
                    headerText.setText(header);

                    // If this is the first item in the list, it should show the count of items under the letter.
                    if (i == 0) {
                        // Only a list size of exactly 1 takes the singular noun; 0 and 2 both take
                        // the plural.
                        String nounText = res.getString((listSize > 1 ? nPluralId : nSingularId));
                        viewHolder.getHeaderCount().setText(listSize + " " + nounText);  // "0 photos", "1 photo", "2 photos"
                        viewHolder.getHeaderCount().setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.getHeaderCount().setVisibility(View.GONE);
                    }
                }
            } else {
                viewHolder.hideHeader();
            }
        } else {
            viewHolder.hideHeader();
        }
    }
}
