package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;

public class _CardEditPage extends MemoActivity implements
		View.OnClickListener, View.OnLongClickListener, View.OnKeyListener,
		Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener,
		View.OnFocusChangeListener, RecognitionListener {

    private ImageButton mCreateNewButton;
    private Card mCard;
    private CardDatabase mDatabase;

	private boolean mTextAdded;
	private boolean mAllowOnTextListener;
	private ArrayList<String> mLinksToLoad;
	private Button mCreateNextButton;
    private int mRestoreIdx;
    private int mOriginalTextIdx;
    private BitSet mCardChangeFlags;
    final Handler mHandler;
    private Runnable mPreviewTask;

	private class WebLinkDownloadTask extends AsyncTask<String, Integer, Long> {
		private boolean mSearchOk = false;

		/**
		 * THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
		 * the serial default.
		 */
		public void start(String url) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}

		protected Long doInBackground(String... urls) {
			while(mLinksToLoad.size() > 0) {
				// Each entry is "link<TAB>fileName". The -1 limit keeps trailing empty fields, and
				// an entry without a tab throws at csvs[1].
				String[] csvs = mLinksToLoad.get(0).split("\t", -1);
				String link = csvs[0];
				String fileName = csvs[1];

				boolean isImageFile = false;
				// MMF_ENDINGS lists image endings first, then sound, then video, so the video
				// range starts after the image and sound counts.
				for (int i=0; i < Constants.NUM_IMAGE_TYPES; i++)
					isImageFile = isImageFile || fileName.endsWith(Constants.MMF_ENDINGS[i]);
				boolean isVideoFile = false;
				for (int i=Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES;
						i < (Constants.NUM_IMAGE_TYPES + Constants.NUM_SOUND_TYPES +
                                Constants.NUM_VIDEO_TYPES); i++)
					isVideoFile = isVideoFile || fileName.endsWith(Constants.MMF_ENDINGS[i]);

				boolean sdWasAvailable = FileIo.getSdState(false);
				if (sdWasAvailable) {
					int fileLength = 0;
					int attempt = 0;
					// on failure retry once with the other protocol (http <-> https)
					do {
						try {
							fileLength = FileIo.downloadFileFromUrl(link, fileName,
                                    5, isImageFile, false);
							if (fileLength == -1)
								if(link.startsWith("https"))
									link = "http"+link.substring(5);
								else
									link = "https"+link.substring(4);
						} catch (IOException e) {
							// An IOException gives up on this link without the scheme retry; the
							// link is still removed below.
							break;
						}
						// attempt goes 0 to 1 after the first try and back to 0 after the second,
						// so each link is tried at most twice.
						attempt = (attempt == 0) ? 1 : 0;
					} while ((fileLength == -1) && (attempt != 0));
				}
                // The head entry is removed whether the download worked, failed or the SD state
                // check returned false, so the loop always ends.
                mLinksToLoad.remove(0);
                mLinksToLoad.trimToSize();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPreExecute() {
		}
	}

	private class NewInputTextWatcher implements TextWatcher {
    	Editable lastArg = null;
        int mStart, mCount, mAfter;

        @Override
        public void afterTextChanged(Editable arg0) {
            try {
                /* check newly entered char and add spaces according to formatting rules */
                if (arg0.toString().substring(mStart, mStart + mAfter).equals("\n")) {
                    String str = arg0.toString();

                    int prevNewline = str.lastIndexOf('\n', mStart-1);
                    String previousLine = str.substring(prevNewline+1, mStart);

                    // A line without a listed prefix comes back unchanged. Then it equals
                    // previousLine and nothing is added, which also happens for a line holding
                    // only a prefix, such as "* ".
                    String spaces = previousLine.replaceFirst(
                            "^(⇥*[1aAiI]\\. |⇥*\\* |⚄ | +|⇥+)(.+)?", "$1");
                    // Continue the previous line's prefix if it starts with one of
                    //      i. I. 1. a. A. * ⚄ [spaces] [tabs]
                    int nextNewline = str.indexOf('\n', mStart+1);
                    // The newline must be typed at the end of the text or just before an existing
                    // newline.
                    boolean insertAtEndOfLine = (nextNewline == -1) || (nextNewline == mStart+1);
                    boolean tableAlreadyAdded = false;
                    if (prevNewline + 1 < mStart) {
                        int countColumns = Tools.countOccurrences(previousLine, '|');
                        if (countColumns > 0) {
                            boolean continueTable;
                            if (prevNewline > 0) {
                                // check if previous multiline has the same columns
                                int prevButOneNewline = str.lastIndexOf('\n', prevNewline-1);
                                String linebeforePrevLine = str.substring(prevButOneNewline+1, prevNewline);
                                continueTable = Tools.countOccurrences(linebeforePrevLine, '|') == countColumns;
                            } else {
                                // check header enabler if first line is checked
                                continueTable = previousLine.startsWith("##");
                            }
                            if (continueTable) {
                                if (insertAtEndOfLine) {
                                    // Each column gets three characters, e.g. 3 pipes give " |  |
                                    // | ". The template covers up to 18 columns.
                                    String newLine = " |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |".substring(0, countColumns * 3);
                                    arg0.insert(mStart+1, newLine);
                                    tableAlreadyAdded = true;
                                    final String lineToInsert = newLine;
                                    // After the delay, the cursor is moved back by the row length,
                                    // to the start of the inserted row.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            EditText et = (EditText) getCurrentFocus();
                                            int pos = Math.max(et.getSelectionStart()-lineToInsert.length(), 0);
                                            et.setSelection(pos);
                                        }
                                    }, 100);
                                }
                            }
                        }
                    }
                    if (!previousLine.equals(spaces) && !tableAlreadyAdded
                            && insertAtEndOfLine && spaces.length() > 0) {
                        EditText etSender = (EditText)getCurrentFocus();
                        // This insert calls this watcher again, and the nested beforeTextChanged
                        // overwrites mStart, mCount and mAfter.
                        arg0.insert(mStart+1, spaces);
                        // Enlarges one prefix character to 1.5 times the text size, e.g. 20px
                        // becomes 30px.
                        arg0.setSpan(
                                new AbsoluteSizeSpan(Math.round(etSender.getTextSize()*1.5f)),
                                mStart+spaces.length()-1,
                                mStart+spaces.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Keeps the flag equal to "text differs from the restore copy" by flipping it
                // whenever it disagrees.
                if (mOriginalTextIdx >= 0 && mRestoreIdx >= 0) {
                    if ((arg0.toString().equals(mDatabase
                            .cardsForRestore[mRestoreIdx].fields[mOriginalTextIdx]))
                            == mCardChangeFlags.get(mOriginalTextIdx)) {
                        mCardChangeFlags.flip(mOriginalTextIdx);
                    }
                }
                if (arg0.toString().length() > 0) {
                    if (mCreateNewButton != null)
                        mCreateNewButton.setBackgroundResource(Tools.sButtonColorId);
                    if (mCreateNextButton != null)
                        mCreateNextButton.setBackgroundResource(Tools.sButtonColorId);
                    mTextAdded = true;
                }
            } catch (Exception e) {
                Tools.logProg("mRestoreIdx: " + mRestoreIdx + ", mOriginalTextIdx: " + mOriginalTextIdx);
                Tools.logProg("fields: " + Tools.concatStringsCheckNulls(mCard.fields, "+++"));
                Tools.handleException(mContext, mHandler, e);
            }

            // Debounces the preview: each edit cancels the pending run, so it runs 500 ms after
            // the last change. This also happens after an exception.
            mHandler.removeCallbacks(mPreviewTask);
            if (mAllowOnTextListener)
                mHandler.postDelayed(mPreviewTask, 500);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int start, int count,
                int after) {
            mStart = start;
            mCount = count;
            mAfter = after;
        }

        @Override
        public void onTextChanged(CharSequence arg0, int start, int before,
                int count) {
        }
    }

	class MyJavaScriptInterface {
        private TextView contentView;

        public MyJavaScriptInterface(TextView context) {
            contentView = context;
        }

        @JavascriptInterface
        public void processContent(final String aContent) {
            // JavaScript interface calls arrive off the UI thread, so the TextView update is
            // posted to it.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    contentView.setText(aContent);
                }
            });
        }
    }
}
