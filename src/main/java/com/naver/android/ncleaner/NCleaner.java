/*
 * Application subclass that, in onCreate, resolves system services, preferences, fonts, colors and
 * one reusable notification into public static fields for the rest of the app to read, then starts
 * the stats and crash-log clients. The string constants are the shared set of broadcast actions,
 * preference keys and intent extras used across the app. Every static field stays null or zero
 * until onCreate assigns it, and later steps depend on earlier ones: context and res must be set
 * before the colors and the notification are built, and pkgManager before getVersionName runs for
 * the log client.
 */
package com.naver.android.ncleaner;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.naver.android.ncleaner.ui.ViewPagerActivity;
import com.naver.android.ncleaner.util.FileUtils;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.SystemUtils;
import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nelo2.android.NeloSendMode;
import com.nhncorp.nstatlog.StatLogClientFactory;
import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.AceClient;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class NCleaner extends Application {
	public static final String LOG_TAG = "ncleaner";
    public static final boolean IS_DEBUG = false;
    public static final boolean IS_STRICT_MODE_ON = false;
	
	/**
	 * Action strings shared by the senders and receivers of this app's intents; changing a value
	 * breaks the match between them.
	 */
	public static final String ACTION_OPEN_GAME_FOLDER = "com.naver.android.ncleaner.OPEN_GAME_FOLDER";
	public static final String ACTION_GAME_FOLDER_SEND_SERVER = "com.naver.android.ncleaner.receiver.SEND_SERVER";
	public static final String ACTION_OBSERVE_RUNNING_APP = "com.naver.android.ncleaner.receiver.OBSERVE_RUNNING_APP";
	public static final String ACTION_ALARM_CLICK = "com.naver.android.ncleaner.alarm.CLICK";
	public static final String ACTION_SETTING_CHANGED = "com.naver.android.ncleaner.receiver.SETTING_CHANGED";
	public static final String ACTION_PERIODIC_CLEAN = "com.naver.android.ncleaner.receiver.PERIODIC_CLEAN";
	public static final String ACTION_INSTRUMENT = "com.naver.android.ncleaner.receiver.INSTRUMENT";
	
	/**
	 * Name of the private preferences file opened in onCreate, followed by the keys stored in it;
	 * renaming a key orphans any value already saved under the old name.
	 */
	public static final String SETTING_PREFERENCE_NAME = "NCleanerSettings";
	public static final String SETTING_NOTI_ON_OFF = "notiOnOff";
	public static final String SETTING_NOTI_RUN_APP_ON_OFF = "notiRunAppOnOff";
	public static final String SETTING_TOAST_ON_CLEAN = "ToastOnClean";
	public static final String SETTING_SCREEN_ON_CLEAN = "ScreenOnClean";
	public static final String SETTING_NOTI_FORGOTTEN_APP_ON_OFF = "notiForgottenAppOnOff";
	public static final String SETTING_PERIODIC_CLEAN = "PeriodicClean";
	public static final String SETTING_PERIODIC_CLEAN_TIME = "PeriodicCleanTime";
	public static final String SETTING_LARGE_FILE_SIZE = "LargeFileSize";
	public static final String SETTING_CATEGORY_PARSING_COUNT = "categoryParsingCount";
	public static final String SETTING_SEND_SERVER_TIMER = "sendServerTimer";
	public static final String SETTING_IS_APP_OPT_FIRST = "isAppOptFirst";
	public static final String SETTING_IS_SHORTCUT_DIALOG_VIEW = "isShortCutDialogView";
	public static final String SETTING_IS_FIRST_LAUNCH = "isFirstLaunch";
    public static final String SETTING_IS_ACCESS_TERM = "isAccessTerm";
	public static final String SETTING_REFERRER = "referrer";
	
	/**
	 * Also preference keys; USER_UUID holds the random id that onCreate generates once and reuses.
	 */
	public static final String CACHE_DB_VER = "CacheDBVer";
	public static final String USER_UUID = "NeloUserID";
	
	/**
	 * Values placed under the ACTION_ALARM_CLICK extra to tell the opened screen what launched it;
	 * the notification's settings button sends EXTRA_MSG_ALARM_SETTING.
	 */
	public static final String EXTRA_MSG_ALARM_FORGOTTEN_APP = "com.naver.android.ncleaner.receiver.ALARM_FORGOTTEN_APP";
	public static final String EXTRA_MSG_ALARM_RUNNING_TASK = "com.naver.android.ncleaner.receiver.ALARM_RUNNING_TASK";
	public static final String EXTRA_MSG_ALARM_SETTING = "com.naver.android.ncleaner.receiver.ALARM_SETTING";

	public static final String LAST_ALARM_TIME_FORGOTTEN_APP = "forgottenAppLastAlarmTime";
	public static final String LAST_ALARM_TIME_RUNNING_TASK = "runningTaskLastAlarmTime";
	public static final String LAST_MEM_CLEAN = "com.naver.android.ncleaner.receiver.LAST_MEM_CLEAN";
	public static final String PREF_LAST_REVIEW_POPUP_TIME = "com.naver.android.ncleaner.LAST_REVIEW_POPUP_TIME";
	public static final String ALARM_RUNNING_TASK_CNT_THRESHOLD = "com.naver.android.ncleaner.receiver.ALARM_RUNNING_TASK_THRESHOLD";
	
	public static final String PREF_IS_SCREEN_ON = "com.naver.android.ncleaner.receiver.IS_SCREEN_ON";
	public static final String PREF_IS_REVIEWED = "com.naver.android.ncleaner.IS_REVIEWED";

    public static final String DELETE_PACKAGE_NAME = "DELETE_PACKAGE_NAME";
	
	/**
	 * Process-wide handles filled in onCreate; reading them before onCreate assigns them yields
	 * null.
	 */
	public static AssetManager assetManager;
	public static ActivityManager activityManager;
	public static NotificationManager notiManager;
	public static PackageManager pkgManager;
	public static AlarmManager alarmManager;
	public static KeyguardManager keyGuardManager;
	public static LayoutInflater inflater;
	public static SharedPreferences sharedPref;
	public static Resources res;
	public static Context context;
	public static Notification noti;
	public static WindowManager windowManager;
	public static Locale locale;
	
	/**
	 * Each font is loaded from assets once and shared through these fields.
	 */
	public static Typeface fontRobotoRegular;
	public static Typeface fontRobotoLight;
	public static Typeface fontRobotoThin;
	
	/**
	 * Color ints resolved once from resources in onCreate.
	 */
	public static int colorRed;
	public static int colorDarkBlue;
	public static int colorLightBlue;
	public static int colorGrayBackground;
	public static int colorGrayTextLight;
	public static int colorGrayTextDark;
	public static int colorGreen;
	public static int colorSeparator;
	public static int colorLightBlack;
	
	/**
	 * Collector host and app name passed to the stats client factory and the Ace client in
	 * onCreate.
	 */
	private String aceHost = "ace-collector.example";
	private String appName = "YOUR_ACE_APP_NAME";
			
	@Override
	@SuppressLint("NewApi") 
	public void onCreate() {
		super.onCreate();
		// Assigned first because the later steps reach services and resources through context.
		context = this;		
		locale = getResources().getConfiguration().locale;		
		assetManager = context.getAssets();
		activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pkgManager =  getPackageManager();
		res =context.getResources();
		keyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		inflater = LayoutInflater.from(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opened before FileUtils.sLargeFileSize is read so a stored threshold can replace it;
		// with no saved value, getLong returns the field's current value and leaves it unchanged.
		sharedPref = getSharedPreferences(SETTING_PREFERENCE_NAME, MODE_PRIVATE);
		FileUtils.sLargeFileSize = sharedPref.getLong(SETTING_LARGE_FILE_SIZE, FileUtils.sLargeFileSize);

		fontRobotoThin = Typeface.createFromAsset(assetManager, "fonts/Roboto-Thin.ttf");
		fontRobotoLight = Typeface.createFromAsset(assetManager, "fonts/Roboto-Light.ttf");
		fontRobotoRegular = Typeface.createFromAsset(assetManager, "fonts/Roboto-Regular.ttf");
	
		SizeUtils.initSizeAdjust();
		// Needs res from above; Resources.getColor(int) is the older form that takes no theme.
		colorRed = res.getColor(R.color.red);
		colorLightBlue = res.getColor(R.color.light_blue);
		colorDarkBlue = res.getColor(R.color.dark_blue);
		colorGrayBackground = res.getColor(R.color.gray_bg);
		colorGrayTextLight = res.getColor(R.color.gray_text_light);
		colorGrayTextDark = res.getColor(R.color.gray_text_dark);
		colorGreen = res.getColor(R.color.green);
		colorSeparator = res.getColor(R.color.separator);
		colorLightBlack = res.getColor(R.color.light_black);

		StatLogClientFactory factory = new StatLogClientFactory(this, appName);

		/*init noti*/
        int resourceID = R.drawable.ic_stat_notify_apps_nonmaterial;
        // Lollipop and later get the material-style small icon; older releases keep the
        // nonmaterial one.
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resourceID = R.drawable.ic_stat_notify_apps;
            }
            // setLights asks for a red LED blinking 1000 ms on and 1000 ms off; auto-cancel
            // removes the notification when tapped, and only-alert-once stops updates from
            // alerting again.
            noti = new Notification.Builder(context)
                    .setSmallIcon(resourceID)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setLights(0xFFFF0000, 1000, 1000)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build();
        } catch (Error e) {
            // fallback when Notification.Builder is unavailable
            noti = new Notification();
            // Mirrors the builder settings, but this path always uses the nonmaterial icon and
            // sets no large icon.
            noti.icon = R.drawable.ic_stat_notify_apps_nonmaterial;
            noti.ledARGB = 0xFFFF0000;
            noti.ledOffMS = 1000;
            noti.ledOnMS = 1000;
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        }
        // Custom layout for the notification body; it is attached to noti.contentView below, so
        // both branches above share it.
        RemoteViews notiView = new RemoteViews(context.getPackageName(), R.layout.noti);
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Dark text colors on Lollipop and later; a NoSuchMethodError is ignored, so the
                // layout keeps its default colors.
                notiView.setInt(R.id.noti_title, "setTextColor", 0xff1c1c1c);
                notiView.setInt(R.id.noti_text, "setTextColor", 0xff666768);
            }
        } catch (NoSuchMethodError e) {}

        // On API 10 and below the settings button is hidden; INVISIBLE keeps its space in the
        // layout.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            notiView.setViewVisibility(R.id.noti_setting_btn, View.INVISIBLE);
        }

        Intent notiIntent = new Intent(context, ViewPagerActivity.class);
        // Tells ViewPagerActivity that the settings button was the source of the launch.
        notiIntent.putExtra(ACTION_ALARM_CLICK, EXTRA_MSG_ALARM_SETTING);
        // CLEAR_TOP with SINGLE_TOP reuses a running ViewPagerActivity and removes the activities
        // above it instead of stacking a new copy; NEW_TASK lets the start happen from outside an
        // activity.
        notiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 2 keeps this PendingIntent apart from others for the same activity that use
        // other codes; FLAG_CANCEL_CURRENT cancels an earlier one with the same code so the new
        // extras take effect.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, notiIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notiView.setOnClickPendingIntent(R.id.noti_setting_btn, pendingIntent);

        // Set after both notification branches so the custom view applies on either path.
        noti.contentView = notiView;
		/*init ace*/
		AceClient aceClient = factory.createAceClient(aceHost);
		Ace.init(aceClient);

		/*init nelo2*/
		if(!NeloLog.isInit()){
			// Guarded by isInit so the crash-log client is set up only once; getVersionName works
			// here because pkgManager and context were assigned above.
			NeloLog.init(this, "nelo-collector.example", 10006, "YOUR_NELO_PROJECT", getVersionName());					
		}	
		
		// A missing key returns the empty default, which triggers generation; the new id is
		// committed synchronously, so every later launch reuses the same value.
		String userID =  sharedPref.getString(USER_UUID, "");
		if(userID.isEmpty()){
			userID = UUID.randomUUID().toString();
			
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(USER_UUID, userID);
			editor.commit();
		}
		
		NeloLog.setUserID(userID);
		NeloLog.setNeloSendMode(NeloSendMode.ONLY_WIFI_WITH_FILE_SAVE);

		// Read-settings permission names for several launcher packages, handed to
		// SystemUtils.getAuthorityFromPermission.
		ArrayList<String> permission = new ArrayList<String>();
		permission.add("com.android.launcher.permission.READ_SETTINGS");
		permission.add("com.android.launcher2.permission.READ_SETTINGS");
	    permission.add("com.android.launcher3.permission.READ_SETTINGS");
		permission.add("com.google.android.launcher.permission.READ_SETTINGS");
		SystemUtils.getAuthorityFromPermission(permission);
	}
    /**
     * Returns the installed package's versionName, or null when the package lookup fails; it reads
     * the static pkgManager and context, so it only works after onCreate has set them.
     */
    public static String getVersionName()
    {
        String versionName = null;
        try {
            versionName = NCleaner.pkgManager.getPackageInfo(NCleaner.context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            ;
        }
        return versionName;
    }

}
