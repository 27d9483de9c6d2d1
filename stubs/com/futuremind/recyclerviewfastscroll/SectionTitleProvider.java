// Replacement for the fast scroller library's title source: an adapter names each position's
// section, which FastScroller shows while it is dragged.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
