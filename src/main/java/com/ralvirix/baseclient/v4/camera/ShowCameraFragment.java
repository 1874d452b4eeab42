/*
 * Fragment that produces a scaled, upright JPEG and uploads it. The take and pick buttons start
 * external activities, and onActivityResult turns either result into a file at mPhotoPath. It then
 * makes a scaled, rotated copy at mScaledPhotoPath, which is also shown as the preview. The send
 * button base64-encodes that copy and posts it with the caption and tags.
 */
package com.ralvirix.baseclient.v4.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.baseclient.v4.fragments.BaseFragment;
import com.ralvirix.libs.utils.ApiCalls;
import com.ralvirix.libs.utils.AsyncHttpClientIamat;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Upload screen: take a picture or pick one from the gallery, then send it with the "tags"
 * argument and an optional caption. A successful upload calls the OnUploadSuccessListener.
 */
public class ShowCameraFragment extends BaseFragment {

    public interface OnUploadSuccessListener {
        void OnUploadSuccess();
    }

    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    static final int REQUEST_TAKE_PICTURE = 1;
    static final int REQUEST_PICK_PICTURE = 2;

    OnUploadSuccessListener mOnUploadSuccessListener;
    View mView;
    /**
     * Full-size picture; for the camera it is set before launch, because the camera writes to
     * EXTRA_OUTPUT and the result Intent is not read for it.
     */
    String mPhotoPath;
    /**
     * Scaled copy that is previewed and uploaded; null until the first picture is processed, so
     * send does nothing before that.
     */
    String mScaledPhotoPath;

    public void setOnUploadSuccessListener(OnUploadSuccessListener listener) {
        mOnUploadSuccessListener = listener;
    }

    public String getFragmentTag() {
        return "fragmentCamera";
    }

    @Override
    public String getFragmentPageName() {
        return "cameraPage";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mView = inflater.inflate(R.layout.fragment_show_camera, container, false);
            findAndInitViews(mView);
        } catch (Exception e) {
            // Any failure while inflating or wiring the views shows the error layout instead, so
            // the camera layout is not shown.
            mView = inflater.inflate(R.layout.fragment_show_error, container, false);
            Log.e("CreateViewError", "ShowCameraFragment", e);
        }
        return mView;
    }

    private void findAndInitViews(View v) {
        v.findViewById(R.id.camera_take).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As MainActivity.camaraOnClick: only when a camera app exists, same place and naming.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // With no camera app the tap does nothing, rather than failing in
                // startActivityForResult.
                if (getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                    File dir = new File(Environment.getExternalStorageDirectory(), "Iamat");
                    dir.mkdirs();
                    // Named after the current time to the second, in the same "Iamat" folder used
                    // for picked images.
                    File f = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
                    mPhotoPath = f.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, REQUEST_TAKE_PICTURE);
                }
            }
        });

        v.findViewById(R.id.camera_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_GET_CONTENT with an image MIME type lets any content provider supply the
                // picture, which arrives as a Uri in the result data.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_PICTURE);
            }
        });

        v.findViewById(R.id.camera_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mScaledPhotoPath != null) {
                    upload(((EditText) mView.findViewById(R.id.camera_caption)).getText().toString());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result leaves the previous picture and preview unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        try {
            if (requestCode == REQUEST_PICK_PICTURE) {
                // The gallery gives a content Uri; it is copied to a file so both paths scale alike.
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                Bitmap picked;
                try {
                    picked = BitmapFactory.decodeStream(in);
                } finally {
                    // Closed in finally so the stream is released even when decoding throws.
                    if (in != null) in.close();
                }
                mPhotoPath = ImageHelper.saveImageToExternalStorage(picked, "Iamat",
                        new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
            }
            // Scaled copy (Iamat/scaled), turned upright as the photo action upload does.
            Matrix matrix = ImageHelper.getMatrixWithRotation(mPhotoPath);
            // The rotation matrix comes from the full-size file, read before scaling; it is then
            // applied to the scaled copy's path.
            mScaledPhotoPath = ImageHelper.resizePicture(new File(mPhotoPath));
            ImageHelper.rotate(mScaledPhotoPath, matrix);
            ((ImageView) mView.findViewById(R.id.camera_preview)).setImageBitmap(BitmapFactory.decodeFile(mScaledPhotoPath));
        } catch (Exception e) {
            // Failures are only logged; if they happen before resizing, mScaledPhotoPath keeps its
            // earlier value or stays null.
            Log.e("camera", "onActivityResult", e);
        }
    }

    private void upload(String caption) {
        String pictureFileBase64 = ImageHelper.getBase64(mScaledPhotoPath);
        // Null when the fragment was created without a "tags" array; an empty array is sent in
        // that case.
        String[] tags = getArguments().getStringArray("tags");
        Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_LONG).show();

        // The uploadMedia path of the base MainActivity, with this screen's tags (none for the
        // uploadMedia section).
        ApiCalls.uploadMedia(AtcodeManager.currentAtcode, pictureFileBase64, getFragmentTitle(), caption,
                tags != null ? tags : new String[0], new AsyncHttpClientIamat.AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // The response can arrive after the fragment is detached, when getActivity
                        // is null; the toast is then skipped but the listener below still runs.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.se_ha_subido_la_foto_exitosamente, Toast.LENGTH_LONG).show();
                        }
                        if (mOnUploadSuccessListener != null) {
                            mOnUploadSuccessListener.OnUploadSuccess();
                        }
                    }

                    @Override
                    public void onFailure(String responseBody, Throwable error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.there_was_an_error_please_try_again, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
