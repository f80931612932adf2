/*
 * Compresses each non-null bitmap to JPEG, then either hands every image to the page as base64 on
 * the UI thread when the page asked through the picker, or sends all of them in one multipart list
 * upload. A successful upload passes the server's list of file infos to the page. An empty input
 * or a failed upload goes through SingleImageUploadTask.fail with the list flag set, so the page's
 * list callback receives null.
 */
package app.client.core.common.ui;

import android.graphics.Bitmap;
import android.util.Base64;

import com.obtalor.tcms.tcms.activity.MainActivity;
import com.obtalor.tcms.tcms.network.NetworkManager;
import com.obtalor.tcms.tcms.network.request.FileUploadListRequestDto;
import com.obtalor.tcms.tcms.network.response.FileUploadListResponseDto;
import com.obtalor.tcms.tcms.network.response.common.ResponseDto;

import java.util.ArrayList;
import java.util.List;

/**
 * The several-image form of SingleImageUploadTask: base64 one by one for the picker, otherwise one
 * upload of all images whose file infos go to the page as a list.
 */
public class MultiImageUploadTask implements Runnable {
    public final MainActivity activity;
    public final List<Bitmap> bitmaps;

    public MultiImageUploadTask(MainActivity activity, List<Bitmap> bitmaps) {
        this.activity = activity;
        this.bitmaps = bitmaps;
    }

    @Override
    public void run() {
        final List<byte[]> images = new ArrayList<>();
        for (Bitmap bitmap : bitmaps) {
            // Null bitmaps are skipped, so three bitmaps with one null among them produce two
            // images.
            if (bitmap != null) images.add(SingleImageUploadTask.toJpeg(bitmap));
        }
        // When nothing could be compressed, the page gets a null list and the dialog opens, just
        // as for a failed upload.
        if (images.isEmpty()) {
            SingleImageUploadTask.fail(activity, true);
            return;
        }
        if (activity.pickerRequested) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each image triggers its own setBase64Callback call, in input order; the page
                    // never receives them as one array.
                    for (byte[] jpeg : images) {
                        activity.webView.setBase64Callback(Base64.encodeToString(jpeg, Base64.NO_WRAP));
                    }
                }
            });
            return;
        }
        NetworkManager.getInstance().requestMultiPartList(activity, new FileUploadListRequestDto(), images,
                new NetworkManager.NetworkResultListener() {
                    @Override
                    public void onNetworkComplete(ResponseDto responseDto) {
                        // The cast relies on the answer having been parsed as
                        // FileUploadListResponseDto for this list request.
                        activity.webView.setCameraListCallback(((FileUploadListResponseDto) responseDto).getFileInfos());
                    }

                    @Override
                    public void onNetworkFail(int errorCode, String errorMessage) {
                        SingleImageUploadTask.fail(activity, true);
                    }
                });
    }
}
