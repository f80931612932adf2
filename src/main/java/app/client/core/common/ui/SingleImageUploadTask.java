/*
 * Compresses one bitmap to JPEG at quality 90. It then either returns the image to the page as
 * single-line base64, or uploads it as multipart and passes the returned file info to the page.
 * toJpeg and fail are shared with MultiImageUploadTask. fail always switches to the UI thread
 * before touching the web view or creating the dialog.
 */
package app.client.core.common.ui;

import android.graphics.Bitmap;
import android.util.Base64;

import app.dialog.ConfirmDialog;

import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.request.FileUploadRequestDto;
import com.obtalor.tcms.tcms.network.response.FileUploadResponseDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.io.ByteArrayOutputStream;

/**
 * Runs off the main thread with one picked or captured image: the page gets it as base64 when it
 * asked through the picker, otherwise it is uploaded and the page gets the server's file info. A
 * failed upload hands the page null and opens dialog 3.
 */
public class SingleImageUploadTask implements Runnable {
    public final MainActivity activity;
    public final Bitmap bitmap;

    public SingleImageUploadTask(MainActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    /**
     * Encodes the full bitmap into memory without scaling, so the array grows with the image's
     * size and content.
     */
    public static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * list chooses which page callback receives null: the list form for MultiImageUploadTask and
     * the single form for this class.
     */
    public static void fail(final MainActivity activity, final boolean list) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (list) {
                    activity.webView.setCameraListCallback(null);
                } else {
                    activity.webView.setCameraCallback(null);
                }
                new ConfirmDialog(activity, 3, 2, activity);
            }
        });
    }

    @Override
    public void run() {
        // A null bitmap reports failure through the single callback without compressing anything.
        if (bitmap == null) {
            fail(activity, false);
            return;
        }
        final byte[] jpeg = toJpeg(bitmap);
        // pickerRequested is read on this background thread; the base64 result is posted through
        // runOnUiThread because the web view is called there.
        if (activity.pickerRequested) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // NO_WRAP keeps the base64 text on one line with no inserted line breaks.
                    activity.webView.setBase64Callback(Base64.encodeToString(jpeg, Base64.NO_WRAP));
                }
            });
            return;
        }
        NetworkManager.getInstance().requestMultiPart(activity, new FileUploadRequestDto(), jpeg,
                new NetworkManager.NetworkResultListener() {
                    @Override
                    public void onNetworkComplete(ResponseDto responseDto) {
                        activity.webView.setCameraCallback(((FileUploadResponseDto) responseDto).getFileInfo());
                    }

                    @Override
                    public void onNetworkFail(int errorCode, String errorMessage) {
                        fail(activity, false);
                    }
                });
    }
}
