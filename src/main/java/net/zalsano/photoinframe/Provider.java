package net.zalsano.photoinframe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * Bitmaps, files and intents shared by the screens.
 */
public class Provider {

    /**
     * Returns the view as it is drawn, in a new bitmap of its size.
     */
    public static Bitmap getCacheBitMap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Decodes the image at uri, sampled down by a power of two while both sides stay at least as
     * large as asked. Throws FileNotFoundException when it can't be opened and IOException when it
     * isn't an image.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            throw new IOException("Not an image: " + uri);
        }
        return bitmap;
    }

    /**
     * The folder of the "save_path" setting, by default the public Pictures folder.
     */
    public static File getSavePath(Context context) {
        return new File(PreferenceManager.getDefaultSharedPreferences(context).getString("save_path",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()));
    }

    /**
     * Writes the bitmap under a new name in the save folder, in photoType (a Bitmap.CompressFormat
     * name) and quality. Returns the file's path, or null when it can't be written.
     */
    public static String savePicture(Context context, Bitmap bitmap, int quality, String photoType) {
        try {
            File folder = getSavePath(context);
            folder.mkdirs();
            File file = File.createTempFile("collage_", "." + photoType.toLowerCase(Locale.US), folder);
            return writePicture(file, bitmap, quality, photoType);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap for sharing: into the save folder when saveOnShare is set, else to a file
     * in the app's external cache, which other apps can read. Returns the path, or null.
     */
    public static String sharePhoto(Context context, Bitmap bitmap, int quality, boolean saveOnShare, String photoType) {
        if (saveOnShare) {
            return savePicture(context, bitmap, quality, photoType);
        }
        try {
            File file = new File(context.getExternalCacheDir(), "share." + photoType.toLowerCase(Locale.US));
            return writePicture(file, bitmap, quality, photoType);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String writePicture(File file, Bitmap bitmap, int quality, String photoType) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.valueOf(photoType), quality, out)) {
                throw new IOException("Can't write " + file);
            }
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * An ACTION_SEND intent for the file at path with the text; instagram aims it at Instagram.
     */
    public static Intent shareIntent(String type, String path, String text, boolean instagram) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (instagram) {
            intent.setPackage("com.instagram.android");
        }
        return intent;
    }

    /**
     * Writes the crop to a new file of the app's and returns its file:// Uri, or null when it can't
     * be written.
     */
    public static Uri saveCropBmp(Context context, Bitmap bitmap) {
        try {
            File file = File.createTempFile("crop_", ".png", context.getFilesDir());
            return Uri.fromFile(new File(writePicture(file, bitmap, 100, "PNG")));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The EXIF orientation of the file at path in degrees, or 0 when it has none or can't be read.
     */
    public static int getCameraPhotoOrientation(Context context, String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The text of files/name, or "" when it can't be read.
     */
    public static String readFile(Context context, String name) {
        try {
            Scanner scanner = new Scanner(new FileInputStream(new File(context.getFilesDir(), name)), "UTF-8");
            String text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            scanner.close();
            return text;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The built-in borders, one per Constants.borders_res entry with its frame image under assets,
     * then the borders installed from the store ("borders_store_in").
     */
    public static JSONArray loadBorders(Context context) throws JSONException {
        JSONArray borders = new JSONArray();
        for (int i = 0; i < Constants.borders_res.length; i++) {
            JSONObject border = new JSONObject();
            border.put("assets", "1");
            border.put("res", i);
            border.put("frame", String.format(Locale.US, "borders/border_%02d.png", i));
            borders.put(border);
        }
        JSONArray installed = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("borders_store_in", "[]"));
        for (int i = 0; i < installed.length(); i++) {
            borders.put(installed.getJSONObject(i).put("assets", "0"));
        }
        return borders;
    }
}
