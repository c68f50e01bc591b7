package com.google.android.gms.internal.base;

import app.chat.ImageCache;

import android.graphics.drawable.Drawable;

public final class zak extends ImageCache<Object, Drawable> {

    public zak() {
        // Caches Drawables under any key type; 10 goes to the ImageCache constructor.
        super(10);
    }
}
