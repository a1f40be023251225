/*
 * Shows a help bubble pinned to the top of the screen just below the action bar, listing title and
 * body text pairs followed by an OK button. Callers queue the text with addTitle and addSubText,
 * and may set a listener, before the dialog is first shown, because onCreate reads those lists to
 * fill the layout's numbered text views. Tapping OK logs a click event, notifies the listener if
 * one is set, and dismisses the dialog; a touch outside it also cancels it.
 */
package com.naver.android.ncleaner.ui.optimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.naver.android.ncleaner.NCleaner;
import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.util.SizeUtils;
import com.nhn.android.navernotice.NClickSend;

import java.util.ArrayList;

public class HelpDialog extends Dialog{
	
	public Activity activity;
	ImageView bubbleArrow;
	TextView okTxt;
	/**
	 * Filled in onCreate with the views bound to each entry, in index order.
	 */
	ArrayList<TextView> mainTextViewList = new ArrayList<TextView>();
	ArrayList<TextView> subTextViewList = new ArrayList<TextView>();
	/**
	 * Pairs by index with subTextList; the loop in onCreate runs over subTextList's size, so there
	 * must be at least as many titles as sub texts.
	 */
	ArrayList<String> titleTextList = new ArrayList<String>();
	ArrayList<String> subTextList = new ArrayList<String>();
	
	
	public interface DialogListener {
        void onOk();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_help);
        // Top gravity plus a y offset equal to the action bar height places the bubble directly
        // under the bar.
        getWindow().getAttributes().gravity = Gravity.TOP | Gravity.CLIP_HORIZONTAL;
        getWindow().getAttributes().y = SizeUtils.getAdjPxSize(R.dimen.dialog_help_actionbar_height);
        
        bubbleArrow = (ImageView)findViewById(R.id.bubble_arrow);
        SizeUtils.setViewSize(bubbleArrow, R.dimen.dialog_help_bubble_arrow_width, R.dimen.dialog_help_bubble_arrow_height);
        
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.text_layout);
        SizeUtils.setViewSize(layout, SizeUtils.WIDTH, R.dimen.dialog_help_bubble_width);
        SizeUtils.setMarginsByResId(layout, 0, R.dimen.dialog_help_bubble_top_margin, 0, 0);
        int padding = SizeUtils.getAdjPxSize(R.dimen.dialog_help_padding);
        layout.setPadding(0, padding, 0, 0);
        
        // Index i binds to the ids mainTxt(i+1) and subTxt(i+1), for example i = 0 uses mainTxt1
        // and subTxt1, so the layout must define an id for every index.
        for(int i = 0; i <subTextList.size(); i++)
        {
        	String titleText = titleTextList.get(i);
        	String subText = subTextList.get(i);
        	
        	TextView mainTextView = (TextView)findViewById(NCleaner.res.getIdentifier("mainTxt"+(i+1), "id", NCleaner.context.getPackageName()));
        	mainTextView.setText(titleText);
        	// Side and bottom margins are added only for non-empty text.
        	if (!titleText.isEmpty()) {
        		SizeUtils.setMarginsByResId(mainTextView, R.dimen.dialog_help_padding, 0, R.dimen.dialog_help_padding, R.dimen.dialog_help_maintext_bottom_margin);
        	}
        	SizeUtils.setTextSize(mainTextView, R.dimen.game_text_info_title);
        	mainTextViewList.add(mainTextView);

        	int subId = NCleaner.res.getIdentifier("subTxt"+(i+1), "id", NCleaner.context.getPackageName());
        	TextView subTextView = (TextView)findViewById(subId);
        	if (!subText.isEmpty()) {
        		// Every sub text except the last gets a bottom margin; with three entries, indexes
        		// 0 and 1 get it and index 2 gets zero.
        		if (i < subTextList.size() - 1) {
            		SizeUtils.setMarginsByResId(subTextView, R.dimen.dialog_help_padding, 0, R.dimen.dialog_help_padding, R.dimen.dialog_help_subtext_bottom_margin);
        		} else {
            		SizeUtils.setMarginsByResId(subTextView, R.dimen.dialog_help_padding, 0, R.dimen.dialog_help_padding, 0);
        		}
    		}
        	subTextView.setText(subText);
        	SizeUtils.setTextSize(subTextView, R.dimen.game_text_info_title);
			subTextViewList.add(subTextView);
        }
        
        okTxt = (TextView)findViewById(R.id.okTxt);
        SizeUtils.setTextSize(okTxt, R.dimen.game_text_info_title);
        okTxt.setPadding(padding, SizeUtils.getAdjPxSize(R.dimen.dialog_help_ok_top_padding), padding, padding);
        // Uses the activity passed to the constructor to load the string.
        okTxt.setText(this.activity.getString(R.string.capacity_yes));
        
        okTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NClickSend.send("asu.lok");
				// The listener is optional; the dialog is dismissed either way.
				if(mListener != null)
					mListener.onOk();
				dismiss();
			}
		});
        // Starting from the content root covers every text view in the dialog, including the OK
        // text.
        setTextViewFontRecursive((ViewGroup) findViewById(android.R.id.content), NCleaner.fontRobotoRegular);
		setCanceledOnTouchOutside(true);
    }

    public HelpDialog(Activity a) {
        super(a, R.style.HelpDialogTheme);
        this.activity = a;
    }
    
    DialogListener mListener;
    
    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnClickListener(DialogListener listener) {
        mListener = listener;
    }
    
    public void addTitle(String title)
    {
    	titleTextList.add(title);
    }
    
    public void addSubText(String subMessage)
    {
    	subTextList.add(subMessage);
    }
    
	/**
	 * Depth-first walk; a child that is a TextView gets the font, and only non-TextView groups are
	 * descended into.
	 */
	protected void setTextViewFontRecursive(ViewGroup root, Typeface font)
	{
	    for (int i = 0; i < root.getChildCount(); i++)
	    {
	        View child = root.getChildAt(i);

	        if (child instanceof TextView) {
	            ((TextView) child).setTypeface(font);
	        } else if (child instanceof ViewGroup) {
	        	setTextViewFontRecursive((ViewGroup) child, font);
	        }
	    }
	}
}
