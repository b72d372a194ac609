/*
 * Only holds the Mapping type; the private constructor keeps the outer class from being created.
 */
package app.loader;

/**
 * Carrier mappings: a network name and code that stand for the carrier instead of the telephony
 * values.
 */
public final class CarrierMappingStore
{
    public static final class Mapping
    {
        public String networkName;
        public String networkType;
    }

    private CarrierMappingStore()
    {
    }
}
