/*
 * Runs the first-start walkthrough: a ViewPager of four full-screen image pages followed by an
 * access-term page, with a Skip/Start button and a page indicator laid over it. pageList holds the
 * pages, and the adapter serves them and swaps in fragments restored by the fragment manager. The
 * page-change listener uses the last index to switch the overlay and to tell the terms fragment to
 * load or blank its URL. A tap in the pager's top-right corner jumps to the terms page, and on
 * first launch a dialog can offer to add a home-screen shortcut.
 */
package com.naver.android.ncleaner.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.SystemUtils;
import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.TimeSaveTask;

import java.util.ArrayList;

public class WelcomeActivity extends FragmentActivity {
	/**
	 * Static, so it points at the pager of the most recently created WelcomeActivity.
	 */
	public static ViewPager mPager;
	/**
	 * Built for each WelcomeActivity instance, and WelcomePagerAdapter puts in the fragments the pager really
	 * shows, also those restored after a rotation. The last entry must stay the
	 * AccessTermFragment, because onPageSelected and goAccessTerm cast or select index size()-1.
	 */
	ArrayList<Fragment> pageList = new ArrayList<Fragment>();
	
	TextView welcomeBtn;
	Handler mHandler = new Handler();
	
	/**
	 * Raw screen coordinates of the last ACTION_DOWN inside the corner area, compared on ACTION_UP
	 * to tell a tap from a swipe.
	 */
	float buttonTouchX;
	float buttonTouchY;
	
	ImageView welcomeIndicator;
	
	{
		// Instance initializer: it runs before the constructor body, so pageList holds its five
		// pages before onCreate builds the adapter, which reads the size.
		pageList.clear();
		pageList.add(WelcomeFragment.newInstance(R.drawable.img_welcome_01));
		pageList.add(WelcomeFragment.newInstance(R.drawable.img_welcome_02));
		pageList.add(WelcomeFragment.newInstance(R.drawable.img_welcome_03));
		pageList.add(WelcomeFragment.newInstance(R.drawable.img_welcome_04));
		pageList.add(AccessTermFragment.newInstance());
	}

