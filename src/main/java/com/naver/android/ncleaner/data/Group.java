/*
 * Top-level group of Child entries, each either a single item or a CategoryChild of files. Sizes
 * are derived on demand: getCapacity sums every child, and getSelectCapacity adds the checked
 * items plus each category's checked files. Children live in a copy-on-write list, so iteration
 * works on a snapshot while other code adds or removes entries.
 */
package com.naver.android.ncleaner.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Group {
	private String title;
	private long capacity;
	private long selectCapacity;
	private boolean isChecked;
	private List<Child> children;
	
	public Group(String title, long capacity) {
		this.title = title;
		this.selectCapacity = capacity;
		isChecked = false;		
		children = new CopyOnWriteArrayList<Child> ();
	}
	
	/**
	 * CopyOnWriteArrayList iterators don't support set, so the children are sorted in a plain copy
	 * that then replaces the list's contents.
	 */
	public void sort(){
		List<Child> tempListForSort = new ArrayList<Child>(children);
		
		Collections.sort(tempListForSort, new ByCapacity());
		children.clear();
		children.addAll(tempListForSort);
	}
	
	public void setChecked(boolean checked){
		isChecked = checked;
	}
	
	public void toggle(){		
		isChecked = !isChecked;
	}
	
	public boolean getChecked() {		
		return isChecked;
	}
	
	public String getTitle() {
		return title;
	}
	
	public long getSelectCapacity() {
		long selCapacity = 0;
		
		for(Child file : children)
		{
			if(file instanceof CategoryChild)
			{
				selCapacity += ((CategoryChild) file).getSelectCapacity();
			}
			else
			{
				if(file.getChecked())
				{
					selCapacity += file.getCapacity();
				}				
			}
		}
		
		return selCapacity;
	}
	
	public void addChildrenItem(Child child){
		children.add(child);
		capacity += child.getCapacity();
	}
	
	public int getChildrenCount() {
		return children.size();
	}
	
	public List<Child> getChildren()
	{
		return children;
	}
	
	/**
	 * Returns null for a position at or past the end instead of throwing.
	 */
	public Child getChildItem(int position) {
		if(position >= children.size())
			return null;
		else
			return children.get(position);
	}
	
	public void removeChildItem(int position)
	{
		if(position < children.size())
		{
			capacity -= children.get(position).getCapacity();
			selectCapacity -= children.get(position).getCapacity();
			this.children.remove(position);
		}
	}
	
	public long getCapacity(){
		long totalCapacity = 0;
	
		for(Child file : children)
		{
			totalCapacity += file.getCapacity();
				
		}
		
		return totalCapacity;
	}
	
	// sorts by capacity, largest first
	class ByCapacity implements Comparator<Child> {
		@Override
		public int compare(Child lhs, Child rhs) {
			// The long difference is reduced to its sign because it can't be returned as an int;
			// lhs 10 and rhs 30 gives 1, which places rhs first.
			long diff = rhs.getCapacity() - lhs.getCapacity();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}		
	}

	public void clear() {
		children.clear();		
	}	
}
