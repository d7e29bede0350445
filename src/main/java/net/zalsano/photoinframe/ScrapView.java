package net.zalsano.photoinframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A photo scrap: a StickerView that is placed with a tilt and can wear a white border.
 */
public class ScrapView extends StickerView {

    public interface OnStickerDeleteListener {
        void onDelete(ScrapView scrapView);
    }

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mBorder;
    private OnStickerDeleteListener mOnScrapDeleteListener;

    public ScrapView(Context context) {
        super(context);
        mBorderPaint.setColor(Color.WHITE);
    }

    /**
     * With place, centres the bitmap turned by degrees; else swaps it in and keeps the scrap's
     * place, turn and size.
     */
    public void setWaterMark(Bitmap bitmap, boolean place, int degrees) {
        setBitmap(bitmap, place, degrees);
    }

    public void setBorder(boolean border) {
        mBorder = border;
        invalidate();
    }

    public void setOnStickerDeleteListener(OnStickerDeleteListener listener) {
        mOnScrapDeleteListener = listener;
    }

    @Override
    protected void notifyDelete() {
        if (mOnScrapDeleteListener != null) {
            mOnScrapDeleteListener.onDelete(this);
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (mBorder) {
            // The border grows with the photo: 4% of its shorter side.
            float width = Math.min(mBitmap.getWidth(), mBitmap.getHeight()) * 0.04f;
            canvas.save();
            canvas.concat(mMatrix);
            canvas.drawRect(-width, -width, mBitmap.getWidth() + width, mBitmap.getHeight() + width, mBorderPaint);
            canvas.restore();
        }
        super.drawContent(canvas);
    }
}
