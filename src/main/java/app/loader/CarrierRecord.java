/*
 * A plain mutable record of public fields with no logic; nothing here checks the relation between
 * the two indexes.
 */
package app.loader;

/**
 * A carrier record of NotificationRegistry (table "MT"), keyed by key. It is pending while
 * sentIndex is below latestIndex.
 */
public final class CarrierRecord
{
    public String key;
    public String name;
    public String region;
    public String networkName;
    public String networkId;
    public int version;
    public long timestamp;
    public int latestIndex;
    public int sentIndex;
}
