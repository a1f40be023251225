/*
 * Finds the user-installed launcher apps on the device, sorts them into categories and shows the
 * games in a grid. The grid ends with up to three recommended games and a "view more" cell.
 * onCreateView wires up the views and touch handlers and starts loading the recommendation data.
 * onResume calls startThread, which runs OptimizeThread in the background: it checks for a game
 * folder shortcut, gathers apps with getUserAppList, then getData sorts them and posts every view
 * change through mHandler. Categories come from the local category table, or, when that table is
 * empty, from sendServer, which queries a category server and looks up unknown packages on their
 * store pages.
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import android.widget.AdapterView.OnItemClickListener;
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
import com.naver.android.ncleaner.ui.NCleanerFragment;
import com.naver.android.ncleaner.ui.RoundBtnView;
import com.naver.android.ncleaner.util.AsyncTask;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.SystemUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;
import com.nhncorp.nelo2.android.NeloLog;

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

/**
 * Fragment kept as one shared static instance. Its lists and flags are written by background
 * threads (OptimizeThread, the scroll threads, the shortcut workers) and read on the UI thread by
 * the adapter and the touch handlers.
 */
public class GameAppOptFragment extends NCleanerFragment {
	/**
	 * Launcher apps found by getUserAppList, sorted newest install first. Cleared at the start of
	 * each OptimizeThread pass.
	 */
	private ArrayList<UserAppInfo> userAppList;
	/**
	 * Rows shown by the grid, in order: games, up to three "recommend" entries, then one entry
	 * whose package name is the literal string "null", which marks the view-more cell. Replaced
	 * only inside a UI-thread post.
	 */
	private ArrayList<UserAppInfo> appPkgList;
	/**
	 * Non-game apps collected by getData, grouped from every category except "game". Cleared per
	 * pass.
	 */
	private ArrayList<UserAppInfo> otherAppPkgList;

	/**
	 * Returned by newInstance and reassigned in onCreate, so both refer to the same fragment.
	 */
	static GameAppOptFragment fragmentFirst;

	/**
	 * Set by UpScroll once the panel is fully expanded and cleared by DownScroll. ACTION_DOWN arms
	 * a drag only while it is false.
	 */
	boolean bUpScroll;
	boolean bRefresh;
	/**
	 * Drag-armed flag. While true, ACTION_MOVE resizes the panel instead of letting the grid
	 * scroll.
	 */
	boolean bOk;
	/**
	 * True while an UpScroll or DownScroll thread is animating. The touch listener swallows
	 * gestures during that time.
	 */
	boolean bCurrentScroll;
	/**
	 * Marks a gesture that began during an animation, so its MOVE and UP events are consumed and
	 * ignored.
	 */
	boolean bTouchDuringScroll;
	/**
	 * True when the game folder shortcut already exists. Decides whether the folder button or the
	 * finished folder look is shown.
	 */
	boolean bFoloderCreate;

	// To prevent from being resumed the same time.
	int resumeCount;

	/**
	 * Raw screen coordinates at ACTION_DOWN. ACTION_UP compares them against a 10 px tap
	 * threshold.
	 */
	int touchStartY;
	int touchStartX = 0;
	/**
	 * Raw Y of the previous touch event. Each ACTION_MOVE grows the panel by the difference from
	 * it and then updates it.
	 */
	int offsetStartY = 0;
	/**
	 * Device height minus the action bar height. The bottom panel starts at half of this.
	 */
	int gameViewHeight;
	/**
	 * Number of preview slots filled so far (at most 4). It is also the number of icons animated
	 * when the folder is created.
	 */
	int countImage=0;

	TextView text;
	TextView textTitle;
	TextView textSub;
	ImageView[] imageView;
	ImageView smallIconImageView;

	/**
	 * View updates from background threads are posted through this handler, so they run one after
	 * another in post order.
	 */
	Handler mHandler = new Handler();

	OptimizeThread optimizeThread;

	/**
	 * Package names known to have a home-screen shortcut. getView shows a badge for each one.
	 */
	List<String> shortcutList;

	GridView gridView;
	GridAdapter gridAdapter;
	LinearLayout layout;
	RoundLayout roundLayout;
	RoundBtnView btnView;

	ProgressDialog mDialog;

	/**
	 * Creates the instance with an empty argument bundle on the first call. Every later call
	 * returns that same object.
	 */
	public static GameAppOptFragment newInstance() {
		if(fragmentFirst == null) {
			fragmentFirst = new GameAppOptFragment();

			Bundle args = new Bundle();
			fragmentFirst.setArguments(args);
		}

		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Records the instance the system actually created, so newInstance hands back this one
		// after a recreation.
		fragmentFirst = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_game_optimize, container, false);

		// ViewPager Scroll으로 인해서 GridView Scroll을 사용할 수 없음. 몇 부분 수정을 한다.
		int padding = SizeUtils.getAdjPxSize(R.dimen.game_padding);
		// The lists are allocated per view creation, so a recreated view starts with empty rows.
		appPkgList = new ArrayList<UserAppInfo>();
		otherAppPkgList = new ArrayList<UserAppInfo>();
		gridView = (GridView) view.findViewById(R.id.gridView);
		gridAdapter = new GridAdapter();
		gridView.setAdapter(gridAdapter);
		// Half of the padding goes on each side, with the cell spacing set just below.
		gridView.setPadding(padding / 2, 0, padding / 2, 0);
		gridView.setHorizontalSpacing(SizeUtils.getAdjPxSize(R.dimen.game_icon_diff));

		// Synchronized because the shortcut worker thread and AppShortcut tasks add to it while
		// getView reads it on the UI thread.
		shortcutList = Collections.synchronizedList(new ArrayList<String>());
		userAppList = new ArrayList<UserAppInfo>();

		text = (TextView) view.findViewById(R.id.text1);
		padding = SizeUtils.getAdjPxSize(R.dimen.game_text_padding);
		text.setPadding(padding, padding * 2, padding, padding * 2);
		SizeUtils.setTextSize(text,R.dimen.game_text_size);
		text.setTypeface(NCleaner.fontRobotoRegular);

		// GameView가 차지하는 높이를 계산한다.
		gameViewHeight = SizeUtils.getDeviceHeight(getActivity());
		// Example: a 1920 px device with a 150 px action bar gives 1770, so the panel below starts
		// at 885 px.
		gameViewHeight -= SizeUtils.getAdjPxSize(R.dimen.actionbar_height);

