/*
 * An activity page that applies orientation handling, shows the post_lock_page layout without a
 * title and may reorder its bottom button group. It keeps no state of its own besides references
 * to itself. Clicks do nothing, whether on the help button or any other view, and dismissing a
 * dialog is ignored. The one active path forwards activity result 207 to MemoActivity.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class PPostLockPage extends MemoActivity
		implements View.OnClickListener,
					DialogInterface.OnDismissListener
{
private static String		TAG	=	"PPostLockPage";

private CardTopNode				mTopNode;
private int					mComCode;
private Activity			mActivity;

private DialogInterface.OnDismissListener	mOnDismissListener;

@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// The title feature is requested before setContentView, as Android requires for window
	// features.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	Tools.configOrientationChange(this);	// as early as possible
	setContentView(R.layout.post_lock_page);
	mActivity	=	this;
	mContext	=	this;
	mOnDismissListener	=	this;
	// If we used Intent.putExtra function to put the flag in the intent, we have to receive
	// it here by using getExtra() function of the intent.
	Intent		it	=	getIntent();
	Tools.revertOrderIfNeeded((LinearLayout) findViewById(R.id.bottom_group));
}

@Override
public void onStart()
{
	super.onStart();
}

@Override
public void onPause()
{
	super.onPause();
}

public void onClick(View v)
{
	Intent		it	=	getIntent();
	switch (v.getId())
	{
	case R.id.help_button:
		break;
	default:
		return;
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent)
{
	Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
	switch (requestCode)
	{
	// Only request 207 is forwarded to MemoActivity's handler; other results are logged only.
	case 207:
		super.onActivityResult(requestCode, resultCode, intent);
		break;
	default:
		break;
	}
}

public boolean onTouch(View v, MotionEvent event)
{
	return false;
}			

@Override
public void onDismiss(DialogInterface dialog) {
}
}
