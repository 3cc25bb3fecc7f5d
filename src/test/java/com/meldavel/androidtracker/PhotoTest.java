/*
 * Robolectric tests with native graphics that drive the app's photo screens: uploading a cropped
 * camera picture, captioning, reporting and deleting gallery photos, status and profile updates,
 * square cropping, the before-and-after progress photo, drawing on a picture, and a feed post with
 * a device picture. Started activities are not run for the tests, so each flow takes the started
 * intent from the shadow's started-for-result list, launches or builds the target itself, hands
 * its result code and intent back with receiveResult, and idles the main looper so the host
 * handles it. Several helpers read the working image file in the app's files directory, which the
 * crop, capture, progress and customize screens write. The Pictures provider, registered under the
 * "media" authority, serves the paths held in its static list, so each test that uses it clears
 * the list first.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.FeedTest.dialog;
import static com.meldavel.androidtracker.FeedTest.layout;
import static com.meldavel.androidtracker.FeedTest.logInAs;
import static com.meldavel.androidtracker.FeedTest.unique;
import static com.meldavel.androidtracker.FeedTest.until;
import static com.meldavel.androidtracker.StartApp.launch;
import static org.junit.Assert.assertArrayEquals;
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
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.os.Parcelable;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meldavel.androidtracker.adapters.GalleryAdapter;
import com.meldavel.androidtracker.adapters.ProfileGalleryAdapter;
import com.meldavel.androidtracker.adapters.StickerRecyclerAdapter;
import com.meldavel.androidtracker.extensions.RoundedDrawable;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import camera.CameraApp;

/** Photos: capture and crop, customize, progress photo, galleries, uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
        // The permissions are granted before each test so the camera and gallery flows run with
        // camera and external storage access already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    /**
     * Fills a new ARGB_8888 bitmap with one colour, so a pixel sampled anywhere in a scaled or
     * cropped copy should still be close to that colour; picture(Color.RED, 600, 800) gives a 600
     * by 800 all-red frame.
     */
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
        // The host's select button has started a chooser for result; its EXTRA_INITIAL_INTENTS
        // array carries the camera intent, and the first entry is the one run.
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // CameraApp.scene is set before the camera activity is built, because setup() runs it
        // through create, start and resume at once and its result is read straight after.
        CameraApp.scene = scene;
        Activity camera = Robolectric.buildActivity(CameraApp.class, (Intent) cameras[0]).setup().get();
        shadowOf(host).receiveResult(chooser.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Idling lets the host handle the camera result and start the crop screen, so the next
        // started-for-result entry read is the crop request.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        Activity capture = launch(crop.intent);
        // Saving finishes the capture screen and leaves the square crop in the working file; the
        // checks expect it as wide as the rlCrop view, so a crop area 480 pixels wide gives a 480
        // by 480 image.
        shadowOf(capture).clickMenuItem(R.id.action_save);
        // the square crop, as wide as the screen, in the working file the code names
        Bitmap working = BitmapFactory.decodeFile(new File(capture.getFilesDir(), "com.meldavel.androidtracker.workingimage").getPath());
        assertEquals(capture.findViewById(R.id.rlCrop).getWidth(), working.getWidth());
        assertEquals(working.getWidth(), working.getHeight());
        assertTrue(capture.isFinishing());
        // The capture result goes back to the host, and idling again lets the dialog that asked
        // for the picture show it before the caller reads its preview.
        shadowOf(host).receiveResult(crop.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertRed(Bitmap b) {
        // Samples the centre pixel and allows for JPEG and scaling drift: red above 240, green and
        // blue below 16. 0xFFFE0203 passes, while 0xFFE00000 fails because its red is 224; the hex
        // value is the failure message.
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertTrue(Integer.toHexString(c), Color.red(c) > 240 && Color.green(c) < 16 && Color.blue(c) < 16);
    }

    static Activity gallery(String user) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileGalleryActivity.class);
        // A null user opens the logged-in member's own gallery; a name is passed in the
        // profileusername extra to open that member's gallery.
        if (user != null) {
            intent.putExtra("com.meldavel.androidtracker.profileusername", user);
        }
        // The wait ends once the RecyclerView has an adapter; the decor view is then laid out so
        // rows exist as child views for photo() and findViewHolderForAdapterPosition.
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
        until(photos, a -> FeedTest.message().equals("Please choose a photo to upload."));
        assertEquals("Please choose a photo to upload.", FeedTest.message());
        dialog().dismiss();
        upload.findViewById(R.id.btnSelectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        takeAndCrop(photos, picture(Color.RED, 600, 800));
        // The preview bitmap is kept so its width can be compared with the image the server sends
        // back.
        Bitmap preview = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.ivPreview)).getDrawable()).getBitmap();
        assertRed(preview);
        String caption = unique("Red day");
        ((EditText) upload.findViewById(R.id.etCaption)).setText(caption);
        upload.findViewById(R.id.btnPost).performClick();
        until(photos, a -> !upload.isShowing());
        Activity gallery = gallery(null);
        RecyclerView rv = gallery.findViewById(R.id.rvGallery);
        // Position 0 is expected to hold the upload just made, whose caption was made by unique().
        ProfileGalleryAdapter.ViewHolder first = (ProfileGalleryAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(0);
        assertEquals(caption, first.mItem.caption);
        // the image comes back from the server
        until(gallery, a -> first.ivPhoto.getDrawable() instanceof BitmapDrawable);
        assertRed(((BitmapDrawable) first.ivPhoto.getDrawable()).getBitmap());
        // An equal width means the image returned by the server has the same size as the cropped
        // preview.
        assertEquals(preview.getWidth(), ((BitmapDrawable) first.ivPhoto.getDrawable()).getBitmap().getWidth());
    }

    /** Uploads a picture the camera takes through ProfilePhotoActivity's add button. */
    static void upload(int color, String caption) throws Exception {
        // Each call opens a new ProfilePhotoActivity, and a 400 by 300 landscape picture is used,
        // so the crop step always has to cut a square from a wider frame.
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

    /**
     * Looks only at attached child rows, so it returns null both when no photo has the caption and
     * when that row is not laid out; view holders of other types are skipped by the instanceof
     * check.
     */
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
        // A photo owned by another member is uploaded first, under that member's login, so the
        // report path acts on a photo the viewer does not own.
        upload(Color.BLUE, theirs);
        logInAs("demo", "tracker55");
        String kept = unique("Kept"), gone = unique("Gone");
        upload(Color.GREEN, kept);
        upload(Color.YELLOW, gone);
        // another member's photo: report it, with a reason
        Activity gallery = gallery("TRAILRUNNER");
        // The row is clicked before the menu item so the report, edit and delete actions below act
        // on that photo.
        photo(gallery, theirs).mView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_report);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = dialog();
        // An empty reason must bring the error, matched exactly with its two spaces after the
        // colon; the same sheet is then sent with a reason and must show the confirmation.
        FeedTest.send(gallery, sheet, "", a -> StartApp.shows(a).contains("Error:  Please tell us why you are reporting this photo."));
        FeedTest.send(gallery, sheet, "Not a fitness photo", a -> StartApp.shows(a).contains("The photo has been reported to our moderators."));
        // own photos: a new caption, then one deleted after the confirmation
        gallery = gallery(null);
        photo(gallery, kept).mView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = dialog();
        // The edit dialog opens filled with the photo's current caption, which the new text then
        // replaces.
        assertEquals(kept, ((EditText) edit.findViewById(R.id.etDialog)).getText().toString());
        FeedTest.send(gallery, edit, kept + " at the lake", a -> !edit.isShowing());
        // A new gallery is opened so the new caption is read back as loaded, not from the edited
        // row.
        assertTrue(photo(gallery(null), kept + " at the lake") != null);
        gallery = gallery(null);
        photo(gallery, gone).mView.performClick();
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // Delete first asks for confirmation; only the positive button of that AlertDialog sends
        // the delete.
        assertEquals("Are you sure you want to delete this photo?", FeedTest.message());
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(gallery, a -> StartApp.shows(a).contains("The photo has been deleted."));
        gallery = gallery(null);
        // After a reload the deleted caption is gone while the edited photo is still present, so
        // only the chosen photo was removed.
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
        until(photos, a -> FeedTest.message().equals("Please enter a status update or choose a photo."));
        assertEquals("Please enter a status update or choose a photo.", FeedTest.message());
        dialog().dismiss();
        status.findViewById(R.id.btnSelectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        takeAndCrop(photos, picture(Color.RED, 300, 500));
        String text = unique("Feeling strong today");
        ((EditText) status.findViewById(R.id.etStatusUpdate)).setText(text);
        status.findViewById(R.id.btnPost).performClick();
        until(photos, a -> !status.isShowing());
        // The new status must be the first post in the feed, its photo URL must point at the
        // photo.asp path, and its text must also appear as a caption in the member's own gallery.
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
        profile.findViewById(R.id.btnSelectPhoto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        takeAndCrop(photos, picture(Color.GREEN, 300, 300));
        profile.findViewById(R.id.btnPost).performClick();
        until(photos, a -> !profile.isShowing());
        photos.fireActivity("updateprofile", "");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = dialog();
        // The reopened profile dialog fills its fields after it shows, so the wait is for a
        // non-empty title before the saved title and intro are compared.
        until(photos, a -> ((EditText) again.findViewById(R.id.etTitle)).getText().length() > 0);
        assertEquals(title, ((EditText) again.findViewById(R.id.etTitle)).getText().toString());
        assertEquals("Two kids, one dog, 10,000 steps.", ((EditText) again.findViewById(R.id.etIntro)).getText().toString());
        // the new profile picture comes back from the server, rounded
        ImageView picture = again.findViewById(R.id.ivPreview);
        until(photos, a -> picture.getDrawable() instanceof RoundedDrawable);
        Bitmap round = ((RoundedDrawable) picture.getDrawable()).getSourceBitmap();
        // The rounded drawable's source bitmap is checked at its centre, which must be near the
        // green picture sent as the profile photo.
        assertTrue(near(round.getPixel(round.getWidth() / 2, round.getHeight() / 2), Color.GREEN));
    }

    /** A picture file the test puts on the device; left and right halves in two colours. */
    static String file(String name, int left, int right) throws Exception {
        // Draws a 600 by 300 picture whose pixels with x from 300 to 600 are repainted;
        // file("crop", BLUE, RED) is blue on the left half and red on the right.
        Bitmap b = picture(left, 600, 300);
        new android.graphics.Canvas(b).drawRect(300, 0, 600, 300, paint(right));
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG at quality 95 changes colours slightly, which is why checks on these files use
            // near() rather than exact values.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f.getPath();
    }

    static android.graphics.Paint paint(int color) {
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(color);
        return p;
    }

    /**
     * Decodes the shared working image; BitmapFactory.decodeFile returns null when the file is
     * missing or cannot be decoded.
     */
    static Bitmap working(Activity a) {
        return BitmapFactory.decodeFile(new File(a.getFilesDir(), "com.meldavel.androidtracker.workingimage").getPath());
    }

    static boolean near(int c, int color) {
        // Every channel must be within 23 of the target: 0xFF10EE08 against Color.GREEN differs by
        // 16, 17 and 8, so it counts as green.
        return Math.abs(Color.red(c) - Color.red(color)) < 24 && Math.abs(Color.green(c) - Color.green(color)) < 24
                && Math.abs(Color.blue(c) - Color.blue(color)) < 24;
    }

    @Test
    public void cropASquareAndPanIt() throws Exception {
        String path = file("crop", Color.BLUE, Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCropActivity.class)
                .putExtra("com.meldavel.androidtracker.imagepath", path);
        Activity crop = launch(intent);
        // With no touch, cropping takes the centred square; on the 600 by 300 file that is x from
        // 150 to 450, across the colour split at 300.
        shadowOf(crop).clickMenuItem(R.id.action_crop_photo);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // the centred square: half of each colour
        Bitmap square = working(crop);
        assertEquals(square.getWidth(), square.getHeight());
        // Pixels 5 in from each side of the square are sampled so edge blending does not decide
        // the result.
        assertTrue(near(square.getPixel(5, square.getHeight() / 2), Color.BLUE));
        assertTrue(near(square.getPixel(square.getWidth() - 5, square.getHeight() / 2), Color.RED));
        // dragged far left, the frame stops at the picture's right edge: all red
        crop = launch(intent);
        View cv = crop.findViewById(R.id.cvCropImage);
        // The drag starts at x 300 and moves 300 pixels left at the same height, with one down
        // time and event times 0, 10 and 20.
        cv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        cv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 100, 0));
        cv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, 100, 0));
        shadowOf(crop).clickMenuItem(R.id.action_crop_photo);
        Bitmap panned = working(crop);
        assertTrue(near(panned.getPixel(5, panned.getHeight() / 2), Color.RED));
    }

    /** The device's picture store (MediaStore), holding the pictures the test put there. */
    public static class Pictures extends ContentProvider {
        /**
         * Shared by every test and every query: tests clear it and add their files before the
         * provider is registered.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /** From Android 11 the page comes as query arguments; LIMIT in the sort order is refused. */
        @Override
        public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
            // Turns the limit and offset query arguments into the sort-order clause the other
            // query parses, so limit 20 and offset 40 become "LIMIT 20 OFFSET 40".
            return query(uri, projection, null, null, "LIMIT " + queryArgs.getInt(ContentResolver.QUERY_ARG_LIMIT)
                    + " OFFSET " + queryArgs.getInt(ContentResolver.QUERY_ARG_OFFSET));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The sort order must hold "LIMIT n OFFSET m"; group 1 is the page size and group 2
            // the start index.
            Matcher page = Pattern.compile("LIMIT (\\d+) OFFSET (\\d+)").matcher(order);
            page.find();
            MatrixCursor c = new MatrixCursor(projection);
            int from = Integer.parseInt(page.group(2));
            // Rows run from the offset to the smaller of the list size and offset plus limit: with
            // two paths, LIMIT 20 OFFSET 0 gives both, and OFFSET 2 gives an empty cursor.
            for (int i = from; i < Math.min(paths.size(), from + Integer.parseInt(page.group(1))); i++) {
                // Values go in by position: path, id i + 1, file name, 1 and "Camera";
                // MatrixCursor.addRow throws IllegalArgumentException unless the projection has
                // exactly five columns.
                c.addRow(new Object[] {paths.get(i), i + 1, new File(paths.get(i)).getName(), 1, "Camera"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every item is reported as a JPEG, matching the files file() writes.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing; they return null or 0 and leave the list
            // as it is.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static void tap(Activity gallery, String path) {
        RecyclerView rv = gallery.findViewById(R.id.rvGallery);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Every attached child is cast to the device gallery's holder, and the first row whose
            // img_uri equals the path is clicked.
            GalleryAdapter.ViewHolder h = (GalleryAdapter.ViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            if (h.mItem.img_uri.equals(path)) {
                h.mView.performClick();
                return;
            }
        }
        // Reaching here means no laid-out row shows the path, so the test fails naming the missing
        // file.
        throw new AssertionError("no picture " + path);
    }

    @Test
    public void progressPhotoFromTwoDevicePictures() throws Exception {
        logInAs("demo", "tracker55");
        Pictures.paths.clear();
        // Both progress pictures are single-coloured, so each side of the merged image can be
        // checked by colour alone.
        Pictures.paths.add(file("before", Color.BLUE, Color.BLUE));
        Pictures.paths.add(file("after", Color.RED, Color.RED));
        // Registering under the "media" authority sends the gallery screens' MediaStore queries to
        // the Pictures provider.
        Robolectric.setupContentProvider(Pictures.class, "media");
        Activity progress = launch(new Intent(RuntimeEnvironment.getApplication(), PhotoProgressActivity.class));
        choose(progress, "Select Before Photo", Pictures.paths.get(0));
        // the after photo is taken with the camera from the gallery screen
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        FeedTest.click(progress.getWindow().getDecorView(), "Select After Photo");
        ShadowActivity.IntentForResult pick = shadowOf(progress).getNextStartedActivityForResult();
        Activity chooser = launch(pick.intent);
        shadowOf(chooser).clickMenuItem(R.id.action_add_photo);
        ShadowActivity.IntentForResult shot = shadowOf(chooser).getNextStartedActivityForResult();
        CameraApp.scene = picture(Color.RED, 300, 400);
        // The camera is built from a copy of the requested intent, and its result then goes back
        // to the chooser, which must finish at once.
        Activity camera = Robolectric.buildActivity(CameraApp.class, new Intent(shot.intent)).setup().get();
        shadowOf(chooser).receiveResult(shot.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertTrue(chooser.isFinishing());
        // The chooser's result is passed on to the progress screen as the after photo.
        shadowOf(progress).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) progress.findViewById(R.id.etWeightBefore)).setText("182");
        ((EditText) progress.findViewById(R.id.etWeightAfter)).setText("165");
        // Typing the weights must update the screen, shown with the lbs unit.
        assertTrue(StartApp.shows(progress).contains("182 lbs"));
        shadowOf(progress).clickMenuItem(R.id.action_crop_photo);
        assertEquals(Activity.RESULT_OK, shadowOf(progress).getResultCode());
        // before on the left, after on the right, side by side in the working file
        Bitmap merged = working(progress);
        // The merged image is before then after, side by side: a quarter of the width across at
        // row 10 must be blue, three quarters across must be red.
        assertTrue(near(merged.getPixel(merged.getWidth() / 4, 10), Color.BLUE));
        assertTrue(near(merged.getPixel(merged.getWidth() * 3 / 4, 10), Color.RED));
        // several at once: in the order tapped; a second tap takes one back
        Intent multi = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("com.meldavel.androidtracker.selectmulti", true);
        Activity gallery = launch(multi);
        layout(gallery.getWindow().getDecorView());
        tap(gallery, Pictures.paths.get(1));
        tap(gallery, Pictures.paths.get(0));
        shadowOf(gallery).clickMenuItem(R.id.action_done);
        assertArrayEquals(new String[] {Pictures.paths.get(1), Pictures.paths.get(0)},
                shadowOf(gallery).getResultIntent().getStringArrayExtra("image_path_list"));
        gallery = launch(multi);
        layout(gallery.getWindow().getDecorView());
        tap(gallery, Pictures.paths.get(0));
        tap(gallery, Pictures.paths.get(1));
        // Tapping the first path again removes it, so the result is only the second path.
        tap(gallery, Pictures.paths.get(0));
        shadowOf(gallery).clickMenuItem(R.id.action_done);
        assertArrayEquals(new String[] {Pictures.paths.get(1)}, shadowOf(gallery).getResultIntent().getStringArrayExtra("image_path_list"));
    }

    /** Picks a picture for one side of the progress photo from the device gallery. */
    static void choose(Activity progress, String label, String path) throws Exception {
        // Clicks the button with that label, runs the gallery it starts, taps the path (which
        // finishes the gallery in single-pick mode) and hands the result back to the progress
        // screen.
        FeedTest.click(progress.getWindow().getDecorView(), label);
        ShadowActivity.IntentForResult request = shadowOf(progress).getNextStartedActivityForResult();
        Activity gallery = launch(request.intent);
        layout(gallery.getWindow().getDecorView());
        tap(gallery, path);
        assertTrue(gallery.isFinishing());
        shadowOf(progress).receiveResult(request.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View v, float... xy) {
        for (int i = 0; i < xy.length; i += 2) {
            // Reads coordinates in pairs: the first is DOWN, the last is UP and those between are
            // MOVE; touch(v, 10, 5, 20, 5, 30, 5) sends DOWN at 10, MOVE at 20, UP at 30, and two
            // equal pairs make a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The pair index doubles as the event time, so events are 2 milliseconds apart and
            // share down time 0.
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp")
    public void customizeDrawEraseTextAndASticker() throws Exception {
        // A 320 by 320 white working image is written with mode 0 (private) first, since the
        // customize screen edits that file and white marks the areas left undrawn.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("com.meldavel.androidtracker.workingimage", 0)) {
            picture(Color.WHITE, 320, 320).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Activity c = launch(new Intent(RuntimeEnvironment.getApplication(), PhotoCustomizeActivity.class));
        c.findViewById(R.id.btnDraw).performClick();
        frame();
        View canvas = c.findViewById(R.id.custom_canvas_id), bar = c.findViewById(R.id.cpbvID);
        // red, the widest brush, a line across; then erase the right half of it
        touch(bar, bar.getWidth() / 7f, 5, bar.getWidth() / 7f, 5);
        View sizes = ((ViewGroup) c.findViewById(R.id.bsLL)).getChildAt(0);
        // Tapping the right end of the first size row picks the widest brush.
        touch(sizes, sizes.getWidth(), 5, sizes.getWidth(), 5);
        int y = canvas.getHeight() / 2, w = canvas.getWidth();
        // The line runs from 10 to 90 percent of the canvas width along its middle row.
        touch(canvas, w * 0.1f, y, w * 0.5f, y, w * 0.9f, y);
        View brush = c.findViewById(R.id.canvasBrushFinal);
        touch(brush, 5, brush.getHeight() / 2f, 5, brush.getHeight() / 2f);
        // The erase stroke covers 60 to 95 percent of the width, so the line's left part stays and
        // its right part is cleared.
        touch(canvas, w * 0.6f, y, w * 0.8f, y, w * 0.95f, y);
        // a text, sized to fit
        c.findViewById(R.id.btnText).performClick();
        frame();
        ((EditText) c.findViewById(R.id.etAddText)).setText("Day 30");
        c.findViewById(R.id.fabAddText).performClick();
        frame();
        TextView text = c.findViewById(R.id.text_text_id);
        assertEquals("Day 30", text.getText().toString());
        // a sticker from the food strip
        c.findViewById(R.id.btnFood).performClick();
        frame();
        RecyclerView strip = c.findViewById(R.id.rvAddSticker);
        ((StickerRecyclerAdapter.ViewHolder) strip.findViewHolderForAdapterPosition(2)).ivSticker.performClick();
        frame();
        assertTrue(c.findViewById(R.id.flair_image_id) != null);
        shadowOf(c).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        Bitmap saved = working(c);
        int[] at = new int[2], base = new int[2];
        canvas.getLocationInWindow(at);
        c.findViewById(R.id.working_bitmap_id).getLocationInWindow(base);
        // Canvas and saved bitmap coordinates differ by the offset between the canvas and the
        // working bitmap view; a canvas at (0, 200) over a bitmap view at (0, 150) gives dx 0 and
        // dy 50.
        int dx = at[0] - base[0], dy = at[1] - base[1];
        // At 30 percent only drawn line remains, so it must be red; at 70 percent the eraser has
        // run, so it must be back to white.
        assertTrue(near(saved.getPixel(dx + (int) (w * 0.3f), dy + y), Color.RED));
        assertTrue(near(saved.getPixel(dx + (int) (w * 0.7f), dy + y), Color.WHITE));
    }

    @Test
    public void feedPostFromTheGalleryWithAPictureFromTheDevice() throws Exception {
        logInAs("demo", "tracker55");
        Pictures.paths.clear();
        Pictures.paths.add(file("meal", Color.BLUE, Color.BLUE));
        Robolectric.setupContentProvider(Pictures.class, "media");
        // the profile gallery's add button opens a new post, whose picker opens at once
        Activity photos = gallery(null);
        photos.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult posting = shadowOf(photos).getNextStartedActivityForResult();
        // The add button starts the new post screen with request code 55, whose result later
        // triggers the gallery reload.
        assertEquals(55, posting.requestCode);
        // the screens run here: take their starts off the started list too, or follow() would open them again
        assertEquals(FeedPostActivity.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
        Activity post = launch(posting.intent);
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        // Opening the post screen starts the picker at once, so its start is taken off the list as
        // for the post screen.
        assertEquals(GalleryActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        Activity gallery = launch(pick.intent);
        layout(gallery.getWindow().getDecorView());
        tap(gallery, Pictures.paths.get(0));
        shadowOf(post).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(View.VISIBLE, post.findViewById(R.id.ivPhoto).getVisibility());
        String text = unique("Lunch prep");
        ((EditText) post.findViewById(R.id.etPost)).setText(text);
        post.findViewById(R.id.btnPost).performClick();
        // Posting finishes the post screen once the server has accepted it, and only then is its
        // result sent back.
        until(post, Activity::isFinishing);
        // back in the gallery, it reloads with the post's picture
        shadowOf(photos).receiveResult(posting.intent, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        // Each check lays out the gallery again so reloaded rows become child views that photo()
        // can find.
        until(photos, a -> {
            layout(a.getWindow().getDecorView());
            return photo(a, text) != null;
        });
        assertTrue(photo(photos, text) != null);
        // the post in the feed shows the picture, loaded back from the server
        Activity feed = FeedTest.feed(4);
        ImageView shown = FeedTest.row(feed, text).ivFeedPhoto;
        // The feed row's picture is loaded from the server; its centre must be near the blue
        // device picture.
        until(feed, a -> shown.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertTrue(near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2), Color.BLUE));
    }

    /** Lets the screen lay out and draw what changed. */
    static void frame() {
        // Runs the main looper's tasks due within 100 milliseconds of simulated time, including
        // delayed ones, so posted layout and drawing work has run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
