package com.SeldeVo.MemorionV2;

import android.widget.ListAdapter;

/**
 * Adapter interface for drag'n'drop
 */
public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {

	/**
	 * Return identifier of "drag handle" of given item
	 */
	public int getDragHandler();
	
}
