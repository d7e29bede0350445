/*
 * Feeds sticker thumbnails to a list or grid, one per name in sticker_names, loaded asynchronously
 * with Universal Image Loader. When isAssets is true, images come from assets under
 * stickers/<folder>. Otherwise they come from <filesDir>/<folder>, the layout Decompress.unzip
 * writes when folder is the app id. Recycled rows reuse a StickerHolder stored on the view's tag.
 */
package net.zalsano.photoinframe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

class StickerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private DisplayImageOptions options;

    String[] sticker_names;
    String folder;
    boolean isAssets;
    Context context;


    public StickerAdapter(Context context, String[] sticker_names, String folder, boolean isAssets) {
        this.sticker_names = sticker_names;
        this.folder = folder;
        this.isAssets = isAssets;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sticker_names.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the name; callers look up sticker_names
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final StickerHolder holder;
        // Only new rows are inflated and have their ImageView looked up; recycled rows read it
        // back from the tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_sticker, parent, false);
            holder = new StickerHolder();
            assert view != null;
            holder.imageView = (ImageView) view.findViewById(R.id.item_sticker);
            view.setTag(holder);
        } else {
            holder = (StickerHolder) view.getTag();
        }

        try {
            if (isAssets)
                ImageLoader.getInstance().displayImage("assets://stickers/"+folder+"/" + sticker_names[position], holder.imageView);
            else
                ImageLoader.getInstance().displayImage("file:///"+context.getFilesDir().getAbsolutePath()+"/"+folder+"/" + sticker_names[position], holder.imageView);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return view;
    }
}
