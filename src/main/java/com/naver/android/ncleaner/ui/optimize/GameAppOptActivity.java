/*
 * Finds the user's installed launcher apps, sorts out which are games by category, and shows them
 * in a grid above a folder-shortcut panel. Categories come from a local table or, when that table
 * is empty, from a remote category service, with unknown ones scraped from the app's store details
 * page and reported back. onResume starts OptimizeThread, which runs getUserAppList and then
 * getData off the UI thread, posting view changes through mHandler. The grid's touch listener
 * resizes the bottom panel by dragging, and the UpScroll and DownScroll threads animate it open or
 * back to its resting height. Tapping a tile opens a store page, opens a recommendation list, or
 * makes a home-screen shortcut.
 */
package com.naver.android.ncleaner.ui.optimize;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.ui.RoundBtnView;
import com.naver.android.ncleaner.util.AsyncTask;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.SystemUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;
import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nstatlog.ace.Ace;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameAppOptActivity extends NCleanerActivity {
	/**
	 * Kept so GridAdapter's field initializer can reach the layout inflater service from this
	 * activity.
	 */
	Activity act = this;
	
	/**
	 * Raw screen coordinates at ACTION_DOWN; ACTION_UP compares against them to tell a tap (under
	 * 10 px each way) from a drag.
	 */
	int touchStartX = 0;
	int touchStartY;	
	/**
	 * Raw Y of the last handled touch event; each ACTION_MOVE resizes the panel by the change
	 * since this value and then updates it.
	 */
	int offsetStartY = 0;
	
	/**
	 * Device height minus the action bar height, in pixels; the panel's resting height and its
	 * drag cap are both derived from it.
	 */
	int gameViewHeight;

	RoundBtnView btnView;
	RoundLayout roundLayout;
	ImageView smallIconImageView;
	
	LinearLayout layout;
	TextView textTitle;
	TextView textSub;
	
	
	/**
	 * The four preview icons inside the folder box; countImage counts how many of them getData has
	 * filled, at most 4.
	 */
	ImageView[] imageView;
	int countImage = 0; 
	
	/**
	 * Package names known to have a home-screen shortcut. Worker threads and AppShortcut tasks add
	 * to it while getView reads it.
	 */
	List<String> shortcutList;	
	private ArrayList<UserAppInfo> userAppList;
	
	/**
	 * Backing list of the grid: games first, then up to three recommendations, then a last entry
	 * whose package name is the text "null" for the more tile.
	 */
	private ArrayList<UserAppInfo> appPkgList;
	private ArrayList<UserAppInfo> otherAppPkgList;

	GridView gridView;
	GridAdapter gridAdapter;
	TextView text;
	
	Handler mHandler = new Handler();
	
	/**
	 * bUpScroll is true after UpScroll expanded the panel; bOk means the current gesture may drag
	 * the panel; bCurrentScroll means an UpScroll or DownScroll animation is running;
	 * bTouchDuringScroll marks a touch that began during that animation and is swallowed until it
	 * ends.
	 */
	boolean bUpScroll;
	boolean bOk;
	boolean bCurrentScroll;
	boolean bTouchDuringScroll;
	/**
	 * True when the game folder shortcut is already installed; set at the start of each
	 * OptimizeThread run.
	 */
	boolean bFoloderCreate;
	
	ProgressDialog mDialog;
	/**
	 * Number of store pages that may be fetched off Wi-Fi within the weekly window. parsingCount
	 * holds the running tally and googleParsingCount counts finished ParsingGoogle tasks for the
	 * wait in sendServer.
	 */
	static final int PARSING_COUNT = 3;
	static int parsingCount;
	static int googleParsingCount;
	
	/**
	 * 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, one week; the int product fits before it is
	 * widened to long.
	 */
	static final long INIT_COUNT_DAY = 1000 * 60 * 60 * 24 * 7;
	static final String REAL_SERVER_HOST = "https://api.tools.example/app/ncleaner/";
	static final String DEV_SERVER_HOST = "https://dev.api.tools.example/app/ncleaner/";	

	/**
	 * resumeCount is nonzero while an OptimizeThread load runs, since the thread increments it at
	 * its start and resets it on the UI thread at its end, so onResume will not start a second
	 * load. bRefresh is cleared by the help button so the next onResume skips reloading.
	 */
	int resumeCount;
	boolean bRefresh;
	OptimizeThread optimizeThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_optimize);
		Ace.client().site("gameOptPage");
		
		// Example: a 1920 px screen and a 112 px action bar give 1808 px.
		gameViewHeight = SizeUtils.getDeviceHeight(this);
		gameViewHeight -= SizeUtils.getAdjPxSize(R.dimen.actionbar_height);
				
		super.setActionBar(-1, R.string.game_opt_title, R.drawable.group_list_info_btn);
		super.setActionBarRightBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NClickSend.send("gsu.help");
				
				HelpDialog dialog = new HelpDialog(GameAppOptActivity.this);
				String title = NCleaner.res.getString(R.string.game_view_help_folder_title);
				String subText = NCleaner.res.getString(R.string.game_view_help_folder_msg);
				dialog.addTitle(title);
				dialog.addSubText(subText);

				title = NCleaner.res.getString(R.string.game_view_help_individual_title);
				subText = NCleaner.res.getString(R.string.game_view_help_individual_msg);
				dialog.addTitle(title);
				dialog.addSubText(subText);

				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));		
				dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
				dialog.show();
				// Clearing bRefresh makes the next onResume skip the reload; onResume then sets it
				// back to true, so only one resume is skipped.
				bRefresh = false;
			}
		});

		int padding = SizeUtils.getAdjPxSize(R.dimen.game_padding);
				
		appPkgList = new ArrayList<UserAppInfo>();	
		otherAppPkgList = new ArrayList<UserAppInfo>();	

		
		gridView = (GridView) findViewById(R.id.gridView);
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setPadding(padding/2, 0, padding/2, 0);
		gridView.setHorizontalSpacing(SizeUtils.getAdjPxSize(R.dimen.game_icon_diff));
		
		// Wrapped so adds from worker threads and contains checks from the UI thread go through
		// one lock.
		shortcutList = Collections.synchronizedList(new ArrayList<String>());
		userAppList = new ArrayList<UserAppInfo>();
		
		this.text = (TextView)findViewById(R.id.text1);
		padding = SizeUtils.getAdjPxSize(R.dimen.game_text_padding);
		text.setPadding(padding * 4, 2*padding, padding, 2*padding); 	
		SizeUtils.setTextSize(text, R.dimen.game_text_size);
		text.setTypeface(NCleaner.fontRobotoRegular);
		
		layout = (LinearLayout)findViewById(R.id.bottom_layout);
		// Resting panel height is 47% of gameViewHeight, e.g. 1808 gives 849 px; DownScroll snaps
		// back to the same fraction.
		layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(gameViewHeight * 0.47), Gravity.BOTTOM));
		
		// Grid height is gameViewHeight minus five text paddings, the status bar height and the
		// text size in pixels.
		gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(gameViewHeight - padding * 5 - SizeUtils.getStatusBarSize() - text.getTextSize())));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes appPkgList, the same list the adapter shows, so tile and
				// entry match.
				final String pkgNm = appPkgList.get(position).getPkgNm();
				boolean bRecommend = false;

				// Three cases by package name: a recommended app opens its store page; the "null"
				// entry opens the recommendation list; anything else is handled as one of the
				// user's games.
				if(RecommendApp.getInstance().isRecommendApp(pkgNm)){
					bRecommend = true;
				}
												
				if(bRecommend){     //recommend app
					Intent intent = new Intent(Intent.ACTION_VIEW);
					final Uri uri = Uri.parse("market://details?id="+pkgNm);
					intent.setData(uri);
					startActivity(intent);
					
					NClickSend.send("gsu.recommend");				
				}else if(pkgNm.equals("null")){    //more recommend app
					ArrayList<RecommendApp.GameData> recommendList = RecommendApp.getInstance().getGameList();
					
					// With no recommendations loaded, a dialog says so instead of opening an empty
					// list.
					if(recommendList.size() == 0){
						GameDialog dialog = new GameDialog(GameAppOptActivity.this);
						dialog.setNotView(true);
						dialog.setCategory(GameDialog.CATEGORY.OTHER);
						dialog.setText(NCleaner.res.getString(R.string.game_recomm_empty_dialog_msg));
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						dialog.show();
					}else{
						Intent intent = new Intent(GameAppOptActivity.this, GameRecommendActivity.class);
						startActivity(intent);
						NClickSend.send("gsu.more");
					}
					
				}else{    //mygame
						// Only a package that is still installed gets a shortcut; otherwise the
						// tap does nothing.
						if(PackageUtils.findApplicationInfo(pkgNm) != null){
							GameDialog dialog = new GameDialog(GameAppOptActivity.this);
							dialog.setPkgName(pkgNm);
							dialog.setCategory(GameDialog.CATEGORY.GAME);
							// Column 1 of the stored app row is taken as the previously saved
							// label; with no row the label stays empty.
							final Cursor cursor = AppInfoDAO.getInstance().getAppInfoFromDB(pkgNm);
							
							String label = "";
							if(cursor != null){
								label = cursor.getString(1);
								cursor.close();
							}
							final String storedLabel = label;
							
							final String viewLabel = appPkgList.get(
									position).getLabel();
							
							// A package already in shortcutList launches the app straight away
							// rather than making a second shortcut.
							if(shortcutList.contains(pkgNm)){
								NClickSend.send("gsm.already");						
								ShortcutActivity.startApp(getApplicationContext(), pkgNm, true);
							}else{
								NClickSend.send("gsu.scmake");
								dialog.setText(getString(R.string.opt_dialog_msg2));
								dialog.setAnimation(true);
								
								// Runs off the UI thread: shortcuts under both the stored label
								// and the current label are removed first so no duplicate remains,
								// then one is added, the package is recorded, and the grid refresh
								// is posted back to the UI thread so the badge appears.
								new Thread(new Runnable(){
									@Override
									public void run(){
										SystemUtils.delExistShortcut(NCleaner.context, pkgNm, storedLabel);
										SystemUtils.delExistShortcut(NCleaner.context, pkgNm, viewLabel);
										SystemUtils.addOneAppShortcut(NCleaner.context, pkgNm, viewLabel, true);
										shortcutList.add(pkgNm);
										
										mHandler.post(new Runnable(){
	    									@Override
	    									public void run(){
	    										gridAdapter.notifyDataSetChanged();
	    									}
	    								});
									}
								}).start();
								
								// The dialog is shown only while the stored setting is false,
								// which is also its default.
								if(!NCleaner.sharedPref.getBoolean(NCleaner.SETTING_IS_SHORTCUT_DIALOG_VIEW,false)){
									dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
									dialog.show();
									gridAdapter.notifyDataSetChanged();
								}
							}
						}
				
				}			
			}
		});
				
		gridView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean bReturn = false;
				
				int touch = event.getAction();

				switch (touch) {
					case MotionEvent.ACTION_DOWN:
						// All three start values come from the same down event, so a later move
						// measures from here.
						touchStartY = (int) event.getRawY();
						touchStartX = (int) event.getRawX();
						offsetStartY = (int) event.getRawY();

						// A touch landing mid-animation is consumed and flagged so that its
						// ACTION_UP is swallowed too.
						if (bCurrentScroll) {
							bTouchDuringScroll = true;
							bReturn = true;
						} else {
							if (gridView.getChildCount() != 0) {
								// Dragging is armed only when the grid is scrolled to its very top
								// and the panel is not already expanded.
								if ((gridView.getFirstVisiblePosition() == 0) && (gridView.getChildAt(0).getTop() == gridView.getPaddingTop()) && !bUpScroll)
									bOk = true;
							}
						}

						break;
					case MotionEvent.ACTION_UP:
						// Movement under 10 px on both axes counts as a tap; returning false lets
						// the grid run its item click.
						if(Math.abs(touchStartY - event.getRawY()) < 10 && Math.abs(touchStartX - event.getRawX()) < 10)
							return false;
						
						if(bCurrentScroll || bTouchDuringScroll){
							bTouchDuringScroll = false;
							bReturn = true;
						}else{
							if (bOk) {	
								// offsetStartY holds the last move's Y, so a non-negative
								// difference means the finger ended at or above where it started.
								// Example: start 800, last 600 gives 200, so UpScroll expands the
								// panel; start 600, last 800 gives -200 and DownScroll returns it
								// to rest.
								if((touchStartY - offsetStartY) >= 0)
									new UpScroll().start();
								else
									new DownScroll().start();
	
								bOk = false;
								bReturn = true;
							}
						}
						
						break;
					case MotionEvent.ACTION_MOVE:
						if(!bCurrentScroll && !bTouchDuringScroll){
							// Without bOk a drag is still taken when the grid is at its top and
							// the finger is below its start, which lets the user pull an expanded
							// panel back down.
							if (gridView.getChildCount() != 0 && (bOk || ((gridView.getFirstVisiblePosition() == 0) && (gridView.getChildAt(0).getTop() == gridView.getPaddingTop()) && touchStartY < (int) event.getRawY()))) {
								int height = layout.getHeight();
								// Moving up gives a positive diff and a taller panel: height 500,
								// last Y 700, now 680 gives diff 20 and height 520.
								int diff = (int) (offsetStartY - event.getRawY());
								int tempHeight = height + diff;
								
								// The panel stops growing just under the area below the action bar
								// and status bar; larger heights are ignored rather than clamped.
								if(tempHeight < gameViewHeight - SizeUtils.getStatusBarSize())
									layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tempHeight, Gravity.BOTTOM));
		
								// Updated even when the height was not applied, so the next move
								// measures from this point.
								offsetStartY = (int) event.getRawY();
								bOk = true;
		
								bReturn = true;
							}
						}else{
							// While an animation runs every move is swallowed so dragging and
							// animating never act on the panel together.
							bReturn = true;
						}
						break;
				}

				return bReturn;
			}
		});

		bUpScroll = false;
		bOk = false;
		bCurrentScroll = false;
		bTouchDuringScroll = false;
		
		roundLayout = (RoundLayout)findViewById(R.id.round_layout);
		SizeUtils.setViewSize(roundLayout, R.dimen.game_view_box_size, R.dimen.game_view_box_size);
		SizeUtils.setMarginsByResId(roundLayout, 0, R.dimen.game_view_box_diff, 0, 0);
		
		smallIconImageView = (ImageView)findViewById(R.id.small_game_icon);
		SizeUtils.setViewSize(smallIconImageView, R.dimen.game_icon_size, R.dimen.game_icon_size);
		
		// Centres the small icon vertically in the box: a 200 px box and a 120 px icon give a 40
		// px top margin.
		int targetYDiff = (SizeUtils.getAdjPxSize(R.dimen.game_view_box_size) - SizeUtils.getAdjPxSize(R.dimen.game_icon_size)) / 2;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)smallIconImageView.getLayoutParams();
		params.topMargin = targetYDiff;
		
		imageView = new ImageView[4];
		
		imageView[0] = (ImageView)findViewById(R.id.imageView1);
		imageView[1] = (ImageView)findViewById(R.id.imageView2);
		imageView[2] = (ImageView)findViewById(R.id.imageView3);
		imageView[3] = (ImageView)findViewById(R.id.imageView4);
		
		for(int i = 0; i < 4; i ++){
			SizeUtils.setViewSize(imageView[i], R.dimen.game_view_icon_size, R.dimen.game_view_icon_size);
			SizeUtils.setMarginsByResId(imageView[i], R.dimen.game_view_icon_diff, R.dimen.game_view_icon_diff, R.dimen.game_view_icon_diff, R.dimen.game_view_icon_diff);
		}
		
		textTitle = (TextView)findViewById(R.id.textTitle);
		SizeUtils.setMarginsByResId(textTitle, 0, R.dimen.game_view_title_text_top_margin, 0, 0);
		SizeUtils.setTextSize(textTitle, R.dimen.game_text_list);
		
		textSub = (TextView)findViewById(R.id.textSub);
		SizeUtils.setMarginsByResId(textSub, 0, R.dimen.game_view_title_text_sub_top_margin, 0, 0);
		SizeUtils.setTextSize(textSub, R.dimen.game_text_list);		

		//roundBtn
		this.btnView = (RoundBtnView)findViewById(R.id.roundBtn);
		params = (RelativeLayout.LayoutParams) btnView.getLayoutParams();
		params.height = SizeUtils.getAdjPxSize(R.dimen.game_view_btn_height);
		btnView.setLayoutParams(params);
		
		btnView.refreshBtn(true);
		btnView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float xPos = event.getX();
				float yPos = event.getY();
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Only an ACTION_UP inside the start-button area begins the folder
						// sequence; every event is consumed because the method returns true.
						if (btnView.isStartBtn(xPos, yPos)) {
							btnView.setVisibility(View.GONE);
							
							int duration = 300;
							int initStartOffSet = 300;
							
							// Filled preview icons pop in one after another at offsets 300·i +
							// 300, so three icons start at 300, 600 and 900 ms.
							for (int i = 0; i < countImage; i++) {
								// Full opacity undoes the alpha of 100 that getData applies while
								// no folder exists.
								imageView[i].setAlpha(0xff);

								AnimationSet animSet = new AnimationSet(true);
								animSet.setInterpolator(new OvershootInterpolator());
									
								Animation aAlpha = new AlphaAnimation(0, 1);
								aAlpha.setDuration(duration);
								aAlpha.setStartOffset(duration * i + initStartOffSet);
								animSet.addAnimation(aAlpha);
								
								Animation aScale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								aScale.setDuration(duration);
								aScale.setStartOffset(duration * i + initStartOffSet);
								animSet.addAnimation(aScale);

								imageView[i].startAnimation(animSet);
							}
							
							AnimationSet smallIconAnimSet = new AnimationSet(false);
							AnimationSet roundRectAnimSet = new AnimationSet(false);

							// After all icons have appeared plus a 1500 ms pause, the small icon
							// shrinks from five times its size to normal.
							Animation aScale = new ScaleAnimation(5.0f, 1.0f, 5.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							aScale.setDuration(duration);
							aScale.setStartOffset(countImage * duration + 1500);
							aScale.setInterpolator(new AccelerateInterpolator());

							smallIconAnimSet.addAnimation(aScale);
							
							double radius = 50;
							double ax = 0;
							double ay = 0;
							double angle = 0;
							int vibrateCount = 0;
							
							int initVibrateStartOffset = duration * countImage + 1500;
							
							// The radius shrinks by 15% per step until it is 1 or less: 50 ×
							// 0.85^24 ≈ 1.01 still runs and 50 × 0.85^25 ≈ 0.86 stops, so
							// vibrateCount ends at 25 and the shake lasts 25 × 30 = 750 ms.
							while(radius > 1) {
								vibrateCount ++;
							
								angle = Math.random() * Math.PI * 2;
								radius *= 0.85;
								
								ax = (int) (radius * Math.sin(angle));
								ay = (int) (radius * Math.cos(angle));
								
								// Each step moves to a random point on the shrinking circle and
								// back again, since a half-cycle CycleInterpolator starts and ends
								// at 0.
								Animation transAnim = new TranslateAnimation(0, (int) ax, 0, (int) ay);
								transAnim.setDuration(30);
								transAnim.setStartOffset(initVibrateStartOffset + duration + vibrateCount * 30);
								transAnim.setInterpolator(new CycleInterpolator(0.5f));
								
								smallIconAnimSet.addAnimation(transAnim);
								// The same translate objects go into both sets so the box and the
								// small icon shake together.
								roundRectAnimSet.addAnimation(transAnim);
							}
							
							roundLayout.startAnimation(roundRectAnimSet);
							
							Animation alphaAnim = new AlphaAnimation(0, 1);
							alphaAnim.setDuration(duration);
							alphaAnim.setStartOffset(initVibrateStartOffset);
							
							smallIconAnimSet.addAnimation(alphaAnim);
							smallIconImageView.startAnimation(smallIconAnimSet);
							
							smallIconImageView.setVisibility(View.VISIBLE);
							
							Animation textSubAlphaAnim = new AlphaAnimation(0, 1);
							textSubAlphaAnim.setDuration(duration);
							// With 25 shake steps the subtitle starts fading in 900 + 750 = 1650
							// ms after initVibrateStartOffset.
							textSubAlphaAnim.setStartOffset(initVibrateStartOffset + 900 + vibrateCount * 30);
							textSub.setVisibility(View.VISIBLE);
							textSub.startAnimation(textSubAlphaAnim);
							
							NClickSend.send("gsu.fdmake");
							
							// The folder shortcut is built from appPkgList as the grid holds it at
							// the moment of the tap.
							SystemUtils.addGameFolderShortcut(getApplicationContext(), appPkgList);
							
							new Thread(new Runnable(){
								@Override
								public void run(){
									int fillAlpha = 100;
									int lineAlpha = 125;
									
									while(fillAlpha < 200){
										fillAlpha += 5;
										lineAlpha += 5;
										final int stepFillAlpha = fillAlpha;
										final int stepLineAlpha = lineAlpha;
										
										mHandler.post(new Runnable() {
				                            public void run() {
				                            	roundLayout.setLayoutAlpha(stepFillAlpha, stepLineAlpha);
				                            }
				                        });
										
										try{
											Thread.sleep(50);
										}catch(InterruptedException e){}
									}
								}
							}).start();
						}
						break;
				}
				return true;
			}
		});
		btnView.setBtnText(getString(R.string.game_create_folder));
		// Kept hidden until getData decides whether a folder already exists.
		btnView.setVisibility(View.GONE);
		//게임앱 추천 목록 초기화 및 parsing
		RecommendApp.getInstance().init();
		
		// Loads recommendations off the UI thread: the local copy is kept unless the server
		// reports a newer version, and if the local parse fails the server copy is parsed. getData
		// polls isParsing until this finishes.
		Thread recommendThread = new Thread(new Runnable(){
				@Override
				public void run(){
					RecommendApp recommend = RecommendApp.getInstance();
				
					//웹 서버 최근 xml파일 버전 가져오기 
					int serverVersion = recommend.getServerVersion();
					
					//로컬 xml파일을 parsing 한다.	
					if(recommend.xmlLocalParsing()){
						//웹 serverVersion > local xml 버전이면 서버 xml파일을 새로 parsing
						if(serverVersion > recommend.getLocalVersion()){
							recommend.xmlServerParsing(); 
						}	
					}else{
						recommend.xmlServerParsing(); 
					}
				}
				
			});
		recommendThread.start();
			
		// Lets the first onResume after creation start a load.
		bRefresh = true;
		resumeCount = 0;
	}
	
	/**
	 * Fills userAppList with the package of each launcher activity that lacks FLAG_SYSTEM and is
	 * not this app, flattening newlines in labels to spaces, then sorts newest install first. A
	 * package whose info cannot be read gets an empty label and date 0, so it sorts last.
	 */
	private void getUserAppList(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    
		for (ResolveInfo resolveInfo : NCleaner.pkgManager.queryIntentActivities(intent, 0)) {
			String pkgNm = resolveInfo.activityInfo.packageName;
			
			if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && !pkgNm.equals(NCleaner.context.getPackageName())){
				try {
					PackageInfo packageInfo = NCleaner.pkgManager.getPackageInfo(pkgNm, PackageManager.GET_META_DATA);
					String label = ((String) packageInfo.applicationInfo.loadLabel(NCleaner.pkgManager)).replaceAll("\n", " ");
					
					userAppList.add(new UserAppInfo(pkgNm, label, 0, "", packageInfo.firstInstallTime));
				} catch (PackageManager.NameNotFoundException e) {
					userAppList.add(new UserAppInfo(pkgNm, "", 0, "", 0));
				}
			}
		}
		
		Collections.sort(userAppList, new SortDate());
	}
	
	/**
	 * Orders by install time, newest first; passing rhs first reverses the natural order, and
	 * Long.compare avoids subtraction overflow.
	 */
	class SortDate implements Comparator<UserAppInfo> {
	    @Override
	    public int compare(UserAppInfo lhs, UserAppInfo rhs) {
	        return Long.compare(rhs.getDate(), lhs.getDate());
	    }
	}
	
	/**
	 * Posts content as a form-encoded UTF-8 body and returns the response stream, or null when the
	 * URL is null or malformed, the connection cannot be opened, or any write or read step throws
	 * (that last case is logged). A null content is posted with no body. The caller owns the
	 * returned stream and closes it.
	 */
	public static InputStream sendPost(String httpURL, String content) {
		InputStream is = null;
		
		if (httpURL == null) {
			return is;
		}

		URL url = null;
		HttpURLConnection conn = null;
		OutputStream out = null;

		try {
			url = new URL(httpURL);
			conn = (HttpURLConnection)url.openConnection();

			// Both 10 s timeouts bound how long the calling thread can block on connect and on
			// each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);
			conn.setRequestProperty("Connection", "close");
		} catch (MalformedURLException mue) {
			return is;
		} catch (IOException ioe) {
			return is;
		}

		if (conn == null) {
			return is;
		}

		try {
		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			if (content != null) {
				byte[] contentBytes = content.getBytes("UTF-8");
				// The fixed length is the UTF-8 byte count, not the character count, so multibyte
				// text is sized correctly.
				conn.setFixedLengthStreamingMode(contentBytes.length);
				out = new BufferedOutputStream(conn.getOutputStream());
				out.write(contentBytes, 0, contentBytes.length);
				out.flush();
				out.close();
			}

			is = conn.getInputStream();
		} catch (Exception e) {
			NeloLog.error(e, "Error_Code", e.getMessage());
		}

		return is;
	}
	
    /**
     * Fetches one package's store page and extracts its genre. Results go into the JSON array and
     * map passed in, which all tasks started by one sendServer call share; each task, whether it
     * succeeds or not, adds one to googleParsingCount.
     */
    public static class ParsingGoogle extends AsyncTask<String, Void, Boolean> {
		public ParsingGoogle(JSONArray jArray, HashMap<String, String>pkgMap){
			this.jsonArray = jArray;
			packageMap = pkgMap;
		}
		
		@Override
	    protected Boolean doInBackground(String... params) {
			packageName = params[0];
			
			//wifi아닌경우 PARSING_COUNT 번까지만 parsing
			if(!isParsing() ){
				return false;
	    	}
			
			URL url = null;
			InputStream is = null;
			BufferedReader br = null;
			
			try {
				// hl=en asks for English genre names, which are what the game category set is
				// compared against later.
				url = new URL(String.format("https://play.google.com/store/apps/details?id=%s&hl=en", packageName));

				try {
					is = url.openStream();
				} catch (IOException ioe) {
					return false;
				}
				if (is != null) {
					// Only fetches made off Wi-Fi count toward the weekly limit, and only after a
					// stream has opened.
					if(!SystemUtils.isWifi(NCleaner.context)){
						addParsingCount();
					}
					
					String line = null;
					br = new BufferedReader(new InputStreamReader(is));
					
					try {
						while ((line = br.readLine()) != null) {
							// The genre span must lie within a single line to be found. The first
							// match wins, and "&amp;" is turned back into "&".
							Pattern pattern = Pattern.compile("<span itemprop=\"genre\">(.*?)</span>");
							Matcher matcher = pattern.matcher(line);
							if (matcher.find()) {
								appCategory = matcher.group(1).replaceAll("&amp;", "&");
								return true;
							}
						}
					} catch (IOException ioe) {
					}
					
					try {
						is.close();
						br.close();
					} catch (IOException ioe) {
					}
				}
			} catch (MalformedURLException mue) {
			} 
			
			return false;
		}

	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        
	        // Success adds {package: genre} to the array that is reported back to the server;
	        // failure records "Unknown" in the map only.
	        if(result){
	        	JSONObject tempObject = new JSONObject();
 		       
	        	try {
		        	tempObject.put(packageName, appCategory);
		        	addJson(tempObject);
		        } catch (JSONException jsone) {
		        	
		        }
	        }else{
	        	appCategory = "Unknown";
	        }
	    	
        	// Runs on both paths because sendServer's wait loop ends only when googleParsingCount
        	// reaches the number of tasks it started.
        	addMap();
	    }
	    
	    synchronized static private boolean isParsing(){
    		return SystemUtils.isWifi(NCleaner.context) ? true : parsingCount < PARSING_COUNT;
		}
	    
	    synchronized static private void addParsingCount(){
	    	parsingCount++;
	    }
	    
	    synchronized private void addJson(JSONObject tempObject){
	    	jsonArray.put(tempObject);
	    }
	    
	    synchronized private void addMap(){
	    	if(packageMap != null){
	        	packageMap.put(packageName, appCategory);
	        }
        	
        	googleParsingCount ++;
	    }
	    
	    JSONArray jsonArray;
	    HashMap<String, String> packageMap;
	    
	    String packageName;
	    String appCategory;
	}
    
	
	/**
	 * Resolves categories for data, a JSON array of package names. The reply is a JSON array of
	 * {package: category} objects: known categories go straight into pkgMap, "Unknown" ones are
	 * looked up on the store page, new finds are posted back, and pkgMap is saved to the category
	 * table. Returns true only when the reply was read and parsed as JSON. It blocks its calling
	 * thread throughout, which here is OptimizeThread.
	 */
	public static boolean sendServer(Context context, String data, HashMap<String, String>pkgMap) {
		boolean bResult = false;
		
		
		long currentTime = System.currentTimeMillis();
		//1주가 지날 경우 count 초기화
		
		long time = NCleaner.sharedPref.getLong(NCleaner.SETTING_SEND_SERVER_TIMER, currentTime);
		
		if(currentTime == time){
			SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
            editor.putLong(NCleaner.SETTING_SEND_SERVER_TIMER, currentTime);//갱신
            editor.commit();
		}	
		// Once a week (604,800,000 ms) has passed, the stored off-Wi-Fi fetch count and the window
		// start are both reset.
		if(currentTime - time >= INIT_COUNT_DAY){
            SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
            editor.putInt(NCleaner.SETTING_CATEGORY_PARSING_COUNT, 0);
            editor.putLong(NCleaner.SETTING_SEND_SERVER_TIMER,currentTime);//갱신
            editor.commit();
		}
		
		
		// Reply lines are concatenated without newlines and then parsed as one JSON array.
		InputStream is = sendPost(REAL_SERVER_HOST + "queryCategory.nhn", data);

		if (is != null) {
			String line = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String recvContent = "";

			try {
				while ((line = br.readLine()) != null) {
					recvContent += line;
				}
				
				is.close();
				br.close();
			} catch (IOException ioe) {
				return bResult;
			}

			try {
				JSONArray arrayJson = new JSONArray(recvContent);
				int jsonCount = arrayJson.length();
				
				final ArrayList<String>unknownPkgList = new ArrayList<String>();
     		  
		        for (int i=0; i<jsonCount; i++) {
		        	JSONObject objectJson = arrayJson.getJSONObject(i);
		        	
		        	Iterator<String> keys = objectJson.keys();
	        		while(keys.hasNext()){
	        			String pkgNm = keys.next();   //pkg
	        			String appCategory = objectJson.getString(pkgNm);   //category
	        			
	        			if(appCategory.equals("Unknown")){
	        				unknownPkgList.add(pkgNm);
		        			continue;
	        			}
	        			
	        			if(pkgMap != null){
	    		        	pkgMap.put(pkgNm, appCategory);
	    		        }
	        		}
		        }
		       
		        final JSONArray sendJArray = new JSONArray();
		        	        		
		        // The tally resumes from the stored value, so the three-fetch limit spans calls
		        // within the week; readParsingCount keeps the starting value to detect whether
		        // anything changed.
		        parsingCount = NCleaner.sharedPref.getInt(NCleaner.SETTING_CATEGORY_PARSING_COUNT, 0);
	        	final int readParsingCount = parsingCount;  //sharedpreference읽어오는 read count
	        	
		        try{
        			// With an Activity context, tasks run on AsyncTask.QUAD_THREAD_EXECUTOR, each
        			// started from the UI thread. Any other context throws ClassCastException at
        			// this cast, before a task starts, and the catch block scrapes the packages
        			// one by one instead.
        			Activity activity = (Activity)context;
        			// Reset before any task starts so the wait below counts only this call's
        			// tasks.
        			googleParsingCount = 0;
        			
        			for(final String pkgNm : unknownPkgList){
        				final ParsingGoogle task = new ParsingGoogle(sendJArray, pkgMap);        		        				
	        			
        				activity.runOnUiThread(new Runnable() {
        					@Override			
        					public void run() {
        						task.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR, pkgNm);  //html part
        					}
        				});
        			}
        			
        			final int taskCount = unknownPkgList.size();
        			
        			// Blocks the calling thread until every task has run addMap. Each task calls
        			// it once in onPostExecute, whether it succeeded or not. With an empty
        			// unknownPkgList this exits at once.
        			while(googleParsingCount != taskCount){
        				try{
        					Thread.sleep(200);
        				}catch(InterruptedException e){}
        			}
        		}catch(ClassCastException e){
        			
        			// Same rule as ParsingGoogle: unlimited on Wi-Fi, otherwise only while
        			// parsingCount is below PARSING_COUNT. Every package still ends up in pkgMap,
        			// as "Unknown" when no genre was found.
        			for(String pkgNm : unknownPkgList){
        				
        				URL url = null;
            			InputStream is2 = null;
            			BufferedReader br2 = null;
            			String appCategory = "Unknown";
            			
            			//wifi가 아니면 PARSING_COUNT 번까지만 parsing
            			if(SystemUtils.isWifi(NCleaner.context) || (!SystemUtils.isWifi(NCleaner.context) && parsingCount < PARSING_COUNT)){
            				try{
	            				url = new URL(String.format("https://play.google.com/store/apps/details?id=%s&hl=en", pkgNm));
	            				is2 = url.openStream();
	            				
	        					if (is2 != null) {
	        						if(!SystemUtils.isWifi(NCleaner.context)){
	        							parsingCount ++;
	        						}
	        						
	        						String line2 = null;
	        						br2 = new BufferedReader(new InputStreamReader(is2));
	        						
	        						while ((line2 = br2.readLine()) != null) {
	        							Pattern pattern = Pattern.compile("<span itemprop=\"genre\">(.*?)</span>");
	        							Matcher matcher = pattern.matcher(line2);
	        							
	        							if (matcher.find()) {
	        								appCategory = matcher.group(1).replaceAll("&amp;", "&");
	        	        		        	JSONObject tempObject = new JSONObject();
	        	        		        	tempObject.put(pkgNm, appCategory);	
	        	        		        	sendJArray.put(tempObject);
	        								break;
	        							}
	        						}
	        						
	        						is2.close();
	        						br2.close();
	        					}
	        				}catch(Exception e2){
	        					
	        				}
            			}
            			
	        			if(pkgMap != null){
		        			pkgMap.put(pkgNm, appCategory);
		        		}
        			}
        		}
		        
		        //[{"com.us.google":"game"},{"com.ne.google":"game"}] 
		        if(readParsingCount != parsingCount){ //last parsing count write
		        	SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
		        	editor.putInt(NCleaner.SETTING_CATEGORY_PARSING_COUNT, parsingCount);
		        	editor.commit();
		        	
		        	if(parsingCount >= PARSING_COUNT){
		        		NeloLog.info("parsing 3 more", "" + parsingCount);
		        	}
					
		        }
		        
		        // Only scraped results are reported, and an empty array is skipped. The payload is
		        // the JSON text in Base64 and then URL-encoded, posted on its own thread without
		        // waiting; the line breaks Base64.DEFAULT inserts are escaped by the URL encoding.
		        if(!sendJArray.toString().equals("[]")){ //parsing count conditional array empty	        	
		        	byte[] bytesEncoded = Base64.encode(sendJArray.toString().getBytes(), Base64.DEFAULT);//encoding
		
		        	try{		        		
		        		final String sendData = URLEncoder.encode(new String(bytesEncoded), "US-ASCII");
		        		
		        		if(sendData != ""){
		        			new Thread(new Runnable(){
		            			@Override
		            			public void run(){
		            				sendPost(REAL_SERVER_HOST + "registerCategory.nhn", sendData);
		            			}
		            		}).start();
		        		}
		        	}catch(UnsupportedEncodingException e){	
		        		return bResult;
		        	}
		        }
				

				if (pkgMap != null) {
					AppCategoryDAO.getInstance().addCategoryList(pkgMap);
				}

				// Reached only when the reply parsed; a JSONException anywhere above leaves the
				// result false.
				bResult = true;
			} catch (JSONException je) {
			}
		}

		return bResult;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// The check and the flag reset happen under the activity's lock. The dialog is created on
		// the UI thread through a post queued before the thread starts, and OptimizeThread
		// dismisses it when done.
		synchronized(this) {
		if(bRefresh && resumeCount == 0){
			mHandler.post(new Runnable(){
    			@Override
    			public void run(){
		            mDialog = new ProgressDialog(GameAppOptActivity.this);
		            mDialog.setIndeterminate(true);
		            mDialog.setCancelable(false);
		            mDialog.show();
		            mDialog.setContentView(R.layout.progress); 
    			}
    		});

			optimizeThread = new OptimizeThread();
	        optimizeThread.start();
		}
		
		bRefresh = true;
		}
	}
	
	/**
	 * One full load: resets the lists, checks for the game folder shortcut, clears the preview
	 * icons, gathers apps and categorizes them in getData, then on the UI thread refreshes the
	 * grid, dismisses the progress dialog and clears resumeCount so a later resume can reload.
	 */
	class OptimizeThread extends Thread {
        public OptimizeThread(){}
        	
        public synchronized void run() {
        	// Counted before any work so that onResume sees a load in progress.
        	resumeCount++;
        	
    		otherAppPkgList.clear();
    		userAppList.clear();
    		
    		// Turns off HTTP keep-alive for the whole process before the category requests are
    		// made.
    		System.setProperty("http.keepAlive", "false");
    		
    		bFoloderCreate = false;
			if(SystemUtils.isFolderShortcutInstalled(NCleaner.context, NCleaner.ACTION_OPEN_GAME_FOLDER))
			    bFoloderCreate = true;
			
			mHandler.post(new Runnable() {
	            public void run() {
	            	for(int i = 0; i < 4; i ++)
	            		imageView[i].setImageDrawable(null);
	            }
	        });
			
        	getUserAppList();
        	getData();
			
        	mHandler.post(new Runnable() {
                public void run() {
                	gridAdapter.notifyDataSetChanged();
                	
                	try{
                		mDialog.dismiss();
                		mDialog = null;
                	}catch(Exception e){
                		
                	}
                	
                	resumeCount = 0;
                }
            });
        }
	}
	
	/**
	 * Groups userAppList by category, builds the grid list and header text, and fills
	 * otherAppPkgList with the non-game apps. Categories come from sendServer only when the local
	 * table is empty; otherwise AppCategoryDAO is asked per package.
	 */
	private void getData(){
		HashMap<String, ArrayList<UserAppInfo>> categoryAppList = new HashMap<String, ArrayList<UserAppInfo>>();
		AppCategoryDAO categoryDAO = AppCategoryDAO.getInstance();
		
		final LinkedHashMap<String, String> pkgMap = new LinkedHashMap<String, String>();
		int categoryCount = categoryDAO.getCategoryCount();
		
		if(categoryCount == 0){
			JSONArray jArray = new JSONArray();
			
			for(final UserAppInfo userApp : userAppList){
				jArray.put(userApp.getPkgNm());
			}
			
			// A failed server call only shows a toast; apps without a map entry then fall into
			// "Unknown".
			if(!sendServer(GameAppOptActivity.this, jArray.toString(), pkgMap)){
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(NCleaner.context,
								getString(R.string.not_connect_server),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		
		for (UserAppInfo userAppInfo: userAppList) {
			String pkgNm = userAppInfo.getPkgNm();
			String label = userAppInfo.getLabel();
						
		    String category;
		    if(categoryCount == 0){
		    	category = pkgMap.get(pkgNm);
		    }else{
		    	category = categoryDAO.getCategory(pkgNm);
		    }
		    
			if (category == null || category.isEmpty()) {
				category = "Unknown";
			}
			
			// Every store genre in the game set collapses to the single key "game".
			if (PackageUtils.getGameCategorySet().contains(category)) {
				category = "game";
			}
			
			if (!categoryAppList.containsKey(category)) {
				categoryAppList.put(category, new ArrayList<UserAppInfo>());
			}
			
	    	categoryAppList.get(category).add(new UserAppInfo(pkgNm, label, 0, category, userAppInfo.getDate()));
		}
				
		//wait 게임추천 가져올때까지
		while(RecommendApp.getInstance().isParsing()){
			try{
				Thread.sleep(200);
			}catch(InterruptedException e){
				
			}
		}
		
		//user app중 "game"인 앱들만 넣는다.
		final ArrayList<UserAppInfo> pkgList = new ArrayList<UserAppInfo>();
		int gameCount = 0;
		
		if(categoryAppList.get("game") != null){
			final ArrayList<UserAppInfo> gameAppList = categoryAppList.get("game");
			countImage = 0;
			
			for(final UserAppInfo app : gameAppList){
				pkgList.add(app);
				
				// Posted once per game: starts a shortcut check and, for the first four games,
				// shows the icon in the folder preview, dimmed to alpha 100 while no folder
				// exists. countImage advances only on the UI thread in post order, and a package
				// whose icon cannot be found still uses up a slot.
				mHandler.post(new Runnable() {
		            public void run() {
		            	//shortcut icon check
		            	AppShortcut task = new AppShortcut();
		            	task.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR, app.getPkgNm());
		                    	
		            	if(countImage < 4){
		            		try {
		            			Drawable icon = NCleaner.pkgManager.getApplicationIcon(app.getPkgNm());
		            			imageView[countImage].setImageDrawable(icon);
		            			
		            			if(!bFoloderCreate)
		            				imageView[countImage].setAlpha(100);
		            			
		            			Animation alphaAnim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		            			imageView[countImage].startAnimation(alphaAnim);
							} catch (PackageManager.NameNotFoundException e) {
								
							}
		            		
		            		countImage++;
		            	}
		            }
		        });
				
				// Drops installed games from the recommendations so they are not suggested again.
				RecommendApp.getInstance().removeUserGame(app.getPkgNm());
				
				gameCount ++;
			}
		}
		
		final int tempCount = gameCount;
		
		mHandler.post(new Runnable() {
            public void run() {
				if(tempCount != 0){
					// The header names the first game; with more games the format also gets the
					// remaining count, e.g. 5 games give the label and 4.
					String label = categoryAppList.get("game").get(0).getLabel().replaceAll("\n"," ");
					
					if(tempCount == 1){
						textTitle.setText(String.format("%s", label));
					}else{
						textTitle.setText(String.format(getString(R.string.game_view_game_count_msg), label, tempCount - 1));
					}
					
					textSub.setText(getString(R.string.game_view_game_count_msg_exist_folder));
					
					if(bFoloderCreate){
						btnView.setVisibility(View.GONE);
						// Same values the folder animation ends on.
						roundLayout.setLayoutAlpha(200,225);
						smallIconImageView.setVisibility(View.VISIBLE);
					}else{
						btnView.setVisibility(View.VISIBLE);
						textSub.setVisibility(View.INVISIBLE);
						smallIconImageView.setVisibility(View.INVISIBLE);
					}
				}else{
					textTitle.setText(getString(R.string.no_game1));
					textSub.setText(getString(R.string.no_game2));
					
				}
            }
        });
		
		//recommend load
		ArrayList<RecommendApp.GameData> recommendList = RecommendApp.getInstance().getGameList();
		int count = 0;
		
		// At most three recommendations. The icon number goes in the third UserAppInfo field,
		// which getView reads back with getRunCnt as the image key, and the category "recommend"
		// marks the tile.
		for(RecommendApp.GameData data : recommendList){
			if(count == 3)
				break;
			
			pkgList.add(new UserAppInfo(data.getPkgNm(), data.getAppNm(), data.getIconNum(), "recommend", 0));
			count ++;
		}
		
		// The "null" entry is always last; the click listener and getView both recognize it as the
		// more tile.
		pkgList.add(new UserAppInfo("null", "", 0, "", 0));
		
		for (Map.Entry<String, ArrayList<UserAppInfo>> entry : categoryAppList.entrySet()) {
			if (!entry.getKey().equals("game")) {
				for (UserAppInfo userAppInfo : entry.getValue()) {
					otherAppPkgList.add(userAppInfo);
				} 
			}
		}
		
		// The grid's list changes only on the UI thread, together with its notify.
		mHandler.post(new Runnable() {
			public void run() {
				appPkgList.clear();
				appPkgList.addAll(pkgList);
				gridAdapter.notifyDataSetChanged();
			}
		});
	}
	
	
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		NClickSend.send("gsu.back");
	}
	
    /**
     * Checks in the background whether a shortcut exists for the package, records it in
     * shortcutList, and refreshes the grid so the badge shows.
     */
    public class AppShortcut extends AsyncTask<String, Void, Boolean> {
       
    	@Override
        protected Boolean doInBackground(String... params) {
    		packageName = params[0];
       		
    		
    		if(SystemUtils.isAppShortcutInstalled(NCleaner.context, packageName, SystemUtils.APP_ACTION)){
    			addShortcutList();
    			return true;
    		}
    		
    		return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            if(result){
            	gridAdapter.notifyDataSetChanged();
            }
        }
        
        synchronized private void addShortcutList(){
        	shortcutList.add(packageName);
        }
        
        String packageName;
        String appCategory;
    }
    
	/**
	 * Reads appPkgList directly, so that list must change only on the UI thread and be followed by
	 * notifyDataSetChanged.
	 */
	public class GridAdapter extends BaseAdapter {
    	LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ImageFetcher mImageFetcher = new ImageFetcher(NCleaner.context, SizeUtils.getAdjPxSize(R.dimen.capacity_list_icon), SizeUtils.getAdjPxSize(R.dimen.capacity_list_icon));
    	
    	@Override
    	public int getCount() {
    		return appPkgList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return appPkgList.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = null;
    		String pkgName = appPkgList.get(position).getPkgNm();
    		String label = appPkgList.get(position).getLabel();
    		
    		if (convertView == null) {
    			convertView = inflater.inflate(R.layout.gv_item_game, parent, false);

    			holder = new ViewHolder();

    			holder.imageView = (ImageView) convertView.findViewById(R.id.gridImage);
    			SizeUtils.setViewSize(holder.imageView, R.dimen.game_icon_size, R.dimen.game_icon_size);
    			SizeUtils.setMarginsByResId(holder.imageView, 0, R.dimen.game_view_diff, 0, 0);
    			
    			holder.imageLayout = (FrameLayout) convertView.findViewById(R.id.image_layout);
    			SizeUtils.setViewSize(holder.imageLayout, R.dimen.game_icon_layout_width, R.dimen.game_icon_layout_height);
    			SizeUtils.setMarginsByResId(holder.imageLayout, 0, R.dimen.game_icon_top_margin, 0, 0);
    			
    			holder.smallImageView = (ImageView) convertView.findViewById(R.id.smallImage);
    			holder.smallImageView.setVisibility(View.INVISIBLE);
    			SizeUtils.setViewSize(holder.smallImageView, R.dimen.game_small_icon_size, R.dimen.game_small_icon_size);
    			
    			holder.textView = (TextView) convertView.findViewById(R.id.gridText);
    			SizeUtils.setTextSize(holder.textView, R.dimen.game_icon_text_size);
    			holder.textView.setPadding(0, 0, 0, SizeUtils.getAdjPxSize(R.dimen.game_view_diff2));
    			convertView.setTag(holder);
    		} else {
    			holder = (ViewHolder) convertView.getTag();
    		}
    		
    		// Recommendations load their image by stored number and use grey text; installed apps
    		// load their package icon and use dark text.
    		if(appPkgList.get(position).getCategory().equals("recommend")) {
    			RecommendApp.getInstance().loadImage("GRID", appPkgList.get(position).getRunCnt() + "", holder.imageView);
    			holder.textView.setTextColor(0xffACACAC);
    		}else{
    			mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON, pkgName, holder.imageView);
    			holder.textView.setTextColor(0xff424242);
    		}
    		
    		// Reset on every bind because a recycled view may still carry the badge from another
    		// row.
    		holder.smallImageView.setVisibility(View.INVISIBLE);
    		
    		if(pkgName.equals("null")){
    			holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_grid_more_selector));
    			holder.textView.setText(getString(R.string.view_more));
    			holder.textView.setTextColor(0xffACACAC);
    		}else{
    			if(shortcutList.contains(pkgName)) {
	    			holder.smallImageView.setVisibility(View.VISIBLE);
	    		}
	    		holder.textView.setText(label);
    		}
    		
    		// Applied on every bind, recycled views included.
    		setTextViewFontRecursive((ViewGroup)convertView, NCleaner.fontRobotoRegular);
    		
    		return convertView;
    	}
    	
    	public class ViewHolder {
    		ImageView imageView;
    		ImageView smallImageView;
    		FrameLayout imageLayout;
    		TextView textView;
    	}
    }
	
	/**
	 * Animates the expanded panel back down. Each 5 ms step posts a shrink by 70% of the gap
	 * between the panel top and a target of 55% of the screen below the status bar minus the
	 * action bar. The loop ends when 70% of the gap truncates to 0, that is a gap of 1 px or less
	 * either way, then the panel snaps to its 47% resting height and the flags are cleared.
	 */
	class DownScroll extends Thread{
        public void run() {
        	// bCurrentScroll makes a second start a no-op while an animation is running.
        	if(!bCurrentScroll){
        		bCurrentScroll = true;
        		
        		final int viewHeight = (int)((SizeUtils.getDeviceHeight(GameAppOptActivity.this) - SizeUtils.getStatusBarSize()) * 0.55 - SizeUtils.getAdjPxSize(R.dimen.actionbar_height));
        		// Example: target 900 and top 100 give a gap of 800, so the first step shrinks by
        		// 560 px. The loop reads layout.getTop() each pass, so it ends only after the
        		// posted steps have moved the panel.
        		while((int)((viewHeight - layout.getTop()) * 0.7) != 0){ 
        			mHandler.post(new Runnable() {
        				@Override
    		            public void run() {
	        				int tempHeight = layout.getHeight();
	        				tempHeight -= (int)((viewHeight - layout.getTop()) * 0.7);
	        				
	        				layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tempHeight, Gravity.BOTTOM));
        				}
        			});
        			
    	    		try{
    	    			Thread.sleep(5);
    	    		}catch(InterruptedException e){}
        		}
        		
    	    	mHandler.post(new Runnable() {
    	            public void run() {
    	            	int height = SizeUtils.getDeviceHeight(GameAppOptActivity.this);   	
    	    			height -= SizeUtils.getAdjPxSize(R.dimen.actionbar_height);
    	    			
    	            	// Same formula as the resting height set in onCreate.
    	            	layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(height * 0.47), Gravity.BOTTOM));
    	            	bUpScroll = false;
    	            	bCurrentScroll = false;
    	            }
    	        });
        	}
        }
	}
	
	/**
	 * Grows the panel by 70% of its distance from the parent top every 5 ms until that distance is
	 * 1 px or less, e.g. top 849 grows by 594 on the first step, then marks the panel expanded.
	 */
	class UpScroll extends Thread{
        public void run() {
        	if(!bCurrentScroll){
        		bCurrentScroll = true;
        		
        		while((int)(layout.getTop() * 0.7) != 0){
        			mHandler.post(new Runnable() {
        				@Override
    		            public void run() {
            				int tempHeight = layout.getHeight();
            				tempHeight += (int)(layout.getTop() * 0.7);
            				
            				layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tempHeight, Gravity.BOTTOM));
        				}
        			});
        			
    	    		try{
    	    			Thread.sleep(5);
    	    		}catch(InterruptedException e){}
        		}
        		
        		bUpScroll = true;
            	bCurrentScroll = false;
        	}
        }
	}
}
