package o;

/**
 * Mediation types of the ads package.
 */
public final class Mediation {

    /** Extras that an ad network is handed; a marker type. */
    public interface Extras {
    }
}
