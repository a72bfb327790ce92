/*
 * Drives the 3D viewing screen: onCreateView inflates the layout and shows a loading overlay with
 * the scene thumbnail, and updateProgressBar swaps that overlay for the GL surface once progress
 * reaches 100. setProcedureInfo picks the first procedure, or else the first portfolio, and fills
 * a bottom strip with one thumbnail per step. Clicking a thumbnail selects it, shows its text in a
 * draggable comments box and plays it, while notifyStepChanged moves the selection when the engine
 * reports step events. The paths share currentStep, selectedStepIndex, highlightStep and playAll,
 * and the engine-facing entry points hand their UI work to runOnUiThread.
 */
package com.sap.ve;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sap.ve.DVLClient.DVLSTEPEVENT;

import java.util.ArrayList;
import java.util.Iterator;

public class SurfaceViewFragment extends Fragment implements StepEventChangeListener {

	/**
	 * Root of the inflated layout; addStepsHorizontalView looks up the step strip container from
	 * it each time it rebuilds.
	 */
	private View view;
	/**
	 * Found inside surfaceFrameLayout; its layout height is always changed together with the
	 * frame's in resizeSurfaceHeight and updateProgressBar.
	 */
	private View glSurfaceView;

	/**
	 * Taken from the activity in onCreateView; supplies the file thumbnail through its library and
	 * per-step thumbnails through the renderer's attached scene.
	 */
	private DVLCore m_core;
	private TextView procedureNameView;
	private TextView stepNameView;
	private TextView stepDescriptionView;
	private LinearLayout commentsLayout;
	private LinearLayout stepsViewLayout;

	/**
	 * Loading overlay; its touch listener swallows every touch so nothing underneath reacts until
	 * updateProgressBar hides it at 100.
	 */
	private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	private Button cancelButton;
	private RelativeLayout horizontalScrollLayout;
	private HorizontalScrollView horizontalScrollView;
	private SurfaceActivity surfaceActivity;
	
	private ImageView previousImageInScroll;
	private ImageView nextImageInScroll;
	private FrameLayout surfaceFrameLayout;
	/**
	 * Set true by every resizeSurfaceHeight call; only the setter clears it.
	 */
	private boolean surfaceResized = false;
    /**
     * Height last applied by resizeSurfaceHeight; refreshComments passes it as the vertical limit
     * when shrinking an oversized comments box.
     */
    private int surfaceHeight;
    /**
     * Both panel heights come from saveSurfaceHeight, which must run before resizeSurfaceHeight;
     * otherwise both are still 0 and the surface is set to zero height.
     */
    private int surfaceHeightMainPanel;
    private int surfaceHeightBottomPanel;
    private SDVLProceduresInfo procedureInfo;
    
    private boolean sidePanelClosed = false;
    
    /**
     * True after the disabled path in setProcedureInfo (no procedure, no portfolio or null info),
     * false once a procedure or portfolio was loaded.
     */
    protected boolean surfaceResizeRequired = false;
    
    
    public boolean isSidePanelClosed() {
		return sidePanelClosed;
	}

	public void setSidePanelClosed(boolean sidePanelClosed) {
		this.sidePanelClosed = sidePanelClosed;
	}

	public TextView getProcedureNameView() {
		return procedureNameView;
	}

	public void setProcedureNameView(TextView procedureNameView) {
		this.procedureNameView = procedureNameView;
	}

	public TextView getStepNameView() {
		return stepNameView;
	}

	public void setStepNameView(TextView stepNameView) {
		this.stepNameView = stepNameView;
	}
	
	public SDVLStep getCurrentStep() {
		return currentStep;
	}

	/**
	 * Keeps the isUserSelected flag on at most one step set through here by clearing it on the old
	 * step first; the new step must be non-null because its flag is written unconditionally.
	 */
	public void setCurrentStep(SDVLStep currentStep) {
		if(this.currentStep != null) {
			this.currentStep.isUserSelected = false;
		}
		this.currentStep = currentStep;
		this.currentStep.isUserSelected = true;
	}

	public TextView getStepDescriptionView() {
		return stepDescriptionView;
	}

	public void setStepDescriptionView(TextView stepDescriptionView) {
		this.stepDescriptionView = stepDescriptionView;
	}

	public LinearLayout getCommentsLayout() {
		return commentsLayout;
	}

	public void setCommentsLayout(LinearLayout commentsLayout) {
		this.commentsLayout = commentsLayout;
	}

	public LinearLayout getStepsViewLayout() {
		return stepsViewLayout;
	}

	public void setStepsViewLayout(LinearLayout stepsViewLayout) {
		this.stepsViewLayout = stepsViewLayout;
	}

	public RelativeLayout getHorizontalScrollLayout() {
		return horizontalScrollLayout;
	}

	public void setHorizontalScrollLayout(RelativeLayout horizontalScrollLayout) {
		this.horizontalScrollLayout = horizontalScrollLayout;
	}

	public HorizontalScrollView getHorizontalScrollView() {
		return horizontalScrollView;
	}

	public void setHorizontalScrollView(HorizontalScrollView horizontalScrollView) {
		this.horizontalScrollView = horizontalScrollView;
	}
	
	public ImageView getPreviousImageInScroll() {
		return previousImageInScroll;
	}

	public void setPreviousImageInScroll(ImageView previousImageInScroll) {
		this.previousImageInScroll = previousImageInScroll;
	}

	public ImageView getNextImageInScroll() {
		return nextImageInScroll;
	}

	public void setNextImageInScroll(ImageView nextImageInScroll) {
		this.nextImageInScroll = nextImageInScroll;
	}
	
	public SDVLProceduresInfo getProcedureInfo() {
		return procedureInfo;
	}

