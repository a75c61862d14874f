/*
 * Holds the drawing state of one grid square as public fields that other code reads and writes
 * directly, with no checks. clearGridSquare_Temporary puts that state back to its defaults and
 * flags the square to be drawn again.
 */
package uk.co.zalnovik.fireballUI;

/**
 * One square of the grid: its id and layout estate, its place and size on screen, and what is
 * drawn on it (image indexes into the view's bitmap cache, -1 for none).
 */
public class GridSquareBase {

	public short id;
	
	//layout: estate units, then the laid-out position and size in pixels
	public short estateX, estateY;
	public short posX, posY;
	public short sizeX, sizeY;
	
	public short baseImageID = -1;
	public short floaterImageID = -1;
	public short floaterTypeID = -1;
	public short highlightImageID = -1;
	public short extraImageID = -1;
	public short extraSizeX, extraSizeY;
	public short extraShiftX, extraShiftY;
	
	/**
	 * Alphas start at 255, the same value clearGridSquare_Temporary restores.
	 */
	public short baseAlpha = 255;
	public short floaterAlpha = 255;
	public short extraAlpha = 255;
	
	public short floaterShiftX, floaterShiftY;
	public float floaterRotation;
	
	public short animStartX, animStartY;
	public short animShiftX, animShiftY;
	public short frameAnimOffset;
	
	public boolean beingAnimated;
	public boolean needsRendering = true;
	public boolean forceRenderLast;

	//the grid position is the square's place in the view's gridDefinition, which keeps it
	public GridSquareBase(short id, short gridX, short gridY, short estateX, short estateY){
		this.id = id;
		this.estateX = estateX;
		this.estateY = estateY;
	}
	
	//wipes what was drawn on the square; the layout fields stay
	public void clearGridSquare_Temporary(){
		baseImageID = -1;
		floaterImageID = -1;
		floaterTypeID = -1;
		highlightImageID = -1;
		extraImageID = -1;
		// The extra image's shift returns to zero, but extraSizeX and extraSizeY keep their last
		// values, as do animStartX and animStartY.
		extraShiftX = 0;
		extraShiftY = 0;
		baseAlpha = 255;
		floaterAlpha = 255;
		extraAlpha = 255;
		floaterShiftX = 0;
		floaterShiftY = 0;
		floaterRotation = 0;
		animShiftX = 0;
		animShiftY = 0;
		frameAnimOffset = 0;
		beingAnimated = false;
		forceRenderLast = false;
		// Set last so the emptied square is picked up for redrawing.
		needsRendering = true;
	}
}
