/*
 * Holds the listener and service-UUID filter list shared by scanner implementations. Subclasses
 * read mListener and mFilters when they start scanning and deliver results.
 */
package com.zalrirel.android.ble.base.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AbstractBleScanner implements BleScanner {
    protected Listener mListener;
    protected List<UUID> mFilters = new ArrayList<>();

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void setFilter(UUID filter) {
        mFilters.clear();
        mFilters.add(filter);
    }

    @Override
    public void setFilters(List<UUID> filters) {
        mFilters.clear();
        mFilters.addAll(filters);
    }

    @Override
    public void addFilter(List<UUID> filters) {
        // Appends without clearing or removing duplicates; setFilter and setFilters replace the
        // whole list instead.
        mFilters.addAll(filters);
    }
}
