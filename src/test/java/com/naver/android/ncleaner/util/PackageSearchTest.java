package com.naver.android.ncleaner.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.ui.HiddenDBActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Typing in the package DB viewer (HiddenDBActivity) scrolls to the package whose name prefix has the
 * smallest edit distance (AlgorithmUtils) to the typed text, so a missing letter still finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageSearchTest {

	@Test
	public void typedNameSelectsClosestPackageByEditDistance() {
		NCPKGSQLiteDAO dao = NCPKGSQLiteDAO.getInstance();
		for (String pkg : new String[] { "com.alpha.x", "com.beta.y", "org.gamma.z" }) {
			dao.insertPackage(StringCrypto.encrypt(pkg));
			dao.insertDir(StringCrypto.encrypt(pkg + "/cache"), dao.getPackageId(StringCrypto.encrypt(pkg)));
		}
		HiddenDBActivity activity = Robolectric.buildActivity(HiddenDBActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.table_row);

		// "cm.beta.y" is one insert and one delete away from "com.beta.", but differs from every
		// prefix in 8 or more places letter by letter.
		((EditText) activity.findViewById(R.id.pkgname)).setText("cm.beta.y");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getSelectedItemPosition());

		((EditText) activity.findViewById(R.id.pkgname)).setText("org.gam");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getSelectedItemPosition());
	}
}
