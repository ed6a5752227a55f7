package com.calvanor.payrangesdk.models;

import java.util.List;

/**
 * The sub-categories offered for one device category.
 */
public class PRSubCategories {

    private List<PRField> list;

    public List<PRField> getList() {
        return list;
    }
}
