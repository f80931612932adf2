/*
 * Checks which picker MainActivity starts for the camera, base64Image and contacts links, with
 * which request code, and what it sends back to the page once a result arrives. Each test logs in
 * with MainPage.KEY and opens the activity. answer() consumes the next started activity, checks
 * its request code and delivers RESULT_OK with the given data. Uploads land in TestApp.backend,
 * and its recorded files show what was sent. Logging in as AK-UNKNOWN drives the upload-failure
 * path. PhoneBook is registered under the contacts authority to answer the contact lookup.
 */
package com.obtalor.tcms.tcms;

import static com.obtalor.tcms.tcms.MainPage.last;
import static com.obtalor.tcms.tcms.MainPage.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.obtalor.tcms.tcms.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/** Images the page asks for (uploaded or as base64) and a picked contact. */
@RunWith(RobolectricTestRunner.class)
public class PickedMediaTest {

    /** The phone book: one contact for any query. */
    public static class PhoneBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns follow whatever projection the caller asks for, so any query shape
            // works. The display-name column gets the name and every other column gets the number.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = ContactsContract.Contacts.DISPLAY_NAME.equals(projection[i]) ? "Hong Gildong" : "010-5555-6666";
            }
            cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MainActivity main;

    @Before
    public void setUp() {
        TestApp.reset();
        // Logged in before the page opens so that uploads carry a key. imageRules later switches
        // to a key that makes them fail.
        MainPage.login(MainPage.KEY);
        main = MainPage.open();
    }

    private static void writeJpeg(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 8×8 bitmap compressed to JPEG gives a small real file, so the upload size
            // check sees more than zero bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A JPEG in the gallery, shared through the app's file provider. */
    private static Uri galleryImage(String name) throws IOException {
        File file = new File(TestApp.context().getCacheDir(), name);
        writeJpeg(file);
        // The content URI puts the file's absolute path under the root path of the app's file
        // provider authority.
        return Uri.parse("content://com.obtalor.tcms.tcms.provider/root" + file.getAbsolutePath());
    }

    /** The picker the app started answers with data. */
    private ShadowActivity.IntentForResult answer(int requestCode, Intent data) {
        // Fails at once if the app started a different picker. receiveResult then feeds the answer
        // to the activity's result handling.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data);
        return started;
    }

    /** A picked image is uploaded (or sent as base64) and handed to the page; a picked contact too. */
    @Test
    public void pickedImageAndContactReachThePage() throws Exception {
        link(main, "tcms://camera?{\"type\":\"g\"}");
        Uri image = galleryImage("picked.jpg");
        // A gallery pick for camera type "g" uses request code 2 and ACTION_PICK.
        ShadowActivity.IntentForResult gallery = answer(2, new Intent().setData(image));
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The upload finishes off the main thread, so the test polls for the page call naming the
        // stored file.
        TestApp.waitFor(() -> last(main).startsWith("javascript:TcmsWeb.camera("));
        assertEquals("javascript:TcmsWeb.camera('{\"fileName\":\"upload-1.jpg\",\"filePath\":\"/files/upload-1.jpg\"}')", last(main));
        assertEquals(1, TestApp.backend.uploads().size());
        assertTrue(Files.size(TestApp.backend.uploads().get(0)) > 0);

        link(main, "tcms://base64Image?{\"type\":\"g\"}");
        // base64Image uses request code 4 and allows several images.
        ShadowActivity.IntentForResult several = answer(4, new Intent().setData(image));
        assertTrue(several.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The image goes to the page inline as a data URI, which is why the upload count stays at
        // one.
        TestApp.waitFor(() -> last(main).startsWith("javascript:TcmsWeb.base64ImageAndroid('data:image/jpeg;base64,/9j/"));
        assertEquals(1, TestApp.backend.uploads().size());

        // Registered only now, so the app's query after the contact pick reaches PhoneBook.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        link(main, "tcms://contacts");
        // Contacts use request code 3. Row id 7 makes no difference, since PhoneBook answers any
        // query.
        answer(3, new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        // Unlike camera, the contact JSON is passed as a double-quoted string with escaped quotes,
        // num before name.
        assertEquals("javascript:TcmsWeb.contacts(\"{\\\"num\\\":\\\"010-5555-6666\\\",\\\"name\\\":\\\"Hong Gildong\\\"}\")", last(main));
    }

    /** Image rules: a camera shot is uploaded, a cancelled one deleted; more than four images or a failed upload give the page nothing. */
    @Test
    public void imageRules() throws Exception {
        File camera = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM), "Camera");
        // Created beforehand so the capture link has the public DCIM/Camera directory to place its
        // photo in; mkdirs covers a missing directory.
        assertTrue(camera.isDirectory() || camera.mkdirs());
        link(main, "tcms://camera?{\"type\":\"c\"}");
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        File photo = new File(main.photoPath);
        writeJpeg(photo);
        // The capture returns no data, only RESULT_OK. The app reads the file at main.photoPath,
        // so the JPEG is written there first.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The test waits for both the upload and the page call, since both finish off the main
        // thread.
        TestApp.waitFor(() -> TestApp.backend.uploads().size() == 1 && last(main).startsWith("javascript:TcmsWeb.camera('"));

        link(main, "tcms://camera?{\"type\":\"c\"}");
        shot = shadowOf(main).getNextStartedActivityForResult();
        photo = new File(main.photoPath);
        // On a cancel the reserved photo file is deleted and the page gets camera() with no
        // argument.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
        assertEquals("javascript:TcmsWeb.camera()", last(main));

        Uri image = galleryImage("five.jpg");
        ClipData five = ClipData.newRawUri("images", image);
        // newRawUri gives one item and the loop adds four more: five in all, one over the limit of
        // four.
        for (int i = 0; i < 4; i++) five.addItem(new ClipData.Item(image));
        Intent picked = new Intent();
        picked.setClipData(five);
        link(main, "tcms://base64Image?{\"type\":\"g\"}");
        answer(4, picked);
        // Over the limit, a toast is shown and even base64Image answers with an empty camera()
        // call.
        assertEquals("사진 등록은 최대 4장까지 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:TcmsWeb.camera()", last(main));

        // With this key the upload fails: a failure dialog, an empty camera() call, and the upload
        // count still at one from the first capture.
        MainPage.login("AK-UNKNOWN");
        link(main, "tcms://camera?{\"type\":\"g\"}");
        answer(2, new Intent().setData(image));
        // The dialog appears only after the background upload returns, so the test polls for it.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.dialog_upload_image_fail), TestApp.text(ShadowDialog.getLatestDialog(), R.id.contents));
        assertEquals("javascript:TcmsWeb.camera()", last(main));
        assertEquals(1, TestApp.backend.uploads().size());
    }
}
