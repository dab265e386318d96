/*
 * Supplies the pager's three pages, creating each with BaseFragment.newInstance and caching it by
 * position as a weak reference in a small LRU cache, so a live fragment is reused and a collected
 * one is recreated.
 */
package com.evvalor.OMI;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;

import com.evvalor.OMI.fragments.BaseFragment;

import java.lang.ref.WeakReference;

public class PageAdapter extends FragmentStatePagerAdapter { 	
	private LruCache<Long, WeakReference<BaseFragment>> fragments; 	
	public PageAdapter(FragmentManager fm) { 	
		super(fm); 	
		// Capacity 5 exceeds the three pages, so no position is evicted for size.
		fragments = new LruCache<Long, WeakReference<BaseFragment>>(5); 	
	} 	

	@Override 	
	public Fragment getItem(int position) { 		
		BaseFragment res = getCachedItem(position); 		
		if (res == null) { 			
			res = BaseFragment.newInstance(position); 			
			// The weak reference lets a fragment be collected even while its cache entry remains.
			fragments.put((long)position, new WeakReference<BaseFragment>(res)); 		
		} 		
		return res; 	
	} 	
	

	@Override
	public int getItemPosition(Object obj) {
		Fragment fr = (Fragment)obj; 		
		// Every page position is checked; a position not in the cache gives null.
		for(int i = 0; i < getCount(); i++) { 			
			if (fr == getCachedItem(i)) { 				
				return i; 			
			} 		
		} 		
		// Tells the pager the fragment is no longer at any position.
		return POSITION_NONE; 	
	} 	

	public BaseFragment getCachedItem(long id) { 		
		WeakReference<BaseFragment> w = fragments.get(id); 		
		return (w == null ?	null : w.get()); 	
	} 	

	@Override 	
	public int getCount() { 		
		// PAGE_LIST + 1, which is 3.
		return (fragments == null ? 0 : Main.PAGE_LIST+1); 	
	} 

}
