/*
 * Holds one store row's image and label views for reuse.
 */
package net.zalsano.photoinframe;

import android.widget.ImageView;
import android.widget.TextView;

class StoreHolder {
    ImageView imageView;
    TextView typeText;
}
