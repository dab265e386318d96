/*
 * Runs the main screen: a three-page swipe pager opening on the main page, with help and about
 * panels, a settings button and an exit button. Page changes and activity results go to the
 * BaseFragment at the current position, and starting a swipe closes editing on the page being
 * left. It subscribes to the shared event bus in onCreate and unsubscribes in onDestroy, moving
 * each event onto the UI thread to refresh the status panel or the current page. Screen size is
 * measured once in onCreate and kept in static fields for other code.
 */
package com.evvalor.OMI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvalor.OMI.fragments.BaseFragment;
import com.evvalor.tools.EventBus;
import com.evvalor.tools.Utils;
import com.evvalor.views.StatusPanel;
import com.evvalor.views.ViewPagerPatched;

import java.util.List;

//===========================================
public class Main extends FragmentActivity {

	/**
	 * Page positions; PageAdapter reports PAGE_LIST + 1 pages, so PAGE_LIST must stay the highest
	 * index.
	 */
	public static final int PAGE_MAIN = 1;
	public static final int PAGE_LIST = 2;
	public static final int PAGE_PROP = 0;
	
	/**
	 * Filled by calcScreen in onCreate; they stay 0 until then or if measuring fails.
	 */
	private static int mSavedScreenWidth;
	private static int mSavedScreenHeight;
	
	private LinearLayout helpPanel;
	private LinearLayout aboutPanel;

	
	private StatusPanel status;

	private ViewPagerPatched mPager;


	private EventBus.EventBusListener visualizerListener;


	private PageAdapter mAdapter;


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwards the result to the fragment on the current page, which getItem returns from the
		// adapter cache or creates anew.
		int idx = mPager.getCurrentItem();
		BaseFragment fr = ((BaseFragment) mAdapter.getItem(idx));
		if( fr != null ) fr.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		calcScreen(this);	
		
		FragmentManager fm = getSupportFragmentManager();
				
		mAdapter = new PageAdapter(fm);
		mPager = ((ViewPagerPatched) findViewById(R.id.pager));
		// With three pages, a limit of 2 keeps every page alive from any position.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(mAdapter);
		
		mPager.setCurrentItem(PAGE_MAIN);
		
