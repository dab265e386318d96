/*
 * A horizontal or vertical slider that fills a bar, from its start up to the current value, with a
 * scaled and tiled bitmap and prints the value as text. Touch down and touch move map the finger
 * position straight to value and redraw. Touch up ends the move for the state listener and reports
 * the value to the change listener. onMeasure supplies visual_size and thick, which both the touch
 * mapping and onDraw rely on.
 */
package com.evvalor.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvalor.OMI.R;

public class OSlider extends View {
	private float thick = 30;
	private int textSize = 26;
	private int pic_size;
	private float scale = 0.17f;

	private Bitmap bitmap;

	private RectF frect;
	private Paint textPaint;
	private Paint paint;

	public static final int ORIENTATION_VERTICAL = 0;
	public static final int ORIENTATION_HORIZONTAL = 1;

	/** Shader that fills the slider bar with the bitmap. */
	private BitmapShader mBitmapShader;

	/** Used to set up the {@link Shader}. */
	private Matrix mShaderMatrix;

	private int value = 0;
	private int max = 100;
	private int visual_size;

	private OSliderOnChangeListener changeListener = null;
	private OSliderStateListener stateListener = null;
	
	public int getValue() {
		return value;
	}

	public void setOnchangeListener(OSliderOnChangeListener l) {
		changeListener = l;
	}

	public void setStateListener(OSliderStateListener l) {
		stateListener = l;
	}

	public interface OSliderOnChangeListener {
		public void OnChange(OSlider src, int newValue);

	}

	public interface OSliderStateListener {
		public void startMoving(OSlider src);

		public void stopMoving(OSlider src);
	}

	private int orientation = ORIENTATION_HORIZONTAL;
	private Context context;

	public OSlider(Context c, AttributeSet attrs) {
		super(c, attrs);
		context = c;

		String xmlns = "http://schemas.android.com/apk/res-auto";
		// The list indices match the constants: "vertical" is 0 and "horizontal" is 1, and a
		// missing attribute gives 0, which is vertical.
		orientation = attrs.getAttributeListValue(xmlns, "orientation", new String[] { "vertical", "horizontal" }, 0);
		max = attrs.getAttributeIntValue(xmlns, "max", 100);
		init();
	}
	
	/**
	 * Here visual_size comes from the caller; onMeasure replaces it once a nonzero width is
	 * measured.
	 */
	public OSlider(Context c, AttributeSet attrs,int amax,int visu_size,int ori) {
		super(c, attrs);
		context = c;
		
		orientation=ori;
		visual_size=visu_size;

		max = amax;
		init();
	}
	
	public void setDigitsFont(int sz){
		textSize = sz;
		textPaint.setTextSize(textSize);
		invalidate();
	}

	private void init() {
		Drawable dr;
		dr = context.getResources().getDrawable(R.drawable.slider_hor);
		bitmap = ((BitmapDrawable) dr).getBitmap();
		// This is the bitmap's size across the bar: its height for a horizontal slider and its
		// width for a vertical one.
		pic_size = orientation == ORIENTATION_HORIZONTAL ? bitmap.getHeight() : bitmap.getWidth();

		frect = new RectF();
		paint = new Paint();
		paint.setColor(0xff00DD00);
		textPaint = new Paint();
		textPaint.setColor(0xffFFffff);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		OnTouchListener l = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_DOWN && stateListener != null)
					stateListener.startMoving(OSlider.this);
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					// Vertical bars count from the bottom edge. Touches set value without
					// clamping: with max 100 and visual_size 400, a touch at 100 gives 25, while a
					// touch past the bar gives more than max or less than 0.
					float f = (orientation == ORIENTATION_VERTICAL) ? visual_size - evt.getY() : evt.getX();
					value = (int) (max * f / visual_size);
					showValue();
				}
				if (evt.getAction() == MotionEvent.ACTION_UP) {
					if (stateListener != null)
						stateListener.stopMoving(OSlider.this);
					// The cast of v holds because this listener is attached only to this slider.
					if (changeListener != null)
						changeListener.OnChange((OSlider) v, value);
				}
				if (evt.getAction() == MotionEvent.ACTION_MOVE) {
					float f = (orientation == ORIENTATION_VERTICAL) ? visual_size - evt.getY() : evt.getX();
					value = (int) (max * f / visual_size);
					showValue();
				}
				return true;
			}

		};
		this.setOnTouchListener(l);
	}
	
	

	public void showValue() {		
		if (visual_size == 0)
			measure(MeasureSpec.EXACTLY, MeasureSpec.EXACTLY);
		invalidate();
	}

	public void setValue(int val) {
		setValue(val, null);
	}

	public void setValue(int val, Activity activity) {
		// Clamps to 1..max, so 0 or a negative value becomes 1, not 0.
		if (val <= 0)
			value = 1;
		else if (val > max)
			value = max;
		else
			value = val;
		showValue();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Integer pixel length of the filled part: visual_size 400, value 25 and max 100 give 100.
		// max must not be 0 here, since the integer division would throw.
		int sz = visual_size * value / max;

		if (orientation == ORIENTATION_HORIZONTAL) {
			frect.left = 0;
			frect.top = 0;
			frect.right = sz;
			frect.bottom = thick;
		} else {
			frect.left = 0;
			// Vertical bars fill upward from the bottom.
			frect.top = visual_size - sz;
			frect.right = thick;
			frect.bottom = visual_size;
		}

		if (orientation == ORIENTATION_HORIZONTAL)
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
		else
			// The rotation below turns the bitmap's x along the bar, so x repeats here too.
			mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);

		mShaderMatrix = new Matrix();
		// Offset that roughly centres the scaled bitmap across the bar; with thick 30, pic_size
		// 100 and scale 0.17 it is 15 - 8.5 = 6.5, and a negative result is flipped to positive.
		float shift = thick / 2 - scale * pic_size / 2;
		if (shift < 0)
			shift = -shift;

		mShaderMatrix.reset();
		mShaderMatrix.postScale(scale, scale);
		if (orientation == ORIENTATION_HORIZONTAL) {
			mShaderMatrix.postTranslate(0, shift);
		} else {
			mShaderMatrix.postTranslate(shift, 0);
			mShaderMatrix.postRotate(270);
		}
		mBitmapShader.setLocalMatrix(mShaderMatrix);
		paint.setShader(mBitmapShader);
		paint.setAntiAlias(true);

		canvas.drawRect(frect, paint);

		String str = "" + Math.round(value);

		
		// The text starts 6 px from the left, with its baseline on the bottom edge of the view.
		canvas.drawText(str, 0, str.length(), 6, getHeight(), textPaint);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// A zero measured width keeps the earlier visual_size and thick.
		if (getMeasuredWidth() != 0) {
			if (orientation == ORIENTATION_HORIZONTAL) {
				visual_size = getMeasuredWidth();
				thick = getMeasuredHeight();
			} else {
				visual_size = getMeasuredHeight();
				thick = getMeasuredWidth();
			}
		}
	}

}
