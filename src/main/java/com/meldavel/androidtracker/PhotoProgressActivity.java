/*
 * Builds a single before/after progress image from two photos shown side by side in one frame,
 * each with an overlay for a date and a weight. onCreate wires the buttons, the weight fields and
 * the unit toggles, but builds the two photo slots only after the frame's first layout, so every
 * slot view is null until then. Picking a photo opens GalleryActivity, and onActivityResult loads
 * the returned path into that slot's CropView and sets its date. The crop menu action runs
 * CheckImageLyaout, which widens a lone photo to full width when needed, then CropImage snapshots
 * the frame to a private file and finishes.
 */
package com.meldavel.androidtracker;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.widget.crop.CropView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PhotoProgressActivity extends SpActivity {
	private static final String TAG = PhotoProgressActivity.class.getSimpleName();

	/**
	 * Request codes for the gallery; onActivityResult uses them to tell which slot a returned
	 * photo belongs to.
	 */
	public static final int GALLERY_ACTIVITY_RETURN_CODE_BEFORE = 100;
	public static final int GALLERY_ACTIVITY_RETURN_CODE_AFTER = 200;

	Button btnChangePhotoBefore, btnChangePhotoAfter;

	EditText etWeightBefore, etWeightAfter;

	Button btnChooseDateBefore, btnChooseDateAfter;

	ToggleButton tbUnitBefore, tbUnitAfter;

	/**
	 * Created in the global layout callback rather than in onCreate, so they are null until the
	 * frame's first layout; every use checks for null.
	 */
	CropView cvCropImageBefore, cvCropImageAfter;

	FrameLayout flCropImage;

	/**
	 * Built in the layout callback too; vSelect views are tap-to-pick placeholders under the
	 * CropViews, and vOverlay views carry the date and weight labels and start GONE.
	 */
	View vOverlayBefore,vSelectBefore, vOverlayAfter, vSelectAfter;

	/**
	 * Frame size in pixels, recorded in the layout callback; the width also serves as the height
	 * of each column.
	 */
	int miScreenHeight = 0, miScreenWidth = 0;

	private ActionBar actionBar;

	private ImageDownloaderCache imgDownloader;

	/**
	 * Dates shown in the overlays, set by a date picker or by a returned photo; while null, the
	 * date picker opens on today.
	 */
	private Date beforeDate = null, afterDate = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Assigned before super.onCreate so the value is already set while the superclass's
		// onCreate runs.
		activityName = "Progress Photo";

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_progress);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Progress Photos");
		imgDownloader = new ImageDownloaderCache();

		flCropImage = (FrameLayout) findViewById(R.id.flCropImage);


		btnChangePhotoBefore = (Button) findViewById(R.id.btnChangePhotoBefore);
		btnChangePhotoBefore.setOnClickListener(btnChangePhotoBefore_OnClickListener);

		etWeightBefore = (EditText) findViewById(R.id.etWeightBefore);
		etWeightBefore.addTextChangedListener(etWeightBefore_TextWatcher);

		btnChooseDateBefore = (Button) findViewById(R.id.btnChooseDateBefore);
		btnChooseDateBefore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog opens on the stored beforeDate, or on today when none is set;
				// Calendar.MONTH is zero-based, which is the form DatePickerDialog takes.
				GregorianCalendar c = new GregorianCalendar();
				if (beforeDate != null)
					c.setTime(beforeDate);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DATE);
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), btnChooseDateBefore_OnDateSetListener,
						year, month, day);

				// The dialog is shown only while the activity is alive, since showing a dialog on
				// a finishing or destroyed activity fails with a window error.
				if (!getActivity().isDestroyed()
						&& !getActivity().isFinishing()) {
					dialog.show();
				}
			}
		});

		tbUnitBefore = (ToggleButton) findViewById(R.id.tbUnitBefore);
		// Both toggles start from the app-wide metric setting, where checked means metric.
		if (appContext.getIsMetric())
			tbUnitBefore.setChecked(true);
		else
			tbUnitBefore.setChecked(false);

		// Checking one toggle sets the other so both overlays show the same unit; the mirrored
		// listener fires once, and its setChecked back to an unchanged value raises no further
		// event, so the two don't loop.
		tbUnitBefore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tbUnitAfter.setChecked(isChecked);
				// The watchers are run directly on the current text so both weight labels pick up
				// the new toggle text without an edit.
				etWeightBefore_TextWatcher.afterTextChanged(etWeightBefore.getText());
				etWeightAfter_TextWatcher.afterTextChanged(etWeightAfter.getText());
			}
		});

		btnChangePhotoAfter = (Button) findViewById(R.id.btnChangePhotoAfter);
		btnChangePhotoAfter.setOnClickListener(btnChangePhotoAfter_OnClickListener);

		etWeightAfter = (EditText) findViewById(R.id.etWeightAfter);
		etWeightAfter.addTextChangedListener(etWeightAfter_TextWatcher);


		btnChooseDateAfter = (Button) findViewById(R.id.btnChooseDateAfter);
		btnChooseDateAfter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GregorianCalendar c = new GregorianCalendar();
				if (afterDate != null)
					c.setTime(afterDate);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DATE);
				DatePickerDialog dialog = new DatePickerDialog(getActivity(), btnChooseDateAfter_OnDateSetListener,
						year, month, day);

				if (!getActivity().isDestroyed()
						&& !getActivity().isFinishing()) {
					dialog.show();
				}
			}
		});

		tbUnitAfter = (ToggleButton) findViewById(R.id.tbUnitAfter);
		if (appContext.getIsMetric())
			tbUnitAfter.setChecked(true);
		else
			tbUnitAfter.setChecked(false);

		tbUnitAfter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tbUnitBefore.setChecked(isChecked);
				etWeightBefore_TextWatcher.afterTextChanged(etWeightBefore.getText());
				etWeightAfter_TextWatcher.afterTextChanged(etWeightAfter.getText());
			}
		});

		// Columns can be sized only once the frame has a measured width, so they are built in a
		// layout pass; the listener removes itself at the end.
		flCropImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A zero size keeps the earlier value, which starts at 0.
				if (flCropImage.getWidth() > 0) {
					miScreenWidth = flCropImage.getWidth();
				}
				if (flCropImage.getHeight() > 0) {
					miScreenHeight = flCropImage.getHeight();
				}

				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				int boderWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.merge_photo_border);
				int overlayHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.progress_photo_overlay_height);

				// Two columns share the width minus one border gap, each miScreenWidth tall; for
				// example a 1080-pixel frame with a 20-pixel border gives 530-pixel columns, the
				// after column starting at left 550.
				int width =  (miScreenWidth - boderWidth) / 2;

				int left = 0;
				int top = 0;

				//Before Container
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, miScreenWidth);
				lp.leftMargin = left;
				lp.topMargin = top;

				// The placeholder is added before the CropView, with the same params object, so
				// the CropView draws on top of it and shares its size; tapping the placeholder
				// runs the same pick flow as the button.
				vSelectBefore = inflater.inflate(R.layout.activity_photo_progress_select,null);
				((TextView)vSelectBefore.findViewById(R.id.tvSelectText)).setText("Select Before Photo");
				((RelativeLayout)vSelectBefore.findViewById(R.id.rlSelectPhoto)).setOnClickListener(btnChangePhotoBefore_OnClickListener);
				flCropImage.addView(vSelectBefore , lp);

				cvCropImageBefore = new CropView(getActivity());
				cvCropImageBefore.setVisibility(View.INVISIBLE);
				cvCropImageBefore.setCropShape(2);
				flCropImage.addView(cvCropImageBefore, lp);

				//Before Overlay
				lp = new FrameLayout.LayoutParams(width, overlayHeight);
				lp.leftMargin = left;
				// Pins the overlay to the bottom of the column: its top is the column height minus
				// the overlay height.
				lp.topMargin = top + (miScreenWidth - overlayHeight);

				vOverlayBefore = inflater.inflate(R.layout.activity_photo_progress_overlay,null);
				vOverlayBefore.setVisibility(View.GONE);
				flCropImage.addView(vOverlayBefore , lp);

				//After Container
				left += boderWidth + width;

				// The after column starts one column width plus one border to the right of the
				// before column.
				lp = new FrameLayout.LayoutParams(width, miScreenWidth);
				lp.leftMargin = left;
				lp.topMargin = top;

				vSelectAfter = inflater.inflate(R.layout.activity_photo_progress_select,null);
				((TextView)vSelectAfter.findViewById(R.id.tvSelectText)).setText("Select After Photo");
				((RelativeLayout)vSelectAfter.findViewById(R.id.rlSelectPhoto)).setOnClickListener(btnChangePhotoAfter_OnClickListener);
				flCropImage.addView(vSelectAfter , lp);

				cvCropImageAfter = new CropView(getActivity());
				cvCropImageAfter.setVisibility(View.INVISIBLE);
				cvCropImageAfter.setCropShape(2);
				flCropImage.addView(cvCropImageAfter, lp);

				//After Overlay
				lp = new FrameLayout.LayoutParams(width, overlayHeight);
				lp.leftMargin = left;
				lp.topMargin = top + (miScreenWidth - overlayHeight);

				vOverlayAfter = inflater.inflate(R.layout.activity_photo_progress_overlay,null);
				vOverlayAfter.setVisibility(View.GONE);
				flCropImage.addView(vOverlayAfter , lp);

				// Removing the listener stops later layout passes from adding another set of
				// views.
				flCropImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// user back button
		if (resultCode != RESULT_OK)
			return;
		// Any result other than RESULT_OK, such as backing out of the gallery, leaves both slots
		// untouched.
		switch (requestCode) {
			case GALLERY_ACTIVITY_RETURN_CODE_BEFORE: {
				if (intent != null) {

					String cropImage = intent.getStringExtra("image_path");

					// The CropView check covers a result that arrives before the first layout has
					// built the slots.
					if (cropImage != null && !cropImage.isEmpty()
							 && cvCropImageBefore != null) {

						Bitmap bitmap = ImageDownloaderCache.decodeSampledBitmapFromPath(cropImage, ImageDownloaderCache.maxImageSize, ImageDownloaderCache.maxImageSize ,false);
						cvCropImageBefore.setImageBitmap(bitmap);
						// The placeholder is hidden and the CropView shown; CheckImageLyaout later
						// reads the CropView's visibility to tell whether a slot has a photo.
						vSelectBefore.setVisibility(View.INVISIBLE);
						cvCropImageBefore.setVisibility(View.VISIBLE);


						// The date comes from the image_date extra, and a zero or negative value
						// keeps the previous date; without the extra, the file's last-modified
						// time is used when the file exists.
						if (intent.hasExtra("image_date")) {
							long ltImageDate = intent.getLongExtra("image_date",0);
							if (ltImageDate > 0)
								this.beforeDate =  new Date(ltImageDate);
						} else {
							File file = new File(cropImage);
							if (file.exists()) {
								this.beforeDate = new Date(file.lastModified());
							}
						}

						// The overlay shows the date as abbreviated month, day and four-digit
						// year, and becomes visible even if no weight is entered.
						if (this.beforeDate != null && this.vOverlayBefore != null) {
							CharSequence strDate = DateFormat.format("MMM d, yyyy", this.beforeDate);
							((TextView)this.vOverlayBefore.findViewById(R.id.tvDate)).setText(strDate);
							this.vOverlayBefore.setVisibility(View.VISIBLE);
						}


					}
				}
				return;
			}
			// Same flow as the before case, applied to the after slot and afterDate.
			case GALLERY_ACTIVITY_RETURN_CODE_AFTER: {

				if (intent != null) {

					String cropImage = intent.getStringExtra("image_path");

					if (cropImage != null && !cropImage.isEmpty()
							&& cvCropImageAfter != null) {

						Bitmap newBitmap = ImageDownloaderCache.decodeSampledBitmapFromPath(cropImage,ImageDownloaderCache.maxImageSize, ImageDownloaderCache.maxImageSize ,false);
						cvCropImageAfter.setImageBitmap(newBitmap);
						vSelectAfter.setVisibility(View.INVISIBLE);
						cvCropImageAfter.setVisibility(View.VISIBLE);

						if (intent.hasExtra("image_date")) {
							long ltImageDate = intent.getLongExtra("image_date",0);
							if (ltImageDate > 0)
								this.afterDate =  new Date(ltImageDate);
						} else {
							File file = new File(cropImage);
							if (file.exists()) {
								this.afterDate = new Date(file.lastModified());
							}
						}

						if (this.afterDate != null && this.vOverlayAfter != null) {
							CharSequence strDate = DateFormat.format("MMM d, yyyy", this.afterDate);
							((TextView)this.vOverlayAfter.findViewById(R.id.tvDate)).setText(strDate);
							this.vOverlayAfter.setVisibility(View.VISIBLE);
						}

					}
				}
				return;
			}
		}

	}

	/**
	 * With storage read permission held, this opens GalleryActivity for the before slot; without
	 * it, it only requests the permission with code 103, so the user has to tap again once the
	 * permission is granted.
	 */
	private View.OnClickListener btnChangePhotoBefore_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {


			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Intent galleryActivity = new Intent(getActivity(), GalleryActivity.class);
				galleryActivity.putExtra("com.meldavel.androidtracker.selectfromprofile", true);
				startActivityForResult(galleryActivity, GALLERY_ACTIVITY_RETURN_CODE_BEFORE);

			} else {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						103);


			}
		}
	};

	/**
	 * Same as the before listener, but the returned photo lands in the after slot.
	 */
	private View.OnClickListener btnChangePhotoAfter_OnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Intent galleryActivity = new Intent(getActivity(),GalleryActivity.class);
				galleryActivity.putExtra("com.meldavel.androidtracker.selectfromprofile", true);
				startActivityForResult(galleryActivity, GALLERY_ACTIVITY_RETURN_CODE_AFTER);

			} else {
				ActivityCompat.requestPermissions(getActivity(),
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
						103);


			}

		}
	};

	/**
	 * Only afterTextChanged does work: it writes the trimmed text plus the toggle's current label,
	 * so "72.5" with a toggle reading kg shows "72.5 kg", and blank input clears the label. It
	 * does nothing before the slots exist, and otherwise shows the overlay even when the weight is
	 * blank.
	 */
	TextWatcher etWeightBefore_TextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (vOverlayBefore != null) {
				String strWeight = s.toString().trim();
				((TextView) vOverlayBefore.findViewById(R.id.tvWeight)).setText(
						(strWeight != null && !strWeight.isEmpty() ? strWeight + " " + tbUnitBefore.getText() : strWeight));
				vOverlayBefore.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * Mirrors the before watcher for the after overlay and toggle.
	 */
	TextWatcher etWeightAfter_TextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (vOverlayAfter != null) {
				String strWeight = s.toString().trim();
				((TextView) vOverlayAfter.findViewById(R.id.tvWeight)).setText(
						(strWeight != null && !strWeight.isEmpty() ? strWeight + " " + tbUnitAfter.getText() : strWeight));
				vOverlayAfter.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Stores local midnight of the picked day, so the next dialog reopens there, and writes the
	 * formatted label. If the overlay is not built yet, the pick is dropped and beforeDate stays
	 * unchanged.
	 */
	private DatePickerDialog.OnDateSetListener btnChooseDateBefore_OnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			if (vOverlayBefore != null) {
				GregorianCalendar c = new GregorianCalendar(year, month, dayOfMonth);
				beforeDate = c.getTime();
				CharSequence strDate = DateFormat.format("MMM d, yyyy", beforeDate);
				((TextView)vOverlayBefore.findViewById(R.id.tvDate)).setText(strDate);
				vOverlayBefore.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Same as the before listener, for afterDate and the after overlay.
	 */
	private DatePickerDialog.OnDateSetListener btnChooseDateAfter_OnDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			if (vOverlayAfter != null) {
				GregorianCalendar c = new GregorianCalendar(year, month, dayOfMonth);
				afterDate = c.getTime();
				CharSequence strDate = DateFormat.format("MMM d, yyyy", afterDate);
				((TextView)vOverlayAfter.findViewById(R.id.tvDate)).setText(strDate);
				vOverlayAfter.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		// menu_crop supplies the action_crop_photo item handled below.
		inflater.inflate(R.menu.menu_crop, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow finishes without setting a result; the crop action goes through
		// CheckImageLyaout, which may finish with or without an image.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			case R.id.action_crop_photo:

				CheckImageLyaout();

				return true;
		}

		return super.onOptionsItemSelected(item);

	}



	@Override
	public void onDestroy() {

		super.onDestroy();

		// Detaches the bitmap from each CropView child of the frame as the activity is torn down.
		for (int ii = 0; ii < flCropImage.getChildCount(); ii++) {
			View image = flCropImage.getChildAt(ii);
			if (image instanceof CropView) {
				((CropView) image).setImageBitmap(null);
			}
		}

	}


	/**
	 * With no photo in either slot, the activity finishes with no result set, so the caller gets
	 * RESULT_CANCELED. With both photos, CropImage runs at once. With one photo, the empty
	 * placeholder is hidden, the filled column is widened to the full frame, and CropImage waits
	 * for the next layout so the snapshot sees the new size.
	 */
	public void CheckImageLyaout() {
		boolean shouldFinish = (cvCropImageAfter != null && cvCropImageAfter.getVisibility()  == View.VISIBLE) ||  (cvCropImageBefore != null && cvCropImageBefore.getVisibility()  == View.VISIBLE);

		if (shouldFinish ) {
			// zoomImage stays true when neither single-photo branch takes over, as when both
			// photos are present; it keeps CropImage from running twice.
			boolean zoomImage = true;
			// No after photo: hide its placeholder and stretch the before photo to full width
			if (cvCropImageAfter != null && cvCropImageAfter.getVisibility()  != View.VISIBLE && vSelectAfter != null) {
				vSelectAfter.setVisibility(View.GONE);
				// The before column already starts at left 0, so only its width changes. The
				// CropView shares its params object with vSelectBefore, so these assignments land
				// on one object.
				if (cvCropImageBefore != null && cvCropImageBefore.getVisibility()  == View.VISIBLE && vSelectBefore != null && vSelectBefore.getLayoutParams() != null) {
					zoomImage = false;

					if (cvCropImageBefore != null && cvCropImageBefore.getLayoutParams() != null) {
						cvCropImageBefore.getLayoutParams().width = miScreenWidth;
					}

					if (vOverlayBefore != null && vOverlayBefore.getLayoutParams() != null) {
						vOverlayBefore.getLayoutParams().width = miScreenWidth;
					}

					vSelectBefore.getLayoutParams().width = miScreenWidth;
					// The layout request is followed by a one-shot listener that removes itself
					// first, then snapshots once the widened layout is applied.
					vSelectBefore.requestLayout();
					vSelectBefore.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							vSelectBefore.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							CropImage();
						}
					});
				}


			}
			// No before photo: hide its placeholder and move the after photo to full width
			if (cvCropImageBefore != null && cvCropImageBefore.getVisibility()  != View.VISIBLE && vSelectBefore != null) {
				vSelectBefore.setVisibility(View.GONE);
				if (cvCropImageAfter != null && cvCropImageAfter.getVisibility()  == View.VISIBLE && vSelectAfter != null && vSelectAfter.getLayoutParams() != null) {
					zoomImage = false;
					// vSelectAfter and cvCropImageAfter were added with one shared
					// FrameLayout.LayoutParams, so setting full width and a zero left margin here
					// moves the photo to the left edge as well.
					android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams)vSelectAfter.getLayoutParams();
					lp.width = miScreenWidth;
					lp.leftMargin = 0;


					if (vOverlayAfter != null && vOverlayAfter.getLayoutParams() != null) {

						lp = (android.widget.FrameLayout.LayoutParams)vOverlayAfter.getLayoutParams();
						lp.width = miScreenWidth;
						lp.leftMargin = 0;
					}

					vSelectAfter.requestLayout();
					vSelectAfter.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {

							vSelectAfter.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							CropImage();
						}
					});

				}

			}
			if (zoomImage) {

				CropImage();
			}


		} else {
			finish();
		}
	}
	/**
	 * Snapshots the whole frame, including overlays and border. It writes the image as a
	 * quality-100 JPEG to the app-private working file, replacing the previous one, then finishes
	 * with RESULT_OK and an empty intent, or with RESULT_CANCELED when the write fails.
	 */
	public void CropImage() {
		// The drawing cache is enabled first so that getDrawingCache renders the frame, with its
		// placeholders, overlays and border gap, into a bitmap.
		flCropImage.setDrawingCacheEnabled(true);
		Bitmap cropImage = Bitmap.createBitmap(flCropImage.getDrawingCache(true));

		if (cropImage != null) {

			// The JPEG is built in memory and then written in one call; try-with-resources closes
			// the file on success and on failure.
			try (FileOutputStream fos = openFileOutput("com.meldavel.androidtracker.workingimage", Context.MODE_PRIVATE)) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				cropImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] bytes = stream.toByteArray();
				fos.write(bytes);
			} catch (Exception e) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

		}
		// The result intent carries no extras; the image is available only under the fixed private
		// file name written above.
		setResult(RESULT_OK, new Intent());
		finish();
	}




}
