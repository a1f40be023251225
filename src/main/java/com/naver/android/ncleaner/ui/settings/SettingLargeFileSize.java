/*
 * Edits a file-size threshold with a 0–100 seek bar spanning 0 to 1 GiB and shows it as a sized
 * string. It returns the value as "returnSize" when the close button is tapped.
 */
package com.naver.android.ncleaner.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NCleanerActivity;
import com.naver.android.ncleaner.util.FileUtils;

public class SettingLargeFileSize extends NCleanerActivity {
	SeekBar seekBar;
	TextView capacityTextView;
	long capacitySize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_large_file);
		super.setActionBar(-1, -1, -1);

		ImageButton backBtn = (ImageButton) findViewById(R.id.closeBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent reIntent = new Intent();
				reIntent.putExtra("returnSize", capacitySize);
				setResult(RESULT_OK, reIntent);
				onBackPressed();
			}
		});

		// Defaults to 10 MiB when the caller passes no "size" extra.
		capacitySize = this.getIntent().getLongExtra("size", 10 * 1024 * 1024);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setMax(100);
		capacityTextView = (TextView) findViewById(R.id.capacityText);
		capacityTextView.setText(FileUtils.getFileSizeStringWithUnit(capacitySize));
		// Maps bytes to a percentage of 1 GiB with integer division: the 10 MiB default gives
		// 1048576000/1073741824 = 0, and 512 MiB gives 50. The listener is attached after
		// setProgress, so this positioning does not overwrite capacitySize, and the passed value
		// stays until the user drags.
		int progress = (int) (capacitySize * 100 / (1024l * 1024 * 1024));
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Evaluated left to right, progress*1024*1024 stays within int (at most 104857600)
				// before the long factor widens it. Progress 50 gives 536870912 bytes.
				capacitySize = progress * 1024 * 1024 * 1024l / 100;
				capacityTextView.setText(FileUtils.getFileSizeStringWithUnit(capacitySize));
			}
		});

	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
