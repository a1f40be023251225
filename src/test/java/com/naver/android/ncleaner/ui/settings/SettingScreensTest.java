/*
 * Robolectric tests that drive three settings screens and check what they show, what they hand
 * back and what they change on the device. The app-info test fixes the installed version through
 * the package manager shadow. It then opens SettingActivity with an update version, follows the
 * app-info row into SettingAppInfo, and reads the update state back from its text. The other tests
 * build SettingLargeFileSize or BatteryActivity straight from an intent and check the result
 * intent or the system settings.
 */
package com.naver.android.ncleaner.ui.settings;

import static com.naver.android.ncleaner.ui.settings.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.BatteryActivity;
import com.naver.android.ncleaner.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * App info as SettingActivity opens it, and the two screens only an intent opens: the large-file
 * threshold and the battery toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

	@Test
	public void appInfoShowsVersionUpdateStateStoreLinkAndTerms() {
		// Fixes the version the package manager reports for the app, so the settings row shows
		// 2.1.0 and each update version below is compared against it.
		shadowOf(NCleaner.context.getPackageManager()).getInternalMutablePackageInfo(NCleaner.context.getPackageName()).versionName = "2.1.0";
		// An empty update version and one equal to the installed version both give the "new"
		// state; only the higher 2.2.0 gives the "update" state.
		assertEquals(R.string.setting_app_info_new, state(openAppInfo("")));
		assertEquals(R.string.setting_app_info_new, state(openAppInfo("2.1.0")));
		SettingAppInfo info = openAppInfo("2.2.0");
		assertEquals(R.string.setting_app_info_update, state(info));

		// Tapping the version row starts a view intent for this package's store page.
		info.findViewById(R.id.appVersion).performClick();
		Intent store = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.naver.android.ncleaner", store.getDataString());

		// The terms row starts WebViewActivity; building that activity from the same intent shows
		// it loads the access_url string.
		info.findViewById(R.id.accessTerm).performClick();
		Intent terms = shadowOf(info).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
		assertEquals(web.getString(R.string.access_url), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** SettingActivity given the update version the main screen hands on; its app-info row opened. */
	private static SettingAppInfo openAppInfo(String updateVersionName) {
		// The extra key must be "updateVersionName" for SettingActivity to see the version, as the
		// main screen passes it.
		Intent open = new Intent(NCleaner.context, SettingActivity.class).putExtra("updateVersionName", updateVersionName);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		// Every call also checks that the settings row shows the installed version, whatever
		// update version was given.
		assertEquals("2.1.0", text(setting, R.id.settingAppInfo));
		setting.findViewById(R.id.appInfo).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		// SettingAppInfo is built from the intent SettingActivity started, so it gets exactly the
		// extras SettingActivity passed on.
		return Robolectric.buildActivity(SettingAppInfo.class, intent).setup().get();
	}

	/**
	 * Maps the shown text back to its string id, or to 0 when it matches neither, so an unexpected
	 * text fails the assertEquals on an id.
	 */
	private static int state(SettingAppInfo info) {
		String shown = text(info, R.id.settingAppInfo);
		return shown.equals(info.getString(R.string.setting_app_info_update)) ? R.string.setting_app_info_update
				: shown.equals(info.getString(R.string.setting_app_info_new)) ? R.string.setting_app_info_new : 0;
	}

	@Test
	public void largeFileSliderSetsSizeTextAndReturnsSize() {
		// The size goes in as bytes: 512 MiB puts the slider at 50, half of the 100 that shows
		// 1GB.
		Intent open = new Intent(NCleaner.context, SettingLargeFileSize.class).putExtra("size", 512L * 1024 * 1024);
		SettingLargeFileSize screen = Robolectric.buildActivity(SettingLargeFileSize.class, open).setup().get();
		SeekBar slider = (SeekBar) screen.findViewById(R.id.seekBar);
		assertEquals(50, slider.getProgress());
		assertEquals("512MB", text(screen, R.id.capacityText));

		// Each setProgress runs the slider listener, which rewrites the size text: progress 25
		// shows 256MB, a quarter of 1GB.
		slider.setProgress(100);
		assertEquals("1GB", text(screen, R.id.capacityText));
		slider.setProgress(25);
		assertEquals("256MB", text(screen, R.id.capacityText));
		// Close hands back RESULT_OK with "returnSize" in bytes for the last position, 256 * 1024
		// * 1024, and finishes the screen.
		screen.findViewById(R.id.closeBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(256L * 1024 * 1024, shadowOf(screen).getResultIntent().getLongExtra("returnSize", -1));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void batteryTogglesSwitchTheSystemSettings() {
		// Seeds the phone state before the screen opens: Wi-Fi on, auto-rotation on, brightness
		// 40, master sync off. Bluetooth and the brightness mode are left unset.
		ContentResolver resolver = NCleaner.context.getContentResolver();
		WifiManager wifi = (WifiManager) NCleaner.context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 40);
		ContentResolver.setMasterSyncAutomatically(false);

		BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
		// Each box starts from the phone's state.
		assertTrue(box(battery, R.id.wifiBtn).isChecked());
		// Bluetooth is not switched on here, and the auto-brightness box is unchecked because no
		// automatic mode was written.
		assertFalse(box(battery, R.id.bluetoothBtn).isChecked());
		assertTrue(box(battery, R.id.rotateBtn).isChecked());
		assertFalse(box(battery, R.id.illuBtn).isChecked());
		assertFalse(box(battery, R.id.autoSyncBtn).isChecked());
		SeekBar bright = (SeekBar) battery.findViewById(R.id.brightSeekBar);
		assertEquals(40, bright.getProgress());

		// Each click flips the matching system setting. The brightness box writes
		// SCREEN_BRIGHTNESS_MODE 1, the automatic mode, and the slider writes its progress
		// straight to SCREEN_BRIGHTNESS.
		box(battery, R.id.wifiBtn).performClick();
		box(battery, R.id.bluetoothBtn).performClick();
		box(battery, R.id.rotateBtn).performClick();
		box(battery, R.id.illuBtn).performClick();
		box(battery, R.id.autoSyncBtn).performClick();
		bright.setProgress(200);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, -1));
		assertEquals(1, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));

		// The GPS box changes no setting itself; it opens the system location settings screen.
		box(battery, R.id.gpsBtn).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(battery).getNextStartedActivity().getAction());
	}

	@Test
	public void batteryOpensWithoutBluetoothAndItsBoxIsOff() {
		// With Bluetooth unsupported, the screen still opens, and the box is both unchecked and
		// disabled.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BatteryActivity battery = Robolectric.buildActivity(BatteryActivity.class).setup().get();
		assertFalse(box(battery, R.id.bluetoothBtn).isChecked());
		assertFalse(box(battery, R.id.bluetoothBtn).isEnabled());
	}

	/**
	 * Casts whatever view has the id, so an id that is not a CheckBox throws ClassCastException.
	 */
	private static CheckBox box(Activity activity, int id) {
		return (CheckBox) activity.findViewById(id);
	}
}
