/*
 * Pages a three-screen walkthrough inside a ViewPager, inflating each layout the first time its
 * position is requested. Inflated pages stay in mPagesCache, one slot per layout, so destroyItem
 * only detaches a page from the pager and a later instantiateItem re-adds the same view. Each
 * newly inflated page gets the Roboto typeface applied to its root node, and the last page also
 * has its two buttons restyled.
 */
package net.welnetix.AutosAbad.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.util.FontUtils;

public class TutorialPageAdapter extends PagerAdapter {
	LayoutInflater mLayoutInflater;
	private Context mContext;
	int[] mTutorialPages = {R.layout.walkthrough_screen_1,R.layout.walkthrough_screen_2,R.layout.walkthrough_screen_3};
	List<ViewGroup> mPagesCache;
 
	public TutorialPageAdapter(Context context){
        mContext = context;
        // Prefilled with one null per layout so that get and set by position work before any page
        // is inflated.
        mPagesCache = new ArrayList<ViewGroup>();
        for (int i = 0; i < mTutorialPages.length; i++) {
			mPagesCache.add(null);
		}
        mLayoutInflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
	@Override
 	public int getCount() {
 		return mTutorialPages.length;
 	}
 
 	@Override
 	public Object instantiateItem(View collection, int position) {
		ViewGroup page = mPagesCache.get(position);
		if (page == null) {
			page = (ViewGroup) mLayoutInflater.inflate(mTutorialPages[position], null);
			ViewGroup layoutRootNode = (ViewGroup) page.findViewById(R.id.rootNode);
			FontUtils.setRobotoTypeFace(mContext, layoutRootNode);
			// Only the final page holds the two buttons that are restyled below.
			if (position == getCount() -1) {
				adaptButtonAppearance(layoutRootNode);
			}
			mPagesCache.set(position, page);
		}
 		((ViewPager) collection).addView(page);
 		return page;
 	}
 
	private void adaptButtonAppearance(ViewGroup layoutRootNode) {
		View imInterestedButton = layoutRootNode.findViewById(R.id.btnImInterested);
		View howToGetButton = layoutRootNode.findViewById(R.id.btnHowToGet);
		// Rounded-corner backgrounds are applied only on versions newer than GINGERBREAD_MR1.
		// Older versions keep the backgrounds from the layout.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
			imInterestedButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			howToGetButton.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
 		}
	}
 
 	@Override
 	public void destroyItem(View collection, int position, Object view) {
 		((ViewPager) collection).removeView((ViewGroup) view);
 	}
 
 	@Override
 	public boolean isViewFromObject(View view, Object object) {
 		// instantiateItem returns the page view itself, so an identity comparison matches a pager
 		// child to its item.
 		return view == object;
 	}
 }
