/*
 * Screen of switches for device settings that affect battery use: Wi-Fi, mobile data, Bluetooth,
 * automatic brightness, auto-rotate, master sync, a location shortcut and a brightness slider.
 * onCreate pads and sizes the rows, reads each current state from the system into its control, and
 * only then attaches the listener that writes the user's change back, so the initial setChecked
 * and setProgress calls write nothing. Mobile data is switched by reflection on the connectivity
 * service, and the location box only opens the system location screen.
 */
package com.naver.android.ncleaner.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BatteryActivity extends NCleanerActivity {

	LinearLayout actionBar, emptyLayer;
	CheckBox wifiBtn;
	CheckBox dataBtn;
	CheckBox bluetoothBtn;
	CheckBox illuBtn;
	ImageButton closeBtn;
	CheckBox autoSyncBtn;
	CheckBox gpsBtn;
	CheckBox autoRotateBtn;
	TextView actionBarText, textViewBig[];
	SeekBar seekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery);
		super.setActionBar(-1, R.string.battery_main, -1);

		// Every row container gets the same dimension-based padding, with the bottom left at zero.
		LinearLayout appContentListlayout = (LinearLayout)this.findViewById(R.id.content1);
		int padding = SizeUtils.getAdjPxSize( R.dimen.setting_padding );
		appContentListlayout.setPadding( padding, padding, padding, 0 );

		appContentListlayout = (LinearLayout)this.findViewById(R.id.content2);
		appContentListlayout.setPadding( padding, padding, padding, 0 );

		appContentListlayout = (LinearLayout)this.findViewById(R.id.content3);
		appContentListlayout.setPadding( padding, padding, padding, 0 );

		appContentListlayout = (LinearLayout)this.findViewById(R.id.content4);
		appContentListlayout.setPadding( padding, padding, padding, 0 );

		appContentListlayout = (LinearLayout)this.findViewById(R.id.content5);
		appContentListlayout.setPadding( padding, padding, padding, 0 );

		appContentListlayout = (LinearLayout)this.findViewById(R.id.content6);
		appContentListlayout.setPadding( padding, padding, padding, 0 );

		appContentListlayout = (LinearLayout)this.findViewById(R.id.content7);
		appContentListlayout.setPadding( padding, padding, padding, 0 );

		// Seven large labels, one per setting row, sized and padded in the loop below.
		textViewBig = new TextView[7];

		textViewBig[0] = (TextView)findViewById(R.id.text1);
		textViewBig[1] = (TextView)findViewById(R.id.text2);
		textViewBig[2] = (TextView)findViewById(R.id.text3);
		textViewBig[3] = (TextView)findViewById(R.id.text4);
		textViewBig[4] = (TextView)findViewById(R.id.text5);
		textViewBig[5] = (TextView)findViewById(R.id.text6);
		textViewBig[6] = (TextView)findViewById(R.id.text7);

		for(int i = 0; i < textViewBig.length; i++) {
			SizeUtils.setTextSize( textViewBig[i], R.dimen.setting_big_text );
			textViewBig[i].setPadding(padding, padding, padding, padding);
		}

		// Each check box below is laid out size*2 wide by size high.
		int size = SizeUtils.getAdjPxSize( R.dimen.setting_check );

		LinearLayout checkLayer = (LinearLayout)findViewById(R.id.checkLayer1);
		checkLayer.setPadding( padding, padding, padding, padding );

		LinearLayout checkLayer1 = (LinearLayout)findViewById(R.id.checkLayer2);
		checkLayer1.setPadding( padding, padding, padding, padding );

		LinearLayout checkLayer2 = (LinearLayout)findViewById(R.id.checkLayer3);
		checkLayer2.setPadding( padding, padding, padding, padding );

		LinearLayout checkLayer3 = (LinearLayout)findViewById(R.id.checkLayer4);
		checkLayer3.setPadding( padding, padding, padding, padding );

		LinearLayout checkLayer4 = (LinearLayout)findViewById(R.id.checkLayer5);
		checkLayer4.setPadding( padding, padding, padding, padding );

		LinearLayout checkLayer5 = (LinearLayout)findViewById(R.id.checkLayer6);
		checkLayer5.setPadding( padding, padding, padding, padding );

		LinearLayout checkLayer6 = (LinearLayout)findViewById(R.id.checkLayer7);
		checkLayer6.setPadding( padding, padding, padding, padding );

		wifiBtn = (CheckBox)findViewById(R.id.wifiBtn);
		wifiBtn.setLayoutParams( new LinearLayout.LayoutParams( size*2, size ) );
		final WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
		// A Wi-Fi that is still turning on or off shows as unchecked.
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			wifiBtn.setChecked( true );
		} else {
			wifiBtn.setChecked( false );
		}

		// Attached after the initial setChecked, so the state read above is not written back; from
		// here each tap turns Wi-Fi on or off through WifiManager.
		wifiBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wifiManager.setWifiEnabled( isChecked );
			}
		});

		dataBtn = (CheckBox)findViewById(R.id.dataBtn);
		dataBtn.setLayoutParams( new LinearLayout.LayoutParams( size*2, size ) );
		ConnectivityManager connectivity = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is connected, which the branch below
		// handles.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if(info != null) {
			// Checked only when mobile data is the active network, so mobile data behind an
			// active Wi-Fi shows as off.
			if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
				dataBtn.setChecked( true );
			} else {
				dataBtn.setChecked( false );
			}
		} else { // no active network
			dataBtn.setChecked( false );
		}

		dataBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Reaches setMobileDataEnabled on the private mService object by reflection; any
				// other lookup failure returns quietly and the box keeps the state the user chose.
				ConnectivityManager conman = (ConnectivityManager)BatteryActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Class.forName on the runtime class name gives the concrete manager class whose
				// declared fields are searched, rather than the ConnectivityManager type.
				Class conmanClass = null;
				try {
					conmanClass = Class.forName(conman.getClass().getName());
				} catch (ClassNotFoundException e1) {
					return;
				}
				Field connectivityManagerField = null;
				try {
					connectivityManagerField = conmanClass.getDeclaredField("mService");
				} catch (NoSuchFieldException e1) {
					return;
				}
				// mService is private, so access checks must be lifted before get.
				connectivityManagerField.setAccessible(true);
				Object connectivityManager = null;
				try {
					// Reads this instance's mService object; its runtime class is the one searched
					// for setMobileDataEnabled.
					connectivityManager = connectivityManagerField.get(conman);
				} catch (IllegalAccessException e) {
					return;
				} catch (IllegalArgumentException e) {
					return;
				}
				Class connectivityManagerClass = null;
				try {
					connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
				} catch (ClassNotFoundException e) {
					return;
				}
				Method setMobileDataEnabledMethod = null;
				try {
					// Looked up with a single primitive boolean parameter, matching the isChecked
					// argument passed to invoke.
					setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				} catch (NoSuchMethodException e) {
					// Without the call the change can't be made, so the box goes back.
					buttonView.setChecked(!isChecked);
					return;
				}
				// Lets invoke reach the method even when it is not public.
				setMobileDataEnabledMethod.setAccessible(true);

				try {
					// A refused change puts the box back. Inside this listener setChecked does
					// not call it again.
					setMobileDataEnabledMethod.invoke(connectivityManager, isChecked);
				} catch (IllegalAccessException e) {
					buttonView.setChecked(!isChecked);
				} catch (IllegalArgumentException e) {
					buttonView.setChecked(!isChecked);
				} catch (InvocationTargetException e) {
					// InvocationTargetException carries whatever setMobileDataEnabled itself
					// threw.
					buttonView.setChecked(!isChecked);
				}
			}
		});

		bluetoothBtn = (CheckBox)findViewById(R.id.bluetoothBtn);
		bluetoothBtn.setLayoutParams( new LinearLayout.LayoutParams( size*2, size ) );
		// getDefaultAdapter returns null on hardware without Bluetooth. The listener below calls
		// adapter without a check, and user taps reach it only when the box is enabled, which the
		// setEnabled call ties to a non-null adapter.
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no adapter; its box stays off and can't be switched.
		bluetoothBtn.setEnabled(adapter != null);
		// Only STATE_ON counts, so a radio still turning on or off reads as unchecked.
		if(adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
			bluetoothBtn.setChecked( true );
		} else {
			bluetoothBtn.setChecked( false );
		}

		bluetoothBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// enable and disable only start the change, so the radio may still be switching
				// after the box flips.
				if(isChecked) {
					adapter.enable();
				} else {
					adapter.disable();
				}
			}
		});

		illuBtn = (CheckBox)findViewById(R.id.illuBtn);
		illuBtn.setLayoutParams( new LinearLayout.LayoutParams( size*2, size ) );
		int illu = 0;
		try {
			illu = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
		}
		// A missing setting leaves illu at 0, which is manual mode.
		if(illu == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			illuBtn.setChecked( true );
		} else {
			illuBtn.setChecked( false );
		}

		illuBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the brightness mode straight into system settings: ticked selects
				// automatic, unticked manual.
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, isChecked ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		});

		autoRotateBtn = (CheckBox)findViewById(R.id.rotateBtn);
		autoRotateBtn.setLayoutParams( new LinearLayout.LayoutParams( size*2, size ) );
		// A missing setting leaves autoRotate at 0, shown as off; only the value 1 counts as on.
		int autoRotate = 0;
		try {
			autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {
		}
		if(autoRotate == 1) {
			autoRotateBtn.setChecked( true );
		} else {
			autoRotateBtn.setChecked( false );
		}

		autoRotateBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores 1 for rotation on and 0 for off, the same encoding read above.
				Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, isChecked ? 1: 0);
			}
		});

		autoSyncBtn = (CheckBox)findViewById(R.id.autoSyncBtn);
		autoSyncBtn.setLayoutParams( new LinearLayout.LayoutParams( size*2, size ) );
		// Master sync is one device-wide flag covering every account's automatic sync, so this box
		// reads and writes that single value.
		autoSyncBtn.setChecked( ContentResolver.getMasterSyncAutomatically() );

		autoSyncBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ContentResolver.setMasterSyncAutomatically( isChecked );
			}
		});

		gpsBtn = (CheckBox)findViewById(R.id.gpsBtn);
		gpsBtn.setLayoutParams( new LinearLayout.LayoutParams( size*2, size ) );
		// The box is never set from the system's location state, and a tap in either direction
		// only opens the location settings screen while the box keeps whatever state the tap gave
		// it.
		gpsBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent intentOpenLocationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intentOpenLocationSettings);
			}
		});

		seekBar = (SeekBar)findViewById(R.id.brightSeekBar);
		// The range 0 to 255 matches the stored screen brightness value, so progress is written
		// unchanged.
		seekBar.setMax( 255 );
		int brightWindow = 0;
		try {
			brightWindow = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}
		// Set before the listener is attached, so showing the current value writes nothing; a
		// missing setting shows as 0.
		seekBar.setProgress( brightWindow );
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each step of a drag writes the setting, and fromUser is not checked, so any
				// later setProgress call would write too.
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Finishes directly rather than passing the back press to the superclass.
		this.finish();
	}
}
