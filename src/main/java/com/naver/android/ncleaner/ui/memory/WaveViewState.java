/*
 * Holds display values that are stepped toward a target: app count, message alpha, RGB colour and
 * percent. They are kept as doubles so each step can be fractional. change() moves each value a
 * fraction of the prev-to-dest gap and skips any step that would leave its range, while setAll()
 * and copy() set the values directly. Click, base and upper-bound counters decide whether the
 * clean button is enabled and whether the recommendation card shows. changeStateMsg picks the
 * status text from fixed or random message lists.
 */
package com.naver.android.ncleaner.ui.memory;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;

public class WaveViewState {
    private long totalCollectableMem;
    private boolean isMemCheckCompleted;
    /**
     * Once set, the card stays hidden whatever showRecommCard does.
     */
    private boolean hasCloseRecommCard = false;

    private int clickCnt = 0;
    private int baseCnt = 0;
    private int upperBoundCnt = 0;
    /**
     * Grows by one per addUpperBoundFrameCnt call and stops at 501.
     */
    private int upperBoundFrameCnt = 0;

    private double appCnt;
    private double stateMsgAlpha;
    private double percent;
    private double colorR;
    private double colorG;
    private double colorB;

    private String curStateMsg = NCleaner.res.getString(R.string.main_state_msg_init);
    /**
     * Index of the last random message, so changeStateMsg never picks the same one twice in a row.
     */
    private int prevStateMsgIdx = -1;
    private String[] stateMsgListHigh = {
            NCleaner.res.getString(R.string.main_state_msg_high1),
            NCleaner.res.getString(R.string.main_state_msg_high2),
    };
    private String[] stateMsgListLow = {
            NCleaner.res.getString(R.string.main_state_msg_low1),
            NCleaner.res.getString(R.string.main_state_msg_low2),
    };
    private String[] stateMsgListRand = {
            NCleaner.res.getString(R.string.main_state_msg_rand1),
            NCleaner.res.getString(R.string.main_state_msg_rand2),
            NCleaner.res.getString(R.string.main_state_msg_rand3),
    };

    private boolean isShowRecommCard = true;

    public WaveViewState(int appCnt, int stateMsgAlpha, int color, int percent) {
        setAll(appCnt, stateMsgAlpha, color, percent);
    }

    /**
     * Splits a packed ARGB int into its R, G and B bytes and drops alpha; getColor later restores
     * it as opaque. For 0xFF336699 this gives R=51, G=102, B=153.
     */
    public void setAll(int appCnt, int stateMsgAlpha, int color, double percent) {
        this.appCnt = appCnt;
        this.stateMsgAlpha = stateMsgAlpha;

        colorR = (color >> 16) & 0x000000FF;
        colorG = (color >> 8) & 0x000000FF;
        colorB = color & 0x000000FF;

        this.percent = percent;
    }

    /**
     * Reads through the getters, so appCnt, alpha and percent arrive truncated to whole numbers.
     */
    public void copy(WaveViewState other) {
        setAll(other.getAppCnt(),
                other.getStateMsgAlpha(),
                other.getColor(),
                other.getPercent());
    }

    public static double decPixel;

    /**
     * decPixel is 2% of h, so h = 1000 gives 20.0.
     */
    public static void init(int h) {
        decPixel = h * 0.02d;
    }

    /**
     * deltaPercent is the share of the full prev-to-dest gap to add in this step.
     */
    public void change(double deltaPercent, WaveViewState prevState, WaveViewState destState) {
        changeAppCnt(deltaPercent, prevState, destState);
        changeColor(deltaPercent, prevState, destState);
        changeStateMsgAlpha(deltaPercent, prevState, destState);
    }

    private void changeAppCnt(double deltaPercent, WaveViewState prevState, WaveViewState destState) {
        // With prev 10, dest 30 and deltaPercent 5, each call adds 1.0. A step that would make the
        // count negative is skipped whole, not clamped.
        double deltaAppCnt = (destState.getAppCnt() - prevState.appCnt) * deltaPercent / 100;
        if ((0 <= appCnt + deltaAppCnt)) {
            appCnt += deltaAppCnt;
        }
    }

    private void changeColor(double deltaPercent, WaveViewState prevState, WaveViewState destState) {
        double deltaR = (destState.colorR - prevState.colorR) * deltaPercent / 100;
        double deltaG = (destState.colorG - prevState.colorG) * deltaPercent / 100;
        double deltaB = (destState.colorB - prevState.colorB) * deltaPercent / 100;

        // Each channel moves on its own, and a step that would leave 0..255 is dropped, so the
        // channel stops short instead of being clipped.
        if (0 <= (colorR + deltaR) && (colorR + deltaR) <= 255) {
            colorR += deltaR;
        }
        if (0 <= (colorG + deltaG) && (colorG + deltaG) <= 255) {
            colorG += deltaG;
        }
        if (0 <= (colorB + deltaB) && (colorB + deltaB) <= 255) {
            colorB += deltaB;
        }
    }

