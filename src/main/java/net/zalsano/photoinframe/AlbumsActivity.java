/*
 * Lets the user pick two to six device images, browsing them album by album, and passes their
 * content URIs to ScrapActivity. On creation a background task scans every external image once and
 * builds folders, one entry per album name. Tapping an album queries its image ids and swaps the
 * album grid for an image grid. Tapping an image adds a thumbnail with a remove button to a strip
 * and appends its URI to uris_list, while total_images counts the picks. Back and the home button
 * first return from the image grid to the album grid, and finish the activity only when the album
 * grid is already showing.
 */
package net.zalsano.photoinframe;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class AlbumsActivity extends AppCompatActivity {

	/**
	 * Only one of these is visible at a time: albums_grid holds one cell per album, album_grid
	 * holds the images of the chosen album; onItemClick and goBack switch between them.
	 */
	private GridView albums_grid, album_grid;
	private ProgressDialog pd;
	private int screen_width, screen_height, album_size;
	/**
	 * Number of picks currently shown in the strip; it rises only while below 6 and falls by one
	 * on each remove tap.
	 */
	private int total_images = 0;
	/**
	 * Each entry holds the album name at index 0 (null for images without one), the image count as
	 * a decimal string at index 1, the path of the first image met at index 2, and a fourth value;
	 * the background scan fills it before the adapter reads it.
	 */
	ArrayList<ArrayList<String>> folders = new ArrayList<ArrayList<String>>();
	/**
	 * Content URI strings of the picked images in pick order; removing a thumbnail deletes the
	 * first equal string.
	 */
	private ArrayList<String> uris_list = new ArrayList<String>();
	ImageView done_btn;
	/**
	 * Density truncated to an int, so 1.5 becomes 1 and 2.75 becomes 2; it scales thumbnail
	 * padding.
	 */
	int density;
	TextView images_count;
	LinearLayout images_scroll;
	ViewGroup adLayout;
	private AdView adView;
	String TAG = "albums_activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_albums);

		// Obtain a shared Tracker instance.
		((MyApplication) getApplication())
				.getTracker(MyApplication.TrackerName.APP_TRACKER);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		Point size = new Point();
		// Display.getSize exists only from API 13, so older versions read width and height
		// separately.
		if (Build.VERSION.SDK_INT >= 13) {
			getWindowManager().getDefaultDisplay().getSize(size);
			screen_width = size.x;
			screen_height = size.y;
		} else if (Build.VERSION.SDK_INT < 13) {
			screen_width = size.x = getWindowManager().getDefaultDisplay()
					.getWidth();
			screen_height = size.y = getWindowManager().getDefaultDisplay()
					.getHeight();
		}

		album_size = screen_width / 4;

		albums_grid = (GridView) findViewById(R.id.grid);
		album_grid = (GridView) findViewById(R.id.images_grid);
		done_btn = (ImageView) findViewById(R.id.done_btn);
		images_count = (TextView) findViewById(R.id.count_txt);

		images_scroll = (LinearLayout) findViewById(R.id.images_scroll);

		adLayout = (ViewGroup) findViewById(R.id.ad_layout);

		adView = new AdView(this, "YOUR_PLACEMENT_ID",
				AdSize.BANNER_320_50);
		adLayout.addView(adView);
		adView.loadAd();

		((LinearLayout) findViewById(R.id.images_nav)).getLayoutParams().height = screen_height / 6;

		density = (int) getApplicationContext().getResources()
				.getDisplayMetrics().density;

		done_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                try {
                    // A collage needs at least two picks; with fewer the user gets a toast and
                    // stays here.
                    if (total_images < 2) {
                        Toast.makeText(AlbumsActivity.this,
                                R.string.collage_less_images_alert,
                                Toast.LENGTH_LONG).show();
                    } else {

                        Intent i = new Intent(AlbumsActivity.this, ScrapActivity.class);
                        i.putStringArrayListExtra("uris_list", uris_list);
                        startActivity(i);
                        // Finishing means going back from ScrapActivity skips this picker.
                        finish();
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
			}
		});

		//////////////////////
		/////////
		//////// ASYNC LOADING ALBUMS
		///////////////////////////

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showLoading();
			}

			@Override
			protected Void doInBackground(Void... params) {
                try {
                    String[] projection = {MediaStore.Images.Media._ID,
                            MediaStore.Images.ImageColumns.BUCKET_ID,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.DATA};

                    Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // No selection and no sort order, so the cursor covers every external image
                    // and its lifetime is managed by the activity; a null cursor ends in the
                    // NullPointerException handler below.
                    Cursor cur = managedQuery(images, projection, null, null, null);
                    // With an empty media store the loop is skipped and folders stays empty,
                    // giving an empty album grid.
                    if (cur.moveToFirst()) {
                        int bucketColumn = cur
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        do {
                            String bucket = cur.getString(bucketColumn);
                            int is_in_bucket = -1;

                            // Linear search for an entry whose name, its first element, is bucket.
                            for (ArrayList<String> bucket_c : folders) {

                                // indexOf returning 0 means the entry's first element, its name,
                                // equals bucket; this also matches when both are null.
                                if (bucket_c.indexOf(bucket) == 0) {
                                    is_in_bucket = folders.indexOf(bucket_c);
                                    break;
                                }
                            }

                            // First image seen for this album: its count starts at "1" and its
                            // path becomes the album's cover.
                            if (is_in_bucket == -1) {
                                int column_index = cur
                                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                int column_id = cur
                                        .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID);
                                String image_path = cur.getString(column_index);
                                ArrayList<String> in_bucket = new ArrayList<String>();

                                in_bucket.add(bucket);
                                in_bucket.add("1");
                                in_bucket.add(image_path);
                                in_bucket.add(String.valueOf(column_id));
                                folders.add(in_bucket);

                            } else {

                                ArrayList<String> in_bucket = folders
                                        .get(is_in_bucket);
                                // The count is kept as a string, so it is parsed, raised by one
                                // and stored back, e.g. "3" becomes "4".
                                int count = Integer.parseInt(in_bucket.get(1));
                                String count_s = String.valueOf(count + 1);
                                in_bucket.set(1, count_s);
                            }

                        } while (cur.moveToNext());
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AlbumsActivity.this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
                        }
                    });
                }

				return null;

			}

			@Override
			protected void onPostExecute(Void result) {

				// Built on the UI thread after the scan ends, so the adapter never sees folders
				// while it is still being filled.
				AlbumsAdapter adapter = new AlbumsAdapter(AlbumsActivity.this,
						folders);
				albums_grid.setAdapter(adapter);
				albums_grid
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
													View view, final int position, long id) {
								// Image ids, newest first.
								final int[] bucket_images = getImagesFromBucket(folders
										.get(position).get(0));
								// Each album tap replaces the image grid's adapter and click
								// listener with ones bound to that album's ids.
								AlbumAdapter imageAdapter = new AlbumAdapter(
										AlbumsActivity.this, bucket_images);
								album_grid.setAdapter(imageAdapter);
								album_grid
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {

												// The strip holds at most six picks; a seventh tap
												// only shows a toast.
												if (total_images < 6) {
													final RelativeLayout rl = new RelativeLayout(
															AlbumsActivity.this);
													RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
															screen_height / 6,
															screen_height / 6);
													rl.setLayoutParams(rlparams);
													rl.setGravity(RelativeLayout.CENTER_VERTICAL);

													final ImageView iv = new ImageView(
															AlbumsActivity.this);
													// The content URI is the external images URI with
													// the numeric id appended as its last path segment.
													Uri uri = Uri
															.withAppendedPath(
																	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
																	Integer.toString(bucket_images[position]));
													// The remove listener needs a final copy to find
													// this pick's string in uris_list later.
													final Uri uri_f = uri;
													uris_list
															.add(String
																	.valueOf(uri));
													ImageView remove_btn = new ImageView(
															AlbumsActivity.this);
													RelativeLayout.LayoutParams remove_params = new RelativeLayout.LayoutParams(
															RelativeLayout.LayoutParams.WRAP_CONTENT,
															RelativeLayout.LayoutParams.WRAP_CONTENT);
													remove_btn
															.setLayoutParams(remove_params);
													remove_btn
															.setImageResource(R.drawable.ic_remove);
													remove_btn
															.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	// The container is hidden rather than removed, so it
																	// stays in the strip as a GONE view while the count
																	// and label drop by one.
																	rl.setVisibility(View.GONE);
																	total_images--;
																	images_count
																			.setText(total_images
																					+ " / 6");
																	uris_list
																			.remove(uris_list.indexOf(String
																					.valueOf(uri_f)));

																}
															});

													iv.setBackgroundColor(getResources()
																	.getColor(
																			R.color.white_yellow));
													iv.setPadding(density * 5,
															density * 5,
															density * 5,
															density * 5);
													iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
													// The thumbnail bitmap comes from the tapped grid
													// cell's view, not from uri.
													iv.setImageBitmap(Provider
															.getCacheBitMap(view));
													rl.addView(iv);
													rl.addView(remove_btn);
													images_scroll
															.addView(rl);
													// Layout params exist only after addView, so the
													// square size of one sixth of the screen height is
													// set here, e.g. 1920 gives 320.
													iv.getLayoutParams().height = screen_height / 6;
													iv.getLayoutParams().width = screen_height / 6;

													total_images += 1;
													images_count
															.setText(total_images
																	+ " / 6");
												} else {
													Toast.makeText(
															AlbumsActivity.this,
															R.string.collage_total_images_alert,
															Toast.LENGTH_LONG)
															.show();
												}

											}
										});
								// Opening an album hides the album list; goBack reverses this.
								albums_grid.setVisibility(View.GONE);
								album_grid.setVisibility(View.VISIBLE);

							}

						});

				// The dialog is dismissed only after the album grid has its adapter.
				hideLoading();
			}

		}.execute();

	}

	/**
	 * Looks up the image id whose DATA column equals path, then asks the media store for its micro
	 * thumbnail; returns null when no row matches, and the cursor is closed in both branches.
	 */
	public Bitmap getThumbnail(String path) throws Exception {

		Bitmap bitmap = null;
		Cursor ca = this.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
				new String[]{path}, null);
		if (ca != null && ca.moveToFirst()) {
			int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
			ca.close();

			bitmap = MediaStore.Images.Thumbnails.getThumbnail(
					this.getContentResolver(), id,
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
		} else if (ca != null) {
			ca.close();

		}

		return bitmap;

	}

	@Override
	protected void onDestroy() {
		// Releases the ad view before the activity goes away.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Per-cell views cached in the cell's tag so recycled cells skip findViewById.
	 */
	class ViewHolder {
		ProgressBar progressBar;
		ImageView imageView;
	}

	public class AlbumAdapter extends BaseAdapter {

		private DisplayImageOptions options;
		private LayoutInflater inflater;
		/**
		 * Media store ids, newest first, indexed directly by grid position.
		 */
		int[] bucket_images;

		public AlbumAdapter(Context context, int[] bucket_images) {
			this.bucket_images = bucket_images;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return bucket_images.length;

		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;
			// Inflates only when there is no recycled view; a recycled one brings its holder in
			// its tag.
			if (view == null) {

				view = inflater.inflate(R.layout.album_grid_image, parent,
						false);
				holder = new ViewHolder();
				assert view != null;

				holder.imageView = (ImageView) view.findViewById(R.id.image);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Uri uri = Uri
					.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							Integer.toString(bucket_images[position]));
			// The image loader fetches by content URI string, so a recycled cell is given the new
			// position's URI.
			ImageLoader.getInstance().displayImage(String.valueOf(uri),
					holder.imageView);

			return view;
		}

	}

	class AlbumHolder {
		TextView textView;
		ImageView imageView;
	}

	/**
	 * Binds each folders entry to a cell showing its cover, name and image count.
	 */
	class AlbumsAdapter extends BaseAdapter {
		ArrayList<ArrayList<String>> list;
		private LayoutInflater inflater;
		private DisplayImageOptions options;

		public AlbumsAdapter(Context c, ArrayList<ArrayList<String>> list) {

			inflater = LayoutInflater.from(c);
			this.list = list;

		}

		public int getCount() {
			return list.size();

		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final AlbumHolder holder;
			if (convertView == null) {
				view = inflater.inflate(R.layout.albums_grid_container, parent,
						false);
				holder = new AlbumHolder();
				holder.textView = (TextView) view.findViewById(R.id.grid_text);
				holder.imageView = (ImageView) view
						.findViewById(R.id.grid_image);
				view.setTag(holder);

			} else {
				holder = (AlbumHolder) view.getTag();

			}
			// An album with no name, such as the storage root, is shown without one.
			String album_name = list.get(position).get(0) == null ? "" : list.get(position).get(0);
			// Names over 14 characters are cut to 11 plus "...", so a 20-character name shows as
			// 14 characters; the count follows on a second line, e.g. "Camera\n ( 12 )".
			if (album_name.length() > 14) {
				album_name = album_name.substring(0, 11) + "...";
			}
			album_name = album_name + "\n ( "
					+ String.valueOf(list.get(position).get(1)) + " )";
			holder.textView.setText(album_name);

			String afterDecode = "";
			try {
				// The cover path becomes a file URI, then percent escapes such as %20 are decoded
				// before loading; if decoding throws, afterDecode stays empty.
				Uri bmp_uri = Uri.fromFile(new File(list.get(position).get(2)));
				afterDecode = URLDecoder.decode(String.valueOf(bmp_uri),
						"UTF-8");

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			ImageLoader.getInstance().displayImage(afterDecode, holder.imageView);

			// Colours are set on every bind, so recycled cells never keep other styling.
			int backgroundColor = getResources().getColor(android.R.color.black);
			int textColor = getResources().getColor(android.R.color.white);
			holder.textView.setBackgroundColor(backgroundColor);
			holder.textView.setTextColor(textColor);

			return view;
		}
	}

	/**
	 * Image ids of the album named bucket; a null bucket stands for the images that have no album
	 * name.
	 */
	private int[] getImagesFromBucket(String bucket) {
		// Ids are collected into a list first because the row count is not read ahead of time.
		int[] ids = null;

		ArrayList<Integer> lstIds = new ArrayList<Integer>();
		// A null bucket cannot be bound to "?", so it becomes an IS NULL test with no selection
		// arguments.
		String searchParams = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
				+ (bucket == null ? " IS NULL" : " = ?");

		String[] projection = {BaseColumns._ID};
		Cursor cursor = this
				.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, searchParams, bucket == null ? null : new String[]{bucket}, BaseColumns._ID + " DESC");
		if (cursor.moveToFirst()) {
			do {
				int id = cursor
						.getInt(cursor.getColumnIndex(BaseColumns._ID));
				lstIds.add(id);
			} while (cursor.moveToNext());
		}
		// A bucket with no rows yields a zero-length array, giving an empty image grid.
		ids = new int[lstIds.size()];

		for (int i = 0; i < ids.length; i++) {
			ids[i] = lstIds.get(i);
		}
		return ids;
	}

	public void showLoading() {
		// The dialog's content is replaced with the custom layout after show; pd is kept so
		// hideLoading can dismiss it.
		pd = new ProgressDialog(this, R.style.progress_dialog);
		pd.show();
		pd.setContentView(R.layout.progress_dialog);
	}

	public void hideLoading() {
		// The null check and reset make extra calls to hideLoading do nothing.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_albums, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The home arrow follows the same path as the back key.
		if (itemId == android.R.id.home) {
            goBack();

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns false when it only switched from the image grid back to the album grid, and true
	 * when it finished the activity.
	 */
	public Boolean goBack() {
        Boolean b;
        if (album_grid.getVisibility() == View.VISIBLE) {
            album_grid.setVisibility(View.GONE);
            albums_grid.setVisibility(View.VISIBLE);
            b =  false;
        } else {
            finish();
            b = true;
        }
        return b;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press of a key repeat reaches goBack; repeats and other keys go to
        // the default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) ? goBack() : super.onKeyDown(keyCode, event);

    }

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics reporting starts and stops with the activity's visible lifetime.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}
}
