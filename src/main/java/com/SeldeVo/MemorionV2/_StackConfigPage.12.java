package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import java.util.ArrayList;

public class _StackConfigPage
	extends MemoActivity
	implements View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener, View.OnTouchListener
{

	private ArrayList<String>mUndoList;
	private ArrayList<String>mRedoList;
	private CardNode[] mNodes;
	private ImageButton mUndoButton;
	private ImageButton mRedoButton;
	
	private int nNodesToConfig;

	private boolean mEnableContextHelp;
	private CharSequence[] mCartoonTexts;

	/**
	 * Maps a direction name to its code for the given wizard mode: 0 for "Undefined", -1 for a
	 * name the mode doesn't know or an unknown mode.
	 */
	public static int getDirection(int wizMod, String name)
	{
		switch (wizMod)
		{
			case 0:
				if (name.equals("Basic 1\u00bb2"))		return 1;
				if (name.equals("Basic 2\u00bb1"))		return 2;
				if (name.equals("Basic 3\u00bb1"))		return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			case 1:
				if (name.equals("Extended 1,3\u00bb2"))	return 1;
				if (name.equals("Extended 2,3\u00bb1"))	return 2;
				if (name.equals("Extended 3,2\u00bb1"))	return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			// Mode 2 accepts both Basic and Extended names, mapping each pair to the same
			// direction.
			case 2: 
				if (name.equals("Basic 1\u00bb2"))		return 1;
				if (name.equals("Extended 1,3\u00bb2"))	return 1;
				if (name.equals("Basic 2\u00bb1"))		return 2;
				if (name.equals("Extended 2,3\u00bb1"))	return 2;
				if (name.equals("Undefined"))			return 0;
				return -1;
				
			case 3: 
				if (name.equals("Language 1\u00bb3+2"))	return 1;
				if (name.equals("Language 1\u00bb2,3"))	return 1;
				if (name.equals("Language 3+2\u00bb1"))	return 2;
				if (name.equals("Language 2\u00bb1,3"))	return 2;
				if (name.equals("Undefined"))			return 0;
				return -1;
				
			case 4:
				if (name.equals("Language 1\u00bb2,3"))	return 1;
				if (name.equals("Language 2\u00bb1,3"))	return 2;
				if (name.equals("Language 3\u00bb1,2"))	return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			case 5:
				// every name except "Undefined" gives direction 1
				if (name.equals("Undefined"))			return 0;
				return 1;

			case 6: 
				if (name.equals("Verb 1\u00bb7+2"))		return 1;
				if (name.equals("Verb 7+2\u00bb1"))		return 2;
				if (name.equals("Verb 4\u00bb1,2"))		return 4;
				if (name.equals("Verb 1,2\u00bb4"))		return 5;
				if (name.equals("Verb Table"))			return 3;
				if (name.equals("Undefined"))			return 0;
				return -1;

			default: return -1;
		}
	}

	/**
	 * Returns the mode a name belongs to, the given mode for Basic names and "Undefined", and -1
	 * for any other name.
	 */
	public static int getWizMod(String mName, int wizMod)
	{
		if (mName.equals("Language 1\u00bb3+2"))	wizMod=3;
		else if (mName.equals("Language 3+2\u00bb1"))wizMod=3;
		else if (mName.equals("Language 1\u00bb2,3"))wizMod=4;
		else if (mName.equals("Language 2\u00bb1,3"))wizMod=4;
		else if (mName.equals("Language 3\u00bb1,2"))wizMod=4;
		// Basic names and "Undefined" keep the given mode
		else if (mName.equals("Basic 1\u00bb2"))	;
		else if (mName.equals("Basic 2\u00bb1"))	;
		else if (mName.equals("Undefined"))		;
		else if (mName.equals("Basic 3\u00bb1"))	;
		else if (mName.equals("Extended 1,3\u00bb2"))wizMod=1;
		else if (mName.equals("Extended 2,3\u00bb1"))wizMod=1;
		else if (mName.equals("Extended 3,2\u00bb1"))wizMod=1;
		else if (mName.equals("Verb 1\u00bb7+2"))	wizMod=6;
		else if (mName.equals("Verb 7+2\u00bb1"))	wizMod=6;
		else if (mName.equals("Verb 4\u00bb1,2"))	wizMod=6;
		else if (mName.equals("Verb 1,2\u00bb4"))	wizMod=6;
		else if (mName.equals("Verb Table"))		wizMod=6;
		else										wizMod=-1;
		return wizMod;
	}
	
	public void addCurrentToUndoList()
	{
		addCurrentToUndoList(getCurrentString());
	}
	
	public void addCurrentToUndoList(String aStr)
	{
		// Only consecutive duplicates are skipped, yet the redo list is still cleared below.
		if (mUndoList.size() == 0 || !mUndoList.get(mUndoList.size()-1).equals(aStr))
			mUndoList.add(aStr);

		mRedoList=new ArrayList<String>();
		// With context help on, the buttons stay active even when their list is empty.
		mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
		mRedoButton.setVisibility((mRedoList.size() > 0 || mEnableContextHelp)?View.VISIBLE:View.GONE);
	}

	public boolean undoLastAction()
	{
		if (mUndoList.size() > 0)
		{
			int ii=mUndoList.size()-1;
			String aStr=getCurrentString();
			// The current state goes to redo first, so redo can return to it.
			mRedoList.add(aStr);
			// Trailing entries equal to the current state would undo nothing, so they are dropped.
			while (ii >= 0 && mUndoList.get(ii).equals(aStr))
			{
				mUndoList.remove(ii);
				ii--;
			}
			// If every entry matched, the list ends up empty, nothing is restored, and true is
			// still returned.
			if (ii >= 0)
			{
				analyseUndoString(mUndoList.get(ii));
				mUndoList.remove(ii);
			}
		
			mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
			mRedoButton.setVisibility((mRedoList.size() > 0 || mEnableContextHelp)?View.VISIBLE:View.GONE);
			return true;
		} else
		{
			return false;
		}
	}

	public boolean redoLastAction()
	{
		if (mRedoList.size() > 0)
		{
			int ii=mRedoList.size()-1;
			String aStr=getCurrentString();
			while (ii >= 0 && mRedoList.get(ii).equals(aStr))
			{
				mRedoList.remove(ii);
				ii--;
			}
			
			mUndoList.add(aStr);
			if (ii >= 0)
			{
				analyseUndoString(mRedoList.get(ii));
				mRedoList.remove(ii);
			}
			
			mUndoButton.setEnabled(mUndoList.size() > 0 || mEnableContextHelp);
			mRedoButton.setVisibility((mRedoList.size() > 0 || mEnableContextHelp)?View.VISIBLE:View.GONE);
			return true;
		} else
		{
			return false;
		}
	}

	public String getUndoListString()
	{
		StringBuilder aSb=new StringBuilder();
		for (String aStr:mUndoList)
		{
			aSb.append("\u00A7\u00A7\u00A7");
			aSb.append(aStr);
		}
		// Drops the leading separator; an empty list gives "".
		return (aSb.length() > 0 ? aSb.substring("\u00A7\u00A7\u00A7".length()) :"");
	}

	public String getRedoListString()
	{
		StringBuilder aSb=new StringBuilder();
		for (String aStr:mRedoList)
		{
			aSb.append("\u00A7\u00A7\u00A7");
			aSb.append(aStr);
		}
		return (aSb.length() > 0 ? aSb.substring("\u00A7\u00A7\u00A7".length()):"");
	}

	public void restoreUndoList(String aStr)
	{
		// An empty input gives a list with one empty entry, since split returns [""].
		String[] aTab = aStr.split("\u00A7\u00A7\u00A7");
		mUndoList=new ArrayList<String>();
		for (String aStr2:aTab)
			mUndoList.add(aStr2);
	}

	public void restoreRedoList(String aStr)
	{
		String[] aTab = aStr.split("\u00A7\u00A7\u00A7");
		mRedoList=new ArrayList<String>();
		for (String aStr2:aTab)
			mRedoList.add(aStr2);
	}

	public void analyseUndoString(String aStr)
	{
		// Needs at least nNodesToConfig parts, one per node, in node order.
		String Tab[]=aStr.split("#y\u00A7");
		
		for (int ii=0; ii < nNodesToConfig; ii++)
			mNodes[ii].analyseSavedString(Tab[ii]);
		
		// Nodes are parsed before their values are copied into local state and shown.
		readNodeVarToLocal();
		
		updateDisplay();
	}

	private boolean inCartoonMode()
	{
		// Uses the low 16 bits of the reference plus 8; a reference of 0x00030005 gives cartoon
		// mode while fewer than 13 unique days are used.
		return Settings.sUniqueDaysUsed < 8+(Settings.sSmileyManUniqueDaysRef & 0xffff) || Settings.sDebugMode;
	}
	
	@Override
	protected void initBubbleGroup()
	{
		// The superclass call runs first; mCartoonTexts needs at least one entry.
		super.initBubbleGroup();
		mBubbleTextSwitcher.setBackgroundResource(R.drawable.info_bulb_cross);
		mBubbleTextSwitcher.setText(Tools.enrichText(mContext, mCartoonTexts[0], !Tools.sIsPhablet));
	}
}
