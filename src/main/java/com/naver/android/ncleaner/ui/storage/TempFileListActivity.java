/*
 * Shows one group of CapacityFragment.groupList (the temp-file list or the other list, chosen by
 * the groupPosition extra) as a checkable list and deletes the checked entries' folders. The
 * activity, its AppFileListAdapter and CapacityFragment share the same static group, so check
 * state and sizes changed here are what CapacityFragment sees on return. Checks from the
 * select-all box and from rows both end in calCapacity, which redraws the sizes and slides the
 * delete bar in or out. Deletion runs on a worker thread that posts each row removal back through
 * mHandler, and bThreading and bThreadingQuit let the back and close paths wait for it to stop.
 */
package com.naver.android.ncleaner.ui.storage;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CheckListener;
import com.naver.android.ncleaner.data.Child;
import com.naver.android.ncleaner.data.Group;
import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.ui.optimize.HelpDialog;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.StringCrypto;
import com.nhn.android.navernotice.NClickSend;

import java.io.File;
import java.util.List;

public class TempFileListActivity extends NCleanerActivity {
	
	ListView appListView;
	LinearLayout content; 
	TextView selectCapacityTextView;
	TextView allCapacityTextView;
	AppFileListAdapter adapter;
	List<Child> appChild;
	CheckBox chBox;
	/**
	 * Index into CapacityFragment.groupList; comparing it with CapacityFragment.TEMP_FILE_LIST
	 * picks titles, texts, event codes and whether the folder lookup key is encrypted.
	 */
	int mPosition;
	int mainTitleRes;
	LinearLayout bottomLayout;
	Button btnDelete;
	/**
	 * Mirror of the select-all box, kept equal to the group's checked flag.
	 */
	boolean bAllCheck;
	Handler mHandler = new Handler();
	/**
	 * True from an accepted delete click until the worker thread ends; it is read and written on
	 * both threads, hence volatile.
	 */
	volatile boolean bThreading;
	/**
	 * Set by backActivity to ask the worker thread to stop between entries.
	 */
	volatile boolean bThreadingQuit;
	
	@Override
	public void onBackPressed() {	
		backActivity();
	}
	

	/**
	 * Asks the delete thread to stop, then polls every 100 ms on the calling thread until it
	 * clears bThreading, so finish() never runs while a folder is still being emptied.
	 */
	private void backActivity() {
		bThreadingQuit = true;
		while(bThreading) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {}
		}
		
