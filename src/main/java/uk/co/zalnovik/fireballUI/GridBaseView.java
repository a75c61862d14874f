/*
 * Implements an abstract Android View that fits a grid of squares to the view, draws layered
 * bitmaps for each square, turns touches into piece selection and drags, and runs timed animations
 * on the squares. Layout in refreshGridPositions runs from onSizeChanged once mViewInitialised is
 * set. It scales and positions every square and rebuilds importantSquares, the array that drawing,
 * animation and id lookups iterate. Each setup method stores its animation state in the m_animate*
 * fields and schedules ticks through RefreshHandler. Each tick calls animationUpdate, which
 * changes square shifts, images or alpha, invalidates the affected area and schedules the next
 * tick until the animation ends. Subclasses supply the game rules through the gameSpecific*
 * callbacks, plus the bitmap cache size and board refreshes; defineGrid and InitGridBaseView must
 * run before layout and animation.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base view for a grid-based game board.
 *
 * This class exposes functions which allow single-piece, multi-piece, drop,
 * frame and alpha animations of the grid squares.
 */
public abstract class GridBaseView extends View {
	
	//animation engine
	public static final int ANIMATION_MOVE = 0;
	/**
	 * These type codes are stored in m_animationType and choose the branch animationUpdate takes
	 * on each tick. Only types other than move and multi-move can repeat when they reach their
	 * last step.
	 */
	public static final int ANIMATION_FRAME = 1;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_CUSTOM = 3;
	public static final int ANIMATION_MOVE_DROP = 4;
	public static final int ANIMATION_MOVE_MULTI = 5;
	
	/**
	 * Each completion code equals its ANIMATION_* counterpart, because animationUpdate derives the
	 * code by adding the animation type to MESSAGE_ANIMATION_COMPLETE_MOVE.
	 */
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	
	/**
	 * These values are stored in m_animateFrameType and choose the layer a frame or alpha
	 * animation changes. Frame animations treat anything other than BASE and HIGHLIGHT as the
	 * floater layer. Alpha animations treat anything other than BASE and EXTRA as the floater
	 * layer.
	 */
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_EXTRA = 3;
	public static final int ANIMATION_MAX_FRAMES = 20;

	public static final int FRAMES_OF_PIECE_ANIM = 15;

	/**
	 * Means no pointer is being tracked. While mActivePointerId holds this value, ACTION_MOVE in
	 * the multi-touch branch does nothing.
	 */
	public static final int INVALID_POINTER_ID = -1;

	//view access modes
	public static final int MODE_GAMEPLAY = 0;
	/**
	 * viewAccessMode holds one of these. Only MODE_GAMEPLAY lets onTouchEvent act on input, and
	 * MODE_ANIMATING lets animationUpdate run non-passive steps. MODE_LOCKED blocks both, so a
	 * tick that arrives while locked does nothing and schedules no further tick.
	 */
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;
	
	/**
	 * This is the only message code RefreshHandler acts on, and each delivery runs a single
	 * animationUpdate tick. It travels on mRedrawHandler and never on mActivityHandler, so it
	 * cannot be confused with the completion codes even though both sets share values.
	 */
	public static final int MESSAGE_REFRESH = 5;
	
	/**
	 * Rows of squares indexed as [row][column] and built by defineGrid. Every loop here
	 * dereferences it without a null check, so defineGrid must run before any clearing, layout,
	 * lookup or cleanup call.
	 */
	protected GridSquareBase[][] gridDefinition;	

	//squares with a valid id (id != -1), used for fast access
	protected GridSquareBase[] importantSquares;

	/**
	 * Pointer position at which the current selection began, recorded by selectPieceFromPointer
	 * when a piece is picked.
	 */
	protected short mDragStartX, mDragStartY;
	/**
	 * Written by getSquareFromPointer on every call, including calls that miss every square.
	 */
	protected short m_selectionPctX, m_selectionPctY;

	/**
	 * Holds either a floater type id or a square id, depending on mFloaterTypeBasedMovement when
	 * the piece was selected; -1 means nothing is highlighted. onDraw compares it with each
	 * square's floaterTypeID to decide where to draw the highlight image.
	 */
	public short mHighlightedID = -1;
	/**
	 * While true, onDraw draws the highlight opaque rather than at half alpha, and touch moves and
	 * releases reach the subclass drag callbacks.
	 */
	protected boolean mPieceSelected = false;

	/**
	 * When set, selecting a piece marks every square that shares its floater type as animated, so
	 * one drag shift moves them all together.
	 */
	protected boolean mFloaterTypeBasedMovement = false;

	/**
	 * Id of the pointer that began the current gesture. Multi-touch moves read coordinates from
	 * this pointer, and release or cancel resets it.
	 */
	protected int mActivePointerId = INVALID_POINTER_ID;
	
	//counts the moves made during the current drag
	protected int m_movesMadeThisDrag = 0;
	
	/**
	 * Read by animationUpdate and onTouchEvent. The animation setup methods, the end of an
	 * animation and setViewAccessMode change it.
	 */
	protected int viewAccessMode = MODE_GAMEPLAY;
	/**
	 * Gates both the layout in onSizeChanged and all drawing in onDraw. Nothing shown here sets it
	 * true, so the subclass has to set it before the first size change that should lay out the
	 * grid.
	 */
	protected boolean mViewInitialised = false;
    
	/**
	 * Last view size received in onSizeChanged, before any rotation swap.
	 */
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;

	//last pointer position
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long	 mCurrentPointerTime = 0;//available for gestures
	protected float mCurrentPointerPressure = 0f;//available for gestures
	    
    //Handler
    protected Handler mActivityHandler = null;

	//options
    //used for games which don't need to drag pieces -- this simplifies the touch code
    protected boolean mDraggingAllowed = true;
    
    //keep the selection after pressing on a piece that is not a legal drag target
	protected boolean mKeepSelectionAfterPointerPress = false;

	//value returned from onTouchEvent when the input is not acted on
	protected boolean mTouchBooleanOnConsume = true;
	
	//passive animations run while the view stays in gameplay mode
	protected boolean m_animationPassive;
	/**
	 * When set, a passive animation calls refreshBoardState(false) as it finishes. Without it the
	 * board keeps whatever the last passive tick left.
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;
	
	//whether touch input is ignored once the game is over
	public boolean inputNotAllowInEndGame(){return true;}
	
	//can be overridden by game specific children
	public boolean getRenderHighlights(){return !isInTouchMode() && mHasFocus;}
	
	/**
	 * Updated in onFocusChanged. getRenderHighlights shows highlights only while the view has
	 * focus and is not in touch mode.
	 */
	protected boolean mHasFocus;
	
    //the grid can be laid out rotated by 90 degrees
	protected boolean mRotate90Degrees = false;
	
	/**
	 * Pixel size of the laid-out grid, summed in refreshGridPositions from the scaled squares of
	 * the first row and first column. The whole-grid background and foreground bitmaps are created
	 * at this size.
	 */
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;

