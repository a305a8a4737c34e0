/*
 * A tree node that holds child categories and leaf items, and is addressed by position, by name or
 * by a path of names. Positions count categories first and then items, which getElem and getElems
 * both follow.
 */
package com.SeldeVo.MemorionV2;

import java.util.ArrayList;

public abstract class ListCat extends ListElem
{
	private static final String TAG= "ListCat";
	public ArrayList<ListCat> cats= new ArrayList<ListCat>();
	public ArrayList<ListItem> items= new ArrayList<ListItem>();
	protected int nCats= 0, nItems= 0;

	
	public ListCat( ListCat parent)
	{
		this.parent= parent;
	}

	public ListCat( ListCat parent, String name)
	{
		this.parent= parent;
		this.name= name;
	}

	public abstract String generateSaveString();
	public abstract boolean analyseSavedString( java.lang.String s);
	public abstract int extractFromStrings( String[] presets, int line);

	public ListCat add( ListCat cat)
	{
		cats.add( cat);
		return cat;
	}

	public ListCat addAscending( ListCat cat)
	{ // add category, alphabetically
		// An insertion sort on case-insensitive names after Tools.removeFirstCurly; an equal name
		// goes after existing ones, so among equal names insertion order is kept.
		String s= Tools.removeFirstCurly( cat.name);
		int pos= 0;
		while ((pos<cats.size())&& 
		(s.compareToIgnoreCase( Tools.removeFirstCurly(cats.get( pos).name))>= 0))
			pos++;
		cats.add( pos, cat);
		return cat;
	}

	public ArrayList<ListCat> getCats()
	{
		return cats;
	}

	public ListElem getElem( int iPos)
	{
		// nCats is refreshed here, so iPos below the category count picks a category and higher
		// values index into items; out-of-range positions throw from ArrayList.
		nCats= cats.size();
		if (iPos< nCats) 
			return cats.get( iPos);
		else
			return items.get( iPos-nCats);	
	}

	public ListItem add( ListItem item)
	{
		items.add( item);
		return item;
	}

	public ListItem addAscending( ListItem item)
	{ // add item, alphabetically
		String s= Tools.removeFirstCurly( item.name);
		int pos= 0;
		while ((pos<items.size())&& 
		(s.compareToIgnoreCase( Tools.removeFirstCurly(items.get( pos).name))>= 0))
			pos++;
		items.add( pos, item);
		return item;
	}

	public ListCat getCat( String[] path)
	{
		ListCat folder= this;
		if (path!=null)
			for (int i= 1; i< path.length; i++)
				if (folder!=null)
					folder= folder.getCat( path[i]);
		return folder;
	}
	public ListCat getCat( String path)
	{
		for (ListCat cat : cats)
		{
			if (path.equals( cat.name))
				return cat;
		}
		return null;
	}

	public ListItem getItem( String path)
	{
		for (ListItem item : items)
		{
			if (path.equals( item.name))
				return item;
		}
		return null;
	}

	public boolean checkIfItemExists( ListItem item)
	{
		return false;
	}

	public boolean checkIfCatExists( String name)
	{
		for (ListCat cat : cats)
		{
			if (cat.name.equals( name))
				return true;
		}
		return false;
	}

	public ArrayList<ListElem> getElems()
	{
		ArrayList<ListElem> a= new ArrayList<ListElem>();
		a.addAll( cats);
		a.addAll( items);
		return a;
	}

	public int getnTotalItems()
	{
		// Counts items in this node plus all descendants recursively; categories themselves are
		// not counted.
		int n= items.size();
		for (ListCat cat : cats)
		{
			n+= cat.getnTotalItems();
		}
		return n;
	}
}
