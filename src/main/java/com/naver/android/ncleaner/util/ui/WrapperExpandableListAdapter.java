/*
 * Passes every adapter call through to the wrapped BaseExpandableListAdapter without change. Data,
 * ids, view types and views all come from it, and so do the observer registration and
 * notifications. As a result, the list and the wrapped adapter share a single set of observers.
 */
package com.naver.android.ncleaner.util.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Hands the rows of the wrapped adapter on to the list unchanged. Observers registered here are
 * registered with the wrapped adapter, so its notifyDataSetChanged() reaches the list.
 */
public class WrapperExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Set once in the constructor and read by every method.
	 */
	private final BaseExpandableListAdapter mWrappedAdapter;

	public WrapperExpandableListAdapter(BaseExpandableListAdapter wrappedAdapter) {
		mWrappedAdapter = wrappedAdapter;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The observer goes to the wrapped adapter's own set and not to this class's set, so a
		// notifyDataSetChanged() called on the wrapped adapter directly still reaches the list,
		// and FloatingGroupExpandableListView's observer among them.
		mWrappedAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mWrappedAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		// Notifying through the wrapper calls the same observers; the wrapper's inherited set is
		// never filled, so notifying it alone would reach nobody.
		mWrappedAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mWrappedAdapter.notifyDataSetInvalidated();
	}

	@Override
	public int getGroupCount() {
		return mWrappedAdapter.getGroupCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mWrappedAdapter.getChildrenCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mWrappedAdapter.getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mWrappedAdapter.getChild(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The ids, the combined ids and hasStableIds all come from the wrapped adapter, so the
		// list sees the same identity for each group and child that the wrapped adapter gives.
		return mWrappedAdapter.getGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mWrappedAdapter.getChildId(groupPosition, childPosition);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return mWrappedAdapter.getCombinedGroupId(groupId);
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return mWrappedAdapter.getCombinedChildId(groupId, childId);
	}

	@Override
	public boolean hasStableIds() {
		return mWrappedAdapter.hasStableIds();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// convertView is handed back to the wrapped adapter for reuse;
		// FloatingGroupExpandableListView passes null, so it always gets a new view for its pinned
		// header.
		return mWrappedAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return mWrappedAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return mWrappedAdapter.isChildSelectable(groupPosition, childPosition);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mWrappedAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEmpty() {
		return mWrappedAdapter.isEmpty();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// Expand and collapse events are passed on, so the wrapped adapter's own handling of them
		// runs.
		mWrappedAdapter.onGroupExpanded(groupPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		mWrappedAdapter.onGroupCollapsed(groupPosition);
	}

	@Override
	public int getGroupTypeCount() {
		// The type counts and the types must agree with the views that getGroupView and
		// getChildView return, because the list recycles convertViews by type.
		return mWrappedAdapter.getGroupTypeCount();
	}

	@Override
	public int getGroupType(int groupPosition) {
		return mWrappedAdapter.getGroupType(groupPosition);
	}

	@Override
	public int getChildTypeCount() {
		return mWrappedAdapter.getChildTypeCount();
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return mWrappedAdapter.getChildType(groupPosition, childPosition);
	}
}
