/*
 * Shows the app's cleaning settings. getSetting loads their stored values, plus exclusion counts
 * taken from the package manager, and onCreate then fills the labels and wires each row. The
 * periodic clean, user and system exclusion, notification and large-file rows start sub-screens
 * for a result. onActivityResult updates the matching fields and labels, and it writes the
 * periodic-clean choice to preferences and broadcasts it at once. The app-info row starts its
 * screen without waiting for a result and forwards the update version name from the launching
 * intent. The nested animation slides the toast row in or out when the screen-on checkbox flips.
 */
package com.naver.android.ncleaner.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.PackageUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhn.android.navernotice.NClickSend;
import com.nhncorp.nstatlog.ace.Ace;

import java.util.List;

/**
 * Settings screen. The screen-on clean and toast checkboxes are saved only in onBackPressed. The
 * other rows open sub-screens, and onActivityResult applies what they return, using request codes
 * 0, 1, 2, 4 and 5.
 */
public class SettingActivity extends NCleanerActivity {
    /**
     * Each row's click handler sets this just before launching its screen; onActivityResult reads
     * its own parameter of the same name, not this field.
     */
    int requestCode;
    LinearLayout screenOnLayer, toastLayout, testLayout;
    LinearLayout settingAutoClean, userRemoveApp, systemRemoveApp, appInfo, notiInfo, largeFileSize;
    CheckBox settingAutoCleanBtn;
    CheckBox settinToastOnOffBtn;
    /**
     * Eight row titles get the big text size and left padding only; textViewSmall holds the two
     * that get the small size and padding on all four sides.
     */
    TextView[] textViewBig;
    TextView[] textViewSmall;
    TextView autoTextView, userAppCntTextView, systemAppCntTextView, appInfoTextView, notiTextView, largeFileTextView;
    boolean isSetScreenOnClean;
    boolean isSetToastView;
    /**
     * Periodic clean interval as shown on screen, or 0 when periodic clean is off; 60 is shown
     * with the one-hour string instead of a number.
     */
    int autoCleanCode;
    /**
     * Counts of launcher entries whose package is on the user or the system exclusion list, as
     * counted in getSetting or as returned by RemoveAppActivity.
     */
    int removeUserApp, removeSystemApp;
    String appVersion;
    /**
     * Notification switch state, read from preferences with default true and replaced by the
     * SettingNotiActivity result.
     */
    boolean bNoti;
    /**
     * Read in getSetting, changed by the SettingLargeFileSize result and saved in onBackPressed.
     */
    long capacitySize;
    String capacitySizeText;  // 표시용
    String notiText;   // 표시용
    /**
     * Taken from the launching intent, null when that extra is absent, and handed unchanged to
     * SettingAppInfo.
     */
    String updateVersionName;  // 업데이트 때문에

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Ace.client().site("settingPage");

        super.setActionBar(-1,
                R.string.setting, -1);
        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        LinearLayout appContentListlayout = (LinearLayout) findViewById(R.id.content1);
        // One adjusted padding value is reused for every section container, title and checkbox
        // row; only content4 also gets it at the bottom.
        int padding = SizeUtils.getAdjPxSize(R.dimen.setting_padding);
        appContentListlayout.setPadding(0, padding, 0, 0);

        LinearLayout appContentListlayout2 = (LinearLayout) findViewById(R.id.content2);
        appContentListlayout2.setPadding(0, padding, 0, 0);

        LinearLayout appContentListlayout3 = (LinearLayout) findViewById(R.id.content3);
        appContentListlayout3.setPadding(0, padding, 0, 0);

        LinearLayout appContentListlayout4 = (LinearLayout) findViewById(R.id.content4);
        appContentListlayout4.setPadding(0, padding, 0, padding);

        LinearLayout appContentListlayout5 = (LinearLayout) findViewById(R.id.content5);
        appContentListlayout5.setPadding(0, padding, 0, 0);