		// Layout A-B을 50:50으로 나눈다.
		// A는 하단 GridView이다.
		layout = (LinearLayout) view.findViewById(R.id.bottom_layout);
		layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (gameViewHeight * 0.5), Gravity.BOTTOM));

		// GridView의 본래 사이즈 지정
		gridView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (gameViewHeight - SizeUtils.getAdjPxSize(R.dimen.actionbar_height) - text.getTextSize())));

		// GridItem 클릭
		gridView.setOnItemClickListener(new OnItemClickListener() {
			// Chooses an action by row kind. A recommended package opens its store page. The
			// "null" sentinel opens the recommendation screen, or a notice dialog when no
			// recommendations are loaded. Any other package that is still installed launches its
			// shortcut if one is recorded, or else creates one.
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

				String pkgNm = appPkgList.get(position).getPkgNm();

				boolean bRecommend = false;
				if(RecommendApp.getInstance().isRecommendApp(pkgNm)) {
					bRecommend = true;
				}

				//Recommend
				if(bRecommend) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The market scheme opens the package's page in the store app instead of a
					// browser.
					Uri uri = Uri.parse("market://details?id=" + pkgNm);
					intent.setData(uri);
					startActivity(intent);
					NClickSend.send("gsu.recommend");
				}
				//View More
				else if(pkgNm.equals("null")) {
					ArrayList<RecommendApp.GameData> recommendList = RecommendApp.getInstance().getGameList();

					// With nothing to recommend, a text dialog is shown instead of an empty
					// screen.
					if(recommendList.size() == 0) {
						GameDialog dialog = new GameDialog(getActivity());
						dialog.setNotView(true);
						dialog.setCategory(GameDialog.CATEGORY.OTHER);
						dialog.setText(NCleaner.res.getString(R.string.game_recomm_empty_dialog_msg));
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						dialog.show();
					}
					else {
						Intent intent = new Intent(getActivity(), GameRecommendActivity.class);
						startActivity(intent);
						NClickSend.send("gsu.more");
					}

				}
				//다른 Launcher에서 설치 된 app클릭.
				//=> Shortcut 생성
				else {
					// Nothing happens unless PackageUtils finds application info for the package.
					if(PackageUtils.findApplicationInfo(pkgNm) != null) {

						final GameDialog dialog = new GameDialog(getActivity());
						dialog.setPkgName(pkgNm);
						dialog.setCategory(GameDialog.CATEGORY.GAME);

						final String label = appPkgList.get(position).getLabel();
						// Shortcut이 있으면 실행. //없으면 생성.
						if(shortcutList.contains(pkgNm)) {
							NClickSend.send("gsm.already");
							// The package is already in shortcutList, so it is started directly
							// and no new shortcut is made.
							ShortcutActivity.startApp(getActivity().getApplicationContext(), pkgNm, true);
						}
						else {
							NClickSend.send("gsu.scmake");

							dialog.setText(getString(R.string.opt_dialog_msg2));
							dialog.setAnimation(true);

							// Shortcut work runs off the UI thread: remove any existing shortcut
							// for this package and label, add one, record it in shortcutList, then
							// post a refresh so the row shows its badge.
							new Thread(new Runnable() {
								@Override
								public void run() {
									SystemUtils.delExistShortcut(NCleaner.context, pkgNm, label);
									SystemUtils.addOneAppShortcut(NCleaner.context, pkgNm, label, true);
									shortcutList.add(pkgNm);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											gridAdapter.notifyDataSetChanged();
										}
									});
								}
							}).start();

							// The explanation dialog is shown only while the stored preference
							// flag is false. This code never writes that flag.
							if(!NCleaner.sharedPref.getBoolean(NCleaner.SETTING_IS_SHORTCUT_DIALOG_VIEW, false)) {
								dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
								dialog.show();

								gridAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
		});

		// Lets the bottom panel be dragged taller while the grid sits inside a ViewPager. DOWN
		// arms a drag when the grid is at its top and the panel is not expanded. MOVE resizes the
		// panel within bounds. UP starts an expand or collapse animation based on the direction.
		gridView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int touch = event.getAction();
				switch (touch) {
				case MotionEvent.ACTION_DOWN:
					touchStartY = (int)event.getRawY();
					touchStartX = (int)event.getRawX();
					offsetStartY = (int)event.getRawY();
					// An animation is running, so the whole gesture is consumed and flagged for
					// the MOVE and UP branches.
					if(bCurrentScroll == true) {
						bTouchDuringScroll = true;
						return true;
					}
					// An empty grid arms nothing. Otherwise the drag is armed when the first
					// visible child is item 0 and its top equals the padding, meaning the grid is
					// scrolled fully up.
					if(gridView.getChildCount() == 0);
					else if(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == gridView.getPaddingTop() && bUpScroll == false) {
						bOk = true;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// If not armed, a move is taken over only when the grid is at its top and the
					// finger has moved down from its start. Any other move returns false, so the
					// grid scrolls normally.
					if(bCurrentScroll == true || bTouchDuringScroll == true);
					else if(gridView.getChildCount() == 0) {
						return false;
					}
					else if(bOk != true) {
						if(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == gridView.getPaddingTop() &&
						touchStartY < (int)event.getRawY());
						else {
							return false;
						}
					}
					if(bCurrentScroll == true || bTouchDuringScroll == true) {
						return true;
					}
					// Example: the previous Y is 800 and the current Y is 780, so the panel grows
					// by 20 px.
					int height = layout.getHeight() + (int)(offsetStartY - event.getRawY());
					// The height is applied only between 53% and 100% of gameViewHeight minus the
					// status bar. With 1770 and a 60 px status bar, that is between 906.9 and 1710
					// px exclusive.
					if(height < gameViewHeight - SizeUtils.getStatusBarSize() && height > (gameViewHeight - SizeUtils.getStatusBarSize()) * 0.53) {
						// The ViewPager sits six parents above the grid. Blocking its interception
						// keeps the vertical drag from being taken as a page swipe.
						ViewPager pager = (ViewPager)gridView.getParent().getParent().getParent().getParent().getParent().getParent();
						pager.requestDisallowInterceptTouchEvent(true);
						layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
					}
					offsetStartY = (int)event.getRawY();
					bOk = true;
					return true;
				case MotionEvent.ACTION_UP:
					// A movement under 10 px on both axes counts as a tap and is passed on, so
					// onItemClick still fires.
					if(Math.abs(touchStartY - event.getRawY()) < 10 && Math.abs(touchStartX - event.getRawX()) < 10) {
						return false;
					}
					if(bCurrentScroll == true || bTouchDuringScroll == true) {
						bTouchDuringScroll = false;
						return true;
					}
					if(bOk == true) {
						// If the finger ended at or above its starting point, the panel expands.
						// Otherwise it collapses.
						if(touchStartY >= offsetStartY) {
							new UpScroll().start();
						}
						else {
							new DownScroll().start();
						}
						bOk = false;
						return true;
					}
					break;
				}
				return false;
			}
		});

		// Each new view starts with no drag, no animation and the panel collapsed.
		bUpScroll = false;
		bOk = false;
		bCurrentScroll = false;
		bTouchDuringScroll = false;

		roundLayout = (RoundLayout) view.findViewById(R.id.round_layout);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)roundLayout.getLayoutParams();
		SizeUtils.setViewSize(roundLayout, R.dimen.game_view_box_size, R.dimen.game_view_box_size);
		SizeUtils.setMarginsByResId(roundLayout, 0, R.dimen.game_view_box_diff_viewpager, 0, 0);

		smallIconImageView = (ImageView) view.findViewById(R.id.small_game_icon);
		SizeUtils.setViewSize(smallIconImageView, R.dimen.game_icon_size, R.dimen.game_icon_size);

		// Centres the small icon vertically in the box. Example: a 300 px box and a 100 px icon
		// give a 100 px top margin.
		int targetYDiff = (SizeUtils.getAdjPxSize(R.dimen.game_view_box_size) - SizeUtils.getAdjPxSize(R.dimen.game_icon_size)) /2;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)smallIconImageView.getLayoutParams();
		params.topMargin = targetYDiff;


		// Four preview slots. getData fills at most four of them.
		imageView = new ImageView[4];
		imageView[0] = (ImageView) view.findViewById(R.id.imageView1);
		imageView[1] = (ImageView) view.findViewById(R.id.imageView2);
		imageView[2] = (ImageView) view.findViewById(R.id.imageView3);
		imageView[3] = (ImageView) view.findViewById(R.id.imageView4);

		for(int i = 0; i < 4; i++) {
			SizeUtils.setViewSize(imageView[i], R.dimen.game_view_icon_size, R.dimen.game_view_icon_size);
			SizeUtils.setMarginsByResId(imageView[i], R.dimen.game_view_icon_diff, R.dimen.game_view_icon_diff, R.dimen.game_view_icon_diff, R.dimen.game_view_icon_diff);
		}

		textTitle = (TextView) view.findViewById(R.id.textTitle);
		SizeUtils.setMarginsByResId(textTitle, 0, R.dimen.game_view_title_text_top_margin, 0, 0);
		SizeUtils.setTextSize(textTitle, R.dimen.game_text_list);

		textSub = (TextView) view.findViewById(R.id.textSub);

		params = (RelativeLayout.LayoutParams)textSub.getLayoutParams();
		// A negative top margin pulls the subtitle up by the title's top margin.
		params.topMargin = -SizeUtils.getAdjPxSize(R.dimen.game_view_title_text_top_margin);
		textSub.setLayoutParams(params);

		SizeUtils.setTextSize(textSub, R.dimen.game_text_list);

		btnView = (RoundBtnView) view.findViewById(R.id.roundBtn);
		SizeUtils.setViewSize(btnView, SizeUtils.HEIGHT, R.dimen.game_view_btn_height);
		params = (RelativeLayout.LayoutParams)btnView.getLayoutParams();
		btnView.setLayoutParams(params);
		btnView.refreshBtn(true);
		// Only ACTION_UP does anything, and only when isStartBtn reports the point inside the
		// button. The handler returns true, so it consumes all of the button's touches.
		btnView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {

				float xPos = ev.getX();
				float yPos = ev.getY();

				int action = ev.getAction();

				switch (action) {
				case MotionEvent.ACTION_DOWN:

					break;
				case MotionEvent.ACTION_MOVE:

					break;
				case MotionEvent.ACTION_UP:

					if(btnView.isStartBtn(xPos, yPos)) {
						btnView.setVisibility(View.GONE);

						int initStartOffSet = 300;
						int duration = 300;
						// Each filled preview fades and scales in, 300 ms apart. Icon i starts at
						// 300*i + 300 ms, so with four icons the last one starts at 1200 ms.
						for(int i = 0; i < countImage; i++) {
							imageView[i].setAlpha(255);
							AnimationSet set = new AnimationSet(true);
							set.setInterpolator(new OvershootInterpolator());

							Animation a = new AlphaAnimation(0.00f, 1.00f);
							a.setDuration(duration);
							a.setStartOffset(duration * i + initStartOffSet);
							set.addAnimation(a);

							a = new ScaleAnimation(0.00f, 1.00f, 0.00f, 1.00f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							a.setDuration(duration);
							a.setStartOffset(duration * i + initStartOffSet);
							set.addAnimation(a);

							imageView[i].startAnimation(set);
						}

						final int smallIconImageDuration = 300;
						AnimationSet smallIconImageSet = new AnimationSet(false);

						AnimationSet roundLayoutSet = new AnimationSet(false);
						// The small icon shrinks from 5x to 1x, starting 1500 ms after the last
						// preview's slot. With countImage 4 that is 1200 + 1500 = 2700 ms.
						Animation a = new ScaleAnimation(5.00f, 1.00f, 5.00f, 1.00f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						a.setDuration(duration);
						a.setStartOffset(duration * countImage + 1500);
						a.setInterpolator(new AccelerateInterpolator());
						smallIconImageSet.addAnimation(a);

						int initVibrateStartOffset = duration * countImage + 1500;
						int cnt = 0;
						// Shake: the radius starts at 50 and is multiplied by 0.85 per step while
						// it is above 1. That gives 25 steps of 30 ms, each moving in a random
						// direction and back (CycleInterpolator 0.5). The same animations go into
						// both the icon set and the box set.
						for(double tempRadius = 50; tempRadius > 1; ) {
							cnt++;
							double angle = Math.random() * Math.PI * 2;
							tempRadius *= 0.85;
							a = new TranslateAnimation(0, (int)(tempRadius * Math.sin(angle)), 0, (int)(tempRadius * Math.cos(angle)));
							a.setDuration(30);
							a.setStartOffset(initVibrateStartOffset + smallIconImageDuration + cnt * 30);
							a.setInterpolator(new CycleInterpolator(0.5f));
							smallIconImageSet.addAnimation(a);
							roundLayoutSet.addAnimation(a);
						}

						roundLayout.startAnimation(roundLayoutSet);

						// The icon fades in over 300 ms from initVibrateStartOffset, and the shake
						// begins after this fade.
						a = new AlphaAnimation(0.0f, 1.0f);
						a.setDuration(smallIconImageDuration);
						a.setStartOffset(initVibrateStartOffset);
						smallIconImageSet.addAnimation(a);
						smallIconImageView.startAnimation(smallIconImageSet);
						smallIconImageView.setVisibility(View.VISIBLE);

						a = new AlphaAnimation(0.0f, 1.0f);
						a.setDuration(300);
						// The subtitle appears 900 ms after the fade start plus the shake length
						// of cnt*30 ms.
						a.setStartOffset(initVibrateStartOffset + 900 + cnt * 30);
						textSub.setVisibility(View.VISIBLE);
						textSub.startAnimation(a);

						NClickSend.send("gsu.fdmake");

						// 폴더 만들기
						SystemUtils.addGameFolderShortcut(getActivity().getApplicationContext(), appPkgList);

						// Anim
						new Thread(new Runnable() {
							@Override
							public void run() {

								// Raises the box fill alpha from 100 to 200 and the line alpha
								// from 125 to 225 in 20 steps of 5, 50 ms apart. The final values
								// match what getData applies when the folder already exists.
								int fillAlpha = 100;
								int lineAlpha = 125;
								while(fillAlpha < 200) {
									fillAlpha += 5;
									lineAlpha += 5;

									final int stepFillAlpha = fillAlpha;
									final int stepLineAlpha = lineAlpha;
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											roundLayout.setLayoutAlpha(stepFillAlpha, stepLineAlpha);
										}
									});
									try {
										Thread.sleep(50);
									}catch(InterruptedException e) {

									}
								}
							}
						}).start();
					}


					break;
				}

				return true;
			}
		});
		// The button stays hidden until getData finds at least one game and no existing folder.
		btnView.setBtnText(getString(R.string.game_create_folder));
		btnView.setVisibility(View.GONE);

		// Recommend App Setting
		RecommendApp.getInstance().init();


		// Recommend Thread
		Thread recommendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Uses the local recommendation data when it parses. It goes to the server when
				// the local parse fails or the server reports a newer version. getServerVersion is
				// fetched before the local parse, on this background thread.
				RecommendApp recommend = RecommendApp.getInstance();
				int serverVersion = recommend.getServerVersion();

				// LocalXmlParsing에 성공했을 경우
				if(recommend.xmlLocalParsing()) {

					// server Version이 Local Version보다 높을 경우에만 XMLParsing을 시도.
					if(serverVersion > recommend.getLocalVersion()) {
						recommend.xmlServerParsing();
					}
				}
				// LocalParsing에 실패했을 경우 무조건 serverXmlParsing을 시도.
				else {
					recommend.xmlServerParsing();
				}
			}
		});

		recommendThread.start();

		// With bRefresh true and resumeCount 0, the first onResume's startThread launches an
		// OptimizeThread.
		bRefresh = true;
		resumeCount = 0;

		return view;
	}

	private void getUserAppList() {
		// Collects each activity that answers MAIN/LAUNCHER, skipping apps with FLAG_SYSTEM and
		// this app itself. Newlines in labels become spaces. A package whose info cannot be loaded
		// is still added, with an empty label and install date 0.
		Intent sIntent = new Intent(Intent.ACTION_MAIN);
		sIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfoList = NCleaner.pkgManager.queryIntentActivities(sIntent, 0);

		for(ResolveInfo resolveInfo : resolveInfoList) {
			String pkgNm = resolveInfo.activityInfo.packageName;

			// 다른 Launcher에 설치된 앱도 가져와야
			// 시스템 앱 제외
			boolean isSystemApp = (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;

			if(isSystemApp || pkgNm.equals(NCleaner.context.getPackageName())) continue;
			try {
				PackageInfo packageInfo = NCleaner.pkgManager.getPackageInfo(pkgNm, PackageManager.GET_META_DATA);
				String label = packageInfo.applicationInfo.loadLabel(NCleaner.pkgManager).toString();
				label = label.replaceAll("\n", " ");
				userAppList.add(new UserAppInfo(pkgNm, label, 0, "", packageInfo.firstInstallTime));
			} catch (PackageManager.NameNotFoundException e) {
				userAppList.add(new UserAppInfo(pkgNm, "", 0, "", 0));
			}
		}

		// SortDate puts the newest install first, so date-0 entries end up last.
		Collections.sort(userAppList, new SortDate());
	}

	static final String REAL_SERVER_HOST = "http://api.tools.example/app/cleaner/";
	static final String DEV_SERVER_HOST = "http://dev.api.tools.example/app/cleaner/";

	/**
	 * POSTs content form-encoded as UTF-8 with a fixed length, 10 s connect and read timeouts, no
	 * caches and "Connection: close". Returns the response stream, which the caller must close, or
	 * null if the URL, connection or request fails. With null content no body is written before
	 * the response is read.
	 */
	public static InputStream sendPost(String urlString, String content) {
		InputStream is = null;

		if(urlString != null) {
			HttpURLConnection conn = null;

			try {
				URL url = new URL(urlString);

				conn = (HttpURLConnection) url.openConnection();

				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);

				conn.setDefaultUseCaches(false);
				conn.setUseCaches(false);

				conn.setRequestProperty("Connection", "close");
			} catch (MalformedURLException e) {

			} catch (IOException e) {
			}

			// conn is still null if the URL was malformed or openConnection threw, and then null
			// is returned.
			if(conn != null) {
				try {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setDoOutput(true);

					if(content != null) {
						byte[] outputInBytes = content.getBytes("UTF-8");
						conn.setFixedLengthStreamingMode(outputInBytes.length);

						OutputStream out = new BufferedOutputStream(conn.getOutputStream());
						out.write(outputInBytes, 0, outputInBytes.length);

						out.flush();
						out.close();
					}

					is = conn.getInputStream();
				}
				// 기타 Exception
				catch (Exception e) {
					NeloLog.error(e, "Error_Code", e.getMessage());
				}
			}
		}

		return is;
	}

	// 데이터 설정
	private void getData() {

		// Runs on OptimizeThread. Groups userAppList by category, fills the preview slots and
		// title on the UI thread, then builds the grid rows as games, up to three recommendations
		// and the view-more sentinel. categoryAppList maps a category name to its apps.
		HashMap<String, ArrayList<UserAppInfo>> categoryAppList = new HashMap<String, ArrayList<UserAppInfo>>();
		AppCategoryDAO categoryDAO = AppCategoryDAO.getInstance();
		LinkedHashMap<String, String> pkgMap = new LinkedHashMap<String, String>();

		// When the table is empty, one server round trip classifies every package. Otherwise each
		// category comes from the table.
		int categoryCount = categoryDAO.getCategoryCount();

		// 데이터 맵을 적재한다.
		if(categoryCount == 0) {
			// The request body is a JSON array of package names, e.g. ["a.b","c.d"].
			JSONArray jArray = new JSONArray();
			for(UserAppInfo userApp : userAppList) {
				jArray.put(userApp.getPkgNm());
			}

			// 서버로 부터 데이터를 받아와 pkgMap에 적재한다.
			final boolean isReturn = sendServer(NCleaner.context, jArray.toString(), pkgMap);
			// On failure a toast is posted. pkgMap stays empty, so every app falls into "Unknown"
			// below.
			if(isReturn != true) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// 서버 연결에 실패하였습니다.
						Toast.makeText(NCleaner.context, NCleaner.res.getString(R.string.not_connect_server), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		for(UserAppInfo userAppInfo : userAppList) {

			String pkgNm = userAppInfo.getPkgNm();
			String label = userAppInfo.getLabel();

			// category를 pkg로 부터 가져온다.
			String category;

			if(categoryCount == 0) {
				category = pkgMap.get(pkgNm);
			}
			else {
				category = categoryDAO.getCategory(pkgNm);
			}

			// 빈 값이거나 null이면 Unknown 표시
			if(category == null || category.isEmpty()) {
				category = "Unknown";
			}

			// 게임 카테고리는 game으로 통합
			if(PackageUtils.getGameCategorySet().contains(category)) {
				category =  "game";
			}

			// Creates the bucket the first time a category is seen.
			if(categoryAppList.containsKey(category) == false) {
				categoryAppList.put(category, new ArrayList<UserAppInfo>());
			}
			categoryAppList.get(category).add(new UserAppInfo(pkgNm, label, 0, category, userAppInfo.getDate()));
		}

		// Recommend Game정보를 기다린다.
		while(RecommendApp.getInstance().isParsing()) {
			try {
				Thread.sleep(200);
			}
			catch(InterruptedException e) {

			}
		}

		// Built off the UI thread and swapped into appPkgList only in the final post.
		final ArrayList<UserAppInfo> pkgList = new ArrayList<UserAppInfo>();
		int gameCount = 0;
		if(categoryAppList.get("game") != null) {
			ArrayList<UserAppInfo> gameAppList = categoryAppList.get("game");
			// Reset here but incremented inside the posted runnables, so the four-slot cap is
			// applied on the UI thread in post order.
			countImage = 0;
			for(final UserAppInfo app : gameAppList) {
				pkgList.add(app);

				// Image Animation 적용.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//게임 앱 삭제 등에 대한 Shortcut처리.
						final AppShortcut task = new AppShortcut();
						// Every game gets a shortcut check, including those past the fourth,
						// because it runs before the cap returns.
						task.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR, app.getPkgNm());

						if(countImage >= 4)
							return ;

						Drawable icon = null;
						try {
							icon = NCleaner.pkgManager.getApplicationIcon(app.getPkgNm());

							// The preview stays dimmed at alpha 100 until the folder exists. The
							// folder button's animation later sets it to 255.
							imageView[countImage].setImageDrawable(icon);
							if(bFoloderCreate != true)
								imageView[countImage].setAlpha(100);

							Animation a = AnimationUtils.loadAnimation(NCleaner.context, android.R.anim.fade_in);
							imageView[countImage].startAnimation(a);

						} catch (PackageManager.NameNotFoundException e) {
						}

						countImage++;
					}
				});

				// Asks RecommendApp to drop this installed package from its list before
				// recommendations are read below.
				RecommendApp.getInstance().removeUserGame(app.getPkgNm());
				gameCount++;
			}
		}
		final int tempCount = gameCount;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(tempCount != 0) {
					// The title uses the label of the first game, which is the newest install.
					// Example: 5 games show that label plus a count of 4.
					String label = categoryAppList.get("game").get(0).getLabel().replaceAll("\n", " ");

					if(tempCount == 1) {
						textTitle.setText(String.format("%s", label));
					}
					else {
						textTitle.setText(String.format(NCleaner.res.getString(R.string.game_view_game_count_msg), label, tempCount - 1));
					}

					textSub.setText(NCleaner.res.getString(R.string.game_view_game_count_msg_exist_folder));
					// With a folder present, the final box alpha and the small icon are shown and
					// the button is hidden. Without one, the button is shown and the subtitle and
					// icon wait for its animation.
					if(bFoloderCreate) {
						btnView.setVisibility(View.GONE);
						roundLayout.setLayoutAlpha(200, 225);
						smallIconImageView.setVisibility(View.VISIBLE);
					}
					else {
						btnView.setVisibility(View.VISIBLE);
						textSub.setVisibility(View.INVISIBLE);

						smallIconImageView.setVisibility(View.INVISIBLE);
					}
				}
				// Game이 하나도 없을 경우.
				else {
					textTitle.setText(NCleaner.res.getString(R.string.no_game1));
					textSub.setText(NCleaner.res.getString(R.string.no_game2));
				}
			}
		});

		int recommCount = 0;
		ArrayList<RecommendApp.GameData> recommendList = RecommendApp.getInstance().getGameList();
		// RecommendList
		for(RecommendApp.GameData data : recommendList) {
			// At most three recommendations. Their icon number is carried in the runCnt slot and
			// read by the adapter's loadImage.
			if(recommCount == 3)
				break;
			pkgList.add(new UserAppInfo(data.getPkgNm(), data.getAppNm(), data.getIconNum(), "recommend", 0));

			recommCount++;
		}
		// 더보기 버튼
		pkgList.add(new UserAppInfo("null", "", 0, "", 0));


		// Every non-game bucket is merged. HashMap iteration gives no fixed category order.
		for(Map.Entry<String, ArrayList<UserAppInfo>> entry : categoryAppList.entrySet()) {
			if(entry.getKey().equals("game") == true) {
				continue;
			}
			for(UserAppInfo userAppInfo : entry.getValue()) {
				otherAppPkgList.add(userAppInfo);
			}
		}

		// The grid's list changes only on the UI thread, together with its notify.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				appPkgList.clear();
				appPkgList.addAll(pkgList);
				gridAdapter.notifyDataSetChanged();
			}
		});

	}


	/**
	 * Returns false when the server gives no stream or reading, JSON parsing or encoding fails,
	 * and true otherwise. On success pkgMap holds a category per package and has been written to
	 * the category table. Along the way it looks up "Unknown" packages on their store pages,
	 * limited off Wi-Fi by parsingCount, and registers any genres found in the background.
	 */
	public static boolean sendServer(Context context, final String data, HashMap<String, String> pkgMap) {

		// On the first ever call the default equals the current time, so now is stored as the
		// start of the 30-day window.
		long currentTime = System.currentTimeMillis();
		long time = NCleaner.sharedPref.getLong(NCleaner.SETTING_SEND_SERVER_TIMER, currentTime);
		if(currentTime == time) {
			SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
			editor.putLong(NCleaner.SETTING_SEND_SERVER_TIMER, currentTime);
			editor.commit();
		}
		// 한달의 시간이 흘렀을 경우.
		if(currentTime - time >= INIT_COUNT_DAY) {
			// After 30 days the off-Wi-Fi lookup counter is reset and a new window begins.
			SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
			editor.putInt(NCleaner.SETTING_CATEGORY_PARSING_COUNT, 0);
			editor.putLong(NCleaner.SETTING_SEND_SERVER_TIMER, currentTime);
			editor.commit();
		}

		// Server로부터 pkg의 category를 가져와서 pkgMap에 추가.
		InputStream is = sendPost(REAL_SERVER_HOST + "queryCategory.nhn", data);
		// Response lines are joined without separators before JSON parsing.
		if(is != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String recvContent = "";
			try {
				String line;
				while((line = br.readLine()) != null)
					recvContent += line;

				is.close();
				br.close();
			}
			catch ( IOException e ) {
				return false;
			}

			try {
				// The expected shape is an array of objects mapping packages to categories, e.g.
				// [{"a.b":"Puzzle"},{"c.d":"Unknown"}].
				JSONArray arrayJson = new JSONArray(recvContent);
				int jsonCount = arrayJson.length();
				ArrayList<String> unknownPkgList = new ArrayList<String>();

				for(int i = 0; i < jsonCount; ++i) {
					JSONObject objectJson = arrayJson.getJSONObject(i);

					Iterator<String> iterator = objectJson.keys();
					while(iterator.hasNext()) {
						String pkgNm = iterator.next();
						String appCategory = objectJson.getString(pkgNm);

						// Unknown인 경우 외부 파싱을 시도한다.
						if(appCategory.equals("Unknown")) {
							unknownPkgList.add(pkgNm);
						}
						// 뭐라도 있으면 pkgMap에 추가한다.
						else {
							if(pkgMap != null)
								pkgMap.put(pkgNm, appCategory);
						}
					}
				}

				// Collects the genres newly found on store pages, to register with the server.
				JSONArray sendJArray = new JSONArray();

				// Unknown파싱과 sendJson전송.
				parsingCount = NCleaner.sharedPref.getInt(NCleaner.SETTING_CATEGORY_PARSING_COUNT, 0);
				// A snapshot, so the counter is persisted only if lookups changed it.
				final int readParsingCount = parsingCount;

				// ParsingGoogle or Normal 파싱
				try {
					// ParsingGoogle을 시작한다.
					Activity activity = (Activity) context;
					// When the context is an Activity, one ParsingGoogle task per unknown package
					// is started from the UI thread. This thread then polls every 200 ms until
					// googleParsingCount equals the number of packages; each task's onPostExecute
					// adds one, found or not.
					googleParsingCount = 0;
					for(final String pkgNm : unknownPkgList) {
						final ParsingGoogle task = new ParsingGoogle(sendJArray, pkgMap);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								task.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR, pkgNm);
							}
						});
					}
					int size = unknownPkgList.size();
					while(googleParsingCount != size) {
						try {
							Thread.sleep(200);
						}
						catch(InterruptedException e) {

						}
					}
				}
				// Normal 파싱을 한다.
				catch(ClassCastException e) {

					// If the context is not an Activity, the cast throws and lookups run one by
					// one on this thread. Once the off-Wi-Fi cap refuses a package, that package
					// is mapped "Unknown" and the loop stops, so the packages after it get no map
					// entry.
					for(final String pkgNm : unknownPkgList) {
						URL url;
						String appCategory = "Unknown";

						// Wi-Fi상태가 아니면서 3번 이상 파싱했을 경우 break;
						if(SystemUtils.isWifi(NCleaner.context) || (!SystemUtils.isWifi(NCleaner.context) && parsingCount < PARSING_COUNT)) {

							try {
								url = new URL(String.format("https://play.google.com/store/apps/details?id=%s&hl=en", pkgNm));
								InputStream istream = null;

								try {
									istream = url.openStream();
								} catch(IOException e1) {
								}

								// Only pages actually opened off Wi-Fi count toward the cap. A
								// failed open leaves the category "Unknown".
								if(istream != null) {
									// parsing 횟수 증가
									if(!SystemUtils.isWifi(NCleaner.context)) parsingCount++;

									br = new BufferedReader(new InputStreamReader(istream));
									try {
										String line;
										while((line = br.readLine()) != null) {

											// The first genre span on the page wins, with &amp;
											// unescaped, e.g. "Health &amp; Fitness" becomes
											// "Health & Fitness".
											Pattern pattern = Pattern.compile("<span itemprop=\"genre\">(.*?)</span>");
											Matcher matcher = pattern.matcher(line);
											if(matcher.find()) {
												appCategory = matcher.group(1).replaceAll("&amp;", "&");

												JSONObject tempObject = new JSONObject();
												tempObject.put(pkgNm, appCategory);
												sendJArray.put(tempObject);
												break;
											}
										}
										istream.close();
										br.close();
									} catch ( IOException e2) {
										return false;
									}
								}
								// Stores the found genre, or "Unknown" if no line matched.
								if(pkgMap != null)
									pkgMap.put(pkgNm, appCategory);
							} catch (MalformedURLException e2) {
								return false;
							} 
						}
						else {
							if(pkgMap != null)
								pkgMap.put(pkgNm, appCategory);
							break;
						}
					}
				}

				// 새로 Unknown 파싱을 한 결과로 파싱을 진행한다면..
				if(readParsingCount != parsingCount) {
					// Pref Parsing Count 업데이트.
					SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
					// At or past the cap, an info log records the count.
					editor.putInt(NCleaner.SETTING_CATEGORY_PARSING_COUNT, parsingCount);
					editor.commit();

					if(parsingCount >= PARSING_COUNT)
						NeloLog.info("parsing " + PARSING_COUNT + " more", "" + parsingCount);
				}


				// Unknown 파싱을 수행한 pkg가 하나라도 있을 시 서버로 보낸다.
				// JSONArray[JSONObject1[pkgNm-category], JSONObject2[pkgNm-category], ...]
				if(sendJArray.toString().equals("[]") == false) {
					// The payload is Base64-encoded and then URL-encoded, and posted on its own
					// thread. Its response stream is not read.
					byte[] bytesEncoded = Base64.encode(sendJArray.toString().getBytes(), Base64.DEFAULT);

					try {
						final String sendData = URLEncoder.encode(new String(bytesEncoded), "US-ASCII");
						if(sendData != "") {
							Thread threadSendServer = new Thread(new Runnable() {
								@Override
								public void run() {
									sendPost(REAL_SERVER_HOST + "registerCategory.nhn", sendData);
								}
							});
							threadSendServer.start();
						}
					} catch (UnsupportedEncodingException e) {
						return false;
					}
				}
			} catch (JSONException e) {
				return false;
			}

			// DB반영
			if(pkgMap != null)
				AppCategoryDAO.getInstance().addCategoryList(pkgMap);
			// True even when some unknown packages were skipped or stayed "Unknown".
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {

		super.onResume();

		// Each resume asks for a refresh. startThread drops it while a pass is in flight.
		startThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NClickSend.send("gsu.back");
	}

	/**
	 * Synchronized on the fragment. A pass starts only when bRefresh is set and resumeCount is 0.
	 * resumeCount goes up when a pass begins and returns to 0 in that pass's last UI post.
	 * bRefresh is set to true afterwards either way.
	 */
	public void startThread() {
		synchronized (this) {
			if(bRefresh == true && resumeCount == 0) {
				optimizeThread = new OptimizeThread();
				optimizeThread.start();
			}

			bRefresh = true;
		}
	}

	/**
	 * Shared by sendServer and every ParsingGoogle task. It counts store pages opened off Wi-Fi in
	 * the current 30-day window and is persisted in preferences.
	 */
	static int parsingCount;
	/**
	 * Completed ParsingGoogle tasks in the current batch. sendServer waits until it matches the
	 * batch size.
	 */
	static int googleParsingCount;
	static final int PARSING_COUNT = 3;
	/**
	 * 30 days in milliseconds: 2,592,000,000.
	 */
	static final long INIT_COUNT_DAY = 1000L * 60L * 60L * 24L * 30L;
	/**
	 * Looks up one package's store genre on the executor and merges the result in onPostExecute on
	 * the UI thread, so sendServer's waiting loop can finish.
	 */
	public static class ParsingGoogle extends AsyncTask<String, Void, Boolean> {

		String packageName;
		String appCategory;

		JSONArray jsonArray;
		HashMap<String, String> packageMap;

		public ParsingGoogle(JSONArray jArray, HashMap<String, String> pkgMap) {
			jsonArray = jArray;
			packageMap = pkgMap;
		}

		private synchronized boolean isParsing() {
			// Allowed on Wi-Fi always; otherwise only while parsingCount is below PARSING_COUNT.
			return SystemUtils.isWifi(NCleaner.context) ? true: (parsingCount < PARSING_COUNT ? true : false);
		}

		private synchronized void addParsingCount() {
			parsingCount++;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			packageName = params[0];

			// A refused lookup returns false, so onPostExecute records "Unknown".
			if(isParsing() == false) {
				return false;
			}

			URL url;

			try {
				url = new URL(String.format("https://play.google.com/store/apps/details?id=%s&hl=en", packageName));
				InputStream istream = null;

				try {
					istream = url.openStream();
				} catch(IOException e1) {
					return false;
				}

				if(istream != null) {
					// parsing 횟수 증가
					if(!SystemUtils.isWifi(NCleaner.context)) addParsingCount();

					BufferedReader br = new BufferedReader(new InputStreamReader(istream));
					try {
						String line;

						while((line = br.readLine()) != null) {

							// Same genre match as the sequential branch in sendServer; the first
							// matching line ends the read.
							Pattern pattern = Pattern.compile("<span itemprop=\"genre\">(.*?)</span>");
							Matcher matcher = pattern.matcher(line);
							// category 존재시 appCategory에 저장
							if(matcher.find()) {
								appCategory = matcher.group(1).replaceAll("&amp;", "&");
								return true;
							}
						}
					} catch ( IOException e) {
					}
					try {
						istream.close();
						br.close();
					} catch ( IOException e) {
					}
				}
			} catch (MalformedURLException e) {
			} 
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// A found genre goes into the shared registration array; otherwise the category
			// becomes "Unknown". addMap runs in both cases, so each task is counted once.
			if(result == true) {
				JSONObject tempObject = new JSONObject();
				try {
					tempObject.put(packageName, appCategory);
					addJson(tempObject);
				} catch (JSONException e) {
				}
			}
			else {
				appCategory = "Unknown";
			}
			addMap();
		}

		private synchronized void addJson(JSONObject tempObject) {
			jsonArray.put(tempObject);
		}

		private synchronized void addMap() {
			if(packageMap != null)
				packageMap.put(packageName, appCategory);
			googleParsingCount++;

		}
	};

	/**
	 * Checks whether an app shortcut for the package exists. If so it records the package in
	 * shortcutList and refreshes the grid, so the row shows its badge.
	 */
	public class AppShortcut extends	AsyncTask<String, Void, Boolean> {
		String packageName;
		String appCategory;

		@Override
		protected Boolean doInBackground(String... params) {
			packageName = params[0];

			// Shortcut이 있으면 shortcutList에 추가.
			if(SystemUtils.isAppShortcutInstalled(NCleaner.context, packageName, SystemUtils.APP_ACTION)) {
				addShortcutList();
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if(result == true) {
				gridAdapter.notifyDataSetChanged();
			}
		}

		private synchronized void addShortcutList() {
			shortcutList.add(packageName);
		}
	}

	/**
	 * Binds appPkgList rows to grid cells. getCount reads the list live, so the list may change
	 * only on the UI thread together with a notify.
	 */
	public class GridAdapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) (getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Package icons are loaded asynchronously at the capacity_list_icon size.
		 */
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

		public class ViewHolder {
			ImageView imageView;
			FrameLayout imageLayout;
			ImageView smallImageView;
			TextView textView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String pkgName = appPkgList.get(position).getPkgNm();
			String label = appPkgList.get(position).getLabel();

			ViewHolder holder;

			// A new cell is sized and configured once. Recycled cells reuse the holder stored in
			// their tag.
			if(convertView == null) {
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

			// Recommend Game의 경우 image 저장이 다르므로
			if(appPkgList.get(position).getCategory().equals("recommend")) {
				// Recommended rows are not installed, so their image comes from RecommendApp,
				// keyed by the icon number kept in runCnt.
				RecommendApp.getInstance().loadImage("GRID", "" + appPkgList.get(position).getRunCnt(), holder.imageView);
				holder.textView.setTextColor(0xFFACACAC);
			}
			else {
				mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON, pkgName, holder.imageView);
				holder.textView.setTextColor(0xFF424242);
			}

			// Reset on every bind, because a recycled cell may still show the previous row's
			// badge.
			holder.smallImageView.setVisibility(View.INVISIBLE);
			// - pkgNm이 "null"일 경우.
			if(pkgName.equals("null")) {
				// The sentinel row first goes through the package-icon path above. Its image and
				// text are then replaced by the view-more drawable and label.
				holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.btn_grid_more_selector));
				holder.textView.setText(getString(R.string.view_more));
				holder.textView.setTextColor(0xFFACACAC);
			}
			else {
				if(shortcutList.contains(pkgName)) {
					holder.smallImageView.setVisibility(View.VISIBLE);
				}
				holder.textView.setText(label);
			}
			// Applies the Roboto typeface to the TextViews in the cell.
			setTextViewFontRecursive((ViewGroup)convertView, NCleaner.fontRobotoRegular);

			return convertView;
		}
	}

	// 정렬 - 최신순
	class SortDate implements Comparator<UserAppInfo> {
		/**
		 * Orders by install date, newest first. Example: dates 200 and 100 give -1, so 200 sorts
		 * first. Equal dates give 0.
		 */
		@Override
		public int compare(UserAppInfo appInfo1, UserAppInfo appInfo2) {
			if(appInfo1.getDate() == appInfo2.getDate()) {
				return 0;
			}
			return appInfo1.getDate() < appInfo2.getDate() ? 1 : -1;
		}
	}

	/**
	 * Animates the panel back toward its collapsed height, then snaps it to exactly half of the
	 * view height.
	 */
	class DownScroll extends Thread {

		@Override
		public void run() {

			// Returns at once if another scroll thread is already animating.
			if(bCurrentScroll == false) {
				bCurrentScroll = true;

			} else {
				return ;
			}

			// Example: device 1920, status bar 60, action bar 150 gives (1860*0.52) - 150 = 817
			// px.
			final int viewHeight = (int)((SizeUtils.getDeviceHeight(getActivity()) - SizeUtils.getStatusBarSize()) * 0.52 - SizeUtils.getAdjPxSize(R.dimen.actionbar_height));
			// Each step moves 70% of the remaining distance between the target and the panel's
			// top. Truncation makes the step 0 once that distance is at most 1 px, which ends the
			// loop. Steps are 5 ms apart.
			int t = (int)((viewHeight - layout.getTop()) * 0.7);
			while(t != 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						int height = layout.getHeight() - (int)((viewHeight - layout.getTop()) * 0.7);
						layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
					}
				});
				try {
					Thread.sleep(5);
				}
				catch(InterruptedException e) {

				}
				t = (int)((viewHeight - layout.getTop()) * 0.7);
			}
			// On the UI thread, sets the height to half of the device height minus the action bar
			// and clears both flags.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					int height = SizeUtils.getDeviceHeight(getActivity());
					height -= SizeUtils.getAdjPxSize(R.dimen.actionbar_height);
					layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (height * 0.5), Gravity.BOTTOM));

					bUpScroll = false;
					bCurrentScroll = false;
				}
			});
		}
	}

	/**
	 * Expands the panel until its top reaches the top of its parent. Each step adds 70% of the
	 * current top offset, e.g. 900 becomes +630, then 270 becomes +189, until the top is at most 1
	 * px.
	 */
	class UpScroll extends Thread {

		@Override
		public void run() {

			if(bCurrentScroll == false) {
				bCurrentScroll = true;
			} else {
				return ;
			}

			int t = (int)(layout.getTop() * 0.7);
			while(t != 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						int height = layout.getHeight() + (int)(layout.getTop() * 0.7);
						layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
					}
				});
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {}

				t = (int)(layout.getTop() * 0.7);
			}

			// Flags are set from this thread. There is no final snap, unlike DownScroll.
			bUpScroll = true;

			bCurrentScroll = false;
		}
	}


	/**
	 * One refresh pass: detect the folder, clear the previews, gather and sort apps, then post a
	 * final grid refresh.
	 */
	class OptimizeThread extends Thread {

		public OptimizeThread() {
		}

		@Override
		public synchronized void run() {

			// Blocks further startThread launches until the last post below resets it.
			resumeCount++;

			otherAppPkgList.clear();
			userAppList.clear();

			// Turns off HTTP keep-alive for this process's later connections.
			System.setProperty("http.keepAlive", "false");

			bFoloderCreate = false;
			if(SystemUtils.isFolderShortcutInstalled(NCleaner.context, NCleaner.ACTION_OPEN_GAME_FOLDER)) {
				bFoloderCreate = true;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Clears the four preview slots before getData's posts refill them. Both go
					// through the same handler, so the clearing runs first.
					for(int i = 0; i < 4; i++)
						imageView[i].setImageDrawable(null);
				}
			});
			// get All User Installed Application
			getUserAppList();

			getData();

			// Queued after all of getData's posts, so the reset to 0 comes only after the rows are
			// swapped in.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					gridAdapter.notifyDataSetChanged();
					resumeCount = 0;
				}
			});

		}
	}
}
