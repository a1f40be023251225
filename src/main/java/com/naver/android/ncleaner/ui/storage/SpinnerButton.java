/*
 * A text view that works as a drop-down. Clicking it opens a popup list under it, and picking an
 * item notifies the listener, shows that item's text and closes the popup. addList appends to the
 * list given to the adapter, widens the popup to fit the widest entry and grows its height by one
 * row per entry.
 */
package com.naver.android.ncleaner.ui.storage;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.naver.android.ncleaner.R;
import com.naver.android.ncleaner.ui.NewMenuListAdapter;
import com.naver.android.ncleaner.util.SizeUtils;
import com.naver.android.ncleaner.util.ViewUtils;

import java.util.ArrayList;

public class SpinnerButton extends TextView implements View.OnClickListener {

	Context mContext;
	ArrayList<String> name;
	NewMenuListAdapter adapter;
	PopupWindow popupWindow;
	ListView listView;
	ListClickListener mListener;
	int maxViewTextWidth;
	public interface ListClickListener {
		public void onClickItem(int pos);
	}
	
	public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SpinnerButton(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		name = new ArrayList<String>();
		setOnClickListener(this);
		View contentView = View.inflate(mContext, R.layout.spinner_menu, null);

		// The list is still empty here, so the popup starts with zero height; addList sets the
		// real size.
		popupWindow = new PopupWindow(contentView,
				SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_width),
				(SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_height) + SizeUtils.getDpToPixel(1.25f))
				* name.size());
		listView = (ListView) contentView.findViewById(R.id.menuListView);
		listView.setBackgroundResource(R.drawable.shadow_black);
		listView.setPadding(0, 0, SizeUtils.getAdjPxSize(R.dimen.spinner_menu_padding), SizeUtils.getAdjPxSize(R.dimen.spinner_menu_padding));
		adapter = new NewMenuListAdapter(mContext, name,
				NewMenuListAdapter.Theme.LIGHT);
		listView.setAdapter(adapter);
		ViewUtils.disableOverscrollMode(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The listener runs before the displayed text changes, so it sees the old text.
				if (mListener != null) {
					mListener.onClickItem(pos);
				}
				setText(name.get(pos));
				popupWindow.dismiss();
			}
		});
		if(name.size() > 0) {
			setText(name.get(0));
		}
		
		// Starting popup width; addList only ever widens it.
		maxViewTextWidth = SizeUtils.getAdjPxSize(R.dimen.spinner_width);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
		Drawable img = getContext().getResources().getDrawable(R.drawable.icon_arrow_black_down);
		int nSize = SizeUtils.getAdjPxSize(R.dimen.spinner_image_size);
        img.setBounds(0, 0, nSize, nSize);
        setCompoundDrawables(null, null, img, null);
        setCompoundDrawablePadding(SizeUtils.getAdjPxSize(R.dimen.spinner_text_image_padding));
	}
	
	/**
	 * Candidate width is the text width plus twice the left padding plus the menu padding; for
	 * example, 300 + 2 * 20 + 10 = 350 replaces a smaller maximum. Height is (row height + 1.25
	 * dp) times the item count, plus the menu padding. The button keeps showing the first item.
	 */
	public void addList(String strText) {
		name.add(strText);
		Paint paint = new Paint();
		Rect tempTextBounds = new Rect();
		paint.setTypeface(getTypeface());
		paint.setTextSize(getTextSize());
		paint.getTextBounds(strText, 0, strText.length(), tempTextBounds);
		if(tempTextBounds.width() + getPaddingLeft()*2 + SizeUtils.getAdjPxSize(R.dimen.spinner_menu_padding) > maxViewTextWidth) {
			maxViewTextWidth = tempTextBounds.width() + getPaddingLeft()*2 + SizeUtils.getAdjPxSize(R.dimen.spinner_menu_padding);
		}
		int height = (SizeUtils.getAdjPxSize(R.dimen.actionbar_submenu_height) + SizeUtils.getDpToPixel(1.25f))
												* (name.size()) + SizeUtils.getAdjPxSize(R.dimen.spinner_menu_padding); 
		popupWindow.setHeight( height );
		popupWindow.setWidth(maxViewTextWidth);
		setText(name.get(0));
	}

	/**
	 * Outside touches and focus let a tap elsewhere, or the back key, close the popup.
	 */
	@Override
	public void onClick(View view) {
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.dummy));
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(view);
	}
	
	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void setOnListClickListener( ListClickListener listener ) {
		mListener = listener;
	}
}
