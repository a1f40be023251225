/*
 * Holds one recommendation card: an icon, a format string whose number is filled in later, a close
 * icon and a usable flag.
 */
package com.naver.android.ncleaner.ui.memory;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

public class RecommendCard {

    private Drawable icon;
    private String aboveText;
    /**
     * Stays -1 until setAboveTextNum is called, and getText formats with whatever value is set.
     * Example: "%d apps" with 4 gives "4 apps".
     */
    private int aboveTextNum = -1;
    private Drawable closeBtn;
    private boolean usable;

    public RecommendCard(Drawable icon, String text, boolean usable) {
        this.icon = icon;
        this.aboveText = text;
        this.usable = usable;

        // Each card loads its own close icon from resources and casts it to BitmapDrawable, so
        // that resource must be a bitmap.
        closeBtn = (BitmapDrawable) NCleaner.res.getDrawable(R.drawable.icon_close);
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getText() {
        return String.format(aboveText, aboveTextNum);
    }

    public void setAboveTextNum(int num) {
        this.aboveTextNum = num;
    }

    public Drawable getCloseBtn() {
        return closeBtn;
    }

    public boolean getUsable() {
        return usable;
    }

    public void setUsable(boolean b) {
        usable = b;
    }
}
