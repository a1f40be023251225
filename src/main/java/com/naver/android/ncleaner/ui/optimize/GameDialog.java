package com.naver.android.ncleaner.ui.optimize;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

/**
 * Message dialog of the optimisation screens. GAME and APP show the app icon with the game badge
 * (the look of the shortcut just made), OTHER shows the text only. The "don't show again" button
 * stores isShortCutDialogView, which the callers read before showing the dialog; setNotView(true)
 * hides that button for plain messages.
 */
public class GameDialog extends Dialog {

	public enum CATEGORY {
		GAME, APP, OTHER
	}

	String pkgNm;
	String viewText;
	boolean bNotView = false;
	boolean bAnimation = false;
	CATEGORY category = CATEGORY.OTHER;

	ImageView imageView;
	ImageView smallImageView;
	RelativeLayout imageLayout;
	TextView textView;
	Button btnOk;
	Button btnNotShow;

	public GameDialog(Activity activity) {
		super(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_game);

		imageLayout = (RelativeLayout) findViewById(R.id.image_layout);
		imageView = (ImageView) findViewById(R.id.dialog_image);
		smallImageView = (ImageView) findViewById(R.id.dialog_small_image);
		smallImageView.setImageResource(R.drawable.icon_game_s);
		textView = (TextView) findViewById(R.id.dialog_text);
		textView.setTypeface(NCleaner.fontRobotoRegular);

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnNotShow = (Button) findViewById(R.id.btn_not_show);
		btnNotShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NCleaner.sharedPref.edit().putBoolean(NCleaner.SETTING_IS_SHORTCUT_DIALOG_VIEW, true).commit();
				dismiss();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		textView.setText(viewText);
		btnNotShow.setVisibility(bNotView ? View.GONE : View.VISIBLE);

		if (category == CATEGORY.OTHER || pkgNm == null) {
			imageLayout.setVisibility(View.GONE);
			return;
		}
		imageLayout.setVisibility(View.VISIBLE);
		try {
			imageView.setImageDrawable(NCleaner.pkgManager.getApplicationIcon(pkgNm));
		} catch (PackageManager.NameNotFoundException e) {
			imageView.setImageResource(R.drawable.ic_launcher);
		}
		if (bAnimation) {
			// The badge drops onto the icon, as it does on the new home-screen shortcut.
			Animation anim = new ScaleAnimation(3f, 1f, 3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(500);
			anim.setStartOffset(300);
			smallImageView.startAnimation(anim);
		}
	}

	public void setNotView(boolean bNotView) {
		this.bNotView = bNotView;
	}

	public void setCategory(CATEGORY category) {
		this.category = category;
	}

	public void setText(String text) {
		this.viewText = text;
	}

	public void setPkgName(String pkgNm) {
		this.pkgNm = pkgNm;
	}

	public void setAnimation(boolean bAnimation) {
		this.bAnimation = bAnimation;
	}
}
