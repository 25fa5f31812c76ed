/*
 * Opens the first back-facing camera once the camera permission is held, shows its preview on a
 * SurfaceView and feeds each preview frame to a ZXing MultiFormatReader. The camera is held from
 * onResume to onPause. The first frame that decodes ends the activity with RESULT_OK and the
 * decoded text wrapped in a Play services Barcode. A denied permission or a camera that cannot be
 * opened finishes the activity with no result.
 */
package eu.symevia.cb2g.client.barcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a barcode with the camera: the preview frames are decoded until one holds a barcode,
 * which is returned as the Parcelable extra "barcode".
 */
public class BarcodeScannerActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String EXTRA_BARCODE = "barcode";

    private static final String LOG_TAG = BarcodeScannerActivity.class.getSimpleName();
    private static final int REQUEST_CAMERA = 1;

    /**
     * One reader serves all frames and is reset after each attempt.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private SurfaceView mPreviewView;
    private Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreviewView = new SurfaceView(this);
        setContentView(mPreviewView);
        mPreviewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because onPause releases the camera; without the permission a
        // request is made instead, and after a grant the next onResume opens the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which is what a cancelled dialog gives, counts as a denial; the request
        // code is not checked because this is the only request made.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The frame callback is cleared before the preview stops and the camera is released,
            // so no frame arrives for a released camera; nulling mCamera lets startCamera open it
            // again.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startCamera() {
        // Prevents a second open on repeated resumes.
        if (mCamera != null) {
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is in use or unavailable; the
            // activity then finishes without a result.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Camera could not be opened!", e);
            finish();
            return;
        }
        mCamera.setPreviewCallback(this);
        // The surface may already exist when the camera opens, in which case surfaceCreated ran
        // earlier with no camera, so calling it here attaches the holder; if the surface is
        // created later, the callback attaches it instead.
        surfaceCreated(mPreviewView.getHolder());
        mCamera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Camera preview could not be shown!", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 preview frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read on each frame so that the luminance source matches the buffer;
        // the whole frame is used, without mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra(EXTRA_BARCODE, new Barcode(result.getText(), result.getText()));
            setResult(RESULT_OK, intent);
            // Finishing inside the frame callback ends the scan at the first hit; onPause then
            // releases the camera.
            finish();
        } catch (NotFoundException e) {
            // No barcode in this frame: wait for the next one.
        } finally {
            // Runs after every attempt, whether or not a barcode was found.
            mReader.reset();
        }
    }
}
