/*
 * Caches a sticker row's ImageView on the row's tag so recycled rows skip findViewById.
 */
package net.zalsano.photoinframe;

import android.widget.ImageView;

class StickerHolder {
    ImageView imageView;
}
