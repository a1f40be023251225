package com.naver.android.ncleaner.db;

import com.naver.android.ncleaner.NCleaner;

/**
 * User apps the user chose to exclude (RemoveAppActivity), read by PackageUtils.IsUserExcludePkg.
 */
public class ExcludeUserDAO extends ExcludeDAO {
	private static ExcludeUserDAO instance = null;

	private ExcludeUserDAO() {
		super("ncleaner_exclude_user.db");
	}

	public static synchronized ExcludeUserDAO getInstance() {
		// A new Application (new NCleaner.context) gets its own database
		if (instance == null || instance.context != NCleaner.context) {
			instance = new ExcludeUserDAO();
		}
		return instance;
	}
}
