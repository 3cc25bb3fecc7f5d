package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.FeedTest.dialog;
import static com.meldavel.androidtracker.FeedTest.layout;
import static com.meldavel.androidtracker.FeedTest.logInAs;
import static com.meldavel.androidtracker.FeedTest.unique;
import static com.meldavel.androidtracker.FeedTest.until;
import static com.meldavel.androidtracker.StartApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.adapters.ProfileGalleryAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import camera.CameraApp;

/** Photos: capture and crop, customize, progress photo, galleries, uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static Bitmap picture(int color, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /**
     * Takes the picture in the chooser that the host's dialog opened with the camera stand-in, then
     * crops it in PhotoCaptureActivity; hands each result back to the dialog.
     */
    static void takeAndCrop(Activity host, Bitmap scene) throws Exception {
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        CameraApp.scene = scene;
        Activity camera = Robolectric.buildActivity(CameraApp.class, (Intent) cameras[0]).setup().get();
        shadowOf(host).receiveResult(chooser.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        Activity capture = launch(crop.intent);
        shadowOf(capture).clickMenuItem(R.id.action_save);
        // the square crop, as wide as the screen, in the working file the code names
        Bitmap working = BitmapFactory.decodeFile(new File(capture.getFilesDir(), "com.meldavel.androidtracker.workingimage").getPath());
        assertEquals(capture.findViewById(R.id.rlCrop).getWidth(), working.getWidth());
        assertEquals(working.getWidth(), working.getHeight());
        assertTrue(capture.isFinishing());
        shadowOf(host).receiveResult(crop.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertRed(Bitmap b) {
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertTrue(Integer.toHexString(c), Color.red(c) > 240 && Color.green(c) < 16 && Color.blue(c) < 16);
    }

    static Activity gallery(String user) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileGalleryActivity.class);
        if (user != null) {
            intent.putExtra("com.meldavel.androidtracker.profileusername", user);
        }
        Activity a = until(launch(intent), g -> ((RecyclerView) g.findViewById(R.id.rvGallery)).getAdapter() != null);
        layout(a.getWindow().getDecorView());
        return a;
    }

    @Test
    public void uploadAPictureFromTheCameraCroppedAndSeeItInTheGallery() throws Exception {
        logInAs("demo", "tracker55");
        Activity photos = launch(new Intent(RuntimeEnvironment.getApplication(), ProfilePhotoActivity.class));
        shadowOf(photos).clickMenuItem(R.id.action_add);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog upload = dialog();
        // no picture yet: refused
        upload.findViewById(R.id.btnPost).performClick();
        until(photos, a -> dialog() != upload && dialog().isShowing());
        assertEquals("Please choose a photo to upload.", FeedTest.message());
        dialog().dismiss();
        upload.findViewById(R.id.btnSelectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        takeAndCrop(photos, picture(Color.RED, 600, 800));
        Bitmap preview = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.ivPreview)).getDrawable()).getBitmap();
        assertRed(preview);
        String caption = unique("Red day");
        ((EditText) upload.findViewById(R.id.etCaption)).setText(caption);
        upload.findViewById(R.id.btnPost).performClick();
        until(photos, a -> !upload.isShowing());
        Activity gallery = gallery(null);
        RecyclerView rv = gallery.findViewById(R.id.rvGallery);
        ProfileGalleryAdapter.ViewHolder first = (ProfileGalleryAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(0);
        assertEquals(caption, first.mItem.caption);
        // the image comes back from the server
        until(gallery, a -> first.ivPhoto.getDrawable() instanceof BitmapDrawable);
        assertRed(((BitmapDrawable) first.ivPhoto.getDrawable()).getBitmap());
        assertEquals(preview.getWidth(), ((BitmapDrawable) first.ivPhoto.getDrawable()).getBitmap().getWidth());
    }

    /** Uploads a picture the camera takes through ProfilePhotoActivity's add button. */
    static void upload(int color, String caption) throws Exception {
        Activity photos = launch(new Intent(RuntimeEnvironment.getApplication(), ProfilePhotoActivity.class));
        shadowOf(photos).clickMenuItem(R.id.action_add);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog upload = dialog();
        upload.findViewById(R.id.btnSelectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        takeAndCrop(photos, picture(color, 400, 300));
        ((EditText) upload.findViewById(R.id.etCaption)).setText(caption);
        upload.findViewById(R.id.btnPost).performClick();
        until(photos, a -> !upload.isShowing());
    }

    static ProfileGalleryAdapter.ViewHolder photo(Activity gallery, String caption) {
        RecyclerView rv = gallery.findViewById(R.id.rvGallery);
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder h = rv.getChildViewHolder(rv.getChildAt(i));
            if (h instanceof ProfileGalleryAdapter.ViewHolder && ((ProfileGalleryAdapter.ViewHolder) h).mItem.caption.equals(caption)) {
                return (ProfileGalleryAdapter.ViewHolder) h;
            }
        }
        return null;
    }

    @Test
    public void galleryCaptionEditReportAndDelete() throws Exception {
        logInAs("TRAILRUNNER", "trail2run");
        String theirs = unique("Summit");
        upload(Color.BLUE, theirs);
        logInAs("demo", "tracker55");
        String kept = unique("Kept"), gone = unique("Gone");
        upload(Color.GREEN, kept);
        upload(Color.YELLOW, gone);
        // another member's photo: report it, with a reason
        Activity gallery = gallery("TRAILRUNNER");
        photo(gallery, theirs).mView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_report);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = dialog();
        FeedTest.send(gallery, sheet, "", a -> StartApp.shows(a).contains("Error:  Please tell us why you are reporting this photo."));
        FeedTest.send(gallery, sheet, "Not a fitness photo", a -> StartApp.shows(a).contains("The photo has been reported to our moderators."));
        // own photos: a new caption, then one deleted after the confirmation
        gallery = gallery(null);
        photo(gallery, kept).mView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = dialog();
        assertEquals(kept, ((EditText) edit.findViewById(R.id.etDialog)).getText().toString());
        FeedTest.send(gallery, edit, kept + " at the lake", a -> !edit.isShowing());
        assertTrue(photo(gallery(null), kept + " at the lake") != null);
        gallery = gallery(null);
        photo(gallery, gone).mView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Are you sure you want to delete this photo?", FeedTest.message());
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(gallery, a -> StartApp.shows(a).contains("The photo has been deleted."));
        gallery = gallery(null);
        assertTrue(photo(gallery, gone) == null);
        assertTrue(photo(gallery, kept + " at the lake") != null);
    }

    @Test
    public void statusAndProfileUpdatesShowInTheFeedAndProfile() throws Exception {
        logInAs("demo", "tracker55");
        ProfilePhotoActivity photos = (ProfilePhotoActivity) launch(new Intent(RuntimeEnvironment.getApplication(), ProfilePhotoActivity.class));
        // the page's status button: nothing to post is refused; a status with a photo goes to the feed
        photos.fireActivity("updatestatus", "");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog status = dialog();
        status.findViewById(R.id.btnPost).performClick();
        until(photos, a -> dialog() != status && dialog().isShowing());
        assertEquals("Please enter a status update or choose a photo.", FeedTest.message());
        dialog().dismiss();
        status.findViewById(R.id.btnSelectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        takeAndCrop(photos, picture(Color.RED, 300, 500));
        String text = unique("Feeling strong today");
        ((EditText) status.findViewById(R.id.etStatusUpdate)).setText(text);
        status.findViewById(R.id.btnPost).performClick();
        until(photos, a -> !status.isShowing());
        Activity feed = FeedTest.feed(4);
        assertEquals(text, FeedTest.posts(feed).get(0));
        assertTrue(FeedTest.row(feed, text).mItem.feedPhotoUrl.contains("/mobile-chat/photo.asp"));
        assertTrue(photo(gallery(null), text) != null);
        // the profile: title and intro saved, shown again when it is next opened
        photos.fireActivity("updateprofile", "");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog profile = dialog();
        String title = unique("Walker");
        ((EditText) profile.findViewById(R.id.etTitle)).setText(title);
        ((EditText) profile.findViewById(R.id.etIntro)).setText("Two kids, one dog, 10,000 steps.");
        profile.findViewById(R.id.btnPost).performClick();
        until(photos, a -> !profile.isShowing());
        photos.fireActivity("updateprofile", "");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = dialog();
        until(photos, a -> ((EditText) again.findViewById(R.id.etTitle)).getText().length() > 0);
        assertEquals(title, ((EditText) again.findViewById(R.id.etTitle)).getText().toString());
        assertEquals("Two kids, one dog, 10,000 steps.", ((EditText) again.findViewById(R.id.etIntro)).getText().toString());
    }
}
