/*
 * Case-insensitive substring filters. Each check lowercases the text with Locale.ROOT and looks
 * for any listed word, so both "Bootleg Love" and "The Bootlegs" fail isMatch.
 */
package com.raltebex.downloadggg8.a_util;

import java.util.Locale;

/**
 * Words that keep queries, songs and singers out of the search results, ignoring case.
 */
public class Constants {
    /**
     * Entries must be lowercase, because only the text being checked is lowercased.
     */
    private static final String[] BLOCKED_WORDS = {"porn", "gambling", "bootleg"};
    private static final String[] BLOCKED_SINGERS = {"bootleg", "unknown artist"};

    /**
     * False for a query or song name that holds a blocked word.
     */
    public static boolean isMatch(String text) {
        return !holdsAny(text, BLOCKED_WORDS);
    }

    /**
     * False for a singer name that holds a blocked singer word.
     */
    public static boolean isMatchSinger(String singer) {
        return !holdsAny(singer, BLOCKED_SINGERS);
    }

    private static boolean holdsAny(String text, String[] words) {
        // Locale.ROOT keeps the result independent of the device locale; a null text throws
        // NullPointerException.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) {
            // A substring match, not a whole-word match.
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
