/*
 * Static helpers for images on disk and from the network. Local files are decoded with
 * BitmapFactory, optionally downsampled or rotated, and re-encoded as JPEG by
 * saveImageToExternalStorage into the Iamat/scaled folder of external storage; resizePicture and
 * rotate both save through it. Remote images go through Picasso. getBitmapFromID asks
 * AtcodeManager.getMedia for a media record, reads its data.src, and either decodes an inline
 * base64 payload or loads it as a URL. The loadBaseImage overloads build a URL with
 * getURLfromBaseImage and either show it in an ImageView or, when no view is given, only prefetch
 * it. I/O and JSON errors in the file and media helpers are logged rather than thrown, while the
 * JSONObject-based URL helpers pass JSONException to the caller.
 */
package com.ralvirix.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageHelper {

    /**
     * Returns the file's contents as base64 text via the package's Base64.encodeFromFile. On
     * IOException it logs and returns the empty string, so callers must treat an empty result as
     * failure.
     */
    public static String getBase64(String path) {
        String pictureFileBase64="";
        try {
                pictureFileBase64 = Base64.encodeFromFile(path);
        } catch (IOException e) {
            Log.e("pictureFileBase64", e.getMessage());
        }
        return pictureFileBase64;
    }

    /**
     * Logs an IOException from close instead of propagating it, so finally blocks can release a
     * stream without replacing an earlier exception or result.
     */
    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            Log.e("ImageHelper.close", "close failed", e);
        }
    }

    /**
     * Downsamples a photo in two decode passes and saves it under Iamat/scaled with the source
     * file name, returning the saved path. It returns "" if the file cannot be opened, and null if
     * saving fails, because saveImageToExternalStorage returns null on any exception.
     */
    public static String resizePicture(File pictureFile) {
        Log.d("resize.photo", "path "+pictureFile.getAbsolutePath());
        String savedPath = "";

        try {

            //intentar reducir el thumbnail a 800x800
            BitmapFactory.Options optionsFoto = new BitmapFactory.Options();
            // First pass: only outWidth and outHeight are filled in and no pixel memory is
            // allocated, so the returned bitmap is null here.
            optionsFoto.inJustDecodeBounds = true;
            Bitmap fotoSA = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), optionsFoto);
            int scale = 1;
            // Doubles scale while halving again would keep both sides at least 800 px. For
            // 4000x3000, scale 1 gives 2000x1500 (both pass), so scale becomes 2; then 1000x750
            // fails, so scale stays 2 and the image is decoded at 2000x1500. If the bounds could
            // not be read, outWidth is -1 and scale stays 1.
            while (true) {
                if (optionsFoto.outWidth / scale / 2 < 800
                        || optionsFoto.outHeight / scale / 2 < 800) {
                    break;
                }
                scale *= 2;
            }

            // A fresh Options object leaves inJustDecodeBounds false, so this pass decodes real
            // pixels at 1/scale of each dimension.
            optionsFoto = new BitmapFactory.Options();
            optionsFoto.inSampleSize = scale;
            FileInputStream fis = new FileInputStream(pictureFile);
            try {
                fotoSA = BitmapFactory.decodeStream(fis, null, optionsFoto);
            } finally {
                closeQuietly(fis);
            }
            // If the second decode returned null, compress fails inside the save method, which
            // catches it and returns null.
            savedPath = saveImageToExternalStorage(fotoSA, "Iamat/scaled", pictureFile.getName());

        } catch (FileNotFoundException e) {
            Log.e("ImageHelper.resizePicture", "file " + pictureFile.getAbsolutePath(), e);
        }

        return savedPath;
    }

    /**
     * Convenience overload that builds a matrix rotating by the given number of degrees and
     * delegates to the Matrix version.
     */
    public static void rotate(String path, float rotate) {
        Matrix matrixRotated = new Matrix();
        matrixRotated.postRotate(rotate);
        rotate(path, matrixRotated);
    }

    /**
     * Decodes the full-size image at path, applies the matrix, and writes the result to
     * Iamat/scaled under the same file name. The file at path is only overwritten if it already
     * lives in that folder. Nothing is returned; a missing or undecodable file is only logged.
     */
    public static void rotate(String path, Matrix matrixRotated) {
        File pictureFile = new File(path);

        try {
            Bitmap foto;
            FileInputStream fis = new FileInputStream(pictureFile);
            try {
                foto = BitmapFactory.decodeStream(fis);
            } finally {
                closeQuietly(fis);
            }
            if (foto == null) {
                Log.e("ImageHelper.rotate", "cannot decode " + path);
                return;
            }
            // createBitmap sizes the output to the transformed bounds, so a 90-degree turn of a
            // 400x300 image yields a 300x400 bitmap.
            Bitmap fotoRotated = Bitmap.createBitmap(foto, 0, 0, foto.getWidth(), foto.getHeight(), matrixRotated, false);
            saveImageToExternalStorage(fotoRotated, "Iamat/scaled", pictureFile.getName());
            // Both bitmaps are recycled only after the save has compressed them, because
            // compressing a recycled bitmap throws.
            foto.recycle();
            fotoRotated.recycle();
        } catch (FileNotFoundException e) {
            Log.e("ImageHelper.rotate", "path " + path, e);
        }

    }

    /**
     * Maps the EXIF orientation tag to the rotation that makes the image upright: 6 gives 90
     * degrees, 3 gives 180 and 8 gives -90. Any other value, including the default 1 when the tag
     * is missing, leaves an identity matrix. It returns null if the EXIF data cannot be read, so
     * check the result before passing it to rotate(String, Matrix).
     */
    public static Matrix getMatrixWithRotation(String path) {
        Matrix matrixOnFoto = null;
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            Log.d("upload_media", "orientation " + orientation);
            matrixOnFoto = new Matrix();
            if (orientation == 6) {
                matrixOnFoto.postRotate(90);
            } else if (orientation == 3) {
                matrixOnFoto.postRotate(180);
            } else if (orientation == 8) {
                matrixOnFoto.postRotate(-90);
            }
        } catch (IOException e1) {
            Log.e("getMatrixRotation", e1.toString());
        }
        return matrixOnFoto;
    };

    /**
     * Writes the bitmap as JPEG at quality 100 to the external storage root plus fname1/fileName,
     * creating the folder and replacing any existing file. It returns the file path, or null on
     * any exception.
     */
    public static String saveImageToExternalStorage(Bitmap image, String fname1, String fileName) {
        String fname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fname1;
        String path = null;
        File file;
        try {
            file = new File(fname);
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(fname, fileName);
            if (file.exists()) file.delete();
            file.createNewFile();
            OutputStream fOut = new FileOutputStream(file);
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                // This explicit close lets write errors surface inside the outer try. closeQuietly
                // then closes the stream a second time, which does nothing for FileOutputStream.
                fOut.flush();
                fOut.close();
            } finally {
                closeQuietly(fOut);
            }
            path = file.getPath();
        } catch (Exception e) {
            Log.e("saveToExternalStorage", e.getMessage());
        }
        return path;
    }


    /**
     * Loads url through Picasso and hands the decoded bitmap to bmcb. onBitmapFailed is empty, so
     * bmcb is called only when the load succeeds.
     */
    public static void getImage(Context ctx, String url, ImageView iV, final AtcodeManager.BitmapCallback bmcb){

        Target target = new Target(){
            @Override
            public void onBitmapFailed(Drawable arg0) {
            }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                bmcb.onFinishRequest(bitmap);

            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
                Log.d("bitmap","onPrepareLoad");
            }
        };

        Picasso.with(ctx)
                .load(url)
                .into(target);

    }
    /**
     * Same as the overload above but logs each Target stage; bmcb is still called only on success.
     */
    public static void getImage(Context ctx, String url, final AtcodeManager.BitmapCallback bmcb){

        Target target = new Target(){
            @Override
            public void onBitmapFailed(Drawable arg0) {
                Log.d("bitmap","onBitmapFailed");
            }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                Log.d("bitmap","onBitmapLoaded");
                bmcb.onFinishRequest(bitmap);

            }

            @Override
            public void onPrepareLoad(Drawable arg0) {
                Log.d("bitmap","onPrepareLoad");
            }
        };

        Picasso.with(ctx)
                .load(url)
                .into(target);

    }

    /**
     * Resolves a media id to a bitmap in two asynchronous steps: AtcodeManager.getMedia returns
     * the media record as a JSON string, and its data.src is either an inline base64 image decoded
     * on the spot or a path or URL loaded with getImage. The callback is not invoked when the JSON
     * has no data.src, cannot be parsed, the base64 decode fails, or the Picasso load fails.
     */
    public static void getBitmapFromID(final Context ctx, String mediaIDreq, final AtcodeManager.BitmapCallback bitmapCallback){
        AtcodeManager.getMedia(ctx, mediaIDreq, new AtcodeManager.MediaCallback(){

            @Override
            public void onFinishRequest(final String mediaID) {
                try {
                    JSONObject jsonObj = new JSONObject(mediaID);

                    JSONObject data = jsonObj.getJSONObject("data");
                    if(data.has("src")){
                        String id = data.getString("src");

                        // For a data URI such as "data:image/png;base64,AAAA", indexOf returns 15
                        // and adding 7 skips "base64," so only the payload is decoded. An index of
                        // 0, meaning src starts with "base64", falls through to the URL branch.
                        int dateIndex = id.indexOf("base64");
                        if(dateIndex>0){

                            try {
                                byte[] imageByte=Base64.decode(id.substring(dateIndex+7).getBytes());
                                // decodeByteArray returns null for bytes that are not an image,
                                // and that null is passed to the callback unchanged.
                                bitmapCallback.onFinishRequest(BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.d("base64", "is base 64");
                        }else{
                            // Values containing "http" are used as given; anything else is treated
                            // as relative and prefixed with the media_url string resource.
                            if(id.contains("http")){

                            }else{
                                id = ctx.getString(com.ralvirix.libs.R.string.media_url)+id;
                            }
                            getImage(ctx, id, bitmapCallback);
                        }

                    }else{
                        Log.d("errores", "no json src in getBitmapFromID");
                    }

                } catch (JSONException e) {
                    Log.d("testeo","mediaID="+mediaID);
                    Log.d("errores", e.toString());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Like the callback overload, but there is no base64 branch: src is always treated as a URL or
     * relative path, and the result goes straight to the caller's Picasso Target.
     */
    public static void getBitmapFromID(final Context ctx, String mediaIDreq, final Target target){
        AtcodeManager.getMedia(ctx, mediaIDreq, new AtcodeManager.MediaCallback(){

            @Override
            public void onFinishRequest(final String mediaID) {
                try {
                    JSONObject jsonObj = new JSONObject(mediaID);

                    JSONObject data = jsonObj.getJSONObject("data");
                    if(data.has("src")){
                        String id = data.getString("src");

                        if(id.contains("http")){

                        }else{
                            id = ctx.getString(com.ralvirix.libs.R.string.media_url)+id;
                        }
                        Picasso.with(ctx)
                                .load(id)
                                .into(target);


                    }else{
                        Log.d("errores", "no json src in getBitmapFromID");
                    }

                } catch (JSONException e) {
                    Log.d("testeo","mediaID="+mediaID);
                    Log.d("errores", e.toString());
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Makes iv visible and loads the image resized to width by height into it. With a null iv it
     * only prefetches the URL into Picasso's cache via fetch().
     */
    public static void loadBaseImage(Context ctx, JSONObject baseObj,ImageView iv, Drawable placeholder, String format, int width, int height  ) throws JSONException{
        String urlString = getURLfromBaseImage(baseObj ,format );
        if(iv!=null){
            iv.setVisibility(View.VISIBLE);
            Picasso.with(ctx)
                    .load(urlString)
                    .placeholder(placeholder)
                    .resize( width, height )
                    .into(iv);
        }else{
            Log.d("image","fetch");
            Picasso.with(ctx).load(urlString).fetch();
        }
    }

    /**
     * Variant that waits for the view's measured size, then scales and crops the image to fill it
     * instead of using a fixed resize.
     */
    public static void loadBaseImageCenterCrop(Context ctx, JSONObject baseObj,ImageView iv, Drawable placeholder, String format ) throws JSONException{
        String urlString = getURLfromBaseImage(baseObj ,format );
        if(iv!=null){
            iv.setVisibility(View.VISIBLE);
            Picasso.with(ctx)
                    .load(urlString)
                    .placeholder(placeholder)
                    .centerCrop()
                    .fit()
                    .into(iv);
        }else{
            Log.d("image","fetch");
            Picasso.with(ctx).load(urlString).fetch();
        }
    }

    /**
     * Same display-or-prefetch behaviour without resizing; it also returns the resolved URL.
     */
    public static String loadBaseImage(Context ctx, JSONObject baseObj,ImageView iv, Drawable placeholder, String format ) throws JSONException{
        String urlString = getURLfromBaseImage(baseObj ,format );
        Log.d("loadBaseImage.url",urlString);
        if(iv!=null){
            Log.d("loadBaseImage","from url");
            iv.setVisibility(View.VISIBLE);
            Picasso picasso = Picasso.with(ctx);
            picasso.load(urlString).placeholder(placeholder).into(iv);
        }else{
            Log.d("loadBaseImage","fetch");
            Picasso.with(ctx).load(urlString).fetch();
        }

        return urlString;
    }

    /**
     * Counterpart for an already parsed JSONClasses.Base. It throws no JSONException because the
     * fields are read directly.
     */
    public static String loadBaseImage(Context ctx, JSONClasses.Base base,ImageView iv, Drawable placeholder, String format ) {
        String urlString = getURLfromBaseImage(base ,format );
        Log.d("loadBaseImage.url",urlString);
        if(iv!=null){
            Log.d("loadBaseImage","from url");
            iv.setVisibility(View.VISIBLE);
            Picasso picasso = Picasso.with(ctx);
            picasso.load(urlString).placeholder(placeholder).into(iv);
        }else{
            Log.d("loadBaseImage","fetch");
            Picasso.with(ctx).load(urlString).fetch();
        }

        return urlString;
    }

    /**
     * Builds basePath + filename + "." + format + "." + ext, using wantedFormat only if it appears
     * in base.formats and "original" otherwise; "original" itself is not checked against the list.
     * Example: basePath "img/", filename "a1", formats ["thumb"], ext "jpg" gives
     * "img/a1.thumb.jpg" for "thumb" and "img/a1.original.jpg" for "large" or null.
     */
    public static String getURLfromBaseImage(JSONClasses.Base base, String wantedFormat  ) {
        String format;



        boolean validFormat=false;
        String[] formats = base.formats;
        for(int f=0; f<formats.length; f++){
            if(formats[f].equals(wantedFormat)){
                validFormat=true;
            }
        }
        if(!validFormat){
            format="original";

        }else{
            format=wantedFormat;
        }

        return base.basePath+base.filename+"."+format+"."+base.ext;
    }
    /**
     * Shortcut that requests the original format, which getURLfromBaseImage would also pick for
     * any unlisted format.
     */
    public static void loadBaseImage(Context ctx, JSONObject baseObj,ImageView iv, Drawable placeholder ) throws JSONException{
        String type = "original";
        loadBaseImage(ctx, baseObj, iv, placeholder, type);
    }


    /**
     * JSONObject version of the same URL rule, reading formats, basePath, filename and ext by key.
     * getString throws JSONException if basePath, filename or ext is missing.
     */
    public static String getURLfromBaseImage(JSONObject baseObj, String wantedFormat ) throws JSONException{
        String format;

        JSONArray formats = baseObj.optJSONArray("formats");

        boolean validFormat=false;

        for(int f=0; f<formats.length(); f++){
            if(formats.getString(f).equals(wantedFormat)){
                validFormat=true;
            }
        }
        if(!validFormat){
            format="original";

        }else{
            format=wantedFormat;
        }

        return baseObj.getString("basePath")+baseObj.getString("filename")+"."+format+"."+baseObj.getString("ext");
    }

}
