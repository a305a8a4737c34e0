/*
 * A list item for an image whose extra text is built as HTML from its link, size and snippet; its
 * preview, list text and save/restore methods return empty or false.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.text.Html;

public class ImageItem extends ListItem 
{
	private static final String TAG= "ListItem";
	final int VERSION= 1;
	public String link= "";
	public String htmlSnipplet= "";
	public String thumbnailLink= "";
	public String thumbs= "";
	public int width= 0;
	public int height= 0;


	public ImageItem( ListCat parent)
	{
		super( parent);
	}

	@Override public CharSequence getPreview()
	{
		return "";
	}

	@Override public CharSequence genListText( Context context)
	{
		return "";
	}
	
	@Override public CharSequence genListExtra( Context context)
	{
		StringBuilder sbl= new StringBuilder();
		if (link.indexOf( '/')>0)
		{
			sbl.append( link.substring( link.lastIndexOf('/')+1));
			sbl.append("<br><br><i>");
			int p1= 7; // http:// = 7 characters, https:// = 8
			if (link.startsWith("https://"))  p1++;
			int p2= link.indexOf( '/', p1);
			if (p2< 0)  p2= link.length(); // no path after host
			sbl.append( link.substring( p1, p2));
			sbl.append("</i><br><br><small>");
			sbl.append( width);
			sbl.append(" x ");
			sbl.append( height);
			sbl.append(" - ");
			sbl.append( htmlSnipplet);
			sbl.append("</small>");
		}
		return Html.fromHtml( sbl.toString());
	}

	@Override public String generateSaveString()
	{
		return "";
	}
	
	@Override public boolean analyseSavedString( String s)
	{
		return false;
	}
}
