/*
 * Shows the image passed as the "image_uri" extra in a crop view, rotated by its stored
 * orientation, and lets the user switch between free cropping and fixed ratios. Confirming saves
 * the cropped bitmap through Provider.saveCropBmp and returns RESULT_OK with its URI under
 * "result"; leaving returns RESULT_CANCELED. Done and back are offered both as menu items and as
 * on-screen buttons, and each pair behaves the same.
 */
package net.zalsano.photoinframe;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CropActivity extends ActionBarActivity {
	CropImageView cropImageView;
	Bitmap croppedImage;
	/**
	 * Saved to and read from the instance state bundle under the ASPECT_RATIO keys.
	 */
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	/**
	 * A 10:10 ratio is square; the free crop button resets to it.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private static final int ROTATE_NINETY_DEGREES = 90;
	private static final int ON_TOUCH = 1;
	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_crop, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnType = true;
		// The home arrow cancels and returns an empty intent.
		if (item.getItemId() == android.R.id.home) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();

		} else {
			switch (item.getItemId()) {
			case R.id.crop_done_btn:
				Intent returnIntent = new Intent();
				// Crops whatever is selected right now, saves it and returns the saved file's URI
				// to the caller.
				Uri file_uri = Provider.saveCropBmp(CropActivity.this,
						cropImageView.getCroppedImage());
				returnIntent.putExtra("result", file_uri);
				setResult(RESULT_OK, returnIntent);
				finish();
				break;

			default:
				// Other items go to the default handling and its result is returned.
				returnType = super.onOptionsItemSelected(item);
			}
		}

		return returnType;
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
		bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Read back from the same keys that onSaveInstanceState writes.
		mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
		mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		cropImageView = (CropImageView) findViewById(R.id.CropImageView);

		ImageView done_b = (ImageView) findViewById(R.id.done_btn);
		ImageView back_b = (ImageView) findViewById(R.id.back_btn);

		TextView free_crop_b = (TextView) findViewById(R.id.free_crop_btn);
		TextView crop_11_b = (TextView) findViewById(R.id.crop_11_btn);
		TextView crop_43_b = (TextView) findViewById(R.id.crop_43_btn);
		TextView crop_169_b = (TextView) findViewById(R.id.crop_169_btn);
		TextView crop_34_b = (TextView) findViewById(R.id.crop_34_btn);
		TextView crop_916_b = (TextView) findViewById(R.id.crop_916_btn);

		Bundle extras = getIntent().getExtras();
		// The caller must put the image's Uri under "image_uri" as a Parcelable extra.
		Uri uri = extras.getParcelable("image_uri");

		// The bitmap is decoded synchronously, so the crop view gets a finished image.
		Bitmap bmp = ImageLoader.getInstance().loadImageSync(String.valueOf(uri));

		String[] orientationColumn = { "orientation" };
		// The media provider's orientation column is tried first; a null or empty cursor leaves
		// orientation at 0.
		Cursor cur = managedQuery(uri, orientationColumn, null, null, null);
		int orientation = 0;
		if (cur != null && cur.moveToFirst()) {
			orientation = cur.getInt(cur
					.getColumnIndex(orientationColumn[0]));
		}
		// When the provider reports 0 or nothing, the angle is taken from
		// Provider.getCameraPhotoOrientation using the URI's path.
		if (orientation == 0) {
			orientation = Provider.getCameraPhotoOrientation(
					CropActivity.this, uri.getPath());
		}
		cropImageView.setImageBitmap(bmp);
		// Rotates by the angle in degrees, e.g. 90 turns a portrait-stored photo upright; 0 leaves
		// it as is.
		cropImageView.rotateImage(orientation);

		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
				DEFAULT_ASPECT_RATIO_VALUES);
		cropImageView.setGuidelines(2);

		free_crop_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
						DEFAULT_ASPECT_RATIO_VALUES);
				// Free mode keeps the 10:10 preset but stops enforcing it.
				cropImageView.setFixedAspectRatio(false);

			}
		});
		crop_11_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each fixed button turns on the fixed flag, then sets width to height, so 4:3 is
				// wider than tall and 3:4 taller than wide.
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(1, 1);

			}
		});
		crop_43_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(4, 3);

			}
		});

		crop_169_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(16, 9);

			}
		});

		crop_34_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(3, 4);

			}
		});

		crop_916_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropImageView.setFixedAspectRatio(true);
				cropImageView.setAspectRatio(9, 16);

			}
		});
		done_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same result as the crop_done_btn menu item.
				Intent returnIntent = new Intent();
				Uri file_uri = Provider.saveCropBmp(CropActivity.this,
						cropImageView.getCroppedImage());
				returnIntent.putExtra("result", file_uri);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		back_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same result as the home arrow: cancelled with an empty intent.
				Intent returnIntent = new Intent();
				setResult(RESULT_CANCELED, returnIntent);
				finish();
			}
		});

	}
}