	/**
	 * Only the first procedure, or failing that the first portfolio, is used; the procedures flag
	 * records which was chosen so setProcedureNameWithIcon can pick the icon. Null info or empty
	 * lists fall to the disabled layout. Nothing happens for CGM files.
	 */
	public void setProcedureInfo(final SDVLProceduresInfo procedureInfo) {
		surfaceActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!(surfaceActivity.isCGMFile())) {
					if(null != procedureInfo) {
						Iterator<SDVLProcedure> iterator = procedureInfo.procedures.iterator();
						Iterator<SDVLProcedure> portfilos = procedureInfo.portfolios.iterator();
						SDVLProcedure item;
						if(iterator.hasNext()) {
							item = iterator.next();
							setStepsForProcedure(item);
							setProcedures(true);
							surfaceResizeRequired = false;
						}
						else if (portfilos.hasNext()) {
							item = portfilos.next();
							setStepsForProcedure(item);
							setProcedures(false);							
							surfaceResizeRequired = false;
						}
						else {
							disableTextBarAndPlayButtons();
							surfaceResizeRequired = true;
						}
					}
					else {
						disableTextBarAndPlayButtons();
						surfaceResizeRequired = true;
					}
				}
			}
		});			
	}
	
	/**
	 * With no steps to show, the play button and text bar are turned off, the left panel is
	 * opened, the comments box is hidden, and the surface gets the full main-panel height because
	 * true is passed as sidePanelVisible.
	 */
	protected void disableTextBarAndPlayButtons() {
		surfaceActivity.setPlayButtonEnabled(false);
		surfaceActivity.setTextBarEnabled(false);
		surfaceActivity.showLeftPanel();
		surfaceActivity.setColorFilteringRequired(true);
		hideCommentsLayout();
		surfaceActivity.disableTextBar();
		surfaceActivity.disablePlayButton();
		resizeSurfaceHeight(true);
	}

	/**
	 * The reduced bottom-panel height is chosen only when a step strip exists and the side panel
	 * is hidden. Example: main 1760 and bottom 1653; with steps and no side panel the surface
	 * becomes 1653, otherwise 1760.
	 */
	protected void resizeSurfaceHeight(boolean sidePanelVisible) {
		setSurfaceResized(true);
		surfaceHeight = sidePanelVisible || !bottomScrollNeeded ? surfaceHeightMainPanel : surfaceHeightBottomPanel;
		getGlSurfaceView().getLayoutParams().height = surfaceHeight;
		surfaceFrameLayout.getLayoutParams().height = surfaceHeight;			
	}
	
	/**
	 * A procedure with steps gets its name stored, the strip built and shown, and the surface
	 * shortened by passing false to resizeSurfaceHeight. An empty one instead opens the left panel
	 * and keeps the full height. Called on the UI thread, so the runOnUiThread in
	 * addStepsHorizontalView runs at once.
	 */
	protected void setStepsForProcedure(SDVLProcedure item) {
		stepsForSelectedProcedure = item.steps;
		bottomScrollNeeded = !stepsForSelectedProcedure.isEmpty();
		surfaceActivity.setPlayButtonEnabled(bottomScrollNeeded);
		surfaceActivity.setTextBarEnabled(bottomScrollNeeded);
		if(bottomScrollNeeded) {							
			setSelectedProcedureName(item.name);
			addStepsHorizontalView();
			horizontalScrollLayout.setVisibility(View.VISIBLE);					
		}
		else {
			surfaceActivity.setColorFilteringRequired(true);
			surfaceActivity.showLeftPanel();
		}
		resizeSurfaceHeight(!bottomScrollNeeded);
	}
	
	/**
	 * Re-alignment loop started by reAlignCommentsLayout: every 50 ms it reads the comments box's
	 * laid-out bounds, shrinks it if the text is too large, then clamps it inside the margins, the
	 * usable width and the area above the strip. While any clamp fires it applies the new margins
	 * and reposts itself; once a pass needs no change, it stops.
	 */
	Handler refreshComments = new Handler() {
		public void handleMessage(Message msg) {
			boolean doAgain = false;
			// refresh is static, so the flag is shared by every instance; reAlignCommentsLayout
			// sets it, and while it is false, messages do nothing.
			if(refresh) {
				TypedValue tv = new TypedValue();
				Theme theme = surfaceActivity.getTheme();
				theme.resolveAttribute(android.R.attr.actionBarSize, tv, true);
				// Action bar height in pixels, resolved from the theme attribute; it is used only
				// in the bottom clamp when the side panel is hidden.
				int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
				
				boolean sidePanelVisible = surfaceActivity.surfaceLeftFragment.isVisible(); 
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)commentsLayout.getLayoutParams();
    			DisplayMetrics metrics = surfaceActivity.getResources().getDisplayMetrics();
    			int displayWidth = metrics.widthPixels;
    			int displayHeight = metrics.heightPixels;
    			int bottomScrollHeight = horizontalScrollLayout.getHeight();
    			int parentWidth = displayWidth;
    			if(sidePanelVisible) {
    				// With the side panel open, only the part of the display width given by
    				// SURFACE_WIDTH_RESIZE_ON_LEFT_VISIBLE counts as room for the box.
    				parentWidth = (int)(parentWidth * FileConstants.SURFACE_WIDTH_RESIZE_ON_LEFT_VISIBLE);
    			}
    			
    			int commentsLeft = commentsLayout.getLeft();
    			int commentsRight = commentsLayout.getRight();
    			int commentsTop = commentsLayout.getTop();
				
                // The shrink changes layout params, but the clamps below use the bounds read above
                // from the previous layout pass, so a shrink only shows up on a later tick.
                realignCommentsLayoutForLargeComments(parentWidth, surfaceHeight, sidePanelVisible);
				boolean alignLeft = false;
				if(commentsLeft < FileConstants.WINDOW_MARGIN) {
					// Each clamp also sets doAgain, so the loop keeps running until a layout pass
					// finds the box inside every bound.
					alignLeft = doAgain = true;
					commentsLeft = FileConstants.WINDOW_MARGIN;
				}
				boolean alignTop = false;
				if(commentsTop < FileConstants.WINDOW_MARGIN) {
					alignTop = doAgain = true;
					commentsTop = FileConstants.WINDOW_MARGIN;
				}
				boolean alignRight = false;
				if(commentsRight > parentWidth) {
					doAgain = alignRight = true;
					// Right overflow moves the box so its right edge sits WINDOW_MARGIN inside
					// parentWidth, replacing any left clamp. Example: parentWidth 800, width 300,
					// margin 10 gives left 490.
					commentsLeft = parentWidth - commentsLayout.getWidth() - FileConstants.WINDOW_MARGIN;
				}
				if(sidePanelVisible) {
					int sideButtonHeight = 30;
					// Example: display height 1200, strip 150, box 200 gives a highest allowed top
					// of 1200-150-30-200 = 820.
					int adjustedHeight = displayHeight - bottomScrollHeight - sideButtonHeight - commentsLayout.getHeight();
					if(commentsTop > adjustedHeight) {
						doAgain = true;
						commentsTop = adjustedHeight;
					}
				}
				else {
					int commentsBottom = commentsLayout.getBottom();
					// The test allows a 30 px gap, but the correction uses 60, so the box's new
					// bottom ends 30 px above the trigger line and the next tick does not fire
					// this clamp again.
					if(commentsBottom > displayHeight - bottomScrollHeight - 30 - actionBarHeight) {
						doAgain = true;
						commentsTop = displayHeight - bottomScrollHeight - 60 - actionBarHeight - commentsLayout.getHeight();
					}
				}
				
				layoutParams.leftMargin = commentsLeft;
    			layoutParams.topMargin = commentsTop;
    			layoutParams.rightMargin = FileConstants.OFFSET_MARGIN;
    			layoutParams.bottomMargin = FileConstants.OFFSET_MARGIN;

				// doAgain alone would suffice here, since each align flag is always set together
				// with it.
				if(doAgain || alignLeft || alignRight || alignTop) {
					Message reAlignMessage = new Message();
        	        commentsLayout.setLayoutParams(layoutParams);
    				refreshComments.sendMessageDelayed(reAlignMessage, 50);	    			
				}
				else {
					// Posted messages are plain new Message() objects whose what is 0, so this
					// drops any queued realignment and ends the loop.
					this.removeMessages(0);
				}
			}
		}
	};

	//private aux variables
	private static boolean refresh;
	private String selectedProcedureName;
	
	/**
	 * Built in this order into stepsViewLayout, so list indexes equal child indexes in the strip
	 * and selectedStepIndex addresses both.
	 */
	private ArrayList<SDVLStep> stepsForSelectedProcedure=new ArrayList<SDVLStep>();
	/**
	 * Thumbnail container last clicked; previousSelectedLayout keeps it so clearSelection can hide
	 * its marker (child 1) on the next click.
	 */
	private RelativeLayout selectedImageLayout = null;
	private RelativeLayout previousSelectedLayout = null;
	/**
	 * Set when displayComments shows a step; showCommentsLayout reveals the box only after that
	 * has happened.
	 */
	private boolean stepSelected = false;
	/**
	 * True when the chosen procedure has steps; decides the surface height and whether
	 * showBottomScroll may reveal the strip.
	 */
	private boolean bottomScrollNeeded = false;
	private boolean procedures = true;
	/**
	 * When true, the next thumbnail click only selects, without playing, and then clears the flag;
	 * it is set before programmatic clicks.
	 */
	private boolean highlightStep = false;
	/**
	 * When true, addStepsHorizontalView keeps the current step and re-selects the thumbnail at
	 * selectedStepIndex instead of resetting to the first step, then clears the flag.
	 */
	private boolean verticalViewCollapse = false;
	private SDVLStep currentStep = null;
	private LinearLayout settingsViewLayout;

	/**
	 * Set by highlightSelectedStep and cleared by playStep or a highlight click. While set, a user
	 * click pauses before playing, and a STARTED event always moves the highlight.
	 */
	protected boolean playAll = false;
	
	public boolean isStepSelected() {
		return stepSelected;
	}

	public void setStepSelected(boolean stepSelected) {
		this.stepSelected = stepSelected;
	}

	public boolean isHighlightStep() {
		return highlightStep;
	}

	public void setHighlightStep(boolean highlightStep) {
		this.highlightStep = highlightStep;
	}

	public boolean isVerticalViewCollapse() {
		return verticalViewCollapse;
	}

	public void setVerticalViewCollapse(boolean verticalViewCollapse) {
		this.verticalViewCollapse = verticalViewCollapse;
	}

	public boolean isProcedures() {
		return procedures;
	}

	public void setProcedures(boolean procedures) {
		this.procedures = procedures;
	}
	
	/**
	 * -1 means nothing selected. The Next button then selects index 0, while Previous leaves it at
	 * -1.
	 */
	private int selectedStepIndex = -1;
	
	public String getSelectedProcedureName() {
		return selectedProcedureName;
	}

	public void setSelectedProcedureName(String selectedProcedureName) {
		this.selectedProcedureName = selectedProcedureName;
	}

	public ArrayList<SDVLStep> getStepsForSelectedProcedure() {
		return stepsForSelectedProcedure;
	}

	public void setStepsForSelectedProcedure(ArrayList<SDVLStep> stepsForSelectedProcedure) {
		this.stepsForSelectedProcedure = stepsForSelectedProcedure;
	}

	/**
	 * -1 when no step is current.
	 */
	public long getCurrentStepID() {
		long id = -1;
		if(null != currentStep) {
			id = currentStep.id;
		}
		return id;
	}

	/**
	 * Id of the first step, recorded when the strip is rebuilt without collapse.
	 */
	private long firstStepID = 0;
	public long getFirstStepID() {
		return firstStepID;
	}

	public void setFirstStepID(long firstStepID) {
		this.firstStepID = firstStepID;
	}

	public int getSelectedStepIndex() {
		return selectedStepIndex;
	}

	public void setSelectedStepIndex(int selectedStepIndex) {
		this.selectedStepIndex = selectedStepIndex;
	}
	
	/**
	 * indexOf relies on SDVLStep.equals; a step not in the list yields -1.
	 */
	public void setSelectedStepIndex(SDVLStep choosenStep) {
		this.selectedStepIndex = stepsForSelectedProcedure.indexOf(choosenStep);
	}

	/**
	 * Builds the screen in loading state: action bar hidden, overlay shown with the file thumbnail
	 * and a zeroed progress bar, and listeners wired for cancel, comment dragging and the strip.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment system attaches the returned view itself.
		view = inflater.inflate(R.layout.surface_layout, container, false);
		surfaceFrameLayout=  (FrameLayout)view.findViewById(R.id.surface_view_layout);
		setGlSurfaceView(surfaceFrameLayout.findViewById(R.id.graphics_glsurfaceview1));
		surfaceActivity = (SurfaceActivity)this.getActivity();
		m_core = surfaceActivity.getCore();

		surfaceActivity.getActionBar().hide();
		progressLayout = (RelativeLayout)view.findViewById(R.id.progress_bar_layout);
		progressLayout.setOnTouchListener(new OnTouchListener() {             
		 @Override
		 public boolean onTouch(View v, MotionEvent event) {
		  return true;
		 }
		});
		Context applicationContext = surfaceActivity.getApplicationContext();
		ImageView image = (ImageView) view.findViewById(R.id.thumbnail_background);
		StringBuffer location;
		String contentReferenceVdsFileName=surfaceActivity.getVdsFileName();
		// Thumbnail path has three cases. A content reference drops its first eight characters and
		// resolves under the app's external temporary folder. An absolute path gets only the file
		// prefix. Anything else is taken relative to the viewer folder, with no prefix.
		if(contentReferenceVdsFileName != null && contentReferenceVdsFileName.startsWith(FileConstants.CONTENT_FILE_PREFIX)) {//check in content reference
			location = new StringBuffer(FileConstants.FILE_PREFIX + applicationContext.getExternalFilesDir(null) + "/3D VE Viewer/temporary//" + contentReferenceVdsFileName.substring(8));
		}
		else if(contentReferenceVdsFileName != null && contentReferenceVdsFileName.startsWith("/")) {//check in local file system
			location = new StringBuffer(FileConstants.FILE_PREFIX + contentReferenceVdsFileName);
		}
		else {
			location = new StringBuffer(applicationContext.getExternalFilesDir(null) + "/3D VE Viewer//");
			location.append(surfaceActivity.getVdsFileName());
		}
		SDVLImage sdvlImage = new SDVLImage();
        // The image is replaced only when retrieval succeeds and returns data; otherwise the
        // layout's own background stays.
        if(m_core.GetLibrary().RetrieveThumbnail(location.toString(), sdvlImage).Succeeded()) {
        	if(sdvlImage.data != null) {
        		image.setImageBitmap(BitmapFactory.decodeByteArray(sdvlImage.data, 0, sdvlImage.data.length));
    			image.setScaleType(ScaleType.CENTER_CROP);
        	}
		} 
		progressBar =(ProgressBar) view.findViewById(R.id.progress_bar);
		// Progress uses a 0..100 scale, matching the 100 threshold in updateProgressBar.
		progressBar.setProgress(0);
		progressBar.setMax(100);

		cancelButton = (Button) view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling stops the load in the client and closes the activity; nothing else is
				// cleaned up here.
				surfaceActivity.runOnUiThread( new Runnable() { 
					@Override
					public void run() {
						DVLClient.cancelLoading();
						surfaceActivity.finish();
					}
				});
			}
		});
		procedureNameView = (TextView)view.findViewById(R.id.procedure_name);
		stepNameView = (TextView)view.findViewById(R.id.step_name);
		stepDescriptionView = (TextView)view.findViewById(R.id.step_description);

		commentsLayout = (LinearLayout)view.findViewById(R.id.comments_layout);

		// Drag handler: on DOWN it stores the offset between the finger's raw position and the
		// box's margins; on MOVE the new margin is finger minus offset, then clamped. Example:
		// margin 100 touched at x 150 gives offset 50; the finger at 400 moves the left edge to
		// 350.
		commentsLayout.setOnTouchListener(new OnTouchListener() {
			int _xDelta;
			int _yDelta;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A missing left fragment is treated as a hidden side panel.
				boolean sidePanelVisible = false;
				if(null != surfaceActivity.surfaceLeftFragment) {
					sidePanelVisible = surfaceActivity.surfaceLeftFragment.isVisible();
				}
				final float X = event.getRawX();
				final float Y = event.getRawY();
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					FrameLayout.LayoutParams layoutParams = 
						(FrameLayout.LayoutParams) commentsLayout.getLayoutParams();
					_xDelta = (int) (X - layoutParams.leftMargin);
					_yDelta = (int) (Y - layoutParams.topMargin);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					FrameLayout.LayoutParams layoutParamsNew = (FrameLayout.LayoutParams)commentsLayout.getLayoutParams();
	    			DisplayMetrics metrics = surfaceActivity.getResources().getDisplayMetrics();
	    			int displayWidth = metrics.widthPixels;
	    			int displayHeight = metrics.heightPixels;
	    			int bottomScrollHeight = horizontalScrollLayout.getHeight();
	    			// Without the side panel, sideButtonHeight equals the strip height, so the
	    			// strip is subtracted twice in the bottom clamp; with the panel it is 0.
	    			int parentWidth = displayWidth, sideButtonHeight = bottomScrollHeight;
	    			
	    			if (sidePanelVisible) {
						double leftNavGap = displayWidth * FileConstants.SURFACE_WIDTH_RESIZE_ON_LEFT_VISIBLE;
						// With the side panel open, the right bound is the scaled width plus 10
						// px.
						parentWidth = (int) (leftNavGap) + 10;
						sideButtonHeight = 0;
					}
	    			
	    			int newLeft = (int) (X - _xDelta);
	    			int newTop = (int) (Y - _yDelta);
	    			
	    			if(newLeft < FileConstants.WINDOW_MARGIN) {
	    				newLeft = FileConstants.WINDOW_MARGIN;
	    			}
	    			
	    			if(newTop < FileConstants.WINDOW_MARGIN) {
	    				newTop = FileConstants.WINDOW_MARGIN;
	    			}
	    			
	    			// The test allows up to 15 px from the bound, but the box is placed
	    			// WINDOW_MARGIN inside it.
	    			if(newLeft + commentsLayout.getWidth() > parentWidth -15) {
	       				newLeft = parentWidth - commentsLayout.getWidth() - FileConstants.WINDOW_MARGIN;
	       			}
	       			
	    			
					if (!sidePanelVisible) {
	       				int adjustedHeight = displayHeight- bottomScrollHeight-30-sideButtonHeight-commentsLayout.getHeight();
	       				if(newTop > adjustedHeight ) {
	       					newTop = adjustedHeight;
	       				}
					}
					else 
					{ // when left panel is open
						// While the soft keyboard is accepting text, the bound is the parent
						// frame's height; otherwise it is the display minus the strip. The
						// resulting top keeps the box bottom 30 px above that bound.
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						int height = ((FrameLayout)commentsLayout.getParent()).getHeight();
					    if (!imm.isAcceptingText()) { 
					        height= displayHeight - bottomScrollHeight;
					    }
	       				int adjustedHeight = height - 15  - commentsLayout.getHeight();
	       				if(newTop > adjustedHeight ) {
	       					newTop = adjustedHeight-15;
	       				}
					}
					
					layoutParamsNew.leftMargin = newLeft;
					layoutParamsNew.topMargin = newTop;
					layoutParamsNew.rightMargin = FileConstants.OFFSET_MARGIN;
					layoutParamsNew.bottomMargin = FileConstants.OFFSET_MARGIN;
					commentsLayout.setLayoutParams(layoutParamsNew);
					break;
				}
				// Returning true consumes every event, which is what keeps MOVE events arriving
				// after the DOWN.
				return true;
			}
		});
		
		horizontalScrollLayout = (RelativeLayout)view.findViewById(R.id.horizontalScrollLayout);
		horizontalScrollView   = (HorizontalScrollView)view.findViewById(R.id.horizontalScrollView);
		horizontalScrollView.setSmoothScrollingEnabled(true);
		previousImageInScroll = (ImageView) view.findViewById(R.id.btnPrevoius);
		nextImageInScroll = (ImageView) view.findViewById(R.id.btnNext);
		
		settingsViewLayout = (LinearLayout)view.findViewById(R.id.configurationwindow);
		return view;
	}

	/**
	 * Progress goes to the activity on the caller's thread; the UI change runs on the UI thread.
	 * Values are rounded up, so 99.2 becomes 100 and counts as finished. Finishing sizes the
	 * surface to display minus strip minus two action bar heights, swaps the overlay for the
	 * surface, shows the action bar and applies disabled text bar and play states.
	 */
	public void updateProgressBar(final float progress) {
		surfaceActivity.setShowUnloadingWaitDialog(progress);
		surfaceActivity.runOnUiThread( new Runnable() { //schedule a modification for the UI thread
			@Override
			public void run() {
				int roundedValue = (int)Math.ceil(progress);
				if(roundedValue < 100){
					progressBar.setProgress(roundedValue);
				} else {
					DisplayMetrics metrics = surfaceActivity.getResources().getDisplayMetrics();
	    			int displayHeight = metrics.heightPixels;
	    			int bottomScrollHeight = horizontalScrollLayout.getHeight();
					TypedValue tv = new TypedValue();
					Theme theme = surfaceActivity.getTheme();
					theme.resolveAttribute(android.R.attr.actionBarSize, tv, true);
					int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
					
					displayHeight = displayHeight - bottomScrollHeight - (actionBarHeight * 2);
					getGlSurfaceView().getLayoutParams().height = displayHeight;
					surfaceFrameLayout.getLayoutParams().height = displayHeight;
					
					progressLayout.setVisibility(View.GONE);
					surfaceFrameLayout.setVisibility(View.VISIBLE);
					
					surfaceActivity.getActionBar().show();
					if(!surfaceActivity.isTextBarEnabled()) {
						surfaceActivity.setColorFilteringRequired(true);
						hideCommentsLayout();
						surfaceActivity.disableTextBar();
					}
					if(!surfaceActivity.isPlayButtonEnabled()) {
						surfaceActivity.disablePlayButton();
					}
				}
			}
		});
	}

	/**
	 * The engine reports only an id, so a probe step carrying just that id is matched against the
	 * list through equals and indexOf. FINISHED re-enables play. STARTED highlights when the step
	 * differs from the current one or playAll is set, and also when nothing is selected. Any other
	 * event highlights only on a change.
	 */
	@Override
	public void notifyStepChanged(final DVLSTEPEVENT event, final Long stepID) {
		final SDVLStep step = new SDVLStep();
		step.id = stepID;
		surfaceActivity.runOnUiThread( new Runnable() { 
			@Override
			public void run() {
				final SDVLStep prevStep = getCurrentStep();
				if(DVLSTEPEVENT.FINISHED == event) {
					surfaceActivity.enablePlayButton();
				}
				else if(DVLSTEPEVENT.STARTED == event) {
					// && binds tighter than ||, so playAll alone forces the highlight even with no
					// current step.
					if(prevStep != null && !prevStep.equals(step) || playAll) {
						highlightSelectedStep(step);
						playAll=false;
					}
					// After a highlight that found the step, the index is no longer -1, so this
					// repeats only when the step is absent from the list.
					if(selectedStepIndex == -1) {
						highlightSelectedStep(step);
					}
				}
				else {
					if(prevStep != null && !prevStep.equals(step)) {
						highlightSelectedStep(step);
					}
				}
			}
			// playAll and highlightStep are set before the synthetic click, so the click handler
			// selects the thumbnail without restarting playback. With the left panel visible, the
			// step is shown under the procedures tab instead, and no click happens.
			protected void highlightSelectedStep(final SDVLStep step) {
				playAll = true;
				highlightStep= true;
				selectedStepIndex = stepsForSelectedProcedure.indexOf(step);
				if(selectedStepIndex >= 0) {
	        		setCurrentStep(stepsForSelectedProcedure.get(selectedStepIndex));
	        	}
	        	if(surfaceActivity.surfaceLeftFragment.isVisible()) {
	        		surfaceActivity.setStepOnProceduresTab(); //open the step under Procedures Tab
	        		surfaceActivity.refreshConsumedAndVisiblePartsList();
	        	}
	        	else if(selectedStepIndex >= 0){
	        		final RelativeLayout mylayout = (RelativeLayout) stepsViewLayout.getChildAt(selectedStepIndex);
	        		// Sound is muted for the programmatic click; the click handler turns it back
	        		// on.
	        		mylayout.getChildAt(0).setSoundEffectsEnabled(false);
	        		mylayout.getChildAt(0).performClick();
	        		smoothScrollInHorizontalView(mylayout, false);
	        	}
			}
		});
	}

	/**
	 * Rebuilds the strip from stepsForSelectedProcedure. Without collapse, the first step becomes
	 * current, so the list must be non-empty, which setStepsForProcedure guarantees.
	 */
	protected void addStepsHorizontalView() {
		surfaceActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	/*
                 * This method initializes the horizontal scroll view and all the 
                 * images that have to be present in it
                */
                stepsViewLayout = (LinearLayout)view.findViewById(R.id.steps_preview);
                if(!verticalViewCollapse) {
	                setCurrentStep(stepsForSelectedProcedure.iterator().next());
	                firstStepID = currentStep.id;
                }
                // Clearing first keeps child indexes aligned with list indexes.
                stepsViewLayout.removeAllViews(); // Clear earlier layout
                //iterating and adding layouts
                for(SDVLStep step: stepsForSelectedProcedure) {
                        View thumbnailLayout = insertThumbnailImage(step);
                        stepsViewLayout.addView(thumbnailLayout);
                }
                
                nextImageInScroll.setOnClickListener(scrollButtonOnClickListener);
                previousImageInScroll.setOnClickListener(scrollButtonOnClickListener);

                // Restores the earlier selection without replaying it via highlightStep. The
                // scroll waits one second so the new thumbnails have been laid out, because their
                // positions are zero until then.
                if(verticalViewCollapse) {
	                if(selectedStepIndex > -1) {
	                	highlightStep = true;
	                	final RelativeLayout layout = (RelativeLayout) stepsViewLayout.getChildAt(selectedStepIndex);
	                	layout.getChildAt(0).setSoundEffectsEnabled(false);
	                	layout.getChildAt(0).performClick();
	                	Handler handler = new Handler();
	            		handler.postDelayed(new Runnable() {
	            			@Override
	            			public void run() {
	            				smoothScrollInHorizontalView(layout, true);
	            			}
	            		}, 1000);
	                }
                	verticalViewCollapse = false;
                }
            }
    });
}

	/**
	 * Does nothing when comments are switched off. The description row is hidden for null or empty
	 * text; all texts pass through the activity's localization.
	 */
	protected void displayComments(SDVLStep step) {
		if (!surfaceActivity.isShowComments()) {
			return;
		}
		stepSelected = true;
		commentsLayout.setVisibility(View.VISIBLE);
		setProcedureNameWithIcon(surfaceActivity.localizeValue(selectedProcedureName));	
		stepNameView.setText(surfaceActivity.localizeValue(step.name));
		if(step.description!=null && (!step.description.isEmpty())) {
			stepDescriptionView.setVisibility(View.VISIBLE);
			stepDescriptionView.setText(surfaceActivity.localizeValue(step.description));
		} else {
			stepDescriptionView.setVisibility(View.GONE);
		}
		reAlignCommentsLayout();
	}
	
	/**
	 * Resetting to wrap content lets the box re-measure for the new text. One immediate clamp is
	 * followed by the 50 ms handler loop, which corrects from the real laid-out size.
	 */
	private void reAlignCommentsLayout() {
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)commentsLayout.getLayoutParams();
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		commentsLayout.setLayoutParams(layoutParams);		
		fitCommentLayout(layoutParams);
		refresh = true;
		Message refreshMessage = new Message();
       	refreshComments.sendMessageDelayed(refreshMessage, 50);

	}

	/**
	 * One-shot clamp from the current bounds, using the same margin rules as the drag handler.
	 * With the side panel open, both bottom checks below compute the same bound, because
	 * sideButtonHeight is 0.
	 */
	private void fitCommentLayout(FrameLayout.LayoutParams layoutParams) {
		boolean sidePanelVisible = surfaceActivity.surfaceLeftFragment.isVisible();

		// re attaching comment layout
		int commentsLeft = commentsLayout.getLeft(), commentsTop = commentsLayout.getTop();
		DisplayMetrics metrics = surfaceActivity.getResources().getDisplayMetrics();
		int displayWidth = metrics.widthPixels;
		int displayHeight = metrics.heightPixels;
		int bottomScrollHeight = horizontalScrollLayout.getHeight();
		int parentWidth = displayWidth, sideButtonHeight = bottomScrollHeight;
		
		if(sidePanelVisible) {
			double leftNavGap = displayWidth * FileConstants.SURFACE_WIDTH_RESIZE_ON_LEFT_VISIBLE;
			// Example: with a scale factor of 0.6 on a 1000 px display, parentWidth would be 590.
			parentWidth = (int)(leftNavGap) - 10;
			sideButtonHeight = 0;
		}
		
		if(commentsLeft < FileConstants.WINDOW_MARGIN) {
			commentsLeft = FileConstants.WINDOW_MARGIN;
		}
		if(commentsTop < FileConstants.WINDOW_MARGIN) {
			commentsTop = FileConstants.WINDOW_MARGIN;
		}
		if(commentsLeft + commentsLayout.getWidth() > parentWidth -FileConstants.WINDOW_MARGIN) {
			commentsLeft = parentWidth - commentsLayout.getWidth() -FileConstants.WINDOW_MARGIN;
		}
		
		  //when the given text fits into the layout without cutting, this resets the paddings and marging for the commentlayout
		if(sidePanelVisible) {
			int adjustedHeight = displayHeight- bottomScrollHeight-30-commentsLayout.getHeight();
			if(commentsTop > adjustedHeight ) {
				commentsTop = adjustedHeight;
			}
		}
		
		int adjustedHeight = displayHeight- bottomScrollHeight-30-sideButtonHeight-commentsLayout.getHeight();
		
		if(commentsTop > adjustedHeight ) {
			commentsTop = adjustedHeight;
		}
		layoutParams.leftMargin = commentsLeft ;
		layoutParams.topMargin = commentsTop;
		layoutParams.rightMargin = FileConstants.OFFSET_MARGIN;
		layoutParams.bottomMargin = FileConstants.OFFSET_MARGIN;
		commentsLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Sets the current step before asking the activity to play; clearing playAll means later
	 * STARTED events are compared against this step.
	 */
	protected void playStep(SDVLStep step) {
		setCurrentStep(step);
		surfaceActivity.play(1);
		playAll=false;
	}

	/**
	 * Previous stops at 0 and Next at the last child. The clicked thumbnail then plays unless
	 * highlightStep is set. Previous always scrolls; Next scrolls only when the thumbnail is
	 * hidden behind an arrow.
	 */
	private OnClickListener scrollButtonOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean scrollToPrevious = true;
			if(v.getId()== R.id.btnPrevoius) {
				if(selectedStepIndex>0) {
					selectedStepIndex--;
				}
			}
			else if(v.getId()== R.id.btnNext) {
				if(selectedStepIndex< stepsViewLayout.getChildCount() -1) {
					selectedStepIndex++;
				}
				scrollToPrevious = false;
			}
			if(selectedStepIndex > -1) {
				RelativeLayout mylayout = (RelativeLayout) stepsViewLayout.getChildAt(selectedStepIndex);
				mylayout.getChildAt(0).performClick();
				smoothScrollInHorizontalView(mylayout, scrollToPrevious);
			}
		}

	};


	protected void hideCommentsLayout() {
		commentsLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Only re-shows the box after a step has been displayed, so an empty box never appears.
	 */
	protected void showCommentsLayout() {
		if(stepSelected) {
			commentsLayout.setVisibility(View.VISIBLE);
		}
	}

	protected void hideBottomScroll() {
		horizontalScrollLayout.setVisibility(View.GONE);
	}
	protected void showBottomScroll() {
		// The strip returns only when the procedure has steps.
		if(bottomScrollNeeded) {
			horizontalScrollLayout.setVisibility(View.VISIBLE);
		}
	}
	
	protected void smoothScrollInHorizontalView(RelativeLayout myLayout, boolean scrollLeftNeeded) {
		/*
		 *  This function is to facilitate smooth scrolling of step slide
		 *  if it hides behind the arrows, it will scroll incrementally one by one using scrollLeftNeeded flag
		 *  to move to left or right.
		 *  
		 */
		if(scrollLeftNeeded || (myLayout.getRight()>nextImageInScroll.getLeft() || myLayout.getLeft() <previousImageInScroll.getRight())) {
			// x equals left minus half the width, so the thumbnail starts half its width into the
			// viewport. Example: left 600, width 200 gives x 500.
			int x = (myLayout.getLeft() + myLayout.getRight()) /2 - myLayout.getWidth(); 
			horizontalScrollView.smoothScrollTo(x, 0);
		}
	}

	/**
	 * Acts only while the box is on screen. The width is 60% of the display; a box past half that
	 * width minus 100 is moved to half that width minus 200. Example: on a 1000 px display, width
	 * 600; a left of 250 exceeds 200 and becomes 100.
	 */
	protected void realignCommentLayout() {
		if(commentsLayout != null && commentsLayout.isShown()){
			DisplayMetrics metrics = surfaceActivity.getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			double leftBarWidth =  width * 0.60;
			width = (int) (leftBarWidth);
			int commentsLeft = commentsLayout.getLeft();
			int commentsTop = commentsLayout.getTop();
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)commentsLayout.getLayoutParams();
			if(commentsLeft > (width/2) - 100) {
				layoutParams.setMargins( width/2 - 200 ,commentsTop, 200, 100);
			} else {
				layoutParams.setMargins( commentsLeft, commentsTop, 200, 30);
			}
			commentsLayout.setLayoutParams(layoutParams);
		}
	}
	
	private View insertThumbnailImage(final SDVLStep step) {
		/*
		 *  This function creates a relative layout which contains image view, border view
		 *  which will be added to the horizontal scroll view bottom panel
		 */
		Bitmap bitmap;
		SDVLImage img = new SDVLImage(); 
		// Uses the scene's thumbnail for the step id when a scene is attached and returns data,
		// otherwise the bundled placeholder.
		if(	m_core.GetRenderer().GetAttachedScene() != null &&
			m_core.GetRenderer().GetAttachedScene().RetrieveThumbnail(step.id, img).Succeeded() && 
			img.data != null) {
			bitmap = BitmapFactory.decodeByteArray(img.data, 0, img.data.length);
		}
		else {
			bitmap = BitmapFactory.decodeResource(surfaceActivity.getResources(), R.drawable.nothumbnailimage2x);
		}
		// Child 0 is the clickable image and child 1 the selection marker; clearSelection, the
		// scroll listener and step highlighting rely on this order.
		RelativeLayout relativeLayout = new RelativeLayout(surfaceActivity.getApplicationContext());
		relativeLayout.setGravity(Gravity.CENTER);
		relativeLayout.setClickable(true);
		final ImageView imageView = new ImageView(surfaceActivity.getApplicationContext());
		
		final ImageView bottomBarArrowView = new ImageView(surfaceActivity.getApplicationContext());		
		bottomBarArrowView.setImageBitmap(BitmapFactory.decodeResource(surfaceActivity.getResources(), R.drawable.bottom_thumbnail_border_2x));
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		bottomBarArrowView.setVisibility(View.GONE);
		surfaceActivity.setLayoutParamsForStepImage(relativeLayout, imageView, bottomBarArrowView);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click hides the old marker and shows the comments. It then reads the index
				// back from the strip and either plays the step, pausing first during playAll, or,
				// under highlightStep, just clears both flags. The new marker is shown last.
				if(v instanceof ImageView) {
					selectedImageLayout = ((RelativeLayout)v.getParent());
					clearSelection();
					previousSelectedLayout = selectedImageLayout;
					displayComments(step);
					selectedStepIndex = stepsViewLayout.indexOfChild(selectedImageLayout);
					((RelativeLayout) stepsViewLayout.getChildAt(selectedStepIndex)).getChildAt(0).setSoundEffectsEnabled(true);
					if(!highlightStep) {
						if(playAll) {
							surfaceActivity.pauseStep();
						}
						playStep(step);
					}
					else {
						highlightStep = false;
						playAll = false;
					}
					bottomBarArrowView.setVisibility(View.VISIBLE);
				}
			}
		});
		relativeLayout.addView(imageView);
		relativeLayout.addView(bottomBarArrowView);
		return relativeLayout;
	}
	private void clearSelection() {
		if(previousSelectedLayout != null) {
			ImageView imageView = (ImageView)previousSelectedLayout.getChildAt(1);
			if(imageView != null) {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	private void setProcedureNameWithIcon(String text) {
		// The two leading spaces separate the text from the icon placed before it.
		procedureNameView.setText("  "+text);
		Drawable imgDrawable = getResources().getDrawable(isProcedures() ? R.drawable.step_bar_button_item : R.drawable.picture_bar_button_item);
		imgDrawable.setBounds(0, 0, 60, 60);
		// The final bounds are the drawable's minimum size; the first setBounds is overwritten by
		// this one.
		imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
		// Multiplying by black zeroes the source colour and the add term supplies dark gray, so
		// the icon is drawn as flat dark gray.
		imgDrawable.setColorFilter(new LightingColorFilter(Color.BLACK, getResources().getColor(R.color.dark_gray)));
		procedureNameView.setCompoundDrawables(imgDrawable, null, null, null);
	}

	/*
	 * Function to toggle visibility of configuration windows
	 */
	public void toggleVisibility() {
		if(settingsViewLayout.getVisibility() == View.GONE){
			settingsViewLayout.setVisibility(View.VISIBLE);
			DisplayMetrics metrics = surfaceActivity.getResources().getDisplayMetrics();
			float width = metrics.widthPixels;
			// Places the window 20 px in from the display's right edge, based on its current
			// width.
			settingsViewLayout.setX(width - (settingsViewLayout.getWidth()+20));
		}else{
			settingsViewLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Caps the comments box when its text outgrows the space. Example: parentWidth 800 with the
	 * side panel drops by 100 and then 60, leaving 640; a wider name or description forces width
	 * 640. A description taller than surfaceHeight minus 60 caps the height.
	 */
	private void realignCommentsLayoutForLargeComments(int parentWidth, int surfaceHeight, boolean sidePanelVisible) {
		//check if comment layout doesn't fits into the surface
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) commentsLayout.getLayoutParams();
		final TextView stepName = (TextView)commentsLayout.findViewById(R.id.step_name);
		final TextView stepDescription = (TextView)commentsLayout.findViewById(R.id.step_description);
		int texviewMargins = 60;
		
		if(sidePanelVisible) {
			parentWidth -=100;
		} 
		
		int stepNameWidth = stepName.getWidth();
		int titleDescriptionWidth = stepDescription.getWidth();
		int titleDescriptionHeight = stepDescription.getHeight();

		parentWidth -= texviewMargins;
      	if(stepNameWidth > parentWidth || titleDescriptionWidth > parentWidth) {
			layoutParams.width = parentWidth;
			commentsLayout.setLayoutParams(layoutParams);
		}
		
      	surfaceHeight -= texviewMargins;
		if(titleDescriptionHeight > surfaceHeight) {
			layoutParams.height =  surfaceHeight;
			commentsLayout.setLayoutParams(layoutParams);
		}
	}
	
	public boolean isSurfaceResized() {
		return surfaceResized;
	}

	public void setSurfaceResized(boolean surfaceResized) {
		this.surfaceResized = surfaceResized;
	}

	/**
	 * Computes the two surface heights for resizeSurfaceHeight from the display height minus
	 * action bar and status bar. The status bar height is the top of the window's visible frame.
	 */
	public void saveSurfaceHeight() {
        DisplayMetrics metrics = surfaceActivity.getResources().getDisplayMetrics();
        Rect rectangle = new Rect();
        Window window = surfaceActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        TypedValue tv = new TypedValue();
        Theme currentTheme = surfaceActivity.getTheme();
        currentTheme.resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
        //Define the size of bottom panel in surface separately
        final float BOTTOM_PANEL_DIMENSIONS = 0.85f;
        float centimetersPerInch = 2.54f;
        // Converts 0.85 cm to pixels through the vertical dpi. Example: ydpi 320 gives
        // 320*0.85/2.54 = 107 px; with heightPixels 1920, action bar 112 and status bar 48, the
        // main panel is 1760 and the bottom panel 1653.
        int bottomPanelHeight = (int) ((metrics.ydpi * BOTTOM_PANEL_DIMENSIONS) / centimetersPerInch);
        int height = metrics.heightPixels - actionBarHeight - statusBarHeight;
        surfaceHeightMainPanel = height;
        surfaceHeightBottomPanel = height - bottomPanelHeight;
    }

	public View getGlSurfaceView() {
		return glSurfaceView;
	}

	/**
	 * Request surface view to redraw itself
	 */
	public void requestSurfaceRender() {
		// glSurfaceView was found by this same id, and findViewById matches the view itself first,
		// so this returns it cast to Surface.
		Surface surface = ((Surface)(glSurfaceView.findViewById(R.id.graphics_glsurfaceview1)));
		surface.requestRender();
	}

	public void setGlSurfaceView(View glSurfaceView) {
		this.glSurfaceView = glSurfaceView;
	}
}
