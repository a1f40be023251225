/*
 * Shows the user's installed non-system apps (excluding this app) as a sortable list with size,
 * average memory and last-launch text for each. Row data comes from AppInfoDAO through
 * RefreshAppTask, which builds a fresh list off the UI thread and then swaps, sorts and redraws it
 * on the UI thread. The static appList, appAdapter, filter flag and comparator are shared by every
 * instance, so the static notifyDeleted can update the list after an uninstall. Tapping a row
 * opens a two-item popup: uninstall, which returns through onActivityResult, or create or launch a
 * home-screen shortcut. optimizedPkgSet records which packages already have such a shortcut; it is
 * filled in the background by initOptimizedPkgSet and read by the adapter to draw a marker.
 */
package com.naver.android.ncleaner.ui.app_manage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppInfoDAO;
import com.naver.android.ncleaner.ui.MenuListAdapter;
import com.naver.android.ncleaner.ui.NCleanerFragment;
import com.naver.android.ncleaner.ui.optimize.GameAppOptActivity;
import com.naver.android.ncleaner.ui.optimize.GameDialog;
import com.naver.android.ncleaner.ui.optimize.ShortcutActivity;
import com.naver.android.ncleaner.ui.storage.SpinnerButton;
import com.naver.android.ncleaner.util.AsyncTask;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SimpleLog;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.SystemUtils;
import com.naver.android.ncleaner.util.TimeUtils;
import com.naver.android.ncleaner.util.ViewUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppFragment extends NCleanerFragment {

	/**
	 * Request code passed to startActivityForResult for the uninstall screen and matched again in
	 * onActivityResult.
	 */
	public static int DELETE_APP = 1;

	/**
	 * When true, RefreshAppTask skips apps whose stored average memory is 0. Because it is static,
	 * the choice survives a new fragment instance, and onCreateView redraws the checkbox from it.
	 */
	public static boolean isBGFiltered = false;
	/**
	 * Sort order applied in RefreshAppTask.onPostExecute; the sort spinner replaces it, and the
	 * next refresh uses the new one.
	 */
	public static Comparator<AppInfo> comparator = new LastLaunchTimeComparator();

	public static boolean hasDeleteAction = false;

	/**
	 * Static so that notifyDeleted can reach it without an instance. RefreshAppTask replaces the
	 * reference rather than mutating the list, and the adapter always reads the current reference.
	 */
	private static ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
	/**
	 * Recreated in each onCreateView, so notifyDeleted and the tasks notify whichever adapter was
	 * built last.
	 */
	private static AppListAdapter appAdapter;

	ImageView bgAppFilterImageView;

	TextView rerunTextView;

	public static AppFragment newInstance() {
		AppFragment fragmentApp = new AppFragment();
		Bundle args = new Bundle();
		fragmentApp.setArguments(args);
		return fragmentApp;
	}

	SpinnerButton spinnerBtn;
	float x, y;

	/**
	 * Synchronized because the background scan in initOptimizedPkgSet and the shortcut thread add
	 * to it while getView and the row menu read it on the UI thread.
	 */
	Set<String> optimizedPkgSet = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Maps a package name to the time after which its marker is drawn statically instead of fading
	 * in again.
	 */
	HashMap<String, Long> loadedOptimizeMarker = new HashMap<String, Long>();

	/**
	 * Created with the fragment and used by the shortcut worker thread to post the adapter refresh
	 * back to this Handler's thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Searches linearly for the first entry with this package name. If the loop runs to the end,
	 * idx equals size, meaning no match, and nothing is removed; the adapter is notified and
	 * hasDeleteAction is set either way.
	 */
	public static void notifyDeleted(String packageName) {
		int idx = 0;
		for (AppInfo appInfo : appList) {
			if (appInfo.pkgName.equals(packageName)) {
				break;
			}
			idx++;
		}

		if (idx != appList.size()) {
			appList.remove(idx);
		}
		appAdapter.notifyDataSetChanged();
		hasDeleteAction = true;
	}

	/**
	 * Brings the checkbox image and label colour in line with isBGFiltered, then reloads the whole
	 * list. The views are null-checked because they exist only once onCreateView has found them.
	 */
	public void refreshAppList() {

		if(bgAppFilterImageView != null) {
			if (isBGFiltered) {
				bgAppFilterImageView.setImageResource(R.drawable.checkbox_s_checked);
				rerunTextView.setTextColor(0xff424242);
			} else {
				bgAppFilterImageView.setImageResource(R.drawable.checkbox_s_default);
				rerunTextView.setTextColor(0xffacacac);
			}
		}

		// The installed-application list is read here on the calling thread; only the per-app
		// database lookups run on the executor.
		final RefreshAppTask task = new RefreshAppTask(NCleaner.pkgManager.getInstalledApplications(0));
		task.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR);
	}

	/**
	 * Cleared when the filter area toggles and set again only in RefreshAppTask.onPostExecute, so
	 * a second toggle cannot start while a reload is still running.
	 */
	boolean isBgAppFilterBtnEnabled = true;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SimpleLog.writeLog(Log.DEBUG, "AppFragment, onCreateView");

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.activity_app_management, container, false);

		RelativeLayout layout;
		layout = (RelativeLayout) view.findViewById(R.id.app_top);
		SizeUtils.setViewSize(layout, SizeUtils.HEIGHT, R.dimen.app_top_height);
		SizeUtils.setMarginsByResId(layout, R.dimen.app_left_margin, 0, R.dimen.app_margin, 0);

		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// Only touches on the right part of the header, where x exceeds 45% of the device
				// width, toggle the filter. Example: on a 1080 px wide screen, x must be above
				// 486.
				if(event.getX() > SizeUtils.getDeviceWidth(getActivity()) * 0.45 && isBgAppFilterBtnEnabled) {

					isBgAppFilterBtnEnabled = false;

					isBGFiltered = !isBGFiltered;
					if (isBGFiltered) {
						NClickSend.send("als.rerunon");

						bgAppFilterImageView.setImageResource(R.drawable.checkbox_s_checked);
						rerunTextView.setTextColor(0xff424242);
					} else {
						NClickSend.send("als.rerunoff");

						bgAppFilterImageView.setImageResource(R.drawable.checkbox_s_default);
						rerunTextView.setTextColor(0xffacacac);
					}

					refreshAppList();
				}

				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});

		spinnerBtn = (SpinnerButton) view.findViewById(R.id.sortSpinner);
		spinnerBtn.setTypeface(NCleaner.fontRobotoRegular);
		int size = SizeUtils.getAdjPxSize(R.dimen.spinner_left_padding);
		spinnerBtn.setPadding(size, 0, 0, 0);
		spinnerBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.getAdjPxSize(R.dimen.spinner_text_size));
		SizeUtils.setViewSize(spinnerBtn, R.dimen.spinner_view_width, R.dimen.spinner_view_height);


		// Items are added in the same order as the positions 0, 1 and 2 handled in onClickItem
		// below.
		spinnerBtn.addList(getString(R.string.app_sort_unuse));
		spinnerBtn.addList(getString(R.string.app_sort_size));
		spinnerBtn.addList(getString(R.string.app_sort_mem));
		spinnerBtn.setOnListClickListener(new SpinnerButton.ListClickListener() {

			@Override
			public void onClickItem(int position) {
				if(position == 0) {
					comparator = new LastLaunchTimeComparator();
				} else if(position == 1) {
					comparator = new AppSizeComparator();
				} else if(position == 2) {
					comparator = new MemAvgComparator();
				}

				// Re-sorting is done by a full reload, because the comparator is only applied in
				// RefreshAppTask.onPostExecute.
				refreshAppList();

			}
		});


		rerunTextView = (TextView) view.findViewById(R.id.bgAppText);
		SizeUtils.setTextSize(rerunTextView, R.dimen.app_top_rerun_font);

		bgAppFilterImageView = (ImageView) view.findViewById(R.id.bgAppBtn);
		if(isBGFiltered) {
			bgAppFilterImageView.setImageResource(R.drawable.checkbox_s_checked);
			rerunTextView.setTextColor(0xff424242);
		} else {
			bgAppFilterImageView.setImageResource(R.drawable.checkbox_s_default);
			rerunTextView.setTextColor(0xffacacac);
		}

		SizeUtils.setViewSize(bgAppFilterImageView, R.dimen.app_top_checkbox_size, R.dimen.app_top_checkbox_size);
		SizeUtils.setMarginsByResId(bgAppFilterImageView, 0, 0, R.dimen.app_top_checkbox_right_margin, 0);

        final ListView appListView = (ListView) view.findViewById(R.id.appListView);


		appAdapter = new AppListAdapter();
		appListView.setAdapter(appAdapter);
		appListView.setDividerHeight(SizeUtils.getAdjPxSize(R.dimen.separator_wide));

		// Records the latest touch coordinates in the x and y fields on every list touch, without
		// consuming the event.
		appListView.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				x = event.getX();
				y = event.getY();
				return false;
			}
		});

		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Holds the currently open row menu so that a tap on another row closes it before a
			// new one opens.
			PopupWindow popupWindow;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int listViewPosition, long id) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}

				// The menu always has exactly two entries: delete at position 0, and either run or
				// optimize at position 1, depending on whether the app already has a shortcut.
				final ArrayList<String> menuItemList = new ArrayList<String>();
				menuItemList.add(NCleaner.res.getString(R.string.app_popup_delete));

				if (optimizedPkgSet.contains(appList.get(listViewPosition).getPkgName())) {
					menuItemList.add(NCleaner.res.getString(R.string.app_popup_run));
				} else {
					menuItemList.add(NCleaner.res.getString(R.string.app_popup_optimize));
				}

                final View contentView = View.inflate(getActivity(), R.layout.popup_menu, null);

				final int width = SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_width);

				// Height is n rows plus (n − 1) separators plus top and bottom padding. With the
				// two entries built above it is 2 × row + 1 × separator + top pad + bottom pad.
				final int height = (SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_height)
                        + SizeUtils.getAdjPxSize(R.dimen.separator_wide))
                        * menuItemList.size() - SizeUtils.getAdjPxSize(R.dimen.separator_wide)

                        + SizeUtils.getAdjPxSize(R.dimen.app_popup_menu_top_padding)
                        + SizeUtils.getAdjPxSize(R.dimen.app_popup_menu_bottom_padding);

                popupWindow = new PopupWindow(contentView, width, height);

                final ListView menuListView = (ListView) contentView.findViewById(R.id.menuListView);
                final MenuListAdapter menuListAdapter = new MenuListAdapter(getActivity(), menuItemList, MenuListAdapter.Theme.LIGHT);

                menuListView.setDivider(new ColorDrawable(0xffDEDEDE));
                menuListView.setDividerHeight(SizeUtils.getAdjPxSize(R.dimen.separator_wide));

                menuListView.setBackgroundResource(R.drawable.shadow_black);

                menuListView.setPadding(SizeUtils.getAdjPxSize(R.dimen.app_popup_menu_left_padding),
					                    SizeUtils.getAdjPxSize(R.dimen.app_popup_menu_top_padding),
                                        SizeUtils.getAdjPxSize(R.dimen.app_popup_menu_right_padding),
                                        SizeUtils.getAdjPxSize(R.dimen.app_popup_menu_bottom_padding));

                menuListView.setAdapter(menuListAdapter);

				ViewUtils.disableOverscrollMode(menuListView);


				menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						switch (position) {
							case 0: {
								// Sends a different click-statistics code depending on whether the
								// app's stored average memory is 0.
								if(appList.get(listViewPosition).getMemAvg() == 0) {
									NClickSend.send("als.del");
								} else {
									NClickSend.send("als.rrdel");
								}

								// The package name is saved with a synchronous commit before the
								// uninstall screen starts, because onActivityResult reads it back
								// from shared preferences rather than from the result Intent.
								NCleaner.sharedPref.edit().putString(
										NCleaner.DELETE_PACKAGE_NAME,
									 	appList.get(listViewPosition).getPkgName())
										.commit();
								Intent deleteApp = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + appList.get(listViewPosition).getPkgName()));
								deleteApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

								startActivityForResult(deleteApp, DELETE_APP);
								break;}

							case 1: {
								final String pkgNm = appList.get(listViewPosition).getPkgName();
								// Acts only if PackageUtils finds application info for the
								// package.
								if (PackageUtils.findApplicationInfo(pkgNm) != null) {
									final GameDialog dialog = new GameDialog(getActivity());
									dialog.setPkgName(pkgNm);
									dialog.setCategory(GameDialog.CATEGORY.APP);
									PackageInfo packageInfo = null;
									PackageManager pm = NCleaner.pkgManager;

									try {
										packageInfo = pm.getPackageInfo(pkgNm, PackageManager.GET_META_DATA);
									} catch (PackageManager.NameNotFoundException e) {
									}

									AppInfoDAO appInfoDAO = AppInfoDAO.getInstance();
									final Cursor cursor = appInfoDAO.getAppInfoFromDB(pkgNm);
									// The stored label from column 1 is kept so that a shortcut
									// made under an older name can also be removed.
									final String label = cursor != null ? cursor.getString(1) : "";
									if (cursor != null) cursor.close();
									final String viewLabel = packageInfo.applicationInfo.loadLabel(pm).toString();
									if (optimizedPkgSet.contains(pkgNm)) {
										NClickSend.send("asm.already");

										// The app already has a shortcut, so it is started through
										// ShortcutActivity instead of creating another.
										ShortcutActivity.startApp(getActivity(), pkgNm, false);
									} else {
										NClickSend.send("asu.scmake");

										dialog.setText(getString(R.string.opt_dialog_msg2));
										dialog.setAnimation(true);

										// 1. 데이터베이스에서 Label 읽어서 존재하는 ShortCut Delete 처리
										// 2. Cursor에서 읽은 Label과 PackageManager를 통해 얻은 Label 두개 다 DeleteShortCut 처리
										// 3. ViewLabel을 기준으로 신규 생성한 ShortCut을 AddShortCut 처리

										new Thread(new Runnable() {
											@Override
											public void run() {
												SystemUtils.delExistShortcut(NCleaner.context, pkgNm, label);
												SystemUtils.delExistShortcut(NCleaner.context, pkgNm, viewLabel);
												SystemUtils.addOneAppShortcut(NCleaner.context, pkgNm, viewLabel, false);
												// The package is marked only after the shortcut
												// calls return. The adapter refresh is then posted
												// through mHandler, because this code runs on a
												// plain worker thread.
												optimizedPkgSet.add(pkgNm);
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														appAdapter.notifyDataSetChanged();
													}
												});
											}
										}).start();

										// 바로가기 선택메뉴 설정값에 따라 다이얼로그 비활성화
										if (!NCleaner.sharedPref.getBoolean(NCleaner.SETTING_IS_SHORTCUT_DIALOG_VIEW, false)) {
											dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											dialog.show();
										}
									}
								}
								break;}

							default:
						}
						// Runs for every menu choice, including the default branch.
						popupWindow.dismiss();
					}
				});

				// Outside touch, a background drawable and focus together let a tap outside the
				// popup, or the back key, close it.
				popupWindow.setOutsideTouchable(true);
				popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dummy));
				popupWindow.setFocusable(true);

				popupWindow.setAnimationStyle(R.style.PopupAnim);
				// The x offset places the popup from the right side of the screen, leaving a
				// margin of 0.37 × its width. The negative y offset of 0.7 × height pulls it up so
				// it overlaps the tapped row instead of hanging fully below it.
				popupWindow.showAsDropDown(view,
						SizeUtils.getDeviceWidth(getActivity()) - (int)(width*1.37),
				        (int) (-height * 0.7));
			}
		});

		ViewUtils.disableOverscrollMode(appListView);

        refreshAppList();

        ImageView gameOptBtn = (ImageView) view.findViewById(R.id.gameOptBtn);
        SizeUtils.setViewSize(gameOptBtn, R.dimen.game_open_btn, R.dimen.game_open_btn);
		SizeUtils.setMarginsByResId(gameOptBtn, 0, 0, R.dimen.app_margin, R.dimen.app_game_opt_btn_margin);

        // ListViewAnimOnScrollListener receives the game-optimize button and is driven by the
        // list's scroll events.
        appListView.setOnScrollListener(new ListViewAnimOnScrollListener(gameOptBtn));

        gameOptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NClickSend.send("als.start");

				Intent intent = new Intent(getActivity(), GameAppOptActivity.class);
				startActivity(intent);
			}
		});

		// Started after refreshAppList, so the markers may appear after the rows do; its own
		// onPostExecute redraws the list when the scan ends.
		initOptimizedPkgSet();
		return view;

	}

	void initOptimizedPkgSet() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (ApplicationInfo appInfo : NCleaner.pkgManager.getInstalledApplications(0)) {
					// The same filter as RefreshAppTask: skip system apps and this app, then keep
					// only packages with a shortcut for SystemUtils.APP_ACTION.
					if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
							&& !appInfo.packageName.equals(NCleaner.context.getPackageName())
							&& SystemUtils.isAppShortcutInstalled(NCleaner.context, appInfo.packageName, SystemUtils.APP_ACTION)) {
						optimizedPkgSet.add(appInfo.packageName);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				appAdapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.QUAD_THREAD_EXECUTOR);
	}

	/**
	 * Only when the package is really gone is its database row removed and its list entry dropped;
	 * if the uninstall was cancelled, nothing changes.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DELETE_APP) {
			String packageName = NCleaner.sharedPref.getString(NCleaner.DELETE_PACKAGE_NAME, "");
			boolean isPresent = PackageUtils.isInstalled(packageName);
			if (isPresent != true) {
				AppInfoDAO.getInstance().delPkg(packageName);
				notifyDeleted(packageName);
			}
		}
	}

	/**
	 * One list row's data. Label, launch count and last-launch time are fixed at construction,
	 * while size, memory and icon have setters. RefreshAppTask always passes a null icon; icons
	 * are fetched per row by the adapter.
	 */
	public class AppInfo {

		private String pkgName;
		private String label;
		private long appSize;
		private Drawable mainImage;

		private long memAvg;
		private int launchCnt;
		private long lastLaunchTime;

		AppInfo(String pkgName, String label, long appSize, long memAvg, int launchCnt, long lastLaunchTime,
				Drawable mainImage) {
			this.pkgName = pkgName;
			this.label = label;
			this.appSize = appSize;
			this.mainImage = mainImage;
			this.memAvg = memAvg;
			this.launchCnt = launchCnt;
			this.lastLaunchTime = lastLaunchTime;
		}

		public String getPkgName() {
			return pkgName;
		}

		public int getLaunchCnt() {
			return launchCnt;
		}

		public Drawable getMainImage() {
			return mainImage;
		}

		public void setMainImage(Drawable mainImage) {
			this.mainImage = mainImage;
		}

		public String getLabel() {
			return label;
		}

		public long getAppSize() {
			return appSize;
		}

		public void setAppSize(long appSize) {
			this.appSize = appSize;
		}

		public void setMemAvg(long memAvg) {
			this.memAvg = memAvg;
		}

		public long getMemAvg() {
			return memAvg;
		}

		public long getLastLaunchTime() {
			return lastLaunchTime;
		}
	}

	/**
	 * Draws appList rows with a view holder. Sizes and margins are applied only when a row view is
	 * first inflated, while text, icon, marker and font are set again on each bind.
	 */
	public class AppListAdapter extends BaseAdapter {

		ImageFetcher mImageFetcher;

		public AppListAdapter() {
			// Icons are requested at the app_icon_size dimension for both width and height,
			// matching the ImageView size set in getView.
			mImageFetcher = new ImageFetcher(NCleaner.context, SizeUtils.getAdjPxSize(R.dimen.app_icon_size),
											SizeUtils.getAdjPxSize(R.dimen.app_icon_size));
		}

		@Override public int getCount() {
			return appList.size();
		}

		@Override public Object getItem(int position) {
			return appList.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		public class AppViewHolder {
			RelativeLayout layout;
			TextView label;
			TextView measure;
			ImageView mainImg;
			ImageView optimizeMarker;
			ImageView moreBtn;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			if (convertView == null) {
				convertView = NCleaner.inflater.inflate(R.layout.lv_item_app_management, null);

				holder = new AppViewHolder();

				holder.layout = (RelativeLayout) convertView.findViewById(R.id.lv_item_app_management_layout);
				SizeUtils.setViewSize(holder.layout, SizeUtils.HEIGHT, R.dimen.app_item_height);

				holder.label = (TextView) convertView.findViewById(R.id.app_label);
				SizeUtils.setTextSize(holder.label, R.dimen.app_font_name);
				SizeUtils.setMarginsByResId(holder.label, 0, R.dimen.app_label_top_margin, 0, 0);

				holder.measure = (TextView) convertView.findViewById(R.id.app_measure);
				SizeUtils.setTextSize(holder.measure, R.dimen.app_font_app_size);
				SizeUtils.setMarginsByResId(holder.measure, 0, 0, 0, R.dimen.app_label_top_margin);

				holder.mainImg = (ImageView) convertView.findViewById(R.id.app_icon);
				SizeUtils.setViewSize(holder.mainImg, R.dimen.app_icon_size, R.dimen.app_icon_size);
				SizeUtils.setMarginsByResId(holder.mainImg, R.dimen.app_margin, 0, R.dimen.app_item_icon_right_margin, 0);
				holder.mainImg.setAdjustViewBounds(true);

				holder.optimizeMarker = (ImageView) convertView.findViewById(R.id.app_optimize_marker);
				SizeUtils.setViewSize(holder.optimizeMarker, R.dimen.game_small_icon_size, R.dimen.game_small_icon_size);
				SizeUtils.setMarginsByResId(holder.optimizeMarker, R.dimen.app_item_optimize_marker_left_margin,
										R.dimen.app_item_optimize_marker_top_margin, 0, 0);

				holder.moreBtn = (ImageView) convertView.findViewById(R.id.app_more);
				SizeUtils.setViewSize(holder.moreBtn, R.dimen.app_item_more, R.dimen.app_item_more);
				SizeUtils.setMarginsByResId(holder.moreBtn, 0, 0, R.dimen.app_margin, 0);


				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}

			AppInfo item = appList.get(position);

			// Line breaks in the label are replaced with spaces so that the name renders as a
			// single line of text.
			holder.label.setText(item.getLabel().replace("\n", " "));

			long tomorrow = TimeUtils.getRoundUpDayMillis(System.currentTimeMillis());
			// Whole days between the rounded time and the last launch, by integer division.
			// Example: if the gap is 30 hours (108,000,000 ms), it gives 1 and the row reads as
			// yesterday.
			int dayAgo = (int) (((tomorrow - item.getLastLaunchTime()) / 24 / 60 / 60 / 1000));

			String lastLaunchTime;
			// Apps never launched show the no-use text, with the day count only once it reaches
			// 14. Launched apps show today for 0, yesterday for 1, and otherwise the n-days-ago
			// text.
			if (item.getLaunchCnt() == 0) {
				if (dayAgo >= 14) {
					lastLaunchTime = String.format(NCleaner.res.getString(R.string.app_last_launch_no_use_long), dayAgo);
				} else {
					lastLaunchTime = NCleaner.res.getString(R.string.app_last_launch_no_use);
				}
			} else if (dayAgo == 0) {
				lastLaunchTime = NCleaner.res.getString(R.string.app_last_launch_today);
			} else if (dayAgo == 1) {
				lastLaunchTime = NCleaner.res.getString(R.string.app_last_launch_yesterday);
			} else {
				lastLaunchTime = String.format(NCleaner.res.getString(R.string.app_last_launch_nday_ago), dayAgo);
			}

			// Size, average memory and last-launch text are joined on one line with light-grey
			// separators and a grey last-launch part, rendered as HTML.
			holder.measure.setText(Html.fromHtml(String.format(
                            "%s %s <font color='#DEDEDE'>|</font> %s %s <font color='#DEDEDE'>|</font> <font color='#ACACAC'>%s</font>",
                            getString(R.string.app_size),
                            FileUtils.toReadableFileSize(item.getAppSize(), 0, true),
                            getString(R.string.app_mem),
                            FileUtils.toReadableFileSize(item.getMemAvg(), 0, true),
                            lastLaunchTime)
			), TextView.BufferType.SPANNABLE);

			mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON, item.getPkgName(), holder.mainImg);

			// Reset on every bind because recycled row views may carry a previous row's visible
			// marker.
			holder.optimizeMarker.setVisibility(View.INVISIBLE);
			if (optimizedPkgSet.contains(item.getPkgName()) == true) {
				holder.optimizeMarker.setVisibility(View.VISIBLE);

				// The first time a package's marker is drawn, a deadline one second ahead is
				// stored and the icon fades in over that second. A rebind after the deadline shows
				// it statically; a rebind before it restarts the fade and moves the deadline
				// forward.
				if (loadedOptimizeMarker.containsKey(item.getPkgName()) == true
						&& System.currentTimeMillis() > loadedOptimizeMarker.get(item.getPkgName())) {
					holder.optimizeMarker.setImageResource(R.drawable.icon_game_s);
				} else {
					loadedOptimizeMarker.put(item.getPkgName(), System.currentTimeMillis() + 1000);
					TransitionDrawable td = new TransitionDrawable(new Drawable []{
										 	new ColorDrawable(Color.TRANSPARENT),
										 	NCleaner.res.getDrawable(R.drawable.icon_game_s)});
					holder.optimizeMarker.setImageDrawable(td);
					td.startTransition(1000);
				}
			}

			setTextViewFontRecursive((ViewGroup) convertView, NCleaner.fontRobotoRegular);

			return convertView;
		}
	}

	/**
	 * Builds a new row list in the background. It skips system apps, this app, and, when the
	 * filter is on, apps whose memory value in column 5 is 0. Columns are read as 1 label, 6 size,
	 * 5 memory average, 3 launch count and 4 last launch. The new list becomes visible only in
	 * onPostExecute.
	 */
	class RefreshAppTask extends AsyncTask<Void, ArrayList<AppInfo>, Void> {

		List<ApplicationInfo> mAppInfoList;
		ArrayList<AppInfo> tempAppList;

		public RefreshAppTask(List<ApplicationInfo> appInfoList) {
			super();
			this.mAppInfoList = appInfoList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			tempAppList = new ArrayList<AppInfo>();

			for (ApplicationInfo appInfo : mAppInfoList) {

				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
					|| appInfo.packageName.equals(NCleaner.context.getPackageName())) {
					continue;
				}

				AppInfoDAO appInfoDAO = AppInfoDAO.getInstance();
				Cursor cursor = appInfoDAO.getAppInfoFromDB(appInfo.packageName);
				if (isBGFiltered) {
					if (cursor.getLong(5) == 0) {
						cursor.close();
						continue;
					}
				}

				// 아이콘은 여기서 안읽어야 함.
				AppInfo temp = new AppInfo(appInfo.packageName, cursor.getString(1),
										   cursor.getLong(6),
										   cursor.getLong(5),
										   cursor.getInt(3),
										   cursor.getLong(4),
										   null);
				cursor.close();
				tempAppList.add(temp);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			appList = tempAppList;

			Collections.sort(appList, comparator);
			appAdapter.notifyDataSetChanged();

			isBgAppFilterBtnEnabled = true;
		}
	}

	/**
	 * Never-launched apps come first. Launched apps follow in ascending rounded last-launch day,
	 * so the oldest use is first, and ties or pairs of never-launched apps are ordered by label.
	 * Example: if A was never launched and B was launched yesterday, A sorts first; if both were
	 * launched on the same rounded day, the one whose label compares lower comes first.
	 */
	public static class LastLaunchTimeComparator implements Comparator<AppInfo> {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			long left = TimeUtils.getRoundUpDayMillis(lhs.getLastLaunchTime());
			long right = TimeUtils.getRoundUpDayMillis(rhs.getLastLaunchTime());
			int result;

			if (lhs.getLaunchCnt() == 0 && rhs.getLaunchCnt() != 0) {
				result = -1;
			} else if (lhs.getLaunchCnt() != 0 && rhs.getLaunchCnt() == 0) {
				result = 1;
			} else if (lhs.getLaunchCnt() == 0 && rhs.getLaunchCnt() == 0) {
				result = lhs.getLabel().compareTo(rhs.getLabel());
			} else {
				if(left <= right) {
					if(left < right) {
						result = -1;
					} else {
						result = lhs.getLabel().compareTo(rhs.getLabel());
					}
				} else {
					result = 1;
				}
			}
			return result;
		}
	}

	/**
	 * Sorts by size in descending order; it returns 1 when lhs is smaller. Example: sizes of 10 MB
	 * and 50 MB put the 50 MB app first, while equal sizes return 0.
	 */
	static class AppSizeComparator implements Comparator<AppInfo> {

		@Override public int compare(AppInfo lhs, AppInfo rhs) {
			if (lhs.getAppSize() == rhs.getAppSize()) {
				return 0;
			}
			return lhs.getAppSize() < rhs.getAppSize() ? 1 : -1;
		}
	}

	/**
	 * Sorts by average memory in descending order, using the same scheme as AppSizeComparator;
	 * equal values return 0.
	 */
	static class MemAvgComparator implements Comparator<AppInfo> {

		@Override public int compare(AppInfo lhs, AppInfo rhs) {
			if (lhs.getMemAvg() == rhs.getMemAvg()) {
				return 0;
			}
			return lhs.getMemAvg() < rhs.getMemAvg() ? 1 : -1;
		}
	}

}
