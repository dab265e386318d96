/*
 * Drags a view along one axis by setting its left or top margin, then snaps it with a short
 * translate animation to the nearest of several stable offsets. The touch listener updates the
 * shared transition offset while dragging. On release it picks the closest stable state and calls
 * moveDrawer, whose animation-end step applies the final margin and then reports the state change.
 * A release with no move is reported as a click instead, and doSwitch runs the same animation from
 * code.
 */
package com.evvalor.views;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvalor.tools.Utils;

public class Drawer {
	public static final int TYPE_TOP = 0;
	public static final int TYPE_LEFT = 1;
	private int type = TYPE_TOP;

	private static final int ANIM_TIME = 200;

	public interface OnChangeListener {
		public void onChange(int fromState, int toState);
		public void onClick(int drawerState);
	};

	private int[] stableStates;
	/**
	 * Stays -1 until the first animated move finishes, so the first onChange reports -1 as its
	 * previous state.
	 */
	private int drawerState = -1;
	private View movingView;
	/**
	 * Current offset in pixels along the drag axis, kept between gestures so that a new drag
	 * starts from where the view rests.
	 */
	private float transition = 0;
	private int moves = 0;
	private Animation anim = null;
	
	private OnChangeListener listener = null;
	
	private int posLimit=1000;

	public Drawer(final View aView) {
		movingView = aView;
		transition = 0;
		stableStates = new int[] { 20, 100 };

		movingView.setOnTouchListener(new View.OnTouchListener() {
			private float startFingerPos = 0;
			private float startViewPos = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int act = event.getAction();

				// Old pos
				if (act == MotionEvent.ACTION_DOWN) {
					moves = 0;
					startFingerPos = type == TYPE_LEFT ? event.getRawX() : event.getRawY();
					startViewPos = transition;
				}
				
				//On Moving
				if (act == MotionEvent.ACTION_MOVE) {
					moves++;
					float fingerPos = type == TYPE_LEFT ? event.getRawX() : event.getRawY();
					// Caps the offset at posLimit, with no lower bound: from a start offset of 50
					// with a limit of 1000, a finger move of +1200 is cut to +950.
					if (startViewPos+(fingerPos-startFingerPos)>posLimit){
						fingerPos=posLimit-startViewPos+startFingerPos;
					}
					setPos((int) (startViewPos + (fingerPos - startFingerPos)));
				}

				// New pos
				if (act == MotionEvent.ACTION_UP) {
					float fingerPos = type == TYPE_LEFT ? event.getRawX() : event.getRawY();
					if (startViewPos+(fingerPos-startFingerPos)>posLimit){
						fingerPos=posLimit-startViewPos+startFingerPos;
					}
					setPos((int) (startViewPos + (fingerPos - startFingerPos)));
					transition = startViewPos + (fingerPos - startFingerPos);
					

					// A release with no ACTION_MOVE events counts as a click and leaves the view
					// at its current offset.
					if (moves == 0) {// Click
						if (listener != null)
							listener.onClick(drawerState );
					} else {
						float targetPos = 0;
						int futureState = -1;
						int minDiff = Integer.MAX_VALUE;
						// The nearest stable state wins, and the earlier one wins a tie; with
						// states {20, 100} and a release at 70, the differences are 50 and 30, so
						// the result is state 1 and target 100.
						for (int c = 0; c < stableStates.length; c++) {
							int diff = (int) Math.abs(transition - stableStates[c]);
							if (diff < minDiff) {
								minDiff = diff;
								futureState = c;
								targetPos = stableStates[c];
							}
						}
						final  int intention=futureState;
						// drawerState changes only in the animation-end callback, so onChange
						// still receives the old state.
						moveDrawer(transition, targetPos,new Runnable() {
							
							@Override
							public void run() {
								int prev_state=drawerState;
								if (listener != null)
									listener.onChange(prev_state, intention);
								drawerState = intention;								
							}
						});
					}

				}
				return true;
			}

		});
	}

	private void moveDrawer(float from, final float to, final Runnable listener) {
		// The margin is zeroed first because the translate animation's from and to are offsets
		// from the laid-out position; a kept margin would be added on top during the animation.
		setPos(0);

		

		if (type == TYPE_LEFT)
			anim = new TranslateAnimation(Animation.ABSOLUTE, from,Animation.ABSOLUTE, to, Animation.ABSOLUTE, 0,Animation.ABSOLUTE, 0);
		else
			anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE,0,Animation.ABSOLUTE, from, Animation.ABSOLUTE, to);
		anim.setDuration(ANIM_TIME);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posted so the cleanup runs after the animation's last frame; the animation is
				// cleared and the final margin set in the same step, so the view lands at the
				// target.
				movingView.post(new Runnable() {
					
					@Override
					public void run() {
						movingView.clearAnimation();
						transition=to;
						setPos((int) to);
						if (listener!=null)
							listener.run();
					}
				});
				
			}
		});

		
		movingView.startAnimation(anim);
	}

	/**
	 * Only LinearLayout, RelativeLayout and FrameLayout parents are handled; with any other parent
	 * the view does not move.
	 */
	private void setPos(int position) {
		if (movingView.getParent() instanceof LinearLayout) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) movingView.getLayoutParams();
			if (type == TYPE_LEFT)
				lp.leftMargin = position;
			else
				lp.topMargin = position;
			movingView.setLayoutParams(lp);

		}
		if (movingView.getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) movingView.getLayoutParams();
			if (type == TYPE_LEFT)
				lp.leftMargin = position;
			else
				lp.topMargin = position;
			movingView.setLayoutParams(lp);
		}
		
		if (movingView.getParent() instanceof FrameLayout) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) movingView.getLayoutParams();
			if (type == TYPE_LEFT)
				lp.leftMargin = position;
			else
				lp.topMargin = position;
			movingView.setLayoutParams(lp);
		}
	}

	public void setSize(int w, int h) {
		Utils.setSize(movingView, w, h);
	}

	public void setOnChangeListener(OnChangeListener l) {
		listener = l;
	}
	
	public void doSwitch(int st){
		if (drawerState!=st){
			// st indexes stableStates and must be in range; asking for the current state does
			// nothing and fires no callback.
			float targetPos = stableStates[st];
			final  int intention=st;
			moveDrawer(transition, targetPos, new Runnable() {
				
				@Override
				public void run() {
					int prev_state=drawerState;
					if (listener != null)
						listener.onChange(prev_state, intention);
					drawerState = intention;					
				}
			});
			
		}
	}

	public int getState() {
		return drawerState;
	}
	public void setType(int t){
		type=t;
	}
	
	public void setStableStates(int[] states) {
		stableStates=states;
		
	}

	public void setLimit(int l) {
		posLimit=l;		
	}

}
