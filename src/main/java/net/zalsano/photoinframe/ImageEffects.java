package net.zalsano.photoinframe;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageEffects {
    /**
     * Returns a new mirrored copy: type 1 turns it top to bottom, type 2 left to right.
     */
    public static Bitmap flip(Bitmap src, int type) {
        Matrix matrix = new Matrix();
        if (type == 1) {
            matrix.preScale(1.0f, -1.0f);
        } else if (type == 2) {
            matrix.preScale(-1.0f, 1.0f);
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
