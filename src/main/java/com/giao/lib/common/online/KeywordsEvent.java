/*
 * Immutable holder of one keyword; MainActivity builds a fresh one for each search action and
 * nothing changes it afterwards.
 */
package com.giao.lib.common.online;

/**
 * The keyword typed in the search box, posted sticky to every search tab.
 */
public class KeywordsEvent {
    private final String keyword;

    public KeywordsEvent(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
