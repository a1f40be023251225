/*
 * Child that groups files under one category and keeps its own check state in step with them. Its
 * capacity is the sum of its files' sizes and its selected size is the sum over checked files,
 * both recomputed on each getter call.
 */
package com.naver.android.ncleaner.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class CategoryChild extends Child {
	private long selectCapacity = 0;
	private ArrayList<FileChild> files = new ArrayList<FileChild>();
	public CategoryChild(String title, long capacity, Drawable drawable) {
		super(title, capacity, drawable);	
	}
	
	public CategoryChild(String title, long capacity, Drawable drawable,String path) {
		super(title, capacity, drawable, path);		
	}
	
	/**
	 * Checking or unchecking a category applies the same state to every file in it.
	 */
	@Override
	public void setChecked(boolean checked){		
		isChecked = checked;	
		
		for(FileChild file : files)
			file.setChecked(checked);
		
		if(checked)
		{
			selectCapacity = capacity;
		}
		else
		{
			selectCapacity = 0;
		}
		 
	}
	
	/**
	 * Marks the category checked only when every file is checked, so an empty category ends up
	 * checked; with one file checked and one unchecked it becomes unchecked.
	 */
	public void setAutoChecked()
	{
		isChecked = true;
		for(FileChild file : files)
		{
			if(file.getChecked() == false)
			{
				isChecked = false;
				break;
			}
		}
	}
	
	public long getSelectCapacity()
	{
		long selCapacity = 0;
		for(FileChild file : files)
		{
			if(file.getChecked())
			{
				selCapacity += file.getCapacity();
			}
		}
		
		return selCapacity;
	}
	
	public void addFile(FileChild file)
	{
		files.add(file);
		capacity += file.getCapacity();
	}
	
	public ArrayList<FileChild> getFileList()
	{
		return files;
	}
	
	/**
	 * A position at or past the end is ignored; removing any file clears the category's own check.
	 */
	public void removeCategoryItem(int position)
	{
		if(position < files.size())
		{
			capacity -= files.get(position).getCapacity();
			
			if(files.get(position).isChecked)
				selectCapacity -= files.get(position).getCapacity();
			
			this.files.remove(position);
			isChecked = false;
		}
	}
	
	@Override
	public long getCapacity()
	{
		long total = 0;
		for(FileChild file : files)
		{
			total += file.getCapacity();
		}
		
		return total;
	}
}
