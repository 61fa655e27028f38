/*
 * Collects the photo for a new request, taken with the camera or picked from the gallery, and
 * shows it scaled in the image view. The chosen file path is written to the shared RequestSteps
 * singleton. On the next step the bitmap is saved, camera shots are also added to the gallery, and
 * RequestLocationActivity starts. The camera target path is kept in the saved state while the
 * camera is open, so a recreated activity can still use the result.
 */
package com.zenvemex.lineaMadrid.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenvemex.lineaMadrid.R;
import com.zenvemex.lineaMadrid.activities.base.BaseKillActivity;
import com.zenvemex.lineaMadrid.models.RequestSteps;
import com.zenvemex.lineaMadrid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class RequestPhotoActivity extends BaseKillActivity {
	private String mCurrentPhotoPath;
	private ImageView mImageView;
	
	private Bitmap mImageBitmap;

	/**
	 * True only for camera shots, which are copied into the gallery once on the next step; picked
	 * images are already there.
	 */
	private boolean need_to_save_in_gallery;
	/**
	 * Stops a second tap on next from saving the same bitmap again; it is reset whenever a new
	 * image arrives.
	 */
	private boolean saved;

	private RequestSteps requestSteps = null;

	/**
	 * Each code tells onActivityResult which source the result came from.
	 */
	protected final int REQ_CODE_PICK_IMAGE = 100;
	protected final int REQ_CODE_PICK_PHOTO = 101;

	private static final String BITMAP_STORAGE_KEY = "viewbitmap";
	private static final String URL_STORAGE_KEY = "viewurl";
	private static final String JPEG_FILE_PREFIX = "IMG_";

	/**
	 * Counts only activities that match the default category, the same ones startActivity could
	 * pick for a plain intent.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		need_to_save_in_gallery = false;
		saved = false;

		this.requestSteps = RequestSteps.getInstance();

		setContentView(R.layout.activity_new_issue_photo);

		mImageView = (ImageView) findViewById(R.id.imageViewToReplace);

		Button picBtn = (Button) findViewById(R.id.ImageButtonTakePhoto);
		// Without a camera app the button stays in place but is made unclickable.
		setButtonListenerOrDisable(picBtn, mTakePicOnClickListener,
				MediaStore.ACTION_IMAGE_CAPTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case REQ_CODE_PICK_IMAGE:
			if (resultCode == RESULT_OK) {

				Uri selectedImage = imageReturnedIntent.getData();
				// getPath can return null, for example when the query finds no DATA column; the
				// image is then rejected before any bitmap is loaded.
				mCurrentPhotoPath = getPath(selectedImage);
				if (mCurrentPhotoPath == null) {
					Toast.makeText(this.getBaseContext(),
							R.string.error_002, Toast.LENGTH_SHORT).show();
					break;
				}
				mImageBitmap = Util.adjustBitmapToResource(mImageView,
						mCurrentPhotoPath);

				requestSteps.media_path = mCurrentPhotoPath;
				// Cleared after use so that the saved state does not hold on to a pick that has
				// already been handled.
				mCurrentPhotoPath = null;
				need_to_save_in_gallery = false;
				saved = false;

			} else {
				Toast.makeText(this.getBaseContext(),
						R.string.error_002, Toast.LENGTH_SHORT).show();
			}
			break;
		case REQ_CODE_PICK_PHOTO:
			if (resultCode == RESULT_OK) {

				// The path was set by takePhoto before the camera launched. It is null when the
				// temporary file could not be created, in which case the result is ignored.
				if (mCurrentPhotoPath != null) {
					mImageBitmap = Util.adjustBitmapToResource(mImageView,
							mCurrentPhotoPath);

					requestSteps.media_path = mCurrentPhotoPath;
					need_to_save_in_gallery = true;
					mCurrentPhotoPath = null;

					saved = false;
				}

			} else {
				Toast.makeText(this.getBaseContext(),
						R.string.error_001, Toast.LENGTH_SHORT).show();
			}
			break;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The bitmap may be null, for example before any image has been chosen; the restore step
		// then sets a null image but still makes the view visible.
		outState.putParcelable(BITMAP_STORAGE_KEY, mImageBitmap);
		outState.putString(URL_STORAGE_KEY, mCurrentPhotoPath);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mImageBitmap = savedInstanceState.getParcelable(BITMAP_STORAGE_KEY);
		mCurrentPhotoPath = savedInstanceState.getString(URL_STORAGE_KEY);
		
		this.requestSteps = RequestSteps.getInstance();
		requestSteps.media_path = mCurrentPhotoPath;
	

		mImageView.setImageBitmap(mImageBitmap);
		mImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// finish() is called before the default back handling, so the activity closes either way.
		finish();
		super.onBackPressed();
	}

	View.OnClickListener mTakePicOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			takePhoto(v);
		}
	};

	/**
	 * Lets the user choose the app for any image type; the chosen item comes back under
	 * REQ_CODE_PICK_IMAGE.
	 */
	public void searchPhoto(View view) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, getString(R.string.chooser_text_foto)),
				REQ_CODE_PICK_IMAGE);
	}

	public void takePhoto(View view) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Create the File where the photo should go
		File photoFile = null;
		try {
			// The camera writes the full image to this temporary file rather than returning it in
			// the result intent.
			photoFile = Util.createImageTempFile(JPEG_FILE_PREFIX);
			mCurrentPhotoPath = photoFile.getAbsolutePath();
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(photoFile));
		} catch (IOException ex) {
			ex.printStackTrace();
			// On failure the camera still starts, but with no output file, and the result branch
			// ignores it because the path is null.
			mCurrentPhotoPath = null;
		}

		// media_path takes the target path only once the camera returns a photo; a recreated
		// activity gets it back from its saved state.
		startActivityForResult(takePictureIntent, REQ_CODE_PICK_PHOTO);
	}

	public void showNextStep(View view) {

		saveChanges();

		Intent mainIntent = new Intent(this, RequestLocationActivity.class);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

	}

	private void setButtonListenerOrDisable(Button btn,
			View.OnClickListener onClickListener, String intentName) {

		if (isIntentAvailable(this, intentName)) {
			btn.setOnClickListener(onClickListener);
		} else {
			btn.setClickable(false);
		}
	}

	/**
	 * helper to retrieve the path of an image URI
	 */
	private String getPath(Uri uri) {
		// try to retrieve the image path from the media store first
		String[] projection = { MediaStore.Images.Media.DATA };
		// A cursor without a DATA column or without rows gives no path.
		Cursor cursor = getContentResolver().query(uri, projection, null, null,
				null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			String res = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
			cursor.close();
			return res;
		}

		// This is reached only when the resolver gives no cursor, and falls back to the URI's own
		// path.
		return uri.getPath();
	}

	private void saveChanges() {

		if (mImageBitmap != null && !saved) {

			saved = true;

			if (need_to_save_in_gallery) {
				need_to_save_in_gallery = false;

				// This must run before the line that overwrites media_path, because the gallery
				// scan below still needs the camera file's path.
				Util.saveBitmap(mImageBitmap, JPEG_FILE_PREFIX);
				// Add the Photo to the Gallery
				addPhotoToGallery(Uri.fromFile(new File(
						requestSteps.media_path)));

			}

			// media_path is replaced with the path that saveSecureBitmap returns, so later steps
			// use that copy.
			requestSteps.media_path = Util.saveSecureBitmap(mImageBitmap,
					JPEG_FILE_PREFIX);
		}
	}

	/**
	 * Asks the media scanner to add the photo to the Photo Gallery.
	 */
	private void addPhotoToGallery(Uri photoUri) {
		// The broadcast asks the media scanner to index the file so it appears in the gallery.
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(photoUri);
		sendBroadcast(mediaScanIntent);
	}

}
