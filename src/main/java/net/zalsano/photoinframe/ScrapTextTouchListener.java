/*
 * The pressed view arrives as v, so the only state kept between events is the last finger
 * position.
 */
package net.zalsano.photoinframe;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Selects a collage text on touch and drags it with the finger through its RelativeLayout margins.
 */
public class ScrapTextTouchListener implements View.OnTouchListener {
    private float lastX, lastY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Marks the touched text as ScrapActivity's current one and shows its text tools.
                ScrapActivity.current_text = (TextView) v;
                v.setBackgroundResource(R.drawable.text_border);
                ScrapActivity.showView(ScrapActivity.text_nav);
                break;
            case MotionEvent.ACTION_MOVE:
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                // Raw screen coordinates are used because the view moves under the finger and its
                // own coordinates would shift; a 12 px move adds 12 to the margin.
                params.leftMargin += (int) (event.getRawX() - lastX);
                params.topMargin += (int) (event.getRawY() - lastY);
                v.setLayoutParams(params);
                break;
        }
        // Stored after every event, so ACTION_DOWN sets the start of the first move.
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
