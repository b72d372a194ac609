/*
 * End-to-end test of the hidden-offer screen. A stub account syncs two hidden offers, each with a
 * map from code to offer id, and the screen is started with an "ol" id list that also holds an id
 * with no offer. Camera permission is refused and then granted, and the scanner activity is fed a
 * preview frame built to hold a QR code. The scanner's "res" result is then handed back to the
 * list screen. A matching code shows only the offers whose codes hold it, and a code that matches
 * nothing hides the list and shows the empty area.
 */
package app.loader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;
import com.brirevio.globe.de.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HiddenQrOfferTest {
    private StubAccount account;

    @After
    public void tearDown() {
        account.stop();
    }

    /** A preview frame (NV21) showing the QR code of the text. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // Encoding at the preview size makes the matrix's x and y match the frame's pixels one to
        // one.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes; at
        // 640x480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is the neutral chroma value, so only the luma plane written below carries the code.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
        return frame;
    }

    @Test
    public void theScannedCodeListsTheOffersWhoseHiddenCodesHoldIt() throws Exception {
        // The offer x1 is reached by code QR-1 and x2 by QR-2; "gone" is never synced.
        account = new StubAccount()
                .offer("x1", "Hidden one", 100, "hidden", true, "codes", new org.json.JSONObject("{'QR-1':'x1'}"))
                .offer("x2", "Hidden two", 100, "hidden", true, "codes", new org.json.JSONObject("{'QR-2':'x2'}")).sync();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HiddenQrOfferActivity.class)
                .putStringArrayListExtra("ol", new ArrayList<String>(Arrays.asList("x1", "x2", "gone")));
        HiddenQrOfferActivity list = Robolectric.buildActivity(HiddenQrOfferActivity.class, start).setup().get();

        // a refused camera permission opens no scanner
        list.findViewById(R.id.txtAccept).performClick();
        // The request code is 1, which is the code the denial below is reported with.
        assertEquals(1, shadowOf(list).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(list).getLastRequestedPermission().requestedPermissions);
        // Clearing this entry lets the null check below see only what the denial itself starts.
        shadowOf(list).getNextStartedActivity(); // the system's permission screen
        list.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(list).getNextStartedActivity());

        // Once the permission is granted, the same tap opens the scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        list.findViewById(R.id.txtAccept).performClick();
        Intent scan = shadowOf(list).getNextStartedActivity();
        assertEquals(DefaultActivity.class.getName(), scan.getComponent().getClassName());

        DefaultActivity scanner = Robolectric.buildActivity(DefaultActivity.class, scan).setup().get();
        // The scanner keeps its Camera in a private field, read here by reflection.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // The preview callback decodes the frame; the scanner finishes with RESULT_OK and the text
        // as "res".
        shadowOf(camera).invokePreviewCallback(frame("QR-2", camera.getParameters().getPreviewSize()));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("QR-2", shadowOf(scanner).getResultIntent().getStringExtra("res"));

        // Delivers the scanner's result as if it had returned to the list screen.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(View.VISIBLE, list.findViewById(R.id.hiddenOfferListArea).getVisibility());
        ListView offers = (ListView) list.findViewById(R.id.hiddenOfferList);
        // Only x2 is listed: x1's codes don't hold QR-2, and "gone" has no offer.
        assertEquals(1, offers.getAdapter().getCount());
        assertEquals("x2", ((Offer) offers.getAdapter().getItem(0)).getId());

        // A second scan replaces the earlier list instead of adding to it.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("res", "QR-9"));
        assertEquals(View.GONE, list.findViewById(R.id.hiddenOfferListArea).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.hiddenOffersEmptyArea).getVisibility());
    }
}
