/*
 * Builds a custom long-duration toast with a sized icon and a message, centered on screen and
 * shifted vertically by a caller-given offset. init creates the Toast that show displays, so init
 * must run before show; calling init again inflates a fresh view and replaces the earlier toast.
 */
package com.naver.android.ncleaner.ui.optimize;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;

public class GameToast {

	public Context context;
	
	String pkgNm;
	String viewText; 
	boolean bNotView;
	
	Toast mToast;
	
	ImageView imageView;
	ImageView smallImageView;
	LinearLayout mainLayout;
	RelativeLayout imageLayout;
	TextView textView;
	Button btnOk;
	Button btnNotShow;
	
	public GameToast(Context ctx)
	{
		this.context = ctx;
	}
	
	/**
	 * Inflates a new layout on every call, and sizes the padding, image and text from dimension
	 * resources before the message is set.
	 */
	public void init(String message, int offsetY)
	{
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.toast_game_optimize, null);
		
		RelativeLayout layoutMain = (RelativeLayout)layout.findViewById(R.id.toast_layout);
		int llPadding = SizeUtils.getAdjPxSize(R.dimen.game_toast_width_padding);
		layoutMain.setPadding(llPadding, 0, llPadding, 0);
		SizeUtils.setViewSize(layoutMain, SizeUtils.HEIGHT, R.dimen.game_toast_height);
		
		ImageView image = (ImageView)layout.findViewById(R.id.toast_image);
		SizeUtils.setViewSize(image, R.dimen.game_toast_image_size, R.dimen.game_toast_image_size);
		
		TextView text = (TextView)layout.findViewById(R.id.toast_text);
		SizeUtils.setMarginsByResId(text, R.dimen.game_toast_text_left_margin, 0, 0, 0);
		SizeUtils.setTextSize(text, R.dimen.game_toast_text_size);
		text.setTypeface(NCleaner.fontRobotoRegular);
		text.setText(message);
		
		mToast = new Toast(context.getApplicationContext());
		// offsetY moves the toast from the screen center; for example 100 places it 100 px below
		// center.
		mToast.setGravity(Gravity.CENTER, 0, offsetY);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.setView(layout);
	}
	
	public void show()
	{
		// Depends on init having created mToast.
		mToast.show();
	}
}