		// setCurrentItem runs before the page listener is attached, so it triggers no onShow;
		// posting makes the main page's onShow run after onCreate returns.
		mPager.post(new Runnable() {
			
			@Override
			public void run() {
				((BaseFragment) mAdapter.getItem(PAGE_MAIN)).onShow(0,null);
			}
		});
		
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int idx) {
				// instantiateItem returns the fragment the pager already holds for idx, where
				// present, rather than a possibly separate cached instance.
				BaseFragment fr = ((BaseFragment) mAdapter.instantiateItem(mPager, idx));
				if( fr == null ) {
					Log.i("+++","PageSelect ERROR-BASE");
				} else {
					fr.onShow(0,null);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				int index = mPager.getCurrentItem();
				// On SCROLL_STATE_DRAGGING, editing and open controls on the page being left are closed
				// as soon as a swipe starts.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					BaseFragment fr = ((BaseFragment) mAdapter.instantiateItem(mPager, index));
					if( fr != null ) {
						fr.enableEdit(false);
						fr.closeControls();
					}
				}
			}
		});
		
		
		// button handling
		
		
		Button btnHelp = (Button) findViewById(R.id.btnHelp);
		// The help panel is shown by this button and hidden by tapping the panel itself; the about
		// panel below works the same way.
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpPanel.setVisibility(View.VISIBLE);
			}
		});

		helpPanel = (LinearLayout) findViewById(R.id.help_panel);
		helpPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpPanel.setVisibility(View.GONE);
			}
		});
	
		Button btnAbout = (Button) findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutPanel.setVisibility(View.VISIBLE);
			}
		});
		
		aboutPanel = (LinearLayout) findViewById(R.id.about_panel);
		aboutPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutPanel.setVisibility(View.GONE);
			}
		});

		Button btnSettings = (Button) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Settings.class);
				startActivity(intent);
			}
		});
		
		Button btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the orchestra and local men only when an orchestra exists; Common.finish
				// then exits the process.
				if( App.getCommon().orch != null ) {
					App.getCommon().orch.saveOrch(App.CURRENT_ORCH);
					App.getCommon().saveLocals();
				}

				Main.this.finish();
				App.getCommon().finish();
			}
		});
		

		status = new StatusPanel(this, R.id.status_panel);
		refreshStatus();

		
		visualizerListener = new EventBus.EventBusListener() {
			@Override
			public void tick(final int command, final Object result) {
				// The handlers touch views, so the work is moved onto the UI thread.
				Main.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// For COMMAND_LOADING the result must be a String key, or the cast fails.
						if( command == App.COMMAND_LOADING ) {
							refreshStatus();
							String key = ((String) result);
							refreshPools(key);
						}
						if( command == App.COMMAND_VERSE_CHANGED ) {
							int idx = mPager.getCurrentItem();
							// COMMAND_VERSE_CHANGED is passed with its result to onShow of the
							// fragment on the current page.
							BaseFragment fr = ((BaseFragment) mAdapter.instantiateItem(mPager, idx));
							if( fr == null ) {
								Log.i("+++","PageRefresh - fragment is not found");
							} else {
								fr.onShow(command, result);
							}
						}
						
					}
				});
			}
		};
		App.getCommon().eventBus.addListener(visualizerListener);


	}
	
	
	@Override
	protected void onDestroy() {
		
		// Removing the listener stops the bus from calling into this destroyed activity.
		App.getCommon().eventBus.removeListener(visualizerListener);

		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		// Back returns to the main page instead of closing the activity.
		goTo(PAGE_MAIN);
	}

	public void goTo(int page) {
		mPager.setCurrentItem(page);
	}

	public int getPage() {
		// Gives 0 before the pager exists.
		return (mPager == null ? 0 : mPager.getCurrentItem()); 
	}


	public void disablePager() {
		mPager.disable();
	}
		
	public void enablePager() {
		mPager.enable();
	}

	
	//----------- status panel	------------	
	
	private void refreshStatus() {
		// Rebuilds the panel from the status pool, posting line n under the key "it" + n, e.g.
		// "it0", "it1".
		List<String> list = App.getCommon().statusPool.getAll();
		status.clear();
		int n=0;
		for( String l : list ) {
			status.post("it"+n,l);
			n++;
		}
	}
	
	
	
	private void refreshPools(String key) {
		if( key.equals("lad") ) {};
		if( key.equals("voice") ){};
		if( key.equals("man") ){};
		if( key.equals("orch") ){};
	}
	

	//---------------------------
	
	@Override
	protected void onResume() {
		((BaseFragment) mAdapter.getItem(PAGE_LIST)).onShow( App.COMMAND_VERSE_CHANGED, null );
		super.onResume();
	}


	/**
	 * Takes the status bar height from the system dimension resource, or 25dp when that is missing
	 * (50 px at density 2). The stored height is the visible frame height minus that bar; on an
	 * exception the previous values stay.
	 */
	private static void calcScreen(Activity activity) {
		try {
			// calculate bartheight
			int stbar = 0;
			
			//получать высоту статус бара - правильный способ.
			int resourceId = App.getApp().getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            stbar = App.getApp().getResources().getDimensionPixelSize(resourceId);
	        }
	        
	        //для экранов без статус бара id будет невалиден. Тогда ставим значение на глаз.
	        if (stbar == 0) {
	        	stbar = Utils.dp2px(activity,25);
	        	
			} 
	        
			Rect rectangle = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			
			//Возвращаем экран за вычетом статбара
			mSavedScreenWidth = rectangle.right - rectangle.left;
			mSavedScreenHeight = rectangle.bottom - rectangle.top - stbar;
			
		} catch (Exception e) {
			Log.e("+++","Exception calc screen size");
		}
	}	
		
//////////////////////////////////////////////////////	
	/**  Общее использование экранных размеров 
	 * 
	 * 
	 * */
	public static int getScreenWidth() {
		return mSavedScreenWidth;
	}
	
	public static int getScreenHeight() {
		
		return mSavedScreenHeight;
	}
	
	/** Возвращает высоту экрана. Сразу.
	 * */
	public int getScreenHeightNow() {
		// Measured on every call and without subtracting a status bar, unlike getScreenHeight;
		// gives 0 on an exception.
		int result = 0;
		try {
			Rect rectangle = new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			result = rectangle.bottom - rectangle.top;
		} catch (Exception e) {
			Log.e("+++","Exception calc screen size");
		}		
		
		return result;
	}

    public int getStatusBarHeight() { 
      int result = 0;
      // Gives 0 when the resource is missing, with no 25dp fallback as calcScreen has.
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
          result = getResources().getDimensionPixelSize(resourceId);
      } 
      return result;
    } 	
	
}
