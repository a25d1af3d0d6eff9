/*
 * Keeps bitmaps in memory by string id and holds each one through a SoftReference, so the garbage
 * collector may reclaim it under memory pressure. Collections.synchronizedMap locks the map for
 * each single call. get returns null both for an id never stored and for one whose bitmap was
 * reclaimed, so callers must be able to reload it.
 */
package com.seldato.tools;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache Bitmap into memory, with SoftReference
 * <p/>
 */

public class MemoryCache
{
    // ====================================================================================================
    // Members
    // ====================================================================================================
    private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

    // ====================================================================================================
    // Public Methods
    // ====================================================================================================
    public void clear()
    {
        cache.clear();
    }

    public Bitmap get(final String id)
    {
        if (!cache.containsKey(id))
        {
            return null;
        }

        SoftReference<Bitmap> ref = cache.get(id);
        // A null from ref.get() means the bitmap was collected; the stale entry stays in the map
        // until put replaces it or clear runs.
        return ref == null ? null : ref.get();
    }

    public void put(final String id, final Bitmap bitmap)
    {
        // Putting an id that already exists replaces its previous reference.
        cache.put(id, new SoftReference<Bitmap>(bitmap));
    }
}
