package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;

public class _LanguageWizardPage extends MemoListActivity implements
        View.OnClickListener,
        View.OnLongClickListener,
        DialogInterface.OnCancelListener,
        View.OnTouchListener, DialogInterface.OnDismissListener, View.OnFocusChangeListener {

    private boolean mIsPaused;
    private boolean mIsStartingUpAfterInstall;

    private CharSequence mResultText;
    private CharSequence mResultTextDlg;

    private CheckBox[] mVoiceMP3sChecks;

    private class LanguageWizardTask extends AsyncTaskEx<android.content.Context, java.lang.Integer, java.lang.String> {

        @Override protected void onPostExecute(java.lang.String result) {
            // Cleared before any early return, so a paused activity never leaves the flag set.
            Settings.sAsyncRunning = false;

            super.onPostExecute(result);
            // While paused no views or dialogs are touched; only the flag and the base handling
            // run.
            if (mIsPaused ) return;
            setProgressRange(100);

            switch (mComCode) {
                case 179:
                    // Source 2 skips reloading topics, the adapter and the stack language.
                    if (FileIo.sWizardSource != 2)
                    {
                        setTopics(FileIo.sWizardSource);
                        initAdapter();
                        setStacksLanguage();
                    }
                    break;

                case 397:
                    // Indexed by FileIo.sWizardSource, so the array needs an entry for every
                    // source value.
                    java.lang.String waveMP3InfoFileName =
                            TTS_FLAG_FILE_NAMES[FileIo.sWizardSource];
                    if (FileIo.sWizardSource == 0)
                    {
                        // Right after installation a dedicated flag file is used
                        if (mIsStartingUpAfterInstall)
                            waveMP3InfoFileName = "StarterMode.flag";
                    }

                    if (Tools.isTtsDownloaded(mVoiceMP3LanguageToDownload, waveMP3InfoFileName))
                        mResultText = "Download finished.";
                    else mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false);

                    break;
            }

            if (mIsPaused ) return;

            // The toast text wins over the dialog text; at most one message is shown.
            if (!mResultText.toString().isEmpty())
            {
                Alerts.longToast(mContext, mResultText);
            }
            else if (!mResultTextDlg.toString().isEmpty())
                Alerts.oneButton(mContext, mResultTextDlg);
        }
    }

    private class NewTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit, so names follow the fields as they are typed.
            setNamesFromEdits(false);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    private java.lang.String mVoiceMP3LanguageToDownload;
    private int mVoiceMP3LanguageToDownloadIdx;
    private int mComCode;

    private java.lang.String[] TTS_FLAG_FILE_NAMES;

}
