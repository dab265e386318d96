/*
 * Draws progress through lines made of tacts as rows of alternating blue and green bars. tick
 * stores the latest data and derives the tact count and tact width from the measured view width.
 * onDraw fills every row below c.line in full and fills the row at c.line up to the current time.
 * clear and stop blank the view back to black.
 */
package com.evvalor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.evvalor.OMI.App;
import com.evvalor.tools.Utils;

public class VerseStruc extends View{
	private Paint paintBlue;
	private Paint paintGreen;
	private Rect paintRect;
	private Context context;
	private App.VisualizerObj visualizerData;

	private int tactWidth;
	private int controlWidth;
	private int tacts;
	private static final int LINE_HEIGHT = 6;
    private static final int LINE_GAP = 2;
	private int lineHeight = 8;
	private int lineGap = LINE_GAP;
	
	public VerseStruc(Context c) {
		super(c);
		create(c);	
	}
	
	public VerseStruc(Context c, AttributeSet attrs) {
		super(c, attrs);
		create(c);
	}
	
	public VerseStruc(Context c, AttributeSet attrs,int defStyle) {
		super(c, attrs);			
		create(c);
	}

	private void create(Context c){
		context=c;
		paintBlue=new Paint();
		paintBlue.setColor(0xFF0000DD);
		paintGreen=new Paint();
		paintGreen.setColor(Color.GREEN);
		paintRect=new Rect();
		
		// Bar height and gap are converted from dp, so rows keep their size across screen
		// densities.
		lineHeight=Utils.dp2px(c,LINE_HEIGHT);
		lineGap=Utils.dp2px(c,LINE_GAP);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {			
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		controlWidth=getMeasuredWidth();
	}
	
	public void stop(App.VisualizerObj visualizerData) {
		clear(visualizerData);
		
	}
	
	
	public void tick(App.VisualizerObj data) {
		if (data!=null){
			visualizerData = data;
			tacts=visualizerData.p.lines_len_in_tacts;
			// Integer width per tact: 400 px and 16 tacts give 25; a lines_len_in_tacts of 0 would
			// throw here.
			tactWidth=controlWidth/tacts;

			invalidate();
			
			
		}
		
	}

	public void clear(App.VisualizerObj visualizerData) {
		this.visualizerData = null;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {	

		
		canvas.drawColor(Color.BLACK);
		
		if (visualizerData != null) {			
			for (int line = 0; line < visualizerData.c.line; line++) {
				for (int t=0;t<tacts;t++)
					paintTact(canvas,line,t,tactWidth);
			}
			for (int t = 0; t < tacts; t++) {
				// With tact_size 4, time 10 and 25 px tacts, c_tact is 2, so tacts 0 and 1 are
				// drawn in full and tact 2 gets (10 % 4) * 25 / 4 = 12 px.
				int c_tact = visualizerData.c.time / visualizerData.p.tact_size;
				if (t < c_tact)
					paintTact(canvas, visualizerData.c.line, t,tactWidth);
				else if (t < (c_tact + 1)) {
					int sz=((visualizerData.c.time % visualizerData.p.tact_size) * (controlWidth/tacts)) / visualizerData.p.tact_size;
					paintTact(canvas, visualizerData.c.line, t, sz);
				}
			}
		}		
	}

	private void paintTact(Canvas canvas,int line,int t,int w){
		paintRect.top=(lineHeight+lineGap)*line;
		paintRect.bottom=paintRect.top+lineHeight;
		paintRect.left=tactWidth*t;
		paintRect.right=paintRect.left+w;
		// Rows stack downward by line height plus gap; even tacts are blue and odd ones green.
		canvas.drawRect(paintRect, (t%2==0) ? paintBlue : paintGreen);
	}
}
