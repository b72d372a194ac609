/*
 * Shows a placeholder in the view at once. Unless the URL is empty or low-data mode is on, it then
 * downloads the bitmap on a new thread and posts it back to the main thread. The URL is kept as a
 * tag on the view, so a late download for a view that has since been given another URL is dropped.
 * Both settings checks accept either "1" or "true".
 */
package app.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads offer and section images into ImageViews: the placeholder (the named drawable, else
 * the plain placeholder) at once, then the image from its URL unless low-data mode is on.
 * Also reads the lifestyle "luck" flag of the settings.
 */
public final class ImageLoader
{
    private static final Handler main = new Handler(Looper.getMainLooper());

    private ImageLoader()
    {
    }

    /** Low-data mode (setting "lowData"): no images are downloaded. */
    public static boolean isLowDataMode()
    {
        return "1".equals(VpnManager.getSetting("lowData")) || "true".equals(VpnManager.getSetting("lowData"));
    }

    /** The lifestyle tab shows the luck section (setting "luck"). */
    public static boolean isLuckEnabled()
    {
        return "1".equals(VpnManager.getSetting("luck")) || "true".equals(VpnManager.getSetting("luck"));
    }

    /**
     * @param iconName drawable shown until the image arrives, null for the plain placeholder
     * @param type     the offer's type (the image does not depend on it)
     * @param grey     shows the image faded
     */
    public static void load(Context context, final ImageView view, final String url, String iconName, int type, boolean grey)
    {
        // getIdentifier returns 0 for an unknown name, so a missing drawable falls back to the
        // plain placeholder just as a null name does.
        int placeholder = iconName == null ? 0 : context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        view.setImageResource(placeholder != 0 ? placeholder : R.drawable.image_placeholder);
        // 128 of 255 shows the image at about half opacity; 255 restores full opacity for a view
        // that was faded before.
        view.setImageAlpha(grey ? 128 : 255);
        // The tag is set even when no download follows, so an older pending download for this view
        // no longer matches and is dropped.
        view.setTag(R.drawable.image_placeholder, url);
        if (url == null || url.isEmpty() || isLowDataMode()) return;
        new Thread(new Runnable()
        {
            public void run()
            {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) return;
                main.post(new Runnable()
                {
                    public void run()
                    {
                        // A recycled row may show another image by now.
                        if (url.equals(view.getTag(R.drawable.image_placeholder))) view.setImageBitmap(bitmap);
                    }
                });
            }
        }).start();
    }

    private static Bitmap fetch(String url)
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // 10-second limits on connecting and on reading keep a stalled server from holding the
            // thread indefinitely.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            InputStream in = c.getInputStream();
            try
            {
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
                c.disconnect();
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a bad URL or an HTTP error, gives null and leaves the
            // placeholder showing, as does data that BitmapFactory cannot decode.
            return null;
        }
    }
}
