/*
 * A LibCat node that adds an owner string and a day-changed counter.
 */
package com.SeldeVo.MemorionV2;

public class LibOwner extends LibCat
{
	private static final String TAG= "LibOwner";
	final int FOLDER_VERSION= 1;
	public String owner= "";
	public int dayChanged= 0;

	public LibOwner( ListCat parent, String name)
	{
		super( parent, name);
	}
}