	/**
	 * Builds a launcher shortcut that opens SplashActivity and broadcasts it as an
	 * INSTALL_SHORTCUT request; the "duplicate" extra set to false asks the launcher not to add a
	 * second copy.
	 */
	private void addShortcut(Context context) {

		Intent shortcutIntent = new Intent(context, SplashActivity.class);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, NCleaner.res.getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher));
		
		addIntent.putExtra("duplicate", false);
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(addIntent);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        
        // Posted to the decor view rather than run inline, so the task runs on the main thread
        // after onPause returns.
        Runnable timeSaveTask = new TimeSaveTask(this, Ace.client());
        getWindow().getDecorView().post(timeSaveTask);
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_welcome);

        welcomeBtn = (TextView) findViewById(R.id.welcome_btn);
		SizeUtils.setTextSize(welcomeBtn, R.dimen.welcome_btn_text_size);
        SizeUtils.setMarginsByResId(welcomeBtn, 0, R.dimen.welcome_btn_top_margin, R.dimen.welcome_btn_right_margin, 0);
        welcomeBtn.setTypeface(NCleaner.fontRobotoRegular);
        
        welcomeIndicator = (ImageView) findViewById(R.id.welcome_indicator);
        SizeUtils.setViewSize(welcomeIndicator, R.dimen.welcome_indicator_width, R.dimen.welcome_indicator_height);
        SizeUtils.setMarginsByResId(welcomeIndicator, 0, R.dimen.welcome_indicator_top_margin, 0, 0);
        
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new WelcomePagerAdapter(getSupportFragmentManager()));
        
        final Activity activity = this;
        // Posted so the check and dialog run after onCreate returns.
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean isFirstLaunch = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_IS_FIRST_LAUNCH, true);
		        // The prompt appears only while the first-launch flag is unset or true and no
		        // shortcut carrying the app name exists; the flag is cleared only inside this
		        // branch, so with a shortcut already present it stays true.
		        if (isFirstLaunch && !SystemUtils.isShortcutInstalledWithTitle(WelcomeActivity.this, NCleaner.res.getString(R.string.app_name))) {
					new AlertDialog.Builder(activity)
					.setTitle(NCleaner.res.getString(R.string.welcome_popup_title))
					.setMessage(NCleaner.res.getString(R.string.welcome_popup_content))
					.setPositiveButton(NCleaner.res.getString(R.string.welcome_popup_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 바로가기 아이콘 생성.
							addShortcut(activity);
						}
					})
					.setNegativeButton(NCleaner.res.getString(R.string.welcome_popup_no), null)
					.show();
					
					// show() does not block, so the flag is written false right away whatever the
					// user answers, and the prompt is not offered again.
					SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
	                editor.putBoolean(NCleaner.SETTING_IS_FIRST_LAUNCH, false);
	                editor.commit();
	            }
			}        	
        });
        
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
            	
            	int width = mPager.getWidth();
            	int height = mPager.getWidth();            	
            	
            	// The hit area is the right quarter of the width and the top sixth of height: with
            	// width and height both 1080 it spans x from 810 to 1080 and y from 0 to 180,
            	// edges excluded.
            	RectF roundRect = new RectF(width - width/4, 0, width, height/6);
            	
            	float xPos = event.getX();
            	float yPos = event.getY();
            	
            	
                if (roundRect.left < xPos && roundRect.right > xPos) {
                	if (roundRect.top < yPos && roundRect.bottom > yPos) {
                		if (event.getAction() == MotionEvent.ACTION_DOWN) {
                			 buttonTouchX = event.getRawX();
                			 buttonTouchY = event.getRawY();
                			 
                		} else if (event.getAction() == MotionEvent.ACTION_UP) {
                			// Down and up must both fall in the area and the finger must move less
                			// than 10 pixels on each axis, so a swipe that starts in the corner
                			// does not count.
                			if (Math.abs(event.getRawX() - buttonTouchX) < 10 && Math.abs(event.getRawY() - buttonTouchY) < 10) { // 터치이동이 거의 없으면 클릭으로 판단
                				goAccessTerm();
                			}
                		}
                	}
                }
                // Returning false leaves the event to the pager, so swiping still works over the
                // corner.
                return false;
            }
        });
        
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageSelected(int pos) {
				switch (pos) {
				case 0:
					welcomeIndicator.setImageResource(R.drawable.img_welcome_paging_01);
					break;
				case 1:
					welcomeIndicator.setImageResource(R.drawable.img_welcome_paging_02);
					break;
				case 2:
					welcomeIndicator.setImageResource(R.drawable.img_welcome_paging_03);
					break;
				case 3:
					welcomeIndicator.setImageResource(R.drawable.img_welcome_paging_04);
					break;

				default:
					break;
				}

				// On the terms page (index 4 of 5) the overlay is hidden and the terms fragment
				// loads its URL. Each time page 3 is selected, including coming back from the
				// terms page, the button reads Start and the terms fragment is told to load a
				// blank URL.
				if (pos == pageList.size() - 1) {
					welcomeBtn.setVisibility(View.INVISIBLE);
					welcomeIndicator.setVisibility(View.INVISIBLE);

					AccessTermFragment fragment = (AccessTermFragment) pageList.get(pageList.size() - 1);
					fragment.loadUrl();
				} else {
					welcomeBtn.setVisibility(View.VISIBLE);
					welcomeIndicator.setVisibility(View.VISIBLE);

					if (pos == pageList.size() - 2) {
						welcomeBtn.setText("Start");
						welcomeBtn.setTextColor(NCleaner.colorGrayTextDark);
						
						AccessTermFragment fragment = (AccessTermFragment) pageList.get(pageList.size() - 1);
						fragment.loadBlankUrl();
					} else {
						welcomeBtn.setText("Skip");
						welcomeBtn.setTextColor(NCleaner.colorGrayTextLight);
					}
				}
			}

			public void onPageScrollStateChanged(int arg0) {
			}
        });
	}

	private void goAccessTerm() {
		// Does nothing when already on the last page; otherwise setCurrentItem moves there and
		// onPageSelected runs for it.
		if (mPager.getCurrentItem() != pageList.size() - 1) {
			mPager.setCurrentItem(pageList.size() - 1);
		} 
	}

	public static class WelcomeFragment extends Fragment {
		public static final WelcomeFragment newInstance(int resId) {
			WelcomeFragment fragment = new WelcomeFragment();

			// The argument key is spelled "redId" and onCreateView reads the same spelling, so
			// both must change together.
			Bundle bdl = new Bundle(2);
			bdl.putInt("redId", resId);
			fragment.setArguments(bdl);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The last two arguments ensure LayoutParams are inflated
			// properly.

			ImageView welcomeImageView = (ImageView) inflater.inflate(R.layout.full_screen_image, container, false);
			int resId = getArguments().getInt("redId");
			welcomeImageView.setImageResource(resId);
			welcomeImageView.setBackgroundColor(Color.WHITE);

			return welcomeImageView;
		}
	}

	private class WelcomePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Read once when the adapter is built; later changes to pageList's length are not
		 * reflected in getCount.
		 */
		private int NUM_ITEMS = pageList.size();

		public WelcomePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		// Returns total number of pages
		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		// Returns the fragment to display for that page
		@Override
		public Fragment getItem(int position) {
			return pageList.get(position);
		}

		// A fragment the fragment manager restored replaces the unused new one in pageList.
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			pageList.set(position, fragment);
			return fragment;
		}
	}
}
