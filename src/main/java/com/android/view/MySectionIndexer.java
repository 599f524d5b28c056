/*
 * Works out each section's starting row from the row counts once, in the constructor. Both lookups
 * are then answered from those starts and the counts; getSections hands back the array it was
 * given.
 */
package com.android.view;

import android.widget.SectionIndexer;

/**
 * Sections laid out one after another in a list: section i starts where the rows of the sections
 * before it end. An empty section has no position (-1).
 */
public class MySectionIndexer implements SectionIndexer {
    private final String[] mSections;
    private final int[] mCounts;
    private final int[] mPositions;

    public MySectionIndexer(String[] sections, int[] counts) {
        mSections = sections;
        mCounts = counts;
        mPositions = new int[counts.length];
        // Example: counts {3, 0, 2} give starts {0, 3, 3}.
        for (int i = 0, pos = 0; i < counts.length; pos += counts[i], i++) {
            mPositions[i] = pos;
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        if (section < 0 || section >= mCounts.length || mCounts[section] == 0) {
            return -1;
        }
        return mPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Searching from the last section finds the latest non-empty section starting at or before
        // the position. In that example, row 3 maps to section 2, not the empty section 1.
        // Positions past the end map to the last non-empty section, and negative ones to -1.
        for (int i = mCounts.length - 1; i >= 0; i--) {
            if (mCounts[i] > 0 && mPositions[i] <= position) {
                return i;
            }
        }
        return -1;
    }
}
