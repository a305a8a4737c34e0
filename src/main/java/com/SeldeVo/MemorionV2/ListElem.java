package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The common base of categories and items, holding the name, optional bitmap state, parent link
 * and selection flag, with preview hooks that default to none.
 */
public abstract class ListElem
{
	public String name= "";
	public Bitmap bmp= null;
	/**
	 * Three states: null means no attempt yet, besides true and false.
	 */
	public Boolean bmpValid= null;	// invalid, tried to set but failed!
	public String bmpFileName= null;
	public boolean showBmpLarge= true;
	public ListCat parent= null;
	public boolean isSelected= false; // item can set from outside for multi-select

	
	public ListElem()
	{
	}

	public abstract CharSequence genListText( Context context);
	public abstract CharSequence genListExtra( Context context);
	public void copyTo( ListElem elem)
	{
		// Copies the name and bitmap fields only; parent and isSelected stay as they are on the
		// target.
		elem.name= name;
		elem.bmp= bmp;
		elem.bmpValid= bmpValid;
		elem.bmpFileName= bmpFileName;
		elem.showBmpLarge= showBmpLarge;
	}

	@Override
	public String toString()
	{
		return name;
	}

	
	
// PREVIEW
	public CharSequence getPreviewText()
	{
		return "";
	}
	
	public boolean hasPreview()
	{
		return false;
	}
	
	public boolean hasImagePreview()
	{
		return false;
	}
	
	public boolean hasHtmlPreview()
	{
		return false;
	}

	public boolean usePreviewTask()
	{ // or just calculate each time anew
		return false;
	}

	public void genPreview( Context context)
	{
		return;
	}
}
