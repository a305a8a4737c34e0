/*
 * A screen point that also carries a position index, an icon id and a change step, which is zero
 * unless the five-argument constructor sets it.
 */
package com.SeldeVo.MemorionV2;

import android.graphics.Point;

public class AgitationPoint extends Point
{
	public int pos;
	public int iconId;
	public int changeStep = 0;

	public AgitationPoint(final int x, final int y,
						  final int p, final int iconId)
	{
		super(x, y);
		pos = p;
		this.iconId = iconId;
	}

	public AgitationPoint(final int x, final int y,
						  final int p, final int id, final int cStep)
	{
		super(x, y);
		pos = p;
		iconId = id;
		changeStep = cStep;
	}

}
