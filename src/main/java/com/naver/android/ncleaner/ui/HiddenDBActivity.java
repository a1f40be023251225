/*
 * Lists the package database entries, grouped by package id, with each package's app names and
 * decrypted directories, and lets the user jump to the closest package name by typing. onCreate
 * reads the directory cursor once into pkgIdMap. DbTableAdapter then draws its rows straight from
 * that map, and packageNameList follows the same order, so a list index equals a row position. The
 * export and encrypt handlers pass a directory under external storage to the DAO singleton and
 * show a dialog that names the files.
 */
package com.naver.android.ncleaner.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.db.NCPKGSQLiteDAO;
import com.naver.android.ncleaner.util.AlgorithmUtils;
import com.naver.android.ncleaner.util.StringCrypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HiddenDBActivity extends NCleanerActivity {

	/**
	 * Packages keyed by the integer id from cursor column 0; SparseArray keeps its keys sorted, so
	 * valueAt order is ascending id, and that is the row order of the list.
	 */
	SparseArray<Package> pkgIdMap = new SparseArray<Package>();

	/**
	 * Filled after pkgIdMap is complete and in the same valueAt order, so the best index found
	 * while typing is also the ListView position.
	 */
	ArrayList<String> packageNameList = new ArrayList<String>();
	ListView cursorListView;
	EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hidden_db);

		cursorListView = (ListView) findViewById(R.id.table_row);
		// Each row carries a package id, the encrypted package name and one encrypted directory; a
		// package with three directories arrives as three rows with the same id.
		Cursor cursor = NCPKGSQLiteDAO.getInstance().getDirList();
		while (cursor.moveToNext()) {
			int pkgId = cursor.getInt(0);
			// Only the first row for an id builds the Package; the app-name lookup gets the name
			// still encrypted, while the Package stores the decrypted one.
			if (pkgIdMap.get(pkgId) == null) {
				HashMap<String, String> appNameMap = NCPKGSQLiteDAO.getInstance()
						.getAppNameMap(cursor.getString(1));
				Package pack = new Package(cursor.getString(0), StringCrypto.decrypt(cursor
						.getString(1)), appNameMap);
				pkgIdMap.put(pkgId, pack);
			}
			// Every row, the first included, adds its decrypted directory to the Package for its
			// id.
			pkgIdMap.get(pkgId).addDir(StringCrypto.decrypt(cursor.getString(2)));
		}
		cursor.close();

		TextView dbVersion = (TextView) findViewById(R.id.db_version);
		dbVersion.setText("Cur DB Ver: " + NCPKGSQLiteDAO.getInstance().getVersion() + ", "
				+ pkgIdMap.size() + " Packages");

		DbTableAdapter cursorAdapter = new DbTableAdapter();
		cursorListView.setAdapter(cursorAdapter);

		for (int i = 0; i < pkgIdMap.size(); i++) {
			packageNameList.add(pkgIdMap.valueAt(i).pkgName);
		}

		editText = (EditText) findViewById(R.id.pkgname);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typed text is compared with each name cut or padded to the same length, so a
				// typed prefix scores as a close match; for "com.a", "com.android.x" becomes
				// "com.a" and "ab" becomes "ab" plus three spaces.
				String srcText = editText.getText().toString();
				String pkgName = "";

				int indexOfMinVal = Integer.MAX_VALUE;
				int minVal = Integer.MAX_VALUE, cnt = 0;
				for (String element : packageNameList) {
					pkgName = element;
					if (srcText.length() > pkgName.length()) {
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < srcText.length() - pkgName.length(); i++)
							sb.append(" ");
						pkgName += sb.toString();
					} else {
						pkgName = pkgName.substring(0, srcText.length());
					}
					int editDistance = AlgorithmUtils.getEditDistance(srcText, pkgName);
					// Strict comparison keeps the earliest name when two names tie on distance.
					if (minVal > editDistance) {
						minVal = editDistance;
						indexOfMinVal = cnt;
					}
					cnt++;
				}
				// Scrolls the list to the best-scoring row.
				cursorListView.setSelection(indexOfMinVal);
			}
		});
	}

	/**
	 * Holds one package id with its decrypted name, its app names keyed by the string passed to
	 * getAppName, and its directories in cursor row order.
	 */
	class Package {

		private String id;
		private String pkgName;
		private HashMap<String, String> appNameMap = new HashMap<String, String>();
		private ArrayList<String> dirList = new ArrayList<String>();

		public Package(String id, String pkgName, HashMap<String, String> appNameMap) {
			this.id = id;
			this.pkgName = pkgName;
			// The map passed in replaces the empty default map.
			this.appNameMap = appNameMap;
		}

		public String getId() {
			return id;
		}

		public String getPkgName() {
			return pkgName;
		}

		public String getAppName(String lang) {
			return appNameMap.get(lang);
		}

		public HashMap<String, String> getAppNameMap() {
			return appNameMap;
		}

		public ArrayList<String> getDir() {
			return dirList;
		}

		public void addDir(String dir) {
			dirList.add(dir);
		}
	}

	/**
	 * Presents pkgIdMap in its index order, one row per package; the item id is just the position.
	 */
	class DbTableAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return pkgIdMap.size();
		}

		@Override
		public Object getItem(int position) {
			return pkgIdMap.valueAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so both text fields that get appended to below are cleared first;
			// a reused row would otherwise keep the previous package's lines.
			if (convertView == null) {
				convertView = NCleaner.inflater.inflate(R.layout.lv_item_cache_db, parent, false);
			}

			TextView tvPkgId = (TextView) convertView.findViewById(R.id.pkg_info);
			tvPkgId.setTextColor(NCleaner.colorLightBlack);

			TextView tvAppName = (TextView) convertView.findViewById(R.id.app_name);
			tvAppName.setTextColor(NCleaner.colorLightBlack);

			TextView tvDir = (TextView) convertView.findViewById(R.id.dir);
			tvDir.setText("");
			Package row = pkgIdMap.valueAt(position);
			// The header reads like "12. com.example.app (3 directory)".
			tvPkgId.setText(row.getId() + ". " + row.getPkgName() + " (" + row.getDir().size()
					+ " directory)");

			tvAppName.setText("");
			// App names are printed one "key: value" per line, in the map's iteration order, which
			// a HashMap does not fix.
			Iterator iterator = row.getAppNameMap().entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, String> e = (Map.Entry<String, String>) iterator.next();
				tvAppName.append("    " + e.getKey() + ": " + e.getValue() + "\n");
			}
			iterator = row.getDir().iterator();
			while(iterator.hasNext()) {
				String dir = (String)iterator.next();
				tvDir.append("        " + dir + "\n");
			}

			return convertView;
		}
	}

	/**
	 * The dialog is shown before the export call runs; the file name in the message is fixed text,
	 * and only the directory path goes to the DAO.
	 */
	public void export(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("New File Generated: /Android/data/" + NCleaner.context.getPackageName()
				+ "/ncleaner_pkg_info.db_decrypted");
		dialog.setPositiveButton(R.string.capacity_popup_close, null);
		dialog.show();

		NCPKGSQLiteDAO.getInstance().export(
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
						+ NCleaner.context.getPackageName());
	}

	/**
	 * Shows fixed input and output file names, then passes the same directory that export uses to
	 * the DAO's encrypt call.
	 */
	public void encrypt(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Input file: /Android/data/" + NCleaner.context.getPackageName()
				+ "/ncleaner_pkg_info.db_decrypted" + "\n"
				+ "Output file: /Android/data/" + NCleaner.context.getPackageName()
				+ "/ncleaner_pkg_info.db_encrypted");

		dialog.setPositiveButton(R.string.capacity_popup_close, null);
		dialog.show();

		NCPKGSQLiteDAO.getInstance().encrypt(
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
						+ NCleaner.context.getPackageName());
	}
}