		// The result intent carries no extras; only RESULT_OK is returned.
		setResult(RESULT_OK, new Intent());
		if(mPosition == CapacityFragment.TEMP_FILE_LIST) {
			NClickSend.send("snt.close");
		} else {
			NClickSend.send("ser.close");
		}
		finish();
	}
	
	// 용량 표시 갱신, bCreate가 true면 애니메이션 없이 하단 레이아웃 표시 여부만 설정
	private void calCapacity(boolean bCreate){
		// Both sizes are read from the shared group, so they already include checks made through
		// the adapter.
		long allCapacity = CapacityFragment.groupList.get(mPosition).getCapacity();
		long selectCapacity = CapacityFragment.groupList.get(mPosition).getSelectCapacity();
		
		selectCapacityTextView.setText(FileUtils.getFileSizeStringWithUnit(selectCapacity));
		allCapacityTextView.setText("(" + FileUtils.getFileSizeStringWithUnit(allCapacity) + ")");
		
		// The total is shown only when it differs from the selection: with 4 of 10 MB selected
		// both texts show, with 10 of 10 MB the bracketed total is hidden.
		if(allCapacity == selectCapacity){
			allCapacityTextView.setVisibility(View.GONE);
		} else {
			allCapacityTextView.setVisibility(View.VISIBLE);
		}		
		
		if(bCreate){
			if(selectCapacity > 0) {
				bottomLayout.setVisibility(View.VISIBLE);
			} else {
				bottomLayout.setVisibility(View.INVISIBLE);
			}	
		} else {
			if(selectCapacity > 0) {
				// Slides the bar up from one own height below its place; it is started only when
				// the bar is invisible, so later checks while it is shown do not replay it.
				Animation anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 1, 
						Animation.RELATIVE_TO_SELF, 0);
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// Made visible when the slide starts so the bar is drawn while it moves
						// in.
						bottomLayout.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				if(bottomLayout.getVisibility() == View.INVISIBLE) {
					bottomLayout.startAnimation(anim);
				}
			} else {
				// Slides the bar down by its own height; it runs only if the bar is visible, and
				// the bar is hidden in onAnimationEnd so it stays drawn while it moves out.
				Animation anim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 0, 
						Animation.RELATIVE_TO_SELF, 1);
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						bottomLayout.setVisibility(View.INVISIBLE);
					}
				});
				if(bottomLayout.getVisibility() == View.VISIBLE) {
					bottomLayout.startAnimation(anim);
				}
			}		
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage_temp_file);
		
		// Without the shared list there is no group to show, so the activity closes at once.
		if(CapacityFragment.groupList == null) {
			finish();
		} else {

			
			bThreadingQuit = false;
			bThreading = false;
			// A missing extra falls back to group 0.
			mPosition = getIntent().getIntExtra("groupPosition", 0);
			if(mPosition == CapacityFragment.TEMP_FILE_LIST) {
				mainTitleRes = R.string.capacity_list_temp;
			} else {
				mainTitleRes = R.string.capacity_list_delete;
			}
			
			//액션바 설정
			super.setActionBar(-1, mainTitleRes, R.drawable.group_list_info_btn);
			ImageButton closeBtn = (ImageButton)findViewById(R.id.closeBtn);
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			
					backActivity();
				}
			});
			
			setActionBarRightBtnOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 각 카탤고리별 설명표기 
					HelpDialog dialog = new HelpDialog(TempFileListActivity.this);
					dialog.addTitle(getString(mainTitleRes));
					if(mPosition == CapacityFragment.TEMP_FILE_LIST) {
						NClickSend.send("snt.info");
						dialog.addSubText(getString(R.string.capacity_list_temp_msg));
					} else {
						NClickSend.send("ser.info");
						dialog.addSubText(getString(R.string.capacity_list_delete_msg));
					}
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;         
					dialog.show();
				}
			});	
		
			// 모두선택 textview text size
			TextView allSelectTextView = (TextView)findViewById(R.id.text_all_select);
			SizeUtils.setTextSize(allSelectTextView, R.dimen.capacity_large_capacity_text_size);
			// 용량계산 textview text size
			selectCapacityTextView = (TextView)findViewById(R.id.text_select_capacity);
			allCapacityTextView = (TextView)findViewById(R.id.text_all_capacity);
			SizeUtils.setMarginsByResId(allCapacityTextView, R.dimen.capacity_left_diff, 0, 0, 0);
			SizeUtils.setTextSize(selectCapacityTextView, R.dimen.capacity_large_capacity_text_size);
			SizeUtils.setTextSize(allCapacityTextView, R.dimen.capacity_large_capacity_text_size);
			// 모두 선택 checkbox
			chBox = (CheckBox)findViewById(R.id.app_check_box);
			SizeUtils.setViewSize(chBox, R.dimen.btn_capacity_width_checkbox2, R.dimen.btn_capacity_width_checkbox2);
			
			bAllCheck = CapacityFragment.groupList.get(mPosition).getChecked();
			chBox.setChecked(bAllCheck);
			chBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click has already toggled the box; bAllCheck is flipped to match, stored
					// in the group and passed to adapter.setChecked before the sizes are
					// recomputed.
					bAllCheck = !bAllCheck;
					if(mPosition == CapacityFragment.TEMP_FILE_LIST) {
						if(bAllCheck) {
							NClickSend.send("snt.chklist");
						} else {
							NClickSend.send("snt.unchklist");
						}
					} else {
						if(bAllCheck) {
							NClickSend.send("ser.chklist");
						} else {
							NClickSend.send("ser.unchklist");
						}
					}
					
					CapacityFragment.groupList.get(mPosition).setChecked(bAllCheck);
					adapter.setChecked(bAllCheck);
					calCapacity(false);
				}
			});
			
			content = (LinearLayout) findViewById(R.id.content);
			int padding = SizeUtils.getAdjPxSize(R.dimen.btn_capacity_checkbox_margin);
			content.setPadding(padding, 0, 0, 0);
			SizeUtils.setViewSize(content, SizeUtils.HEIGHT, R.dimen.temp_file_list_top_layout_height);
		
			appListView = (ListView)findViewById(R.id.app_list_view);
			appChild = CapacityFragment.groupList.get(mPosition).getChildren();
			adapter = new AppFileListAdapter(this, appChild, mPosition);
			adapter.setOnCheckBoxListener(new CheckListener() {	
				@Override
				public void onCheck(boolean bCheck) {
					// A row check sets select-all only when every child is checked, e.g. 3 of 3;
					// at 2 of 3 bAllCheck keeps its current value. Any uncheck clears it.
					if(bCheck) {
						int size = appChild.size();
						int count = 0;
						for(int i = 0; i < size; i++) {
							Child tempChild = appChild.get(i);
							if(tempChild.getChecked()) {
								count++;
							}
						}
						if(count == size) {
							bAllCheck = true;
						}
					} else {
						bAllCheck = false;
					}
					chBox.setChecked(bAllCheck);
					CapacityFragment.groupList.get(mPosition).setChecked(bAllCheck);
					calCapacity(false);
				}		
			
				
				@Override
				public boolean onTouch() {	
					// Returns true while the delete thread is running.
					return bThreading;
				}
			});
			appListView.setAdapter(adapter);

			bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
			SizeUtils.setViewSize(bottomLayout, SizeUtils.HEIGHT, R.dimen.bottom_layout_height);
			
			btnDelete = (Button) findViewById(R.id.btn_delete);
			SizeUtils.setTextSize(btnDelete, R.dimen.round_btn_text_size);
			SizeUtils.setViewSize(btnDelete, R.dimen.round_btn_width, R.dimen.round_btn_height);
			GradientDrawable btnDeleteBackground = (GradientDrawable)btnDelete.getBackground();
			btnDeleteBackground.setCornerRadius(SizeUtils.getAdjPxSize(R.dimen.round_btn_corner));
			if(mPosition == CapacityFragment.TEMP_FILE_LIST){
				btnDelete.setText(getString(R.string.capacity_temp_file_delete));
			} else {
				btnDelete.setText(getString(R.string.capacity_large_file_delete));
			}

			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click while bThreading is set starts no new thread. It is set here, before
					// the thread runs, so a quick second click is refused too.
					if(!bThreading) {
						bThreading = true;
						Thread deleteThread = new Thread(
								new Runnable() {
									
									@Override
									public void run() {
										// A back press between the click and the thread start ends
										// the run before anything is deleted.
										if (bThreadingQuit) {
											bThreading = false;
											return;
										}
										
										mHandler.post(new Runnable() {
											
											@Override
											public void run() {
												// UI changes are posted through mHandler because
												// this code runs off the UI thread; the select-all
												// box stays locked until the final runnable.
												chBox.setClickable(false);
											}
										});
									
										NCPKGSQLiteDAO datasource = NCPKGSQLiteDAO.getInstance();
										final Group cacheGroup = CapacityFragment.groupList.get(mPosition);
										
										// size follows the live child count; both it and i are
										// decremented after each removal.
										int size = cacheGroup.getChildrenCount();
										final Animation anim = AnimationUtils.loadAnimation(TempFileListActivity.this, android.R.anim.slide_out_right);
										anim.setDuration(200);
										for(int i = 0; i < size; i++) {
											Child child = cacheGroup.getChildItem(i);
											if(child.getChecked()) {
												String path = child.getPath();	
												List<String> pathList;
												// For the temp list the child path is passed through
												// StringCrypto.encrypt before the lookup; otherwise
												// it is passed as is.
												if(mPosition == CapacityFragment.TEMP_FILE_LIST){
													pathList = datasource.getCacheFolder(StringCrypto.encrypt(path));
												} else {
													pathList = datasource.getCacheFolder(path);
												}
		
												// Each stored path goes through StringCrypto.decrypt
												// and gets CapacityFragment.EXTERNAL_ROOT prepended;
												// only existing directories have their contents
												// removed by FileUtils.delSubFiles.
												for (String s : pathList) {
													s = StringCrypto.decrypt(s);
													s = CapacityFragment.EXTERNAL_ROOT + s;
													File dir = new File(s);
													if (dir != null && dir.isDirectory()) {
														FileUtils.delSubFiles(dir);
													} 
												}								
												// A final copy for the posted runnables, since i
												// itself keeps changing.
												final int tempI = i;
												mHandler.post(new Runnable() {
													
													@Override
													public void run() {
														// getChildAt counts from the first visible row, so
														// index 7 with row 5 first maps to child 2; rows off
														// screen are removed without animation.
														int firstPosition = appListView.getFirstVisiblePosition();
														int lastPosition = appListView.getLastVisiblePosition();
														int diff = tempI - firstPosition;
														if (diff < 0 || diff > lastPosition - firstPosition)
														{
															return;
														}
														View tempView = appListView.getChildAt(tempI - firstPosition);
														if(tempView != null) {
															tempView.startAnimation(anim); 
														};														
													}
												});
												// Removal waits the 200 ms of the slide, so the row
												// leaves the list only after it has moved out;
												// calCapacity then updates the sizes and may hide
												// the bar.
												mHandler.postDelayed(new Runnable() {
													
													@Override
													public void run() {
														cacheGroup.removeChildItem(tempI);				
														
														adapter.notifyDataSetChanged();	
														calCapacity(false);
													}
												}, anim.getDuration());
												
												// The 300 ms pause outlasts the 200 ms delayed
												// removal and spaces the row animations. A busy UI
												// thread may run the removal later, so the next
												// index is used only once the group has shrunk.
												try {
													Thread.sleep(300L);
													while (cacheGroup.getChildrenCount() >= size && !bThreadingQuit) {
														Thread.sleep(100L);
													}
												} catch (InterruptedException e) {
												}
												
												// A stop request leaves the remaining checked
												// children in the list.
												if(bThreadingQuit) {
													bThreading = false;
													return;
												}
												
												// Removing child i shifts the next child into slot
												// i, so the same index is checked again. Example: [A
												// checked, B, C checked] removes A at i 0, finds B
												// at slot 0, then removes C at i 1.
												i--;									
												size--;
											}
										}		
										
										// bThreading is cleared here, not in the runnable, so a
										// back press waiting on the UI thread is not left waiting
										// for it. Posted after all the queued removals, the
										// runnable clears select-all and re-enables the box.
										bThreading = false;
										mHandler.post(new Runnable() {
																						
											@Override
											public void run() {
												bAllCheck = false;
												CapacityFragment.groupList.get(mPosition).setChecked(bAllCheck);
												chBox.setChecked(bAllCheck);
												chBox.setClickable(true);
											}
										});
									}							
								});
		
						// Event codes are sent only for clicks that started a thread.
						deleteThread.start();	
						if(mPosition == CapacityFragment.TEMP_FILE_LIST) {
							NClickSend.send("snt.delist");
						} else {
							NClickSend.send("ser.delist");
						}
					}
				}
	
			});
		
		
			// First layout: sets the bar's visibility without animation.
			calCapacity(true);
		}
	}

}
