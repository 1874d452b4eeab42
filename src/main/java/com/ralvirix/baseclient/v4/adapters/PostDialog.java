/*
 * A dialog where the user edits text before posting it, with an optional image preview. The
 * constructor only stores its arguments; onCreate sets up the window, reads img_id from the data
 * JSON to load the preview, and connects the buttons. Send passes the edited text and the media id
 * to the callback and then dismisses the dialog. Cancel dismisses the dialog without calling the
 * callback.
 */
package com.ralvirix.baseclient.v4.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvirix.baseclient.v4.R;
import com.ralvirix.libs.utils.AtcodeManager;
import com.ralvirix.libs.utils.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDialog extends Dialog {

    private String mText2Post;
    private String mTitle;
    private String mData;
    private Button mCancel;
    private Button mSend;
    private EditText mEditText;
    private PostDialogCallBack mPostDialogCallback;
    private ImageView mImage;
    private int mIcon;
    private Context mContext;

    public interface PostDialogCallBack {
        void onFinishEditDialog(String inputText, String mediaId);
    }

    public PostDialog(Context context, String title, String text2post,String data, int icon, PostDialogCallBack pdc) {
        super(context);
        mText2Post = text2post;
        mTitle = title;
        mPostDialogCallback = pdc;
        mData = data;
        mIcon = icon;

        mContext = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView; the left icon is
        // then set from mIcon.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(R.layout.post_dialog);
        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setTitle(mTitle);
        this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, mIcon);

        mEditText = (EditText) findViewById(R.id.post_edit_text);
        mSend = (Button) findViewById(R.id.send_post);
        mCancel = (Button) findViewById(R.id.cancel_post);
        mImage = (ImageView) findViewById(R.id.post_image);

        // mediaID stays null when there is no data, the data is not valid JSON, or it has no
        // img_id; in those cases Send passes null as the media id.
        String mediaID =null;
        if(mData!=null) {
            Log.d("PostDialog", "Data " + mData);
            try {
                JSONObject dataj = new JSONObject(mData);
                if(dataj.has("img_id")){
                    mediaID = dataj.getString("img_id");
                    // The bitmap arrives asynchronously; the preview stays visible only if a
                    // bitmap was returned.
                    ImageHelper.getBitmapFromID(mContext, mediaID, new AtcodeManager.BitmapCallback() {
                        @Override
                        public void onFinishRequest(Bitmap bitmap) {
                            mImage.setVisibility(View.VISIBLE);
                            if(bitmap!=null) {
                                mImage.setImageBitmap(bitmap);
                            }else {
                                mImage.setVisibility(View.GONE);
                            }
                        }
                    });
                }else {
                    mImage.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                mImage.setVisibility(View.GONE);
                e.printStackTrace();
            }

        }else {
            mImage.setVisibility(View.GONE);
        }

        // A final copy lets the Send listener capture the media id.
        final String mediaId = mediaID;

        mEditText.setText(mText2Post);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPostDialogCallback.onFinishEditDialog(mEditText.getText().toString(), mediaId);
                PostDialog.this.dismiss();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostDialog.this.dismiss();
            }
        });
        super.onCreate(savedInstanceState);
    }
}
