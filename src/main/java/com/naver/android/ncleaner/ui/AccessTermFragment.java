/*
 * Terms-acceptance screen with a check box, its underlined label, a start button and a WebView for
 * the terms page. Ticking the box, directly or by tapping the label, restyles the button through
 * enableBtn. Pressing start while ticked stores acceptance and replaces the hosting activity with
 * ViewPagerActivity. onCreateView loads nothing, so loadUrl must be called afterwards, and each
 * load is covered by a progress dialog from onPageStarted until onPageFinished or onReceivedError.
 */
package com.naver.android.ncleaner.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhncorp.nelo2.android.NeloLog;

public class AccessTermFragment extends Fragment {

	Button btnStart;
	CheckBox checkBox;
	TextView textView, accessTextView;
	WebView webView;
	ProgressDialog dialog;

	public static AccessTermFragment newInstance() {
		AccessTermFragment fragmentApp = new AccessTermFragment();
		Bundle args = new Bundle();
		fragmentApp.setArguments(args);
		return fragmentApp;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		ViewGroup view = (ViewGroup) inflater.inflate( R.layout.activity_accept, container, false );

		checkBox = (CheckBox)view.findViewById(R.id.termChBox);
		SizeUtils.setViewSize(checkBox, R.dimen.access_term_checkbox_size, R.dimen.access_term_checkbox_size);

		textView = (TextView)view.findViewById(R.id.termText);
		textView.setTypeface(NCleaner.fontRobotoRegular);
		SizeUtils.setTextSize(textView, R.dimen.access_term_agree_text);
		textView.setText(Html.fromHtml("<u>" + getString(R.string.access_msg) + "</u>"));
		textView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Flipping the box fires its change listener, so the button is restyled the same
				// way as a direct tap.
				checkBox.setChecked(!checkBox.isChecked());
			}
		});

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				enableBtn();
			}
		});

		btnStart = (Button) view.findViewById(R.id.btn_start);
		SizeUtils.setTextSize( btnStart, R.dimen.round_btn_text_size );
		SizeUtils.setViewSize( btnStart, R.dimen.round_btn_access_start_width, R.dimen.round_btn_height );
		SizeUtils.setMarginsByResId( btnStart, 0, R.dimen.round_btn_text_size, 0, 0 );
		// The background must stay a GradientDrawable, because enableBtn casts getBackground() to
		// one to change its alpha.
		GradientDrawable tempDrawable = new GradientDrawable();
		tempDrawable.setColor(Color.WHITE);
		tempDrawable.setStroke(0, Color.WHITE);
		tempDrawable.setCornerRadius(SizeUtils.getAdjPxSize(R.dimen.round_btn_corner));
		btnStart.setBackgroundDrawable(tempDrawable);
		btnStart.setTypeface(NCleaner.fontRobotoRegular);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An unticked box leaves the button clickable but inert; it is only dimmed.
				if(checkBox.isChecked()) {
					SharedPreferences.Editor editor = NCleaner.sharedPref.edit();
					editor.putBoolean( NCleaner.SETTING_IS_ACCESS_TERM, true );
					// commit writes synchronously, so the flag is stored before the activity
					// closes.
					editor.commit();
					NeloLog.info( "install", "install" );
					// finish() only schedules closing, so getActivity() below still returns the
					// activity for building and starting the intent.
					AccessTermFragment.this.getActivity().finish();

					Intent intent = new Intent( getActivity(), ViewPagerActivity.class );
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});

		// Runs after the background is set, so the button's first look matches the box's current
		// state.
		enableBtn();

		webView = (WebView) view.findViewById( R.id.webView );
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewExtendSample(getActivity()));
		// Consuming the long click and disabling it keeps a long press on the page from starting
		// text selection.
		webView.setOnLongClickListener( new View.OnLongClickListener() {
			public boolean onLongClick( View v ) {
				return true;
			}
		} );
		webView.setLongClickable( false );

		return view;
	}

	/**
	 * webView exists only after onCreateView, so an earlier call does nothing.
	 */
	public void loadUrl() {
		if(webView != null)
			webView.loadUrl( getString(R.string.access_url) );
	}

	public void loadBlankUrl() {
		if(webView != null)
			webView.loadUrl( "about:blank" );
	}

	private void enableBtn() {
		// Alpha 255 is fully opaque for a ticked box; 100 of 255 gives the dimmed look otherwise.
		if(checkBox.isChecked()) {
			GradientDrawable tempDrawable = (GradientDrawable) btnStart.getBackground();
			tempDrawable.setAlpha( 255 );
			btnStart.setBackgroundDrawable(tempDrawable);
		} else {
			GradientDrawable tempDrawable = (GradientDrawable) btnStart.getBackground();
			tempDrawable.setAlpha( 100 );
			btnStart.setBackgroundDrawable(tempDrawable);
		}
	}

	private class WebViewExtendSample extends WebViewClient {
		Context mContext;

		/**
		 * The context must be an Activity, because onPageStarted casts it to check whether it is
		 * finishing.
		 */
		public WebViewExtendSample(Context context) {
			mContext = context;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// No dialog is shown once the activity is finishing, because a dialog can't attach to
			// a closing window, nor while an earlier start's dialog still waits for its finish.
			if( !((Activity) mContext).isFinishing() && dialog == null ) {
				dialog = new ProgressDialog(mContext);
				dialog.setIndeterminate( true );
				dialog.show();
				dialog.setContentView(R.layout.progress);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// dialog is null when onPageStarted skipped it, and the catch then swallows the
			// NullPointerException; clearing it lets the next load show a new dialog.
			try { dialog.dismiss(); dialog = null; } catch (Exception e) {	}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Same dismissal as onReceivedError, so whichever comes first closes the dialog and
			// the other finds it null.
			try { dialog.dismiss(); dialog = null; } catch (Exception e) {	}
		}
	}
}
