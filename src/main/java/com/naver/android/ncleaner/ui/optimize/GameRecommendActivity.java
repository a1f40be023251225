package com.naver.android.ncleaner.ui.optimize;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.image.ImageFetcher;
import com.nhn.android.navernotice.NClickSend;

import java.util.ArrayList;

public class GameRecommendActivity extends NCleanerActivity {
	Activity act = this;
	GridView gridView;
	LinearLayout layout; 
	TextView text;
	ProgressDialog mDialog = null;
	ArrayList<String> priorityList;
	ArrayList<String> shortcutList ;
	ListView appListView;
	AppListAdapter listViewAdapter;
	private ArrayList<RecommendApp.GameData> appPkgList;
	
	/**
	 * Shared exit path for the hardware back key and the close button, so both report
	 * "gsu.reclose" before the activity finishes.
	 */
	private void backActivity()
	{
		NClickSend.send("gsu.reclose");
		
		finish();
	}
	
	@Override
	public void onBackPressed() {
		backActivity();
	}
	
	int touchStartY = 0;
	int offsetStartY = 0;
	int gameViewHeight;
	Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_recommend);

		super.setActionBar(R.drawable.setting_back_btn, R.string.game_recommend_title, -1);
		
		ImageButton closeBtn = (ImageButton)findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	backActivity();
            }
		});
        
        // Assigned before the adapter is attached, because getCount, getItem and getView all read
        // this field.
        appPkgList = RecommendApp.getInstance().getGameList();
        appListView = (ListView) findViewById(R.id.appListView);
        listViewAdapter = new AppListAdapter();
        appListView.setAdapter(listViewAdapter);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 	       public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
 	    	   
 	    	  NClickSend.send("gsu.redown");
 	    	  // The click position indexes appPkgList directly, since rows are built in list order
 	    	  // and getItemId returns the position itself.
 	    	  String pkgName = appPkgList.get(position).getPkgNm();
 	    	  Intent intent = new Intent(Intent.ACTION_VIEW);
	    	  Uri uri = Uri.parse("market://details?id=" + pkgName);
	    	  intent.setData(uri);
				startActivity(intent);
              
 	       }
        });
	}

	
	/**
	 * Adapter backed directly by the activity's appPkgList; rows are recycled by storing a
	 * ViewHolder as each inflated view's tag.
	 */
	public class AppListAdapter extends BaseAdapter {
		
		ImageFetcher mImageFetcher;
		/**
		 * Obtained from the outer activity when the adapter is constructed.
		 */
		LayoutInflater mInflater =  (LayoutInflater)act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		/**
		 * Caches the row's child views so that lookups and sizing run only once per inflated row,
		 * not on every bind.
		 */
		public class ViewHolder { 
            ImageView appImg; 
            TextView appText; 
            ImageButton downBtn; 
        } 
        public int getCount() {
            return appPkgList.size();
        }
        public Object getItem(int position) {
            return appPkgList.get(position);
        }
        public long getItemId(int position) {
            return position;
        }

        
 		public View getView(int position, View convertView, ViewGroup parent) {

            final AppListAdapter.ViewHolder holder;
            final String pkgName = appPkgList.get(position).getPkgNm();
            final String label = appPkgList.get(position).getAppNm();
            // Sizes, margins and scale types are applied only on fresh inflation and stay on
            // recycled views, so per-row data must be set after this branch.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_item_recommend_game, null);
                holder = new AppListAdapter.ViewHolder();
                holder.appImg = (ImageView)convertView.findViewById(R.id.appImage);
                SizeUtils.setViewSize(holder.appImg, R.dimen.game_recommend_icon_size, R.dimen.game_recommend_icon_size);
                SizeUtils.setMarginsByResId(holder.appImg, R.dimen.game_recommend_left_margin, R.dimen.game_recommend_top_margin,
                							R.dimen.game_recommend_right_margin, R.dimen.game_recommend_top_margin);
                holder.appImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.appText = (TextView)convertView.findViewById(R.id.appText);
                SizeUtils.setTextSize(holder.appText, R.dimen.game_recommend_text_size);
                holder.downBtn = (ImageButton)convertView.findViewById(R.id.downBtn);
                SizeUtils.setViewSize(holder.downBtn, R.dimen.game_recommend_down_btn_size, R.dimen.game_recommend_down_btn_size);
                SizeUtils.setMarginsByResId(holder.downBtn, R.dimen.game_recommend_icon_padding, R.dimen.game_recommend_icon_padding,
						R.dimen.game_recommend_icon_padding, R.dimen.game_recommend_icon_padding);
                holder.downBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView.setTag(holder);
            } else {
                holder = (AppListAdapter.ViewHolder) convertView.getTag();
            }
            
            holder.appText.setText(label);

            
            // The icon number becomes a string through concatenation, for example 7 becomes "7".
            RecommendApp.getInstance().loadImage("LIST", appPkgList.get(position).getIconNum()+"", holder.appImg);
            
            holder.downBtn.setFocusable(false); // 하단 다운로드 버튼 터치해도 포커스 받지 않기 위해
            
            // A new listener is attached on every bind so that the captured pkgName matches the
            // current position even when the row view is recycled.
            holder.downBtn.setOnClickListener(new View.OnClickListener() { 
                @Override
                public void onClick(View v) { 
                	Intent intent = new Intent(Intent.ACTION_VIEW);
        	    	Uri uri = Uri.parse("market://details?id=" + pkgName);
        	    	intent.setData(uri);
					startActivity(intent);
                	
                } 
            });
            
            
            
            // Runs on every bind, including for recycled rows.
            setTextViewFontRecursive((ViewGroup)convertView, NCleaner.fontRobotoRegular);
            
            return convertView;
        }

		
		
		}
	

}
