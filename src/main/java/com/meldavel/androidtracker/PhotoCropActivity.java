/*
 * Lets the user crop a picture whose file path arrives as an intent extra, first reading the
 * file's EXIF orientation. Once the crop view has been laid out, its size sets the target for a
 * power-of-two downsampled decode, and the decoded image is rotated upright and shown. Choosing
 * the crop menu action writes the cropped bitmap as JPEG to a private app file and finishes with a
 * result. onDestroy detaches and recycles both bitmaps.
 */
package com.meldavel.androidtracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;

import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.utils.ImageDownloaderCache;
import com.meldavel.androidtracker.widget.crop.CropView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class PhotoCropActivity extends SpActivity 
{
	private final static String TAG = "PhotoCropActivity"; 
	private ActionBar actionBar;
	private ImageDownloaderCache imgDownloader;
	int miScreenWidth;
	int miScreenHeight;
	/**
	 * Comes from the intent extra; when it is null or empty no layout listener is added, so
	 * nothing is ever decoded or shown.
	 */
	String mstrPicturePath;
	Bitmap mSelectedBM;
	CropView cvCropImage;
    /**
     * Raw EXIF orientation constant; rotationInDegrees is derived from it by exifToDegrees.
     */
    int rotation = 0; 
    int rotationInDegrees = 0;
	boolean bRatatedImage = false;
	/**
	 * Downsampled, rotated image that the crop view displays.
	 */
	protected Bitmap mBM;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		activityName = "Crop Photo";
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_photo_crop);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Crop Photo");
		actionBar.setSubtitle("Pinch to Zoom - Drag to Pan");
		
		cvCropImage = findViewById(R.id.cvCropImage);
		imgDownloader = new ImageDownloaderCache();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("com.meldavel.androidtracker.imagepath"))
		{
			mstrPicturePath = extras.getString("com.meldavel.androidtracker.imagepath");
			
			try 
			{
		        // Any failure reading EXIF is swallowed, leaving both rotation values at 0, so the
		        // image is shown unrotated.
		        ExifInterface exif = new ExifInterface(mstrPicturePath);            
		        rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);  
		        rotationInDegrees = exifToDegrees(rotation);
			} 
			catch (Exception e) 
			{
				// do nothing
			}
		}
		
		if ( mstrPicturePath != null && !mstrPicturePath.equals(""))
		{
			// Decoding waits for the first global layout because the view's width and height are 0
			// before then, and they are the target size.
			cvCropImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
			{
				@Override
				public void onGlobalLayout()
				{
					// A zero dimension keeps the previous value, which starts at 0.
					if (cvCropImage.getWidth() > 0)
						miScreenWidth = cvCropImage.getWidth();
					
					if (cvCropImage.getHeight() > 0)
						miScreenHeight = cvCropImage.getHeight();
					
					GetBackgroundBitmap();
					ViewTreeObserver obs = cvCropImage.getViewTreeObserver();
					
		            // The listener removes itself after one pass so the file is decoded once
		            // rather than on every layout; below API 16 the older method name is used
		            // because removeOnGlobalLayoutListener does not exist there.
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		            {			         
		                obs.removeOnGlobalLayoutListener(this);
		            } 
		            else 
		            {			         
		                obs.removeGlobalOnLayoutListener(this);
		            }
				}
			});
		}
	}
     
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_crop, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_crop_photo:
				CropImage();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
        // The bitmap is detached from the view before recycling so the view never draws a recycled
        // bitmap.
        cvCropImage.setImageBitmap(null);
		
		if (mBM != null && !mBM.isRecycled())
		{
			mBM.recycle();
			mBM = null;
		}
		
		if (mSelectedBM != null && !mSelectedBM.isRecycled())
		{
			mSelectedBM.recycle();
			mSelectedBM = null;
		}
	}

	public void CropImage()
	{
		// A null crop skips writing the file and still ends with RESULT_OK.
		if ( ( mSelectedBM = cvCropImage.crop() ) != null )
		{
			try
			{
				// The crop is compressed to JPEG at quality 100 in memory and written to the
				// app-private file, replacing its earlier contents; any exception ends with
				// RESULT_CANCELED instead.
				FileOutputStream output = openFileOutput("com.meldavel.androidtracker.workingimage", MODE_PRIVATE);			
	        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        	mSelectedBM.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	        	byte[] bitmapdata = bos.toByteArray();
	        	output.write(bitmapdata);
	        	output.close();
			}
			catch ( Exception ex )
			{
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}

		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	private void GetBackgroundBitmap()
    {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This decode only fills outWidth and outHeight without allocating pixels, so the sample
		// size can be chosen before the real decode.
		options.inJustDecodeBounds = true;

		mBM = BitmapFactory.decodeFile(mstrPicturePath, options);
        
        options.inSampleSize = calculateInSampleSize(options, miScreenWidth, miScreenHeight);
		options.inJustDecodeBounds = false;
		mBM = BitmapFactory.decodeFile(mstrPicturePath, options);
		
        if (mBM != null)
        {
            try
            {
                // preRotate by the EXIF angle plus a filtered createBitmap gives an upright copy;
                // if that throws, the unrotated decode is shown.
                Matrix matrix = new Matrix();
                matrix.preRotate(rotationInDegrees);
                mBM = Bitmap.createBitmap(mBM, 0, 0, mBM.getWidth(), mBM.getHeight(), matrix, true);
            }
            catch (Exception ex)
            {
            }
            
            cvCropImage.setImageBitmap(mBM);
        }
    }
	
	/**
	 * Doubles the factor while both halved dimensions, divided by it, stay above the request. For
	 * 4000x3000 and 800x600 the halves are 2000x1500: 1 to 2 (1500>600, 2000>800), 2 to 4
	 * (750>600, 1000>800), stop at 4 since 375 is not above 600, giving a 1000x750 decode. If
	 * neither dimension exceeds the request, it returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    final int width = options.outWidth;
	    final int height = options.outHeight;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) 
	    {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
	            inSampleSize *= 2;
	    }

	    return inSampleSize;
	}
	
    /**
     * Only the three pure rotation constants map to angles; normal, flipped, transposed and
     * undefined orientations all give 0.
     */
    public static int exifToDegrees(int exifOrientation) 
    {        
	    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) 
	    {
	        return 90;
	    } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) 
	    {
	        return 180;
	    } 
	    else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) 
	    {
	        return 270;
	    }
	    
	    return 0;    
	}
}
