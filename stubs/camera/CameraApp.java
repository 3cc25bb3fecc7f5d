/*
 * Stand-in for the device's camera app (a device can't be had here). It answers the app's
 * ACTION_IMAGE_CAPTURE intents: it writes what is in front of it (scene, a picture whoever holds
 * the camera puts there, e.g. a test) as a JPEG to the intent's EXTRA_OUTPUT (a file or a
 * content URI) and returns
 * RESULT_OK; with nothing in front of it, it returns RESULT_CANCELED.
 */
package camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraApp extends Activity {
    /** What the camera sees. */
    public static Bitmap scene;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri out = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        setResult(RESULT_CANCELED);
        if (scene != null && out != null) {
            try (OutputStream file = "file".equals(out.getScheme()) ? new FileOutputStream(out.getPath())
                    : getContentResolver().openOutputStream(out)) {
                scene.compress(Bitmap.CompressFormat.JPEG, 90, file);
                setResult(RESULT_OK);
            } catch (IOException e) {
                // no picture taken
            }
        }
        finish();
    }
}
