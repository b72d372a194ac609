package com.google.android.gms.ads.mediation.customevent;

import java.util.HashMap;

import o.Mediation;

/**
 * Network extras stored by key.
 */
@Deprecated
public final class CustomEventExtras implements Mediation.Extras {

    /**
     * A {@link java.util.HashMap} used to store extras.
     */
    private final HashMap<String, Object> mExtras = new HashMap<String, Object>();

    /**
     * Get an extra by its key.
     *
     * @param key A {@link java.lang.String} that identifies the extra.
     * @return The extra.
     */
    public final Object getExtra(String key) {
        // Returns null both for a missing key and for a key set to null.
        return mExtras.get(key);
    }

    /**
     * Set an extra at a given key.
     *
     * @param key A {@link java.lang.String} that is used as a key.
     * @param extra A {@link java.lang.Object} that represents the extra.
     */
    public final void setExtra(String key, Object extra) {
        // Setting an existing key replaces its extra; a null key or extra is accepted.
        mExtras.put(key, extra);
    }
}
