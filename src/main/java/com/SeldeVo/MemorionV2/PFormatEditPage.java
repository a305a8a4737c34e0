/*
 * An activity page that reads a command code from its launching intent and takes the shared
 * database and top node from _ItemListPage. It finishes at once when no top node exists. Its only
 * working feature is a context-help mode: the help button turns it on by click, long click or
 * touch gesture code 4. While the mode is on, clicks and touch code 0 on a view show help for that
 * view. Every switch of the mode sets mComCode to 134, so onDismiss can leave the mode when the
 * help dialog's negative button was pressed.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class PFormatEditPage extends MemoActivity
	implements View.OnClickListener, View.OnLongClickListener,
						View.OnTouchListener, DialogInterface.OnDismissListener
{
private static String		TAG	=	"PFormatEditPage";

private boolean				mEnableContextHelp	=	false;
private CardDatabase	mDatabase;
private CardTopNode				mTopNode;
private int					mComCode;

public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	mContext	=	this;
	Intent	it	=	getIntent();
	// Without an "op" extra the command code is 87.
	mComCode	=	it.getIntExtra("op", 87);
	mDatabase	=	_ItemListPage.sDatabase;
	mTopNode	=	_ItemListPage.sTopNode;
	if (mTopNode == null)
	{
		finish();
		return;
	}
	initButtons();
	Bundle	b	=	savedInstanceState;
	// On re-creation the saved "commandCode" replaces the intent's value, and it also falls back
	// to 87 when the key is absent.
	if (b != null)
	{
		mComCode		=	b.getInt("commandCode", 87);
	}
}

public void onStart()
{
	super.onStart();
	// Each time the page becomes visible, help mode starts off and without the extra text.
	setEnableContextHelp(false, false);
}

@Override
public void onPause()
{
	super.onPause();
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState)
{
	super.onSaveInstanceState(savedInstanceState);
}

public void onClick(View v)
{
	if (mEnableContextHelp)
	{
		showContextHelp(v);
	}
	else
	{
		switch (v.getId())
		{
		case R.id.help_button:
			setEnableContextHelp(true, true);
			break;
		}
	}
}

public boolean onLongClick(View v)
{
	if (mEnableContextHelp)
	{
		showContextHelp(v);
		return true;
	}
	switch (v.getId())
	{
	case R.id.help_button:
		setEnableContextHelp(true, false);
		return true;
	default:
		break;
	}
	// Any view other than the help button gets an under-construction notice, and returning false
	// leaves the long click unconsumed.
	Alerts.oneButton(this, R.string.info_under_construction);
	return false;
}

// Calls the general help method with the clicked view and creates the help message here
private void showContextHelp(View v)
{
	int		viewId	=	v.getId();
	switch (viewId)
	{
	case R.id.help_button:
		setEnableContextHelp(false, true);
		break;
	default:
		Alerts.oneButton(this,
						R.string.warning_not_help_available,
						R.string.in_the_future_button);
		break;
	}
	gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
}

private void setEnableContextHelp(boolean enable, boolean showMore)
{
	// 134 is the code onDismiss checks, so after any switch of help mode the next dialog dismissal
	// runs the help branch.
	mComCode			=	134;
	mEnableContextHelp	=	enable;
	Alerts.sShowMore	=	false;
	Alerts.setEnableContextHelp(enable, showMore, this,
					(ViewGroup) findViewById(R.id.page),
					null,
					mContext.getResources().getColor(R.color.dlg_background));
}

public boolean onTouch(View v, MotionEvent event)
{
	int		code	=	Tools.onTouch(mContext, v, event);
	// codes 16..19 are not logged
	if ((code != -1) && ((code < 16 || code > 19)))
	{
		Tools.logProg(TAG + ".onTouch: " + code, this, v);
	}
	// In help mode every touch is consumed by returning true, so views get no normal touch
	// handling, and only code 0 opens help.
	if (mEnableContextHelp)
	{
		if (code == 0)	//click with finger on
		{
			showContextHelp(v);
		}
		return true;
	}
	if (code == 20)
	{
		return false;
	}
	// Only gesture code 4 reaches the switch; code 20 and all other codes return false and let the
	// view handle the event.
	if (code != 4)
	{
		return false;
	}
	switch (v.getId())
	{
	case R.id.help_button:
		setEnableContextHelp(true, false);
		Alerts.showContextHelp(mContext, this, R.string.no_gesture_help);
		break;
	default:
		break;
	}
	return true;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent)
{
	Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
	switch (requestCode)
	{
	// Only request 207 goes to MemoActivity's handler; results of other requests are logged and
	// dropped.
	case 207:
		super.onActivityResult(requestCode, resultCode, intent);
		break;
	default:
		break;
	}
}

// If the Alerts.oneButton will get another parameter as OnDismissListener to register this page as listener
// for the dismiss event then this method will get the result of the dialog(s).
public void onDismiss(final DialogInterface dialog)
{
	switch (mComCode)
	{
	case 134:
		Alerts.sShowMore	=	false;
		// Pressing the help dialog's negative button leaves help mode.
		if (Alerts.sButtonResult == DialogInterface.BUTTON_NEGATIVE)
		{
			setEnableContextHelp(false, false);
		}
		break;
	default:
		break;
	}
}

private void initButtons()
{
}

}
