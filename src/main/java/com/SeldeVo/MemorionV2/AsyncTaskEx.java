/*
 * Runs background work through Android's AsyncTask and shows its progress in a ProgressDialog, or
 * as a toast, on the owning Activity. Most state is static and so shared by every instance: the
 * activity, the attached flag, the progress text and the major-step counters. Only the dialog and
 * the Handler belong to one task. The constructor attaches and stores the settings, onPreExecute
 * resets the counters and shows the dialog, and background code calls setMaxMajorSteps,
 * incMajorStep or doPublishProgress to set mProgress before publishing. onPostExecute hides the
 * dialog, and detach and attach let the activity drop away while a task runs.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

/*
 enhanced async task to handle progress indicators in a better way
*/
abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
ProgressDialog mProgressDialog = null;
static Activity mActivity;
static boolean isAttached;
static int comCode;
static int mProgressTextId;
static boolean mIsHorizontal;
static boolean mEnableProgress;
static boolean mEnableToast;
static DialogInterface.OnCancelListener mOnCancelListener = null;
static int mProgress;
private static int mProgressRange = 100;
static CharSequence mProgressText;
static int mMaxMajorSteps = 1;
static int mMajorStep;

final Handler mHandler = new Handler();

AsyncTaskEx(Activity activity, DialogInterface.OnCancelListener onCancelListener, int command, int progressTextId,
            boolean isHorizontal, boolean enableProgress, boolean enableToast)
{
  super();
  attach(activity);
  comCode = command;
  mProgressTextId = progressTextId;
  mIsHorizontal = isHorizontal;
  // A dialog is only used when a text resource is given, so a progressTextId of 0 turns progress
  // off even when enableProgress is true.
  mEnableProgress = enableProgress && (progressTextId != 0);
  mEnableToast = enableToast;
  mOnCancelListener = onCancelListener;
}

@Override
protected void onPreExecute()
{
  // The counters are static, so the values left by the previous task must be reset here.
  mProgress = 0;
  mMaxMajorSteps = 1;
  mMajorStep = 0;
  showProgressDialog();
  super.onPreExecute();
}

@Override
protected void onProgressUpdate(Progress... values)
{
  // The published values are ignored; the dialog always gets the shared mProgress set before
  // publishProgress.
  if (mEnableProgress) {
    if (mProgressDialog != null && isAttached)
      mProgressDialog.setProgress(mProgress);
    else
      Log.w("AsyncTaskEx", "onProgressUpdate() skipped -- no ProgressDialog");
  }
}

@Override
protected void onPostExecute(Result result)
{
  if (mEnableProgress) {
    if (mProgressDialog != null && isAttached)
      hideProgress();
    else
      Log.w("AsyncTaskEx", "onPostExecute() skipped -- no ProgressDialog");
  }
  // Set after finishing so that getProgress reports completion, since doPublishProgress caps the
  // value at 99.
  mProgress = 100;
}

public void setProgressRange(int value)
{
  mProgressRange = value;
  if (mProgressDialog != null)
    mProgressDialog.setMax(value);
}

// use to publish progress other than in synch with major steps 
public void doPublishProgress(int progress)
{
  // A range of 100 means a percentage spread over the major steps; any other range passes the
  // value through unchanged.
  if (mProgressRange == 100) {
    // Example: step 1 of 4 with progress 50 gives (100 + 50) / 4 = 37.
    progress = (mMajorStep * 100 + progress)/mMaxMajorSteps;
    mProgress = Math.min(progress, 99);
  }
  else
    mProgress = progress;
  if (mEnableProgress && (null != mProgressDialog))
    publishProgress();
}

public void setMaxMajorSteps(int totalsteps)
{
  mMaxMajorSteps = totalsteps;
  mMajorStep = 0;
}

// signal new major step, progress = step * 100 / max steps
public void incMajorStep() {
  // The step never passes the last one: with 3 steps, repeated calls give 1, 2, 2 and progress 33,
  // 66, 66.
  mMajorStep = Math.min(++mMajorStep, mMaxMajorSteps - 1);
  mProgress = (mMajorStep * 100)/mMaxMajorSteps;
  if (mEnableProgress && (mProgressDialog != null))
    publishProgress();
}

private void hideProgress()
{
  String sTmp;
  if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
    try {
      mProgressDialog.dismiss();
    }
    catch (Exception e) {
      // The result text is saved and put back so that handling this exception leaves it unchanged.
      sTmp = CardTopNode.sTransactionResult;
      Tools.handleException(e, false);
      CardTopNode.sTransactionResult = sTmp;
    }
    // Cleared even when dismiss threw, so later calls treat the dialog as gone.
    mProgressDialog = null;
  }
}

void detach()
{
  hideProgress();
  isAttached = false;
  mActivity = null;
}

void attach(Activity activity)
{
  mActivity = activity;
  isAttached = true;
}

int getProgress()
{
  return mProgress;
}

public void showProgressDialog()
{
  mProgressText = null;
  if ((mActivity != null) && isAttached) {
    if (mEnableProgress) {
      mProgressDialog = Alerts.getProgressIndicator(mActivity, mOnCancelListener,
              mProgressTextId, mIsHorizontal);
      if (mProgressTextId != 0)
        mProgressText = mActivity.getText(mProgressTextId);
    }
    else if (mEnableToast) {
      // No toast is shown for these four progress texts.
      if ((mProgressTextId != 0) && ! ((mProgressTextId == R.string.progress_update_numbers) ||
              (mProgressTextId == R.string.progress_show_progress_report) ||
              (mProgressTextId == R.string.progress_ll_suspend) ||
              (mProgressTextId == R.string.progress_ll_unsuspend)))
        Alerts.longToast(mActivity, mProgressTextId);
    }
  }
  else {
    Log.w("AsyncTaskEx", "showProgressDialog() skipped -- no activity");
    mProgressDialog = null;
  }
}

public void changeProgressText(final CharSequence msg) {
  if (mEnableProgress) {
		if (mProgressDialog != null && isAttached) {
      mProgressText = msg;
			// The message is set through the handler, which belongs to the thread that built the
			// task. The check is repeated inside because detach may run before the posted code
			// does.
			mHandler.post(new Runnable() {
          public void run()
          {
            if ((mProgressDialog != null) && isAttached)
						  mProgressDialog.setMessage(msg);
          }
        });
    }
    else
      Log.w("AsyncTaskEx", "onProgressUpdate() skipped -- no ProgressDialog");
  }
}

public void changeProgressSubTitle(final CharSequence msg) {
  if (mEnableProgress) {
    if (mProgressDialog != null && isAttached) {
      mHandler.post(new Runnable() {
          public void run()
          {
            if ((mProgressDialog != null) && isAttached) {
              // append the subtitle in smaller text below the progress text
              if (mProgressText != null) {
                // The subtitle goes below the main text at 85% size. The main text comes from
                // showProgressDialog or from the last changeProgressText call.
                SpannableStringBuilder ssb = new SpannableStringBuilder(mProgressText);
                int textPos = ssb.length();
                ssb.append("\n\n").append(msg);
                ssb.setSpan(new RelativeSizeSpan(0.85f), textPos, ssb.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mProgressDialog.setMessage(ssb);
              }
              else
                mProgressDialog.setMessage(msg);
            }
          }
      });
    }
    else
      Log.w("AsyncTaskEx", "onProgressUpdate() skipped -- no ProgressDialog");
  }
}

}
