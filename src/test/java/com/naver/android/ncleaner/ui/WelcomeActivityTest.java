/*
 * Robolectric tests of the welcome pager. They check the button label on each page, the terms
 * page's start button that does nothing until its box is ticked, the terms web page loading again
 * after a rotation without leaving a progress dialog, and the first-launch shortcut offer. Each
 * test builds its own activity through an ActivityController and ends it with pause, stop and
 * destroy. The pager is static, so tests move it through the class, and results are read back from
 * the app's shared preferences and the shadow activity.
 */
package com.naver.android.ncleaner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void labelFollowsPagesAndStartIsInertUntilTicked() {
		// setup() drives the activity through create, start and resume, so its pager and pages
		// exist before any view is looked up.
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity activity = controller.get();
		AppStartTest.idle();
		TextView label = (TextView) activity.findViewById(R.id.welcome_btn);

		// The expected labels are "Start" on index 3 and "Skip" on index 2.
		WelcomeActivity.mPager.setCurrentItem(3);
		AppStartTest.idle();
		assertEquals("Start", label.getText().toString());
		WelcomeActivity.mPager.setCurrentItem(2);
		AppStartTest.idle();
		assertEquals("Skip", label.getText().toString());
		WelcomeActivity.mPager.setCurrentItem(4);
		AppStartTest.idle();
		// On index 4, the terms page, both the label button and the page indicator are expected to
		// be hidden.
		assertEquals(View.INVISIBLE, label.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcome_indicator).getVisibility());

		// Entry 4 of pageList is the terms fragment; its view holds the checkbox and the start
		// button.
		View page = activity.pageList.get(4).getView();
		CheckBox box = (CheckBox) page.findViewById(R.id.termChBox);
		View start = page.findViewById(R.id.btn_start);
		// An alpha of 100 out of 255 marks the button as dimmed while the box is unticked.
		assertEquals(100, ((GradientDrawable) start.getBackground()).getAlpha());
		// With the box unticked, a click must store no acceptance, must not finish the activity
		// and must start nothing.
		start.performClick();
		assertFalse(NCleaner.sharedPref.getBoolean("isAccessTerm", false));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The label ticks and unticks the box; the button lights up only while ticked.
		page.findViewById(R.id.termText).performClick();
		assertTrue(box.isChecked());
		assertEquals(255, ((GradientDrawable) start.getBackground()).getAlpha());
		page.findViewById(R.id.termText).performClick();
		assertFalse(box.isChecked());
		// The box is unticked again, so this second click must also be inert.
		start.performClick();
		assertFalse(NCleaner.sharedPref.getBoolean("isAccessTerm", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.pause().stop().destroy();
	}

	@Test
	public void termsLoadAfterRotationAndARedirectLeavesNoProgressShowing() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity.mPager.setCurrentItem(4);
		AppStartTest.idle();
		// recreate() replaces the activity, as a rotation does, while the static pager stays on
		// index 4.
		controller.recreate();
		AppStartTest.idle();
		// Moving away and back re-selects the terms page on the recreated activity.
		WelcomeActivity.mPager.setCurrentItem(3);
		WelcomeActivity.mPager.setCurrentItem(4);
		AppStartTest.idle();
		// controller.get() now returns the new instance, so pageList is read from the recreated
		// activity.
		AccessTermFragment terms = (AccessTermFragment) controller.get().pageList.get(4);
		String url = terms.getString(R.string.access_url);
		assertEquals(url, shadowOf(terms.webView).getLastLoadedUrl());

		// The page starts twice, redirected, and finishes once.
		WebViewClient client = shadowOf(terms.webView).getWebViewClient();
		client.onPageStarted(terms.webView, url, null);
		client.onPageStarted(terms.webView, url + "?r", null);
		client.onPageFinished(terms.webView, url + "?r");
		// getShownDialogs keeps every dialog shown during the test, so a ProgressDialog that
		// stayed open after the redirect would fail here.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
		controller.pause().stop().destroy();
	}

	@Test
	public void firstLaunchOffersShortcutOnce() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		AppStartTest.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// Accepting the first-launch dialog should send the launcher's shortcut broadcast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStartTest.idle();

		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is taken as the shortcut, which requires at least one to have been
		// sent.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(controller.get().getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The default of true means this passes only if the activity actually stored false.
		assertFalse(NCleaner.sharedPref.getBoolean("isFirstLaunch", true));
		controller.pause().stop().destroy();

		// reset() clears the latest dialog, so a null below proves the second launch showed none.
		ShadowAlertDialog.reset();
		controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		AppStartTest.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.pause().stop().destroy();
	}
}
