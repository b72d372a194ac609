/*
 * Scans a QR code with the camera. onCreate shows a SurfaceView, onResume opens the camera and
 * onPause releases it. surfaceCreated attaches the preview whenever both the camera and the
 * surface exist, whichever arrives first. Each preview frame goes to onPreviewFrame, which decodes
 * its luminance plane and finishes with the text at the first success.
 */
package app.loader;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR code scanner: shows the camera preview, decodes the preview frames and finishes with
 * RESULT_OK and the code's text in "res". Back leaves it with RESULT_CANCELED.
 */
public class BaseActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera = null;
    private SurfaceHolder holder = null;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws when the camera is busy or cannot be opened and returns null on a
            // device without a back camera; in both cases the screen finishes.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        // On resume the surface may already exist, and surfaceCreated is not called again for it,
        // so it is attached to the new camera here.
        if (holder != null) surfaceCreated(holder);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before the camera is released, so no frame arrives for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Kept so that onResume can attach a camera opened after the surface was created.
        holder = surfaceHolder;
        try {
            if (camera != null) camera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so that onResume does not attach a destroyed surface.
        holder = null;
    }

    /** Preview frames are NV21: their first width x height bytes are the luminance plane. */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Frames already queued after a successful decode are ignored.
        if (isFinishing()) return;
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // The crop covers the whole frame, offset 0,0 at the full preview size, and false leaves
        // it unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
                size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra("res", result.getText()));
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            // reset clears the reader's state after every attempt, so one frame does not affect
            // the next.
            reader.reset();
        }
    }
}
