/*
 * A transparent overlay that draws, over a camera preview, a rectangle for each preset focal
 * length, an optional composition grid and darkened side bars for an aspect-ratio crop. The field
 * mode holds a width-to-height ratio, and getUsableWidth, getOffsetLeft and getOffsetRight derive
 * the centred band of that ratio from the width and height cached by onDraw or setSize. The grid
 * and bars are drawn inside that band. setCurrentLength and setVisibleCrops redraw at once, while
 * setMode and setGrid only show at the next draw.
 */
package com.jalmefen.focalfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AspectView extends View {

	public static final int GRID_NONE = 0;
	public static final int GRID_RULE_OF_THIRD = 1;
	public static final int GRID_FOUR_BY_FOUR = 2;
	private static final int MAX_TEXT_SIZE = 30;
	/**
	 * Sentinel for mode; any other mode value is a width-to-height ratio, such as 1.5 for 3:2.
	 */
	public static float MODE_OFF = 0.0f;

	private float mode = MODE_OFF;
	private int grid = GRID_NONE;
	/**
	 * Cached by onDraw or setSize and read by the offset getters, so those getters return 0-based
	 * values before the first layout.
	 */
	private int width;
	private int height;
	/**
	 * Zero hides every preset frame, because onDraw draws frames only when this is positive.
	 */
	private int currentLength = 0;
	/**
	 * May be null, which draws no frames.
	 */
	private Database.Preset[] crops;

	public AspectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMode(float mode) {
		this.mode = mode;
	}

	public void setGrid(int mode) {
		this.grid = mode;
	}

	public int getUsableWidth() {
		// Example: height 1000 and mode 1.5 give a usable width of 1500.
		return mode == MODE_OFF ? width : (int) (height * mode); 
	}

	public int getOffsetLeft() {
		// Example: width 2000, height 1000 and mode 1.5 give (2000 - 1500) / 2 = 250. When height
		// * mode exceeds width the result is negative.
		return (mode == MODE_OFF) ? 0 : (int) (width - height * mode) / 2; 
	}

	public int getOffsetRight() {
		// In the example above this is 2000 - 250 = 1750, the right edge of the centred band.
		return (mode == MODE_OFF) ? width : width - getOffsetLeft();  
	}

	public void setCurrentLength(int length) {
		currentLength = length;
		invalidate();
	}

	/**
	 * x is the fixed coordinate across the line. Horizontal lines span only the usable band,
	 * vertical ones the full height, in 10 px dashes with 10 px gaps.
	 */
	private void drawDashedLine(Canvas canvas, int x, boolean horizontal, Paint p) {
		if (horizontal)
			for (int i = getOffsetLeft(); i < getOffsetLeft() + getUsableWidth(); i += 20)
				canvas.drawLine(i, x, i + 10, x, p);
		else
			for (int i = 0; i < height; i += 20)
				canvas.drawLine(x, i, x, i + 10, p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		this.width = getWidth();
		this.height = getHeight();
		
		int cX = width/2;
		int cY = height / 2;

		if (crops != null && currentLength > 0)
			for (Database.Preset p : crops) {

				float factor = p.getAspectFactor();
				int length = p.length;
				// only show frames that are at most twice as wide as the current view
				if (length * 2 >= currentLength) {
					
					// Clamped to 1 so that presets shorter than the current length get full text
					// size and alpha. The frame size below is not clamped. For example, height
					// 1000, current 50 and preset 100 give h = 500, and with 3:2, w = 750.
					float cropDec = currentLength / (float) length;
					if (cropDec > 1) cropDec = 1;

					// A preset at exactly currentLength fills the view height, and one at half of
					// it, the shortest the filter allows, is twice the view height.
					int h = (int) (height * (currentLength / (float) length));
					int w = (int) (h * factor);
					Paint paint = new Paint();
					// With cropDec 1 the text size is 30 * 1.75 = 52.5, and with cropDec 0.25 it
					// is 30 * 0.5 * 1.75 = 26.25.
					float tSize = (float) Math.sqrt(cropDec) * 1.75f; 
					paint.setTextSize(MAX_TEXT_SIZE * tSize);  
					paint.setColor(Color.WHITE);
					paint.setShadowLayer(5, 0, 0, Color.BLACK);  
					paint.setSubpixelText(true); 
					// Alpha runs from just over 100 for very long presets up to 250 at cropDec 1.
					paint.setAlpha(100 + (int) (150 * cropDec)); 
					paint.setStrokeWidth(3);  
					paint.setStyle(Paint.Style.STROKE);
					Rect r = new Rect(cX - w/2, cY - h/2, cX + w/2, cY + h/2);
					canvas.drawRect(r, paint);
					paint.setStyle(Paint.Style.FILL);
					// The baseline sits below the frame's bottom-left corner by a gap that scales
					// with the text size.
					canvas.drawText(p.caption, cX - w/2, cY + h/2 + (MAX_TEXT_SIZE+1) * tSize , paint);
				}
		}

		if (grid == GRID_RULE_OF_THIRD) {
			Paint pGrid = new Paint();
			pGrid.setColor(Color.BLACK);
			pGrid.setAlpha(190);
			pGrid.setStrokeWidth(3);
			// Example: offset 250 and usable width 1500 put the vertical thirds at x = 750 and x =
			// 1250.
			canvas.drawLine(getOffsetLeft() + getUsableWidth()/3, 0, getOffsetLeft() + getUsableWidth()/3, height, pGrid);
			canvas.drawLine(getOffsetLeft() + getUsableWidth() - getUsableWidth()/3, 0, getOffsetLeft() + getUsableWidth() - getUsableWidth()/3, height, pGrid);
			canvas.drawLine(getOffsetLeft(), height/3, getOffsetRight(), height/3, pGrid);
			canvas.drawLine(getOffsetLeft(), height - height/3, getOffsetRight(), height - height/3, pGrid);
		} else if (grid == GRID_FOUR_BY_FOUR) {
			Paint pGrid = new Paint();
			pGrid.setColor(Color.BLACK);
			pGrid.setAlpha(190);
			pGrid.setStrokeWidth(3);
			pGrid.setStyle(Paint.Style.STROKE);
			for (int i = 1; i < 4; i++) {
				// Of the three quarter lines in each direction, the middle one is solid and the
				// outer two are dashed.
				int x = getOffsetLeft() + (getUsableWidth()/4*i);
				if (i == 2) 
					canvas.drawLine(x, 0, x, height, pGrid);
				else
					drawDashedLine(canvas, x, false, pGrid);
			}
			for (int i = 1; i < 4; i++) {
				int y = (height/4*i);
				if (i == 2) 
					canvas.drawLine(getOffsetLeft(), y, getOffsetLeft() + getUsableWidth(), y, pGrid);
				else
					drawDashedLine(canvas, y, true, pGrid);
			}
		}

		if (mode != MODE_OFF) {
			float currentAspect = (float) width / height; 
			// Bars are drawn only when the view is wider than the target ratio, so the left offset
			// is positive here.
			if (currentAspect > mode) {
				Paint pBlack = new Paint();
				pBlack.setColor (Color.BLACK);
				pBlack.setAlpha(170);
				Log.d("size", width + "x" + height + ", crop " + getOffsetLeft());
				Rect r1 = new Rect(0, 0, getOffsetLeft(), height);
				Rect r2 = new Rect(getOffsetRight(), 0, width, height);
				canvas.drawRect(r1, pBlack);
				canvas.drawRect(r2, pBlack);
			}
		} 

	}

	/**
	 * Does not redraw, and onDraw overwrites both values from getWidth and getHeight.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setVisibleCrops(Database.Preset[] presetObjects) {
		this.crops = presetObjects;
		invalidate();
	}
		
}
