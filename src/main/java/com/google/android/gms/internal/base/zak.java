/*
 * Caches up to ten Drawable values under any keys, evicting the least recently used entry first.
 */
package com.google.android.gms.internal.base;

import androidx.collection.LruCache;

import android.graphics.drawable.Drawable;

/**
 * LruCache counts each entry as size 1 by default, so the limit of 10 passed below is an entry
 * count.
 */
public final class zak extends LruCache<Object, Drawable> {

    public zak() {
        super(10);
    }
}
