/*
 * A leaf list element that keeps cached preview text and leaves preview generation and saving to
 * subclasses.
 */
package com.SeldeVo.MemorionV2;

public abstract class ListItem extends ListElem
{
	private static final String TAG= "ListItem";
	protected CharSequence mPreviewText= "";

	
	public ListItem( ListCat parent)
	{
		this.parent= parent;
	}

	@Override
	public CharSequence getPreviewText()
	{
		return mPreviewText;
	}
	
	@Override
	public void copyTo( ListElem elem)
	{
		super.copyTo( elem);
		((ListItem)elem).mPreviewText= mPreviewText;
	}

	public abstract CharSequence getPreview();
	public abstract String generateSaveString();
	public abstract boolean analyseSavedString( java.lang.String s);
}
