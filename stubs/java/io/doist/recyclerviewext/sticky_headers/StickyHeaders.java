// Stand-in for io.doist recyclerviewext (sticky headers), which can't be had here.
package io.doist.recyclerviewext.sticky_headers;

/**
 * Implemented by an adapter to tell which items are headers.
 */
public interface StickyHeaders {
    boolean isStickyHeader(int position);
}
