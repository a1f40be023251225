/*
 * Shows a full-screen splash image, starts background work, and after 1.5 seconds sends the user
 * on. onCreate stores the device locale, starts CacheDataParserThread, initializes NClickSend
 * analytics with the user agent from makeNClicksUserAgent, then calls initialize. In initialize, a
 * delayed handler message picks the next activity from the saved access-term flag and finishes the
 * splash.
 */
package com.naver.android.ncleaner.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.data.CacheDataParserThread;
import com.nhn.android.navernotice.NClickSend;

@SuppressLint("HandlerLeak")
public class SplashActivity extends NCleanerActivity {
    public static final int REQUEST_CODE = 2001;
    public static final int RESULT_OK = 2002;

    ImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.full_screen_image);

        NCleaner.locale = getResources().getConfiguration().locale;

        // 캐쉬데이터 설명 파서 쓰레드
        CacheDataParserThread thread = new CacheDataParserThread();
        thread.start();

        // NClicks 애널리틱스
        NClickSend.init("naver4", "androidapp.cleaner", makeNClicksUserAgent(), "client://MobileCleaner", 1);

        image = (ImageView)findViewById(R.id.image);
        image.setBackgroundColor(NCleaner.colorGreen);
        image.setImageResource(R.drawable.splash);
        
        initialize();
    }
    
    private void initialize() {
        // The Handler is created on the main thread, so handleMessage runs there about 1500 ms
        // after onCreate; the message itself (what = 0) is ignored.
        new Handler() {
        	
            @Override
            public void handleMessage(Message msg) {
            	
            	// A missing preference counts as not accepted, so a fresh install goes to
            	// WelcomeActivity and only a saved true goes to ViewPagerActivity.
            	boolean isAccessTerm = NCleaner.sharedPref.getBoolean(NCleaner.SETTING_IS_ACCESS_TERM, false);
            	
            	if (!isAccessTerm) {
                	Intent welcomIntent = new Intent(SplashActivity.this, WelcomeActivity.class);
                	welcomIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	startActivity(welcomIntent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, ViewPagerActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();
            }
        }.sendEmptyMessageDelayed(0, 1500);
    }
    
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private String makeNClicksUserAgent() {
        String platformVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;

        // "x.x" stays as the version if the package lookup throws; for version name V, release R
        // and model M the result reads "<package>/V (android R; M)".
        String appVersion = "x.x";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return String.format("%s/%s (android %s; %s)", getPackageName(), appVersion, platformVersion, model);
    }
}
