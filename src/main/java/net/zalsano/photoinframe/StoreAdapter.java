/*
 * Binds the store's JSON catalogue entries to grid cells for StoreActivity. Each cell shows a
 * remote image loaded through Universal Image Loader and, for stickers and backgrounds, a price
 * label; pips, frames and borders show only the image. Rows are recycled through StoreHolder, so
 * getView resets each attribute a previous item might have set.
 */
package net.zalsano.photoinframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Holds the array StoreActivity passed in, so the count reflects that array's contents
     * whenever the grid asks.
     */
    JSONArray store_list;
    private Context context;
    private String store_type;
    private DisplayImageOptions options;

    public StoreAdapter(Context context, JSONArray store_list, String store_type) {
        this.store_list = store_list;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.store_type = store_type;
        // The placeholder matches the cell shape: square for grid types, a cover image for list
        // types. RGB_565 uses 2 bytes per pixel instead of 4, so a 400x400 thumbnail takes 320,000
        // bytes rather than 640,000.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading((store_type.equals("pips") || store_type.equals("frames") || store_type.equals("borders")) ? R.drawable.square_loading:R.drawable.store_loading)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override public int getCount() {
        return store_list.length();
    }

    /**
     * Returns the position itself rather than the JSON entry; StoreActivity's click handling works
     * from the position alone.
     */
    @Override public Object getItem(int position) {
        return position;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StoreHolder holder;
        // A row is inflated only when there is none to recycle; the holder kept in its tag avoids
        // repeated findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_store, parent, false);
            holder = new StoreHolder();
            assert convertView != null;
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_store);
            holder.typeText = (TextView) convertView.findViewById(R.id.item_type_txt);
            convertView.setTag(holder);
        } else {
            holder = (StoreHolder) convertView.getTag();
        }
        try {
            JSONObject jo = store_list.getJSONObject(position);
            if(store_type.equals("pips") || store_type.equals("frames") || store_type.equals("borders")) {
                ImageLoader.getInstance().displayImage(jo.getString("thumb"), holder.imageView, options);
                holder.typeText.setVisibility(View.GONE);
            } else {
                // Visibility is set in every branch because a recycled row may come from an item
                // whose label was hidden.
                holder.typeText.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(jo.getString("cover"), holder.imageView, options);
                String type = jo.getString("type");
                // "free" and "video" get their own colour, text and border; before API 16 the
                // video label's background is cleared so a recycled free border does not stay. Any
                // other type hides the label.
                if(type.equals("free")) { holder.typeText.setTextColor(Color.parseColor("#001DB1")); holder.typeText.setBackgroundResource(R.drawable.store_free_border); holder.typeText.setText("Free"); }
                else if(type.equals("video")) { holder.typeText.setTextColor(Color.parseColor("#B66100")); holder.typeText.setText("Watch video"); if(Build.VERSION.SDK_INT >= 16) { holder.typeText.setBackgroundResource(R.drawable.store_video_border); } else { holder.typeText.setBackgroundResource(0); } }
                else holder.typeText.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            // Errors are only logged; the row keeps whatever image and label it had from
            // recycling.
            e.printStackTrace();
        } catch (JSONException e) { e.printStackTrace(); }

        return convertView;
    }
}
