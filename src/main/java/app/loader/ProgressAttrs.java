/*
 * Exposes the generated CircularProgress styleable array, so the view can read its custom
 * attributes by index.
 */
package app.loader;

import com.brirevio.globe.de.R;

/**
 * The custom attributes of CircularProgressView, in the index order it reads them.
 */
public final class ProgressAttrs {
    public static final int[] CircularProgress = R.styleable.CircularProgress;
}
