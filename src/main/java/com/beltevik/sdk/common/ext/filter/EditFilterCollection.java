/*
 * Holds filter parameters keyed by name and pushes each change to registered renderers. Mutators
 * change the map while holding this object's lock, set dirty, and then call notifyListeners
 * outside the lock. notifyListeners has each listener's renderer copy the whole collection and
 * request a new frame. Tone curves, the ClampedParameter instances, are kept mutually exclusive,
 * and dirty is cleared by clearDirty or by refresh when it removes nothing.
 */
package com.beltevik.sdk.common.ext.filter;

import app.render.param.Parameter;
import app.render.param.ClampedParameter;
import app.render.filter.FilterRenderer;
import app.viewer.edit.FilterCallback;
import app.settings2.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Collection of filters
 */
public class EditFilterCollection implements Cloneable {

    public void addListener(Listener l) {
        listeners.add(l);
    }

    /**
     * Does nothing unless dirty is set. Each listener is cast to FilterCallback, and if its
     * renderer exists, the renderer's filterDelegate copies this collection and a frame is
     * requested.
     */
    public final void notifyListeners() {
        if (dirty) {
            for (Object o : listeners) {
                FilterCallback c = (FilterCallback) o;
                FilterRenderer renderer = c.editTask.renderer;
                if (renderer != null) {
                    renderer.filterDelegate.copyFrom(this);
                    c.editTask.renderer.requestFrame();
                }
            }
        }
    }

    public boolean enabled = true;

    /**
     * Replaces every filter with a clone of the given collection's entries; passing null just
     * empties this one. If a clone throws, the exception is printed, and dirty is neither set nor
     * notified.
     */
    public void copyFrom(EditFilterCollection collection) {
        try {
            synchronized (this) {
                filters.clear();
                if (collection != null) {
                    Set<Entry<String, Parameter>> set = collection.filters.entrySet();
                    for (Entry<String, Parameter> e : set) {
                        filters.put(e.getKey(), (Parameter) e.getValue().clone());
                    }
                }
                dirty = true;
            }
            notifyListeners();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the map and lets each Preferences entry fill it; this neither sets dirty nor notifies
     * listeners.
     */
    public void loadFilters(Collection<Preferences> settings) {
        filters.clear();
        for (Preferences p : settings)
            p.loadValues(filters);
    }

    public void putFilter(Parameter filter) {
        addFilter(filter);
    }

    public interface Listener {

    }

    /**
     * Keyed by getName(), so a filter with an existing name replaces the old entry.
     */
    public Map<String, Parameter> filters = new HashMap<String, Parameter>();
    public List<Listener> listeners = new ArrayList<Listener>();

    /**
     * A ClampedParameter first evicts every tone curve already present, so at most one remains;
     * dirty ends up true either way.
     */
    public final void addFilter(Parameter filter) {
        synchronized (this) {
            if (filter instanceof ClampedParameter) {
                // Remove other tone curves.
                dirty = removeToneCurves();
            }
            filters.put(filter.getName(), filter);
            dirty = true;
        }
        notifyListeners();
    }

    /**
     * Deletes through the iterator so the map can be changed while it is being walked. Returns
     * true if at least one entry was removed. addFilter and refresh call this while holding this
     * object's lock.
     */
    public final boolean removeToneCurves() {
        Iterator<Parameter> iter = filters.values().iterator();
        boolean result = false;
        while (iter.hasNext()) {
            if (iter.next() instanceof ClampedParameter) {
                iter.remove();
                // At least one tone curve was removed from the collection
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns a snapshot list: changing the list leaves the map alone, though the Parameter
     * objects themselves are shared.
     */
    public synchronized List<Parameter> getFilters() {
        List<Parameter> list = new ArrayList<Parameter>();
        list.addAll(filters.values());
        return list;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Uses copyFrom, so the new instance holds its own clones of each Parameter instead of
        // shared ones.
        EditFilterCollection other = new EditFilterCollection();
        other.copyFrom(this);
        return other;
    }

    /**
     * Volatile so that reads done without the lock, as in notifyListeners, see the latest value.
     */
    public volatile boolean dirty = false;

    public synchronized boolean isDirty() {
        return dirty;
    }

    /**
     * Drops all tone curves. dirty becomes true only if one was removed, and otherwise is reset to
     * false, so listeners act only in the first case.
     */
    public void refresh() {
        synchronized (this) {
            dirty = removeToneCurves();
        }
        notifyListeners();
    }

    /**
     * On an already empty collection this does nothing: dirty keeps its value and no listener is
     * called.
     */
    public void clearFilters() {
        boolean changed;
        synchronized (this) {
            changed = filters.size() > 0;
            if (changed) {
                filters.clear();
                dirty = true;
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    public synchronized void clearDirty() {
        dirty = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }
}
