package eu.symevia.cb2g.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Helpers for images.
 */
public class ImageUtils {

    /**
     * Decodes the image and scales it down so that its longer side is at most longest, keeping
     * the aspect ratio; it is never scaled up. Gives null if the data is null or no image.
     */
    public static Bitmap getScaledDownBitmap(byte[] data, int longest) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= longest) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        int decodedSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (decodedSide <= longest) {
            return bitmap;
        }
        float scale = (float) longest / decodedSide;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