	//bitmap cache for the square images
    protected short mBitmapCount = 0;
	/**
	 * getMaxBitmaps() is called here while this base class is being constructed, before any
	 * subclass field initialisers run. An override must return a value that does not depend on
	 * subclass instance fields.
	 */
	protected Bitmap[] mBitmapArray = new Bitmap[getMaxBitmaps()];
	/**
	 * Parallel to mBitmapArray: slot i holds the drawable id its bitmap was rendered from.
	 * getBitmapIndex scans it to reuse a bitmap rather than render the same resource twice.
	 */
	protected int[] mDrawableRefArray = new int[getMaxBitmaps()];
	protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];
	
	/**
	 * Whole-grid images drawn at the grid's top-left square. Each load method creates its bitmap
	 * only while the field is null, so a new image needs clearAllBitmaps or a new layout first.
	 */
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	
	/**
	 * One Paint is shared by every draw call, and each layer sets its alpha before drawing. A new
	 * layer must set its own alpha rather than rely on what the previous layer left.
	 */
	protected final Paint mPaint = new Paint();
	
	/**
	 * Built without an explicit Looper, this Handler delivers ticks on the thread that constructed
	 * the view, so animationUpdate runs there. handlerCleanUp nulls the field, after which every
	 * scheduling call is skipped.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();
    
    /**
     * Stores the handler that receives completion codes. A non-passive animation calls sendMessage
     * on it as it ends, so this must run before any such animation finishes.
     */
    public void InitGridBaseView(Handler activityHandler){

    	mActivityHandler = activityHandler;
    }

	/**
	 * Only forwards to View. The grid, handler and layout are set up later through defineGrid,
	 * InitGridBaseView and onSizeChanged.
	 */
	public GridBaseView(Context context, AttributeSet attrs){
    	 super(context, attrs);

	}

    public GridBaseView(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);

	}  

	/**
	 * Runs one animation tick, called by RefreshHandler and directly by the alpha and frame setup
	 * methods. It either repeats or ends an animation that has reached its last step, or advances
	 * the step counter, applies the update for the current type and schedules the next tick. It
	 * does nothing unless the view is animating or a passive animation is running in gameplay
	 * mode.
	 */
	public void animationUpdate(){
		
		
		// Passive animations run while gameplay input stays enabled. They end without a completion
		// message and refresh the board only if mAutoRefreshAfterPassiveAnim is set.
		if(viewAccessMode == MODE_ANIMATING || (viewAccessMode == MODE_GAMEPLAY && m_animationPassive)){
		
			boolean repeatAnim = false;
			// Move and multi-move animations never repeat. Other types with repeats left restart
			// at -1 with the direction flipped. The -1 falls into the stepping branch below, which
			// increments it to 0 and schedules the next tick, so the sequence plays again (in
			// reverse for alpha). A repeat count of -1 loops until cleared.
			if((m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax) && 
					(m_animationType != ANIMATION_MOVE) && (m_animationType != ANIMATION_MOVE_MULTI)){
				// A repeat count of -1 always repeats, and a positive count is decremented on each
				// repeat. With frameRepeats 2 the sequence plays three times in all: the first
				// pass, then one repeat at count 2 and one at count 1.
				if(m_animateFrameRepeats == -1){repeatAnim = true;}
				if(m_animateFrameRepeats > 0){repeatAnim = true; m_animateFrameRepeats--;}
				if(repeatAnim){
					m_animateMoveIntervalsPassed = -1;
					m_animationDirection = -m_animationDirection;
				}
			}
	
			//end this animation
			if(m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax){
				//first call engine to do the logic
				if(!m_animationPassive){
					
					// A non-passive ending commits the move first, then asks for a follow-up
					// animation. Only when none remains is the activity told, input re-enabled and
					// the board refreshed. mActivityHandler must have been set through
					// InitGridBaseView by this point.
					gameSpecificMakeMove(false);
					
					//anymore animations?
					if(!gameSpecificGetNextAnimation()){
						// The message code is MESSAGE_ANIMATION_COMPLETE_MOVE plus the animation
						// type. Each MESSAGE_ANIMATION_COMPLETE_* value must therefore stay equal
						// to the matching ANIMATION_* value; both run from 0 to 5.
						mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ANIMATION_COMPLETE_MOVE + m_animationType));
						viewAccessMode = MODE_GAMEPLAY;
						
						// Input returns to gameplay and the board is refreshed only when
						// gameSpecificGetNextAnimation returns false. If it returns true, all
						// three steps are skipped, so the mode left by the next setup call stays
						// in force and input remains blocked across a chain of animations.
						postAnimationRefreshBoardState(false);
					}
				}
				else{
					//end this animation
					viewAccessMode = MODE_GAMEPLAY;
					if(mAutoRefreshAfterPassiveAnim){
						refreshBoardState(false);
					}
				}
			}
			else{
				// The counter advances before the update is applied. Setups that start at 0
				// therefore first show step 1 after one delay, while the alpha and frame setups
				// start at -1 and show step 0 at once.
				m_animateMoveIntervalsPassed++;
				//sine ease-in/ease-out along the movement vector
				if(m_animationType == ANIMATION_MOVE){
					
				    // Sine ease-in/ease-out from 0 to 1. Step 0 gives (1+sin(-π/2))/2 = 0, the
				    // last step gives 1 and halfway gives 0.5. With a maximum of 10, step 2 gives
				    // about 0.095, so the piece starts slowly, speeds up in the middle and slows
				    // at the end.
				    double anim = (1+ Math.sin((m_animateMoveIntervalsPassed * Math.PI)/(float)m_animateMoveIntervalsMax - (Math.PI/2)))/2;
				    // The easing value scales the end offset, and the result is truncated toward
				    // zero. With an end shift of 60 and anim 0.5 the piece is 30 pixels along.
				    int shiftX = (int) ((float)m_animateMoveEndShiftX * anim);
				    int shiftY = (int) ((float)m_animateMoveEndShiftY * anim);
	
				    // Rotation follows the same easing curve, so a rotation from 0 to 90 degrees
				    // reaches 45 halfway through, truncated to a whole degree.
				    int shiftRotate = (int) ((m_animateRotateEnd - m_animateRotateStart) * anim);
				    // Only a non-zero rotation range asks setDragShift for the enlarged redraw box
				    // that covers a rotated piece.
				    boolean rotating = ((m_animateRotateEnd - m_animateRotateStart) != 0)?true:false;
	
				    // Clamping keeps a shift from passing the end offset.
				    if(Math.abs(shiftX) > Math.abs(m_animateMoveEndShiftX)){shiftX = m_animateMoveEndShiftX;}
				    if(Math.abs(shiftY) > Math.abs(m_animateMoveEndShiftY)){shiftY = m_animateMoveEndShiftY;}
	
					// The start shift is added after easing, so the piece travels from the start
					// shift to the start shift plus the end shift. The end shift is a distance,
					// not an absolute target.
					setDragShift(m_animateMoveStartShiftX + shiftX,
							m_animateMoveStartShiftY + shiftY, m_animateRotateStart + shiftRotate, rotating);
				}
				else if(m_animationType == ANIMATION_MOVE_MULTI){
					
					// One easing value per tick is shared by every animated square. Each square
					// scales its own animShift by it, so squares with longer paths move faster.
					double anim = (1+ Math.sin((m_animateMoveIntervalsPassed * Math.PI)/(float)m_animateMoveIntervalsMax - (Math.PI/2)))/2;

					for(int i=0; i<importantSquares.length; i++){
						
						if(importantSquares[i].beingAnimated){
						
							// Each square eases toward its own stored target offset. All squares
							// share one timeline, so they finish together.
							int shiftX = (int) ((float)importantSquares[i].animShiftX * anim);
							int shiftY = (int) ((float)importantSquares[i].animShiftY * anim);
		
							if(Math.abs(shiftX) > Math.abs(importantSquares[i].animShiftX)){shiftX = importantSquares[i].animShiftX;}
							if(Math.abs(shiftY) > Math.abs(importantSquares[i].animShiftY)){shiftY = importantSquares[i].animShiftY;}
		
							// Forcing the shift means a square whose target offset is zero is
							// still written and redrawn each tick, and its rotation is cleared.
							setDragShift_Single(importantSquares[i], shiftX, shiftY, true);
						}
					}
				}
				else if(m_animationType == ANIMATION_MOVE_DROP){

					boolean dropEnded = true;
					for(int i=0; i<importantSquares.length; i++){
						
						if(importantSquares[i].beingAnimated){
							
							// The drop distance grows with the square of elapsed frames, giving an
							// accelerating fall. With scaler 2 and 5 frames past the square's
							// offset, the drop is (2*5)^2 = 100 pixels. A positive frameAnimOffset
							// delays a square's start; the count is clamped at 0 so delayed
							// squares stay put.
							int frameCount = m_animateMoveIntervalsPassed - importantSquares[i].frameAnimOffset;
							if(frameCount< 0){frameCount = 0;}
							// Elapsed frames are scaled by m_animateMoveDropSpeedScaler, then
							// squared on the next line.
							float anim = (float)m_animateMoveDropSpeedScaler *frameCount;
							anim = anim *anim;
							int shiftX = m_animateMoveStartShiftX;
							int shiftY = m_animateMoveStartShiftY + (int)anim;
							// A square that reaches the end Y is clamped there. Once every
							// animated square has landed, the step counter jumps to the maximum so
							// the next tick ends the drop. The horizontal shift stays at the start
							// X throughout; drops do not use the end X.
							if((float)shiftY >= m_animateMoveEndShiftY){
								shiftY = m_animateMoveEndShiftY;
								setDragShift_Single(importantSquares[i], shiftX, shiftY, true);}
							else{
								dropEnded = false;
								// Passing false means a square whose shift is still zero, such as
								// one held back by its offset while the start shift is zero, is
								// neither updated nor redrawn.
								setDragShift_Single(importantSquares[i], shiftX, shiftY, false);	    
							}
						}
					}
					if(dropEnded){m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;}//ended
				}
				else if(m_animationType == ANIMATION_FRAME){
					
					for(int i=0; i<importantSquares.length; i++){
	
						if(importantSquares[i].beingAnimated){
	
							// Each square reads frame (step + its offset), so offsets stagger
							// squares along the same frame list. Steps that map outside the list
							// leave that square's image unchanged.
							int frameID = m_animateMoveIntervalsPassed + importantSquares[i].frameAnimOffset;
							
							if((frameID >= 0) && (frameID < m_animateFrameDrawableIDs.length)){
						
								if(m_animateFrameType == ANIMATION_FRAME_BASE){
									// Each load looks the square up by id with a full grid scan.
									// The bitmap cache returns frames already rendered, so only
									// the first pass of a sequence creates bitmaps.
									loadBaseImage(importantSquares[i].id, m_animateFrameDrawableIDs[frameID]);
								}
								else if(m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT){
									loadHighlightImage(importantSquares[i].id, m_animateFrameDrawableIDs[frameID]);
								}
								else{
									//frames are floaters by default
									loadFloaterImage(importantSquares[i].id, m_animateFrameDrawableIDs[frameID], (short)0, Bitmap.Config.ARGB_8888);
								}
							}
						}
					}
				}
				else if(m_animationType == ANIMATION_ALPHA){
					
					// Alpha is interpolated linearly in integer steps. With start 0, end 255,
					// maximum 10 and step 4 the value is 102; running in reverse gives 255 - 102 =
					// 153 instead.
					int anim100 = (int) (((float)(m_animateAlphaEnd - m_animateAlphaStart) * m_animateMoveIntervalsPassed) / 
							m_animateMoveIntervalsMax);

					//reverse direction runs back from the end alpha
					if(m_animationDirection == -1){anim100 = (m_animateAlphaEnd - m_animateAlphaStart) - anim100; }
					short curAlpha = (short)(anim100 + m_animateAlphaStart);

					for(int i=0; i<importantSquares.length; i++){
	
						if(importantSquares[i].beingAnimated){
	
							// onDraw reads the chosen alpha field when it paints that layer.
							if(m_animateFrameType == ANIMATION_FRAME_BASE){
								importantSquares[i].baseAlpha = curAlpha;}
							else if(m_animateFrameType == ANIMATION_FRAME_EXTRA){
								importantSquares[i].extraAlpha = curAlpha;}
							else{
								//floaters by default
								importantSquares[i].floaterAlpha = curAlpha;
							}
						    // needsRendering is not set here. onDraw marks any important square
						    // that intersects the clip bounds produced by this invalidate, so the
						    // square is repainted with its new alpha.
						    invalidate(importantSquares[i].posX, importantSquares[i].posY,
					    		importantSquares[i].posX + importantSquares[i].sizeX, importantSquares[i].posY + importantSquares[i].sizeY);
						}
					}
				}
				
				// The next tick is scheduled only from the stepping branch. When an animation ends
				// nothing is rescheduled here, so the loop stops unless a new setup call schedules
				// another step.
				if(mRedrawHandler != null)
			        mRedrawHandler.sleep(m_animationFrameTime);
			}
		}
	}

	/**
	 * Pending steps are cancelled while mRedrawHandler still exists. After handlerCleanUp it is
	 * null, so later setup calls schedule nothing.
	 */
	public void cleanUpGridBaseView(){

	     // clearAllDraggingAndAnimation walks gridDefinition, so this cleanup requires defineGrid
	     // to have run. Because it runs before handlerCleanUp, any pending tick is removed while
	     // the handler still exists.
	     this.clearAllDraggingAndAnimation();		
		 handlerCleanUp();
		 clearAllBitmaps();	
		 mActivityHandler = null;
	}

    /**
     * Called with false when a non-passive animation ends; its return value is not used here.
     */
    public abstract boolean gameSpecificMakeMove(boolean byRefreshFunction);
    /**
     * A true return skips the completion message, the return to gameplay mode and
     * postAnimationRefreshBoardState.
     */
    public abstract boolean gameSpecificGetNextAnimation();
    /**
     * Asked with mHighlightedID right after a press selects a piece. A false result deselects the
     * piece unless mKeepSelectionAfterPointerPress is set.
     */
    public abstract boolean gameSpecificIsLegalDragTarget(int squareID);  
    /**
     * Called for every move event while a piece is selected and dragging is allowed; its return
     * value is not used here.
     */
    public abstract int gameSpecificDragFunction(short inputX, short inputY);  
    /**
     * Called on release or cancel while a piece is selected and dragging is allowed; its return
     * value is not used here.
     */
    public abstract int gameSpecificFinishDrag(short inputX, short inputY); 

    /**
     * Called with false after the last animation in a chain ends and input has been re-enabled.
     */
    public abstract void postAnimationRefreshBoardState(boolean staticBoardState);
    /**
     * Called with false after every layout in onSizeChanged, and after passive animations when
     * mAutoRefreshAfterPassiveAnim is set.
     */
    public abstract void refreshBoardState(boolean initialLayout);
    /**
     * Checked before any touch handling and again before a piece can be selected.
     */
    public abstract boolean isGameOver();

	/**
	 * Recycles the three whole-grid bitmaps and every cached square bitmap, so the next layout
	 * size renders fresh ones. refreshGridPositions calls it for this reason.
	 */
	public void clearAllBitmaps(){

		 if(mBitmapBackground != null){ mBitmapBackground.recycle();  mBitmapBackground = null;}
		 if(mBitmapBackground2 != null){ mBitmapBackground2.recycle();  mBitmapBackground2 = null;}
		 if(mBitmapForeground != null){ mBitmapForeground.recycle();  mBitmapForeground = null;}
		 mBitmapCount = 0;
		 // Lookups only scan slots below mBitmapCount, so resetting the count is what empties the
		 // cache.
		 for(int i=0;i<getMaxBitmaps();i++){
			 if(mBitmapArray[i] != null){
				 mBitmapArray[i].recycle();
				 mBitmapArray[i] = null;
				 mDrawableRefArray[i] = -1;
				 mSquareTypeRefArray[i] = -1;
			 }
		 }
	}
	
	public void clearAllDraggingAndAnimation(){

		//disable all pending animation
		if(mRedrawHandler != null){
			// Removing every pending message halts a running animation without sending a
			// completion message, and the access mode is left unchanged.
			mRedrawHandler.removeCallbacksAndMessages(null);}
		m_movesMadeThisDrag = 0;
		mPieceSelected = false;
		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			// Squares that were moved or animated are flagged for redraw before their shift is
			// zeroed.
			if(gridDefinition[i][j].beingAnimated || gridDefinition[i][j].floaterShiftX != 0 ||
					gridDefinition[i][j].floaterShiftY != 0){
				gridDefinition[i][j].needsRendering = true;}
			gridDefinition[i][j].beingAnimated = false;
			gridDefinition[i][j].floaterShiftX = 0;
			gridDefinition[i][j].floaterShiftY = 0;
			gridDefinition[i][j].floaterRotation = 0;
		}}
		invalidate();
	}

	public void clearBeingAnimated(){

		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			gridDefinition[i][j].beingAnimated = false;
		}}
	}
	
	public void clearGridSquareTempData(){
		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			GridSquareBase sq = gridDefinition[i][j];
			sq.clearGridSquare_Temporary();
		    invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
		}}
	}

	public void defineGrid(short[][] initIDs, short[][] initEstateX, short[][] initEstateY){

		gridDefinition = new GridSquareBase[initIDs.length][];
		// Each row is sized from initIDs, so rows may differ in length. initEstateX and
		// initEstateY need at least the same shape.
		for (int i = 0; i< initIDs.length; i++){gridDefinition[i] = new GridSquareBase[initIDs[i].length];
		}

		// full combine loop
		for (int i = 0; i< initIDs.length; i++){
			for (int j = 0; j< initIDs[i].length; j++){
				gridDefinition[i][j] = new GridSquareBase(initIDs[i][j], (short)j, (short)i, initEstateX[i][j], initEstateY[i][j]);}
		}
	}

	/**
	 * Returns the cache slot for drawableID. On a miss it renders the drawable into a new
	 * ARGB_8888 bitmap of the given size and stores it in the next free slot.
	 */
	public int getBitmapIndex(int toWidth, int toHeight, int drawableID){
		
		// The cache is keyed only by drawable id. A drawable already loaded is returned at the
		// size and colour config of its first request, even for a different square or for an extra
		// image.
		for(int i=0;i<mBitmapCount;i++){
			if(mDrawableRefArray[i] == drawableID){
				return i;
			}
		}
		
		// When the cache is full this returns -1, and callers then leave the square unchanged.
		if(mBitmapCount < getMaxBitmaps()){
			
			//setup piece pictures
	        Drawable drawable = getContext().getResources().getDrawable(drawableID);
	       	// Rendering once at the target size lets onDraw copy the bitmap without scaling on
	       	// every frame.
	       	mBitmapArray[mBitmapCount] = Bitmap.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(mBitmapArray[mBitmapCount]);
	        drawable.setBounds(0, 0, toWidth, toHeight);
			drawable.draw(canvas);
			mDrawableRefArray[mBitmapCount] = drawableID;
			
			mBitmapCount++;
			// Slots fill in order from 0, so the new bitmap's index is one less than the
			// incremented count.
			return mBitmapCount-1;
		}
		else{
			// assert only throws when Java assertions are enabled. Otherwise the caller gets -1
			// and leaves its square unchanged.
			assert false;//max bitmaps exceeded per game
			return -1;
		}
	}

	/**
	 * Works like the size-based overload, but takes the size from the square with id squareID, or
	 * its extra size when extra is true, and renders with the requested colour config.
	 */
	public int getBitmapIndex(int squareID, int drawableID, Bitmap.Config colorConfig, boolean extra){
		
		for(int i=0;i<mBitmapCount;i++){
			if(mDrawableRefArray[i] == drawableID){
				return i;
			}
		}
		
		// The size (or extra size) of the square squareID sets the bitmap dimensions. An
		// unknown id returns -1 without caching anything.
		if(mBitmapCount < getMaxBitmaps()){
			
			//setup piece pictures
			GridSquareBase sq = getSquare(squareID); 
			if(sq != null){
		        Drawable drawable = getContext().getResources().getDrawable(drawableID);
		        int toWidth = sq.sizeX;
		        int toHeight = sq.sizeY;
		        if(extra){
		        	toWidth = sq.extraSizeX;
		        	toHeight = sq.extraSizeY;
		        }
		       	mBitmapArray[mBitmapCount] = Bitmap.createBitmap(toWidth, toHeight, colorConfig);
		        Canvas canvas = new Canvas(mBitmapArray[mBitmapCount]);
		        drawable.setBounds(0, 0, toWidth, toHeight);
				drawable.draw(canvas);
				mDrawableRefArray[mBitmapCount] = drawableID;
				
				mBitmapCount++;
				return mBitmapCount-1;
			}
			else{
				return -1;
			}
		}
		else{
			assert false;//max bitmaps exceeded per game
			return -1;
		}
	}

	//size of the bitmap cache, set by the game specific child
	public abstract int getMaxBitmaps();

	public boolean getRenderHighlightsOnAnim(){return false;}

    /**
     * Scans the whole grid in row order, including squares with id -1, and returns the first match
     * or null. Asking for -1 can therefore return a square that has no valid id.
     */
    public GridSquareBase getSquare(int squareID){
    	
    	for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
	
			  if(gridDefinition[i][j].id == squareID){
				  return gridDefinition[i][j];}
			  }
    	}
    	return null;
    }

    //returns null when the position is outside the grid
	public GridSquareBase getSquareFromGridPos(int gridX, int gridY){

		// Rows are indexed by y and columns by x.
		if((gridY < gridDefinition.length)&&(gridY >= 0)){
			if((gridX < gridDefinition[gridY].length)&&(gridX >= 0)){
				return gridDefinition[gridY][gridX];
			}
		}
		return null;
	}

	/**
	 * Hit-tests every square in row order, including squares with id -1. If squares overlap, the
	 * first one in row order wins.
	 */
	public GridSquareBase getSquareFromPointer(short mouseX, short mouseY){

		m_selectionPctX = 0;
		m_selectionPctY = 0;
	
		for(int i=0; i<gridDefinition.length; i++){
			for(int j=0; j<gridDefinition[i].length; j++){
	
				// Bounds are half-open, so a touch on a shared edge belongs to the square to its
				// right or below.
				if((mouseX >= gridDefinition[i][j].posX) && (mouseX < gridDefinition[i][j].posX + gridDefinition[i][j].sizeX)){
					if((mouseY >= gridDefinition[i][j].posY) && (mouseY < gridDefinition[i][j].posY + gridDefinition[i][j].sizeY)){
			
						int clickX = (mouseX - gridDefinition[i][j].posX);
						int clickY = (mouseY - gridDefinition[i][j].posY);
						// Selection percentages locate the touch inside the square, from 0 to 99.
						// A square at x 100 with width 50, touched at x 125, gives 50. Both reset
						// to 0 when no square is hit.
						m_selectionPctX = (short)(clickX * 100/gridDefinition[i][j].sizeX);
						m_selectionPctY = (short)(clickY * 100/gridDefinition[i][j].sizeY);
						return gridDefinition[i][j];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches only importantSquares and returns the first square with a matching floater type, or
	 * null. importantSquares must already exist, so a layout has to have run.
	 */
	public GridSquareBase getSquareOfFloaterID(short floatID){

		for(int i=0; i<importantSquares.length; i++){
			if(importantSquares[i].floaterTypeID == floatID){
				return importantSquares[i];
			}
		}
	
		return null;
	}

	/**
	 * Like getSquare, but limited to importantSquares, so it sees only squares that had a valid id
	 * at the last layout.
	 */
	public GridSquareBase getSquareOfSquareID(short SquareID){
		
		for(int i=0; i<importantSquares.length; i++){
			
			if(importantSquares[i].id == SquareID){
				return importantSquares[i];
			}
		}
	
		return null;
	}

	/**
	 * Every scheduling call checks mRedrawHandler for null, so once this runs no animation tick
	 * can be queued again.
	 */
	public void handlerCleanUp(){

        if(mRedrawHandler != null){
        	mRedrawHandler.removeCallbacksAndMessages(null);
        	mRedrawHandler = null;
        }
	}

	/**
	 * Renders the second background once at grid size, swapped when rotated. mGridWidth and
	 * mGridHeight start at 0, so this must follow a layout, because Bitmap.createBitmap rejects
	 * zero dimensions.
	 */
	public void loadBackground2Image(int backImageResourceID){
		
	    //setup piece pictures
		if(mBitmapBackground2 == null){
	        Drawable drawable = getContext().getResources().getDrawable(backImageResourceID);
	        // The rotated layout swaps width and height.
	        if(mRotate90Degrees){
	        	mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	        	Canvas canvas = new Canvas(mBitmapBackground2);
	        	drawable.setBounds(0, 0, mGridHeight, mGridWidth);
	        	drawable.draw(canvas);
	        }
	        else{
	        	mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
	        	Canvas canvas = new Canvas(mBitmapBackground2);
	        	drawable.setBounds(0, 0, mGridWidth, mGridHeight);
	        	drawable.draw(canvas);
	        }
		}
	}
	
	/**
	 * Full-colour ARGB_8888 background, created only while no background exists and sized like the
	 * second background.
	 */
	public void loadBackgroundImage(int backImageResourceID){
		
	    //setup piece pictures
		if(mBitmapBackground == null){
	        Drawable drawable = getContext().getResources().getDrawable(backImageResourceID);
	        if(mRotate90Degrees){
	        	mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	        	Canvas canvas = new Canvas(mBitmapBackground);
	        	drawable.setBounds(0, 0, mGridHeight, mGridWidth);
	        	drawable.draw(canvas);
	        }
	        else{
	        	mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
	        	Canvas canvas = new Canvas(mBitmapBackground);
	        	drawable.setBounds(0, 0, mGridWidth, mGridHeight);
	        	drawable.draw(canvas);
	        }
		}
	}
		
	/**
	 * Same as loadBackgroundImage, but uses ARGB_4444, which stores two bytes per pixel instead of
	 * four.
	 */
	public void loadBackgroundImage_LowQual(int backImageResourceID){
		
	    //setup piece pictures
		if(mBitmapBackground == null){
	        Drawable drawable = getContext().getResources().getDrawable(backImageResourceID);
	        if(mRotate90Degrees){
	        	mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
	        	Canvas canvas = new Canvas(mBitmapBackground);
	        	drawable.setBounds(0, 0, mGridHeight, mGridWidth);
	        	drawable.draw(canvas);
	        }
	        else{
	        	mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
	        	Canvas canvas = new Canvas(mBitmapBackground);
	        	drawable.setBounds(0, 0, mGridWidth, mGridHeight);
	        	drawable.draw(canvas);
	        }
		}
	}
	
	/**
	 * RGB_565 has no alpha channel, so this background is opaque. All three background variants
	 * share mBitmapBackground, so the first one loaded after clearAllBitmaps is the one that
	 * stays.
	 */
	public void loadBackgroundImage_NoAlpha(int backImageResourceID){
		
	    //setup piece pictures
		if(mBitmapBackground == null){
	        Drawable drawable = getContext().getResources().getDrawable(backImageResourceID);
	        if(mRotate90Degrees){
	        	mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
	        	Canvas canvas = new Canvas(mBitmapBackground);
	        	drawable.setBounds(0, 0, mGridHeight, mGridWidth);
	        	drawable.draw(canvas);
	        }
	        else{
	        	mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
	        	Canvas canvas = new Canvas(mBitmapBackground);
	        	drawable.setBounds(0, 0, mGridWidth, mGridHeight);
	        	drawable.draw(canvas);
	        }
		}
	}

	/**
	 * Points a square's base layer at the cached bitmap for a resource, rendering it at square
	 * size on first use. An unknown square id or a full cache leaves the square unchanged.
	 */
	public void loadBaseImage(int squareID, int baseImageResourceID){
		
		// -1 removes the image from the square. Otherwise a redraw happens only when the bitmap
		// actually changes.
		if(baseImageResourceID == -1){
			GridSquareBase sq = getSquare(squareID);
			if(sq != null){
				sq.baseImageID = -1;
				sq.needsRendering = true;
				invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
			}			
		}
		else{
			int bitmapIndex = getBitmapIndex(squareID, baseImageResourceID, Bitmap.Config.ARGB_8888, false);
	
			if(bitmapIndex != -1){
				GridSquareBase sq = getSquare(squareID);
				if(sq != null){
					// The comparison is by cache slot, so loading the same resource again does no
					// redraw.
					if(sq.baseImageID != (short)bitmapIndex){
						sq.baseImageID = (short)bitmapIndex;
						sq.needsRendering = true;
			       	    invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
					}
				}
			}
		}
	}

	/**
	 * Follows the same flow as loadBaseImage for the extra layer, but sizes the bitmap to the
	 * square's extra size and uses the given config. Because the cache is keyed only by drawable,
	 * a resource already cached at another size is reused at that size.
	 */
	public void loadExtraImage(int squareID, int baseImageResourceID, Bitmap.Config colorConfig){
		
		if(baseImageResourceID == -1){
			GridSquareBase sq = getSquare(squareID);
			if(sq != null){
				sq.extraImageID = -1;
				sq.needsRendering = true;
				invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
			}			
		}
		else{
			
			int bitmapIndex = getBitmapIndex(squareID, baseImageResourceID, colorConfig, true);
			if(bitmapIndex != -1){
				GridSquareBase sq = getSquare(squareID);
				if(sq != null){
					if(sq.extraImageID != (short)bitmapIndex){
						sq.extraImageID = (short)bitmapIndex;
						sq.needsRendering = true;
			       	    invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
					}
				}
			}
		}
	}

	//floaters use the same config as the frame animation
	public void loadFloaterImage(int squareID, int floaterImageResourceID, short floaterTypeID){
		loadFloaterImage(squareID, floaterImageResourceID, floaterTypeID, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Sets or clears a square's floater image and type. Passing -1 clears both, which also stops
	 * the square from being selectable, since selectPieceFromPointer requires a floater type other
	 * than -1.
	 */
	public void loadFloaterImage(int squareID, int floaterImageResourceID, short floaterTypeID, Bitmap.Config colorConfig){
		
		if(floaterImageResourceID == -1){
			GridSquareBase sq = getSquare(squareID);
			if(sq != null){
				sq.floaterImageID = -1;
				sq.floaterTypeID = -1;
				sq.needsRendering = true;
				invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
			}			
		}
		else{
		
			int bitmapIndex = getBitmapIndex(squareID, floaterImageResourceID, colorConfig, false);
			if(bitmapIndex != -1){
				GridSquareBase sq = getSquare(squareID);
				if(sq != null){
					// A change of image or floater type resets the floater to fully opaque.
					if((sq.floaterImageID != (short)bitmapIndex)||(sq.floaterTypeID != floaterTypeID)){
						
						sq.floaterImageID = (short)bitmapIndex;
						sq.floaterTypeID = floaterTypeID;
						sq.needsRendering = true;
			       	    sq.floaterAlpha = 255;
			       	    invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
					}
				}
			}
		}
	}

	/**
	 * Drawn last in onDraw, above every square layer, and sized and anchored like the backgrounds.
	 */
	public void loadForegroundImage(int foreImageResourceID){
		
	    //setup piece pictures
	    if(mBitmapForeground == null){
	        Drawable drawable = getContext().getResources().getDrawable(foreImageResourceID);
	        if(mRotate90Degrees){
	        	mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	        	Canvas canvas = new Canvas(mBitmapForeground);
	        	drawable.setBounds(0, 0, mGridHeight, mGridWidth);
	        	drawable.draw(canvas);
	        }
	        else{
	        	mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
	        	Canvas canvas = new Canvas(mBitmapForeground);
	        	drawable.setBounds(0, 0, mGridWidth, mGridHeight);
	        	drawable.draw(canvas);
	        }
		}
	}
	
	/**
	 * The highlight is drawn beneath the floater at the floater's shifted position, and only for
	 * squares whose floater type equals mHighlightedID.
	 */
	public void loadHighlightImage(int squareID, int highlightImageResourceID){
		
		if(highlightImageResourceID == -1){
			GridSquareBase sq = getSquare(squareID);
			if(sq != null){
				sq.highlightImageID = -1;
				sq.needsRendering = true;
				invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
			}			
		}
		else{
		
			int bitmapIndex = getBitmapIndex(squareID, highlightImageResourceID, Bitmap.Config.ARGB_8888, false);
			if(bitmapIndex != -1){
				GridSquareBase sq = getSquare(squareID);
				if(sq != null){
					if(sq.highlightImageID != (short)bitmapIndex){
						sq.highlightImageID = (short)bitmapIndex;
						sq.needsRendering = true;
			       	    invalidate(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
					}
				}
			}
		}
	}

    /**
     * Repaints the board in layers. Squares already flagged for rendering are repainted, and so
     * are any that intersect the canvas clip, which follows the invalidated area.
     */
    @Override
    public void onDraw(Canvas canvas){
  	  super.onDraw(canvas);
  
  	  // importantSquares is also dereferenced below, and it exists only after a layout with a
  	  // positive size, so mViewInitialised should not be true before that.
  	  if(mViewInitialised && (gridDefinition != null)){
  		  
			GridSquareBase sq;
			
			boolean highlightersEnabled = getRenderHighlights();
			// Animated pieces get highlights only if the subclass enables
			// getRenderHighlightsOnAnim and normal highlights are on.
			boolean highlightersEnabledOnAnim = (getRenderHighlightsOnAnim())?
					highlightersEnabled:false;
	        
		    // The clip bounds reflect the area invalidated, so a partial invalidate marks only the
		    // squares it touches.
		    Rect tempRenderBounders = canvas.getClipBounds();
		    Rect tempBounders = new Rect();
	    
			//mark the squares inside the clip area for redraw
		  	mPaint.setAlpha(255);
			for(int i=0; i<importantSquares.length; i++){
				
				sq = importantSquares[i];
				tempBounders.set(sq.posX, sq.posY, sq.posX + sq.sizeX, sq.posY + sq.sizeY);
				if(Rect.intersects(tempRenderBounders, tempBounders)){sq.needsRendering = true;}
			}

	        // Backgrounds are drawn on every pass, and the squares are then painted over them. In
	        // the rotated layout the anchor is the last square of the last row.
	        if(mBitmapBackground != null){
	        	if(mRotate90Degrees){
	        		// The last square of the last row is the grid's top-left corner when rotated.
	        		int i = gridDefinition.length -1;
	        		int j = gridDefinition[i].length -1;
	    		    canvas.drawBitmap(mBitmapBackground, gridDefinition[i][j].posX, gridDefinition[i][j].posY, mPaint);
	        	}
	        	else{
	        		canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
	        	}
	        }
	  
	        if(mBitmapBackground2 != null){
	        	if(mRotate90Degrees){
	        		int i = gridDefinition.length -1;
	        		int j = gridDefinition[i].length -1;
	    		    canvas.drawBitmap(mBitmapBackground2, gridDefinition[i][j].posX, gridDefinition[i][j].posY, mPaint);
	        	}
	        	else{
	        		canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
	        	}
	        }
		  		        
	        // Layers are drawn bottom to top: backgrounds, base images, static floaters, animated
	        // or forced-last floaters, then the foreground. At each layer only flagged squares are
	        // redrawn.
	        for(int i=0; i<importantSquares.length; i++){
			        
			    // A negative image id means the layer is empty. A non-negative id must be a live
			    // slot in mBitmapArray.
			    if(importantSquares[i].baseImageID >= 0){
			    	
			    	//only squares flagged for rendering are redrawn
			    	if(importantSquares[i].needsRendering){
			      	  
			    		// Each square's own baseAlpha is applied, so alpha animations on the base
			    		// layer show here.
			    		mPaint.setAlpha(importantSquares[i].baseAlpha);
			    		canvas.drawBitmap(mBitmapArray[importantSquares[i].baseImageID], importantSquares[i].posX, importantSquares[i].posY, mPaint);
			    	}
			    }
			}
	
	      	//static floaters first
	      	for(int i=0; i<importantSquares.length; i++){
	      		
			    if(importantSquares[i].floaterImageID >= 0){
			    	
				    // Animated and forced-last floaters are skipped in this pass and drawn in the
				    // next, so they always appear above every static piece.
				    if(importantSquares[i].needsRendering && !importantSquares[i].beingAnimated && !importantSquares[i].forceRenderLast){
		   	      	    
					    if(highlightersEnabled && (importantSquares[i].highlightImageID >= 0))
					    {
						    // Every static square whose floater type equals mHighlightedID gets
						    // the highlight, so with floater-type movement all pieces of that type
						    // light up together.
						    if(importantSquares[i].floaterTypeID == mHighlightedID)
						    {
						    	// The highlight is drawn opaque for a selected piece and half
						    	// transparent (128) for one that is only highlighted.
						    	if(mPieceSelected){mPaint.setAlpha(255);}
						    	else{mPaint.setAlpha(128);}
			      	    	
						    	canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX,
					    			importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
						    }
					    }
					    mPaint.setAlpha(importantSquares[i].floaterAlpha);
					    canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX,
					    		importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
	      	      	  
					    if(importantSquares[i].extraImageID >= 0){
					    	try
					    	{
						    	mPaint.setAlpha(importantSquares[i].extraAlpha);
								// The extra image is placed relative to the floater's shifted
								// position, so it moves with a dragged or animated piece.
								canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].extraShiftX,
										importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].extraShiftY, mPaint);
					    	}catch(Throwable th){
					    		//a failed extra image draw does not stop the rest of the board
					    	}
					    }
				    }
				}
			}
		       	  
	      	//animated and forced-last floaters are drawn on top
	      	for(int i=0; i<importantSquares.length; i++){
	      		
			    if(importantSquares[i].floaterImageID >= 0){
			    	
				    if(importantSquares[i].beingAnimated || importantSquares[i].forceRenderLast){
					    // Rotation is about the centre of the shifted square. save and restore are
					    // paired only when the rotation is non-zero.
					    if(importantSquares[i].floaterRotation != 0){canvas.save();
					      canvas.rotate(importantSquares[i].floaterRotation, importantSquares[i].posX + importantSquares[i].floaterShiftX + (importantSquares[i].sizeX/2),
					    		  importantSquares[i].posY + importantSquares[i].floaterShiftY + (importantSquares[i].sizeY/2));}
	      		
					    if(highlightersEnabledOnAnim && (importantSquares[i].highlightImageID >= 0))
					    {
						    if(importantSquares[i].floaterTypeID == mHighlightedID)
						    {
						    	if(mPieceSelected){mPaint.setAlpha(255);}
						    	else{mPaint.setAlpha(128);}
			      	    	
						    	canvas.drawBitmap(mBitmapArray[importantSquares[i].highlightImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX,
					    			importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
						    }
					    }
					    // The floater is drawn after its highlight, so it covers the highlight
					    // where the two overlap.
					    mPaint.setAlpha(importantSquares[i].floaterAlpha);
					    canvas.drawBitmap(mBitmapArray[importantSquares[i].floaterImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX,
					    		importantSquares[i].posY + importantSquares[i].floaterShiftY, mPaint);
	      	      	  
					    if(importantSquares[i].extraImageID >= 0){
					    	try
					    	{
						    	mPaint.setAlpha(importantSquares[i].extraAlpha);
								canvas.drawBitmap(mBitmapArray[importantSquares[i].extraImageID], importantSquares[i].posX + importantSquares[i].floaterShiftX + importantSquares[i].extraShiftX,
										importantSquares[i].posY + importantSquares[i].floaterShiftY + importantSquares[i].extraShiftY, mPaint);
					    	}catch(Throwable th){
					    		//a failed extra image draw does not stop the rest of the board
					    	}
					    	// Alpha is reset after the extra image.
					    	mPaint.setAlpha(255);
					    }

					    if(importantSquares[i].floaterRotation != 0){canvas.restore();}
				    }
			    }
		      	  
			    // Every important square's flag is cleared after its last layer, so it needs a new
			    // invalidate or load call to be redrawn.
			    importantSquares[i].needsRendering = false;
			}
	
	        // The foreground is painted at full alpha over everything, anchored like the
	        // backgrounds.
	        if(mBitmapForeground != null){
	        	
			    mPaint.setAlpha(255);
	    		if(mRotate90Degrees){
	    			int i = gridDefinition.length -1;
	    			int j = gridDefinition[i].length -1;
	    			canvas.drawBitmap(mBitmapForeground, gridDefinition[i][j].posX, gridDefinition[i][j].posY, mPaint);
	        	} else{
	        		canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
	        	}
	        }
  	  }

    }

	  //animation state
	  protected int m_animateFrameType;	
	  /**
	   * m_animationDirection is 1 or -1 and flips on every repeat; only the alpha branch reads it.
	   * The alpha start and end values are in the 0 to 255 range used by Paint.
	   */
	  protected int m_animationType, m_animationDirection, m_animateAlphaStart, m_animateAlphaEnd;
	  protected int m_animateFrameRepeats;					//-1 == repeat indefinitely
	  /**
	   * Delay in milliseconds between ticks, replaced by every setup call.
	   */
	  protected long m_animationFrameTime = 20;
	  /**
	   * Offset added to every eased move shift, and the starting vertical offset of a drop.
	   */
	  protected int m_animateMoveStartShiftX, m_animateMoveStartShiftY;
	  /**
	   * For moves this is a distance added to the start shift. For drops the Y value is the
	   * absolute shift at which a falling square stops.
	   */
	  protected int m_animateMoveEndShiftX, m_animateMoveEndShiftY;
	  /**
	   * Step counter and its limit. A tick that finds the counter at or past the limit repeats or
	   * ends the animation instead of stepping.
	   */
	  protected int m_animateMoveIntervalsPassed, m_animateMoveIntervalsMax;
	  /**
	   * Drawable ids for frame animations, indexed by the step plus each square's frame offset.
	   */
	  protected int[] m_animateFrameDrawableIDs;

	  /**
	   * Degrees passed to canvas.rotate in onDraw. Single moves ease between start and end.
	   */
	  protected float m_animateRotateStart, m_animateRotateEnd;
	  /**
	   * Multiplied by the frames elapsed for a square and then squared to give its drop distance
	   * in pixels.
	   */
	  protected float m_animateMoveDropSpeedScaler;

    @Override
    protected void onFocusChanged(boolean gainFocus, 
            int direction, Rect prevFocus) {

        super.onFocusChanged(gainFocus, direction, prevFocus);
        // Focus decides whether getRenderHighlights returns true, so the whole view is invalidated
        // to show or hide highlights.
        mHasFocus = gainFocus;
        invalidate();
    }

@Override
    protected void onSizeChanged(int w, int h, int previousWidth, int previousHeight){
    	
    	// Layout waits until the subclass marks the view initialised. Rotation is reset before
    	// onSizeChangedSpecific, so the subclass can turn it back on before refreshGridPositions
    	// reads it. The board is refreshed last, after positions and bitmaps are rebuilt.
    	if(mViewInitialised){
	    	
	    	mControlWidth = w;
	    	mControlHeight = h;
	    	mRotate90Degrees = false;
	    	
	        setFocusable(true); //needed to get key events
	        onSizeChangedSpecific(w, h);
	        refreshGridPositions(w, h);
	        refreshBoardState(false);
    	}
    }
	
	/**
	 * Receives the full view size before grid positions are computed, and is the place where
	 * mRotate90Degrees can be set again.
	 */
	public abstract void onSizeChangedSpecific(int w, int h);
	

   /**
    * Handle touch screen motion event
    */
  @Override
  public boolean onTouchEvent(MotionEvent event){
	  
	// Stays true unless a press misses every piece or input is not accepted in the current mode,
	// in which case mTouchBooleanOnConsume is returned instead.
	boolean consumed = true;
	  // When the game is over and input is blocked, the event returns mTouchBooleanOnConsume with
	  // no other processing.
	  if(isGameOver()){if(inputNotAllowInEndGame()){return mTouchBooleanOnConsume;}}
	  
      // Used only by the single-pointer branch to detect a press.
      final int action = event.getAction(); 

	  // Time and pressure are recorded for every event, even one that is then ignored because of
	  // the access mode.
	  mCurrentPointerTime = event.getEventTime();
	  mCurrentPointerPressure = event.getPressure();

      if(viewAccessMode == MODE_GAMEPLAY){
       	      	
    	  // API levels below 5 lack the multi-touch calls, so this branch reads a single pointer
    	  // straight from the event.
    	  if(Integer.parseInt(Build.VERSION.SDK) < 5)
    	  {
    		  
    		    mCurrentPointerX = (short)event.getX();
    		    mCurrentPointerY = (short)event.getY();

		      if (action == MotionEvent.ACTION_DOWN) {	  
	    		  // A new press cancels pending animation steps, passive ones included, and clears
	    		  // drag shifts.
	    		  clearAllDraggingAndAnimation();
	    		  
			      // selectPieceFromPointer clears any earlier highlight first and returns true
			      // only for a square that carries a floater.
			      if(selectPieceFromPointer((short)event.getX(), (short)event.getY())){
			    	  if(mDraggingAllowed){
			    		  // A piece that is not a legal drag target is deselected again unless
			    		  // mKeepSelectionAfterPointerPress is set.
			    		  if(!gameSpecificIsLegalDragTarget(mHighlightedID)){
			    			  if(!mKeepSelectionAfterPointerPress){
					    		  clearAllDraggingAndAnimation();
					    		  mHighlightedID = -1;
					    		  mPieceSelected = false;
					    	  }
			    		  }
		    		  }
			      }
			      else{
			    	  //no piece selected
			    	  consumed = mTouchBooleanOnConsume;
			      }
		      }
		      else if(event.getAction() == MotionEvent.ACTION_MOVE){
		    	  // Moves act only while a piece is selected and highlighted. Otherwise they pass
		    	  // through with consumed still true.
		    	  if(mPieceSelected && (mHighlightedID >= 0)){
		        	  if(mDraggingAllowed){
		      		      gameSpecificDragFunction((short)event.getX(), (short)event.getY());
		        	  }
		    	  }
		      }
		      else if(event.getAction() == MotionEvent.ACTION_UP
		    		  || event.getAction() == MotionEvent.ACTION_CANCEL){
		    	  // Release and cancel are handled alike, so a cancelled gesture still finishes
		    	  // the drag at the position the event reports.
		    	  if(mPieceSelected && (mHighlightedID >= 0)){
		        	  if(mDraggingAllowed){
		      		      gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
		        	  }
		    	  }
		      }
    	  }
    	  else{
    		  //NB: this does not debounce the input
    		  mCurrentPointerX = (short)event.getX();
    		  mCurrentPointerY = (short)event.getY();
    		  
		      int actionType = PointerAPIWrapper.getActionType(event);
	
		      // Lifting any secondary finger is treated as a full release, which ends the drag.
		      if(PointerAPIWrapper.isACTION_POINTER_UP_event(event)){
		    	  actionType = MotionEvent.ACTION_UP;
		      } 
		      
		      switch (actionType) {
		      case MotionEvent.ACTION_DOWN:
		    	  // The first pointer down is tracked, and moves follow that pointer's
		    	  // coordinates.
		    	  mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
		    	  
		    	  // The pointer id is recorded before clearing, so the new gesture is tracked even
		    	  // if the press selects nothing.
		    	  clearAllDraggingAndAnimation();
	    		  
				  if(selectPieceFromPointer((short)event.getX(), (short)event.getY())){
					if(mDraggingAllowed){
						if(!gameSpecificIsLegalDragTarget(mHighlightedID)){
							
							if(!mKeepSelectionAfterPointerPress){
						    	clearAllDraggingAndAnimation();
						    	mHighlightedID = -1;
						    	mPieceSelected = false;					    	  
							}
						}
					}
				  }
	    		  else{
	    			  consumed = mTouchBooleanOnConsume;
	    		  }
		      
		        break;
		      case MotionEvent.ACTION_MOVE:
		    	  
		        // A move that arrives with no tracked pointer, after a release or before any
		        // press, is ignored entirely.
		        if (mActivePointerId != INVALID_POINTER_ID){
		        	if(mPieceSelected && (mHighlightedID >= 0)){
			        	if(mDraggingAllowed){
				        	// Coordinates come from the tracked pointer rather than from index 0,
				        	// so a second finger does not steer the drag while the first stays
				        	// down.
				        	final int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
				        	final float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
				        	final float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
				        	
				        	mCurrentPointerX = (short)x;
				        	mCurrentPointerY = (short)y;
								
				            gameSpecificDragFunction((short)x, (short)y);
			        	}
			        }
		        	// The whole view is invalidated on every tracked move, even when no piece is
		        	// selected.
		        	invalidate();
		        }
		        break;
		      case MotionEvent.ACTION_UP:   
		      case MotionEvent.ACTION_CANCEL:  
		    	  
		    	  // Releasing stops pointer tracking until the next press.
		    	  mActivePointerId = INVALID_POINTER_ID;
		    	  
		    	  if(mPieceSelected && (mHighlightedID >= 0)){
		        	  if(mDraggingAllowed){
		        		  // The release position comes from event.getX and getY, the first pointer
		        		  // in the event, not from the tracked pointer.
		        		  gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
		        	  }
		    	  }
		    	  break;
		      }
    	  }
      }
      else{
    	  // While animating or locked, touches are not acted on.
    	  consumed = mTouchBooleanOnConsume;
      }
      return consumed;
  }
  
  /**
   * Subclass hook, empty here. It runs after every square is positioned but before
   * importantSquares is rebuilt, and receives the layout size, swapped when rotated.
   */
  public void postRefreshGridPositionsSpecific(int w, int h){}
  
  /**
   * Scales every square from its estate to pixels, centres the grid and assigns positions for the
   * normal or the rotated layout, then rebuilds importantSquares. A zero or negative size changes
   * nothing.
   */
  public void refreshGridPositions(int w, int h){

	  if((w > 0)&&(h > 0)){
		  
		// Rotation swaps the width and height used for layout.
		int newW = w, newH = h;
		if(mRotate90Degrees){
			newH = w; newW = h;
		}
		  
		//need to clear any old bitmaps from last size
		clearAllBitmaps();

		  int gridWidth = 0;
	      int gridHeight = 0;
		  
		  // Total height sums the first square of each row, and total width sums row 0. Rows are
		  // therefore expected to share row 0's column widths.
		  for(int i=0; i < gridDefinition.length; i++){
			  gridHeight += gridDefinition[i][0].estateY;}
		  for(int j=0; j < gridDefinition[0].length; j++){
			  gridWidth += gridDefinition[0][j].estateX;}
	
		  // A single scale factor, the smaller of the two ratios, keeps the squares' proportions
		  // and fits the whole grid in the view. Estates summing to 80 by 80 in a 480x800 view
		  // give ratios 6 and 10, so 6 is used: squares of estate 10 become 60x60 and the grid
		  // 480x480.
		  float wPct = (float)newW / gridWidth;
		  float hPct = (float)newH / gridHeight;
		  if(hPct < wPct){wPct = hPct;}
		  
		  //scale all squares by the same factor
		  for(int i=0; i < gridDefinition.length; i++){for(int j=0; j < gridDefinition[i].length; j++){
			  // Sizes are truncated to whole pixels, so the grid can end a few pixels short of the
			  // fitted size. The totals are summed again below from these truncated sizes for that
			  // reason.
			  gridDefinition[i][j].sizeX = (short)(gridDefinition[i][j].estateX * wPct);
			  gridDefinition[i][j].sizeY = (short)(gridDefinition[i][j].estateY * wPct);
		  }}

		  gridWidth = 0;
	      gridHeight = 0;
		  
		  for(int i=0; i < gridDefinition.length; i++){
			  gridHeight += gridDefinition[i][0].sizeY;}
		  for(int j=0; j < gridDefinition[0].length; j++){
			  gridWidth += gridDefinition[0][j].sizeX;}

	      // These totals size the whole-grid bitmaps and are used for centring.
	      mGridWidth = gridWidth;
	      mGridHeight = gridHeight;
			  
		  //centre the grid in the control
		  int x = (newW/2) - (gridWidth/2);
		  int y = (newH/2) - (gridHeight/2);
	
		  int x2, y2;

		  if(mRotate90Degrees){
			  // tempX starts at the vertical centring offset, which in the rotated frame is the
			  // gap between the first row and the view's right edge. With a real width of 480 and
			  // a grid height of 400 the gap is 40, and each later row moves left by one row
			  // height.
			  int tempX = y;
			  for(int i = 0; i< gridDefinition.length; i++){
				  x2 = 0;
				  for(int j = 0; j< gridDefinition[i].length; j++){
					  // In the rotated layout, newH is the view's real width. Rows run right to
					  // left across the screen and columns run bottom to top.
					  gridDefinition[i][j].posX = (short)(newH - tempX - gridDefinition[i][j].sizeY);
					  // With newW 800, which is the view's real height, a centring offset x of 160
					  // and squares 60 wide, column 0 sits at posY 800 - 0 - 160 - 60 = 580 and
					  // column 1 at 520.
					  gridDefinition[i][j].posY = (short)(newW - x2 - x - gridDefinition[i][j].sizeX);//posY reduces as X increases
					  x2 += gridDefinition[i][j].sizeX;}
				  tempX += gridDefinition[i][0].sizeY;}
		  }
		  else{
			  y2 = y;
			  for(int i = 0; i< gridDefinition.length; i++){
				  x2 = x;
				  for(int j = 0; j< gridDefinition[i].length; j++){
					  gridDefinition[i][j].posX = (short)x2;
					  gridDefinition[i][j].posY = (short)y2;
					  x2 += gridDefinition[i][j].sizeX;}
				  y2 += gridDefinition[i][0].sizeY;}		  
		  }
		  
		  postRefreshGridPositionsSpecific(newW, newH);

		  //collect the squares with a valid id
		  int importantSquareCount = 0;

		  for(int i=0; i < gridDefinition.length; i++){for(int j=0; j < gridDefinition[i].length; j++){
			  
			  // Squares with id -1 take up space in the layout but are left out of
			  // importantSquares, so they are never drawn or animated.
			  if(gridDefinition[i][j].id != -1){
				  importantSquareCount++;
			  }
		  }}
		  
		  // importantSquares is rebuilt on every layout. Drawing, animation and lookup by id all
		  // iterate it, so it is null until the first layout with a positive size.
		  importantSquares = new GridSquareBase[importantSquareCount];
		  importantSquareCount = 0;
		  
		  for(int i=0; i < gridDefinition.length; i++){for(int j=0; j < gridDefinition[i].length; j++){
			  
			  if(gridDefinition[i][j].id != -1){
				  importantSquares[importantSquareCount] = gridDefinition[i][j];
				  importantSquareCount++;
			  }
		  }}
	  }
  }

	  /**
	   * Hit-tests the pointer, records the selection and marks the squares that will move with it.
	   * Any earlier highlight is cleared first, even when the touch misses, but once the game is
	   * over nothing changes at all.
	   */
	  public boolean selectPieceFromPointer(short mouseX, short mouseY){
		  
		  boolean result = false;
		  
		 if(!isGameOver()){
			  		  
			mHighlightedID = -1;
			mPieceSelected = false;
			
			  GridSquareBase sq = getSquareFromPointer(mouseX, mouseY);
			  if(sq != null){
				  
				// Only squares carrying a floater can be selected. With floater-type movement
				// every square sharing the floater type is marked animated; otherwise only the
				// touched square is.
				if(sq.floaterTypeID != -1){

					if(mFloaterTypeBasedMovement){
						mHighlightedID = sq.floaterTypeID;
						// Marking by floater type clears the flag on every other square first.
						setBeingAnimated_FloatType(mHighlightedID);
					}
					else{
						mHighlightedID = sq.id;
						// Marking by square id adds to the existing set; onTouchEvent has already
						// cleared all flags through clearAllDraggingAndAnimation.
						setBeingAnimated_SquareID(mHighlightedID);
					}

					m_movesMadeThisDrag = 0;
				
					mPieceSelected = true;
					mDragStartX = mouseX;
					mDragStartY = mouseY;
					
					// Clear any leftover shift on the newly marked squares.
					setDragShift(0,0, 0, false);//reset any temporary move
				
					result = true;//selection made
				}
			}
		 }
		 
		 return result;
	  }

	/**
	 * Squares with id -1 are included, although only important squares are later shifted and
	 * drawn.
	 */
	public void setBeingAnimated_FloatType(short floatTypeID){
		
		for(int i=0; i < gridDefinition.length; i++){for(int j=0; j < gridDefinition[i].length; j++){

			// Clears the flag on every square before marking. setBeingAnimated_SquareID, by
			// contrast, adds to the existing set.
			gridDefinition[i][j].beingAnimated = false;
			if(gridDefinition[i][j].floaterTypeID == floatTypeID){
				gridDefinition[i][j].beingAnimated = true;
			}
		}}
	}

	/**
	 * Marks the source square animated and stores its offset to the target for
	 * ANIMATION_MOVE_MULTI. A missing id on either side does nothing. Calling it for several
	 * squares before setupAnimation_Multi moves them all together on one timeline.
	 */
	public void setBeingAnimated_FromTo(int fromSquareID, int toSquareID){
		
		GridSquareBase from = getSquare(fromSquareID); 
		GridSquareBase to = getSquare(toSquareID);
		if((from != null) && (to != null)){
			from.beingAnimated = true;
			from.animStartX = from.posX;
			from.animStartY = from.posY;
			// The shift is the offset to the target square, used by multi-move animations. A
			// square moving from (100, 40) to (160, 40) gets animShift (60, 0).
			from.animShiftX = (short)(to.posX - from.animStartX);
			from.animShiftY = (short)(to.posY - from.animStartY);
		}
	}

	/**
	 * Same as setBeingAnimated_FromTo, but the target is a pixel position rather than a square.
	 */
	public void setBeingAnimated_FromToXY(int fromSquareID, int toX, int toY){
		
		GridSquareBase from = getSquare(fromSquareID); 
		if(from != null){
			from.beingAnimated = true;
			from.animStartX = from.posX;
			from.animStartY = from.posY;
			from.animShiftX = (short)(toX - from.animStartX);
			from.animShiftY = (short)(toY - from.animStartY);
		}
	}

	/**
	 * Animates a square into its laid-out place from an outside point, such as a piece arriving on
	 * the board.
	 */
	public void setBeingAnimated_FromToXY_Reverse(int toSquareID, int fromX, int fromY){
		
		GridSquareBase from = getSquare(toSquareID); 
		if(from != null){
			from.beingAnimated = true;
			from.animStartX = (short)fromX;
			from.animStartY = (short)fromY;
			from.animShiftX = (short)(from.posX - fromX);
			from.animShiftY = (short)(from.posY - fromY);

			// The square is moved to the start point, and its shift points back to its laid-out
			// position. posX and posY stay displaced until the next layout recomputes them.
			from.posX = (short)fromX;
			from.posY = (short)fromY;
		}
	}

	/**
	 * Adds one square to the animated set without clearing the others; an unknown id does nothing.
	 */
	public void setBeingAnimated_SquareID(int squareID){
		
		GridSquareBase sq = getSquare(squareID); 
		if(sq != null){	sq.beingAnimated = true;}
	}

	/**
	 * Applies one shift and rotation to every animated important square and invalidates the area
	 * they covered before and after the change. enlargeVersion widens each square's box so a
	 * rotated piece is fully repainted.
	 */
	public void setDragShift(int x, int y, float rotation, boolean enlargeVersion){

		// Start with an empty bounding box (9999 as the minimum, 0 as the maximum). It grows to
		// cover each animated square before and after the shift, so one invalidate repaints both
		// where the pieces were and where they are now.
		int prevX1 = 9999; int prevY1 = 9999;
		int prevX2 = 0; int prevY2 = 0;
		
		for(int i=0; i<importantSquares.length; i++){

			GridSquareBase sq = importantSquares[i];
			if(sq.beingAnimated){
				
				int currentPosX1 = sq.posX,	currentPosY1 = sq.posY;
				// These hold the square's width and height, not a second corner.
				int currentPosX2 = sq.sizeX, currentPosY2 = sq.sizeY;
				if(enlargeVersion){
					//square bounds enlarged to cover the rotated piece
					if(currentPosX2 > currentPosY2){
						currentPosY2 = currentPosX2;
					}else{currentPosX2 = currentPosY2;}
					// 10/7 is about 1.43, just above √2, so the enlarged box covers the piece at
					// any rotation. A 70x50 square becomes 70x70, then 100x100, moved left by 15
					// and up by 25 to stay centred.
					currentPosX2 = (currentPosX2 * 10) /7;
					currentPosY2 = (currentPosY2 * 10) /7;
					
					currentPosX1 -= (currentPosX2 - sq.sizeX)/2;
					currentPosY1 -= (currentPosY2 - sq.sizeY)/2;
				}
				// The old shift is measured first, so the box covers where the piece was.
				if(sq.floaterShiftX + currentPosX1 < prevX1){prevX1 = sq.floaterShiftX + currentPosX1;}
				if(sq.floaterShiftY + currentPosY1 < prevY1){prevY1 = sq.floaterShiftY + currentPosY1;}

				if(sq.floaterShiftX + currentPosX1 + currentPosX2 > prevX2){prevX2 = sq.floaterShiftX + currentPosX1 + currentPosX2;}
				if(sq.floaterShiftY + currentPosY1 + currentPosY2 > prevY2){prevY2 = sq.floaterShiftY + currentPosY1 + currentPosY2;}
				
				sq.floaterShiftX = (short)x;
				sq.floaterShiftY = (short)y;
			    sq.floaterRotation = rotation;
			    
				// The same checks with the new shift extend the box to where the piece is now.
				if(sq.floaterShiftX + currentPosX1 < prevX1){prevX1 = sq.floaterShiftX + currentPosX1;}
				if(sq.floaterShiftY + currentPosY1 < prevY1){prevY1 = sq.floaterShiftY + currentPosY1;}

				if(sq.floaterShiftX + currentPosX1 + currentPosX2 > prevX2){prevX2 = sq.floaterShiftX + currentPosX1 + currentPosX2;}
				if(sq.floaterShiftY + currentPosY1 + currentPosY2 > prevY2){prevY2 = sq.floaterShiftY + currentPosY1 + currentPosY2;}
		    }		
		}
		
		//redraw the union of the old and new positions
	    invalidate(prevX1, prevY1, prevX2, prevY2);
	}

	/**
	 * Moves one square's floater to an absolute shift and invalidates its old and new rectangles.
	 * It does nothing for a square that is not marked animated.
	 */
	public void setDragShift_Single(GridSquareBase sq, int x, int y, boolean forceShiftIfValueIsZero){

		int prevX1 = 9999; int prevY1 = 9999;
		// Same union approach for a single square. Zero shifts are skipped unless forced, and any
		// rotation is cleared.
		int prevX2 = 0; int prevY2 = 0;
		if(sq.beingAnimated && ((x != 0)||(y != 0)||forceShiftIfValueIsZero)){

			if(sq.posX + sq.floaterShiftX < prevX1){prevX1 = sq.posX + sq.floaterShiftX;}
			if(sq.posY + sq.floaterShiftY < prevY1){prevY1 = sq.posY + sq.floaterShiftY;}

			if(sq.posX + sq.floaterShiftX + sq.sizeX > prevX2){prevX2 = sq.posX + sq.floaterShiftX + sq.sizeX;}
			if(sq.posY + sq.floaterShiftY + sq.sizeY > prevY2){prevY2 = sq.posY + sq.floaterShiftY + sq.sizeY;}
			
			sq.floaterShiftX = (short)x;
			sq.floaterShiftY = (short)y;
		    sq.floaterRotation = 0f;
		    
			if(sq.posX + sq.floaterShiftX < prevX1){prevX1 = sq.posX + sq.floaterShiftX;}
			if(sq.posY + sq.floaterShiftY < prevY1){prevY1 = sq.posY + sq.floaterShiftY;}

			if(sq.posX + sq.floaterShiftX + sq.sizeX > prevX2){prevX2 = sq.posX + sq.floaterShiftX + sq.sizeX;}
			if(sq.posY + sq.floaterShiftY + sq.sizeY > prevY2){prevY2 = sq.posY + sq.floaterShiftY + sq.sizeY;}
		    
			//redraw the union of the old and new positions
		    invalidate(sq.posX + sq.floaterShiftX < prevX1?  
		    		sq.posX + sq.floaterShiftX:prevX1, 
		    		sq.posY + sq.floaterShiftY < prevY1?  
		    			sq.posY + sq.floaterShiftY:prevY1,
		    		sq.posX + sq.floaterShiftX + sq.sizeX > prevX2?  
		    		sq.posX + sq.floaterShiftX + sq.sizeX:prevX2,
		    		sq.posY + sq.floaterShiftY + sq.sizeY > prevY2?  
		    		sq.posY + sq.floaterShiftY + sq.sizeY:prevY2);
	     }
	}
	
	/**
	 * Frame animations add this offset to the step and drop animations subtract it. A positive
	 * value therefore advances a frame sequence but delays a drop.
	 */
	public void setFrameAnimOffset_SquareID(int squareID, int frameIndexStartOffset){
		
		GridSquareBase sq = getSquare(squareID); 
		if(sq != null){
			sq.frameAnimOffset = (short)frameIndexStartOffset;
		}
	}

	/**
	 * These setters copy same-shaped arrays into existing squares, and none of them invalidates or
	 * re-lays out the grid. Base image values are cache slot indices, not drawable ids.
	 */
	public void setGridBackImages(short[][] backImages){
		
		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			gridDefinition[i][j].baseImageID = backImages[i][j];
		}}
	}

	/**
	 * New estates take effect at the next refreshGridPositions.
	 */
	public void setGridEstateX(short[][] estateX){
		
		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			gridDefinition[i][j].estateX = estateX[i][j];
		}}
	}

	public void setGridEstateY(short[][] estateY){
		
		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			gridDefinition[i][j].estateY = estateY[i][j];
		}}
	}
	
	/**
	 * Values are cache slot indices, which onDraw uses directly.
	 */
	public void setGridFloatImages(short[][] floatImages){
		
		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			gridDefinition[i][j].floaterImageID = floatImages[i][j];
		}}
	}

	/**
	 * Id lookups through getSquare see the new ids at once, but importantSquares changes only at
	 * the next layout.
	 */
	public void setGridIDs(short[][] IDs){
		
		for(int i=0; i<gridDefinition.length; i++){for(int j=0; j<gridDefinition[i].length; j++){
			gridDefinition[i][j].id = IDs[i][j];
		}}
	}

	/**
	 * Setting MODE_LOCKED mid-animation stops it: the next tick does nothing and schedules no
	 * other tick, and no completion message is sent.
	 */
	protected void setViewAccessMode(int accessMode){
		viewAccessMode = accessMode;
	}

	/**
	 * Starts a single eased move of the squares already marked animated, from a start shift across
	 * a relative distance, with input blocked until the move ends.
	 */
	public void setupAnimation(int shiftX, int shiftY, int endShiftX, int endShiftY, float rotationStart, float rotationEnd, 
			int totalMoves, int frameDelay){
		
		  viewAccessMode = MODE_ANIMATING;
		  m_animationPassive = false;
		  
		  m_animationType = ANIMATION_MOVE;
		  m_animationFrameTime = frameDelay;
		  m_animateMoveIntervalsPassed = 0;
		  // Move types never repeat, so this only clears a count left over from an earlier
		  // animation.
		  m_animateFrameRepeats = 0;
	
		  m_animateMoveStartShiftX = shiftX;
		  m_animateMoveStartShiftY = shiftY;
		  m_animateMoveEndShiftX = endShiftX;
		  m_animateMoveEndShiftY = endShiftY;
		  m_animateRotateStart = rotationStart;
		  m_animateRotateEnd = rotationEnd;
		  m_animateMoveIntervalsMax = totalMoves;
		  // At least 2 steps, so the easing has an intermediate position and the divisor is never
		  // 0 or 1.
		  if(m_animateMoveIntervalsMax <= 1){m_animateMoveIntervalsMax = 2;}
		  
		  //schedule the first animation step
		  if(mRedrawHandler != null){
			  // The first step comes after one delay, unlike the alpha and frame setups, which
			  // apply step 0 at once.
			  mRedrawHandler.sleep(m_animationFrameTime);
		  }
	 }

	/**
	 * Fades the chosen layer of every animated square from startAlpha255 to endAlpha255 over
	 * totalFrames steps. extraOffset picks the layer using the ANIMATION_FRAME_* codes, and a
	 * passive fade leaves input enabled and ends without a completion message.
	 */
	public void setupAnimation_Alpha(int startAlpha255, int endAlpha255, int extraOffset, 
			int totalFrames, int frameRepeats, int frameDelay, boolean usePassiveAnim){
		
		  m_animationPassive = usePassiveAnim;
		  if(m_animationPassive){viewAccessMode = MODE_GAMEPLAY;}
		  else{viewAccessMode = MODE_ANIMATING;}
		  
		  m_animationType = ANIMATION_ALPHA;
		  m_animateFrameType = extraOffset;
		  m_animationFrameTime = frameDelay;
		  m_animateFrameRepeats = frameRepeats;

		  m_animationDirection = 1;
		  // Starting at -1 lets the immediate animationUpdate call step to 0 and apply the first
		  // alpha before any delay.
		  m_animateMoveIntervalsPassed = -1;
		  m_animateMoveIntervalsMax = totalFrames;
		  m_animateAlphaStart = startAlpha255;
		  m_animateAlphaEnd = endAlpha255;
		  
		  // Runs the first tick immediately; later ticks come from the handler.
		  animationUpdate();
	 }

	/**
	 * Moves one square's floater onto another square's position with the same easing as
	 * setupAnimation.
	 */
	public void setupAnimation_Auto(int fromSquareID, int toSquareID, float rotationStart, float rotationEnd,
			int totalMoves, int frameDelay){
		
		// The source square is marked animated even when the target id is not found; in that case
		// no animation starts.
		setBeingAnimated_SquareID(fromSquareID);
		GridSquareBase from = getSquare(fromSquareID);
		GridSquareBase to = getSquare(toSquareID);
		if((from != null)&&(to != null)){	
			viewAccessMode = MODE_ANIMATING;
			m_animationPassive = false;
			m_animationType = ANIMATION_MOVE;
			m_animationFrameTime = frameDelay;
			m_animateMoveIntervalsPassed = 0;
			m_animateFrameRepeats = 0;
	
			m_animateMoveStartShiftX = 0;
			m_animateMoveStartShiftY = 0;
			// The move runs from no shift to the offset between the two squares' positions.
			m_animateMoveEndShiftX = to.posX - from.posX;
			m_animateMoveEndShiftY = to.posY - from.posY;
			m_animateRotateStart = rotationStart;
			m_animateRotateEnd = rotationEnd;
			m_animateMoveIntervalsMax = totalMoves;
			if(m_animateMoveIntervalsMax <= 1){m_animateMoveIntervalsMax = 2;}
			  
			//schedule the first animation step
			if(mRedrawHandler != null){
				mRedrawHandler.sleep(m_animationFrameTime);
			}
		}
	}

	/**
	 * Drops every animated square from its start shift until its vertical shift reaches endShiftY,
	 * falling faster on each tick.
	 */
	public void setupAnimation_Drop(int shiftX, int shiftY, int endShiftX, int endShiftY, 
			float dropSpeedScaler, int frameDelay){
		
		  viewAccessMode = MODE_ANIMATING;
		  m_animationPassive = false;
		  
		  m_animationType = ANIMATION_MOVE_DROP;
		  m_animationFrameTime = frameDelay;
		  m_animateMoveIntervalsPassed = 0;
		  m_animateFrameRepeats = 0;
	
		  m_animateMoveStartShiftX = shiftX;
		  m_animateMoveStartShiftY = shiftY;
		  m_animateMoveEndShiftX = endShiftX;
		  m_animateMoveEndShiftY = endShiftY;
		  m_animateRotateStart = 0f;
		  m_animateRotateEnd = 0f;
		  // Drops have no fixed length; this bound only matters if pieces never land.
		  m_animateMoveIntervalsMax = 10000;//upper bound, the drop ends once all pieces have landed
		  m_animateMoveDropSpeedScaler = dropSpeedScaler;
		  if(m_animateMoveIntervalsMax <= 1){m_animateMoveIntervalsMax = 2;}

		  //schedule the first animation step
	      if(mRedrawHandler != null){mRedrawHandler.sleep(m_animationFrameTime);}
	 }

		/**
		 * Drops one square straight down to the target's vertical offset. The drop branch keeps
		 * the horizontal shift at its start value of 0.
		 */
		public void setupAnimation_Drop_Auto(int fromSquareID, int toSquareID, float dropSpeedScaler, int frameDelay){
			
			setBeingAnimated_SquareID(fromSquareID);
			GridSquareBase from = getSquare(fromSquareID);
			GridSquareBase to = getSquare(toSquareID);
			if((from != null)&&(to != null)){	
				viewAccessMode = MODE_ANIMATING;
				m_animationPassive = false;
				m_animationType = ANIMATION_MOVE_DROP;
				m_animationFrameTime = frameDelay;
				m_animateMoveIntervalsPassed = 0;
				m_animateFrameRepeats = 0;
		
				m_animateMoveStartShiftX = 0;
				m_animateMoveStartShiftY = 0;
				m_animateMoveEndShiftX = to.posX - from.posX;
				m_animateMoveEndShiftY = to.posY - from.posY;
				m_animateRotateStart = 0f;
				m_animateRotateEnd  = 0f;
				m_animateMoveIntervalsMax = 10000;//upper bound, the drop ends once all pieces have landed
				m_animateMoveDropSpeedScaler = dropSpeedScaler;
				
				if(m_animateMoveIntervalsMax <= 1){m_animateMoveIntervalsMax = 2;}
				  
				//schedule the first animation step
				if(mRedrawHandler != null){
					mRedrawHandler.sleep(m_animationFrameTime);
				}
			}
		}
	 
		/**
		 * Steps each animated square through the frames on the layer chosen by extraOffsetType,
		 * staggered by offsets from setFrameAnimOffset_SquareID. A passive run leaves input
		 * enabled.
		 */
		public void setupAnimation_Frame(int[] frames, int extraOffset, int extraOffsetType, 
				int frameRepeats, int frameDelay, boolean usePassiveAnim){
		
		  m_animationPassive = usePassiveAnim;
		  if(m_animationPassive){viewAccessMode = MODE_GAMEPLAY;}
		  else{viewAccessMode = MODE_ANIMATING;}
		  
		  m_animationType = ANIMATION_FRAME;
		  m_animateFrameType = extraOffsetType;
		  m_animationFrameTime = frameDelay;
		  m_animateFrameRepeats = frameRepeats;
		  // Same -1 start as the alpha setup: the first frame is shown immediately.
		  m_animateMoveIntervalsPassed = -1;
		  
		  // The last step is the last frame index plus extraOffset. With 5 frames and extraOffset
		  // 3 the maximum is 7, so a square offset by -3 still reaches the last frame.
		  m_animateMoveIntervalsMax = (frames.length-1) + extraOffset;
		  // The array is kept by reference, so changes the caller makes to it show up in later
		  // ticks.
		  m_animateFrameDrawableIDs = frames;
		  
		  animationUpdate();
	 }

		/**
		 * Moves every animated square toward its own stored animShift, which the
		 * setBeingAnimated_FromTo variants must have set beforehand.
		 */
		public void setupAnimation_Multi(int totalMoves, int frameDelay){
			
			  viewAccessMode = MODE_ANIMATING;
			  m_animationPassive = false;
			  
			  m_animationType = ANIMATION_MOVE_MULTI;
			  m_animationFrameTime = frameDelay;
			  m_animateMoveIntervalsPassed = 0;
			  m_animateFrameRepeats = 0;

			  m_animateMoveIntervalsMax = totalMoves;
			  if(m_animateMoveIntervalsMax <= 1){m_animateMoveIntervalsMax = 2;}
			  
			  //schedule the first animation step
			  if(mRedrawHandler != null){
				  mRedrawHandler.sleep(m_animationFrameTime);
			  }
		}

		/**
		 * Returns the new selection state, or the unchanged state when nothing is highlighted.
		 */
		public boolean toggleSelectPiece(){
		
			if(mHighlightedID >= 0){
				// Toggles only while a piece is highlighted.
				mPieceSelected = !mPieceSelected;}
			
			return mPieceSelected;
		}

		//drives the animation steps
	    class RefreshHandler extends Handler {

		    /**
		     * Only MESSAGE_REFRESH starts a tick; any other message is ignored.
		     */
		    @Override
	            public void handleMessage(Message msg) {
	
		    	if(msg.what == MESSAGE_REFRESH){
		    		animationUpdate();
		    	}
		    }
		    
		    /**
		     * Schedules one animationUpdate tick after delayMillis.
		     */
		    public void sleep(long delayMillis) {
		    	
		        // Removing any queued refresh first keeps at most one tick pending, so repeated
		        // setup calls do not speed the animation up.
		        this.removeMessages(MESSAGE_REFRESH);
		        this.sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		    }
		}
    

}
