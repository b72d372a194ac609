package app.loader;

/**
 * The hidden-offer screen's scan helper; the screen keeps one as a field and calls none of it.
 */
final class OfferScanHelper {
}
