/*
 * Checks the QR pipeline end to end under Robolectric. EncodingUtils draws a code, and frame
 * paints it into the luma plane of a white NV21 buffer sized like the camera's preview. scan then
 * hands that buffer to CaptureActivity's onPreviewFrame again and again while idling the main
 * looper. A blank frame must leave the activity running, and the code frame must finish it with
 * RESULT_OK and the encoded text under ARG_RESULT.
 */
package com.lorrorix.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import com.lorrorix.zxing.encoding.EncodingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void qrCodeMadeByEncodingUtilsIsReadFromACameraFrame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Three quarters of the shorter preview side, e.g. 640x480 gives 360, so the code fits
        // with a white margin.
        int side = Math.min(size.width, size.height) * 3 / 4;

        // Frames without a code are skipped and the scanner keeps going.
        scan(activity, camera, frame(null, size.width, size.height), 500);
        assertFalse(activity.isFinishing());

        Bitmap qr = EncodingUtils.createQRCode("smartfitness:1024", side, side, null);
        scan(activity, camera, frame(qr, size.width, size.height), 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("smartfitness:1024", shadowOf(activity).getResultIntent().getStringExtra("ARG_RESULT"));
    }

    /**
     * Delivers the frame over and over, as a previewing camera does, until the activity finishes
     * or the time is up.
     */
    private static void scan(CaptureActivity activity, Camera camera, byte[] frame, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            activity.onPreviewFrame(frame, camera);
            // The pause lets work off the main thread progress before the looper is drained.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An NV21 preview frame: white, with the picture (if any) in the middle of its Y plane.
     */
    private static byte[] frame(Bitmap picture, int width, int height) {
        // NV21 holds a full-size Y plane plus interleaved V/U at quarter resolution, half again as
        // many bytes: 640x480 needs 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // 128 is zero chroma, so the frame stays grey-scale and only the Y plane carries the
        // image.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        if (picture != null) {
            int left = (width - picture.getWidth()) / 2, top = (height - picture.getHeight()) / 2;
            for (int y = 0; y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int c = picture.getPixel(x, y);
                    // Integer luma with 0.299/0.587/0.114 weights in thousandths: black gives 0,
                    // white gives (299+587+114)*255/1000 = 255.
                    int luma = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
                    frame[(top + y) * width + left + x] = (byte) luma;
                }
            }
        }
        return frame;
    }
}