    private void changeStateMsgAlpha(double deltaPercent, WaveViewState prevState, WaveViewState destState) {
        double deltaStateMsgAlpha = (destState.getStateMsgAlpha() - prevState.stateMsgAlpha) * deltaPercent / 100;
        if ((0 <= stateMsgAlpha + deltaStateMsgAlpha) && (stateMsgAlpha + deltaStateMsgAlpha) <= 255) {
            stateMsgAlpha += deltaStateMsgAlpha;
        }
    }

    public void addTotalCollectableMem(long size) {
        totalCollectableMem += size;
    }

    public void setTotalCollectableMem(long size) {
        totalCollectableMem = size;
    }

    public void setIsMemChkComplete() {
        isMemCheckCompleted = true;
    }

    public void addClickCnt() {
        clickCnt++;
    }

    public void addBaseCnt() {
        baseCnt++;
    }

    public void setUpperBoundCnt() {
        // The bound is set one past the current base count.
        upperBoundCnt = baseCnt + 1;
    }

    public void initUpperBoundFrameCnt() {
        upperBoundFrameCnt = 0;
    }

    public void addUpperBoundFrameCnt() {
        if (upperBoundFrameCnt <= 500) {
            ++upperBoundFrameCnt;
        }
    }

    public int getUpperBoundCnt() {
        return upperBoundCnt;
    }

    public int getUpperBoundFrameCnt() {
        return upperBoundFrameCnt;
    }

    public void setUpperBoundFrameCnt(int cnt) {
        upperBoundFrameCnt = cnt;
    }

    public long getTotalCollectableMem() {
        return this.totalCollectableMem;
    }

    public boolean getIsMemChkComplete() {
        return this.isMemCheckCompleted;
    }

    public int getClickCnt() {
        return this.clickCnt;
    }

    public int getBaseCnt() {
        return this.baseCnt;
    }

    public int getAppCnt() {
        return (int) this.appCnt;
    }

    public void changeStateMsg(int destPercent) {
        // A baseCnt of 2 picks index 0 and 3 picks index 1, from the high list when destPercent is
        // at least 50 and from the low list otherwise. Any other count picks a random message.
        int msgCnt = baseCnt - 2;
        if (msgCnt >= 0 && msgCnt < stateMsgListHigh.length) {
            if (destPercent >= 50) curStateMsg = stateMsgListHigh[msgCnt];
            else curStateMsg = stateMsgListLow[msgCnt];
        } else {
            int temp = 0;
            // Math.random() times 3 truncates to 0..2 and the modulo keeps it in range. The draw
            // is repeated until the index differs from the previous one.
            do {
                temp = (int) (Math.random() * stateMsgListRand.length) % stateMsgListRand.length;
            } while (temp == prevStateMsgIdx);
            prevStateMsgIdx = temp;
            curStateMsg = stateMsgListRand[temp];
        }
    }

    public String getStateMsg() {
        return this.curStateMsg;
    }

    public int getStateMsgAlpha() {
        return (int) this.stateMsgAlpha;
    }

    public int getColor() {
        // Starts from opaque alpha and adds each truncated channel; R 51.7, G 102 and B 153 give
        // 0xFF336699.
        int tempColor = 0xFF000000;

        tempColor += (int) this.colorR << 16;
        tempColor += (int) this.colorG << 8;
        tempColor += (int) this.colorB;

        return tempColor;
    }

    public double getPercent() {
        return (int) this.percent;
    }

    public boolean getClickable() {
        // Clicks are allowed once two clicks have been counted.
        return clickCnt >= 2;
    }

    public boolean isShowRecommCard() {
        // The card shows only when it has not been closed, the upper bound is at least 2 and it
        // has not been hidden.
        return (!hasCloseRecommCard) && (upperBoundCnt >= 2) && isShowRecommCard;
    }

    public void showRecommCard() {
        this.isShowRecommCard = true;
    }

    public void hideRecommCard() {
        this.isShowRecommCard = false;
    }

    public void setHasClosedRecommCard() {
        hasCloseRecommCard = true;
    }

    public boolean isCleanBtnEnabled() {
        // Enabled after two clicks, or while the upper bound is exactly one ahead of the click
        // count, as with upperBoundCnt 1 and clickCnt 0.
        return clickCnt >= 2 || (upperBoundCnt - clickCnt == 1);
    }
}
