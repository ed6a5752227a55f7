/*
 * Keeps favorite location ids in an in-memory set that is mirrored to a shared-preferences string
 * set, and tells registered listeners about changes. The constructor loads the stored set. add and
 * remove change memory, save the whole set and then notify, each only when membership really
 * changes. clear saves an empty set but notifies no one.
 */
package com.calvanor.calvanor;

import android.content.Context;

import com.calvanor.calvanor.helpers.Utils;
import com.calvanor.payrangesdk.helpers.PRLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FavoritesManager {
    private static final String TAG = FavoritesManager.class.getSimpleName();
    private static final String FAVORITES_KEY = "COM_CALVANOR_FAVOURITES";

    private final Context context;
    /**
     * Not final because loadFavorites replaces it with a new copy.
     */
    private Set<String> favorites;
    private final ArrayList<OnFavoritesChangedListener> listeners;

    /*package*/ FavoritesManager(Context context) {
        this.context = context;
        this.favorites = new HashSet<>();
        listeners = new ArrayList<>();

        loadFavorites();
    }

    private void saveFavorites() {
        if (PRLog.ENABLE_LOGS)
            PRLog.v(TAG, "commit " + favorites.toString());

        // Writes the whole set on every change, not just the changed id.
        Utils.setSharedPrefStringSet(context, FAVORITES_KEY, favorites);
    }

    private void notifyFavoriteAdded(String locationId) {
        for (OnFavoritesChangedListener listener : listeners)
            listener.onFavoriteAdded(locationId);
    }

    private void notifyFavoriteRemoved(String locationId) {
        for (OnFavoritesChangedListener listener : listeners)
            listener.onFavoriteRemoved(locationId);
    }

    private void loadFavorites() {
        favorites.clear();
        // The field is replaced by a copy of the stored set, so later edits reach the disk when
        // saved. The cleared set only serves as the fallback when nothing is stored.
        favorites = new HashSet<>(Utils.getSharedPrefStringSet(context, FAVORITES_KEY, favorites));
    }

    public String[] getFavorites() {
        // Returns a new array, so callers cannot change the set through it; the order follows
        // HashSet iteration and has no defined order.
        return Arrays.copyOf(favorites.toArray(), favorites.size(), String[].class);
    }

    public void add(String locationId) {
        // A duplicate add is ignored: nothing is saved and no listener is called.
        if (!favorites.contains(locationId)) {
            favorites.add(locationId);
            saveFavorites();
            notifyFavoriteAdded(locationId);
        }
    }

    public void remove(String locationId) {
        if (favorites.contains(locationId)) {
            favorites.remove(locationId);
            saveFavorites();
            notifyFavoriteRemoved(locationId);
        }
    }

    public void clear() {
        // No onFavoriteRemoved calls are made, so listeners are not told which ids were dropped.
        favorites.clear();
        saveFavorites();
    }

    public void addOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        // Adding the same listener twice makes it fire twice; remove drops only the first
        // occurrence.
        listeners.add(listener);
    }

    public void removeOnFavoritesChangedListener(OnFavoritesChangedListener listener) {
        listeners.remove(listener);
    }

    public interface OnFavoritesChangedListener {
        void onFavoriteAdded(String locationId);
        void onFavoriteRemoved(String locationId);
    }
}
