package com.evvalor.OMI;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;

import com.evvalor.OMI.fragments.BaseFragment;

import java.lang.ref.WeakReference;

public class PageAdapter extends FragmentStatePagerAdapter { 	
	/**
	 * Weak references let the cache skip a fragment the framework has dropped; getItem then makes
	 * a new one.
	 */
	private LruCache<Long, WeakReference<BaseFragment>> fragments; 	
	public PageAdapter(FragmentManager fm) { 	
		super(fm); 	
		fragments = new LruCache<Long, WeakReference<BaseFragment>>(5); 	
	} 	

	@Override 	
	public Fragment getItem(int position) { 		
		BaseFragment res = getCachedItem(position); 		
		if (res == null) { 			
			res = BaseFragment.newInstance(position); 			
			fragments.put((long)position, new WeakReference<BaseFragment>(res)); 		
		} 		
		return res; 	
	} 	
	

	@Override
	public int getItemPosition(Object obj) {
		Fragment fr = (Fragment)obj; 		
		// Steps by 2 over the cache size, so only positions 0 and 2 are checked; get may return
		// null for a missing key.
		for(int i = 0; i < fragments.size(); i += 2) { 			
			if (fr == fragments.get((long)i).get()) { 				
				return i; 			
			} 		
		} 		
		return POSITION_NONE; 	
	} 	

	public BaseFragment getCachedItem(long id) { 		
		WeakReference<BaseFragment> w = fragments.get(id); 		
		return (w == null ?	null : w.get()); 	
	} 	

	@Override 	
	public int getCount() { 		
		// Three pages, positions 0 to PAGE_LIST.
		return (fragments == null ? 0 : Main.PAGE_LIST+1); 	
	} 

}
