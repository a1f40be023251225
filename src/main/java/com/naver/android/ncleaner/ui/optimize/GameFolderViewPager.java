/*
 * Hosts the game folder as a dimmed, untitled window with a two-page pager: history on page 0 and
 * the user's games on page 1, which is shown first. The adapter is recreated in each onResume, so
 * both pages are rebuilt whenever the activity returns. The activity stores itself and the pager
 * in static fields; the game fragment uses the activity reference to start activities and to
 * finish the folder.
 */
package com.naver.android.ncleaner.ui.optimize;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerFragment;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhn.android.navernotice.NClickSend;
import com.nhncorp.nstatlog.ace.Ace;

public class GameFolderViewPager extends FragmentActivity {
	public static ViewPager mPager;
	boolean isDragging = false;
	boolean needRefresh = false;
	public static Activity mGameFolderViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
    	  WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
    	  lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;		      
    	  
    	  // Dims what lies behind the window heavily, 0.9 on a 0 to 1 scale.
    	  lpWindow.dimAmount = 0.90f;    	  
    	  getWindow().setAttributes(lpWindow);
    	  
		setContentView(R.layout.activity_game_viewpager);
		Ace.client().site("gameFolderPage");
		NClickSend.send("hms.folder");
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setPageMargin(SizeUtils.getAdjPxSize(R.dimen.game_viewpager_margin));
		mGameFolderViewPager=this;
	}
	
    @Override
    public void onPause() {
        // Hidden while paused; onResume shows it again after setting a fresh adapter.
        mPager.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    public void onResume() {
        	
        PagerAdapterClass mPagerAdapter = new PagerAdapterClass(getSupportFragmentManager());
    	mPager.setAdapter(mPagerAdapter);
    	
    	// Opens on the user's games rather than the history page.
    	mPager.setCurrentItem(1);
    	mPager.setVisibility(View.VISIBLE);
        super.onResume();
    }
	
	
	private class PagerAdapterClass extends FragmentStatePagerAdapter{
		
        /**
         * Page 0 takes the screen width minus one page margin, as a fraction: a 30px margin on a
         * 1080px screen gives 1 - 30/1080 ≈ 0.972.
         */
        public float getPageWidth(int position) {
			switch(position)
			{
				case 0:
					return (float)(1.0-((double)SizeUtils.getAdjPxSize(R.dimen.game_viewpager_margin)/SizeUtils.getDeviceWidth(GameFolderViewPager.this)));
				case 1:	
					return 1.0f;
				default:
					return 1.0f;
			}
		}
		
		private static final int NUM_ITEMS = 2;
		
		public PagerAdapterClass(FragmentManager fragmentManager){
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions other than 0 and 1 would return null; getCount keeps the pager to these
			// two.
			NCleanerFragment newFragment = null;
			switch(position){
			case 0:
				newFragment = new GameFolderHistoryFragment();
				break;
			case 1:
				newFragment = new GameFolderMyGameFragment();
				break;
			}
			return newFragment;
		}
	}
}
