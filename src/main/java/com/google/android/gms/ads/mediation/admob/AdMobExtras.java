package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import o.Mediation;

/**
 * Network extras holding a {@link android.os.Bundle}.
 */
@Deprecated
public final class AdMobExtras implements Mediation.Extras {

    /**
     * A copy of the {@link android.os.Bundle} given to the constructor, or null.
     */
    private final Bundle mExtras;

    /**
     * Constructor for the {@link AdMobExtras} class.
     *
     * @param extras Extras to copy; may be null.
     */
    public AdMobExtras(Bundle extras) {
        // Copying means later changes to the caller's bundle do not affect these extras; null
        // stays null.
        mExtras = extras != null ? new Bundle(extras) : null;
    }

    /**
     * Gets the stored extras.
     *
     * @return The stored extras, or null if none were given.
     */
    public final Bundle getExtras() {
        // Returns the held copy itself, so changes to it alter these extras.
        return mExtras;
    }
}
