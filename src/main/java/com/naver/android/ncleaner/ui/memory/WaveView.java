/*
 * Draws an animated memory-usage gauge on a transparent SurfaceView: a filled sine wave whose
 * height maps 30–100% RAM in use, with percent text, markers, a clean button and a recommendation
 * card. surfaceCreated builds the three WaveViewState objects (prev, cur, dest), the sine table
 * and the card list, then starts a DrawThread that redraws every DELAY ms and eases mHeight toward
 * destState's percent. A tap on the clean button kills background processes and retargets
 * destState just below basePercent. When the wave reaches that floor, the thread measures usage
 * again and the wave rises to it. CollectableMemTask and recommCardThread run in the background
 * and fill in the collectable-memory total and which cards may be shown, writing fields that the
 * draw thread and touch handler also read.
 */
package com.naver.android.ncleaner.ui.memory;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.ui.ViewPagerActivity;
import com.naver.android.ncleaner.ui.app_manage.AppFragment;
import com.naver.android.ncleaner.ui.optimize.GameAppOptActivity;
import com.naver.android.ncleaner.ui.settings.SettingActivity;
import com.naver.android.ncleaner.util.AsyncTask;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.MemoryUtils;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SimpleLog;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhn.android.navernotice.NClickSend;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Owns every value the inner DrawThread draws from; the thread reads and writes these fields
 * directly, so sizes, states and tables must be set before it starts in surfaceCreated.
 */
class WaveView extends SurfaceView implements SurfaceHolder.Callback{

	// mSinVal.length = 2*PI*(1000 만큼 확대)
	static final int sinCount = 6283;

	/**
	 * Milliseconds the draw loop sleeps after each frame, and on each pass while drawing is
	 * paused.
	 */
	static final int DELAY = 20;

	// upperBound frame 수가 150 미만이면 물결 높이가 최대, 500 이상이면 물결이 멈춤
	private static final int upperBoundFrameCntLeftThreshold = 150;
	private static final int upperBoundFrameCntRightThreshold = 500;

	// 정리 시 물결이 내려갈 기준 퍼센트
	private int basePercent = 26;

	/**
	 * Written by recommCardThread; a count above zero makes card 1 or card 2 usable.
	 */
	int bgAppCnt;
	int unusedAppCnt;
	/**
	 * True unless both the screen-on and the periodic clean settings are on (each defaults to true
	 * when unset); it decides whether card 3 is usable.
	 */
	boolean needSettingRecomm;

	// marker와 관련된 레이아웃 값
	private int sizeMainMarkerFont = SizeUtils.getAdjPxSize(R.dimen.main_font_marker);
	private int sizeMainMarkerWidth = SizeUtils.getAdjPxSize(R.dimen.main_marker_width);
	private int sizeMainMarkerNumWidthOffset = SizeUtils.getAdjPxSize(R.dimen.main_marker_num_width_offset);
	private int sizeMainMarkerCurStateOffset = SizeUtils.getAdjPxSize(R.dimen.main_marker_cur_state_offset);

	/**
	 * MessageFormat pattern, filled with curState's app count on every frame in
	 * makeDynamicReversalPath.
	 */
	private final String runningAppCntText = NCleaner.res.getString(R.string.main_running_app_cnt);

	// 메모리 사용량 상태를 나타내는 클래스
	private WaveViewState destState, prevState, curState;

	// recommendation card와 관련된 변수들
	private ArrayList<RecommendCard> recommCardList;
	/**
	 * Indices into recommCardList: 0 space, 1 unused apps, 2 background apps, 3 auto-clean
	 * setting, 4 game. preSelectedRecomm is -1 until the first pick and is then excluded from the
	 * next random pick.
	 */
	private int selectedRecomm, preSelectedRecomm;

	// mHeight: 물결높이, sin_dx: sine의 시작 위치
	double mHeight;
	/**
	 * Advanced by 70 per drawn frame, so the sampled window of mSinVal slides and the wave appears
	 * to travel.
	 */
	int sin_dx;
	/**
	 * One vertical offset per pixel column; it is sized to surfaceWidth in surfaceCreated and
	 * refilled by makeWave each frame.
	 */
	float[] sinYVal;

	// 높이 픽셀당 퍼센트 추가 증가량
	private double deltaPercent;

	// 화면의 width, height
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * Measured once at construction; surfaceCreated adds left and right padding to its width to
	 * size the clean button.
	 */
	Rect cleanBtnTextBounds = getTextBounds(NCleaner.res.getString(R.string.main_btn)
			, NCleaner.fontRobotoRegular, R.dimen.main_font_clean_button);
	int cleanButtonWidth;
	int cleanButtonHeight;

	/**
	 * Despite the name, this is the top edge of the clean button rectangle, at 57.5% of surface
	 * height.
	 */
	int cleanTextYBottom;

	private GestureDetector gestureDetector;

	// 현재 디바이스 총 RAM 의 바이트 수
	private long totalRAM;

	// 이전에 남아있는 메모리의 용량(Byte 단위)
	private long prevMem;

	SurfaceHolder mHolder;
	/**
	 * Static, so only one draw thread is tracked across instances; each surfaceCreated interrupts
	 * the old one and replaces it.
	 */
	static DrawThread mThread;

	//sine값을 int로 나타내기 위해 전체적으로 늘린 값 (확대 배율)
	private int amplitude;
	/**
	 * Lookup table of sin(i/1000) scaled by amplitude. makeWave indexes it with a wrapped integer
	 * instead of calling Math.sin for each pixel.
	 */
	public float[] mSinVal;

	/**
	 * All three constructors do the same setup. A transparent pixel format plus z-order on top
	 * lets cleared pixels show the window content beneath the surface.
	 */
	@SuppressLint("NewApi")
	public WaveView(Context context) {

		super(context);
		SimpleLog.writeLog(Log.DEBUG, "WaveView(Context)");
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		sin_dx = 0;
		setZOrderOnTop(true); //necessary

		init();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SimpleLog.writeLog(Log.DEBUG, "WaveView(Context, Attrs)");
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		sin_dx = 0;
		setZOrderOnTop(true); //necessary

		init();
	}

	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		SimpleLog.writeLog(Log.DEBUG, "WaveView(Context, Attrs, defStyle)");
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		sin_dx = 0;
		setZOrderOnTop(true); //necessary

