/*
 * Runs the app's main screen: a three-page ViewPager for memory, storage capacity and app
 * management, a row of three page buttons and a dropdown menu popup. onCreate builds the views,
 * requests notices, starts a background service and picks the first page from a notification extra
 * through startNoti. Each page change updates the title and the button highlight, and runs a
 * one-time storage check when the storage page is first shown. Static fields expose the pager, the
 * app fragment and the notification message to other classes. Later lifecycle methods dismiss the
 * popup, save timing stats and release the notice manager.
 */
package com.naver.android.ncleaner.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.service.ScreenOnOffService;
import com.naver.android.ncleaner.ui.app_manage.AppFragment;
import com.naver.android.ncleaner.ui.memory.MemoryFragment;
import com.naver.android.ncleaner.ui.memory.RunningAppActivity;
import com.naver.android.ncleaner.ui.settings.SettingActivity;
import com.naver.android.ncleaner.ui.settings.SettingNotiActivity;
import com.naver.android.ncleaner.ui.storage.CapacityFragment;
import com.naver.android.ncleaner.util.InstrumentUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.ViewUtils;
import com.nhn.android.inappwebview.InAppWebViewSettings;
import com.nhn.android.minibrowser.MiniWebBrowser;
import com.nhn.android.navernotice.NClickSend;
import com.nhn.android.navernotice.NaverNoticeArchiveActivity;
import com.nhn.android.navernotice.NaverNoticeData;
import com.nhn.android.navernotice.NaverNoticeManager;
import com.nhn.android.system.AppActiveChecker;
import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.TimeSaveTask;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The activity hosting the pager; the button, page and menu indexes all follow the same 0..2 and
 * 0..4 orders set up in onCreate.
 */
public class ViewPagerActivity extends FragmentActivity {

	/**
	 * Settings provider that getAndroidId queries, with ID_KEY passed as the only selection
	 * argument.
	 */
	private static final Uri URI = Uri.parse("content://com.google.android.gsf.gservices");
	private static final String ID_KEY = "android_id";

	/**
	 * Static so other classes can switch pages; each onCreate replaces it with the newest
	 * activity's pager.
	 */
	public static ViewPager mPager;
	public static CapacityFragment globalCF;
	/**
	 * Notification extra copied from the launching intent in onCreate and onNewIntent, then read
	 * by startNoti and onBackPressed.
	 */
	public static String msgFromAlarmClick;

	TextView mTextMain;
	AlertDialog.Builder dialog;
	PopupWindow popupWindow;
	ListView listView;
	/**
	 * Stays false until the storage page is selected once, so the storage check and its dialog run
	 * at most once per activity instance.
	 */
	boolean bCapacityFirst;
	ImageButton mButton[], mButtonMenu;
	PagerAdapterClass mPagerAdapter;
	NewMenuListAdapter adapter;
	private BackPressCloseHandler backPressCloseHandler;
	private ArrayList<String> menuList;
	CapacityFragment capacityFragment;
	/**
	 * Created anew in each onCreate; the adapter hands back this same instance for page 2 instead
	 * of building a new fragment as it does for the other pages.
	 */
	public static AppFragment appFragment;

	/**
	 * Empty until the notice completion callback reports update info of type 2; the settings
	 * screen receives it as an extra.
	 */
	String updateVerName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Ace.client().site("mainPage");
		
		// view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_cleaner);

		// requestNotice
		updateVerName = "";
		// updateVerName is cleared first so the asynchronous notice callback is the only source of
		// a value.
		requestNotice();

		// start ScreenOnOffService
		Intent intent = new Intent(this, ScreenOnOffService.class);
		startService(intent);

		NClickSend.send("exe.cnt");
		appFragment = null;

		// Logs every package-to-category pair held by the category DAO.
		for (Map.Entry<String, String> entry : AppCategoryDAO.getInstance().getCategoryList().entrySet()){
			Log.i(NCleaner.LOG_TAG, "pkg: "+entry.getKey()+", category: "+entry.getValue());
		}
		appFragment = new AppFragment();

		RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.action_bar);
		SizeUtils.setViewSize(actionBar, SizeUtils.HEIGHT, R.dimen.actionbar_height);

		mTextMain = (TextView) findViewById(R.id.textMain);
		SizeUtils.setTextSize(mTextMain, R.dimen.actionbar_font_title);
		SizeUtils.setMarginsByResId(mTextMain, R.dimen.actionbar_text_left_margin, 0, 0, 0);
		mTextMain.setTypeface(NCleaner.fontRobotoRegular);

		// Buttons are index-aligned with pager pages: 0 memory, 1 capacity, 2 app, matching the
		// adapter and onPageSelected.
		mButton = new ImageButton[3];
		int[] mButtonId = { R.id.btnMemory, R.id.btnCapacity, R.id.btnApp };

		for (int i = 0; i < 3; i++) {
			// A final copy is needed so the anonymous listener can capture the loop index; each
			// button jumps to its own page.
			final int tempI = i;
			mButton[i] = (ImageButton) findViewById(mButtonId[i]);
			SizeUtils.setViewSize(mButton[i], R.dimen.actionbar_nav_btn_width, R.dimen.actionbar_nav_btn_height);
			mButton[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					mPager.setCurrentItem(tempI);

				}
			});
		}

		// popup menu
		menuList = new ArrayList<String>();

		// Insertion order here fixes the positions handled in the item click switch: 0 settings
		// through 4 info.
		menuList.add(getString(R.string.menu_setting));
		menuList.add(getString(R.string.menu_recommend));
		menuList.add(getString(R.string.menu_notice));
		menuList.add(getString(R.string.menu_send));
		menuList.add(getString(R.string.menu_info));

		// set max-width by text size
		Paint paint = new Paint();
		Rect tempTextBounds = new Rect();

		paint.setTypeface(NCleaner.fontRobotoRegular);
		paint.setTextSize(SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_font));

		// Popup width starts at spinner_width and only grows, so short labels never shrink it.
		int maxViewTextWidth = SizeUtils.getAdjPxSize(R.dimen.spinner_width);
		String strText = "";

		for (int i = 0, menuSize = menuList.size(); i < menuSize; i++) {
			strText = menuList.get(i);

			paint.getTextBounds(strText, 0, strText.length(), tempTextBounds);

			// A label's width plus left padding on both sides; for example, a 280 px label with 20
			// px padding needs 320 px, which beats a 300 px minimum.
			int tempWidth = tempTextBounds.width() + (SizeUtils.getAdjPxSize(R.dimen.spinner_left_padding) * 2);
			if (tempWidth > maxViewTextWidth)
				maxViewTextWidth = tempWidth;
		}

		View contentView = View.inflate(this, R.layout.spinner_menu, null);

		// Height is one row height plus 1.25 dp per entry, times the five entries, so all items
		// fit without scrolling.
		popupWindow = new PopupWindow(contentView, maxViewTextWidth, (SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_height) + SizeUtils
				.getDpToPixel(1.25f)) * menuList.size());
		listView = (ListView) contentView.findViewById(R.id.menuListView);

		adapter = new NewMenuListAdapter(this, menuList, NewMenuListAdapter.Theme.BLACK);
		listView.setAdapter(adapter);
		// Overscroll is disabled so the fixed-height list does not bounce.
		ViewUtils.disableOverscrollMode(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

				switch (position) {
				case 0: // settings
					Intent intent = new Intent(ViewPagerActivity.this, SettingActivity.class);
					// Passes whatever update version the notice callback stored, possibly still
					// empty.
					intent.putExtra("updateVersionName", updateVerName);
					startActivity(intent);
					break;
				case 1: // recommend apps
						// Builds one text share intent per installed target app, then appends SMS,
						// so the chooser only offers this fixed set.
						List<Intent> targetedShareIntents = new ArrayList<Intent>();
						HashSet<String> targetAppSet = new HashSet<String>();
						
						targetAppSet.add("com.facebook.katana"); //FB
		                targetAppSet.add("com.kakao.talk"); //KAKAO TALK
		                targetAppSet.add("jp.naver.line.android"); //LINE
		                targetAppSet.add("com.nhn.android.band"); //BAND
		                targetAppSet.add("net.daum.android.air"); //DAUM TALK
		                targetAppSet.add("com.twitter.android"); //TWITTER
		                targetAppSet.add("com.kakao.story"); //KAKAO STORY
		                
		                final Intent shareIntent = new Intent();
		    			shareIntent.setAction(android.content.Intent.ACTION_SEND);
		    			shareIntent.setType("text/plain");
		    			List<ResolveInfo> resInfo = ViewPagerActivity.this.
		    					getPackageManager().queryIntentActivities(shareIntent, 0);
		    			
		    			// A package gets an intent only if it both handles ACTION_SEND text/plain
		    			// and is in targetAppSet.
		    			if (!resInfo.isEmpty()){
		                    for (ResolveInfo resolveInfo : resInfo) {
		                        String packageName = resolveInfo.activityInfo.packageName;
		
		                        // check targetAppList, except sms
		                        boolean isAppMatched = targetAppSet.contains(packageName);
		                        if(isAppMatched){
		                            Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
		                            targetedShareIntent.setType("text/plain");
		                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, NCleaner.res.getString(R.string.recomm_msg));
		                            targetedShareIntent.setPackage(packageName);
		                            targetedShareIntents.add(targetedShareIntent);
		                        }
		                    }
		                }
		    			
		    			// add sms
		                Uri uri = Uri.parse("smsto:");
		                Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
		                smsIntent.putExtra("sms_body", NCleaner.res.getString(R.string.recomm_msg));
		                targetedShareIntents.add(smsIntent);
		                
		                // The first intent becomes the chooser's main target and the rest go in as
		                // initial intents; with only SMS present the extra array is empty.
		                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), NCleaner.res.getString(R.string.recomm_chooser_title));
		                 chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));

		                ViewPagerActivity.this.startActivity(chooserIntent); 
					break;
				case 2: // naver notice
					Intent noticeIntent = new Intent(ViewPagerActivity.this, NaverNoticeArchiveActivity.class);
					startActivity(noticeIntent);
					break;
				case 3: // send suggestion
					startSuggestionPage(ViewPagerActivity.this);
					break;
				case 4: // info
					final Intent infoIntent = new Intent(Intent.ACTION_VIEW);
					// NEW_TASK is set and the class is resolved against the application context.
					infoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					infoIntent.setClass(NCleaner.context, MiniWebBrowser.class);
					infoIntent.setData(Uri.parse(NCleaner.res.getString(R.string.cs_url)));
					startActivity(infoIntent);
					break;
				}
			}
		});

		mButtonMenu = (ImageButton) findViewById(R.id.btnMenu);
		SizeUtils.setViewSize(mButtonMenu, R.dimen.actionbar_nav_btn_more_width, R.dimen.actionbar_nav_btn_height);

		mButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show popup menu
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(ViewPagerActivity.this.getResources().getDrawable(R.drawable.dummy));
				popupWindow.setFocusable(true);

				popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean result = false;
						// While the focusable popup is open, the menu key reaches this listener
						// instead of onKeyDown, so a first non-repeated press closes the popup
						// here.
						if (keyCode == KeyEvent.KEYCODE_MENU) {
							if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
								popupWindow.dismiss();
								return result = true;
							}
						}
						return result;

					}
				});

				// Anchored directly under the menu button with no offset.
				popupWindow.showAsDropDown(v, 0, 0);
			}
		});

		// ViewPager
		bCapacityFirst = false;
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new PagerAdapterClass(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// A limit of 2 keeps all three pages alive beside the current one.
		mPager.setOffscreenPageLimit(2);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageSelected(int pageNum) {
				mPagerAdapter.notifyDataSetChanged();
				switch(pageNum){
				case 0:
					mTextMain.setText(getString(R.string.title_memory));
					break;
				case 1:
					mTextMain.setText(getString(R.string.title_capacity));
					if(bCapacityFirst==false){
						// A failed check shows a non-cancelable dialog whose only button finishes
						// this activity and starts a fresh one in a new task.
						if(!(CapacityFragment.newInstance().startCheck())){
							dialog = new AlertDialog.Builder(ViewPagerActivity.this);
							dialog.setMessage(getString(R.string.capacity_unusual_msg));
							dialog.setCancelable(false);
							dialog.setPositiveButton(getString(R.string.capacity_yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
									Intent intent = new Intent(ViewPagerActivity.this, ViewPagerActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							});	
							dialog.show();
						}
						// Set whether the check passed or not, so later visits to the storage page
						// skip it.
						bCapacityFirst = true;
					}
					break;
				case 2:
					mTextMain.setText(getString(R.string.title_app));
					break;
				}
				changeBtnState(pageNum);
			}
		});
		
		// Must be read before startNoti, which decides the start page from it: 2 for a
		// forgotten-app message, else 0.
		msgFromAlarmClick = getIntent().getStringExtra(NCleaner.ACTION_ALARM_CLICK);
		int startPage = startNoti();
		mPager.setCurrentItem(startPage);
		// The start button is highlighted here directly rather than waiting for the page listener.
		mButton[startPage].setSelected(true);

		backPressCloseHandler = new BackPressCloseHandler(this);
	}

	/**
	 * FragmentStatePagerAdapter may destroy and rebuild pages; pages 0 and 1 get new fragments
	 * each time, page 2 the shared appFragment, and other positions null.
	 */
	private class PagerAdapterClass extends FragmentStatePagerAdapter {
		private static final int NUM_ITEMS = 3;

		public PagerAdapterClass(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new MemoryFragment();
			case 1:
				return new CapacityFragment();
			case 2:
				return appFragment;
			default:
				return null;
			}
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	}

	/**
	 * Collects authorities of installed providers whose read or write permission equals the
	 * argument; a provider matching both is listed twice. Returns null for a null permission and
	 * an empty list when nothing matches.
	 */
	private ArrayList<String> getAuthorityFromPermission(String permission) {
        if (permission == null) {
            return null;
        }

        ArrayList<String> authorityList = new ArrayList<String>();
        List<PackageInfo> packs = NCleaner.pkgManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packs != null) {
            for (PackageInfo pack : packs) {
                ProviderInfo[] providers = pack.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (permission.equals(provider.readPermission)) {
                            authorityList.add(provider.authority);
                        }
                        if (permission.equals(provider.writePermission)) {
                            authorityList.add(provider.authority);
                        }
                    }
                }
            }
        }

        return authorityList;
    }

    /**
     * Skips packages starting with com.google or com.android; for every launcher authority found
     * it queries the favorites table for a row titled with the app's label and builds a shortcut
     * intent from it. Any exception is printed and swallowed.
     */
    private void uninstallShortcut(ResolveInfo ri){
        try{
			String pkgName = ri.activityInfo.packageName;
			if(!(pkgName.startsWith("com.google"))&&!(pkgName.startsWith("com.android"))){
				String label = ri.loadLabel(NCleaner.pkgManager).toString();
		        Cursor cursor = null;

		        try {

		            ContentResolver cr = NCleaner.context.getContentResolver();
		            
		            // Launcher providers are found by the read permission they declare rather than
		            // by a fixed authority.
		            ArrayList<String> authorityList = getAuthorityFromPermission("com.android.launcher.permission.READ_SETTINGS");
		            
		            for (String authorityString : authorityList) {
						final Uri uri = Uri.parse("content://"+authorityString+"/favorites?notify=true");
		            
		            cursor = cr.query(uri, new String[] { "intent" },	"title=?",	new String[] { label },	null); 
		            
			        if (cursor != null && cursor.getCount() > 0) {
		                cursor.moveToNext();
		                Intent shortcutIntent = new Intent();
		                shortcutIntent.setAction(Intent.ACTION_MAIN);
		                // Column 0 of the first matching row holds the stored shortcut intent as a
		                // URI string.
		                String oldShortcutUri = cursor.getString(0);
		                if (oldShortcutUri.contains("ncleaner")){
		                }
		                try {
		                    // If the URI does not parse, the shortcut extras stay unset.
		                    Intent oldShortcutIntent = Intent.parseUri(oldShortcutUri, 0);
		                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, oldShortcutIntent);					            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
		                } catch (URISyntaxException e) {
		                    
		                }
		                shortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		            }}

		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        // Runs after the loop, whether or not the query succeeded.
		        if(cursor!=null) cursor.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads column 1 of the first row as a decimal long and returns it in hex, for example "255"
	 * becomes "ff". Returns null when there is no cursor, no row, fewer than two columns, or a
	 * value that is not a number. The cursor is closed on every path.
	 */
	static String getAndroidId(Context ctx) {
	    String id = null;
	    String[] params = {ID_KEY};
	    // The selection is null and ID_KEY goes only in the selection arguments.
	    Cursor c = ctx.getContentResolver().query(URI, null, null, params, null);
	    if (c == null)
	        return null;
	    try {
	        if (!c.moveToFirst() || c.getColumnCount() < 2)
	            return null;
	        id = Long.toHexString(Long.parseLong(c.getString(1)));
	    } catch (NumberFormatException e) {
	        id = null;
	    } finally {
	        c.close();
	    }
	    return id;
	}
	
	/**
	 * Korean-language locales open an in-app mini browser on the help page; every other language
	 * opens an email chooser.
	 */
	public static void startSuggestionPage(Context context){
		String country = NCleaner.locale.getCountry();
		String language = NCleaner.locale.getLanguage();

		Intent intent = new Intent();

		if(language.equals("ko")){
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(NCleaner.context, MiniWebBrowser.class);
			intent.setData(Uri.parse("https://help.example/support/issue/report.nhn?serviceNo=9747"));
			context.startActivity(intent);
		}else{
			intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:feedback@support.example"));
			context.startActivity(Intent.createChooser(intent, NCleaner.res.getString(R.string.suggestion_email)));
		}
		
	}

	@Override
	protected void onPause() {
		// The popup is dismissed on pause so it does not stay attached to a window that is going
		// away.
		super.onPause();
		if(popupWindow!=null)
			popupWindow.dismiss();

		Runnable timeSaveTask = new TimeSaveTask(this, Ace.client());
		// Posting to the decor view runs the stats save on the UI thread after the current work.
		this.getWindow().getDecorView().post(timeSaveTask);
	}

	/**
	 * Produces a string like "pkg/1.0 (android 4.4; ModelX)"; the version falls back to "x.x" if
	 * the package lookup fails.
	 */
	private String makeNClicksUserAgent() {
		String osVersion = android.os.Build.VERSION.RELEASE;
		String deviceModel = android.os.Build.MODEL;
		
		String version = "x.x";
		try {
			version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return String.format("%s/%s (android %s; %s)", getPackageName(), version, osVersion, deviceModel);
	}
	
	/**
	 * Configures the notice manager singleton, registers its callbacks and sends the request; any
	 * exception is swallowed so onCreate goes on without notices.
	 */
	private void requestNotice() {

		try {
			final NaverNoticeManager manager = NaverNoticeManager.getInstance();

			int domainIdx = 0;
			String networkUserAgent = makeNClicksUserAgent();
			String accountType = "client://NaverCleaner";
			// Domain index 0, a fixed service code and the user agent built above.
			manager.init(domainIdx, "NOTICE_SERVICE_CODE" /* 서비스 코드 */, networkUserAgent, accountType);

			String userAgentKey = InAppWebViewSettings.getNaverUserAgentKey(this, "search_notice", false, null);
			manager.setWebViewUserAgentTag(" " + userAgentKey);

			String country = NCleaner.locale.getCountry();
			String language = NCleaner.locale.getLanguage();
			// en-US is the default; languages other than ko, en, ja and zh keep it.
			manager.setLanguage("en-US");

			if (language.equals("ko")) {
				manager.setLanguage("ko-KR");
			} else if (language.equals("en")) {
				manager.setLanguage("en-US");
			} else if (language.equals("ja")) {
				manager.setLanguage("ja-JP");
			} else if (language.equals("zh")) {
				// Only country CN maps to zh-CN; any other Chinese locale, such as zh-HK, gets
				// zh-TW.
				if (country.equals("CN")) {
					manager.setLanguage("zh-CN");
				} else {
					manager.setLanguage("zh-TW");
				}
			}

			manager.setCompletedNaverNoticeHandler(new NaverNoticeManager.CompletedNaverNotice() {
				@Override
				public void onCompletedNaverNotice() {
				// 자동 check 동안 공지나 업데이트 가져오고 난 후 timing 체크
					NaverNoticeData data = manager.getSavedUpdateInfo();
					// type 2: update info
					if (data != null && data.getType() == 2) {
						// Stored for the settings menu item, which reads it each time it is
						// opened.
						updateVerName = data.getUpdateVersionName();
					}
				}
			});

			manager.checkNewNoticeCount(this, new NaverNoticeManager.NewNoticeCountRequestHandler() {
				@Override
				public void onNewNoticeCount(int count) {
					// 새로운 공지 갯수 Callback
				}
			});

			manager.setOnShowNoticeListener(new NaverNoticeManager.OnShowNoticeListener() {
				@Override
				public void onShowNotice(List<NaverNoticeData> noticeList) {
					// check에서 return이 true된 경우 호출
				}

				@Override
				public boolean check(int type) {
					// only notice type 3 is shown
					return type == 3;
				}
			});

			manager.requestNaverNotice(this);
			
			// The activity-active broadcast is sent 5000 ms after the request, on the UI thread.
			getWindow().getDecorView().postDelayed( new Runnable() {
				@Override
				public void run() {
					AppActiveChecker.sendBroadcast(getApplicationContext());
				}
			}, 5000 );
			
		} catch( Exception e ) {
			// nothing
		}
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// The static message is overwritten, so it becomes null when the new intent has no alarm
    	// extra.
    	super.onNewIntent(intent);
    	msgFromAlarmClick = intent.getStringExtra(NCleaner.ACTION_ALARM_CLICK);
    	// Only a forgotten-app message moves the pager; other messages may start activities but
    	// leave the current page alone.
    	if(startNoti()==2) mPager.setCurrentItem(2);
    }
  
	/**
	 * Running-task and setting messages open their own screens and return 0; a forgotten-app
	 * message returns 2; null or unknown messages return 0.
	 */
	private int startNoti() {
		if(msgFromAlarmClick != null) {
			if(msgFromAlarmClick.equals(NCleaner.EXTRA_MSG_ALARM_RUNNING_TASK)) {
				Intent intent = new Intent(this, RunningAppActivity.class);
				startActivity(intent);
				NClickSend.send("ntm.kill");
			} else if(msgFromAlarmClick.equals(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP)) {
				NClickSend.send("ntm.notused");
				return 2;
			} else if (msgFromAlarmClick.equals(NCleaner.EXTRA_MSG_ALARM_SETTING)) {
				Intent intent = new Intent(this, SettingNotiActivity.class);
				startActivity(intent);
			}
		}
		return 0;
	}
    
    public void completedNaverNotice() {
    	// Clearing the show listener stops further notice display callbacks into this activity.
    	NaverNoticeManager.getInstance().setOnShowNoticeListener(null);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	public static boolean showReviewPopup(Context activityContext) {
	    boolean isPopupDisplayed = false;
		return isPopupDisplayed;
	}

	@Override
	protected void onDestroy() {
		// Monitoring and the notice manager are shut down before the superclass tears down the
		// activity.
		InstrumentUtils.stopMonitoring();
		NaverNoticeManager.getInstance().finish();
		super.onDestroy();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed again on stop in case onPause ran before the popup was shown.
		if(popupWindow!=null) popupWindow.dismiss();
	}

	@Override
	public void onBackPressed() {

		boolean showReviewPopup;
		showReviewPopup = false;
		// The review popup is only considered when the screen was opened from a forgotten-app
		// notification and AppFragment recorded a deletion.
		if (msgFromAlarmClick != null && msgFromAlarmClick.equals(NCleaner.EXTRA_MSG_ALARM_FORGOTTEN_APP)
				&& AppFragment.hasDeleteAction) {
			showReviewPopup = showReviewPopup(ViewPagerActivity.this);
		}

		// When no popup was shown, the back press goes to the close handler.
		if (!showReviewPopup) {
			backPressCloseHandler.onBackPressed();
		}
	}

	/**
	 * List-backed adapter whose item ids are simply the positions.
	 */
	private class ReviewPopupItemAdapter extends BaseAdapter {
		ArrayList<String> reviewPopupItemList;

		public ReviewPopupItemAdapter(ArrayList<String> itemList) {
			reviewPopupItemList = itemList;
		}

		@Override
		public int getCount() {
			return reviewPopupItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return reviewPopupItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the popup: opening goes through the button's click listener so the
		// same setup runs; with no popup yet the key is left unhandled.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (popupWindow == null) {
				return false;
			} else {
				if (!popupWindow.isShowing()) {
					mButtonMenu.performClick();
					// Show our menu
				} else {
					popupWindow.dismiss();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears all three buttons, then selects the one matching pageNum; a value outside 0..2 leaves
	 * none selected.
	 */
	private void changeBtnState(int pageNum) {
		for (int i = 0; i < 3; i++) {
			mButton[i].setSelected(false);
			if (pageNum == i) {
				mButton[i].setSelected(true);
			}
		}
	}

}
