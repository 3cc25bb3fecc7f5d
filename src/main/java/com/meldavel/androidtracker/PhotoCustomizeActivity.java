/*
 * Lets the user decorate an image with stickers, freehand drawing and text boxes, then writes the
 * flattened result back over the app-private working-image file. onCreate decodes that file into
 * ivCustomizeImage and wires four sticker category buttons, a draw button and a text button, each
 * of which opens its own tool panel and hides the others. Stickers and text boxes are inflated
 * into mRLCurrentChanges and tracked by position in mStickers and mUserAddedTexts. Touch listeners
 * start drags that MyDragListener completes, and corner handles resize and rotate them.
 * miActiveTextView selects which text box the edit field and text colour bar act on. ApplyChanges
 * captures mRLCurrentChanges, saves it as JPEG, and finishes with RESULT_OK only when the write
 * succeeded.
 */
package com.meldavel.androidtracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.meldavel.androidtracker.adapters.StickerRecyclerAdapter;
import com.meldavel.androidtracker.extensions.SpActivity;
import com.meldavel.androidtracker.extensions.pep.BrushSizeLinearLayout;
import com.meldavel.androidtracker.extensions.pep.BrushSizeView;
import com.meldavel.androidtracker.extensions.pep.ColorPickerBarView;
import com.meldavel.androidtracker.extensions.pep.CustomCanvasView;
import com.meldavel.androidtracker.extensions.pep.SelectedBrushView;
import com.meldavel.androidtracker.extensions.pep.TextFillView;
import com.meldavel.androidtracker.listeners.OnBrushColorChangedListener;
import com.meldavel.androidtracker.listeners.OnBrushSizeChangedListener;
import com.meldavel.androidtracker.listeners.OnEraseModeChangedListener;
import com.meldavel.androidtracker.utils.TextDimensions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PhotoCustomizeActivity extends SpActivity {
	private static final String TAG = "PhotoCustomizeActivity";
	private ProgressDialog progressDialog1 = null;
	/**
	 * Decoded from the working-image file in onCreate; recycled on save, on up navigation and in
	 * onDestroy, and nulled after recycling so a later path sees null and skips it.
	 */
	Bitmap workingBitmap = null;
	
	private RecyclerView.Adapter rvAddStickerAdapter;
	private RecyclerView.LayoutManager rvAddStickerLayoutManager;
	private RecyclerView rvAddStickerRecyclerView;
	
	/**
	 * Drawable resource names for each sticker category; a category button hands one of these
	 * lists to a new StickerRecyclerAdapter when it opens the sticker strip.
	 */
	private ArrayList<String> adapterListFlare = new ArrayList<String>(); 
	private ArrayList<String> adapterListFood = new ArrayList<String>();
	private ArrayList<String> adapterListFitness = new ArrayList<String>();
	private ArrayList<String> adapterListFaces = new ArrayList<String>();
	/**
	 * Every inflated sticker in insertion order. A sticker's tag and its delete button's tag hold
	 * its index here, and deleting only hides a sticker without removing it, so stored indexes
	 * stay valid.
	 */
	ArrayList<View> mStickers;
	/**
	 * Parent of the stickers and text boxes, target of every drag, and the view whose drawing
	 * cache ApplyChanges saves.
	 */
	protected RelativeLayout mRLCurrentChanges;
	Button btnFlair;
	Button btnFood;
	Button btnFitness;
	Button btnFaces;
	LinearLayout llAddDraw;
	
	/**
	 * Filled from the intent extra in onCreate when present; the image shown is read from the
	 * working-image file instead.
	 */
	String mstrPicturePath;
	SelectedBrushView mBSVFinal;
	CustomCanvasView mCV;
	ColorPickerBarView mCPBV;
	private ActionBar actionBar;
	
	Button btnDraw;
	
	View mStickerSurfaceView;
	
	Button btnText;
	RelativeLayout rlAddText;
	TextInputEditText etAddText;
	FloatingActionButton fabAddText;
	/**
	 * Index into mUserAddedTexts of the text box the edit field controls, or -1 when none is
	 * selected; the fab shows the add icon for -1 and the check icon otherwise.
	 */
	int miActiveTextView = -1;
	/**
	 * Every text box in insertion order, indexed like mStickers: tags hold the position and
	 * deleted boxes stay in the list.
	 */
	ArrayList<View> mUserAddedTexts;
	ColorPickerBarView cpbvAddText;
	ImageView ivCustomizeImage;
	String workingImagePath;
	
	//Brush Stuff
	private OnBrushSizeChangedListener onBrushSizeChangedListener = new OnBrushSizeChangedListener() {
        @Override
        public void brushSizeChanged(float brushSize)
        {
        	// Keeps the brush preview and the drawing canvas at the same stroke width; onCreate
        	// also calls this directly to set the starting width.
        	mBSVFinal.setStrokeWidth(brushSize);
        	mCV.setPaintSize(brushSize);
        }
     };
     private OnEraseModeChangedListener onEraseModeChangedListener = new OnEraseModeChangedListener() {

		@Override
		public void EraseModeChanged(boolean InEraseMode) {
			// Registered on the brush preview in onCreate; switches the canvas between erasing and
			// normal painting.
			if (InEraseMode)
			{
				mCV.DoEraseMode();
			}
			else
			{
				mCV.FinishedErasing();
			}
		}
		 
	 };
    private OnBrushColorChangedListener onBrushColorChangedListener = new OnBrushColorChangedListener() {
        @Override
        public void brushColorChanged(int color)
        {
        	// Keeps preview and canvas on the same colour, as the size listener does for width.
        	mBSVFinal.setBrushColor(color);
        	mCV.setPaintColor(color);
        }
     };
    private OnBrushColorChangedListener cpbvAddText_OnBrushColorChangedListener = new OnBrushColorChangedListener() {
        @Override
        public void brushColorChanged(int color)
        {
        	// Only the selected text box is recoloured; with miActiveTextView at -1 the picked
        	// colour is dropped.
        	TextFillView mTV = GetActiveTextView();
        	if(mTV != null)
        	{
        		mTV.SetPaintColor(color);
        	}
        }
     };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Assigned before super.onCreate so the value is already set while the base class's
		// onCreate runs.
		activityName = "Customize Photo";
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_photo_customize);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setTitle("Customize Photo");
		
		// Read now but only consulted at the end of onCreate for the picture path.
		Bundle extras = getIntent().getExtras();
		
		//Set up stickers
        adapterListFlare.add("flair001");
        // Names must match drawable resource names, because GetStickerResourceID resolves them by
        // name at run time; a name with no drawable resolves to 0 and choosing it adds nothing.
        adapterListFlare.add("flair002");
        adapterListFlare.add("flair003");
        adapterListFlare.add("flair004");
        adapterListFlare.add("flair005");
        adapterListFlare.add("flair006");
        adapterListFlare.add("flair007");
        adapterListFlare.add("flair008");
        adapterListFlare.add("flair009");
        adapterListFlare.add("flair010");
        adapterListFlare.add("flair011");
        adapterListFlare.add("flair012");
        adapterListFlare.add("flair013");
        adapterListFlare.add("flair014");
        adapterListFlare.add("flair015");
        adapterListFlare.add("flair016");
        adapterListFlare.add("flair017");
        adapterListFlare.add("flair018");
        adapterListFlare.add("flair019");
        adapterListFlare.add("flair020");
        adapterListFlare.add("flair021");
        adapterListFlare.add("flair022");
        adapterListFlare.add("flair023");
        adapterListFlare.add("flair024");
        adapterListFlare.add("flair025");
        adapterListFlare.add("flair026");
        adapterListFlare.add("flair027");
        
        adapterListFood.add("food001");
        adapterListFood.add("food002");
        adapterListFood.add("food003");
        adapterListFood.add("food004");
        adapterListFood.add("food005");
        adapterListFood.add("food006");
        adapterListFood.add("food007");
        adapterListFood.add("food008");
        adapterListFood.add("food009");
        adapterListFood.add("food010");
        adapterListFood.add("food011");
        adapterListFood.add("food012");
        adapterListFood.add("food013");
        adapterListFood.add("food014");
        
        adapterListFitness.add("fitness001");
        adapterListFitness.add("fitness002");
        adapterListFitness.add("fitness003");
        adapterListFitness.add("fitness004");
        adapterListFitness.add("fitness005");
        adapterListFitness.add("fitness006");
        adapterListFitness.add("fitness007");
        adapterListFitness.add("fitness008");
        adapterListFitness.add("fitness009");
        adapterListFitness.add("fitness010");
        adapterListFitness.add("fitness011");
        adapterListFitness.add("fitness012");
        adapterListFitness.add("fitness013");
        adapterListFitness.add("fitness014");
        adapterListFitness.add("fitness015");
        adapterListFitness.add("fitness016");
        
        adapterListFaces.add("faces001"); 
        adapterListFaces.add("faces002");
        adapterListFaces.add("faces003");
        adapterListFaces.add("faces004");
        adapterListFaces.add("faces005");
        adapterListFaces.add("faces006");
        adapterListFaces.add("faces007");
        adapterListFaces.add("faces008");
        adapterListFaces.add("faces009");
        adapterListFaces.add("faces010");
        adapterListFaces.add("faces011");
        adapterListFaces.add("faces012");
        adapterListFaces.add("faces013");
        adapterListFaces.add("faces014");
        adapterListFaces.add("faces015");
        adapterListFaces.add("faces016");
        adapterListFaces.add("faces017");
        adapterListFaces.add("faces018");
        adapterListFaces.add("faces019");
        adapterListFaces.add("faces020");
        adapterListFaces.add("faces021");
        adapterListFaces.add("faces022");
        adapterListFaces.add("faces023");
        adapterListFaces.add("faces024");
        adapterListFaces.add("faces025");
        adapterListFaces.add("faces026");
        adapterListFaces.add("faces027");
        adapterListFaces.add("faces028");
        adapterListFaces.add("faces029");
        adapterListFaces.add("faces030");
        adapterListFaces.add("faces031");
        adapterListFaces.add("faces032");
        adapterListFaces.add("faces033");
        adapterListFaces.add("faces034");
        adapterListFaces.add("faces035");
        adapterListFaces.add("faces036");
		
		mRLCurrentChanges = (RelativeLayout) findViewById(R.id.working_bitmap_id);
		// Lets stickers and text boxes that have been rotated or enlarged draw past their own
		// bounds instead of being cut off.
		mRLCurrentChanges.setClipChildren(false);
		ivCustomizeImage = (ImageView) findViewById(R.id.ivCustomizeImage);
		// Every drag started by MyTouchListener or MyTouchListenerText lands here.
		mRLCurrentChanges.setOnDragListener(new MyDragListener());
		mStickers = new ArrayList<View>();
		// The four category buttons run the same toggle logic and differ only in the list they
		// load.
		btnFlair = (Button) findViewById(R.id.btnFlair);
		btnFlair.setOnClickListener(btnFlair_OnClickListener);
		btnFood = (Button) findViewById(R.id.btnFood);
		btnFood.setOnClickListener(btnFood_OnClickListener);
		btnFitness = (Button) findViewById(R.id.btnFitness);
		btnFitness.setOnClickListener(btnFitness_OnClickListener);
		btnFaces = (Button) findViewById(R.id.btnFaces);
		btnFaces.setOnClickListener(btnFaces_OnClickListener);
		
		rvAddStickerRecyclerView = (RecyclerView) this.findViewById(R.id.rvAddSticker);
		// Horizontal layout manager
		rvAddStickerRecyclerView.setHasFixedSize(true);
		
		// Horizontal strip, so a category's stickers scroll sideways.
		rvAddStickerLayoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
		rvAddStickerRecyclerView.setLayoutManager(rvAddStickerLayoutManager);
		
		//Set up drawing tools
		btnDraw = (Button) findViewById(R.id.btnDraw);
		btnDraw.setOnClickListener(btnDraw_OnClickListener);
		
		llAddDraw = (LinearLayout) findViewById(R.id.llAddDraw);
		
		// Brush size picker
		int brushSize = 5;
		// The size picker reports changes through onBrushSizeChangedListener, which updates
		// preview and canvas together.
		BrushSizeLinearLayout bslL = (BrushSizeLinearLayout) findViewById(R.id.bsLL);
		BrushSizeView brushSize1 = new BrushSizeView(this, brushSize,
				onBrushSizeChangedListener, bslL, PhotoCustomizeActivity.this);
		bslL.addView(brushSize1);
		
		mBSVFinal = (SelectedBrushView) findViewById(R.id.canvasBrushFinal);
		
		mCPBV = (ColorPickerBarView) findViewById(R.id.cpbvID);
		mCPBV.setListener(onBrushColorChangedListener);
		
		mCV = (CustomCanvasView) findViewById(R.id.custom_canvas_id);
		// Hidden until the draw button is first pressed; after that it stays visible and is only
		// enabled or disabled, so strokes remain on the image.
		mCV.setVisibility(View.GONE);
		
		//Set some defaults
		onBrushSizeChangedListener.brushSizeChanged(15);
		// Calling the listeners directly starts the preview and canvas at width 15 and black
		// before the user touches either picker.
		onBrushColorChangedListener.brushColorChanged(Color.BLACK);
		mBSVFinal.setListener(onEraseModeChangedListener);
		
		//Add text
		rlAddText = (RelativeLayout) findViewById(R.id.rlAddText);
		btnText = (Button) findViewById(R.id.btnText);
		btnText.setOnClickListener(btnText_OnClickListener);
		
		etAddText = (TextInputEditText) findViewById(R.id.etAddText);
		// Each edit to the field is copied into the selected text box, which is then refitted.
		etAddText.addTextChangedListener(inputTextWatcher);
		
		fabAddText = (FloatingActionButton) findViewById(R.id.fabAddText);
		fabAddText.setOnClickListener(fabAddText_OnClickListener);
		
		cpbvAddText = (ColorPickerBarView) findViewById(R.id.cpbvAddText);
		cpbvAddText.setListener(cpbvAddText_OnBrushColorChangedListener);
		
		mUserAddedTexts = new ArrayList<View>();
		
		//Assign picture path to MY variable
		if (extras != null) {
			// The key is optional; without it mstrPicturePath stays null.
			if(extras.containsKey("com.meldavel.androidtracker.imagepath"))
			{
				mstrPicturePath = extras.getString("com.meldavel.androidtracker.imagepath");
			}
		}
		
		try {
			// getFileStreamPath gives the path in the app's private files directory. Any
			// exception, including a missing file, is swallowed, leaving workingBitmap null and
			// the image view empty.
			File file = getActivity().getFileStreamPath("com.meldavel.androidtracker.workingimage");
			if (file != null)
			{
				workingImagePath = file.getAbsolutePath();
				if (workingImagePath != null && !workingImagePath.isEmpty())
				{
					// Opened by name in the same private directory; the finally closes the stream
					// even if decoding throws.
					FileInputStream fis = PhotoCustomizeActivity.this.getActivity().openFileInput("com.meldavel.androidtracker.workingimage");
					try {
						workingBitmap = BitmapFactory.decodeStream(fis);
					} finally {
						fis.close();
					}
					ivCustomizeImage.setImageBitmap(workingBitmap);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        
        // Detach the bitmap from the view before recycling it, since drawing a recycled bitmap
        // throws.
        ivCustomizeImage.setImageBitmap(null);
        if (workingBitmap != null && !workingBitmap.isRecycled())
        {
        	workingBitmap.recycle();
        	workingBitmap = null;
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.save_action_check, menu);
		// The menu resource also carries a delete action; it is hidden because this screen offers
		// no delete.
		MenuItem deleteItem = menu.findItem(R.id.action_delete);
		deleteItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_save) {
        	// ApplyChanges finishes the activity itself, so nothing else is needed here.
        	ApplyChanges();
        	return true;
        } else if (id == android.R.id.home) {
        	// Up navigation discards the edits: the working file is untouched and finish runs
        	// without setResult, so the caller receives the default RESULT_CANCELED.
        	ivCustomizeImage.setImageBitmap(null);
        	if (workingBitmap != null && !workingBitmap.isRecycled())
        	{
        		workingBitmap.recycle();
        		workingBitmap = null;
        	}
        	
        	PhotoCustomizeActivity.this.finish();
        	return true;
        }

        return super.onOptionsItemSelected(item);
	}
	
    @Override
    public void onBackPressed() {
    	// Close an open tool panel first, otherwise leave
    	if(rvAddStickerRecyclerView.getVisibility() == View.VISIBLE)
    	{
    		// Each press closes at most one panel, checked in the order stickers, draw, text; the
    		// activity is left only when none is open.
    		TransitionManager.beginDelayedTransition(rvAddStickerRecyclerView);
    		rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);
    	}
    	else if(llAddDraw.getVisibility() == View.VISIBLE)
    	{
    		TransitionManager.beginDelayedTransition(llAddDraw);
    		llAddDraw.setVisibility(View.INVISIBLE);
    		// Drawing input stops with the panel closed, but the canvas stays visible with its
    		// strokes.
    		mCV.setEnabled(false);
    	}
    	else if(rlAddText.getVisibility() == View.VISIBLE)
    	{
    		TransitionManager.beginDelayedTransition(rlAddText);
    		rlAddText.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
	
	private int GetStickerResourceID(String stickerImgName)
	{
		 // getIdentifier returns 0 when no drawable has that name, and the caller treats only id >
		 // 0 as found.
		 int id = getResources().getIdentifier(stickerImgName, "drawable", getPackageName());
		return id;
	}
	
	/*****************************************************************
	 * 
	 *  STICKER FUNCTIONS
	 *  
	 ****************************************************************/
	private void ClearStickerEditOptions()
	{
		// Hides the frame, delete and resize handles on every sticker, hidden ones included, so no
		// sticker looks selected. ApplyChanges relies on this so handles never reach the saved
		// image.
		if (mStickers == null || mStickers.isEmpty())
		{
			return;
		}
		
		for (int ii=0; ii<mStickers.size(); ii++)
		{
			View vv = null;
			vv = mStickers.get(ii).findViewById(R.id.flair_box_id);
			vv.setVisibility(View.INVISIBLE);
			vv = mStickers.get(ii).findViewById(R.id.delete_flair_id);
			vv.setVisibility(View.INVISIBLE);
			vv = mStickers.get(ii).findViewById(R.id.flair_resize_id);
			vv.setVisibility(View.INVISIBLE);
		}
	}
	public void ShowStickerEditOptions(View RelativeLayoutView)
	{
		View vv = null;
		// The view's tag is the index stored when the sticker was inflated; an index past the end
		// of mStickers is ignored.
		if ((Integer)RelativeLayoutView.getTag() < mStickers.size())
		{
			vv = mStickers.get((Integer)RelativeLayoutView.getTag()).findViewById(R.id.flair_box_id);
			vv.setVisibility(View.VISIBLE);
			vv = mStickers.get((Integer)RelativeLayoutView.getTag()).findViewById(R.id.delete_flair_id);
			vv.setVisibility(View.VISIBLE);
			vv = mStickers.get((Integer)RelativeLayoutView.getTag()).findViewById(R.id.flair_resize_id);
			vv.setVisibility(View.VISIBLE);
		}
	}
	
	
	/****************************************************************************************
     * Adapter OnClick functions
     * 
     ****************************************************************************************/
	private View.OnClickListener btnFlair_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           // Starting the transition before the visibility change animates the panel in or out.
           TransitionManager.beginDelayedTransition(rvAddStickerRecyclerView);
           // The strip's tag holds the last category button pressed. The strip opens or switches
           // category when hidden or showing another category, and the same button pressed again
           // closes it. Example: Flair open, press Food, tag is the Flair button so the food list
           // loads; press Food again and the strip hides.
           if(rvAddStickerRecyclerView.getVisibility() != View.VISIBLE ||
        		   rvAddStickerRecyclerView.getTag() != v)
           {
        	   //Turn off other add option layouts
        	   llAddDraw.setVisibility(View.INVISIBLE);
        	   rlAddText.setVisibility(View.INVISIBLE);
        	   
        	   //Turn off drawing input
        	   mCV.setEnabled(false);
        	   
        	   rvAddStickerRecyclerView.setVisibility(View.VISIBLE);
        	   // A fresh adapter each time, so the strip starts again at the first sticker.
        	   rvAddStickerAdapter = new StickerRecyclerAdapter(getActivity(), adapterListFlare, ChooseSticker_OnClickListener);
        	   rvAddStickerRecyclerView.setAdapter(rvAddStickerAdapter);
           }
           else
           {
        	   rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);	
           }
           // The tag is updated even when the strip closes, so the next press of this button
           // reopens it.
           rvAddStickerRecyclerView.setTag(v);
           
           // Any press clears the current selection of stickers and text boxes.
           ClearTextEditOptions();
           ClearStickerEditOptions();
        }
    };
    /**
     * Same toggle as btnFlair_OnClickListener, loading the food list.
     */
    private View.OnClickListener btnFood_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           TransitionManager.beginDelayedTransition(rvAddStickerRecyclerView);
           if(rvAddStickerRecyclerView.getVisibility() != View.VISIBLE ||
        		   rvAddStickerRecyclerView.getTag() != v)
           {
        	   //Turn off other add option layouts
        	   llAddDraw.setVisibility(View.INVISIBLE);
        	   rlAddText.setVisibility(View.INVISIBLE);
        	   
        	   //Turn off drawing input
        	   mCV.setEnabled(false);
        	   
        	   rvAddStickerRecyclerView.setVisibility(View.VISIBLE);
        	   rvAddStickerAdapter = new StickerRecyclerAdapter(getActivity(), adapterListFood, ChooseSticker_OnClickListener);
        	   rvAddStickerRecyclerView.setAdapter(rvAddStickerAdapter);
           }
           else
           {
        	   rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);	
           }
           rvAddStickerRecyclerView.setTag(v);
           
           ClearTextEditOptions();
           ClearStickerEditOptions();
		}
    };
    /**
     * Same toggle as btnFlair_OnClickListener, loading the fitness list.
     */
    private View.OnClickListener btnFitness_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           TransitionManager.beginDelayedTransition(rvAddStickerRecyclerView);
           if(rvAddStickerRecyclerView.getVisibility() != View.VISIBLE ||
        		   rvAddStickerRecyclerView.getTag() != v)
           {
        	   //Turn off other add option layouts
        	   llAddDraw.setVisibility(View.INVISIBLE);
        	   rlAddText.setVisibility(View.INVISIBLE);
        	   
        	   //Turn off drawing input
        	   mCV.setEnabled(false);
        	   
        	   rvAddStickerRecyclerView.setVisibility(View.VISIBLE);
        	   rvAddStickerAdapter = new StickerRecyclerAdapter(getActivity(), adapterListFitness, ChooseSticker_OnClickListener);
        	   rvAddStickerRecyclerView.setAdapter(rvAddStickerAdapter);
           }
           else
           {
        	   rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);	
           }
           rvAddStickerRecyclerView.setTag(v);
           
           ClearTextEditOptions();
           ClearStickerEditOptions();
		}
    };
    /**
     * Same toggle as btnFlair_OnClickListener, loading the faces list.
     */
    private View.OnClickListener btnFaces_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           TransitionManager.beginDelayedTransition(rvAddStickerRecyclerView);
           if(rvAddStickerRecyclerView.getVisibility() != View.VISIBLE ||
        		   rvAddStickerRecyclerView.getTag() != v)
           {
        	   //Turn off other add option layouts
        	   llAddDraw.setVisibility(View.INVISIBLE);
        	   rlAddText.setVisibility(View.INVISIBLE);
        	   
        	   //Turn off drawing input
        	   mCV.setEnabled(false);
        	   
        	   rvAddStickerRecyclerView.setVisibility(View.VISIBLE);
        	   rvAddStickerAdapter = new StickerRecyclerAdapter(getActivity(), adapterListFaces, ChooseSticker_OnClickListener);
        	   rvAddStickerRecyclerView.setAdapter(rvAddStickerAdapter);
           }
           else
           {
        	   rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);	
           }
           rvAddStickerRecyclerView.setTag(v);
           
           ClearTextEditOptions();
           ClearStickerEditOptions();
		}
    };
    
    private View.OnClickListener btnDraw_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           
           // Opening shows and enables the canvas; closing only disables it, so existing strokes
           // stay visible.
           TransitionManager.beginDelayedTransition(llAddDraw);
           if(llAddDraw.getVisibility() != View.VISIBLE)
           {
        	   mCV.setVisibility(View.VISIBLE);
        	   mCV.setEnabled(true);
        	   
        	   //Turn off other add option layouts
        	   rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);
        	   rlAddText.setVisibility(View.INVISIBLE);
        	   
        	   //Show draw options
        	   llAddDraw.setVisibility(View.VISIBLE);
           }
           else
           {
        	   llAddDraw.setVisibility(View.INVISIBLE);	
        	   mCV.setEnabled(false);
           }
           
           ClearTextEditOptions();
           ClearStickerEditOptions();
		}
    };
    
    private View.OnClickListener btnText_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           
           TransitionManager.beginDelayedTransition(rlAddText);
           // Opening resets to the new-text state: no selected box, an empty field and the add
           // icon, so typing does not alter an existing box.
           if(rlAddText.getVisibility() != View.VISIBLE)
           {
        	   //Turn drawing off
        	   mCV.setEnabled(false);
        	   
        	   //Turn off other add option layouts
        	   rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);
        	   llAddDraw.setVisibility(View.INVISIBLE);
        	   
        	   //Show text options
        	   rlAddText.setVisibility(View.VISIBLE);
        	   miActiveTextView = -1;
        	   etAddText.setText("");
        	   fabAddText.setImageResource(R.drawable.ic_add_white_24dp);
           }
           else
           {
        	   rlAddText.setVisibility(View.INVISIBLE);
           }
           
           ClearTextEditOptions();
           ClearStickerEditOptions();
		}
    };
    private View.OnClickListener fabAddText_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Two states: with no selected box, the press creates one from the field text and
        	// switches the icon to check; with a box selected, the check simply deselects it,
        	// since the watcher has already applied the text.
        	if (miActiveTextView == -1)
        	{
        		// ShowNewTextBox makes the new box active and shows the keyboard; the hideKeyboard
        		// call that follows hides it again when a view has focus.
        		ShowNewTextBox(null);
        		fabAddText.setImageResource(R.drawable.ic_check_white_24dp);
        		hideKeyboard();
        	}
        	else
        	{
        		//Clear the last edit
        		ClearTextEditOptions();
        		miActiveTextView = -1;
          	   	etAddText.setText("");
          	   	hideKeyboard();
        		fabAddText.setImageResource(R.drawable.ic_add_white_24dp);
        	}
		}
    };
    
    private View.OnClickListener ChooseSticker_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Called from sticker strip items; the clicked item's tag holds the drawable name.
			LayoutInflater inflater1 = (LayoutInflater) PhotoCustomizeActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The list only grows, so its size is the next free index and matches the position the
			// view will get in mStickers.
			int iNextPosition = mStickers.size();

			View todoV1 = null;

			// Inflated against the container for its layout params but not attached; it is added
			// only once the drawable resolves.
			todoV1 = inflater1.inflate(R.layout.sticker_box, mRLCurrentChanges, false);

			todoV1.setTag(iNextPosition);
			RelativeLayout rl1 = (RelativeLayout)todoV1.findViewById(R.id.flair_container_id);
			ImageView v1 = (ImageView)todoV1.findViewById(R.id.flair_image_id);
			ImageView deleteButton = (ImageView)todoV1.findViewById(R.id.delete_flair_id);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					DeleteSticker(clickedView);
				}
			});
			// The delete button carries the same index so DeleteSticker can find the sticker.
			deleteButton.setTag(iNextPosition);
			
			ImageView resizeButton = (ImageView)todoV1.findViewById(R.id.flair_resize_id);
			Activity activity = PhotoCustomizeActivity.this.getActivity();
			// The handle resizes and rotates the inner container, not the outer view that is
			// dragged.
			resizeButton.setOnTouchListener(new MyTouchResizeListener4(rl1, activity));

			String sImageName = v.getTag().toString();
			int id = GetStickerResourceID(sImageName);
			// An unresolved name adds nothing and leaves mStickers unchanged, so the index is
			// reused by the next sticker.
			if(id > 0)
			{
				MyTouchListener mt1 = new MyTouchListener();
				// Touching the sticker selects it and starts a drag.
				todoV1.setOnTouchListener(mt1);

				v1.setImageDrawable(ContextCompat.getDrawable(getActivity(), id));
				ClearStickerEditOptions();
				ClearTextEditOptions();
				miActiveTextView = -1;

				// View and list entry are added together so the tag always equals the list
				// position.
				mRLCurrentChanges.addView(todoV1);
				mStickers.add(todoV1);
			}
		}
	};
	
	public void DeleteSticker(View RelativeLayoutView)
	{
		// Hides the inner container with GONE rather than removing the sticker, so other stickers
		// keep their indexes; a GONE view is not drawn, so it is also left out of the saved image.
		if ((Integer)RelativeLayoutView.getTag() < mStickers.size())
		{
			View vv = mStickers.get((Integer)RelativeLayoutView.getTag()).findViewById(R.id.flair_container_id);
			vv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resize-and-rotate handle for one sticker. On down it records the touch and estimates the
	 * container's centre; on each move it makes the container a square whose half diagonal reaches
	 * the finger, and rotates it by the angle swept around that centre since the down event.
	 */
	private final class MyTouchResizeListener4 implements View.OnTouchListener {
	    private static final double PI = 3.14159265359;
	    private RelativeLayout.LayoutParams imgLP;
	    
	    private RelativeLayout.LayoutParams pushBtnLP;

	    Point pushPoint;
	    Point mPointContainerViewCenter;

	    double lastComAngle;
	    int lastImgAngle;
	    int lastImgLeft;
	    int lastImgTop;
	    int lastImgWidth;
	    int lastImgHeight;
	     
	    int lastPushBtnLeft;
	    int lastPushBtnTop;
	    
	    int pushImgWidth;
	    int pushImgHeight;
	 
	    float lastX = -1;
	    float lastY = -1;
	    View mContainerView;
	    Activity mActivity;
	    /**
	     * Smallest side in pixels: 75dp converted with the display density, e.g. 150 px at density
	     * 2.0.
	     */
	    int miMinimumSize;
	 
	    public MyTouchResizeListener4(View containerView, Activity activity1) {
	        mContainerView = containerView;
	        mActivity = activity1;
	        miMinimumSize = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 75,
                PhotoCustomizeActivity.this.getResources().getDisplayMetrics()));
	    }
	 
	    /**
	     * Uses raw screen coordinates so points stay comparable while the handle itself moves and
	     * rotates with the container.
	     */
	    private Point getPushPoint(RelativeLayout.LayoutParams lp, MotionEvent event) {
	        int x1= (int) event.getRawX();
	        int y1= (int) event.getRawY();
	        return new Point(x1, y1);
	    }
	 
	    private float getDistance(Point p1, Point p2) {
	        // Euclidean distance truncated to hundredths: (0,0) to (3,4) gives 5.0 and (0,0) to
	        // (1,1) gives 1.41.
	        return (int) (100 * Math.sqrt((float) ((p1.x - p2.x)
	                * (p1.x - p2.x) + (p1.y - p2.y)
	                * (p1.y - p2.y)))) / 100f;
	    }
	 
	    @SuppressLint("DrawAllocation")
		@Override
	    public boolean onTouch(View v, MotionEvent event) {
	 
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	// These layout params objects are mutated in place on every move and pushed back
	        	// with setLayoutParams.
	        	pushBtnLP = (RelativeLayout.LayoutParams) v.getLayoutParams();
	        	imgLP = (RelativeLayout.LayoutParams) mContainerView.getLayoutParams();
	        	
	            pushPoint = getPushPoint(pushBtnLP, event);
	 
	            lastImgWidth = imgLP.width;
	            lastImgHeight = imgLP.height;
	            lastImgLeft = imgLP.leftMargin;
	            lastImgTop = imgLP.topMargin;
	            lastImgAngle = (int) mContainerView.getRotation();
	            
	            lastPushBtnLeft = pushBtnLP.leftMargin;
	            lastPushBtnTop = pushBtnLP.topMargin;
	            
	            pushImgWidth = pushBtnLP.width;
	            pushImgHeight = pushBtnLP.height;

	            lastX = event.getRawX();
	            lastY = event.getRawY();

	            // The center of the container view, found by stepping back from the touch point along the rotated half diagonal
	            double dAngleRad = Math.toRadians(lastImgAngle);
	            // Treats the touch as the container's bottom-right corner and subtracts the
	            // rotated half-size vector. Example: 200x200 container at 0 degrees touched at
	            // (500,700) gives a centre of (400,600).
	            int centerX = (int) (lastX - (mContainerView.getWidth() / 2 * Math.cos(dAngleRad)
	                    - mContainerView.getHeight() / 2 * Math.sin(dAngleRad)));
	            int centerY = (int) (lastY - (mContainerView.getHeight() / 2 * Math.cos(dAngleRad)
	                    + mContainerView.getWidth() / 2 * Math.sin(dAngleRad)));
	            mPointContainerViewCenter = new Point(centerX, centerY);
	 
	            return true;
	        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	 
	        	float currentX = event.getRawX();
	            float currentY = event.getRawY();

	            // If there were no significant movement not do anything
	            if (lastX != -1 && Math.abs(currentX - lastX) < 5 && Math.abs(currentY - lastY) < 5) {
	                return false;
	            }
	 
	            lastX = currentX;
	            lastY = currentY;
	            
	            Point p1 = mPointContainerViewCenter;
	            Point p2 = pushPoint;
	            Point p3 = getPushPoint(pushBtnLP, event);

	            // a is the Dst between p1 and p2 ;b is the Dst between p1 and p3;
	            float a = getDistance(p1, p2);
	            float b = getDistance(p1, p3);

	            // Square sticker whose half diagonal is b
	            double dHalfSquare = b * b / 2.0f;
	            // A square whose half diagonal is b has side b times the square root of 2: b = 100
	            // gives dHalfSquare 5000 and side 141, raised to miMinimumSize if smaller.
	            int newWidth = (int)(2*Math.sqrt(dHalfSquare));
	            if (newWidth < miMinimumSize)
	            {
	            	newWidth = miMinimumSize;
	            }
	            // Same formula as the width, so the sticker stays square.
	            int newHeight = (int)(2*Math.sqrt(dHalfSquare));
	            if (newHeight < miMinimumSize)
	            {
	            	newHeight = miMinimumSize;
	            }
	            imgLP.width = newWidth;
	            imgLP.height = newHeight;
	        	mContainerView.setLayoutParams(imgLP);

	            // For calculate the Degree which Rotate .
	            float cos = ((p2.x - p1.x) * (p3.x - p1.x) + (p2.y - p1.y) * (p3.y - p1.y)) / (a * b);

	            // Dot product over the two lengths gives the cosine of the angle between
	            // centre-to-start and centre-to-finger, so acos yields 0 to 180. A zero length, or
	            // rounding past 1, gives NaN, and then the previous half turn is kept.
	            double addedAngle = Math.acos(cos) * 180 / PI;
	            if (Double.isNaN(addedAngle))
	            {
	            	// acos out of range: keep the previous half turn
	            	if (lastComAngle >= 90f && lastComAngle <= 270f)
	            	{
	            		addedAngle = 180;
	            	}
	            	else
	            	{
	            		addedAngle = 0;
	            	}
	            }
	            else if((p3.y - p1.y) * (p2.x - p1.x) < (p2.y - p1.y) * (p3.x - p1.x) )
	            {
	            	// The cross product sign picks the side; on screen, with y pointing down, the
	            	// result is the clockwise sweep. Example: centre (0,0), start (100,0): finger
	            	// at (0,100) keeps 90, while finger at (0,-100) becomes 270.
	            	addedAngle = 360 - addedAngle;
	            }
	            // Remembered so a later NaN step can fall back to the same half turn.
	            lastComAngle = addedAngle;

	            // Added to the angle captured at down, not to the previous move, so the rotation
	            // follows the finger without drift.
	            float fNewAngle = (float)(lastImgAngle + addedAngle)%360;
	            mContainerView.setRotation(fNewAngle);
	            
	            return true;
	        }
	        return false;
	    }
	}
    
    /**
     * Touching a text box selects it, loads its text into the edit field, closes the draw panel
     * and starts a drag with the view as local state.
     */
    private final class MyTouchListenerText implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

				ClearTextEditOptions();
				ClearStickerEditOptions();
				
				 //Turn off drawing input
				if(llAddDraw.getVisibility() == View.VISIBLE)
				{
					llAddDraw.setVisibility(View.INVISIBLE);
					mCV.setEnabled(false);
				}
				ShowTextEditOptions(v);
				
				hideKeyboard();

				// The clip data is empty; MyDragListener uses the local state view instead.
				ClipData data = ClipData.newPlainText("", "");

				View.DragShadowBuilder shadowBuilder = null;

				// Bounding box of the rotated, scaled view
				double rounded_rad = Math.toRadians(v.getRotation());
				// The shadow box bounds the rotated, scaled view: a 100x50 box at 90 degrees gives
				// width 0 + 50 = 50 and height 100 + 0 = 100.
				int nVw = (int)(v.getWidth() * v.getScaleX());
				int nVh = (int)(v.getHeight() * v.getScaleY());
				double wSin = Math.abs(Math.sin(rounded_rad) * nVw);
				double wCos = Math.abs(Math.cos(rounded_rad)  * nVw);
				double hSin = Math.abs(Math.sin(rounded_rad)  * nVh);
				double hCos = Math.abs(Math.cos(rounded_rad)  * nVh);

				final int width = (int)(hSin + wCos);
				final int height = (int)(wSin + hCos);

				shadowBuilder = new View.DragShadowBuilder(v) {
					@Override
					public void onDrawShadow(Canvas canvas) {
						// Scales and rotates about the box centre, then centres the unrotated view
						// in it, so the shadow looks like the view on screen.
						canvas.scale(v.getScaleX(), v.getScaleY(), width/2, height/2);
						canvas.rotate(v.getRotation(), width/2, height/2);
						canvas.translate((width - v.getWidth())/2, (height - v.getHeight())/2);
						super.onDrawShadow(canvas);
					}

					@Override
					public void onProvideShadowMetrics(Point outShadowSize,
							Point outShadowTouchPoint) {
						outShadowSize.set(width, height);
						// The finger sits at the shadow's centre, matching the drop code that
						// centres the view on the drop point.
						outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
					}
				};

				// startDragAndDrop exists from API 24 (N); older versions use startDrag with the
				// same arguments.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					v.startDragAndDrop(data, shadowBuilder, v, 0);
				} else {
					v.startDrag(data, shadowBuilder, v, 0);
				}
				// The original hides during the drag; MyDragListener shows it again on drop or
				// when the drag ends.
				v.setVisibility(View.INVISIBLE);
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Text counterpart of MyTouchResizeListener4. It keeps the measured text's width/height ratio
	 * instead of a square, caps the width at 90% of the container width, adds the text view's
	 * margins to the container size, and refits the font after each move.
	 */
	private final class MyTouchResizeListener4Text implements View.OnTouchListener {
	    private static final double PI = 3.14159265359;
	    private RelativeLayout.LayoutParams imgLP;
	    
	    private RelativeLayout.LayoutParams pushBtnLP;

	    Point pushPoint;
	    Point mPointContainerViewCenter;

	    double lastComAngle;
	    int lastImgAngle;
	    int lastImgLeft;
	    int lastImgTop;
	    int lastImgWidth;
	    int lastImgHeight;
	    double dLastImageWidthHeightRatio;
	     
	    int lastPushBtnLeft;
	    int lastPushBtnTop;
	    
	    int pushImgWidth;
	    int pushImgHeight;
	 
	    float lastX = -1;
	    float lastY = -1;
	    View mContainerView;
	    Activity mActivity;
	    TextFillView mTV;
	    float fTVTopMargin;
	    float fTVBottomMargin;
	    float fTVLeftMargin;
	    float fTVRightMargin;
	 
	    public MyTouchResizeListener4Text(View containerView, Activity activity1, TextFillView tv) {
	        mContainerView = containerView;
	        mActivity = activity1;
	        mTV = tv; 
	        
	        // Margins are read once here and reused for every resize of this box.
	        ViewGroup.MarginLayoutParams vglp = (ViewGroup.MarginLayoutParams)tv.getLayoutParams();
	        fTVTopMargin = vglp.topMargin;
	        fTVBottomMargin = vglp.bottomMargin;
	        fTVLeftMargin = vglp.leftMargin;
	        fTVRightMargin = vglp.rightMargin;
	    }
	 
	    private Point getPushPoint(RelativeLayout.LayoutParams lp, MotionEvent event) {
	        int x1= (int) event.getRawX();
	        int y1= (int) event.getRawY();
	        return new Point(x1, y1);
	    }
	 
	    private float getDistance(Point p1, Point p2) {
	        return (int) (100 * Math.sqrt((float) ((p1.x - p2.x)
	                * (p1.x - p2.x) + (p1.y - p2.y)
	                * (p1.y - p2.y)))) / 100f;
	    }
	 
	    @SuppressLint("DrawAllocation")
		@Override
	    public boolean onTouch(View v, MotionEvent event) {
	 
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	pushBtnLP = (RelativeLayout.LayoutParams) v.getLayoutParams();
	        	imgLP = (RelativeLayout.LayoutParams) mContainerView.getLayoutParams();
	        	
	            pushPoint = getPushPoint(pushBtnLP, event);
	            
	            // The ratio comes from the text at its current font size, wrapped at the container
	            // width.
	            TextDimensions td = GetNewTextDimensions(mTV.getText().toString(), mTV.getPaint(), getScreenSize());
	            lastImgWidth = (int) td.getWidth();
	            lastImgHeight = (int) td.getHeight();
	            dLastImageWidthHeightRatio = td.getWidth()/td.getHeight();
	            
	            lastImgLeft = imgLP.leftMargin;
	            lastImgTop = imgLP.topMargin;
	            lastImgAngle = (int) mContainerView.getRotation();
	            
	            lastPushBtnLeft = pushBtnLP.leftMargin;
	            lastPushBtnTop = pushBtnLP.topMargin;
	            
	            pushImgWidth = pushBtnLP.width;
	            pushImgHeight = pushBtnLP.height;

	            lastX = event.getRawX();
	            lastY = event.getRawY();

	            int[] location = new int[2];
	            mContainerView.getLocationOnScreen(location);

	            // The center of the container view, found by stepping back from the touch point along the rotated half diagonal
	            double dAngleRad = Math.toRadians(lastImgAngle);
	            // Same centre estimate as the sticker handle: touch position minus the rotated
	            // half-size vector.
	            int centerX = (int) (lastX - (mContainerView.getWidth() / 2 * Math.cos(dAngleRad)
	                    - mContainerView.getHeight() / 2 * Math.sin(dAngleRad)));
	            int centerY = (int) (lastY - (mContainerView.getHeight() / 2 * Math.cos(dAngleRad)
	                    + mContainerView.getWidth() / 2 * Math.sin(dAngleRad)));
	            mPointContainerViewCenter = new Point(centerX, centerY);
	 
	            return true;
	        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	 
	        	float currentX = event.getRawX();
	            float currentY = event.getRawY();

	            // If there were no significant movement not do anything
	            if (lastX != -1 && Math.abs(currentX - lastX) < 5 && Math.abs(currentY - lastY) < 5) {
	                return false;
	            }
	 
	            lastX = currentX;
	            lastY = currentY;
	            
	            Point p1 = mPointContainerViewCenter;
	            Point p2 = pushPoint;
	            Point p3 = getPushPoint(pushBtnLP, event);

	            // a is the Dst between p1 and p2 ;b is the Dst between p1 and p3;
	            float a = getDistance(p1, p2);
	            float b = getDistance(p1, p3);

	            // b is the half diagonal of a box that keeps the text's width/height ratio
	            double dSquareSide = b * b / (1.0 /(dLastImageWidthHeightRatio*dLastImageWidthHeightRatio) + 1.0);
	            // From (w/2)^2 + (h/2)^2 = b^2 with h = w/r. Example: r = 2, b = 100 gives 10000 /
	            // 1.25 = 8000, width 178 and height 89.
	            int newWidth = (int)(2*Math.sqrt(dSquareSide));
	            
	            // Width is limited to 90% of the container width, e.g. 900 px in a 1000 px
	            // container.
	            if (newWidth > (int) (0.90* getScreenSize()))
	            {
	            	newWidth = (int) (0.90* getScreenSize());
	            }
	            
	            // Height follows from the ratio, so capping the width also shrinks the height.
	            int newHeight = (int)(newWidth/dLastImageWidthHeightRatio);
	            
	            //Set container size
		        imgLP.width = (int)fTVLeftMargin + newWidth + (int)fTVRightMargin;
		        // Container size is the text area plus the text view's margins, so the text still
		        // fits inside its frame.
		        imgLP.height = (int)fTVTopMargin + newHeight + (int)fTVBottomMargin;
	        	mContainerView.setLayoutParams(imgLP);
	 
	            // For calculate the Degree which Rotate .
	            float cos = ((p2.x - p1.x) * (p3.x - p1.x) + (p2.y - p1.y) * (p3.y - p1.y)) / (a * b);

	            //addedAngle is the angle change as the push button (or finger) is moved around
	            double addedAngle = 0;
	            // Same angle rule as the sticker handle: acos of the cosine, NaN fallback to the
	            // last half turn, and the cross product choosing the clockwise sweep.
	            addedAngle = (Math.acos(cos) * 180 / PI);
	            
	            if (Double.isNaN(addedAngle))
	            {
	            	// acos out of range: keep the previous half turn
	            	if (lastComAngle >= 90f && lastComAngle <= 270f)
	            	{
	            		addedAngle = 180;
	            	}
	            	else
	            	{
	            		addedAngle = 0;
	            	}
	            }
	            else
	            {
	            	if((p3.y - p1.y) * (p2.x - p1.x) < (p2.y - p1.y) * (p3.x - p1.x) )
		            {
		            	addedAngle = 360 - addedAngle;
		            }
	            }
	            
	            lastComAngle = addedAngle; 
	            
	            float fNewAngle = (float)(lastImgAngle + addedAngle)%360;
	            mContainerView.setRotation(fNewAngle);
	 
	            // Margins are passed as zero because newWidth and newHeight already exclude them.
	            FitFontSizeToWidth3(mTV, newWidth, newHeight, 0, 0, 0, 0);
	            	            
	            return true;
	        }
	        return false;
	    }
	}

	/*****************************************************************
	 * 
	 *  TEXT FUNCTIONS
	 *  
	 ****************************************************************/
	
	TextWatcher inputTextWatcher = new TextWatcher(){
		   @Override
		   public void afterTextChanged(Editable s) 
		   {
			   // With no selected box, edits stay in the field only.
			   TextFillView tv = GetActiveTextView();
			   if (tv != null)
			   {
				   //Determine old height
				   int constraintWidth = getScreenSize();
				   // The current text's height is measured before it is replaced, so
				   // FitTextToTextView can use it as the height limit when the new text is too
				   // wide.
				   TextDimensions oldTD = GetNewTextDimensions(tv.getText().toString(), tv.getPaint(), constraintWidth);
				   int newLineHeight = (int)oldTD.getHeight();
				   
				   //Set new text and trim
				   tv.setText(s.toString().trim());
				   
				   // The box now holds the trimmed field text, so leading and trailing spaces
				   // never reach it.
				   FitTextToTextView(tv, newLineHeight, constraintWidth);
			   }
		   }		 
		   @Override
		   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		   }
		   @Override
		   public void onTextChanged(CharSequence s, int start, int before, int count) {
		   }
		};
	private void FitTextToTextView(TextFillView tv, int oldLineHeight, int constraintWidth)
	{
		// Text narrower than 90% of the constraint resizes the container at the same font size;
		// wider text keeps the box width and shrinks the font. Example with a 1000 px container:
		// 850 px resizes the container, 950 px refits the font. Empty text measures 0 and changes
		// nothing.
		if (tv != null)
		{
		 	  //Determine height and width
		 	  TextDimensions newTD = GetNewTextDimensions(tv.getText().toString(), tv.getPaint(), constraintWidth);
		 	  int iNewTextWidth = (int)newTD.getWidth();
		 	  int iNewTextHeight = (int)newTD.getHeight();
		 	  
		 	  ViewGroup.MarginLayoutParams vglp =(ViewGroup.MarginLayoutParams)tv.getLayoutParams();
		 	  
		 	  if (iNewTextWidth > 0 && iNewTextHeight > 0)  
		 	  {
			 	  if ( iNewTextWidth < (int)(0.90 * constraintWidth))
			 	  {
			 		  // Uses the same index as GetActiveTextView, so this is the container of the
			 		  // box being edited.
			 		  RelativeLayout vRL = GetActiveRelativeLayout();
			 		  RelativeLayout.LayoutParams rlLP = (RelativeLayout.LayoutParams) vRL.getLayoutParams();
			 		  
			 		  rlLP.width = iNewTextWidth + vglp.leftMargin + vglp.rightMargin;
			 		  rlLP.height = iNewTextHeight + vglp.topMargin + vglp.bottomMargin;
			 		  vRL.setLayoutParams(rlLP);
			 	  }
			 	  else
			 	  {
			 		 FitFontSizeToWidth3(tv, tv.getWidth(), oldLineHeight, 0,0,0,0); 
			 	  }
		 	  }
		}
	}
	
	/**
	 * Measures text as it would wrap at iWidth, centred and with no extra line spacing. The width
	 * is the widest line, not iWidth, e.g. "Hi\nthere" gives the width of "there".
	 */
	public TextDimensions GetNewTextDimensions(String newText, TextPaint paint, int iWidth)
	{
		TextDimensions td = new TextDimensions();
		StaticLayout mTextLayout = new StaticLayout(newText, paint, iWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);

		// Width of the widest line and height of the whole layout
		float elementWidth = 0;
		int _maxLines = mTextLayout.getLineCount();
		for (int i = 0; i < _maxLines; i++)
		{
		    if (mTextLayout.getLineWidth(i) > elementWidth)
		    {
		        elementWidth = mTextLayout.getLineWidth(i); 
		    }
		}
		
		td.setHeight(mTextLayout.getHeight());
		td.setWidth(elementWidth);
		
		return td;
	}
	
	private int getScreenSize()
	{
		// Width of the edit container in pixels, not the screen; View.getWidth is 0 until the
		// first layout pass.
		int iWidth = mRLCurrentChanges.getWidth();
		return iWidth;
	}
	
	public void ShowNewTextBox(View RLView)
    {
    	LayoutInflater inflater1 = (LayoutInflater) PhotoCustomizeActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Next free index, kept equal to the box's position in mUserAddedTexts because entries are
		// never removed.
		int iNewPosition = mUserAddedTexts.size();

		View todoV1 = null;

		todoV1 = inflater1.inflate(R.layout.user_added_text_box, mRLCurrentChanges, false);
		todoV1.setTag(iNewPosition);
		// Made active before the field's text is set below, so the watcher that fires then targets
		// this new box.
		miActiveTextView = iNewPosition;
		RelativeLayout rlNewText = (RelativeLayout)todoV1.findViewById(R.id.text_container_id);
		TextFillView tv = (TextFillView)todoV1.findViewById(R.id.text_text_id);
		ImageView deleteButton = (ImageView)todoV1.findViewById(R.id.text_delete_id);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				DeleteUserAddedText(clickedView);
			}
		});
		deleteButton.setTag(iNewPosition);
		
		ImageView resizeButton = (ImageView)todoV1.findViewById(R.id.text_resize_id);
		// The handle resizes the inner container and refits this box's text view.
		resizeButton.setOnTouchListener(new MyTouchResizeListener4Text(rlNewText, PhotoCustomizeActivity.this, tv));

		MyTouchListenerText mlt = new MyTouchListenerText();
		todoV1.setOnTouchListener(mlt);

		String sAddText = etAddText.getText().toString();
		// An empty field falls back to the placeholder "Text".
		if (sAddText.isEmpty())
		{
			sAddText = "Text";
		}
		
		tv.setText(sAddText);
		ClearTextEditOptions();
		ClearStickerEditOptions();
		mRLCurrentChanges.addView(todoV1);
		mUserAddedTexts.add(todoV1);
		
		etAddText.requestFocus();
		// Setting the field fires inputTextWatcher, which writes the trimmed text into this box
		// and fits it; the sizing below then sets the container explicitly.
		etAddText.setText(sAddText);
		// Cursor at the end so typing appends.
		etAddText.setSelection(etAddText.getText().length());
		
		//Size the container to fit the new text
		int constraintWidth = getScreenSize();
		// Container sized to the measured text plus the text view's margins at the current font
		// size.
		TextDimensions newTD1 = GetNewTextDimensions(tv.getText().toString(), tv.getPaint(), constraintWidth);
		int iNewTextWidth1 = (int)newTD1.getWidth();
		float fNewTextHeight1 = newTD1.getHeight();
		ViewGroup.MarginLayoutParams tvGVlgp =(ViewGroup.MarginLayoutParams)tv.getLayoutParams();
		RelativeLayout vRL1 = GetActiveRelativeLayout();
  		RelativeLayout.LayoutParams rlLP1 = (RelativeLayout.LayoutParams) vRL1.getLayoutParams();
  		rlLP1.width = iNewTextWidth1 + tvGVlgp.leftMargin + tvGVlgp.rightMargin;
  		rlLP1.height = (int)fNewTextHeight1 + tvGVlgp.topMargin + tvGVlgp.bottomMargin;
  		vRL1.setLayoutParams(rlLP1);
		
		// showKeyboard needs a focused view; the edit field was given focus above.
		showKeyboard();
    }
    
    public void DeleteUserAddedText(View RelativeLayoutView)
	{
		// Like DeleteSticker, hides the container and keeps the list entry so indexes stay valid.
		// It also resets the edit state to new-text mode, whichever box was selected.
		if ((Integer)RelativeLayoutView.getTag() < mUserAddedTexts.size())
		{
			View vv = mUserAddedTexts.get((Integer)RelativeLayoutView.getTag()).findViewById(R.id.text_container_id);
			vv.setVisibility(View.GONE);
			
			//Clear out current activeText
			hideKeyboard();
			miActiveTextView = -1;
			etAddText.setText("");
			fabAddText.setImageResource(R.drawable.ic_add_white_24dp);
		}
	}
    
    private void ClearTextEditOptions()
	{
		// Hides frame, delete and resize handles on every text box; ApplyChanges relies on this
		// before capturing.
		if (mUserAddedTexts == null || mUserAddedTexts.isEmpty())
		{
			return;
		}
		
		for (int ii=0; ii<mUserAddedTexts.size(); ii++)
		{
			View vv = null;
			vv = mUserAddedTexts.get(ii).findViewById(R.id.text_box_id);
			vv.setVisibility(View.INVISIBLE);
			vv = mUserAddedTexts.get(ii).findViewById(R.id.text_delete_id);
			vv.setVisibility(View.INVISIBLE);
			vv = mUserAddedTexts.get(ii).findViewById(R.id.text_resize_id);
			vv.setVisibility(View.INVISIBLE);
		}
	}
	public void ShowTextEditOptions(View TextView1)
	{
		View vv = null;
		// The tag is the box's index; out-of-range tags are ignored.
		if ((Integer)TextView1.getTag() < mUserAddedTexts.size())
		{
			vv = mUserAddedTexts.get((Integer)TextView1.getTag()).findViewById(R.id.text_box_id);
			vv.setVisibility(View.VISIBLE);
			vv = mUserAddedTexts.get((Integer)TextView1.getTag()).findViewById(R.id.text_delete_id);
			vv.setVisibility(View.VISIBLE);
			vv = mUserAddedTexts.get((Integer)TextView1.getTag()).findViewById(R.id.text_resize_id);
			vv.setVisibility(View.VISIBLE);
			
			// Updated before the field is set below, so the watcher writes into this box and not
			// the previously selected one.
			miActiveTextView = (Integer)TextView1.getTag();
			
			//Set active text area to current view
			TextView lastTextCopy = (TextView) mUserAddedTexts.get((Integer)TextView1.getTag()).findViewById(R.id.text_text_id);
			if (etAddText!= null)
			{
				// Setting the field fires the watcher, which writes the same trimmed text back
				// into this box and refits it.
				etAddText.setText(lastTextCopy.getText().toString().trim());
				etAddText.setSelection(lastTextCopy.getText().toString().trim().length());
			}
			fabAddText.setImageResource(R.drawable.ic_check_white_24dp);
			
			TransitionManager.beginDelayedTransition(rlAddText);
	        // Opens the text panel only if closed, closing the sticker and draw panels as the text
	        // button does.
	        if(rlAddText.getVisibility() != View.VISIBLE)
	        {
	     	   //Turn drawing off
	     	   mCV.setEnabled(false);
	     	   
	     	   //Turn off other add option layouts
	     	   rvAddStickerRecyclerView.setVisibility(View.INVISIBLE);
	     	   llAddDraw.setVisibility(View.INVISIBLE);
	     	   
	     	   //Show text options
	     	   rlAddText.setVisibility(View.VISIBLE);
	        }	
		}
	}
	private TextFillView GetActiveTextView()
	{
		// Null when nothing is selected or the index is out of range; a deleted box still returns
		// its hidden view because its entry stays in the list.
		if (miActiveTextView == -1)
		{
			return null;
		}
		else
		{
			if (miActiveTextView < mUserAddedTexts.size())
			{
				return ((TextFillView)(mUserAddedTexts.get(miActiveTextView).findViewById(R.id.text_text_id)));
			}
		}
		
		return null;
	}
	private RelativeLayout GetActiveRelativeLayout()
	{
		// Same lookup as GetActiveTextView, returning the box's container.
		if (miActiveTextView == -1)
		{
			return null;
		}
		else
		{
			if (miActiveTextView < mUserAddedTexts.size())
			{
				return ((RelativeLayout)(mUserAddedTexts.get(miActiveTextView).findViewById(R.id.text_container_id)));
			}
		}
		
		return null;
	}
	
	/**
	 * Touching a sticker deselects everything, including the active text box, closes the draw and
	 * text panels, shows this sticker's handles and starts a drag.
	 */
	private final class MyTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

				ClearStickerEditOptions();
				ClearTextEditOptions();
				miActiveTextView = -1;
				
				//Turn off drawing input
				if(llAddDraw.getVisibility() == View.VISIBLE)
				{
					llAddDraw.setVisibility(View.INVISIBLE);
					mCV.setEnabled(false);
				}
				
				if(rlAddText.getVisibility() == View.VISIBLE)
				{
					rlAddText.setVisibility(View.INVISIBLE);
				}
				
				ShowStickerEditOptions(v);

				ClipData data = ClipData.newPlainText("", "");
				
				View.DragShadowBuilder shadowBuilder = null;

				// Bounding box of the rotated, scaled view
				double rounded_rad = Math.toRadians(v.getRotation());
				// Same bounding box as MyTouchListenerText: a 100x50 sticker at 90 degrees gives a
				// 50 x 100 shadow.
				int ViewWidth = (int)(v.getWidth() * v.getScaleX());
				int ViewHeight = (int)(v.getHeight() * v.getScaleY());
				double abs_sin = Math.abs(Math.sin(rounded_rad));
				double abs_cos = Math.abs(Math.cos(rounded_rad));
				final int height = (int)(ViewWidth * abs_sin + ViewHeight * abs_cos);
				final int width =(int)(ViewWidth * abs_cos + ViewHeight * abs_sin);

				shadowBuilder = new View.DragShadowBuilder(v) {
					@Override
					public void onDrawShadow(Canvas canvas) {
						canvas.scale(v.getScaleX(), v.getScaleY(), width/2, height/2);
						canvas.rotate(v.getRotation(), width/2, height/2);
						canvas.translate((width - v.getWidth())/2, (height - v.getHeight())/2);
						super.onDrawShadow(canvas);
					}

					@Override
					public void onProvideShadowMetrics(Point outShadowSize,
							Point outShadowTouchPoint) {
						outShadowSize.set(width, height);
						outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
					}
				};

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					v.startDragAndDrop(data, shadowBuilder, v, 0);
				} else {
					v.startDrag(data, shadowBuilder, v, 0);
				}
				// Hidden until MyDragListener shows it again on drop or drag end.
				v.setVisibility(View.INVISIBLE);
				return true;
			} else {
				return false;
			}
		}
	}
	
	/*****************************************************************
	 * 
	 *  DRAG AND DROP FUNCTION
	 *  
	 ****************************************************************/
	private class MyDragListener implements View.OnDragListener {
		/**
		 * True between ENTERED and EXITED, so only a drop inside the container moves the view.
		 */
		private boolean mInView = false;
		@Override
		public boolean onDrag(View v, DragEvent event) {
			
			View view = null;
			
			switch (event.getAction()) {
			// The container accepts every drag; it starts out hidden at the drag's origin anyway.
			case DragEvent.ACTION_DRAG_STARTED:
				// Do nothing
				break;
			case DragEvent.ACTION_DRAG_ENTERED:
				mInView = true;
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				mInView = false;
				break;
			case DragEvent.ACTION_DROP:
				// Move the dragged view to the drop point
				if (mInView)
				{
					view = (View) event.getLocalState();
					if (view != null)
					{
						// Drop coordinates are relative to the container; subtracting half the
						// size centres the view there. Example: 200x100 view dropped at (300,400)
						// lands at x 200, y 350.
						view.setX(event.getX() - view.getWidth()/2);
						view.setY(event.getY() - view.getHeight()/2);
						view.setVisibility(View.VISIBLE);
					}
				}
				
				// The return value tells the system whether the drop was accepted.
				return mInView;
			case DragEvent.ACTION_DRAG_ENDED:
				// Runs for every drag, accepted or not, so a view dropped outside reappears where
				// it was.
				view = (View) event.getLocalState();
				// Make it visible again
				if (view != null)
				{
					view.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			// Returning true for ACTION_DRAG_STARTED keeps this container receiving the rest of
			// the drag's events.
			return true;
		}
	}
	
	/*****************************************************************
	 * 
	 *  FONT FUNCTIONS
	 *  
	 ****************************************************************/
	public void FitFontSizeToWidth3(TextFillView tv, int canvasWidth, int canvasHeight, float fTopMargin, float fBottomMargin, float fLeftMargin, float fRightMargin)
    {
		// Usable area is the canvas minus the margins; callers in this activity pass zero margins.
		int iMarginedCanvasHeight = canvasHeight - (int)(fTopMargin + fBottomMargin);
		int iMarginedCanvasWidth = canvasWidth - (int)(fLeftMargin + fRightMargin);
		
        int mTextWidthLimit = iMarginedCanvasWidth;
        int mTextHeightLimit = iMarginedCanvasHeight;
        
        //Determine Font Height and Width
        TextDimensions td = GetNewTextDimensions(tv.getText().toString(), tv.getPaint(), getScreenSize());
        int nTextSize= (int) td.getWidth();
        int nTextHeight = (int) td.getHeight();
        
        float fTextSize = tv.getTextSize();
        // If the text is strictly inside both limits the size grows; if it exceeds either it
        // shrinks; exactly on a limit, nothing changes.
        if (nTextSize < mTextWidthLimit && nTextHeight < mTextHeightLimit)
        {
        	//Search for high end
        	int iCount = 0;
        	// Grows one pixel at a time for at most 150 steps, measuring after each step. Example:
        	// limits 300x100, text fits at 60 px and first exceeds at 61 px, which is set to 59
        	// below. If 150 steps pass without overshooting, the size stays grown.
        	while (iCount < 150 && nTextSize < mTextWidthLimit && nTextHeight < mTextHeightLimit)
        	{
        		//Text is smaller than the box; grow it
        		fTextSize+=1;
        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
        		
        		td = GetNewTextDimensions(tv.getText().toString(), tv.getPaint(), getScreenSize());
				nTextSize = (int) td.getWidth();
				nTextHeight = (int) td.getHeight();
        		
        		iCount+=1;
        	}
        	if (nTextSize > mTextWidthLimit || nTextHeight > mTextHeightLimit)
        	{
        		//Backup 2 tries
        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize - 2);
        	}
        }
        else if (nTextSize > mTextWidthLimit || nTextHeight > mTextHeightLimit)
        {
        	//Search for low end
        	int iCount = 0;
        	// Shrinks one pixel at a time, at most 150 steps, until both dimensions are within
        	// their limits; no step back is taken.
        	while (iCount < 150 && (nTextSize > mTextWidthLimit || nTextHeight > mTextHeightLimit))
        	{
        		//ok, still too big. Make it smaller
        		fTextSize-=1;
        		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
        		
        		td = GetNewTextDimensions(tv.getText().toString(), tv.getPaint(), getScreenSize());
				nTextSize = (int) td.getWidth();
				nTextHeight = (int) td.getHeight();
        		
        		iCount+=1;
        	}
        }
        
    }
	
	/*****************************************************************
	 * 
	 *  UTILITY FUNCTIONS
	 *  
	 ****************************************************************/

	private void showKeyboard() {
		// Without a focused view there is nothing to type into, so the keyboard is not shown.
		if (getCurrentFocus() == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so it hides an already visible keyboard.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	private void hideKeyboard() {
		// The focused view's window token identifies the window whose keyboard to hide; with no
		// focus nothing happens.
		View vv = getCurrentFocus();
		if (vv != null) {
			InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imgr.hideSoftInputFromWindow(vv.getWindowToken(), 0);
		}
	}
	
	/*****************************************************************
	 * 
	 *  PRIMARY SAVE/CANCEL FUNCTION
	 *  
	 ****************************************************************/
	public void ApplyChanges()
	{
		// Handles and frames are hidden first so they are not captured in the saved image.
		ClearStickerEditOptions();
		ClearTextEditOptions();
		
		//Save changes over the working image
		Bitmap bMap1 = null;
		// The capture is the container as currently drawn, at its on-screen pixel size, with
		// stickers, text and canvas strokes flattened into it.
		mRLCurrentChanges.setDrawingCacheEnabled(true);
		bMap1 = Bitmap.createBitmap(mRLCurrentChanges.getDrawingCache(true));
		boolean bSaved = false;
		
		if (bMap1 != null)
		{
			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE truncates and overwrites the same file onCreate read, at JPEG
				// quality 100, written as one byte array.
				fos = openFileOutput("com.meldavel.androidtracker.workingimage",  Context.MODE_PRIVATE);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bMap1.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] bb = stream.toByteArray();

				fos.write(bb);
				fos.close();
				// Set only after the write and close both return, so any exception leaves bSaved
				// false.
				bSaved = true;
			}
			catch (Exception eee)
			{ 
			}
			finally
			{
				if (fos != null)
				{
					try {
						fos.close();
					} catch (Exception closeEx) {
					}
				}
			}

		}
		// The bitmap is detached before recycling, as in onDestroy.
		ivCustomizeImage.setImageBitmap(null);
		if (workingBitmap != null && !workingBitmap.isRecycled())
        {
			workingBitmap.recycle();
			workingBitmap = null;
        }

		// Create intent to deliver some kind of result data
		Intent result = new Intent();
		// The result carries no data; the edited image is in the working-image file. RESULT_OK is
		// set only when the write succeeded.
		setResult(bSaved ? RESULT_OK : RESULT_CANCELED, result);
		// The result intent carries no data; callers read the edited image from the working-image
		// file.
		PhotoCustomizeActivity.this.finish();
	}
	

}
