/*
 * Rewrites the smiley codes in a message into the characters paired with them in SMILES, for
 * display in chat rows; no spans or images are added, only text is replaced.
 */
package com.easemob.chatuidemo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * Turns the smiley codes chat messages carry (e.g. "[:D]") into emoji characters for display.
 */
public class SmileUtils {
    /**
     * Each pair is a code followed by its replacement, and codes are handled in table order.
     */
    private static final String[][] SMILES = {
            {"[):]", "\uD83D\uDE0A"}, {"[:D]", "\uD83D\uDE03"}, {"[;)]", "\uD83D\uDE09"}, {"[:-o]", "\uD83D\uDE2E"},
            {"[:p]", "\uD83D\uDE1B"}, {"[:@]", "\uD83D\uDE21"}, {"[:s]", "\uD83D\uDE16"}, {"[:(]", "\uD83D\uDE1E"},
            {"[:'(]", "\uD83D\uDE22"}, {"[:|]", "\uD83D\uDE10"}, {"[:-*]", "\uD83D\uDE18"}, {"[(k)]", "\uD83D\uDC8B"},
            {"[(F)]", "\uD83C\uDF39"}, {"[(u)]", "\uD83D\uDC94"}, {"[(*)]", "\u2B50"}, {"[(#)]", "\u2600"}
    };

    public static Spannable getSmiledText(Context context, CharSequence text) {
        // Null text becomes an empty builder, so callers always get a non-null Spannable.
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        for (String[] smile : SMILES) {
            int index;
            // The search restarts from the beginning after each replacement so every occurrence is
            // caught, e.g. "[:D][:D]" takes two passes. The loop ends because no replacement
            // contains its own code.
            while ((index = builder.toString().indexOf(smile[0])) >= 0) {
                builder.replace(index, index + smile[0].length(), smile[1]);
            }
        }
        return builder;
    }
}
