/*
 * Robolectric tests that drive CameraTranslateActivity through its permission requests, camera
 * preview, photo button and gallery pick. The gallery is a ContentProvider defined in the test.
 * Its one row is a path held in a static field, so choose can point the activity at any file, or
 * at no file. The image tests decode a real JPEG drawn with AWT and use waitFor, because
 * recognition finishes on other threads. The tests expect request code 189 for the camera
 * permission, 190 for the storage permission and 191 for the picker.
 */
package com.lansalix.text.translate;

import static com.lansalix.text.translate.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.lansalix.text.translate.Activity.CameraTranslateActivity;
import com.lansalix.text.translate.Widget.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

// Real pictures: the photo's pixels go to the OCR service
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CameraTranslateActivityTest {
    /**
     * The same name is granted and then passed in every permission answer, for the camera request
     * and the storage request alike.
     */
    private static final String PERMISSION = StringLookup.decode("");

    /** The gallery: hands out the path of its one image. */
    public static class Gallery extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider itself. choose sets it
         * before registering the provider, and null makes query return no rows.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // addRow needs one value per projected column, so this works only when the activity
            // queries a single column.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (path != null) cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only answers queries; the other operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    private static CameraTranslateActivity cameraWithPermission() {
        // The grant comes before the build, so the activity already holds the permission during
        // setup and opens the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        return Robolectric.buildActivity(CameraTranslateActivity.class).setup().get();
    }

    /** Picks the file from the gallery the way the image picker answers. */
    private static void choose(CameraTranslateActivity activity, File image) {
        // The storage permission is already held here, so the click goes straight to the picker
        // without the explanation dialog.
        activity.findViewById(R.id.choose_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(191, picker.requestCode);
        // Set before the result is delivered, because the activity queries the gallery when the
        // result arrives.
        Gallery.path = image == null ? null : image.getPath();
        Robolectric.setupContentProvider(Gallery.class, "org.example.gallery");
        // The Uri points at the test provider's authority, so the activity's query ends up in
        // Gallery.query.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new android.content.Intent().setData(Uri.parse("content://org.example.gallery/1")));
    }

    @Test
    public void cameraPermissionDeniedCloses() {
        CameraTranslateActivity activity = Robolectric.buildActivity(CameraTranslateActivity.class).setup().get();
        // Without the permission, setup itself asks for it with code 189.
        assertEquals(189, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(189, new String[] {PERMISSION}, new int[] {-1});
        assertEquals(activity.getString(R.string.ocr_camera_permission_deny), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    // The permission dialog pauses the screen; the answer comes before it resumes
    @Test
    public void cameraPermissionGrantedOpensTheCameraOnce() {
        ActivityController<CameraTranslateActivity> controller = Robolectric.buildActivity(CameraTranslateActivity.class).setup().pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        // 0 is PERMISSION_GRANTED. The preview must be attached now, while the activity is still
        // paused.
        controller.get().onRequestPermissionsResult(189, new String[] {PERMISSION}, new int[] {0});
        View preview = ((ViewGroup) controller.get().findViewById(R.id.camera_layout)).getChildAt(0);
        assertTrue(preview instanceof CameraPreview);
        controller.resume();
        // The same view after resume shows that onResume does not add a second preview.
        assertSame(preview, ((ViewGroup) controller.get().findViewById(R.id.camera_layout)).getChildAt(0));
    }

    @Test
    public void cameraShowsItsPreviewAndTakesAPhoto() {
        CameraTranslateActivity activity = cameraWithPermission();
        ViewGroup cameraLayout = activity.findViewById(R.id.camera_layout);
        assertTrue(cameraLayout.getChildAt(0) instanceof CameraPreview);
        activity.findViewById(R.id.flash_light).performClick();
        activity.findViewById(R.id.take_photo).performClick();
        // While the photo is scanned, the scan overlay shows and the shutter button hides.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.take_photo).getVisibility());
        // android.R.id.home is the toolbar's up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenImageReachesTheOcrService() throws Exception {
        // Black sans-serif text on white, saved as a JPEG in a temp file, gives recognition a
        // known string to find.
        BufferedImage image = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 600, 200);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        graphics.drawString("Hello world", 40, 120);
        File file = File.createTempFile("photo", ".jpg");
        ImageIO.write(image, "jpg", file);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        ActivityController<CameraTranslateActivity> controller = Robolectric.buildActivity(CameraTranslateActivity.class).setup();
        CameraTranslateActivity activity = controller.get();
        ViewGroup cameraLayout = activity.findViewById(R.id.camera_layout);
        // Kept so the test can show that a new preview replaces it after the pick.
        View released = cameraLayout.getChildAt(0);
        controller.pause(); // the picker covers the screen and the camera is released
        choose(activity, file);
        controller.resume();
        // The picked image is shown in place of the live preview.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_layout).getVisibility());
        // Polls the log until it holds a JSON answer with the drawn words.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"text\":\"Hello world\"")));
        // The answer's keys are hidden, so it reads as no block list: a failed recognition back on a reopened camera
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.stt_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.scan_container).getVisibility());
        // The preview released at pause was replaced, not reused.
        assertNotSame(released, cameraLayout.getChildAt(0));
    }

    @Test
    public void unreadableImageGoesBackToThePreview() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // Three bytes cannot be decoded as an image.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        CameraTranslateActivity activity = cameraWithPermission();
        choose(activity, file);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // An image that cannot be decoded gets the same ocr_storage_permission_deny toast as a
        // denied permission.
        assertEquals(activity.getString(R.string.ocr_storage_permission_deny), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.scan_container).getVisibility());

        // Reset so that the next waitFor sees only the toast from the second pick.
        ShadowToast.reset();
        choose(activity, null); // the gallery finds no row for the picked image
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.ocr_storage_permission_deny), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.scan_container).getVisibility());
    }

    @Test
    public void storagePermissionAskedAndItsAnswerDecides() {
        // Nothing is granted here, so choose_image first shows a dialog, and its positive button
        // leads to the permission request.
        CameraTranslateActivity activity = Robolectric.buildActivity(CameraTranslateActivity.class).setup().get();
        activity.findViewById(R.id.choose_image).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued work run, so the request is recorded before it is checked.
        TestSupport.idleFor(0);
        assertEquals(190, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(190, new String[] {PERMISSION}, new int[] {-1});
        assertEquals(activity.getString(R.string.ocr_storage_permission_deny), ShadowToast.getTextOfLatestToast());
        // A later grant under the same code goes straight to the picker.
        activity.onRequestPermissionsResult(190, new String[] {PERMISSION}, new int[] {0});
        assertEquals(191, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
