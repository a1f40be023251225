/*
 * Reads device and environment facts: RAM, internal storage size, network type, carrier, build,
 * screen size and density, UTC offset, language and default keyboard. In collectLog it gathers
 * them on a new background thread, along with the account list and the preferred home-screen
 * activities. The getters are static and independent. Each one queries a system service, a setting
 * or a /proc file when called and keeps no state between calls. getDisplayMetrics and getDpi need
 * the Context to be an Activity.
 */
package com.naver.android.ncleaner.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectLog {

    /**
     * Returns at once. Every getter below runs on the spawned thread, so the values are read after
     * the caller has moved on, and the same Context is used from that thread. Because
     * getDisplayMetrics and getDpi cast ctx to Activity, any other Context makes the thread stop
     * with ClassCastException before the account and home-activity queries.
     */
    public static void collectLog(final Context ctx) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                String totalMem = getTotalRAM() + "";
                String totalIntMem = getTotalInternalMemorySize() + "";
                String network = getNetworkState(ctx) + "";
                String opName = getMobileSender(ctx);
                String firmwareVersion = Build.ID;
                String firmwareBuild = Build.VERSION.SDK_INT + "";
                String deviceModel = Build.MODEL;
                String deviceBrand = Build.BRAND;
                String resolution = getDisplayMetrics(ctx) + "";
                String dpi = getDpi(ctx) + "";
                String timezone = getTimeZone() + "";
                String language = getLanguage(ctx) + "";
                String keyboardPackage = getKeyboard(ctx) + "";
                AccountManager am = AccountManager.get(ctx);
                Account[] accounts = am.getAccounts();
                for (Account account : accounts) {
                }
                PackageManager pm = ctx.getPackageManager();
                // A MAIN plus HOME filter matches launcher activities. getPreferredActivities
                // fills activities with the components the user has set as default for matching
                // intents, and a null package name asks for all packages.
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_HOME);
                List<IntentFilter> filters = new ArrayList<IntentFilter>();
                filters.add(filter);

                List<ComponentName> activities = new ArrayList<ComponentName>();
                pm.getPreferredActivities(filters, activities, null);

                // Wrapping the list in a HashSet drops duplicate components before it is copied
                // back to a list, so each preferred home component is visited once, in no fixed
                // order.
                for (ComponentName activity : new ArrayList<ComponentName>(new HashSet<ComponentName>(activities))) {
                }
                LocationManager service = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            }
        });
        thread.start();
    }

    /**
     * Scans the enabled input methods for the one whose id equals the secure DEFAULT_INPUT_METHOD
     * setting and returns its package name. If none matches, the loop ends holding the last
     * enabled method, so that method's package is returned. An empty list leaves currentKeyboard
     * null and gives an empty string.
     */
    public static String getKeyboard(Context ctx) {
        InputMethodManager imManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> mInputMethodProperties = imManager.getEnabledInputMethodList();
        int N = mInputMethodProperties.size();
        InputMethodInfo currentKeyboard = null;
        for (int i = 0; i < N; i++) {
            currentKeyboard = mInputMethodProperties.get(i);
            // The setting is read again on each pass. A null setting never equals an id, so that
            // case also falls through to the last entry.
            if (currentKeyboard.getId().equals(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {
                break;
            }
        }
        String currentKeyboardPkgName = "";
        if (currentKeyboard != null) {
            currentKeyboardPkgName = currentKeyboard.getPackageName();
        }
        return currentKeyboardPkgName;
    }

    /**
     * Returns only the language code of the resource configuration's locale, for example "en" for
     * English (United States). The country name and code are read but are not part of the result.
     */
    public static String getLanguage(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        String countryName = locale.getDisplayCountry();
        String countryCode = locale.getCountry();
        String languageCode = locale.getLanguage();

        return languageCode;
    }


    /**
     * Gives the device's current UTC offset as "+HH:MM". The SimpleDateFormat uses the default
     * time zone, not the calendar's GMT zone, so only the instant comes from cal. For a zone at
     * UTC+9, pattern "Z" gives "+0900", which the two substrings split into "+09" and "00" to make
     * "+09:00".
     */
    public static String getTimeZone() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), java.util.Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String tz = sdf.format(cal.getTime());
        return (tz.substring(0, 3) + ":" + tz.substring(3, 5));
    }

    public static String getDisplayMetrics(Context ctx) {
        // ctx must be an Activity because it is cast to one to reach its window manager. The
        // result puts width first with an uppercase X, for example "1080X1920".
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;
        String resolution = deviceWidth + "X" + deviceHeight;
        return resolution;
    }

    public static int getDpi(Context ctx) {
        // The same Activity precondition applies. densityDpi is the screen's density bucket, such
        // as 480 on an xxhdpi screen.
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int density = outMetrics.densityDpi;
        return density;
    }


    /**
     * Return codes: 0 wifi, 1 mobile, 2 mobile with WiMAX network info present, 3 neither
     * connected. Mobile is checked first, so it wins when both are connected. A device without a
     * mobile radio (a Wi-Fi-only tablet) has no mobile info and counts as not on mobile.
     */
    public static int getNetworkState(Context ctx) {
        ConnectivityManager cManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // -1 is only a starting value, because every branch below assigns one of 0 to 3.
        int activateNetwork = -1;
        if (mobile != null && mobile.isConnected()) {
            NetworkInfo wimax = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            activateNetwork = 1;
            if (wimax != null) {
                activateNetwork = 2;
            }
        } else {
            if (wifi.isConnected()) {
                activateNetwork = 0;
            } else {
                activateNetwork = 3;
            }
        }

        return activateNetwork;
    }

    public static String getMobileSender(Context ctx) {
        TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the name of the operator of the network the phone is registered on, not the name
        // of the SIM's issuer.
        String carrierName = tManager.getNetworkOperatorName();
        return carrierName;
    }

    /**
     * Returns the capacity in bytes of the partition holding the data directory, as block count
     * times block size. Both ints are widened to long before they are multiplied, so 7,000,000
     * blocks of 4096 bytes give 28,672,000,000 without int overflow.
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Returns total RAM as text, read from the first line of /proc/meminfo, which the kernel
     * writes as "MemTotal: <n> kB". The number is taken as kilobytes and scaled in steps of 1024,
     * and the largest unit whose value exceeds 1 is used, with up to two decimals. For 2,048,000
     * kB, mb = 2000, gb ≈ 1.953 and tb < 1, so the result is "1.95 GB". An IOException yields an
     * empty string.
     */
    public static String getTotalRAM() {

        RandomAccessFile reader = null;
        String load = null;
        DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
        double totRam = 0;
        String lastValue = "";
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value = "";
            // Keeps the last digit run, which on "MemTotal: 2048000 kB" is the only one. A line
            // with no digits leaves value empty, and Double.parseDouble then throws
            // NumberFormatException, which this method does not catch.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            totRam = Double.parseDouble(value);
            double mb = totRam / 1024.0;
            double gb = totRam / 1048576.0;
            double tb = totRam / 1073741824.0;

            if (tb > 1) {
                lastValue = twoDecimalForm.format(tb).concat(" TB");
            } else if (gb > 1) {
                lastValue = twoDecimalForm.format(gb).concat(" GB");
            } else if (mb > 1) {
                lastValue = twoDecimalForm.format(mb).concat(" MB");
            } else {
                lastValue = twoDecimalForm.format(totRam).concat(" KB");
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return lastValue;
    }


}
