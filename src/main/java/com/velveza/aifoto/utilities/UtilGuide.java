/*
 * Builds material-intro overlays that point at a view with a message, either shown at once or
 * queued and shown one after another. A single shared instance keeps the queue and the latest
 * context. Each queued guide gets a touch listener that shows the next one when the touch is
 * released, so one call to showIntroViewSequence starts the whole chain. The context must be an
 * Activity, since every builder and show call casts it.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

import java.util.LinkedList;
import java.util.Queue;

/**
 * User can invoke each method declared below directly
 */
public class UtilGuide {

    //thread safe singleton
    private static volatile UtilGuide instance = null;
    /**
     * Replaced by every getInstance and showIntroViewSequence call, so guides attach to the
     * Activity passed most recently.
     */
    private Context mContext;
    private boolean isGuideEnabled = true;

    /**
     * This constructor should only be invoked internal, use static method
     * {@link #getInstance(Context)} to get unique instance of class
     * @param mContext
     */
    public UtilGuide(Context mContext) {
    	 this.mContext = mContext;
    	 mMaterialIntroViewQueue = new LinkedList<>();
	}
    
    public static UtilGuide getInstance(Context _context){
    	 if (instance == null) {
    		 synchronized (UtilGuide.class) {   //thread safe

    			 if(instance == null){
    				 instance = new UtilGuide(_context);
    			 }
    		 }
    	 }
    	 // The context is updated even on an existing instance, so a caller from a new Activity
    	 // does not keep using the previous one.
    	 instance.mContext = _context;
    	 return instance;
    }

    /**
     * Show user guide on target view immediately
     *
     * @param mTargetView
     * @param mGuideMsg
     * @return
     */
    public MaterialIntroView showUserGuideToView(View mTargetView, String mGuideMsg, boolean isShapeCircle){
    	MaterialIntroView guide = null;
    	
    	if(!isGuideEnabled){
    		return guide;
    	}
    	
        // The view id becomes the usage id, so views sharing an id, including views with no id
        // (-1), share one usage id.
        String mId = String.valueOf(mTargetView.getId());
        guide = new MaterialIntroView(mContext);
        guide = new MaterialIntroView.Builder((Activity)(mContext))
        	    .enableDotAnimation(false)
        	    .enableIcon(true)
        	    .setFocusGravity(FocusGravity.CENTER)
        	    .setFocusType(Focus.MINIMUM)
        	    .setDelayMillis(500)
        	    .enableFadeAnimation(true)
        	    .performClick(true)
        	    .setInfoText(mGuideMsg)
        	    .setShape(isShapeCircle ? ShapeType.CIRCLE : ShapeType.RECTANGLE)
        	    .setTarget(mTargetView)
        	    .setUsageId(mId) //THIS SHOULD BE UNIQUE ID
        	    .dismissOnTouch(true)
        	    .show();
        
        return guide;
    }

    /**
     * Add target view user guide to the queue
     * @param mTargetView
     * @param mGuideMsg
     * @return
     */
    public MaterialIntroView addUserGuideToView(View mTargetView, String mGuideMsg, boolean isShapeCircle){
    	MaterialIntroView guide = null;
    	
    	if(!isGuideEnabled){
    		return guide;
    	}
    	
        String mId = String.valueOf(mTargetView.getId());
        guide = new MaterialIntroView(mContext);
        // Built but not shown; it waits in the queue until showIntroViewSequence polls it.
        guide = new MaterialIntroView.Builder((Activity)(mContext))
        	    .enableDotAnimation(false)
        	    .enableIcon(true)
        	    .setFocusGravity(FocusGravity.CENTER)
        	    .setFocusType(Focus.MINIMUM)
        	    .setDelayMillis(500)
        	    .enableFadeAnimation(true)
        	    .performClick(true)
        	    .setInfoText(mGuideMsg)
        	    .setShape(isShapeCircle ? ShapeType.CIRCLE : ShapeType.RECTANGLE)
        	    .setTarget(mTargetView)
        	    .setUsageId(mId) //THIS SHOULD BE UNIQUE ID
        	    .dismissOnTouch(true)
        	    .build();

        if (mMaterialIntroViewQueue == null) {
        	mMaterialIntroViewQueue = new LinkedList<MaterialIntroView>();
        }
        
        mMaterialIntroViewQueue.add(guide);
        
        return guide;
    }

    /**
     * User guide queue, filled by {@link #addUserGuideToView(android.view.View, String, boolean)}
     */
    private Queue<MaterialIntroView> mMaterialIntroViewQueue;
    
    public boolean clearIntroViewQueue(){
    	boolean isSuccess = false;
    	
    	// Returns true only when queued guides were actually discarded; an empty or absent queue
    	// gives false.
    	if(mMaterialIntroViewQueue != null && mMaterialIntroViewQueue.size() > 0){
    		mMaterialIntroViewQueue.clear();
    		isSuccess = true;
    	}
    	return isSuccess;
    }

	// shows the next queued guide when the current one is released
	private View.OnTouchListener mOntouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Passes the event to the intro view first so its own dismiss-on-touch still runs,
			// then consumes it by returning true; the next guide is shown on ACTION_UP.
			v.onTouchEvent(event);
			switch (event.getAction()) {

			case MotionEvent.ACTION_UP: {
				showIntroViewSequence(mContext);
				break;
			}
			}
			return true;
		}
	};
    
    public void showIntroViewSequence(Context _context){
    	if(!isGuideEnabled){
    		return;
    	}
    	
    	mContext = _context;
    	
    	if(mMaterialIntroViewQueue != null && mMaterialIntroViewQueue.size() > 0){
    		// poll removes the head, so each queued guide is shown once; an empty queue ends the
    		// chain without doing anything.
    		MaterialIntroView mMaterialIntroView = mMaterialIntroViewQueue.poll();
    		mMaterialIntroView.setOnTouchListener(mOntouchListener);
    		mMaterialIntroView.show((Activity)mContext);
    	}
    }
}
