/*
 * Reply with a machine's collections, with a checked lookup by index.
 */
package com.calvanor.payrangesdk.models;

import java.util.List;

public class PRCollectionList extends PRBaseResponse {

    private List<PRCollection> collections;

    public List<PRCollection> getCollections() {
        return collections;
    }

    /**
     * Returns null when there is no collection at index.
     */
    public PRCollection getCollectionAtIndex(int index) {
        // E.g. index 2 of a two-item list, index -1, or a null list all give null.
        return collections != null && index >= 0 && index < collections.size() ? collections.get(index) : null;
    }
}
