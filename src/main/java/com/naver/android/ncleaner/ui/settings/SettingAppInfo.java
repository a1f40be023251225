/*
 * Shows the app-information screen. onCreate sizes its rows and compares the current version name
 * with the update version name from the launching intent to choose a label. It then wires two
 * rows: the version row opens a market details URI for this package id through ACTION_VIEW, and
 * the terms row starts WebViewActivity with no extras.
 */
package com.naver.android.ncleaner.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.ui.WebViewActivity;
import com.naver.android.ncleaner.util.SizeUtils;

public class SettingAppInfo extends NCleanerActivity {
    ImageView fiveMinuteClick, tenMinuteClick, fifteenMinuteClick, thirtyMinuteClick, oneHourClick;
    ImageView[] clickView;
    TextView[] textView;
    TextView settingAppInfoTextView;
    final static int CLICK_CNT = 6;
    LinearLayout veiwAppLayer, accessTermLayer, personalTermLayer, moveNaverLayer, versionLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, 0.2f);
        setContentView(R.layout.activity_setting_app_info);
        super.setActionBar(R.drawable.setting_back_btn,
                R.string.setting_app_title, -1);

        ImageButton backBtn = (ImageButton) findViewById(R.id.closeBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout appContentListlayout = (LinearLayout) findViewById(R.id.content1);
        int padding = SizeUtils.getAdjPxSize(R.dimen.setting_padding);
        appContentListlayout.setPadding(0, padding, 0, 0);

        LinearLayout appContentListlayout2 = (LinearLayout) findViewById(R.id.content2);
        appContentListlayout2.setPadding(0, padding, 0, 0);

        // Both arrows get a left margin as well as the right one, unlike those on the settings
        // screen.
        ImageView image = (ImageView) findViewById(R.id.arrow1);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, R.dimen.setting_arrow_left_padding, 0, R.dimen.setting_padding, 0);
        image = (ImageView) findViewById(R.id.arrow2);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, R.dimen.setting_arrow_left_padding, 0, R.dimen.setting_padding, 0);

        textView = new TextView[2];
        textView[0] = (TextView) findViewById(R.id.text1);
        textView[1] = (TextView) findViewById(R.id.text2);
        for(int i=0; i<2; i++) {
            SizeUtils.setTextSize(textView[i], R.dimen.setting_big_text);
            textView[i].setPadding(padding, padding, padding, padding);
        }

        settingAppInfoTextView = (TextView)findViewById(R.id.settingAppInfo);
        SizeUtils.setTextSize(settingAppInfoTextView, R.dimen.setting_big_text);
        settingAppInfoTextView.setPadding(padding, padding, 0, padding);

        Intent intent = getIntent();
        String updateVersionName = intent.getStringExtra("updateVersionName");
        String currentVersionName = intent.getStringExtra("appInfo");

        // The new-version label shows when no update name arrived, when it is empty, or when it
        // equals the current name. Only a different name shows the update label, e.g. current
        // "1.2" against update "1.3". For a non-empty update name, the "appInfo" extra must be
        // present, since equals is called on it.
        if (updateVersionName == null) {
            settingAppInfoTextView.setText(getString(R.string.setting_app_info_new));
        }
        else if(updateVersionName.equals("")) {
            settingAppInfoTextView.setText(getString(R.string.setting_app_info_new));
        }
        else if(currentVersionName.equals(updateVersionName)){
            settingAppInfoTextView.setText(getString(R.string.setting_app_info_new));
        } else {
            settingAppInfoTextView.setText(getString(R.string.setting_app_info_update));
        }

        versionLayer = (LinearLayout) findViewById(R.id.appVersion);
        SizeUtils.setViewSize(versionLayer, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        versionLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse("market://details?id=com.naver.android.ncleaner");
                intent.setData(uri);
                startActivity(intent);
            }
        });

        accessTermLayer = (LinearLayout) findViewById(R.id.accessTerm);
        SizeUtils.setViewSize(accessTermLayer, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        accessTermLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingAppInfo.this, WebViewActivity.class);
                startActivity(intent);
            }
        });
    }



    @Override
    public void onBackPressed() {
        finish();
    }
}
