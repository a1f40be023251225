/*
 * Provides static file-system helpers: recursive size sums, deletion of files or whole folder
 * trees, searches for empty folders and for files over a size limit, per-category storage totals,
 * file copying, size-to-text formatting and extension-to-icon lookup. The tree walkers recurse
 * through File.listFiles and treat an unreadable folder, whose listing is null, as empty, or stop
 * quietly. getLargeAndApk and getFileInfo do their work inside FileFilter callbacks that recurse
 * and always reject, so the lists passed in carry the results. Static state is shared:
 * sLargeFileSize sets the limit for both large-file searches, mIconMap caches icons after the
 * first getIcon call, and dirFilter is set only once a FileUtils has been constructed.
 */
package com.naver.android.ncleaner.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.naver.android.ncleaner.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FileUtils {

    /**
     * Accepts only directories. It is assigned in the constructor, so it stays null until some
     * FileUtils is constructed. getEmptyFolders then lists every entry, and its recursion drops
     * plain files at the isFile check.
     */
    static FileFilter dirFilter;
    /**
     * Maps extensions to icons. The first getIcon call fills it using that call's Context
     * resources, and later calls reuse it.
     */
    static HashMap<String, Drawable> mIconMap = null;

    /**
     * 10 MiB is 10,485,760 bytes. A file must be strictly larger than this to count as large in
     * LargeAndApkFilter and getLargeUri. The field is public and mutable, so a change affects
     * every later search.
     */
    public static long sLargeFileSize = 10 * 1024 * 1024;

    /**
     * Indexed by the number of 1024 steps, from 0 for bytes to 4 for terabytes.
     */
    private static final String[] UNITS = {"B","KB","MB","GB","TB"};
    /**
     * Shared by the two-argument toReadableFileSize. It uses grouping separators and at most one
     * decimal, for example "1.5" or "1,023".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");

    FileUtils() {
        dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
    }

    /**
     * Returns the external storage root as an absolute path with a trailing slash when it is
     * mounted. Otherwise it builds the relative path "unmounted/", resolved against the process
     * working directory. Either way it returns null when the chosen path does not exist, so
     * callers must handle null.
     */
    public static File getSdRoot() {
        String state = Environment.getExternalStorageState();
        String sdPath = "unmounted/";
        
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }

        File file = new File(sdPath);
        if (!file.exists()) {
            file = null;
        }
        return file;
    }

    /**
     * A plain file returns its length, and a folder returns the sum of everything beneath it,
     * recursively. null gives 0.
     */
    public static long getDirSize(final File entry) {
        if (entry == null) {
            return 0;
        }

        if (entry.isFile()) {
            return entry.length();
        }
        
        long dirSize = 0;

        try {
            // listFiles returns null for an unreadable or missing folder, and iterating over null
            // throws NullPointerException, which the catch swallows. Such a folder therefore
            // contributes 0, and a failure partway through keeps the partial sum.
            for (final File file : entry.listFiles()) {
                dirSize += getDirSize(file);
            }
        } catch (final Exception e) {
        }

        return dirSize;
    }
    
    /**
     * Sums only the files directly inside entry, skipping subfolders and their contents. A plain
     * file or null gives 0.
     */
    public static long getDirSizeExcludeSubFolder(final File entry) {
        if (entry == null) {
            return 0;
        }

        if (entry.isFile()) {
            return 0;
        }
        
        long dirSize = 0;

        try {
            for (final File file : entry.listFiles()) {
                if(file.isFile()){
                    dirSize += file.length();
                }
            }
        } catch (final Exception e) {
        }

        return dirSize;
    }
    
    /**
     * Deletes only the files directly inside entryDir and leaves subfolders and their contents in
     * place. Returns false for null or a plain file. It also returns false when any single delete
     * fails, but it still tries the remaining files.
     */
    public static boolean delSubFiles(final File entryDir) {
        if (entryDir == null) {
            return false;
        }

        if (entryDir.isFile()) {
            return false;
        }

        boolean bDeleted = true;

        // listFiles() returns null for folders that cannot be read; they count as empty
        File[] fArray = entryDir.listFiles();
        for (final File file : fArray != null ? fArray : new File[0]) {
            if (file.isFile()) {
                if (!file.delete()) {
                    bDeleted = false;
                }
            }
        }

        return bDeleted;
    }


    /**
     * Works depth-first: children are removed before the folder itself, because File.delete only
     * removes an empty directory. A plain file is simply deleted. Returns true only if every
     * delete succeeds. A path that does not exist lists as empty and then fails its own delete,
     * giving false.
     */
    public static boolean delEntireDir(final File entry) {
        if (entry == null) {
            return false;
        }

        if (entry.isFile()) {
            return entry.delete();
        }

        boolean bDeleted = true;

        try {
            // listFiles() returns null for a folder that cannot be read; it counts as empty, and
            // the folder's own delete below decides the result.
            File[] fArray = entry.listFiles();
            for (final File file : fArray != null ? fArray : new File[0]) {
                if (!delEntireDir(file)) {
                    bDeleted = false;
                }
            }
            if (!entry.delete()) {
                bDeleted = false;
            }
        } catch (final Exception e) {
        }

        return bDeleted;
    }

    public static void deleteFile(String strPath) {
        File entry = new File(strPath);

        if (entry == null || !entry.exists()) {
            return;
        }

        // Depth-first, for the same reason as delEntireDir: the directory must be empty before
        // entry.delete() can succeed. Failures are ignored, and an unreadable folder counts as
        // empty.
        if (entry.isDirectory()) {
            File[] fArray = entry.listFiles();
            for (final File file : fArray != null ? fArray : new File[0]) {
                deleteFile(file.getAbsolutePath());
            }
        }
        entry.delete();

    }

    /**
     * Collects the paths of all empty folders under the given entry.
     *
     * @param arrList receives the paths of the empty folders found.
     * @param entry
     */
    public static void getEmptyFolders(ArrayList<String> arrList, File entry) {
        if (entry == null) {
            return;
        }
        if (entry.isFile()) {
            return;
        }


        File[] fArray = entry.listFiles();
        // listFiles() returns null for folders that cannot be read
        if (fArray != null) {
            // A folder counts as empty only when it has no entries at all, hidden files included.
            // A folder that holds nothing but empty subfolders is not added itself, only those
            // subfolders are: for a/b with b empty, "a/b" is added but "a" is not.
            if (entry.listFiles().length == 0) {
                arrList.add(entry.toString());
            }
            else {
                try {
                    // Only subdirectories are visited. Any exception stops the scan of the
                    // remaining siblings without reporting an error.
                    for (final File file : entry.listFiles(dirFilter)) {
                        // directory
                        getEmptyFolders(arrList, file);
                    }
                } catch (final Exception e) {
                }
            }
		}
	}


    /**
     * Appends every regular file below entry to list, depth-first in listing order. A plain file,
     * a missing, unreadable or empty folder adds nothing. An exception quietly ends the walk of
     * that folder's remaining entries.
     */
    public static void getChildFiles(File entry, ArrayList<File> list){

        if (entry == null) {
            return;
        }

        File[] fArray = entry.listFiles();
        // listFiles() returns null for folders that cannot be read
        if (fArray == null || entry.listFiles().length==0) {
            return;
        }
        
        try {
            for (final File file : entry.listFiles()) {
                if (file.isDirectory()) {
                    // directory
                    getChildFiles(file, list);
                }else if(file.isFile()){
                    list.add(file);
                }               
            }
        } catch (final Exception e) {
        } 
    }

    /**
     * Adds to lgFiles every file anywhere under entry that is larger than sLargeFileSize and whose
     * name is not a key in existMap. The recursion happens inside LargeAndApkFilter.accept, which
     * always rejects, so fArray is empty and lgFiles is the only result.
     */
    public static void getLargeAndApk(File entry, ArrayList<File> lgFiles, HashMap<String, Object> existMap){
        if (entry == null) {
            return;
        }

        // the filter collects the matching files itself while listing
        File[] fArray = entry.listFiles(new LargeAndApkFilter(lgFiles, existMap));
    
        if (fArray == null || fArray.length==0) {
            return;
        }       
    }
    
    /**
     * Adds the byte sizes of all files under entry into storageList by category, through the
     * FileInfo filter. storageList must already hold at least four entries, because FileInfo reads
     * and replaces indices 0 to 3.
     */
    public static void getFileInfo(File entry, ArrayList<Long> storageList){
        if (entry == null) {
            return;
        }
        
        File[] fArray = entry.listFiles(new FileInfo(storageList));
        
        if (fArray == null || fArray.length==0) {
            return;
        }

    }
    
    /**
     * Finds large files through the MediaStore index instead of walking the disk. It asks the
     * external Files table for rows larger than sLargeFileSize, largest first. It adds each row
     * whose path is still an existing file and whose lowercased parent folder path is not a key in
     * existMap. With the default limit the selection reads size > 10485760. Unlike
     * LargeAndApkFilter, which checks bare file names, this method compares existMap keys with
     * lowercased parent paths.
     */
    @SuppressLint("NewApi")
    public static void getLargeUri(Context context, File entry, ArrayList<File> files, HashMap<String, Object> existMap) {
            ContentResolver cr = context.getContentResolver();

            Uri uri = MediaStore.Files.getContentUri("external");

            String[] projection = null;
            String selection = MediaStore.Files.FileColumns.SIZE + " > " + sLargeFileSize;
            String[] selectionArgs = null; 

            String sortOrder = MediaStore.Files.FileColumns.SIZE + " DESC";

            Cursor cursor = cr.query(uri, projection, selection, selectionArgs,
                  sortOrder);
            // No cursor from the provider lists no files.
            if (cursor == null)
                return;

            int fileColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
          
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                 
                  String path = cursor.getString(fileColumnIndex);
                  File file =new File(path == null ? "" : path.trim());

                    // Rows without a path, or whose path is no longer an existing file, are skipped.
                    if (file.isFile()) {
                        String parent = file.getParent().toLowerCase();
                        if (!existMap.containsKey(parent)) {
                            files.add(file);
                        }

                    }
                  cursor.moveToNext();
            }
            cursor.close();            
            return;
    }



    /**
     * Convert file size to readable string.
     * @param size file size.
     * @param appendUnit Boolean value to whether append unit string
     * @return file size converted string with unit (B, KB, MB, GB or TB)
     */
    public static String toReadableFileSize(long size, boolean appendUnit) {
        String strFileSize;

        // A zero or negative size gives "0MB" even when appendUnit is false.
        if (size <= 0) {
            strFileSize = "0MB";
        }
        else {
            // digitGroups is floor(log base 1024 of size), computed as log10(size) / log10(1024).
            // For 1,572,864 bytes that is about 2.06, so 2. Then 1,572,864 / 1024² = 1.5, which
            // formats as "1.5", giving "1.5MB" with no space. Sizes below 1024 stay at index 0
            // with unit B.
            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));

            strFileSize = decimalFormat.format(size / Math.pow(1024, digitGroups));

            if (appendUnit) {
                strFileSize += UNITS[digitGroups];
            }
        }

        return strFileSize;
    }

    /**
     * Convert file size to readable string.
     * @param size file size.
     * @param floatDigit number of decimal digit to convert.
     * @param appendUnit Boolean value to whether append unit string
     * @return file size converted string with unit (B, KB, MB, GB or TB)
     */
    public static String toReadableFileSize(long size, int floatDigit, boolean appendUnit) {
        String strFileSize;

        if (size <= 0) {
            strFileSize = "0MB";
        }
        else {
            DecimalFormat decimalFormat = null;

            // floatDigit sets the exact number of decimals: the loop adds floatDigit - 1 zeros and
            // the line after it one more. So 2 yields "#,##0.00", and 1,572,864 bytes then prints
            // "1.50MB". floatDigit must be zero or more, because a negative value leaves
            // decimalFormat null.
            if (floatDigit == 0) {
                decimalFormat = new DecimalFormat("#,##0");
            }
            else if (floatDigit > 0) {
                String format = "#,##0.";
                for (int i = 0; i < floatDigit-1; i++) {
                    format += "0";
                }
                format += "0";

                decimalFormat = new DecimalFormat(format);
            }

            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));

            strFileSize = decimalFormat.format(size / Math.pow(1024, digitGroups));

            if (appendUnit) {
                strFileSize += UNITS[digitGroups];
            }
        }

        return strFileSize;
    }

    /**
     * An exact, case-sensitive match of ext against the keys below returns the cached Drawable,
     * the same object on every call. Otherwise it loads a new music icon when type is "audio", or
     * a new generic icon for anything else. type must be non-null whenever ext is not mapped,
     * because isEmpty is called on it.
     */
    public static Drawable getIcon(Context context, String ext, String type) {
        if (mIconMap == null) {
            mIconMap = new HashMap<String, Drawable>();

            mIconMap.put("xls",  context.getResources().getDrawable(R.drawable.list_icon_xls));
            mIconMap.put("djvu", context.getResources().getDrawable(R.drawable.list_icon_djvu));
            mIconMap.put("doc",  context.getResources().getDrawable(R.drawable.list_icon_doc));
            mIconMap.put("epub", context.getResources().getDrawable(R.drawable.list_icon_epub));
            mIconMap.put("fb2",  context.getResources().getDrawable(R.drawable.list_icon_fb2));
            mIconMap.put("hwp",  context.getResources().getDrawable(R.drawable.list_icon_hwp));
            mIconMap.put("mobi", context.getResources().getDrawable(R.drawable.list_icon_mobi));
            mIconMap.put("ndoc", context.getResources().getDrawable(R.drawable.list_icon_ndoc));
            mIconMap.put("nfrm", context.getResources().getDrawable(R.drawable.list_icon_nfrm));
            mIconMap.put("nppt", context.getResources().getDrawable(R.drawable.list_icon_nppt));
            mIconMap.put("nxls", context.getResources().getDrawable(R.drawable.list_icon_nxls));
            mIconMap.put("pdf",  context.getResources().getDrawable(R.drawable.list_icon_pdf));
            mIconMap.put("ppt",  context.getResources().getDrawable(R.drawable.list_icon_ppt));
            mIconMap.put("rtf",  context.getResources().getDrawable(R.drawable.list_icon_rtf));
            mIconMap.put("txt",  context.getResources().getDrawable(R.drawable.list_icon_txt));
            mIconMap.put("wav",  context.getResources().getDrawable(R.drawable.list_icon_wav));
            mIconMap.put("mp3",  context.getResources().getDrawable(R.drawable.list_icon_mp3));
        }

        if( mIconMap.containsKey(ext) ){
            return mIconMap.get(ext);
        } else if(!type.isEmpty() && type.equals("audio")){
            return context.getResources().getDrawable(R.drawable.list_icon_etc_music);  
        } else {
            return context.getResources().getDrawable(R.drawable.list_icon_etc);
        }        
    }
    
    /**
     * Up to 1024 bytes it returns the byte count itself, so 1024 gives "1024". Below 1 MiB it
     * returns kilobytes rounded up, so 1025 gives "2". Below 1 GiB it returns megabytes rounded up
     * to two decimals and then to a whole number by DecimalFormat's half-even rounding, so
     * 1,572,864 (1.5 MB) gives "2". From 1 GiB on it returns gigabytes with one decimal, so
     * 1,610,612,736 gives "1.5".
     */
    public static String getFileSizeStringNoUnit(long size){
        String sText = "";
        
        float fResult = 0L;
        
        // 1024byte ~
        if(size <= 1024){
            if(size == 0)
                sText = "0";
            else
                sText = size + "";
        }
        // 1K ~ 1024K
        else if(size < 1024 * 1024){
            long uQuota = 0L;
            uQuota = (size / 1024);
            if(size % 1024 > 0)
                uQuota = uQuota + 1;                    
            
            sText = uQuota + "";
        }
        // 1024K ~ 1024M
        else if(size < 1024 * 1024 * 1024)
        {
            fResult = (float) (Math.ceil((size / (1024.0f * 1024.0f)) * 100.0) / 100);            
            String pattern = "###";
            DecimalFormat dFormat = new DecimalFormat(pattern);
            sText = dFormat.format(fResult);
        }
        // 1024M ~ 1024G
        else {                 
            fResult = (float) (Math.ceil((size / (1024.0f * 1024.0f * 1024.0f)) * 100.0) / 100);           
            String pattern = "###.#";
            DecimalFormat dFormat = new DecimalFormat(pattern);
            sText = dFormat.format(fResult);
        }

        
        return sText;
    }

    /**
     * Follows the same thresholds and rounding as getFileSizeStringNoUnit, with the unit appended
     * directly: "0B", "2KB" for 1025 bytes, "2MB" for 1,572,864 and "1.5GB" for 1,610,612,736.
     */
    public static String getFileSizeStringWithUnit(long size){
        String sText = "";
        
        float fResult = 0L;
        
        // 1024byte ~
        if(size <= 1024){
            if(size == 0)
                sText = "0B";
            else
                sText = size + "B";
        }
        // 1K ~ 1024K
        else if(size < 1024 * 1024){
            long uQuota = 0L;
            uQuota = (size / 1024);
            if(size % 1024 > 0)
                uQuota = uQuota + 1;                    
            
            sText = uQuota + "KB";
        }
        // 1024K ~ 1024M
        else if(size < 1024 * 1024 * 1024)
        {
           fResult = (float) (Math.ceil((size / (1024.0f * 1024.0f)) * 100.0) / 100);            
            String pattern = "###";
            DecimalFormat dFormat = new DecimalFormat(pattern);
            sText = dFormat.format(fResult) + "MB";
        }
        // 1024M ~ 1024G
        else {
            fResult = (float) (Math.ceil((size / (1024.0f * 1024.0f * 1024.0f)) * 100.0) / 100);           
            String pattern = "###.#";
            DecimalFormat dFormat = new DecimalFormat(pattern);
            sText = dFormat.format(fResult) + "GB";
        }

        
        return sText;
    }

	/**
	 * Copies in 1024-byte chunks. Both streams are closed on every path, and any IOException goes
	 * to the caller, so a missing or short copy is never taken for a finished one.
	 */
	public static void copyFile(File srcFile, File destFile) throws IOException {
		InputStream oInStream = null;
		OutputStream oOutStream = null;
		try {
			oInStream = new FileInputStream(srcFile);
			oOutStream = new FileOutputStream(destFile);

			int nReadBytes;
			byte[] oBuffer = new byte[1024];

			// read returns -1 at the end of input. By this point FileOutputStream has already
			// created or truncated destFile.
			while ((nReadBytes = oInStream.read(oBuffer)) > 0) {
				oOutStream.write(oBuffer, 0, nReadBytes);
			}

			// Closing here lets a failure to close the output, and with it any unwritten data,
			// surface as an IOException. The finally block closes again, and Closeable defines
			// that as having no effect on a stream that is already closed.
			oInStream.close();
			oOutStream.close();
		} finally {
			if (oInStream != null)
				oInStream.close();
			if (oOutStream != null)
				oOutStream.close();
		}
	}

    /**
     * Does the large-file search while listFiles runs. A directory triggers a nested
     * getLargeAndApk on it, and a qualifying file is added to largeFiles. accept always returns
     * false, so every listing stays empty and the shared list is the only output.
     */
    static class LargeAndApkFilter implements FileFilter {
        ArrayList<File> largeFiles;
        HashMap<String, Object> existMap;
        
        public LargeAndApkFilter(ArrayList<File> lgFile, HashMap<String, Object> existMap) {
            super();
            largeFiles = lgFile;
            this.existMap = existMap;
        }
       
        public boolean accept(File file) {
            if(file.isDirectory()) {
                getLargeAndApk(file, largeFiles, existMap);
            } else if(file.isFile()) {
                // existMap is matched against the bare file name, case-sensitively, not against a
                // path. The size must exceed sLargeFileSize.
                if(!existMap.containsKey(file.getName()) && file.length() > sLargeFileSize){
                    largeFiles.add(file);
                }
            }
            
            return false;
        }

    }
    
    /**
     * Adds each visited file's length to one of four running totals in mStorageList and recurses
     * into directories through getFileInfo, which builds a new FileInfo for each folder. accept
     * always returns false.
     */
    static class FileInfo implements FileFilter {
        ArrayList<Long> mStorageList;
        /**
         * Holds the public Downloads folder path, evaluated once per instance and so once per
         * folder visited. A file whose full path contains it as a substring counts toward index 3.
         */
        String downloadPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getPath();
        
        public FileInfo(ArrayList<Long> storageList){
            mStorageList = storageList;
        }

        public boolean accept(File file){

            if(file.isDirectory()){
            
                getFileInfo(file, mStorageList);
            }
            else if(file.isFile()){
            
                String filePath = file.toString();

                int filenamePos = filePath.lastIndexOf('/');
                String filename;
                if( filenamePos >= 0)
                    filename = filePath.substring( filenamePos + 1 );
                else
                    filename = filePath;
                
                // The extension is the text after the last dot of the name, lowercased:
                // "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and a name without a dot gives
                // an empty string.
                int index = filename.lastIndexOf('.');
                String ext = "";
                if ( index == -1 ) {
                } else {
                    ext = filename.substring(index+1);
                }
                ext = ext.toLowerCase();
                
                if(ext != null){
                    MimeTypeMap mtm = MimeTypeMap.getSingleton();
                    String mime = mtm.getMimeTypeFromExtension(ext);
                    String type = "";
                    long total = 0L;
                    
                    // The MIME prefix before the slash decides the category, so "audio/mpeg" gives
                    // "audio". When no MIME type is known for the extension, type stays empty.
                    if(mime != null){
                        if (mime.contains("/")) {
                            int pos = mime.indexOf('/');
                            type = mime.substring(0, pos);
                        }
                        
                    }

                    // Categories are checked in this order: index 0 for image, video or extensions
                    // that SystemUtils.isVideoExt accepts; 1 for audio; 3 for any other file
                    // within the Downloads path; 2 for everything else. Each total is read,
                    // increased and written back in place.
                    if(type.equals("image") || type.equals("video") || SystemUtils.isVideoExt(ext)){
                        total = mStorageList.get(0);
                        total += file.length();
                        mStorageList.set(0, total);
                    }
                    else if(type.equals("audio")){
                        total = mStorageList.get(1);
                        total += file.length();
                        mStorageList.set(1, total);
                    }
                    else{
                        if(filePath.contains(downloadPath)){
                            total = mStorageList.get(3);
                            total += file.length();
                            mStorageList.set(3, total);
                        }
                        else{
                            total = mStorageList.get(2);
                            total += file.length();
                            mStorageList.set(2, total);
                        }
                    }
                }                
            }            

            return false;
        }
        
    }
}