		init();
	}

	/**
	 * Every listener callback returns true. Because onTouchEvent returns the detector's result, a
	 * true from onDown keeps the rest of the gesture, including ACTION_UP, coming to this view.
	 */
	private void init() {
		preSelectedRecomm = -1;

		gestureDetector = new GestureDetector(NCleaner.context,
				new GestureDetector.OnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent event) {
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
											float distanceX, float distanceY) {
						return true;
					}

					@Override
					public void onShowPress(MotionEvent event) {

					}

					@Override
					public void onLongPress(MotionEvent event) {
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
										   float velocityX, float velocityY) {
						return true;
					}

					@Override
					public boolean onDown(MotionEvent event) {
						return true;
					}

				});

	}

	/**
	 * For a height of 1000 px, the button top lands at 575 and the button height is 70. The new
	 * height is also passed on to WaveViewState.
	 */
	private void changeSurfaceHeight(int height) {
		surfaceHeight = height;

		cleanTextYBottom = (int) (0.575 * surfaceHeight);
		cleanButtonHeight = (int) (0.07 * surfaceHeight);
		WaveViewState.init(surfaceHeight);

		// needInit is volatile, so the draw thread sees the request on its next loop pass.
		if (mThread != null) {
			// The draw thread caches paths built from these sizes, so it rebuilds them before its
			// next frame, not while drawing with them.
			mThread.needInit = true;
		}
	}
	
	// 정리의 목표 메모리 비율을 반환하는 함수
	private int getDestPercent() {
		// Percent of RAM in use, truncated. With 1 GB available of 4 GB it is (1 - 0.25) * 100 =
		// 75. If it falls below basePercent (say 20 vs 26), basePercent drops to 19, keeping the
		// cleaning floor below the measured level.
		int destPercent = (int) ((1.0d - (double) MemoryUtils.getTotalSystemAvailMem() / totalRAM) * 100);
		if (destPercent < basePercent) {
			basePercent = destPercent - 1;
		}

		return destPercent;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		SimpleLog.writeLog(Log.DEBUG, "surfaceCreated");
		// Falls back to the laid-out size when no size was set before creation.
		if (surfaceWidth == 0 || surfaceHeight == 0) {
			surfaceWidth = getWidth();
			surfaceHeight = getHeight();
		}

		changeSurfaceHeight(surfaceHeight);

		totalRAM = MemoryUtils.getTotalRAM();
		// prev and cur start at basePercent and dest at the measured usage. Since mHeight starts
		// at 35 px (about 32% at 1000 px height), the first frames raise the wave toward dest.
		prevState = new WaveViewState(NCleaner.activityManager.getRunningAppProcesses().size(), 0, NCleaner.colorRed, basePercent);
		curState = new WaveViewState(NCleaner.activityManager.getRunningAppProcesses().size(), 0, NCleaner.colorRed, basePercent);
		destState = new WaveViewState(NCleaner.activityManager.getRunningAppProcesses().size(), 255, NCleaner.colorRed, getDestPercent());
		// Width is fixed here; surfaceChanged only reacts to height, so this array keeps its
		// creation length.
		sinYVal = new float[surfaceWidth];

		// 버튼 글자의 bounds 와 좌우 padding 의 합을 버튼의 폭으로 사용
		cleanButtonWidth = cleanBtnTextBounds.width()
				+ SizeUtils.getAdjPxSize(R.dimen.main_clean_button_padding_left)
				* 2;
		mHeight = 35;

		// 물결 높이를 결정하는 데 필요한 값으로, 상수 값
		amplitude = SizeUtils.getAdjPxSize(R.dimen.main_sine_amplitude);

		// 6283 entries cover 0 to just under 2π in steps of 0.001 radians.
		mSinVal = new float[sinCount];
		for (int i = 0; i < sinCount; i++)
			mSinVal[i] = (float) (Math.sin(i * 0.001) * amplitude);

		recommCardList = new ArrayList<RecommendCard>();

		// List order matters. recommCardThread toggles indices 1–3 by position, and the switches
		// in onTouchEvent map the same indices to counts and actions. Cards 0 and 4 are created
		// usable, and nothing in the shown code changes them.
		recommCardList.add(new RecommendCard(
				NCleaner.res.getDrawable(R.drawable.icon_card_space),
				NCleaner.res.getString(R.string.main_recomm_space), true));

		recommCardList.add(new RecommendCard(
				NCleaner.res.getDrawable(R.drawable.icon_card_apps),
				NCleaner.res.getString(R.string.main_recomm_unused_app), false));

		recommCardList.add(new RecommendCard(
				NCleaner.res.getDrawable(R.drawable.icon_card_killapps),
				NCleaner.res.getString(R.string.main_recomm_del_bg_app), false));

		recommCardList.add(new RecommendCard(
				NCleaner.res.getDrawable(R.drawable.icon_card_autoclean),
				NCleaner.res.getString(R.string.main_recomm_setting), false));

		recommCardList.add(new RecommendCard(
				NCleaner.res.getDrawable(R.drawable.icon_card_game),
				NCleaner.res.getString(R.string.main_recomm_game_optimization), true));

		// Refreshes the usable flags of cards 1–3 off the UI thread.
		new recommCardThread().start();

		// The interrupt makes the old thread's sleep throw, which clears its running flag so it
		// ends.
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
			mThread = null;
		}

		mThread = new DrawThread(mHolder);
		mThread.start();

		// Fills curState's collectable-memory total in the background; the draw thread shows it in
		// the state message.
		new CollectableMemTask().execute();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {
		// Only a height change rebuilds layout; a width change is not handled here.
		if (surfaceHeight != height) {
			changeSurfaceHeight(height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only logs. The draw thread stops on its own when lockCanvas returns null and it breaks
		// out of its loop.
		SimpleLog.writeLog(Log.DEBUG, "surfaceDestroyed()");
	}

	/**
	 * Maps a usage percent to wave height in pixels. 30% gives 0 and 100% gives 0.9 * height. With
	 * height 1000, 65% gives 35 * 900 / 70 = 450. DrawThread.getCurPercent applies the inverse:
	 * 450 px gives 65.
	 */
	private int calcHeightPixel(double percent) {
		// 실제 물결 파형 부분은 메모리 사용량이 30~100% 에 해당
		// 0.9 는 위아래에 10%씩의 마진이 있음을 의미
		return (int) ((percent - 30) * (surfaceHeight * 0.9) / 70);
	}

	/**
	 * Uses a fresh Paint with the same settings DrawThread uses for text, so the measured bounds
	 * match the drawn button label.
	 */
	private Rect getTextBounds(String text, Typeface typeface, int dimenResId) {
		Paint tempPaint = new Paint();
		tempPaint.setAntiAlias(true);
		tempPaint.setTypeface(typeface);
		tempPaint.setStyle(Paint.Style.FILL);
		tempPaint.setTextSize(SizeUtils.getAdjPxSize(dimenResId));
		Rect tempTextBounds = new Rect();
		tempPaint.getTextBounds(text, 0, text.length(), tempTextBounds);
		return tempTextBounds;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// touch position
		float xPos = event.getX();
		float yPos = event.getY();

//		정리 버튼 영역
		Rect cleanBtnRect = new Rect((surfaceWidth - cleanButtonWidth) / 2,
				cleanTextYBottom,
				(surfaceWidth + cleanButtonWidth) / 2,
				cleanTextYBottom + cleanButtonHeight);

//		상단 실행중 앱 눌렀을 경우 영역
		Rect runningAppBtnRect = new Rect((int) (surfaceWidth * 0.7), 0, surfaceWidth,
				(int) ((surfaceHeight * 0.09)));

//		추천 카드와 관련된 rectangle 들
		Rect recommCardRect = new Rect(
				0,
				surfaceHeight - SizeUtils.getAdjPxSize(R.dimen.main_recommend_card_height),
				surfaceWidth - SizeUtils.getAdjPxSize(R.dimen.main_recommend_close_btn_size)
						- SizeUtils.getAdjPxSize(R.dimen.main_recommend_close_btn_right_margin),
				surfaceHeight);

		// Spans the full card strip, including the close button. recommCardRect stops short of the
		// close button's width plus right margin.
		Rect recommCardCloseRect = new Rect(
				0,
				surfaceHeight - SizeUtils.getAdjPxSize(R.dimen.main_recommend_card_height),
				surfaceWidth,
				surfaceHeight);

		// Only ACTION_UP inside the button while curState reports it enabled starts a clean. The
		// clean, running-app and card checks form one if/else chain, so one tap fires at most one
		// of the first two.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& cleanBtnRect.contains((int) xPos, (int) yPos)
				&& curState.isCleanBtnEnabled()) {

			NClickSend.send("ect.clean");

			// 보상 프레임 적용 때에는 클리닝 누를 때의 메모리 사용상태를 기준으로 계산
			// 물결이 하강하는 픽셀 대 변화하는 퍼센트의 비율
			curState.addClickCnt();
			// Per-frame percent step for the descent: the share of the whole drop covered by one
			// decPixel step. With mHeight 450, calcHeightPixel(25) = -64 (truncated toward zero),
			// and decPixel at 10, the step is 1000 / 514 ≈ 1.95.
			deltaPercent = (100.0d * WaveViewState.decPixel)
					/ (mHeight - calcHeightPixel(basePercent - 1));

			// 정리 수행 전 메모리 크기 저장
			prevMem = MemoryUtils.getTotalSystemAvailMem();

			MemoryUtils.killAllBackgroundProcess(true);

			// The old target becomes the previous state, and the new target sits one percent below
			// basePercent. The wave descends until its percent drops under basePercent, which
			// triggers atBaseProc in the draw loop.
			prevState.copy(destState);
			destState = new WaveViewState(
					NCleaner.activityManager.getRunningAppProcesses().size(), 0,
					NCleaner.colorLightBlue, basePercent - 1);

			// Recommendation Card 클라이언트의 상태를 최신 상태로 변경
			int recommCandidateMax = recommCardList.size();
			// Counts usable cards, minus one when a previous pick exists because that card is
			// excluded.
			int recommCandidateCnt = recommCandidateMax;
			new recommCardThread().start();

			for (int i = 0; i < recommCandidateMax; i++) {
				if (!recommCardList.get(i).getUsable()) {
					recommCandidateCnt--;
				}
			}

			if (preSelectedRecomm != -1) {
				recommCandidateCnt--;
			}

			int temp = 0;

			if (recommCandidateCnt != 0) {
				// Redraws random indices until one is usable and differs from the previous pick.
				// The loop is skipped when the count is zero.
				do {
					temp = (int) (Math.random() * recommCandidateMax)
							% recommCandidateMax;
				} while (!(temp != preSelectedRecomm
						&& recommCardList.get(temp).getUsable()));
			}

			// When the loop was skipped, temp is still 0, so card 0 is selected.
			selectedRecomm = temp;

			// Cards 1 and 2 show a number from the database; the other cards leave theirs
			// unchanged.
			switch (selectedRecomm) {
				case 1:
					recommCardList.get(selectedRecomm).setAboveTextNum(
							AppInfoDAO.getInstance().getUnusedAppCnt());
					break;
				case 2:
					recommCardList.get(selectedRecomm).setAboveTextNum(
							AppInfoDAO.getInstance().getBGAppCnt());
					break;
				default:
					break;
			}

			preSelectedRecomm = selectedRecomm;
			// Resetting the count restores full wave motion and restarts the drawing that pauses
			// at 500 frames.
			curState.initUpperBoundFrameCnt();
			curState.showRecommCard();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& runningAppBtnRect.contains(
						(int) xPos, (int) yPos)){
			// Launched from the application context, so FLAG_ACTIVITY_NEW_TASK is added.
			Intent intent = new Intent(
					NCleaner.context, RunningAppActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NCleaner.context.startActivity(intent);
			NClickSend.send("ect.running");
		} else {
			// Tapping the card body switches pager pages or opens an activity, depending on the
			// selected card.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& recommCardRect.contains((int) xPos, (int) yPos)
					&& curState.isShowRecommCard()) {

				switch (selectedRecomm) {
					case 0:
						NClickSend.send("erc.storage");
						ViewPagerActivity.mPager.setCurrentItem(1);
						break;
					case 1:
						NClickSend.send("erc.apps");
						AppFragment.isBGFiltered = false;
						AppFragment.comparator = new AppFragment.LastLaunchTimeComparator();
						ViewPagerActivity.appFragment.refreshAppList();
						ViewPagerActivity.mPager.setCurrentItem(2);
						break;
					case 2:
						NClickSend.send("erc.rerun");
						AppFragment.isBGFiltered = true;
						ViewPagerActivity.appFragment.refreshAppList();
						ViewPagerActivity.mPager.setCurrentItem(2);
						break;
					case 3:
						NClickSend.send("erc.autoclean");
						Intent intent = new Intent(
								NCleaner.context,
								SettingActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						NCleaner.context.startActivity(intent);
						break;
					case 4:
						NClickSend.send("erc.game");
						Intent intent2 = new Intent(
								NCleaner.context,
								GameAppOptActivity.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						NCleaner.context.startActivity(intent2);
						break;
					default:
						break;
				}
			}

			// The close rectangle contains the card body too. Any tap on the strip hides the card,
			// and only taps on the close-button area also mark it as closed by the user.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& recommCardCloseRect.contains((int) xPos, (int) yPos)
					&& curState.isShowRecommCard()) {

				curState.hideRecommCard();

				if (!recommCardRect.contains((int) xPos, (int) yPos)) {
					curState.setHasClosedRecommCard();
				}

				// If the wave had stopped, restarting at 250 resumes drawing at reduced height:
				// the coefficient in makeWave gives 1 - (250 - 150) / 350 ≈ 0.71.
				if (curState.getUpperBoundFrameCnt() >= upperBoundFrameCntRightThreshold) {
					curState.setUpperBoundFrameCnt(250);
				}
			}
		}

		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Render loop that owns all Paint and Path objects. Each frame it draws, then moves mHeight
	 * one step toward destState.
	 */
	class DrawThread extends Thread {

		// 목표 퍼센트가 이 값을 넘으면 진한 파란색으로 표시
		private final int freshThresholdPercent = 50;

		/**
		 * Shared by every draw call in a frame. Its xfermode and color are reset before each use,
		 * so call order inside run matters.
		 */
		private Paint p = new Paint();
		/**
		 * getTextPath reuses this paint and textPath, so each returned Path is overwritten by the
		 * next call; callers copy it with addPath or draw it at once.
		 */
		private Paint getTextPathPaint = new Paint();
		private Rect getTextPathTextBounds = new Rect();
		private Path textPath = new Path();
		private Path path = new Path();

		/**
		 * Pixel distance from the current height to the target height. increase uses it to turn
		 * each pixel step into a percent of the whole rise.
		 */
		private int totalDiffPixel;
		private Path reversalPath = new Path();
		private Path cleanBtnPath;
		private Path markerDashPath;
		private Path markerNumPath;

		private final PaintFlagsDrawFilter drawFilterAntiAlias =
				new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG);

		private Path dynamicReversalPath = new Path();
		/**
		 * Drawn over the filled wave in XOR mode, text and button pixels cancel where they overlap
		 * the wave and show in color elsewhere, so labels stay readable on both sides of the
		 * waterline.
		 */
		private		PorterDuffXfermode xorMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);

		//실제 그려지는 sine의 주기
		private int sinPeriod = 2;

		// 파의 위치를 앞뒤로 흔드는 변위값 (0 ~ 2000 왕복)
		private int variation = 0;
		// variation 의 증가(true)/감소(false) 방향
		private boolean variationFlag = false;

		/**
		 * Cleared when a sleep is interrupted.
		 */
		private volatile boolean isThreadRunning = true;
		/**
		 * Set from the UI thread by changeSurfaceHeight. The rebuild itself runs here between
		 * frames, so no path is replaced while being drawn.
		 */
		private volatile boolean needInit = false;

		private Path staticReversalPath = new Path();

		private final String collectableMemText =
				NCleaner.res.getString(R.string.main_collectable_mem);
		private final String collectableMemCompleteText =
				NCleaner.res.getString(R.string.main_collectable_mem_complete);

		private final String memAxisText
				= NCleaner.res.getString(R.string.main_mem_axis);
		private final String btnText = NCleaner.res.getString(R.string.main_btn);

		private int sizeBtnTxtOffset = SizeUtils.getAdjPxSize(R.dimen.btn_text_offset);
		private int sizeMainMarkerHeight = SizeUtils.getAdjPxSize(R.dimen.main_marker_height);
		private int sizeMainMarkerNumHeightOffset
				= SizeUtils.getAdjPxSize(R.dimen.main_marker_num_height_offset);
		private int sizeRoundRectThickness = SizeUtils.getAdjPxSize(R.dimen.btn_thickness);

		private SurfaceHolder mHolder;

		DrawThread(SurfaceHolder holder) {
			SimpleLog.writeLog(Log.DEBUG, "DrawThread()");
			mHolder = holder;
		}

		/**
		 * Rebuilds everything that depends on the surface size. It runs at thread start and, on
		 * this thread, after every height change.
		 */
		private void init() {

			p.setDither(true);
			markerDashPath = getMarkerDashPath();
			markerNumPath = getMarkerNumPath();
			cleanBtnPath = makeCleanBtnPath();
			// Uses the current destState percent and mHeight, so the rise after a resize is
			// measured from where the wave is now.
			totalDiffPixel = (int) (calcHeightPixel(destState.getPercent()) - mHeight);
			initStaticReversalPath();
		}

		public void setRunning(boolean b) {
			isThreadRunning = b;
		}

		// 물결의 움직임과 관계 없이 동일하게 표시되는 reversalPath 구성 부분
		private void initStaticReversalPath() {

			// The "%" glyph never moves, so it is built once per size instead of every frame.
			staticReversalPath.reset();
			staticReversalPath.addPath(getTextPath("%", NCleaner.fontRobotoRegular, R.dimen.main_font_percent_char
					, Align.LEFT, surfaceWidth * 3 / 4, (int) (0.358
							* surfaceHeight)));
		}

		// sine 그래프 그림
		private Path makeWave(int waveY, int w, int h) {

			// variation bounces between 0 and 2000. It starts at 0 with the flag false, so the
			// first call sets the flag and moves to 1; at 2000 it turns back down.
			if (variation == 2000) {
				variationFlag = false;
			} else if (variation == 0) {
				variationFlag = true;
			}

			if (variationFlag)
				variation++;
			else
				variation--;

			// Index = (sin_dx + 2 * (i + variation)) mod 6283, two table steps per pixel, so one
			// screen width spans 2 * width radians / 1000.
			for (int i = 0; i < w ; i++) {

				// 0 ~ sin_count (=TWO_PI * 1000 의 정수 값) 의 인덱스 값을 맵핑해놓음
				int index = (sin_dx + sinPeriod*(i + variation)) % sinCount;

				// frame 수에 따라 물결 높이를 줄임
				int upperBound
						= curState.getUpperBoundFrameCnt();
				// Scales the wave height down linearly with the upper-bound frame count: 1 below
				// 150, 0 from 500 up. At 325 it is -325 / 350 + 1 + 150 / 350 = 0.5.
				double coef = upperBound < upperBoundFrameCntLeftThreshold
						? 1 : upperBound >= upperBoundFrameCntRightThreshold
						? 0 : -1d /
						(upperBoundFrameCntRightThreshold
								- upperBoundFrameCntLeftThreshold)
						* upperBound + (1d + (double) upperBoundFrameCntLeftThreshold
						/ (upperBoundFrameCntRightThreshold - upperBoundFrameCntLeftThreshold));
				sinYVal[i] = (float) (mSinVal[index] * coef);

			}

			// rewind keeps the path's internal storage for reuse on the next frame.
			path.rewind();

			// 리스트에 저장해놓았던 sine값들을 돌면서 그려줌. float형태
			// sin_dx 파 맨 처음의 위치를 시작으로 sin 값을 돌면서 path에 저장

			path.moveTo(0, sinYVal[0] + waveY);// 처음 출발 위치
			// A polyline through one point per column, closed down to the bottom corners, forms
			// the filled region below the waterline.
			for (int i = 0; i < w - 1; i++) {
				path.lineTo(i + 1, sinYVal[i + 1] + waveY);//1픽셀 다음으로 이동
			}

			path.lineTo(w, h);
			path.lineTo(0, h);

			path.close();

			return path;
		}

		/**
		 * Builds the path with the given alignment at (centerX, bottomY) as the baseline point. It
		 * returns the shared textPath, which is valid only until the next call.
		 */
		private Path getTextPath(String text, Typeface typeface, int dimenResId, Align align, int centerX, int bottomY) {

			getTextPathPaint.setAntiAlias(true);
			getTextPathPaint.setTypeface(typeface);
			getTextPathPaint.setStyle(Paint.Style.FILL);
			getTextPathPaint.setTextSize(SizeUtils.getAdjPxSize(dimenResId));
			getTextPathPaint.setTextAlign(align);

			getTextPathPaint.getTextBounds(text, 0,  text.length(), getTextPathTextBounds);
			getTextPathPaint.getTextPath(text, 0, text.length(), centerX, bottomY, textPath);

			return textPath;
		}

		// 메모리 100,90,... ,30% marker 부분의 점선 path 를 반환함
		private Path getMarkerDashPath() {

			Path markerPath = new Path();
			int markerCnt = 7;

			// marker font 가 표시되는 윗부분 픽셀 값
			double first = 2 * sizeMainMarkerCurStateOffset +
					sizeMainMarkerFont;
			// Seven markers spaced evenly below the header band. With height 1000 and first = 100,
			// diff ≈ 128.6, giving marker tops at 100, 228.6, … 871.4.
			double diff = (surfaceHeight - first) / markerCnt;

			for(int i = 0; i < markerCnt ; i++) {

				markerPath.moveTo(0, (float) (i * diff + first)
						);
				markerPath.lineTo(sizeMainMarkerWidth,
						(float) (i * diff + first)
		                );

				// Each marker is a closed thin rectangle, sizeMainMarkerWidth wide and
				// sizeMainMarkerHeight tall.
				markerPath.lineTo(sizeMainMarkerWidth,
						(float) (i * diff + first) + sizeMainMarkerHeight
		                );

				markerPath.lineTo(0, (float) (i * diff + first) + sizeMainMarkerHeight
		                );
				markerPath.close();
			}

			return markerPath;
		}

		private Path getMarkerNumPath() {

			Path markerPath = new Path();
			int markerCnt = 7;

			// marker font 가 표시되는 윗부분 픽셀 값
			double first = 2 * sizeMainMarkerCurStateOffset +
					sizeMainMarkerFont;
			double diff = (surfaceHeight - first)
					/ markerCnt;

			int percent;

			for(int i = 0; i < markerCnt ; i++) {

				// 100,90,..., 30%
				percent = 100 - i * 10;

				// Labels 100, 90, … 30 sit beside the markers at the same spacing, shifted by the
				// number offsets.
				markerPath.addPath(getTextPath(percent + "", NCleaner.fontRobotoLight, R.dimen.main_font_marker
						, Align.LEFT
						, sizeMainMarkerWidth + sizeMainMarkerNumWidthOffset
						, (int) ((i * diff) + first + sizeMainMarkerNumHeightOffset)));
			}

			// The axis caption sits above the first marker, one state offset higher.
			markerPath.addPath(getTextPath(
					memAxisText, NCleaner.fontRobotoRegular
					, R.dimen.main_font_marker, Align.LEFT
					, sizeMainMarkerWidth + sizeMainMarkerNumWidthOffset
					, (int) (first - sizeMainMarkerCurStateOffset)));

			return markerPath;
		}

		// 현재 퍼센트와 사용중인 앱의 개수 상태를 표시하는 부분
		private Path makeDynamicReversalPath() {

			dynamicReversalPath.rewind();

			// Truncated integer percent of the current wave height, rebuilt every frame.
			String percentText = "" + (int) getCurPercent();

			dynamicReversalPath.addPath(getTextPath(
					percentText, NCleaner.fontRobotoThin,
					R.dimen.main_font_percent_num, Align.CENTER,
					surfaceWidth / 2, (int)(0.53 * surfaceHeight)));

			// Running-app count, right-aligned with a margin equal to the marker column width plus
			// the number offset.
			dynamicReversalPath.addPath(getTextPath(
					MessageFormat.format(runningAppCntText, curState.getAppCnt()),
					NCleaner.fontRobotoRegular, R.dimen.main_font_marker, Align.RIGHT
					, surfaceWidth -
							(sizeMainMarkerWidth + sizeMainMarkerNumWidthOffset)
					, sizeMainMarkerCurStateOffset + sizeMainMarkerFont));

			return dynamicReversalPath;
		}

		// 현재 물결 height 픽셀에서의 실제 메모리 percent 를 반환함
		private double getCurPercent() {

			// 퍼센트 증가 대 픽셀 증가 비율을 고려한 현재 percent 값
			return (mHeight * 70) / (surfaceHeight * 0.9) + 30;
		}

		// 메모리 퍼센트를 증가하는 경우, draw 를 정의하는 함수
		private void increase(int curPercent) {

			// The step shrinks as the gap closes, easing the rise. With dest 75 and current 40, dy
			// = 45.5 px; with current 74 it is 1.3 px.
			double dy = (destState.getPercent() - curPercent)
					* 1.3;

			mHeight += dy;
			// Passes the step as a percent of the whole rise.
			curState.change(100d * dy / totalDiffPixel, prevState, destState);
		}

		// 메모리 퍼센트를 감소하는 경우, draw 를 정의하는 함수
		private void decrease() {

			// The descent moves at a constant decPixel per frame. deltaPercent, computed at click
			// time, is the matching percent step.
			mHeight -= WaveViewState.decPixel;
			curState.change(deltaPercent, prevState, destState);
		}

		// 파도가 가장 낮은 높이에 있을 때 호출되는 함수로, draw 를 정의함
		private void atBaseProc() {

			// 바닥 도달 횟수 증가
			curState.addBaseCnt();

			// 최대한의 메모리를 확보
			MemoryUtils.killAllBackgroundProcess(true);

			int color;
			// Re-measures usage after the second kill. This may also lower basePercent.
			double destPercent = getDestPercent();

			// Above 50% used the rise is shown in dark blue, otherwise in light blue.
			if(destPercent > freshThresholdPercent) {
				color = NCleaner.colorDarkBlue;
			} else {
				color = NCleaner.colorLightBlue;
			}

			// prev and cur take the floor state, and dest becomes the newly measured usage, so the
			// following frames run increase toward it.
			prevState.copy(destState);
			curState.copy(destState);
			destState.setAll(NCleaner.activityManager.getRunningAppProcesses().size(), 255, color, destPercent);

			// 픽셀 차이 계산
			totalDiffPixel = (int) (calcHeightPixel(destState.getPercent()) - mHeight);

			curState.changeStateMsg((int) destPercent);
			// Bytes of available memory gained since the clean tap stored prevMem.
			curState.setTotalCollectableMem(MemoryUtils.getTotalSystemAvailMem()
					- prevMem);
		}

		private Path makeCleanBtnPath() {

			Path cleanBtnPath = new Path();

			cleanBtnPath.addPath(getTextPath(
					btnText, NCleaner.fontRobotoRegular,
					R.dimen.main_font_clean_button, Align.CENTER,
					surfaceWidth / 2, cleanTextYBottom + cleanButtonHeight / 2
							+ sizeBtnTxtOffset));

			// All eight corner radii equal half the button height, giving fully rounded ends.
			float[] r = new float[8];
			for(int i = 0; i < 8; i++) {
				r[i] = cleanButtonHeight / 2;
			}

			// 두께만큼 안쪽으로 들어간 두 개의 둥근 사각형으로 테두리를 만듦
			for(int i = 0; i < 2; i++) {

				// An outer and an inset round rect, both clockwise. With the even-odd fill set
				// before drawing, the band between them is filled, the interior is empty, and the
				// label glyphs inside both are filled.
				cleanBtnPath.addRoundRect(new RectF(
						new Rect((surfaceWidth - cleanButtonWidth) / 2 + sizeRoundRectThickness * i,
								cleanTextYBottom + sizeRoundRectThickness * i,
								(surfaceWidth + cleanButtonWidth) / 2 - sizeRoundRectThickness * i,
								cleanTextYBottom + cleanButtonHeight - sizeRoundRectThickness * i))
				, r, Path.Direction.CW);
			}

			return cleanBtnPath;
		}

		private void drawRecommendCard(Canvas canvas, RecommendCard recommCard) {
			// Clears the XOR mode left from earlier drawing so the card paints opaque.
			p.setXfermode(null);
			int topBoundHeight = surfaceHeight
					- SizeUtils.getAdjPxSize(R.dimen.main_recommend_card_height);
			p.setColor(NCleaner.colorGreen);
			p.setAlpha(255);
			canvas.drawRect(0, topBoundHeight, surfaceWidth, surfaceHeight, p);

			int left = SizeUtils.getAdjPxSize(R.dimen.main_recommend_icon_left_margin);
			int centerY = surfaceHeight
					- SizeUtils.getAdjPxSize(R.dimen.main_recommend_card_height) / 2;
			int right = left + SizeUtils.getAdjPxSize(R.dimen.main_recommend_icon_size);

			// Icon and close button are vertically centered on the card strip.
			recommCard.getIcon().setBounds(left, centerY
							- SizeUtils.getAdjPxSize(R.dimen.main_recommend_icon_size) / 2,
					right, centerY
							+ SizeUtils.getAdjPxSize(R.dimen.main_recommend_icon_size) / 2);
			recommCard.getIcon().draw(canvas);

			p.setColor(Color.WHITE);
			// The label baseline is fixed at 96.7% of surface height instead of being derived from
			// the card center.
			canvas.drawPath(getTextPath(recommCard.getText(), NCleaner.fontRobotoRegular
							, R.dimen.main_recommend_font, Align.LEFT
					, right + SizeUtils.getAdjPxSize(R.dimen.main_recommend_icon_right_margin)
					, (int) (0.967 * surfaceHeight)), p);

			right = surfaceWidth
					- SizeUtils.getAdjPxSize(R.dimen.main_recommend_close_btn_right_margin);

			centerY = surfaceHeight
					- SizeUtils.getAdjPxSize(R.dimen.main_recommend_card_height) / 2;

			recommCard.getCloseBtn().setBounds(right
							- SizeUtils.getAdjPxSize(R.dimen.main_recommend_close_btn_size),
					centerY
							- SizeUtils.getAdjPxSize(R.dimen.main_recommend_close_btn_size) / 2,
					right,
					centerY
							+ SizeUtils.getAdjPxSize(R.dimen.main_recommend_close_btn_size) / 2);

			recommCard.getCloseBtn().draw(canvas);
		}

		/**
		 * Each pass: rebuild if asked, pause while off page 0 or stopped, otherwise draw one
		 * frame, advance the state machine, post the frame and sleep DELAY ms.
		 */
		@SuppressLint("NewApi")
		@Override
		public void run() {

			SimpleLog.writeLog(Log.DEBUG, "thread run()");

			long start_time;
			long elapsed_time;

			init();

			while (isThreadRunning) {

				if (needInit) {
					needInit = false;
					init();
				}

				// 현재 화면에 대한 상태가 아닌 다른 화면으로 넘어갔거나,
				// 물결이 화면 top 넘어서는 frame 유지 cnt 가 일정 수치를 넘으면
				if (ViewPagerActivity.mPager.getCurrentItem()
						!= 0 || curState.getUpperBoundFrameCnt()
						>= upperBoundFrameCntRightThreshold) {

					// A paused pass still sleeps, so the loop does not spin. An interrupt here
					// ends the thread.
					try {
						Thread.sleep(DELAY);
					} catch(Exception e) {
						// Interrupted by surfaceCreated(), which replaces this thread.
						isThreadRunning = false;
					}

					continue;
				}

				elapsed_time = 0;
				start_time = System.currentTimeMillis();

				// 물결 수면의 y 위치 (픽셀)
				int waveY = (int) (surfaceHeight - mHeight);
				// Read before drawing, so the branch below compares the percent of the frame just
				// drawn.
				int curPercent = (int) getCurPercent();

				// A null canvas means the surface is gone, and the loop breaks.
				Canvas canvas = mHolder.lockCanvas();
				if (canvas != null) {
					
					// 이전 canvas drawing 을 모두 지움
					canvas.drawColor(Color.TRANSPARENT,
							PorterDuff.Mode.CLEAR);
					// Anti-aliasing is applied to every draw on this canvas.
					canvas.setDrawFilter(drawFilterAntiAlias);
					
					// device 의 화면 width, height 에 맞게 path를 가져옴
					Path wavePath = makeWave(waveY, surfaceWidth, surfaceHeight);

					// The static "%" and the dynamic numbers are merged so one XOR draw covers
					// both.
					reversalPath.rewind();
					reversalPath.addPath(staticReversalPath);
					reversalPath.addPath(makeDynamicReversalPath());

					p.setXfermode(null);
					p.setColor(curState.getColor());
					
					// 물결을 그림
					canvas.drawPath(wavePath, p);

					p.setXfermode(xorMode);

					// 클리닝 버튼을 누를 수 있다면(볼록 버튼)
					if(curState.isCleanBtnEnabled()) {
						p.setColor(curState.getColor());
					} else {	// 클리닝 버튼이 클릭 된 경우 비활성화 색을 나타냄(오목 버튼)
						// Keeps the low 24 color bits of the state color and replaces the alpha
						// byte with the constant's top byte, giving a fainter button while
						// cleaning is disabled.
						p.setColor(
								855638016 + (curState.getColor() & 16777215));
					}

					cleanBtnPath.setFillType(Path.FillType.EVEN_ODD);
					canvas.drawPath(cleanBtnPath, p);

					// 상태 메시지를 알파값을 적용한 색으로 그림
					p.setColor((curState.getColor() & 16777215) +
									(curState.getStateMsgAlpha() << 24));

					// 아직 정리를 하지 않았거나 바닥에 도달하지 않은 경우
					if (curState.getClickCnt() == 0
							|| curState.getBaseCnt() == 0) {

						// 확보할 수 있는 메모리 용량을 텍스트로 표시
						canvas.drawPath(getTextPath(
								MessageFormat.format(
									collectableMemText,
									FileUtils.toReadableFileSize(
											curState
											.getTotalCollectableMem(), 0, true)),
								NCleaner.fontRobotoRegular,
								R.dimen.main_font_state_msg,
								Align.CENTER,
								surfaceWidth / 2,
								(int) (0.27
										* surfaceHeight)), p);
					}
					// 정리 후 바닥에 한 번 도달한 경우, 확보한 메모리 용량을 표시함
					else if (curState.getBaseCnt() == 1) {

						// Shown for the whole time after the first floor reach, using the total
						// set by atBaseProc.
						canvas.drawPath(getTextPath(
								MessageFormat.format(
									collectableMemCompleteText,
									FileUtils.toReadableFileSize(
											curState
											.getTotalCollectableMem(), 0, true)),
								NCleaner.fontRobotoRegular,
								R.dimen.main_font_state_msg,
								Align.CENTER, surfaceWidth / 2,
								(int) (0.27
										* surfaceHeight)), p);
					}
					// 바닥에 두 번 이상 도달한 경우 상태 메시지를 표시함
					else if (curState.getBaseCnt() >= 2) {
						// From the second floor reach onward, the message chosen by changeStateMsg
						// is shown instead.
						canvas.drawPath(getTextPath(
								curState.getStateMsg(),
								NCleaner.fontRobotoRegular,
								R.dimen.main_font_state_msg, Align.CENTER,
								surfaceWidth / 2,
								(int) (0.27
										* surfaceHeight)), p);
					}

					/* reversal background 에서 물결의 색으로
					 * 퍼센트 숫자가 표시될 부분의 리버설 영역 path
					 */
					p.setColor(curState.getColor());
					canvas.drawPath(reversalPath, p);

					// 화면 left 부분의 점선과 퍼센트 단위가 표시된 marker path
					p.setColor(NCleaner.colorSeparator);
					canvas.drawPath(markerDashPath, p);
					p.setColor(NCleaner.colorGrayTextLight);
					canvas.drawPath(markerNumPath, p);

					p.setXfermode(null);

					if (curState.isShowRecommCard()) {
						drawRecommendCard(canvas, recommCardList.get(selectedRecomm));
					}

					// Advances the sine phase for the next frame.
					sin_dx += 70;

					// 현재 percent 값이 메모리 사용 퍼센트보다 작으면 증가 표시,
					if(curPercent < (int) destState.getPercent()) {
						increase(curPercent);
					}
					// 크면 감소 표시 proc
					else if(curPercent > (int) destState.getPercent()) {
						decrease();
					}
					// 일치하면서 surface의 기본 기준 퍼센트 값보다 작다면 atBaseProc()
					else if(curPercent < basePercent) {
						// After a clean, dest sits one below basePercent, so equality below
						// basePercent means the wave reached the floor.
						atBaseProc();
					} else if ((int) destState.getPercent()
							== (int) getCurPercent()){

						// Counts frames spent at the target. makeWave flattens the wave as the
						// count grows, and the loop pauses at 500.
						curState.setUpperBoundCnt();
						curState.addUpperBoundFrameCnt();
					}

					// Must pair with lockCanvas on every drawn frame, or the surface stays locked.
					mHolder.unlockCanvasAndPost(canvas);

					elapsed_time = (System.currentTimeMillis() - start_time);

				} else {
					break;
				}
				
				try {
					// Note : Thread.Sleep(15) == 66 FPS
					// Note : Thread.Sleep(20) == 50 FPS
					// ( Overdraw lock, unlock post sleep )
					Thread.sleep(DELAY);
				} catch(Exception e) {
					// Any exception during sleep ends the loop.
					isThreadRunning = false;
				}
			}
		}
	}

	/**
	 * Sums the private dirty memory of clean-candidate processes into curState, skipping packages
	 * that have a running task.
	 */
	class CollectableMemTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// DB logic
			AppInfoDAO appInfoDAO = AppInfoDAO.getInstance();
			// Package names in column 0 whose memory is recorded as zero. The cursor is closed
			// after the loop.
			Cursor zeroMemCursor = appInfoDAO.getZeroMemAppInfoFromDB();
			HashSet<String> memNonCheckedPkgSet = new HashSet<String>();

			while (zeroMemCursor.moveToNext()) {
				memNonCheckedPkgSet.add(zeroMemCursor.getString(0));
			}

			HashSet<String> runningTaskSet = PackageUtils.getRunningTaskSet();

			List<ActivityManager.RunningServiceInfo> runningServiceList
					= NCleaner.activityManager.
					getRunningServices(Integer.MAX_VALUE);

			HashMap<String, ActivityManager.RunningServiceInfo> runningServiceMap
					= new HashMap<String, ActivityManager.RunningServiceInfo>();

			// Keyed by package. A later service of the same package replaces an earlier entry.
			for (ActivityManager.RunningServiceInfo entry : runningServiceList) {
				runningServiceMap.put(entry.service.getPackageName(), entry);
			}

			List<ActivityManager.RunningAppProcessInfo> runningAppList
					= NCleaner.activityManager.getRunningAppProcesses();

			for (ActivityManager.RunningAppProcessInfo entry : runningAppList){
				String pkgName = PackageUtils.getPackageName(entry.processName);

				if (runningTaskSet.contains(pkgName)) {
					continue;
				}

				// Memory is refreshed only for zero-memory packages that also have a running
				// service.
				if (runningServiceMap.containsKey(pkgName)
						&& memNonCheckedPkgSet.contains(pkgName)) {
					MemoryUtils.updateBGProcMem(runningServiceMap.get(pkgName));
				}

				if (PackageUtils.isCleanCandidateProcess(entry, true)) {

					Debug.MemoryInfo memInfo =
							MemoryUtils.getProcessMemory(entry.pid);

					// Private dirty is in kilobytes; multiplying by 1024 gives bytes for
					// addTotalCollectableMem.
					int collectableMem
							= memInfo.getTotalPrivateDirty() * 1024;
					curState.addTotalCollectableMem(collectableMem);
				}
			}

			zeroMemCursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			curState.getIsMemChkComplete();
        }
	}

	/**
	 * Refreshes the usable flags of cards 1–3 from database counts and settings. It is started
	 * again on each clean.
	 */
	class recommCardThread extends Thread {
		@Override
		public void run() {

			unusedAppCnt = AppInfoDAO.getInstance().getUnusedAppCnt();

			if (unusedAppCnt > 0) {
				recommCardList.get(1).setUsable(true);
			} else {
				recommCardList.get(1).setUsable(false);
			}

			bgAppCnt = AppInfoDAO.getInstance().getBGAppCnt();

			if (bgAppCnt > 0) {
				recommCardList.get(2).setUsable(true);
			} else {
				recommCardList.get(2).setUsable(false);
			}

			// The non-short-circuit & evaluates both preferences. The card is suggested when
			// either setting is off.
			needSettingRecomm = !(NCleaner.sharedPref.getBoolean(
					NCleaner.SETTING_SCREEN_ON_CLEAN, true)
					& NCleaner.sharedPref.getBoolean(
							NCleaner.SETTING_PERIODIC_CLEAN, true));

			if (needSettingRecomm) {
				recommCardList.get(3).setUsable(true);
			} else {
				recommCardList.get(3).setUsable(false);
			}
		}
	}
}