        screenOnLayer = (LinearLayout) findViewById(R.id.screenOnLayer);
        toastLayout = (LinearLayout) findViewById(R.id.toastLayout);
        // toastLayout's height is fixed to the layer size here, and ExpandCollapseAnimation
        // derives its slide distance from that same dimension.
        SizeUtils.setViewSize(toastLayout, SizeUtils.HEIGHT, R.dimen.setting_layer_size);

        // Each of the six row arrows gets the same square size and a right margin equal to the
        // setting padding.
        ImageView image = (ImageView) findViewById(R.id.arrow1);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, 0, 0, R.dimen.setting_padding, 0);
        image = (ImageView) findViewById(R.id.arrow2);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, 0, 0, R.dimen.setting_padding, 0);
        image = (ImageView) findViewById(R.id.arrow3);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, 0, 0, R.dimen.setting_padding, 0);
        image = (ImageView) findViewById(R.id.arrow4);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, 0, 0, R.dimen.setting_padding, 0);
        image = (ImageView) findViewById(R.id.arrow5);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, 0, 0, R.dimen.setting_padding, 0);
        image = (ImageView) findViewById(R.id.arrow6);
        SizeUtils.setViewSize(image, R.dimen.setting_arrow, R.dimen.setting_arrow);
        SizeUtils.setMarginsByResId(image, 0, 0, R.dimen.setting_padding, 0);

        textViewBig = new TextView[8];
        textViewBig[0] = (TextView) findViewById(R.id.text1);
        textViewBig[1] = (TextView) findViewById(R.id.text3);
        textViewBig[2] = (TextView) findViewById(R.id.text5);
        textViewBig[3] = (TextView) findViewById(R.id.text6);
        textViewBig[4] = (TextView) findViewById(R.id.text7);
        textViewBig[5] = (TextView) findViewById(R.id.text8);
        textViewBig[6] = (TextView) findViewById(R.id.text9);
        textViewBig[7] = (TextView) findViewById(R.id.text10);
        for(int i=0; i<textViewBig.length; i++) {
            SizeUtils.setTextSize(textViewBig[i], R.dimen.setting_big_text);
            textViewBig[i].setPadding(padding,0,0,0);
        }

        textViewSmall = new TextView[2];
        textViewSmall[0] = (TextView) findViewById(R.id.text2);
        textViewSmall[1] = (TextView) findViewById(R.id.text4);
        for(int i=0; i<2; i++) {
            SizeUtils.setTextSize(textViewSmall[i], R.dimen.setting_small_text);
            textViewSmall[i].setPadding(padding,padding,padding,padding);
        }


        LinearLayout checkLayer = (LinearLayout) findViewById(R.id.checkLayer);

        // 값 가져오기
        int size = SizeUtils.getAdjPxSize(R.dimen.setting_check);
        checkLayer.setPadding(0, padding, padding, padding);


        settingAutoCleanBtn = (CheckBox)findViewById(R.id.settingAutoCleanBtn);

        // Both checkboxes are laid out twice as wide as they are tall, e.g. a size of 30px gives a
        // 60 by 30 box.
        settingAutoCleanBtn.setLayoutParams(new LinearLayout.LayoutParams(size*2, size));

        // Animates toastLayout only when its visibility disagrees with the new state, so checking
        // while it is already visible, or unchecking while it is hidden, starts nothing. Each
        // change builds a fresh 200 ms animation.
        settingAutoCleanBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // 화면이 켜졌을 때만 표시되는 설정이 유효한 경우
                    if (toastLayout.getVisibility() != View.VISIBLE) {
                        ExpandCollapseAnimation ani = new ExpandCollapseAnimation(toastLayout, ExpandCollapseAnimation.EXPAND);
                        ani.setDuration(200);
                        toastLayout.startAnimation(ani);
                    }
                } else {
                    // 화면이 켜졌을 때만 표시되는 설정이 유효하지 않은 경우
                    if (toastLayout.getVisibility() == View.VISIBLE) {
                        ExpandCollapseAnimation ani = new ExpandCollapseAnimation(toastLayout, ExpandCollapseAnimation.COLLAPSE);
                        ani.setDuration(200);
                        toastLayout.startAnimation(ani);
                    }
                }
            }
        });

        LinearLayout checkLayer2 = (LinearLayout) findViewById(R.id.checkLayer2);
        checkLayer2.setPadding(padding, padding, padding, padding);


        settinToastOnOffBtn = (CheckBox)findViewById(R.id.settinToastOnOffBtn);
        settinToastOnOffBtn.setLayoutParams(new LinearLayout.LayoutParams(size*2, size));

        // 업데이트 처리
        Intent intent = getIntent();
        updateVersionName = intent.getStringExtra("updateVersionName");

        // 설정 구해오기
        getSetting();

        // getSetting must have run by this point, because every label and checkbox below reads the
        // fields it fills. When screen-on clean is on, the toast row is shown directly, without
        // animation.
        if(isSetScreenOnClean) {
            toastLayout.setVisibility(View.VISIBLE);
        }

        settinToastOnOffBtn.setChecked(isSetToastView);

        autoTextView = (TextView)findViewById(R.id.settingAutoTime);
        SizeUtils.setTextSize(autoTextView, R.dimen.setting_big_text);

        userAppCntTextView = (TextView)findViewById(R.id.settingUserAppCnt);
        SizeUtils.setTextSize(userAppCntTextView, R.dimen.setting_big_text);

        systemAppCntTextView = (TextView)findViewById(R.id.settingSystemAppCnt);
        SizeUtils.setTextSize(systemAppCntTextView, R.dimen.setting_big_text);

        appInfoTextView = (TextView)findViewById(R.id.settingAppInfo);
        SizeUtils.setTextSize(appInfoTextView, R.dimen.setting_big_text);

        notiTextView = (TextView)findViewById(R.id.setting_noti_on_off);
        SizeUtils.setTextSize(notiTextView, R.dimen.setting_big_text);

        largeFileTextView = (TextView)findViewById(R.id.settingLargeFileSize);
        SizeUtils.setTextSize(largeFileTextView, R.dimen.setting_big_text);

        // 0 shows the no-clean string, 60 the one-hour string, and any other value the number
        // followed by the minute string, e.g. 15 becomes "15" plus setting_minute.
        if(autoCleanCode == 0) {
            autoTextView.setText(getString(R.string.setting_clean_no));
        } else if(autoCleanCode == 60) {
            autoTextView.setText(getString(R.string.setting_clean_one_hour));
        } else {
            autoTextView.setText(autoCleanCode + getString(R.string.setting_minute));
        }

        userAppCntTextView.setText(removeUserApp + getString(R.string.setting_count));
        systemAppCntTextView.setText(removeSystemApp + getString(R.string.setting_count));

        // The listener is already registered, so if this call fires it with true, toastLayout is
        // already visible from the step above and no expand animation starts.
        settingAutoCleanBtn.setChecked(isSetScreenOnClean);
        appInfoTextView.setText(appVersion);
        notiTextView.setText(notiText);
        largeFileTextView.setText(capacitySizeText);

        settingAutoClean = (LinearLayout)findViewById(R.id.settingAutoClean);
        SizeUtils.setViewSize(settingAutoClean, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        // Passes the current interval as "time"; the chosen one comes back in onActivityResult
        // case 0 as "returnTime".
        settingAutoClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode = 0;
                Intent intent = new Intent(SettingActivity.this, SettingAutoCleanActivity.class);
                intent.putExtra("time", autoCleanCode);
                startActivityForResult(intent, requestCode);
            }
        });

        userRemoveApp = (LinearLayout)findViewById(R.id.userRemoveApp);
        SizeUtils.setViewSize(userRemoveApp, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        // The user and system rows open the same RemoveAppActivity, told apart by the "userApp"
        // flag and request codes 1 and 2, with the current count sent as "appCnt".
        userRemoveApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NClickSend.send("set.userexcept");
                requestCode = 1;
                Intent intent = new Intent(SettingActivity.this, RemoveAppActivity.class);
                intent.putExtra("appCnt", removeUserApp);
                intent.putExtra("userApp", true);
                startActivityForResult(intent, requestCode);

            }
        });

        systemRemoveApp = (LinearLayout)findViewById(R.id.systemRemoveApp);
        SizeUtils.setViewSize(systemRemoveApp, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        systemRemoveApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NClickSend.send("set.systemexcept");
                requestCode = 2;
                Intent intent = new Intent(SettingActivity.this, RemoveAppActivity.class);
                intent.putExtra("appCnt", removeSystemApp);
                intent.putExtra("userApp", false);
                startActivityForResult(intent, requestCode);
            }
        });

        appInfo = (LinearLayout)findViewById(R.id.appInfo);
        SizeUtils.setViewSize(appInfo, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        // Opens the app-info screen with the current version and the update version name; it is
        // started with startActivity, so no result comes back.
        appInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NClickSend.send("set.appinfo");
                requestCode = 3;
                Intent intent = new Intent(SettingActivity.this, SettingAppInfo.class);
                intent.putExtra("appInfo", appVersion);
                intent.putExtra("updateVersionName", updateVersionName);
                startActivity(intent);

            }
        });

        notiInfo = (LinearLayout)findViewById(R.id.noti_setting);
        SizeUtils.setViewSize(notiInfo, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        // No extra is sent; the chosen on/off state comes back as "noti" in case 4.
        notiInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NClickSend.send("set.noti");
                requestCode = 4;
                Intent intent = new Intent(SettingActivity.this, SettingNotiActivity.class);
                startActivityForResult(intent, requestCode);

            }
        });

        largeFileSize = (LinearLayout)findViewById(R.id.largeFileSize);
        SizeUtils.setViewSize(largeFileSize, SizeUtils.HEIGHT, R.dimen.setting_layer_size);
        // Sends the current threshold as "size"; case 5 reads the new one from "returnSize".
        largeFileSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode = 5;
                Intent intent = new Intent(SettingActivity.this, SettingLargeFileSize.class);
                intent.putExtra("size", capacitySize);
                startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * Reads every displayed setting into fields: the two checkbox states, the periodic interval,
     * the exclusion counts, the app version, the notification label and the large-file threshold.
     * Preference defaults apply when a key is absent: true for the booleans and 5 for the
     * interval.
     */
    private void getSetting() {
        isSetScreenOnClean = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_SCREEN_ON_CLEAN, true);
        isSetToastView= NCleaner.sharedPref.getBoolean(NCleaner.SETTING_TOAST_ON_CLEAN, true);

        boolean isSetPeriodicClean = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_PERIODIC_CLEAN, true);

        // When periodic clean is disabled, the code becomes 0 whatever SETTING_PERIODIC_CLEAN_TIME
        // holds, so the stored interval is not shown.
        if(!isSetPeriodicClean) {
            autoCleanCode = 0;
        } else {
            autoCleanCode = NCleaner.sharedPref.getInt(NCleaner.SETTING_PERIODIC_CLEAN_TIME, 5);
        }

        int countUser = 0;
        int countSystem = 0;
        PackageManager pm = getPackageManager();

        // Only activities matching MAIN with the LAUNCHER category are enumerated, so a package
        // without a launcher entry is never counted.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = null;

        infos = pm.queryIntentActivities(intent, 0);

        for(ResolveInfo resolveInfo : infos) {
            String pkgNm = resolveInfo.activityInfo.packageName;

            boolean checkUser =
                    PackageUtils.IsUserExcludePkg(resolveInfo.activityInfo.packageName, false);
            boolean checkSystem =
                    PackageUtils.IsExcludePkg(resolveInfo.activityInfo.packageName, false);

            // This app's own package is skipped before either count is raised.
            if (pkgNm.equals(NCleaner.context.getPackageName())) {
                continue;
            }

            // The two flag tests are complementary: a non-system entry can only raise countUser
            // and a system entry only countSystem, each only when its exclusion check returned
            // true.
            if ((resolveInfo.activityInfo.applicationInfo.flags &
                    ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                if(checkUser == true) countUser++;
            }

            if ((resolveInfo.activityInfo.applicationInfo.flags &
                    ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
                if(checkSystem == true) countSystem++;
            }
        }

        removeUserApp = countUser;
        removeSystemApp = countSystem;

        PackageInfo packageInfo;
        try {
            // Falls back to the literal "1.0.0" if the package manager cannot find this package.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0 );
            appVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            appVersion = "1.0.0";
        }

        bNoti = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_NOTI_ON_OFF, true);
        if(bNoti) {
            notiText = getString(R.string.setting_noti_on);
        }
        else{
            notiText = getString(R.string.setting_noti_off);
        }
        // The threshold defaults to 10485760 (10 × 1024 × 1024) and is formatted with a unit for
        // its label.
        capacitySize = NCleaner.sharedPref.getLong(NCleaner.SETTING_LARGE_FILE_SIZE, 10485760);
        capacitySizeText = FileUtils.getFileSizeStringWithUnit(capacitySize);
    }

    /**
     * Slides a view open or shut by animating its bottom margin between 0 and minus mEndHeight; a
     * negative margin lets the views that follow move up over it. The view's LayoutParams must be
     * LinearLayout.LayoutParams, and the animation changes that same object, so it alters the live
     * layout.
     */
    public class ExpandCollapseAnimation extends Animation {
        private View mAnimatedView;
        private int mEndHeight;
        private LinearLayout.LayoutParams mLayoutParams;
        private int mType;
        public static final int EXPAND = 0;
        public static final int COLLAPSE = 1;

        public ExpandCollapseAnimation(View view, int type) {
            mAnimatedView = view;
            // Slide distance is the adjusted layer height minus 2dp in pixels, e.g. 50px minus 4px
            // gives 46.
            mEndHeight = SizeUtils.getAdjPxSize(R.dimen.setting_layer_size) - SizeUtils.getDpToPixel(2);
            mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            mType = type;
            // EXPAND starts fully pulled up (margin -46 in that example) and COLLAPSE starts fully
            // open; the view is made visible either way so the motion can be seen.
            if (mType == EXPAND) {
                mLayoutParams.bottomMargin = -mEndHeight;
            } else {
                mLayoutParams.bottomMargin = 0;
            }
            view.setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation trans) {
            super.applyTransformation(interpolatedTime, trans);
            // Before the end, EXPAND moves from -46 toward 0 (halfway: -46 + 23 = -23) and
            // COLLAPSE from 0 toward -46 (halfway: -23). requestLayout is needed on each frame for
            // the new margin to take effect.
            if (interpolatedTime < 1.0f) {
                if (mType == EXPAND) {
                    mLayoutParams.bottomMargin = -mEndHeight
                            + (int) (mEndHeight * interpolatedTime);
                } else {
                    mLayoutParams.bottomMargin = -(int) (mEndHeight * interpolatedTime);
                }
                mAnimatedView.requestLayout();
            } else {
                // At the end the margin snaps to its exact final value, and a collapsed view is
                // also set GONE so it stops taking space.
                if (mType == EXPAND) {
                    mLayoutParams.bottomMargin = 0;
                    mAnimatedView.requestLayout();
                } else {
                    mLayoutParams.bottomMargin = -mEndHeight;
                    mAnimatedView.requestLayout();
                    mAnimatedView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0 :
                if(resultCode == RESULT_OK) {
                    // A missing returnTime is read as 0, which turns periodic clean off.
                    autoCleanCode = data.getIntExtra("returnTime", 0);

                    if (autoCleanCode == 0) {
                        NClickSend.send("stc.off");
                        autoTextView.setText(getString(R.string.setting_clean_no));
                    } else if (autoCleanCode == 60) {
                        NClickSend.send("stc.1h");
                        autoTextView.setText(getString(R.string.setting_clean_one_hour));
                    } else {
                        // Any interval other than 0, 5, 10, 15 or 60 sends the 30-minute code.
                        if (autoCleanCode == 5) {
                            NClickSend.send("stc.5m");
                        }else if (autoCleanCode == 10) {
                            NClickSend.send("stc.10m");
                        }else if (autoCleanCode == 15) {
                            NClickSend.send("stc.15m");
                        }else {
                            NClickSend.send("stc.30m");
                        }

                        autoTextView.setText(autoCleanCode + getString(R.string.setting_minute));
                    }

                    // The interval is written here, not in onBackPressed. A value of 0 clears
                    // SETTING_PERIODIC_CLEAN and leaves the stored time as it was; any other value
                    // sets the flag and stores the new interval.
                    if (autoCleanCode == 0) {
                        SharedPreferences.Editor edit = NCleaner.sharedPref.edit();
                        edit.putBoolean(NCleaner.SETTING_PERIODIC_CLEAN, false);
                        edit.commit();
                    }else {
                        SharedPreferences.Editor edit = NCleaner.sharedPref.edit();
                        edit.putBoolean(NCleaner.SETTING_PERIODIC_CLEAN, true);
                        edit.putInt(NCleaner.SETTING_PERIODIC_CLEAN_TIME, autoCleanCode);
                        edit.commit();
                    }

                    // 주기적 변경 보냄
                    Intent intent = new Intent(NCleaner.ACTION_SETTING_CHANGED);
                    // The broadcast follows a synchronous commit, so a receiver that reads the
                    // preferences sees the new values.
                    sendBroadcast(intent);
                }

                break;

            case 1 :
                if(resultCode == RESULT_OK) {
                    // A missing returnCnt shows as 0.
                    removeUserApp = data.getIntExtra("returnCnt", 0);
                    userAppCntTextView.setText(removeUserApp + getString(R.string.setting_count));
                }
                break;

            case 2 :
                if(resultCode == RESULT_OK) {
                    removeSystemApp = data.getIntExtra("returnCnt", 0);
                    systemAppCntTextView.setText(removeSystemApp + getString(R.string.setting_count));
                }
                break;

            case 4:
                if(resultCode == RESULT_OK) {
                    // A missing "noti" extra counts as on; this branch changes only bNoti and the
                    // label.
                    bNoti = data.getBooleanExtra("noti", true);
                    if(bNoti) {
                        notiTextView.setText(getString(R.string.setting_noti_on));
                    }
                    else {
                        notiTextView.setText(getString(R.string.setting_noti_off));
                    }
                }
                break;

            case 5:
                if(resultCode == RESULT_OK) {
                    // If returnSize is missing, the current threshold is kept.
                    capacitySize = data.getLongExtra("returnSize", capacitySize);
                    capacitySizeText = FileUtils.getFileSizeStringWithUnit(capacitySize);
                    largeFileTextView.setText(capacitySizeText);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends one click code for the checkbox's final state, not one per toggle.
        if (settingAutoCleanBtn.isChecked()) {
            NClickSend.send("set.screenautoon");
        }else {
            NClickSend.send("set.screenautooff");
        }

        SharedPreferences.Editor edit = NCleaner.sharedPref.edit();
        edit.putBoolean(NCleaner.SETTING_SCREEN_ON_CLEAN, settingAutoCleanBtn.isChecked());
        edit.putBoolean(NCleaner.SETTING_TOAST_ON_CLEAN, settinToastOnOffBtn.isChecked());
        // The large-file size chosen on this screen is saved and used by the next scan.
        edit.putLong(NCleaner.SETTING_LARGE_FILE_SIZE, capacitySize);
        edit.commit();
        FileUtils.sLargeFileSize = capacitySize;

        finish();
    }
}
