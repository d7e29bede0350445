/*
 * Keeps one Matrix that maps bitmap pixels to view pixels, and drawing, hit tests and gestures all
 * read or change it. setBitmap either places a new bitmap, deferring the centring until the view
 * has a size, or rescales the matrix so a replacement fills the old footprint. setFocusable is the
 * switch that shows the outline and handles and lets touches in. The mode chosen on ACTION_DOWN
 * decides whether moves translate, or scale and rotate about the bitmap's centre.
 */
package net.zalsano.photoinframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bitmap laid over the collage at the view's full size. Dragging it moves it; while it has focus
 * a controller handle at its lower right corner turns and scales it, and a delete handle at its
 * upper left corner removes it. All coordinates are the view's own, which are root's.
 */
public class StickerView extends View {

    public interface OnStickerDeleteListener {
        void onDelete(StickerView stickerView);
    }

    /**
     * Gesture modes, set on ACTION_DOWN and reset to NONE by any action other than down or move.
     */
    private static final int NONE = 0, DRAG = 1, CONTROL = 2;

    protected Bitmap mBitmap;
    protected final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mHandleRadius;
    private boolean mFocus;
    private boolean mPlacePending;
    private int mPlaceDegrees;
    private int mMode = NONE;
    private float mLastX, mLastY;
    private OnStickerDeleteListener mOnStickerDeleteListener;

    public StickerView(Context context) {
        super(context);
        // 14 dp: on a density-2 screen the handles have a 28 px radius.
        mHandleRadius = 14 * context.getResources().getDisplayMetrics().density;
        mHandlePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the bitmap centred, at its own size.
     */
    public void setWaterMark(Bitmap bitmap) {
        setBitmap(bitmap, true, 0);
    }

    /**
     * With place, centres the bitmap and turns it by degrees; else swaps it in where the old one
     * stands, at the same place, turn and size.
     */
    protected void setBitmap(Bitmap bitmap, boolean place, int degrees) {
        if (!place && mBitmap != null) {
            // preScale acts in bitmap space, before the existing place and turn: swapping a
            // 200x100 bitmap for a 400x200 one scales by 0.5 each way, so it covers the same area.
            mMatrix.preScale((float) mBitmap.getWidth() / bitmap.getWidth(),
                    (float) mBitmap.getHeight() / bitmap.getHeight());
        }
        mBitmap = bitmap;
        if (place) {
            mPlacePending = true;
            mPlaceDegrees = degrees;
            place();
        }
        invalidate();
    }

    /** Centring needs the view's size, so it waits for the first layout. */
    private void place() {
        // Before the first layout the width is 0 and onSizeChanged calls again; mPlacePending
        // makes centring happen once, so later size changes leave a moved sticker where it is.
        if (getWidth() == 0 || !mPlacePending) {
            return;
        }
        // For a 1080x1920 view and a 200x100 bitmap this translates by (440, 910), putting the
        // bitmap's centre on the view's, so the rotation turns it in place.
        mMatrix.setTranslate((getWidth() - mBitmap.getWidth()) / 2f, (getHeight() - mBitmap.getHeight()) / 2f);
        mMatrix.postRotate(mPlaceDegrees, getWidth() / 2f, getHeight() / 2f);
        mPlacePending = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        mFocus = focusable;
        invalidate();
    }

    /** The bitmap's corners, clockwise from its upper left, as drawn. */
    private float[] corners() {
        float[] points = {0, 0, mBitmap.getWidth(), 0, mBitmap.getWidth(), mBitmap.getHeight(), 0, mBitmap.getHeight()};
        mMatrix.mapPoints(points);
        return points;
    }

    /** Whether (x, y) is on the handle at corner index of corners(). */
    private boolean isOnHandle(int index, float x, float y) {
        if (mBitmap == null) {
            return false;
        }
        float[] p = corners();
        // A tap counts within mHandleRadius of the corner as drawn, so the handles follow the
        // sticker's turn and scale.
        return Math.hypot(p[index] - x, p[index + 1] - y) <= mHandleRadius;
    }

    public boolean isInDelete(float x, float y) {
        return isOnHandle(0, x, y);
    }

    public boolean isInController(float x, float y) {
        return isOnHandle(4, x, y);
    }

    /** The bounds of the bitmap as drawn. */
    public RectF getContentRect() {
        RectF rect = new RectF();
        if (mBitmap != null) {
            rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            // mapRect returns the axis-aligned box around the mapped corners, so for a turned
            // bitmap it is larger than the bitmap; with no bitmap it stays empty.
            mMatrix.mapRect(rect);
        }
        return rect;
    }

    public void setOnStickerDeleteListener(OnStickerDeleteListener listener) {
        mOnStickerDeleteListener = listener;
    }

    protected void notifyDelete() {
        if (mOnStickerDeleteListener != null) {
            mOnStickerDeleteListener.onDelete(this);
        }
    }

    protected void drawContent(Canvas canvas) {
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        drawContent(canvas);
        if (mFocus) {
            float[] p = corners();
            mHandlePaint.setColor(Color.WHITE);
            for (int i = 0; i < 8; i += 2) {
                canvas.drawLine(p[i], p[i + 1], p[(i + 2) % 8], p[(i + 3) % 8], mHandlePaint);
            }
            mHandlePaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
            // Delete handle on corner 0 and controller on corner 4, the same corners isInDelete
            // and isInController test.
            canvas.drawCircle(p[0], p[1], mHandleRadius, mHandlePaint);
            mHandlePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(p[4], p[5], mHandleRadius, mHandlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN means this view gets none of the gesture's later
                // events.
                if (!mFocus || mBitmap == null) {
                    return false;
                }
                if (isInDelete(x, y)) {
                    ((ViewGroup) getParent()).removeView(this);
                    notifyDelete();
                    return true;
                }
                if (isInController(x, y)) {
                    mMode = CONTROL;
                } else if (getContentRect().contains(x, y)) {
                    mMode = DRAG;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                } else if (mMode == CONTROL) {
                    float[] center = {mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f};
                    mMatrix.mapPoints(center);
                    // Example: centre (100, 100), last point (150, 100), new point (100, 160) give
                    // scale 60/50 = 1.2 and a 90 degree turn, both about the centre; before > 0
                    // avoids dividing by zero when the last point is the centre.
                    double before = Math.hypot(mLastX - center[0], mLastY - center[1]);
                    if (before > 0) {
                        float scale = (float) (Math.hypot(x - center[0], y - center[1]) / before);
                        float turn = (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0])
                                - Math.atan2(mLastY - center[1], mLastX - center[0]));
                        mMatrix.postScale(scale, scale, center[0], center[1]);
                        mMatrix.postRotate(turn, center[0], center[1]);
                    }
                }
                invalidate();
                break;
            default:
                mMode = NONE;
        }
        // Updated after every handled event, so each move measures from the previous one.
        mLastX = x;
        mLastY = y;
        return true;
    }
}
