/*
 * Shows a single horizontal level line on a bitmap the size of the view, redrawn on each show call
 * from a decaying running sum of the inputs. onMeasure recreates the bitmap and the scale whenever
 * the measured size changes. Until that has happened, show draws nothing.
 */
package com.evvalor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LevelView extends ImageView {
	private static final double FADE_SPEED = 0.7f;
	private int width = 0;
	private int height = 0;

	public LevelView(Context c) {
		super(c);
		measure(0, 0);
	}

	public LevelView(Context c, AttributeSet attrs) {
		super(c, attrs);
		measure(0, 0);
	}

	public LevelView(Context c, AttributeSet attrs, int defStyle) {
		super(c, attrs, defStyle);

		measure(0, 0);

	}

	private static final int COLOR_MARKED = 0xFFFF0000;
	private static final int COLOR_GRAPH = 0xFFFFFFFF;

	private Paint paintDisplay;
	private Paint paintMarked;
	private Canvas canvasDisplay;
	private Bitmap bitmapDisplay;

	private int currentPoint = 0;
	private int prevY = 0;

	private double current = 0;

	private void init() {
		bitmapDisplay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvasDisplay = new Canvas(bitmapDisplay);
		paintDisplay = new Paint();
		paintDisplay.setColor(COLOR_GRAPH);
		paintMarked = new Paint();
		paintMarked.setColor(COLOR_MARKED);
		setImageBitmap(bitmapDisplay);
	}

	private double normalizeFactor;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
			width = getMeasuredWidth();
			height = getMeasuredHeight();
			// This is integer division, so a height of 100 gives 12 pixels per unit of level.
			normalizeFactor = height / 8;
			init();
		}
	}

	/**
	 * Resets the position counter but keeps the faded level, so the next show goes on decaying
	 * from it.
	 */
	public void clear() {
		if (bitmapDisplay != null) {
			bitmapDisplay.eraseColor(0x00000000);
			invalidate();
			currentPoint = 0;

		}
	}

	/**
	 * Draws one horizontal line at the faded level.
	 */
	public void show(double val, double threshold) {
		if (bitmapDisplay == null)
			return;
		bitmapDisplay.eraseColor(0x00000000);
		// Each call keeps 70% of the old level and adds the new value; a constant input of 1 gives
		// 1, 1.7, 2.19 and settles near 3.33.
		current = current * FADE_SPEED + val;

		int prevX = currentPoint - 1;
		int y = (int) (current * normalizeFactor);

		// y counts up from the bottom edge; the line is white when val is above threshold and red
		// otherwise.
		canvasDisplay.drawLine(0, height - y, (width), height - y,
				val > threshold ? paintDisplay : paintMarked);

		prevY = y;
		currentPoint++;
		invalidate();
	}

}
