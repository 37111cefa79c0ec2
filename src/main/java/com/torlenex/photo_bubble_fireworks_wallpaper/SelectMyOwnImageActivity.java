/*
 * Scans external storage for large picture files on a background task while a progress dialog
 * shows, then fills a grid with one item per file found. A second background task decodes each
 * file downsampled and rotated by its EXIF tag, crops it to a square thumbnail, and sends one
 * message per picture to a handler that refreshes the grid on the main thread. Tapping a cell or
 * its checkbox updates the items' selected flags together with the activity's hasSelection and
 * selectedImagePath. processImage stores that path in the default shared preferences under
 * "image_path" and then starts CroppingActivity. onDestroy cancels both tasks.
 */
package com.torlenex.photo_bubble_fireworks_wallpaper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectMyOwnImageActivity extends AppCompatActivity {
	
	/**
	 * Set only in PictureCollector.onPostExecute, and only when pictures were found, so it can
	 * still be null in onDestroy.
	 */
	private ThumbnailTask thumbnailTask;
	private PictureCollector pictureCollector;
	/**
	 * Not cleared when a picture is deselected, so hasSelection is what decides whether this path
	 * may be used.
	 */
	private String selectedImagePath = null;
	private int screenHeight, screenWidth;
	private boolean hasSelection = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_my_own_image);
		
		Intent intent = getIntent();
		if (intent != null) {
		// Both extras default to 0 when absent, and that sends the code to the display-metrics
		// fallback below.
		screenHeight = getIntent().getIntExtra("trueScreenHeight", 0);
		screenWidth = getIntent().getIntExtra("trueScreenWidth", 0);
		}
		if (screenHeight == 0 || screenWidth == 0){
			
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        Display display = getWindowManager().getDefaultDisplay();
	        display.getMetrics(metrics);
	        screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
		}			
		
		/*
		 * Simply display a progress dialog while we find image files in a background thread.
		 */
		final ProgressDialog progressDialog = ProgressDialog.show(
				this,
				getString(R.string.app_name),
				getString(R.string.collecting_pictures));
		// The dialog cannot be cancelled normally, so the key listener counts back presses and
		// dismisses it on the eighth. Returning false leaves the key unconsumed. Dismissing the
		// dialog does not stop the scan.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			private int pressCount = 0;
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					pressCount++;
					if (pressCount > 7) {
						try {
						progressDialog.dismiss();
						} catch (Exception ignored) {}
					}
				}
				return false;
			}
		});
		
		// The task gets the dialog so that onPostExecute can dismiss it once the scan ends.
		pictureCollector = new PictureCollector(this, progressDialog);
		pictureCollector.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The scan and the thumbnails stop with the screen, so they neither hold it nor keep the
		// next screen's scan waiting.
		if (pictureCollector != null) {
			pictureCollector.cancel(true);
		}
		if (thumbnailTask != null) {
			thumbnailTask.cancel(true);
		}
	}
	
	
	public void processImage(View v) {
		
		if (hasSelection && selectedImagePath != null) {
			// commit() writes synchronously, so the path is stored before the cropping activity is
			// started.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("image_path", selectedImagePath).commit();
		Intent intent = new Intent(this, CroppingActivity.class);
		
		startActivity(intent);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(R.string.no_picture_selected);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch (Exception ignored) {}
					
				}
			});
			
			 try {
				builder.show();
			} catch (Exception ignored) {}
		}
	}
	
	
	private static class PictureCollector extends AsyncTask<Void, Integer, ArrayList<File>> {
		
		private SelectMyOwnImageActivity activity;
		private ProgressDialog progressDialog;
		
		private PictureCollector(SelectMyOwnImageActivity activity, ProgressDialog progressDialog) {
			this.activity = activity;
			this.progressDialog = progressDialog;
		}
		
		/*
		 * This task collects all of the picture images on external storage that are larger
		 * than about 100KB.
		 */
		@Override
		protected ArrayList<File> doInBackground(Void... params) {
			
			// Any exception during the scan leaves the list null, and onPostExecute treats that
			// the same as finding no pictures.
			ArrayList<File> list = null;
			
			try {
				 list = findImageFiles();
			} catch (Exception ignored) {}
			
			return list;
		}
		
		@Override
		protected void onPostExecute(ArrayList<File> imageFiles) {
			
			// After cancel(true), the grid is not touched and no thumbnail task is started.
			if (isCancelled()) {
				return;
			}
			
			try {
			progressDialog.dismiss();
			} catch (Exception ignored) {}
			
			// With nothing found, the dialog is dismissed and the grid is left without an adapter.
			if (imageFiles == null || imageFiles.size() == 0) {
				// We didn't find any picture image.
				
			} else {
				// Items are built in scan order, with null files skipped, and the adapter uses
				// this same list, so a grid position indexes it directly.
				final ArrayList<PictureItem> items = new ArrayList<PictureItem>();
				for (File file : imageFiles) {
					
					if (isCancelled()) {
						return;
					}
					
					if(file != null) {
						items.add(new PictureItem(file, null));
					}
					
				}
				
				if (isCancelled()) {
					return;
				}
				
				GridView gridView = (GridView)activity.findViewById(R.id.grid_view);
				final PictureAdapter adapter = new PictureAdapter(activity, items);
				gridView.setAdapter(adapter);
				
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {
						

						// CycleInterpolator(0.5) runs half a sine cycle: over 440 ms the cell
						// shrinks to 80% around its centre at about 220 ms and returns to full
						// size.
						ScaleAnimation anim = new ScaleAnimation((float) 1.0, (float) 0.8, (float) 1.0, (float) 0.8, 
								ScaleAnimation.RELATIVE_TO_SELF,  (float) 0.5, 
								ScaleAnimation.RELATIVE_TO_SELF,  (float) 0.5);
								anim.setDuration(440);
								anim.setFillAfter(false);
								anim.setInterpolator(new CycleInterpolator((float) 0.5));
								view.startAnimation(anim);
						PictureItem item = items.get(position);
						// Tapping the selected item deselects it. Tapping any other item selects
						// it, records its path and clears every other item, so at most one item
						// stays selected.
						if (item.selected) {
							item.selected = false;
							activity.hasSelection = false;
						} else {
							item.selected = true;
							activity.selectedImagePath = item.file.getAbsolutePath();
							activity.hasSelection = true;
							for (PictureItem it : items) {
								if (it != item) {
									it.selected = false;
								}
							}
						}
						adapter.notifyDataSetChanged();						
					}
					
				});
				
				// The handler is created here on the main thread, so the thumbnail task's messages
				// are handled on the main thread.
				UpdateHandler handler = new UpdateHandler(adapter, items);
				activity.thumbnailTask = new ThumbnailTask(handler, activity);
				activity.thumbnailTask.execute(items);
				
			}
				
		}
		
		private ArrayList<File> findImageFiles() {
			
			File folder = null;
			String state = Environment.getExternalStorageState();
			// When storage is not mounted, null is returned and no scan happens.
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return null;
			} else {
				folder = Environment.getExternalStorageDirectory();
			}
			
			ArrayList<File> imageFiles = new ArrayList<File>();
			imageFiles = collectImages(folder, imageFiles);			
			
			return imageFiles;
		}
		
		private ArrayList<File> collectImages(File dir, ArrayList<File> images) {
			
			// Tests the starting folder itself. Every deeper file is tested in the loop below
			// before any recursion.
			String abPath = dir.getAbsolutePath().toLowerCase();
			if ((abPath.endsWith(".png") ||
					   abPath.endsWith(".jpg") ||
					   abPath.endsWith("bmp")) && dir.isFile() && dir.length() > 100*1024) {
						images.add(dir);
					}
			
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				// listFiles() returns null for an unreadable directory, and such a directory is
				// skipped.
				if( files != null && files.length > 0) {
					for (File f : files) {
						String childPath = f.getAbsolutePath().toLowerCase();
						// A child qualifies when its lower-cased path ends in .png, .jpg or .bmp,
						// it is a regular file, and it is larger than 102500 bytes. Subdirectories
						// are walked depth-first, appending to the same list.
						if ((childPath.endsWith(".png") ||
								   childPath.endsWith(".jpg") ||
								   childPath.endsWith(".bmp")) && f.isFile() && f.length() > 102500) {
							images.add(f);
						}
						if(f.isDirectory()) {
						collectImages(f, images);
						}
					}
				}
			} 
			return images;
		}
		
	}
	
	private static class ThumbnailTask extends AsyncTask<ArrayList<PictureItem>, Integer, Void> {
		
		private UpdateHandler updateHandler;
		private WeakReference<SelectMyOwnImageActivity> activityRef;
		
		private ThumbnailTask(UpdateHandler handler, SelectMyOwnImageActivity activity) {
			updateHandler = handler;
			activityRef = new WeakReference<SelectMyOwnImageActivity>(activity);
		}
		
		/*
		 * This task generates thumbnails from raw picture files in a background thread.
		 */
		@Override
		protected Void doInBackground(ArrayList<PictureItem>... params) {
			
			ArrayList<PictureItem> items = params[0];
			File file;
			final int pictureCount = items.size();
			// Only a weak reference is kept, so if the activity has been collected, no thumbnails
			// are made.
			SelectMyOwnImageActivity activity = activityRef.get();
			if (activity == null) {
				return null;
			}
			// Example: 84 dp at 320 dpi gives thumbDim 168, so desiredSize is 672.
			int thumbDim = AnimatedTitleView.dpToPx(84, activity);
			
			Bitmap decodedBitmap, thumbnail = null;
			
			// Decode the original picture at roughly four times the thumbnail size.
			int desiredSize = thumbDim * 4;
			if (items == null || items.size() < 0) {
				return null;
			}
			
			// Checks for cancellation before each picture, so cancel(true) stops the loop between
			// files.
			for (int i = 0; i < pictureCount; ++i) {
				
				if (isCancelled()) {
					return null;
				}
				
				if (items.get(i) == null ||items.get(i).file == null) {
					continue;
				}
				file = items.get(i).file;
				String path = file.getAbsolutePath();
				// If reading the EXIF data fails, the rotation stays 0.
				int rotation = 0;
				try {
					rotation = getExifRotation(path);
				} catch (Exception ignored) {}
				decodedBitmap = decodeScaledRotated(path, rotation, desiredSize);
				thumbnail = createThumbnail(decodedBitmap, thumbDim);
				items.get(i).thumbnail = thumbnail;
				
		        // what is 1 only for the last index and 0 otherwise. For three pictures, the
		        // messages are 0, 0, 1.
		        updateHandler.obtainMessage((i == pictureCount - 1 ? 1 : 0), null).sendToTarget();	        	
			}
			
			return null;
		}
		
		public Bitmap createThumbnail(Bitmap image, int thumbDim) {
			
			// extractThumbnail scales and centre-crops the bitmap to a thumbDim × thumbDim square.
			return ThumbnailUtils.extractThumbnail(image, thumbDim, thumbDim);
		}
		
		/*
		 * Decodes the file sampled down by a power of two, chosen so that its larger
		 * dimension comes close to "desired", and then rotates it by the given angle.
		 * Images that already fit within "desired" are decoded at full size.
		 */
		private Bitmap decodeScaledRotated(String name, int rotation, int desired) {
			
			Bitmap bitmap = null;
			File path = new File(name);			
			BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
			// The first pass reads only the width and height, without allocating pixels.
			boundsOptions.inJustDecodeBounds = true;
			try {
				InputStream stream = new FileInputStream(path);
				BitmapFactory.decodeStream(stream, null, boundsOptions);
				stream.close();				
				int height = boundsOptions.outHeight;
				int width = boundsOptions.outWidth;
				int largestDim = 0;
				int scale_factor = 1;
				if (height <= desired && width <= desired) {
					// There's no reason to create a scaled-down version of this image.
				} else { 
					largestDim = Math.max(height, width);
					int  pow = 1;
					double  per =   (double) desired / (double) largestDim;
					// The exponent is round(log2(largestDim / desired)). Example: largestDim 4000
					// and desired 672 give per 0.168, log2 about 2.57, rounded to 3, so the factor
					// is 8 and the result is 500 px.
					pow = (int) Math.pow(2.0, (int) Math.round((Math.log(per)/Math.log(0.5))));
					scale_factor = pow;
				}
					
				BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
				scaleOptions.inSampleSize = scale_factor;
				// The first stream was consumed by the bounds pass, so the file is opened again
				// for the real decode.
				InputStream scaledStream = new FileInputStream(path);
				bitmap = BitmapFactory.decodeStream(scaledStream, null, scaleOptions);
				scaledStream.close();
				Matrix rotate = new Matrix();
				rotate.postRotate(rotation);
				// A 90 or 270 degree rotation swaps the bitmap's width and height.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, 
	                    bitmap.getWidth(), bitmap.getHeight(), 
	                    rotate, false);
			} catch (Exception e) {
				// If the decode returned null, getWidth throws and null is returned. If only the
				// rotation fails, the unrotated decoded bitmap is returned.
				e.printStackTrace();
			}
			return bitmap;
		}
		
		
		/**
		 * Get the clockwise rotation (0, 90, 180, 270) of the image with the given absolute filename based on the orientation value set by the camera in the EXIF tags of an image.
		 * 
		 * @param path Absolute filename of the image
		 * @return Clockwise rotation in degrees (0, 90, 180, 270), or 0 if the EXIF data cannot be read
		 */
		private int getExifRotation(String path) {
			int result;
		    try {
		        ExifInterface exif = new ExifInterface(path);
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		                                             ExifInterface.ORIENTATION_NORMAL);
		        // Flipped or transposed EXIF orientations fall through to the default case and get
		        // no rotation.
		        switch(orientation) {
		            case ExifInterface.ORIENTATION_NORMAL:
		                result = 0;
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_90:
		                result = 90;
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_180:
		                result = 180;
		                break;
		            case ExifInterface.ORIENTATION_ROTATE_270:
		                result = 270;
		                break;
		            default:
		                result = 0;
		        }
		    } catch(IOException ex) {
	            Log.e("Photo EXIF", "Unable to get image exif orientation", ex);
		        result = 0;
		    }    
		    return result;
		}
		
		
	}
	
	/*
	 * Receives progress messages from the thumbnail task and refreshes the grid on the main thread.
	 */
	private static class UpdateHandler extends Handler {
		private PictureAdapter adapter;
		private ArrayList<PictureItem> items;
		
		private UpdateHandler(PictureAdapter adapter, ArrayList<PictureItem> items) {
			this.adapter = adapter;
			this.items = items;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Every message refreshes the grid so thumbnails appear as they arrive, but the loaded
			// flags, and so the checkboxes, switch on only with the final message.
			if (msg.what == 1) {
				for (PictureItem item : items) {
					item.loaded = true;
				}
			}
			if (adapter != null) {
			try {
			adapter.notifyDataSetChanged();
			} catch(Exception e) {}
			}
		}
	}
	
	/**
	 * thumbnail is written on the thumbnail task's background thread and read in getView on the
	 * main thread. selected and loaded are changed on the main thread.
	 */
	private static class PictureItem {
		private File file;
		private Bitmap thumbnail;
		private boolean selected = false;
		private boolean loaded = false;
		private PictureItem(File file, Bitmap thumbnail) {
			this.file = file;
			this.thumbnail = thumbnail;
		}
	}
	
	private static class PictureAdapter extends ArrayAdapter<PictureItem> {
		
			private LayoutInflater inflater;
			private ArrayList<PictureItem> items;
			private SelectMyOwnImageActivity activity;
			
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PictureViewHolder holder;
			
			// Recycled rows reuse the holder stored in the view's tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_picture_chooser_grid_source, null);
				TextView textView = (TextView) convertView.findViewById(R.id.text_view);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnail_holder);
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder = new PictureViewHolder(textView, imageView, checkBox);
				convertView.setTag(holder);
				
			} else {
				holder = (PictureViewHolder) convertView.getTag();
			}
			
			final PictureItem item = items.get(position);
			// Stays empty until the thumbnail task has filled in this item's bitmap.
			holder.imageView.setImageBitmap(item.thumbnail);
			// The checkbox is made visible and given its listener only for loaded items. Nothing
			// here hides it again on a recycled row.
			if (item.loaded) {
				holder.checkBox.setVisibility(View.VISIBLE);
				final PictureViewHolder boxHolder = holder;
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						ScaleAnimation anim = new ScaleAnimation((float) 1.0, (float) 0.8, (float) 1.0, (float) 0.8, 
								ScaleAnimation.RELATIVE_TO_SELF,  (float) 0.5, 
								ScaleAnimation.RELATIVE_TO_SELF,  (float) 0.5);
								anim.setDuration(440);
								anim.setFillAfter(false);
								anim.setInterpolator(new CycleInterpolator((float) 0.5));
								((View) boxHolder.imageView.getParent()).startAnimation(anim);
						// The checkbox has already toggled when onClick runs, so isChecked() gives
						// the new state.
						if (boxHolder.checkBox.isChecked()) {
							item.selected = true;
							activity.hasSelection = true;
							activity.selectedImagePath = item.file.getAbsolutePath();
							for (PictureItem it : items) {
								if (it != item) {
									it.selected = false;
								}
							}
						} else {
							item.selected = false;
							activity.hasSelection = false;
							boxHolder.checkBox.setChecked(false);
						}
						// Redraws every row so that checkboxes and frames of items cleared by this
						// click update too.
						notifyDataSetChanged();
					}	
				});
			}
			// Each bind sets the row's appearance from item.selected, which overrides any state
			// left on a recycled view: a pink frame when selected, a black one otherwise.
			if (item.selected) {
				holder.checkBox.setChecked(true);
				holder.imageView.setBackgroundResource(R.drawable.pink_rectangle_frame);
			} else {
				holder.checkBox.setChecked(false);
				holder.imageView.setBackgroundResource(R.drawable.black_rectangle);
			}
			return convertView;
		}
		

		private PictureAdapter(SelectMyOwnImageActivity activity, ArrayList<PictureItem> items) {
			super(activity, R.layout.gallery_picture_chooser_grid_source, items);
			this.items = items;
			inflater = activity.getLayoutInflater();
			this.activity = activity;
		}
	}
	
	private static class PictureViewHolder {
		
		private ImageView imageView;
		private CheckBox checkBox;
		
		/**
		 * The text view is accepted but not stored, so rows never update their text.
		 */
		private PictureViewHolder(TextView textView, ImageView imageView, CheckBox checkBox) {
			this.imageView = imageView;
			this.checkBox = checkBox;
		}
	}

}
