// Stand-in for the com.lapism:searchview library, which no registry here serves:
// one suggestion or history entry, holding its text.
package com.lapism.searchview;

public class SearchItem {

    private final CharSequence text;

    public SearchItem(CharSequence text) {
        this.text = text;
    }

    public CharSequence getText() {
        return text;
    }
}
