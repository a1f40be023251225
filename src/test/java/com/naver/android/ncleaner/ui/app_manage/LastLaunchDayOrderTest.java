package com.naver.android.ncleaner.ui.app_manage;

import static org.junit.Assert.assertEquals;

import com.naver.android.ncleaner.ui.app_manage.AppFragment.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The "unused time" sort (AppFragment.LastLaunchTimeComparator) compares last launches by day
 * (TimeUtils.getRoundUpDayMillis): never-launched apps first, then the oldest day, and apps of the
 * same day by label whatever their hour.
 */
@RunWith(RobolectricTestRunner.class)
public class LastLaunchDayOrderTest {

	@Test
	public void unusedTimeSortComparesByDayThenLabel() {
		AppFragment fragment = new AppFragment();
		List<AppInfo> apps = new ArrayList<AppInfo>(Arrays.asList(
				fragment.new AppInfo("p.a", "a late", 0, 0, 1, at(10, 23, 59), null),
				fragment.new AppInfo("p.b", "b early", 0, 0, 1, at(10, 0, 1), null),
				fragment.new AppInfo("p.c", "c day before", 0, 0, 1, at(9, 23, 59), null),
				fragment.new AppInfo("p.d", "d never", 0, 0, 0, 0, null)));

		Collections.sort(apps, new AppFragment.LastLaunchTimeComparator());

		List<String> labels = new ArrayList<String>();
		for (AppInfo app : apps) {
			labels.add(app.getLabel());
		}
		assertEquals(Arrays.asList("d never", "c day before", "a late", "b early"), labels);
	}

	/** Local time on the given day of June 2026. */
	private static long at(int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2026, Calendar.JUNE, day, hour, minute);
		return calendar.getTimeInMillis();
	}
}
