/*
 * Wraps SimpleAdapter so that every position-based call is routed through the mPosition table
 * before reaching the superclass. setup fills the table with the identity mapping, so each
 * position maps to itself, and notifyDataSetChanged rebuilds it to the current list size before
 * notifying observers.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class TriStateSimpleAdapter extends SimpleAdapter { 	

	/* raw data */
	private List<? extends Map<String, ?>> dataList;

	/* mapping positions to mPosition */
	private int[] mPosition;

	public TriStateSimpleAdapter(Context context, 
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);                        
		this.dataList = data;
		// The table must exist before the list asks for any view, or the lookups would fail on a
		// null array.
		setup(dataList.size());                        
	}

	private void setup(int max) {
		/* 
		 * Initialize and fill this list with 
		 * incrementing sequence (0..max-1)
		 */
		mPosition = new int[max];
		// For a list of three items the table becomes {0, 1, 2}.
		for (int i=0; i<mPosition.length; i++) {
			mPosition[i] = i;
		}
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return super.getDropDownView(mPosition[position], 
				convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(mPosition[position]);
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(mPosition[position]);
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(mPosition[position]);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mPosition[position], convertView, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(mPosition[position]);
	}   

	/**
	 * Return this count (original)
	 */
	@Override
	public int getCount() {
		// The count is read live from the list, so after the list changes size,
		// notifyDataSetChanged must run before views are requested, or lookups past the old table
		// length throw.
		return dataList.size();
	}

	/**
	 * Reset the size of the adapter, recalculate the mapping
	 */
	@Override
	public void notifyDataSetChanged() {
		// Rebuilding first lets observers notified by super see a table that matches the new size.
		setup(dataList.size());
		super.notifyDataSetChanged();
	}

}
