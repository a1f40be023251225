/*
 * Shows the user's installed games as draggable grid tiles, followed by recommended games, on the
 * game folder page. onCreateView collects games from the category table that are still installed
 * and orders them against the saved apporder file. It then rewrites that file and adds one tile
 * per entry, ending with a placeholder more tile. A background thread loads the recommendation
 * list, drops games already shown and posts back to the main thread. There the placeholder is
 * swapped for up to eight recommendation tiles and a final more tile. orderedPkgList is kept in
 * the same order as the grid's children, so adds, removals and drags update both.
 */
package com.naver.android.ncleaner.ui.optimize;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.AppCategoryDAO;
import com.naver.android.ncleaner.ui.NCleanerFragment;
import com.naver.android.ncleaner.ui.SplashActivity;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.naver.android.ncleaner.util.ui.DraggableGridView;
import com.naver.android.ncleaner.util.ui.PageIndicatorView;
import com.nhn.android.navernotice.NClickSend;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class GameFolderMyGameFragment extends NCleanerFragment {
	/**
	 * Marks tile tags that are not package names. The click and tile-building code strip this
	 * prefix and test the rest for _more_exists, _more_no or _recommN.
	 */
	private final String nonPkgPrefix = "NON_PKG";
	/**
	 * Upper bound on recommendation tiles: a list of 12 games yields 8 tiles plus the more tile.
	 */
	private final int RECOMM_MAX_NUM = 8;
	private DraggableGridView draggableGridView;
	/**
	 * Tag of each grid tile in display order, both real package names and NON_PKG tokens; this is
	 * also what gets written to apporder.
	 */
	private ArrayList<String> orderedPkgList = new ArrayList<String>();
	/**
	 * Set by the background thread before it posts to the main thread; NON_PKG_recommN tags index
	 * into this list.
	 */
	private ArrayList<RecommendApp.GameData> recommendList;

	/**
	 * Assigned in onCreateView; each newly created view replaces the previous reference.
	 */
	public static TextView titleTextView;
	public static PageIndicatorView pageIndicatorView;
	
	ImageFetcher mImageFetcher = new ImageFetcher(NCleaner.context, SizeUtils.getAdjPxSize(R.dimen.game_folder_icon), SizeUtils.getAdjPxSize(R.dimen.game_folder_icon));
	
	Handler mHandler;
	/**
	 * Set in onDestroy and checked by the posted runnable, so no tiles are added to a grid whose
	 * fragment is gone.
	 */
	boolean bThreadQuit;
	
	public GameFolderMyGameFragment() {		
		super();
		// Bound to the looper of the thread that constructs the fragment, so the recommendation
		// thread's posted work runs there and may touch views.
		mHandler = new Handler();
	}  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		
	}
	
	@Override  
	@SuppressLint("NewApi")
	public void onResume() {
		// Low-profile mode dims the system bars; the flag exists only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			View decorView = getActivity().getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			decorView.setSystemUiVisibility(uiOptions);
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		bThreadQuit = true;
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.activity_game_folder, container, false);
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction()) {
					
				// A tap released in the top-left corner opens the splash screen: on a 1080x1920
				// screen that means x under 486 and y under 153.6. A release anywhere else on the
				// background closes the folder activity.
				case MotionEvent.ACTION_UP:
					if(event.getX()<0.45*SizeUtils.getDeviceWidth(getActivity()) && event.getY()<0.08*SizeUtils.getDeviceHeight(getActivity())){
						Intent i = new Intent(GameFolderViewPager.mGameFolderViewPager, SplashActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						GameFolderViewPager.mGameFolderViewPager.startActivity(i);
					}else
					{
						GameFolderViewPager.mGameFolderViewPager.finish();
						
					}
					
					break;
				}
				// Consuming every event, including ACTION_DOWN, is what lets this listener receive
				// the later ACTION_UP.
				return true;
			}
		});
		
		
		RelativeLayout gamefolder=(RelativeLayout)v.findViewById(R.id.gamefolder_layout);
		
		SizeUtils.setMarginsByResId(gamefolder, 0, R.dimen.game_folder_top_margin, 0, 0);
		
		ImageView cleaner_icon=(ImageView)v.findViewById(R.id.cleaner_icon);
	
		SizeUtils.setViewSize(cleaner_icon, R.dimen.game_folder_cleaner_icon_size, R.dimen.game_folder_cleaner_icon_size);
		SizeUtils.setMarginsByResId(cleaner_icon, R.dimen.game_folder_cleaner_icon_left_margin,0,R.dimen.game_folder_cleaner_icon_right_margin, 0);
		
		TextView cleaner_name=(TextView)v.findViewById(R.id.cleaner_name);
		SizeUtils.setTextSize(cleaner_name, R.dimen.game_folder_cleaner_name_font);
		ImageView closeBtn=(ImageView)v.findViewById(R.id.closeBtn);
		
		SizeUtils.setViewSize(closeBtn, R.dimen.game_folder_close_btn, R.dimen.game_folder_close_btn);
		SizeUtils.setMarginsByResId(closeBtn, 0, 0, R.dimen.game_folder_cleaner_icon_left_margin, 0);
		
		draggableGridView = (DraggableGridView) v.findViewById(R.id.game_folder_gridview);
		
		SizeUtils.setViewSize(draggableGridView, SizeUtils.HEIGHT, R.dimen.game_folder_temp_size);
		SizeUtils.setMarginsByResId(draggableGridView, 0, R.dimen.game_folder_gv_top_margin, 0, 0);
		titleTextView = (TextView) v.findViewById(R.id.game_folder_title);
		SizeUtils.setTextSize(titleTextView, R.dimen.game_folder_title_font);
		 
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1); 
		alphaAnimation.setDuration(1000);
		titleTextView.startAnimation(alphaAnimation); 
		
		final ImageView linkImageView = (ImageView) v.findViewById(R.id.cleaner_optimization_link);
		ViewGroup.LayoutParams linkParams = linkImageView.getLayoutParams();
		// Width is 5.3 times the button height; a 60px height gives 318px.
		linkParams.width = (int)(SizeUtils.getAdjPxSize(R.dimen.game_folder_link_btn_height)*5.3);
		
		SizeUtils.setViewSize(linkImageView, SizeUtils.HEIGHT, R.dimen.game_folder_link_btn_height);
		SizeUtils.setMarginsByResId(linkImageView, 0, 0, 0, R.dimen.game_folder_link_btn_bottom_margin);
		
		linkImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override 
			public boolean onTouch(View arg0, MotionEvent event) {
				int action=event.getAction();	
				if(action==MotionEvent.ACTION_DOWN){
					// Keeps the pager from treating the press as a swipe until the finger lifts.
					// Returning false lets the click listener still fire.
					linkImageView.getParent().requestDisallowInterceptTouchEvent(true);
				}else if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL  ){
					linkImageView.getParent().requestDisallowInterceptTouchEvent(false);
				}				
				return false;
			}
		}); 
			  
		linkImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent;
				
				intent = new Intent(NCleaner.context, GameAppOptActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		
		// 사용자가 설치한 게임 앱 리스트 구하기
		ArrayList<String> gamePkgListInDb = new ArrayList<String>();
		Map<String, String> categoryList = AppCategoryDAO.getInstance().getCategoryList();
		Iterator<Map.Entry<String, String>> iter = categoryList.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			// Keeps only entries whose category counts as a game and whose package is installed.
			if(PackageUtils.isGame(entry.getValue())){
				if(PackageUtils.findApplicationInfo(entry.getKey()) != null){
					gamePkgListInDb.add(entry.getKey()); // 설치되지 않은 게임도 있을 수 있기에 체크함
				}
			}
		}
		
		// 보여볼 순서 구하기
		ArrayList<String> gamePkgListInFile = new ArrayList<String>();
		
		File file = new File(NCleaner.context.getFilesDir().getAbsolutePath() + "/apporder");
		if(file.exists()){
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line = null;
				while((line = br.readLine()) != null){
					gamePkgListInFile.add(line);
				}
				br.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {				
			}
		}
		
		// New games (installed but absent from the file) come first, reversed when the file had
		// entries. Saved games follow in saved order, if still installed. Example: installed
		// [A,B,C,D] and file [C,A,NON_PKG_more_no] give new [B,D], reversed to [D,B], then [C,A],
		// so [D,B,C,A].
		orderedPkgList.addAll(gamePkgListInDb);
		orderedPkgList.removeAll(gamePkgListInFile);
		if(!gamePkgListInFile.isEmpty()) Collections.reverse(orderedPkgList);
		
		ArrayList<String> intersectionSet = new ArrayList<String>();
		intersectionSet.addAll(gamePkgListInFile);
		intersectionSet.retainAll(gamePkgListInDb);
		orderedPkgList.addAll(intersectionSet);
		// With no installed games, the title switches to the recommendation heading.
		if(orderedPkgList.isEmpty()) titleTextView.setText(R.string.game_recommend_title); 
		// Placeholder more tile, appended last so the recommendation callback can remove it by
		// index.
		orderedPkgList.add(nonPkgPrefix + "_more_no");		
		
		// apporder 파일 갱신
		writeAppOrder(file);
		
		// 보여볼 순서대로 gv에 추가
		for(String pkgName : orderedPkgList){
			addGridView(pkgName);
		}
		
		pageIndicatorView = (PageIndicatorView) v.findViewById(R.id.page_indicator);
		// The page count is taken after only the installed tiles are added; tiles added later by
		// the callback are not counted here.
		pageIndicatorView.setPageNum(draggableGridView.getPageCnt());
		
		bThreadQuit = false;
		
		// 추천게임 쓰레드 
		RecommendApp.getInstance().init();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				RecommendApp mRecommendApp = RecommendApp.getInstance();
				
				// The server list is parsed only when no local copy parses or the server version
				// is newer than the local one.
				int serverVersion = mRecommendApp.getServerVersion(); 
				boolean localAvailable = mRecommendApp.xmlLocalParsing();
				
				if(localAvailable) {
					if(serverVersion > mRecommendApp.getLocalVersion()){
						mRecommendApp.xmlServerParsing(); 
					}
				}else
					mRecommendApp.xmlServerParsing();
				
				// Parsing may still be running after the call returns, so the thread polls every
				// 200 ms until it ends.
				while(RecommendApp.getInstance().isParsing()){
					try {
						 Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
				 
				// 추천 리스트에서 이미 설치된 게임 삭제
				ArrayList<RecommendApp.GameData> tempRecommendList = new ArrayList<RecommendApp.GameData>(RecommendApp.getInstance().getGameList());
				// Games already in the grid are removed from the recommendation list so they are
				// not recommended again.
				for (RecommendApp.GameData recommGameData : tempRecommendList) {
					if (orderedPkgList.contains(recommGameData.getPkgNm())) {
						RecommendApp.getInstance().removeUserGame(recommGameData.getPkgNm());
					}
				}
				
				recommendList = RecommendApp.getInstance().getGameList();
				
				
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ArrayList<String> recommendedGameList = new ArrayList<String>();
						// For 3 recommendations this builds NON_PKG_recomm0 to NON_PKG_recomm2
						// plus NON_PKG_more_exists. For none, it builds only NON_PKG_more_no.
						int recommSize = Math.min(recommendList.size(), RECOMM_MAX_NUM);
						for (int i = 0; i < recommSize; i++) {
							recommendedGameList.add(nonPkgPrefix + "_recomm" + i);
						}
						if (recommendList.isEmpty()) {
							recommendedGameList.add(nonPkgPrefix + "_more_no");
						} else {
							recommendedGameList.add(nonPkgPrefix + "_more_exists");
						}
						
						if(!bThreadQuit){
							// Removes the last entry, the placeholder added in onCreateView, from
							// both the grid and the list before appending the new tiles.
							int removeIndex =orderedPkgList.size() - 1; 
							draggableGridView.removeViewAt(removeIndex);
							orderedPkgList.remove(removeIndex);
							for(String pkgName : recommendedGameList){
								// Checked per tile, so destruction partway through stops further
								// additions; the list is extended only for tiles actually added.
								if(!bThreadQuit)
									addGridView(pkgName);
								else
									return;
								orderedPkgList.add(pkgName);
							}
						}						
					}
				});
			}
		}).start();
				
		draggableGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag set in addGridView selects the action. The more tile with
				// recommendations opens the full list, and the more tile without them shows a
				// message dialog. A recommendation opens its store page, and any other tag is
				// launched as an installed app.
				String pkgName = (String)view.getTag();
				if(pkgName.substring(nonPkgPrefix.length()).startsWith("_more_exists")){
					NClickSend.send("hmf.more");
					Intent intent = new Intent(NCleaner.context, GameRecommendActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else if(pkgName.substring(nonPkgPrefix.length()).startsWith("_more_no")){
					NClickSend.send("hmf.more");
					GameDialog dialog = new GameDialog(getActivity());
					dialog.setNotView(true);
					dialog.setCategory(GameDialog.CATEGORY.OTHER);
					dialog.setText(NCleaner.res.getString(R.string.game_recomm_empty_dialog_msg));
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.show();
				}else if(pkgName.substring(nonPkgPrefix.length()).startsWith("_recomm")){
					NClickSend.send("hmf.down");
					// The number after NON_PKG_recomm is the index into recommendList;
					// NON_PKG_recomm2 reads entry 2.
					int order = Integer.parseInt(pkgName.substring((nonPkgPrefix + "_recomm").length()));
					RecommendApp.GameData recommGameData = recommendList.get(order);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse("market://details?id=" + recommGameData.getPkgNm());
					intent.setData(uri);
					startActivity(intent);
				}else{ // app 실행
					NClickSend.send("hmf.scmak");
					ShortcutActivity.startApp(getActivity(), pkgName, true);
				}
			}
		});
		
		// A dragged tile moves its entry too, and the new order is saved for the next opening.
		draggableGridView.setOnRearrangeListener(new OnRearrangeListener() {
			@Override
			public void onRearrange(int oldIndex, int newIndex) {
				// Moves the entry from oldIndex to newIndex: [A,B,C] with 0 to 2 becomes [B,C,A].
				orderedPkgList.add(newIndex, orderedPkgList.remove(oldIndex));
				writeAppOrder(file);
			}
		});
		
		return v;
	}
	
	/**
	 * Overwrites the file with orderedPkgList, one tag per line; I/O errors are ignored.
	 */
	private void writeAppOrder(File file){
		try {
			// The saved order includes the NON_PKG tiles. They are filtered out again on the next
			// read.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			for(String pkgName : orderedPkgList){
				bw.write(pkgName);
				bw.newLine();
			}
			bw.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Builds one tile for the tag and appends it to the grid. The tag is stored on the view so the
	 * click listener can read it.
	 */
	private void addGridView(String pkgName){
		View item = NCleaner.inflater.inflate(R.layout.gv_item_game_folder , null);
		item.setTag(pkgName);
		final ImageView image = (ImageView) item.findViewById(R.id.gridImage);
		SizeUtils.setViewSize(image, R.dimen.game_folder_icon, R.dimen.game_folder_icon);
		SizeUtils.setMarginsByResId(image, 0, 0, 0, R.dimen.game_folder_icon_v_margin);
		TextView text = (TextView)item.findViewById(R.id.gridText);
		text.setTextColor(Color.WHITE);
		SizeUtils.setViewSize(text, SizeUtils.WIDTH, R.dimen.game_folder_icon);
		SizeUtils.setTextSize(text, R.dimen.game_folder_app_name_font);
		SizeUtils.setMarginsByResId(text, 0, 0, 0, 0);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1); 
		alphaAnimation.setDuration(1000);
		text.startAnimation(alphaAnimation); 
		 
		try {
			// Recommendation tiles take their name and icon from recommendList, which must already
			// be set. The more tiles use a fixed icon and label, and other tags are read from the
			// package manager.
			if (pkgName.substring(nonPkgPrefix.length()).startsWith("_recomm")) { // 추천 어플
				int order = Integer.parseInt(pkgName.substring((nonPkgPrefix + "_recomm").length()));
				RecommendApp.GameData recommGameData = recommendList.get(order);
				RecommendApp.getInstance().loadImage("LIST", recommGameData.getIconNum()+"", image);
				
				// Names are cut with an ellipsis to the icon width so labels fit under the tile.
				String elipsizeText = TextUtils.ellipsize(recommGameData.getAppNm(), text.getPaint(), SizeUtils.getAdjPxSize(R.dimen.game_folder_icon), TextUtils.TruncateAt.END).toString();				
				text.setText(elipsizeText);

			} else if(pkgName.substring(nonPkgPrefix.length()).startsWith("_more")){ // 전체 추천 게임 보기 어플				
				Drawable moreIcon = NCleaner.res.getDrawable(R.drawable.btn_grid_more_selector);
				image.setImageDrawable(moreIcon);
				text.setText(getString(R.string.game_folder_page_indicator_recomm_game));
			} else{ // 사용자 설치 어플
				// If the package is missing, NameNotFoundException skips the icon and label, but
				// the tile is still added.
				PackageInfo pkgInfo = NCleaner.pkgManager.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
				mImageFetcher.loadImage(ImageFetcher.TYPE_PKG_ICON, pkgName, image);
				String appName = (String)pkgInfo.applicationInfo.loadLabel(NCleaner.pkgManager);								
				String elipsizeText = TextUtils.ellipsize(appName, text.getPaint(), SizeUtils.getAdjPxSize(R.dimen.game_folder_icon), TextUtils.TruncateAt.END).toString();				
				text.setText(elipsizeText);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Applies the regular font to every text view in the tile.
		setTextViewFontRecursive((ViewGroup) item, NCleaner.fontRobotoRegular);
		
		draggableGridView.addView(item);
	}		
}
