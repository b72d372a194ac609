/*
 * A static holder for one carrier mapping. It stays null until code assigns it, and the class
 * cannot be instantiated.
 */
package o;

import app.loader.CarrierMappingStore;

/**
 * Holds the configured carrier mapping that CarrierInfo prefers to the telephony values.
 */
public final class \ufb88
{
    /** The configured carrier mapping; none by default. */
    public static CarrierMappingStore.Mapping \u02cf = null;

    private \ufb88()
    {
    }
}
