/*
 * Runs an on-screen keyboard for typing a card's answer from ready-made keys. buildKeyTexts cleans
 * the answer, decides whether keys hold characters, syllables, words or word chunks, counts how
 * often each is needed, adds article, parenthesis and decoy keys and lays them into up to five
 * rows of eight slots; displayTypeIt then shows the keys or the result. Each tap passes through
 * onClick, which builds the new text, and setAnswerEdit, which checks it against the expected
 * answer, marks errors and reports completion to the owning page. endOfAddKey finds the next key
 * and divider, which the hint button uses to press keys.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * init has to run before any other method: it inflates the key rows and fills the button array and
 * the view fields that buildKeyTexts, displayTypeIt and onClick then use without null checks on
 * the buttons.
 */
public class KeyboardLayout extends LinearLayout  {
    /**
     * When true, the touch listener set up in init returns false and lets the answer field handle
     * touches itself; when false, touching the field brings the keyboard back. Saved and restored
     * with the instance state.
     */
    public static boolean sIgnoreTouchOnEdit;

    private final String TAG = "KeyboardLayout";
    private final int DIFFICULT_ANSWER = 8;

    /**
     * Page view whose overlay carries the flying key copies and whose screen position turns key
     * and field positions into overlay coordinates.
     */
    private ViewGroup mPage = null;
    /**
     * The inflated key layout; its context is used to create the flying overlay images.
     */
    private ViewGroup mKeyboardLayout = null;
    /**
     * The five row containers, row r holding key slots r*8 to r*8+7.
     */
    private ViewGroup[] mRowGroups = null;
    /**
     * All 40 key buttons, slot i sitting in row i/8, column i%8; each carries its slot index as a
     * tag under R.string.ok_button.
     */
    private Button[] mKbButtons;
    /**
     * Taps still needed per slot: set by buildKeyTexts, lowered on each correct tap and raised
     * again when delete removes a key in guess-phrase mode; counts above one are drawn on the keys
     * as "2x" and so on.
     */
    private int[] mKbRepeats;
    /**
     * Columns in use per row, chosen in buildKeyTexts and used by displayTypeIt to decide which
     * rows and empty slots to show.
     */
    private int mKbKeysPerRow;
    public Button mDividerButton, mSpaceButton;
    /**
     * Score for the current answer, shared by all instances: reset to 100 by buildKeyTexts, cut to
     * three quarters per mistake or hint, and set to 0, 60 or 100 by the give-up button.
     */
    public static int mCorrectPercentage = 100;
    public ImageButton mTypeHintButton, mEditHintButton, mRetButton, mDeleteButton, mNextButton;
    /**
     * Give-up button; onClick then shows the correct answer and sets the score.
     */
    public View mWrongEditButton;
    private Button mLeftButton;
    private EditText mAnswerEdit;
    public _CardPlayPage mPlayPage = null;
    public _CardViewPage mCardViewPage = null;
    /**
     * Group around the answer field; its background is reset on each key and gets the node name
     * drawn on it after a hint.
     */
    private ViewGroup mEditGroup = null;
    private ViewGroup mBottomGroup = null;
    /**
     * When set, pressing the hint button keeps pressing the next key, 350 ms after each 200 ms
     * press, until the field holds the whole answer; setAnswerEdit skips scoring while it is set.
     */
    public boolean mDoRevealAnswer = false;
    /**
     * Result of the current answer, shared by all instances; once either is set, displayTypeIt
     * shows the result view instead of the keys.
     */
    public static boolean mIsWrongAnswer, mIsRightAnswer;

    private String[] mArticleChoices = null;
    public static StringBuilder mAllKeys;
    /**
     * Lower-case vowels for toSyllables, filled on first use; includes U+E000, the character that
     * replaces a 'y' counted as a vowel.
     */
    HashSet<Character> mIsVowel = null;

    /**
     * When set, buildKeyTexts orders key texts by count and fills mAllKeys instead of laying out
     * and shuffling the keyboard grid.
     */
    public static boolean sGenerateWordLists;
    /**
     * Key granularity. The values 0 to 3 also index the per-language decoy lists in
     * mCommonParticlesMap; KWM_UNDEFINED lets buildKeyTexts choose by the size thresholds.
     */
    public static final int KWM_UNDEFINED = -1, KWM_CHARS = 0, KWM_SYLLABLES = 1, KWM_WORDS = 2, KWM_CHUNKS = 3;

    /**
     * Guess-phrase mode: keys vanish once used up, delete brings them back, and article keys are
     * not added.
     */
    private boolean mIsGuessPhrase = false;
    private int mNumKeys = 0;
    /**
     * Key granularity actually chosen by buildKeyTexts; any value other than KWM_CHARS gives typed
     * keys a background span and puts a space in front of a key that does not fit.
     */
    private int mKbWordMode = 0;
    /**
     * mTypedParts records every piece appended to the answer, each preceded by a tab, so delete
     * can take off whole keys; mCorrectAnswer is what the typed text must match, and
     * mCompleteAnswer is the cleaned answer before articles and parentheses are taken out, shown
     * on the result view.
     */
    public String mTypedParts = "", mCorrectAnswer = "", mCompleteAnswer = "", mQuestion = "";
    /**
     * Total taps the answer needs, the sum of all key repeat counts before decoys are added.
     */
    public int mNumTaps = 0;
    /**
     * Compiled once by splitIntoSyllables and shared by all instances.
     */
    static Pattern[] mSyllableBreakPatterns;
    static Pattern mYPattern, mCyrillicPattern;
    /**
     * Typed text in front of the hint underscores; while it is non-null, key taps build on it
     * instead of on the field content, which also holds the underscores.
     */
    public CharSequence mPreHintText = null;
    /**
     * True for word or chunk keyboards needing at least 8 taps; giving up on such an answer keeps
     * part of the score instead of marking it wrong.
     */
    public boolean mIsAnswerDifficult = false;

    /**
     * Words longer than MAX_WORD_LENGTH are cut into keys of MAX_WORD_LENGTH - 5 characters; a
     * 32-character word, for example, gives keys of 10, 10 and 12 characters.
     */
    private final int MAX_KEYS = 18, MAX_WORD_LENGTH = 15, MAX_PART_LENGTH = 12;
    /**
     * Thresholds for the automatic choice of key granularity, overwritten from
     * Settings.sKeyboardSize by buildKeyTexts: words need at least mWordTreshold words, and
     * syllables need at least mSyllableThreshold distinct keys and mSyllableCharThreshold
     * characters, otherwise characters are used.
     */
    private int mWordTreshold = 4, mSyllableThreshold = 2, mSyllableCharThreshold = 5;
    /**
     * Punctuation and newlines are turned into spaces before the answer is cut into keys, so they
     * never end up inside a key; endOfAddKey offers them on the divider or return button instead.
     */
    private final String DIVIDER_PATTERN = "(,|\\.|\\?|:|;|!|¡|¿|-|\n|/|…)";
    private String[] mDividersFound = null;
    /**
     * The grid holds at most MAX_ROWS rows of MAX_KEYS_PER_ROW slots, 40 in all, matching the k11
     * to k58 buttons.
     */
    private final int MAX_KEYS_PER_ROW = 8, MAX_ROWS = 5;

    static Pattern[] mPolishPatterns, mFrenchPatterns;
    /**
     * Languages for which the automatic mode may pick syllables, read from resources together with
     * mCommonParticlesMap.
     */
    private HashSet<String> mHasSyllables = null;
    /**
     * Language name to decoy key lists, one '¦'-separated list per key granularity, indexed by
     * KWM_CHARS to KWM_CHUNKS.
     */
    private HashMap<String, String[]> mCommonParticlesMap = null;

    /**
     * Words with predefined syllable breaks, keyed by the word without markers and mapped to the
     * word with markers; shared and loaded once.
     */
    private static HashMap<String,String> mSyllableExceptions;
    private static HashSet<String> mSyllableExceptionLanguages;

    private CardNode mNode = null;
    /**
     * mRegularButtonId is the key background restored after a red flash; mHintPos is -1 while no
     * hint underscores are shown and otherwise the length of the text in front of them.
     */
    private int mRegularButtonId = 0, mKeyBgColor = 0, mKeyColor = 0, mHintPos = -1;
    /**
     * True when article keys were added, which makes the field hint mention the gender icon.
     */
    private boolean mHasArticle = false;
    /**
     * Style letters that scale the fonts: 'G' by 1.5, 'g' by 1.25, 's' by 0.85.
     */
    private String mFieldStyle;
    /**
     * Answer font size divided by 18 sp, applied again to the key text size on newer platforms.
     */
    public float mFontScaling = 1f;
    private Animation mKeyPressAnim = null, mKeyAcceptAnim = null;
    /**
     * Length in ms of the flying key animation; completion is handled 50 ms after it.
     */
    public static int KEY_ACCEPT_DURATION = 200;
    public int mKeyboardHeight = 1;

    /**
     * Marks a syllable break; splitIntoSyllables inserts it and toSyllables always splits there.
     */
    private final String SYLLABLE_MARKER = "•";
    /**
     * Private-use characters: U+E000 replaces a 'y' that acts as a vowel, and U+E001 upward
     * replace each multi-letter consonant of a language in toSyllables so it counts as one letter.
     */
    private final int CUSTOM_UTF = '\uE000', CUSTOM_UTF_VOWEL_Y = CUSTOM_UTF, CUSTOM_UTF_CONSONANTS = '\uE001';
    /**
     * Break rules as regexes with two groups, the marker going between them. The general rules
     * split a consonant from a following cluster inside a word: "umbrella" becomes "um•brella".
     * The Polish set breaks after any listed beginning followed by another letter, wherever it
     * occurs, and before listed endings and a consonant plus "owy" at a word's end. English breaks
     * "going" into "go•ing" and "northern" into "nor•thern"; French gives "no•tre" and "bi•en".
     */
    private final String[] SYLLABLE_BREAK_COMBINATIONS = {
            "(\\B[bcdfhjlmnpqrstvwxz])([bcfgkpv][lr]\\B)",
            "(\\B[bcdfghjklmnpqrtvwxz])([td][r]\\B)",
            "(\\B[bcdfghjklmnpqrstvwxz])([gk][ltn]\\B)",
            "(\\B[bcdfghjklmnpqrtvwxz])(sh[lwrn]\\B)",
            "(\\B[bcdfghjklmnpqrtvwxz])(sch[lwrn]?\\B)",
            "(\\B[bcdfghjklmnpqrtvwxz])(ch[r]?\\B)",
            "(\\B[bcdfhjklmnpqrtvwxz])(st[r]?\\B)"
    },

    POLISH_BREAK_COMBINATIONS = {  // Prefixes:
            "(bez|do|na|nad|nade|naj|o|obe|ob|od|po|pod|prze|przeciw|pred|przy|roz|u|wes|wez|wy|za|eks|hiper|para|tele)(\\B)",
            "(\\B)((ka|ko|ków|kom|logia|ność|ny|ski|stwo)\\b)", // suffixes
            "(\\B)([bcdfhjlmnpqrstvwxz]owy\\b)" // -owy
    },
    ENGLISH_BREAK_COMBINATIONS = { "([aeiouy])(ing\\b)",
            "([bcdfhjlmnpqrstvwxz])(th[aeiouy])"
    },
    FRENCH_BREAK_COMBINATIONS = {
            "(\\B)(tre[szr]?\\b)",
            "(\\Bi)(en\\b)"
    };

    /**
     * Filled only for an explicit syllable keyboard: one line per word, syllables in reading order
     * joined by markers.
     */
    public StringBuilder wordsWithSyllables = null;

    /**
     * Whether the current text is a correct beginning of mCorrectAnswer; only the step from true
     * to false costs score, and endOfAddKey and the hint presses only work while it holds.
     */
    private boolean mStartsCorrect = true;
    /**
     * Text of each of the 40 slots, "" for padding at row ends; slots past the last key stay null.
     */
    private String[] mKbTexts;

    /**
     * Presses the hint button again; posted repeatedly while mDoRevealAnswer is set.
     */
    private Runnable mNextHintTask = new Runnable() {
        @Override
        public void run() {
            Log.v("KeyboardLayout", "NextTap");
            mTypeHintButton.performClick();
        }
    };

    private boolean mAccentToggle = false;
    /**
     * Runs the blinking, hint and delayed completion tasks on the thread that created the view.
     */
    private Handler mHandler = new Handler();

    // Lets the hint buttons blink until the user taps a key.
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            mTypeHintButton.setImageResource(mAccentToggle ? R.drawable.ic_action_tip_bright : R.drawable.ic_action_tip);
            if(mEditHintButton != null)
                mEditHintButton.setImageResource(mAccentToggle ? R.drawable.ic_action_tip_bright : R.drawable.ic_action_tip);
            mAccentToggle = !mAccentToggle;
            // The bright icon stays 200 ms and the plain one 1200 ms: after showing bright, the
            // toggle turns false and selects the 200 ms delay.
            mHandler.postDelayed(this, mAccentToggle ? 1200 : 200);
        }
    };

    public KeyboardLayout(Context context) {
        super(context);
    }

    public KeyboardLayout(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the blinking loop, which would otherwise keep reposting itself.
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDetachedFromWindow();
    }

    /**
     * Counterpart of saveInstanceState; must run after init, since it writes into the answer
     * field, so that displayTypeIt can rebuild the keys from the restored texts.
     */
    public void readInstanceState(Bundle savedInstanceState) {
        // The defaults apply when the bundle lacks a key; score, hint position and result flags
        // fall back to their current values.
        mKbKeysPerRow = savedInstanceState.getInt("kbKeysPerRow", MAX_KEYS_PER_ROW);
        mDividersFound = savedInstanceState.getStringArray("dividersFound");
        mKbTexts = savedInstanceState.getStringArray("kbTexts");
        mKbRepeats = savedInstanceState.getIntArray("kbRepeats");
        mKbWordMode = savedInstanceState.getInt("kbWordMode", KWM_CHARS);
        mNumTaps = savedInstanceState.getInt("numTaps", mNumTaps);
        mCorrectPercentage = savedInstanceState.getInt("correctPercentage", mCorrectPercentage);
        mHintPos = savedInstanceState.getInt("hintPos", mHintPos);
        mTypedParts = savedInstanceState.getString("typedParts");
        mCorrectAnswer = savedInstanceState.getString("correctAnswer");
        mCompleteAnswer = savedInstanceState.getString("completeAnswer");
        // "nUlL" is the marker saveInstanceState writes for a null mPreHintText; the restored text
        // is a plain String, so its spans are gone.
        mPreHintText = savedInstanceState.getString("preHintText");
        if(mPreHintText.equals("nUlL"))
            mPreHintText = null;
        mQuestion = savedInstanceState.getString("question");
        mFieldStyle = savedInstanceState.getString("fieldStyle");

        mIsWrongAnswer = savedInstanceState.getBoolean("isWrongAnswer", mIsWrongAnswer);
        mIsRightAnswer = savedInstanceState.getBoolean("isRightAnswer", mIsRightAnswer);
        mAnswerEdit.setText(savedInstanceState.getString("answerText"));
        sIgnoreTouchOnEdit = savedInstanceState.getBoolean("ignoreTouchOnEdit", sIgnoreTouchOnEdit);
        mHasArticle = savedInstanceState.getBoolean("hasArticle", false);
    }

    /**
     * Stores the keyboard and answer state for readInstanceState; button visibility is not stored
     * because displayTypeIt rebuilds it from mKbTexts.
     */
    public void saveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putStringArray("dividersFound", mDividersFound);
        savedInstanceState.putStringArray("kbTexts", mKbTexts);
        savedInstanceState.putIntArray("kbRepeats", mKbRepeats);
        savedInstanceState.putInt("kbKeysPerRow", mKbKeysPerRow);
        savedInstanceState.putInt("kbWordMode", mKbWordMode);
        savedInstanceState.putInt("numTaps", mNumTaps);
        savedInstanceState.putInt("correctPercentage", mCorrectPercentage);
        savedInstanceState.putInt("hintPos", mHintPos);
        savedInstanceState.putString("typedParts", mTypedParts);
        savedInstanceState.putString("correctAnswer", mCorrectAnswer);
        savedInstanceState.putString("completeAnswer", mCompleteAnswer);
        // A marker text stands for null here; readInstanceState turns it back into null.
        if(mPreHintText != null)
            savedInstanceState.putString("preHintText", mPreHintText.toString());
        else
            savedInstanceState.putString("preHintText", "nUlL");
        savedInstanceState.putString("question", mQuestion);

        savedInstanceState.putBoolean("isWrongAnswer", mIsWrongAnswer);
        savedInstanceState.putBoolean("isRightAnswer", mIsRightAnswer);
        savedInstanceState.putString("answerText", mAnswerEdit.getText().toString());
        savedInstanceState.putBoolean("ignoreTouchOnEdit", sIgnoreTouchOnEdit);
        savedInstanceState.putBoolean("hasArticle", mHasArticle);
        savedInstanceState.putString("fieldStyle", mFieldStyle);
    }

    /**
     * Returns the key help text for every keyboard key, both hint buttons and the give-up button,
     * and 0 for any other id.
     */
    public int getContextHelpId(int buttonId) {
        switch(buttonId) {
            case R.id.edit_hint_button:
            case R.id.wrong_edit_button:
            case R.id.k11_button: case R.id.k12_button: case R.id.k13_button: case R.id.k14_button: case R.id.k15_button: case R.id.k16_button: case R.id.k17_button: case R.id.k18_button:
            case R.id.k21_button: case R.id.k22_button: case R.id.k23_button: case R.id.k24_button: case R.id.k25_button: case R.id.k26_button: case R.id.k27_button: case R.id.k28_button:
            case R.id.k31_button: case R.id.k32_button: case R.id.k33_button: case R.id.k34_button: case R.id.k35_button: case R.id.k36_button: case R.id.k37_button: case R.id.k38_button:
            case R.id.k41_button: case R.id.k42_button: case R.id.k43_button: case R.id.k44_button: case R.id.k45_button: case R.id.k46_button: case R.id.k47_button: case R.id.k48_button:
            case R.id.k51_button: case R.id.k52_button: case R.id.k53_button: case R.id.k54_button: case R.id.k55_button: case R.id.k56_button: case R.id.k57_button: case R.id.k58_button:
            case R.id.k_space_button: case R.id.k_ret_button: case R.id.k_divider_button: case R.id.k_hint_button: case R.id.k_del_button:
                return R.string.type_it_key_help;
        }
        return 0;
    }

    /**
     * Handles every key, hint and give-up tap. Key taps append text and end in setAnswerEdit and
     * endOfAddKey, which check the result and prepare the next hint.
     */
    public void onClick(View v)
    {
        int id = v.getId();

        // The hint button in the answer field acts exactly like the keyboard's hint button.
        if(id == R.id.edit_hint_button)
            id = R.id.k_hint_button;

        // Giving up: a difficult answer scores 60 on the play page (100 elsewhere) and is not
        // marked wrong; any other answer scores 0, also zeroing the play page's second score.
        if(id == R.id.wrong_edit_button) {
            if(mIsAnswerDifficult) {
                mCorrectPercentage = (mPlayPage != null) ? 60 : 100;
                mIsWrongAnswer = false;
            } else {
                mCorrectPercentage = 0;
                if(mPlayPage != null) {
                    mPlayPage.mScores[1] = 0;
                    mPlayPage.showScores();
                }
                mIsWrongAnswer = true;
                if(mLeftButton != null) {
                    mLeftButton.setText(Html.fromHtml(mQuestion));
                    mLeftButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

            }
            // The field then gets the correct answer, which setAnswerEdit treats as completion and
            // reports to the page.
            setAnswerEdit(mCorrectAnswer);
            if(mEditGroup != null) mEditGroup.setBackgroundResource(0);
            return;
        } else if(id == R.id.k_hint_button) {
            scoreWrongAnswer();
            if (((mHintPos >= 0) || mDoRevealAnswer) && mStartsCorrect) {
                // Press the key that can be typed next.
                String hintText = (String) mTypeHintButton.getTag();

                // The hint button's tag holds the next key text set by endOfAddKey; the first
                // button with that tag is tapped through the normal key path, so score and field
                // update as for a user tap.
                for(final Button b: mKbButtons) {
                    if(b.getTag() != null && b.getTag().toString().equals(hintText)) {
                        b.setPressed(true);
                        onClick(b);
                        Log.v("KeyboardLayout", b.getText().toString());
                        // After 200 ms the key is released; during a reveal the next hint follows
                        // 350 ms later until the field matches, and then the reveal ends with the
                        // complete answer shown.
                        b.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                b.setPressed(false);
                                if(mDoRevealAnswer && !mAnswerEdit.getText().toString().equals(mCorrectAnswer))
                                    mHandler.postDelayed(mNextHintTask, 350);
                                else if (mDoRevealAnswer) {
                                    mDoRevealAnswer = false;
                                    mStartsCorrect = true;
                                    endOfAddKey(mCorrectAnswer);
                                    setAnswerEdit(mCorrectAnswer);
                                }
                            }
                        }, 200);
                        return;
                    }
                }
                // No key carries the expected text, so nothing is pressed.
                return;
            }

            // Restarts the blink timer.
            clearAccents(true);
            // Fill the edit field with '_' to the complete answer length.
            mPreHintText = mAnswerEdit.getText();
            // Drops characters from the end until the text is a correct beginning: for the answer
            // "cat", "cx" becomes "c".
            while(mPreHintText.length() > 0 && !mCorrectAnswer.startsWith(mPreHintText.toString()))
                mPreHintText = mPreHintText.subSequence(0, mPreHintText.length() - 1);

            // Shows the kept text followed by underscores for the rest of the answer.
            addHintUnderScores(null);

            // Display repeat counts.
            Paint paint = new Paint();
            paint.setARGB(200, 255, 255, 255);
            paint.setAntiAlias(true);
            // Count labels take a fifth of the key height; for a 100 px key that is 20 px text
            // drawn at x 6, y 24.
            final float textSize = mKbButtons[0].getHeight() / 5;
            int xad = 4 * (int) textSize / 12;
            int yad = 12 * (int) textSize / 10;
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);

            Bitmap bm;
            Canvas canvas;
            // Each key needed more than once gets a snapshot of itself with "2x", "3x" and so on
            // drawn in its corner as its new background.
            for(int i = 0; i < mKbButtons.length; i++) {
                if(mKbRepeats[i] > 1) {
                    bm = _ItemListPage.getBitmapFromView(mKbButtons[i]);
                    if(bm != null) {
                        canvas = new Canvas(bm);
                        canvas.drawText(mKbRepeats[i] + "x", xad, yad, paint);
                        mKbButtons[i].setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
                    }
                    else {
                        // A missing snapshot is logged through an exception with the key's slot
                        // and visibility.
                        try {
                            throw new Exception("Keyboard button not defined");
                        } catch(Exception e) {
                            Tools.logProg("i: " + i + ", mKbButtons[i].getVisibility(): " + mKbButtons[i].getVisibility());
                            Tools.handleException(e);
                        }
                    }
                }
            }
            if (mLeftButton != null) mLeftButton.setText(Html.fromHtml(mQuestion));
            // After 100 ms the node name, passed through Tools.removeAllCurly, is painted onto a
            // snapshot of the edit group, at 3/10 and 11/10 of the label size.
            if(mEditGroup != null && mNode != null) {
                mEditGroup.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bm = _ItemListPage.getBitmapFromView(mEditGroup);
                        if(bm != null) {
                            int xad = 3 * (int) textSize / 10;
                            int yad = 11 * (int) textSize / 10;
                            Canvas canvas = new Canvas(bm);
                            canvas.drawText(Tools.removeAllCurly(mNode.getName()), xad, yad, paint);
                            mEditGroup.setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
                        }
                    }
                }, 100);
            }
            // Reaching this point during a reveal means the text had gone wrong, so the reveal
            // stops.
            mDoRevealAnswer = false;
            return;
        }

        CharSequence tempText;
        SpannableStringBuilder ss;
        switch(id) {
            case R.id.k11_button: case R.id.k12_button: case R.id.k13_button: case R.id.k14_button: case R.id.k15_button: case R.id.k16_button: case R.id.k17_button: case R.id.k18_button:
            case R.id.k21_button: case R.id.k22_button: case R.id.k23_button: case R.id.k24_button: case R.id.k25_button: case R.id.k26_button: case R.id.k27_button: case R.id.k28_button:
            case R.id.k31_button: case R.id.k32_button: case R.id.k33_button: case R.id.k34_button: case R.id.k35_button: case R.id.k36_button: case R.id.k37_button: case R.id.k38_button:
            case R.id.k41_button: case R.id.k42_button: case R.id.k43_button: case R.id.k44_button: case R.id.k45_button: case R.id.k46_button: case R.id.k47_button: case R.id.k48_button:
            case R.id.k51_button: case R.id.k52_button: case R.id.k53_button: case R.id.k54_button: case R.id.k55_button: case R.id.k56_button: case R.id.k57_button: case R.id.k58_button:
            case R.id.k_divider_button:
            case R.id.k_space_button: {
                // The key's text is its tag; keyIdx is its slot index, which only the 40 key
                // buttons get in init, so it is null for the space and divider buttons.
                String tag = (v == mTypeHintButton) ? (String) mTypeHintButton.getTag() : (String) v.getTag();
                Integer keyIdx = (Integer) v.getTag(R.string.ok_button);
                String symbol;
                // A key without a tag is logged and typed as empty text.
                if(tag == null) {
                    try{
                        throw new Exception("KeyboardLayout Tag Exception");
                    } catch(Exception e) {
                        Tools.logProg(((v != mTypeHintButton) ? "isButton (" + ((Button)v).getText().toString() + ")": "isTypeHintButton"));
                        Tools.logProg(((keyIdx != null) ? "keyIdx: " + keyIdx : "null") + ", mKbKeysPerRow: " + mKbKeysPerRow);
                        Tools.logProg((mKbTexts != null) ? Tools.concatStringsCheckNulls(mKbTexts, "|") : "null");
                        Tools.handleException(e);
                    }
                    tag = "";
                }

                // Start from the text in front of any hint underscores.
                tempText = (mPreHintText != null) ? mPreHintText : mAnswerEdit.getText();
                String text = tempText.toString();
                if (!mCorrectAnswer.startsWith(text + tag)) {
                    // Insert the divider, space or new line that the answer expects before this key.
                    if (mRetButton.getVisibility() != View.VISIBLE) {
                        if (mDividerButton.getVisibility() == View.VISIBLE)
                            symbol = mDividerButton.getText().toString();
                        else {
                            symbol = " ";
                        }
                    } else
                        symbol = "\n";
                    // The separator is used only if it makes a correct beginning: for the answer
                    // "good day", text "good" and key "day", a space gives "good day" and is kept.
                    symbol = (mCorrectAnswer.startsWith(text + symbol + tag)) ? symbol : "";

                    // Outside character mode a key that does not fit still gets a space in front
                    // of it.
                    if (mKbWordMode != 0 && symbol.equals(""))
                        symbol = " ";
                } else
                    symbol = "";

                // The piece is recorded together with its separator so delete removes both.
                mTypedParts += "\t" + symbol + tag;
                mPreHintText = null;
                ss = new SpannableStringBuilder(tempText).append(symbol);
                SpannableStringBuilder ssbTag = new SpannableStringBuilder(tag);
                // Outside character mode each typed key gets the key background colour, which
                // shows where keys begin and end.
                if (mKbWordMode != 0)
                    ssbTag.setSpan(new BackgroundColorSpan(mKeyBgColor), 0, tag.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.append(ssbTag);
                text = ss.toString();
                // Passing keyIdx leaves setting the field to setAnswerEdit, which may wait for the
                // key animation.
                addHint(ss, keyIdx);
                // Prepares the next hint and divider from the new text, spans dropped.
                endOfAddKey(text);
                return;
            }

            // Return appends a newline at once; it has no slot index, so the text is set without
            // animation.
            case R.id.k_ret_button:
                tempText = (mPreHintText != null) ? mPreHintText : mAnswerEdit.getText();
                ss = new SpannableStringBuilder(tempText).append("\n");
                addHint(ss);
                endOfAddKey(ss.toString());
                // Recorded after the check, as its own piece.
                mTypedParts += "\t\n";
                return;

            // Delete works on whole recorded pieces, so one tap removes a complete key with its
            // separator: with parts "\tgood\t day" and text "good day", " day" goes.
            case R.id.k_del_button:
                tempText = (mPreHintText != null) ? mPreHintText : mAnswerEdit.getText();
                mPreHintText = null;
                // Remove typed parts until the text is a correct beginning of the answer again.
                do {
                    // A piece is cut from the text only when the text is at least as long as the
                    // piece.
                    int textLen = tempText.length();
                    String[] parts = mTypedParts.split("\t");
                    // Stops when splitting leaves no pieces.
                    if(parts.length == 0)
                        break;
                    String lastPart = parts[parts.length - 1];
                    int lastPartLen = lastPart.length();
                    if(textLen >= lastPartLen && lastPartLen > 0)
                        tempText = tempText.subSequence(0, textLen - lastPartLen);

                    // In guess-phrase mode the first key with the removed text shows again and
                    // needs one more tap.
                    if(mIsGuessPhrase) {
                        for(int i = 0; i < mKbButtons.length; i++)
                            if(mKbButtons[i].getTag() != null && mKbButtons[i].getTag().equals(lastPart)) {
                                mKbButtons[i].setVisibility(View.VISIBLE);
                                ++mKbRepeats[i];
                                break;
                            }
                    }
                    if(parts.length > 0)
                        parts[parts.length - 1] = null;
                    // The recorded parts are rebuilt without the last one; the loop repeats while
                    // the remaining text is still not a correct beginning.
                    mTypedParts = Tools.concatStringsRemoveNulls(parts, "\t");
                } while(!mCorrectAnswer.startsWith(tempText.toString()));
                // With a hint shown, the underscores are rebuilt behind the shortened text.
                addHint(tempText);
                endOfAddKey(tempText.toString());
                return;
        }
    }

    private void addHint(CharSequence s) {
        addHint(s, null);
    }

    /**
     * While a hint is shown, the new text becomes the part in front of the underscores and
     * mHintPos its length before the underscores are redrawn; otherwise the text goes to the field
     * as it is.
     */
    private void addHint(CharSequence s, Integer keyIdx) {
        if(mHintPos >= 0) {
            mPreHintText = s;
            mHintPos = s.length();
            addHintUnderScores(keyIdx);
        } else
            setAnswerEdit(s, keyIdx);
    }

    /**
     * Shows mPreHintText followed by a grey "_" plus thin space for every remaining answer
     * character, while spaces, newlines and the listed punctuation are copied: for the answer "a
     * cat." and the text "a", the rest becomes " _ _ _.".
     */
    private void addHintUnderScores(Integer keyIdx) {
        // The plain text is set first so the field holds it even when no underscores follow.
        mAnswerEdit.setText(mPreHintText);
        if (mHintPos < mCorrectAnswer.length()) {
            SpannableStringBuilder ss = new SpannableStringBuilder(mPreHintText);
            char c;
            // From here on mHintPos is where the underscores start, which setAnswerEdit uses to
            // limit the red marking.
            mHintPos = ss.length();
            for (int i = mHintPos; i < mCorrectAnswer.length(); ++i)
                if ((c = mCorrectAnswer.charAt(i)) != '\n' && c != '\"' && c != ',' && c != '-' && c != '.'
                        && c != '/' && c != ':' && c != '?'
                        && c != ' ' && c != '!' && c != '¡' && c != '¿' && c != '(' && c != ')')
                    ss.append("_\u200A");//\u200A is a thin space;
                else
                    ss.append(Character.toString(c));
            ss.setSpan(new ForegroundColorSpan(Color.rgb(0x60, 0x60, 0x60)), mHintPos, ss.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setAnswerEdit(ss, keyIdx);
        } else
            setAnswerEdit(mPreHintText, keyIdx);
    }

    private void endOfAddKey(String s) { // Shows the divider, space or return key needed next.
        // Every key action restarts the blink timer, so the hint icons only blink after 3 s
        // without a tap.
        clearAccents(true);

        if (mEditGroup != null) mEditGroup.setBackgroundResource(0);
        // All separator buttons are hidden first; only the one the answer needs next is shown
        // again.
        mDividerButton.setVisibility(View.GONE);
        mRetButton.setVisibility(View.GONE);
        mSpaceButton.setVisibility(View.INVISIBLE);

        if (mStartsCorrect) {
            int sIdx = s.length();
            String divider = "";
            mTypeHintButton.setTag("");

            // Nothing is looked up once the text reaches the answer length.
            if (sIdx < mCorrectAnswer.length()) {
                // 10000 stands for no key found.
                int fIdx, fIdxMin = 10000;
                int lenMax = 0; // Find the key text occurring next in the answer, the longest one on ties.
                for (String kbText : mKbTexts) {
                    if (kbText != null && !kbText.equals("")) {
                        // Example: answer "Hi, Bob", text "Hi", keys "Hi" and "Bob": only "Bob"
                        // occurs from index 2 on, at 4, so it becomes the hint and ", " the
                        // divider.
                        if ((fIdx = mCorrectAnswer.indexOf(kbText, sIdx)) >= 0) {
                            if (fIdx < fIdxMin) {
                                fIdxMin = fIdx;
                                mTypeHintButton.setTag(kbText);
                                lenMax = kbText.length();
                            } else if (fIdx == fIdxMin && lenMax < kbText.length()) {
                                lenMax = kbText.length();
                                mTypeHintButton.setTag(kbText);
                            }
                        }
                    }
                }
                // Text between the current end and the next key is the divider to type.
                if(fIdxMin != sIdx) {
                    if(fIdxMin != 10000)
                        divider = mCorrectAnswer.substring(sIdx, fIdxMin);
                    else {
                        // No key fits the rest of the answer.
                        if(!s.isEmpty()) {
                            setAnswerEdit(mCorrectAnswer);
                            return;
                        }
                        mHandler.postDelayed(new Runnable() { public void run() {
                            setAnswerEdit(mCorrectAnswer);
                        }
                        }, 2000);
                    }
                }
            }

            // A space needs no button, since onClick inserts it when the next key requires it; a
            // newline shows the return button and any other divider text goes on the divider
            // button.
            if (divider.equals(" "))
                mSpaceButton.setVisibility(View.INVISIBLE);
            else if (divider.equals("\n"))
                mRetButton.setVisibility(View.VISIBLE);
            else if (divider.length() > 0) {
                mDividerButton.setText(divider);
                mDividerButton.setTag(divider);
                mDividerButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setAnswerEdit(CharSequence s) {
        setAnswerEdit(s, null);
    }
    /**
     * Checks s against the answer. keyIdx marks a key tap: the field is then updated here only on
     * completion, on a mistake or when the key animation ends.
     */
    private void setAnswerEdit(CharSequence s, Integer keyIdx) {
        String text = s.toString();
        if(keyIdx == null) // otherwise the text is set when the key animation ends
            mAnswerEdit.setText(s);
        mAnswerEdit.setSelected(true);
        // During a reveal nothing is scored, coloured or animated.
        if(mDoRevealAnswer)
            return;

        // Surrounding spaces are ignored when testing for completion. A completed answer plays the
        // bad or good sound, is marked right unless given up, and 250 ms later, after the key
        // animation, the owning page is asked to show the result.
        if (text.trim().equals(mCorrectAnswer)) {
            if(mPlayPage != null)
                mPlayPage.playAsset(mIsWrongAnswer ? "bad-answer.mp3" : "energy.mp3", 100);
            if(!mIsWrongAnswer) {
                mIsRightAnswer = true;
                mHandler.removeCallbacks(mNextHintTask);
            }
            mHandler.postDelayed(new Runnable() { public void run() {
                mAnswerEdit.setText(text);
                if(mPlayPage != null)
                    mPlayPage.displayTypeIt();
                if(mCardViewPage != null)
                    mCardViewPage.displayTypeIt(null);
            }
            }, KEY_ACCEPT_DURATION + 50);

            if (mLeftButton != null) {
                mLeftButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mLeftButton.setText(Html.fromHtml(mQuestion));
            }
            mStartsCorrect = true;

        } else {
            boolean startedCorrect = mStartsCorrect;
            // With a hint shown, only the text in front of the underscores is compared.
            String sub = (mPreHintText != null)? mPreHintText.toString(): text;
            if (!(mStartsCorrect = mCorrectAnswer.startsWith(sub))) {
                // Only the first mistake after a correct state costs score; further wrong taps do
                // not.
                if(startedCorrect)
                    scoreWrongAnswer();
                int i = 0; // Length of the correct beginning, shorter than the text.
                // Example: answer "cat", text "cot": "c" is a correct beginning and "co" is not,
                // so i is 1.
                while (i + 1 < text.length() && mCorrectAnswer.startsWith(text.substring(0, i + 1))) {
                    i++;
                }
                SpannableStringBuilder ss = new SpannableStringBuilder(s);
                // The red span runs from i to the underscores, or to the end without them, so "ot"
                // turns red in the example.
                int h = (mHintPos >= 0 && mHintPos <= s.length()) ? mHintPos : s.length();
                int k = Math.max(i, h);
                ss.setSpan(new ForegroundColorSpan(Color.argb(250, 255, 20, 20)), i, k, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mAnswerEdit.setText(ss);
                // A wrong key flashes red for the length of the press animation and then gets its
                // normal background back.
                if(keyIdx != null) {
                    if (mKeyPressAnim == null)
                        mKeyPressAnim = AnimationUtils.loadAnimation(mPage.getContext(), R.anim.key_press);
                    mKbButtons[keyIdx].startAnimation(mKeyPressAnim);
                    mKbButtons[keyIdx].setBackgroundResource(R.drawable.ic_red_button);
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            mKbButtons[keyIdx].setBackgroundResource(mRegularButtonId);
                        }
                    }, mKeyPressAnim.getDuration());
                }
            } else if(keyIdx != null) {
                --mKbRepeats[keyIdx];
                View keyView = mKbButtons[keyIdx];

                if(Settings.sAnimTypeIt == 2 || (mIsGuessPhrase && Settings.sAnimTypeIt == 1)) {
                    // Let a copy of the key fly into the edit field.
                    keyView.setDrawingCacheEnabled(true);
                    keyView.buildDrawingCache();
                    Bitmap bmp = keyView.getDrawingCache();
                    final ImageView overlay = new ImageView(mKeyboardLayout.getContext());
                    overlay.setImageBitmap(bmp);
                    overlay.setVisibility(View.VISIBLE);

                    // Positions are taken relative to the page, because the copy lives in the
                    // page's overlay.
                    int[] pageLoc = new int[2];
                    mPage.getLocationOnScreen(pageLoc);

                    int[] topLeftLoc = new int[2];
                    keyView.getLocationOnScreen(topLeftLoc);
                    topLeftLoc[0] -= pageLoc[0]; topLeftLoc[1] -= pageLoc[1];
                    int[] endLoc = new int[2];
                    mAnswerEdit.getLocationOnScreen(endLoc);
                    endLoc[0] -= pageLoc[0];
                    endLoc[1] -= pageLoc[1];

                    int lineNum = mAnswerEdit.getLineCount();
                    Rect bounds = new Rect();
                    String editText = mAnswerEdit.getText().toString();
                    mAnswerEdit.getPaint().getTextBounds(editText, 0, editText.length(), bounds);

                    // On a single line without underscores the target moves right by half the text
                    // width.
                    if(lineNum == 1 && mHintPos < 0)
                        endLoc[0] += bounds.width() / 2;

                    // The target drops by half a line per line plus half a line: one line of 40 px
                    // gives 60 px.
                    endLoc[1] += (mAnswerEdit.getLineHeight() * (lineNum * 2 + 1)) / 2;
                    overlay.layout(topLeftLoc[0], topLeftLoc[1], topLeftLoc[0] + keyView.getWidth(), topLeftLoc[1] + keyView.getHeight());
                    mPage.getOverlay().add(overlay);
                    // A used-up key in guess-phrase mode disappears as soon as its copy starts
                    // flying.
                    if(mKbRepeats[keyIdx] == 0 && mIsGuessPhrase)
                        keyView.setVisibility(View.INVISIBLE);

                    // The translation moves the copy's centre to the field's horizontal middle at
                    // endLoc, raised by half the field's height, while it shrinks to 30% and fades
                    // to half.
                    overlay.animate()
                            .translationX(endLoc[0] + mAnswerEdit.getWidth() / 2 - (topLeftLoc[0] + keyView.getWidth() / 2))
                            .translationY(endLoc[1] - mAnswerEdit.getHeight() / 2 - (topLeftLoc[1] + keyView.getHeight() / 2))
                            .scaleX(0.3f).scaleY(0.3f).alpha(0.5f)
                            .setDuration(KEY_ACCEPT_DURATION)
                            .withEndAction(new Runnable() {
                                // Only now does the field get the new text.
                                @Override public void run() {
                                    mPage.getOverlay().remove(overlay);
                                    mAnswerEdit.setText(s);
                                }
                            });
                } else {
                    // Without flight, a used-up guess-phrase key shrinks out in 50 ms; the card
                    // view page hides it from its animation listener, otherwise a delayed task
                    // does.
                    if(mKbRepeats[keyIdx] == 0 && mIsGuessPhrase) {
                        if(mKeyAcceptAnim == null) {
                            mKeyAcceptAnim = AnimationUtils.loadAnimation(mPage.getContext(), R.anim.belittle_exit);
                            mKeyAcceptAnim.setDuration(50);
                            mKeyAcceptAnim.setAnimationListener(mCardViewPage != null ? mCardViewPage : mPlayPage);
                        }
                        keyView.startAnimation(mKeyAcceptAnim); // Animate out.
                        if(mCardViewPage != null)
                            mCardViewPage.mViewToInvisibleAfterAnimation = keyView;
                        else
                            keyView.postDelayed(new Runnable() { public void run() {
                                keyView.setVisibility(View.INVISIBLE);
                            }
                            }, mKeyAcceptAnim.getDuration());
                    } else {
                        // Other correct keys play a 50 ms press animation and get their normal
                        // background back after it.
                        if (mKeyPressAnim == null){
                            mKeyPressAnim = AnimationUtils.loadAnimation(mPage.getContext(), R.anim.key_press);
                            mKeyPressAnim.setDuration(50);
                        }
                        mKbButtons[keyIdx].startAnimation(mKeyPressAnim);
                        mHandler.postDelayed(new Runnable() { public void run() {
                            mKbButtons[keyIdx].setBackgroundResource(mRegularButtonId);
                        }
                        }, mKeyPressAnim.getDuration());
                    }
                    // The text is set at once here, since no flight is waiting.
                    mAnswerEdit.setText(s);
                }
            }

            // Every tap that leaves the text wrong gives a haptic tick.
            if(!mStartsCorrect)
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }
    /**
     * Cuts the score to three quarters with integer division, 100 then 75 then 56, and on the play
     * page the second score to two thirds, 9 to 6.
     */
    private void scoreWrongAnswer() {
        mCorrectPercentage = mCorrectPercentage * 3 / 4;
        if(mPlayPage != null) {
            mPlayPage.mScores[1] = Math.max((mPlayPage.mScores[1] * 2 / 3), 0);
            mPlayPage.showScores();
        }
    }

    /**
     * Wires the keyboard to its page and answer views; must run once before everything else. The
     * context has to be an Activity, whose inflater fills this view with the key layout.
     */
    public void init(Context context, ViewGroup pageView, Button leftButtonView, ViewGroup editGroup, View wrongEditButton,
                     ImageButton hintEditButton, EditText answerEdit, _CardPlayPage page, _CardViewPage cardViewPage)
    {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        mPage = pageView;
        mKeyboardLayout = (ViewGroup) inflater.inflate(R.layout.play_type_it_group, this);
        mRowGroups = new ViewGroup[MAX_ROWS];
        mRowGroups[0] = (ViewGroup) mKeyboardLayout.findViewById(R.id.row_1_group);
        mRowGroups[1] = (ViewGroup) mKeyboardLayout.findViewById(R.id.row_2_group);
        mRowGroups[2] = (ViewGroup) mKeyboardLayout.findViewById(R.id.row_3_group);
        mRowGroups[3] = (ViewGroup) mKeyboardLayout.findViewById(R.id.row_4_group);
        mRowGroups[4] = (ViewGroup) mKeyboardLayout.findViewById(R.id.row_5_group);

        int[] rowKeyIds = {R.id.k11_button, R.id.k12_button, R.id.k13_button, R.id.k14_button,
                            R.id.k15_button, R.id.k16_button, R.id.k17_button, R.id.k18_button,
                R.id.k21_button, R.id.k22_button, R.id.k23_button, R.id.k24_button,
                            R.id.k25_button, R.id.k26_button, R.id.k27_button, R.id.k28_button,
                R.id.k31_button, R.id.k32_button, R.id.k33_button, R.id.k34_button,
                            R.id.k35_button, R.id.k36_button, R.id.k37_button, R.id.k38_button,
                R.id.k41_button, R.id.k42_button, R.id.k43_button, R.id.k44_button,
                            R.id.k45_button, R.id.k46_button, R.id.k47_button, R.id.k48_button,
                R.id.k51_button, R.id.k52_button, R.id.k53_button, R.id.k54_button,
                            R.id.k55_button, R.id.k56_button, R.id.k57_button, R.id.k58_button};

        // Find the key buttons, tag them with their indices and show their text enlarged on a long click.
        mKbButtons = new Button[MAX_KEYS_PER_ROW * MAX_ROWS];
        for(int i = 0; i < mKbButtons.length; i++) {
            // Slot i lies in row i/8; its index is stored under R.string.ok_button for onClick.
            mKbButtons[i] = (Button) mRowGroups[i / MAX_KEYS_PER_ROW].findViewById(rowKeyIds[i]);
            mKbButtons[i].setTag(R.string.ok_button, i);
            // A long press shows the key's text three times larger in a toast.
            mKbButtons[i].setOnLongClickListener(new OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(((Button)v).getText());
                    ssb.setSpan(new RelativeSizeSpan(3f), 0, ssb.length(), 0);
                    Alerts.longToast(context, ssb, Gravity.CENTER);
                    return true;
                }
            });
        }

        mBottomGroup = (ViewGroup) mKeyboardLayout.findViewById(R.id.bottom_group);
        // The hint button sits in the second row group and the delete button in the first.
        mTypeHintButton = (ImageButton) mRowGroups[1].findViewById(R.id.k_hint_button);
        mDividerButton = (Button) mBottomGroup.findViewById(R.id.k_divider_button);
        mRetButton = (ImageButton) mBottomGroup.findViewById(R.id.k_ret_button);
        mSpaceButton = (Button) mBottomGroup.findViewById(R.id.k_space_button);
        mDeleteButton = (ImageButton) mRowGroups[0].findViewById(R.id.k_del_button);
        mNextButton = (ImageButton) mBottomGroup.findViewById(R.id.k_next_button);

        mWrongEditButton = wrongEditButton;
        mLeftButton = leftButtonView;
        mAnswerEdit = answerEdit;
        mPlayPage = page;
        mCardViewPage = cardViewPage;

        mEditGroup = editGroup;
        mEditHintButton = hintEditButton;

        // The answer field gets no visible cursor and a multi-line text input type without
        // suggestions.
        if(mAnswerEdit != null) {
            mAnswerEdit.setCursorVisible(false);
            mAnswerEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mAnswerEdit.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch on the answer field, unless ignored, shows the keyboard and give-up
                    // button again and flashes the delete button green for 400 ms; returning true
                    // keeps the touch from the default handling.
                    if (sIgnoreTouchOnEdit) {
                        return false;
                    } else {
                        KeyboardLayout.this.setVisibility(View.VISIBLE);
                        mWrongEditButton.setVisibility(View.VISIBLE);
                        // Let the edit field handle the touch without showing the system keyboard.
                        int typ = mAnswerEdit.getInputType();
                        // The input type is TYPE_NULL only for this one touch and restored right
                        // after.
                        mAnswerEdit.setInputType(InputType.TYPE_NULL);
                        mAnswerEdit.onTouchEvent(event);
                        mAnswerEdit.setInputType(typ);
                        mAnswerEdit.setFocusable(true);
                        mDeleteButton.setBackgroundResource(R.drawable.green_mt_button);
                        mDeleteButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mDeleteButton != null)
                                    mDeleteButton.setBackgroundResource(0);
                            }
                        }, 400);
                        return true;
                    }
                }
            });
        }

        setBackgroundResource(R.drawable.none);
    }

    /**
     * Stops the blinking, shows both hint icons bright and, if asked, lets the blinking start
     * again after 3 s.
     */
    private void clearAccents(boolean scheduleNewAccent)
    {
        mTypeHintButton.setImageResource(R.drawable.ic_action_tip_bright);
        if(mEditHintButton != null)
            mEditHintButton.setImageResource(R.drawable.ic_action_tip_bright);
        mHandler.removeCallbacks(mUpdateTimeTask);
        if(scheduleNewAccent)
            mHandler.postDelayed(mUpdateTimeTask, 3000);
    }

    /**
     * Cuts one word into syllables and returns them last syllable first. Working backwards, each
     * vowel run plus the consonant in front of it closes a syllable, and markers force a break.
     * "banana" gives ["na", "na", "ba"], and "bread" gives ["bread"] because the vowel-less "b"
     * joins what follows.
     */
    public String[] toSyllables(String part, String languageName) {
        if(mIsVowel == null) {
            int size = 50;
            mIsVowel = new HashSet<>(size);
            mIsVowel.add('a');
            mIsVowel.add('e');
            mIsVowel.add('i');
            mIsVowel.add('o');
            mIsVowel.add('u');
            mIsVowel.add('ä');
            mIsVowel.add('ë');
            mIsVowel.add('ï');
            mIsVowel.add('ö');
            mIsVowel.add('ü');
            mIsVowel.add('á');
            mIsVowel.add('é');
            mIsVowel.add('í');
            mIsVowel.add('ó');
            mIsVowel.add('ú');
            mIsVowel.add('à');
            mIsVowel.add('è');
            mIsVowel.add('ì');
            mIsVowel.add('ò');
            mIsVowel.add('ù');
            mIsVowel.add('â');
            mIsVowel.add('ê');
            mIsVowel.add('î');
            mIsVowel.add('ô');
            mIsVowel.add('û');
            mIsVowel.add('ã');
            mIsVowel.add('è');
            mIsVowel.add('ì');
            mIsVowel.add('ò');
            mIsVowel.add('ù');
            mIsVowel.add('ā');
            mIsVowel.add('ē');
            mIsVowel.add('ī');
            mIsVowel.add('ō');
            mIsVowel.add('ū');
            mIsVowel.add('å');
            mIsVowel.add('æ');
            mIsVowel.add('œ');
            mIsVowel.add('ı');
            mIsVowel.add('õ');
            mIsVowel.add('ÿ');
            mIsVowel.add('ã');
            mIsVowel.add('ą');
            mIsVowel.add('ę');
            mIsVowel.add('ě');
            mIsVowel.add('ů');
            mIsVowel.add('ý');
            mIsVowel.add('ø');

            mIsVowel.add('\u044F');
            mIsVowel.add('\u0435');
            mIsVowel.add('\u0451');
            mIsVowel.add('\u044E');
            mIsVowel.add('\u0438');
            mIsVowel.add('\u0439');
            mIsVowel.add('\u0430');
            mIsVowel.add('\u044D');
            mIsVowel.add('\u044B');
            mIsVowel.add('\u0443');
            mIsVowel.add('\u043E');
            // The character for a 'y' used as a vowel counts as a vowel too.
            mIsVowel.add((char) CUSTOM_UTF_VOWEL_Y);
        }

        // An empty word gives an empty array.
        String[] parts = new String[0];
        String[] specialCombos = null;
        // Language names must match these strings exactly; other languages get no combinations.
        if(languageName.equals("German (De)")) {
            specialCombos = new String[]{"sch", "ch", "ck"};
        } else if(languageName.equals("Polish (Pl)") || languageName.equals("Czech (Cs)")) {
            specialCombos = new String[]{"ch", "cz", "dz", "dź", "dż", "sz", "rz", "pr", "br"};
        } else if(languageName.equals("Spanish (Es)")) {
            specialCombos = new String[]{"ch"};
        } else if(languageName.equals("English (En)")) {
            specialCombos = new String[]{"th", "ch"};
        } else if(languageName.equals("French (Fr)") || languageName.equals("Italian (It)") || languageName.equals("Catalan (Ca)")) {
            specialCombos = new String[]{"gn", "ch"};
        }

        // Letter combinations that stay together are replaced by single private-use characters.
        if(specialCombos != null) {
            // Each combination becomes its own character from U+E001 on, in list order, so German
            // "sch" is taken before "ch" and stays one consonant.
            for (int i = 0; i < specialCombos.length; i++) {
                part = part.replace(specialCombos[i], Character.toString((char) (CUSTOM_UTF_CONSONANTS + i)));
            }
        }

        int end = part.length();
        StringBuilder sb = new StringBuilder();
        StringBuilder revSyl = new StringBuilder();

        boolean vowelSeen = false;
        char ch;
        char marker = SYLLABLE_MARKER.charAt(0);

        // Walk backwards through the word; a syllable ends at the consonant preceding its vowels.
        // The syllables are collected in reverse order.
        while(end > 0) {
            --end;
            ch = part.charAt(end);
            Character lcs = Character.toLowerCase(ch);
            // At a marker the collected syllable is closed even without a consonant in front.
            if(ch == marker) {
                if(revSyl.length() > 0) {
                    if (!vowelSeen && sb.length() != 0) // No vowel: join with the syllable after it.
                        sb.insert(sb.lastIndexOf("\t") + 1, revSyl.reverse());
                    else {
                        sb.append("\t");
                        sb.append(revSyl.reverse());
                    }
                }
                revSyl.setLength(0);
                vowelSeen = false;
                continue;
            }

            revSyl.append(ch);

            // After a vowel, further vowels extend the syllable and the first consonant closes it.
            if(vowelSeen) {
                if(mIsVowel.contains(lcs))
                    continue;
                sb.append("\t");
                sb.append(revSyl.reverse());
                revSyl.setLength(0);
                vowelSeen = false;
                continue;
            }

            if(mIsVowel.contains(lcs))
                vowelSeen = true;
        }

        if(revSyl.length() > 0) {
            if(!vowelSeen && sb.length() != 0) // No vowel: join with the syllable after it.
                sb.insert(sb.lastIndexOf("\t") + 1, revSyl.reverse());
            else {
                sb.append("\t");
                sb.append(revSyl.reverse());
            }
        }

        if(sb.length() > 0) {
            // substring(1) drops the leading tab.
            String revParts = sb.toString().substring(1);

            // Combination characters and the vowel 'y' are turned back into their letters before
            // splitting.
            if(specialCombos != null) {
                for (int i = 0; i < specialCombos.length; i++) {
                    revParts = revParts.replace(Character.toString((char) (CUSTOM_UTF_CONSONANTS + i)), specialCombos[i]);
                }
            }

            parts = revParts.replace(Character.toString((char) CUSTOM_UTF_VOWEL_Y), "y").split("\t");
        }

        return(parts);
    }

    /**
     * Prepares the keys for one answer and resets its score and hint state; displayTypeIt shows
     * them afterwards. kbWordMode picks the granularity or KWM_UNDEFINED for automatic;
     * isRetryIntervalShorter raises the number of decoys; builtins, together with a decoy list,
     * replace the syllable-mode decoy list and add two decoys.
     */
    public void buildKeyTexts(Context context, String question, String completeAnswer, int kbWordMode, String languageName, String fieldStyle, int isRetryIntervalShorter, CardNode node, Card card, String possibleAnswerSuffixes, boolean randomized, boolean isGuessPhrase, String[] builtins) {
        mFieldStyle = fieldStyle;

        float fontSize;
        if(mAnswerEdit != null) {
            // Answer text is 18 sp, 21 on tablets, scaled by the field style: 'G' on a tablet
            // gives 31.5 sp and mFontScaling 1.75.
            fontSize = (Tools.sIsTablet) ? 21: 18;
            if(mFieldStyle.contains("G"))
               fontSize *= 1.5f;
            if(mFieldStyle.contains("g"))
                fontSize *= 1.25f;
            if(mFieldStyle.contains("s"))
                fontSize *= 0.85f;
            mFontScaling = fontSize / 18;
            mAnswerEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }

        // Larger keyboard sizes raise all thresholds, so the automatic mode needs more words
        // before it uses word keys and more keys and characters before it uses syllables.
        switch(Settings.sKeyboardSize) {
            case 0:
                mWordTreshold = 4;
                mSyllableThreshold = 2;
                mSyllableCharThreshold = 5;
                break;
            case 1:
                mWordTreshold = 5;
                mSyllableThreshold = 3;
                mSyllableCharThreshold = 7;
                break;
            case 2:
                mWordTreshold = 7;
                mSyllableThreshold = 5;
                mSyllableCharThreshold = 11;
                break;
            case 3:
                mWordTreshold = 9;
                mSyllableThreshold = 7;
                mSyllableCharThreshold = 14;
                break;
        }

        mNode = node;
        mCorrectPercentage = 100;
        mHintPos = -1;
        mDoRevealAnswer = false;
        mIsGuessPhrase = isGuessPhrase;
        // Newlines survive the HTML conversion as <br/>, the gender markers {m}, {f} and {n} are
        // swapped out so the '{}' removal below leaves them, and non-breaking spaces (char 160)
        // become spaces.
        completeAnswer = Html.fromHtml(completeAnswer.replace("\n", "<br/>")).toString();
        completeAnswer = completeAnswer.replace("{m}", "├m┤").replace("{f}", "├f┤").replace("{n}", "├n┤");
        completeAnswer = completeAnswer.replace((char) 160, ' ');
        completeAnswer = completeAnswer.replace("<br>", "\n");

        StringBuilder sb = new StringBuilder(completeAnswer);
        Tools.removeWithin(sb, "{}");
        Tools.removeWithin(sb, "<>");
        Tools.removeWithin(sb,"[]");

        completeAnswer = sb.toString().trim().replace("├m┤", "{m}").replace("├f┤", "{f}").replace("├n┤", "{n}")
                            .replace("  ", " "); // Restore the gender markers.
        mCompleteAnswer = completeAnswer;
        mCorrectAnswer = completeAnswer;
        // English always uses "the " and "to " at a line's start as its articles, whatever
        // suffixes were passed.
        if(languageName.equals("English (En)"))
            possibleAnswerSuffixes = ".the ;.to ";
        ArrayList<String> builtinsFound = new ArrayList<>();
        // Suffixes are groups separated by ';' with alternatives separated by ','; a leading '.'
        // ties an article to the start of a line. A doubled ';' gets filler text between the
        // semicolons and runs of commas collapse to one.
        if(possibleAnswerSuffixes != null) {
            String suffixes = possibleAnswerSuffixes.replace(";;", ";eqewqeqew;").replace(",,,", ",").replace(",,", ",");
            // These languages also treat "l'" and "les " at a line's start as articles.
            if (languageName.equals("French (Fr)") || languageName.equals("Italian (It)") || languageName.equals("Catalan (Ca)"))
                suffixes = suffixes + ";.l',.les ";

            String allPossibleArticlesNoB = suffixes.replace(",,,", ",").replace(';', '|').replace(',', '|');
            allPossibleArticlesNoB = allPossibleArticlesNoB.replace(".", "^"); // match only at the beginning of a line

            // For English the pattern is "(?m)(^the |^to )", so for "the dog" the article "the "
            // is collected and the answer to type becomes "dog". Braces in suffixes are escaped
            // and may follow an optional space.
            String pattern1 = "(?m)(" + allPossibleArticlesNoB.replace("{", " ?\\{").replace("}", "\\}") + ")";

            // Randomized answers lose their articles without getting article keys.
            if(!randomized) {
                Matcher matcher = Pattern.compile(pattern1).matcher(mCorrectAnswer);
                while (matcher.find()) {
                    if(!matcher.group(1).isEmpty() && !builtinsFound.contains(matcher.group(1)))
                        builtinsFound.add(matcher.group(1));
                }
            }

            mCorrectAnswer = mCorrectAnswer.replaceAll(pattern1, "");

            // A second pass replaces an article right after a newline by the newline alone.
            allPossibleArticlesNoB = suffixes.replace(",,,", ",").replace(';', '|').replace(',', '|');
            allPossibleArticlesNoB = allPossibleArticlesNoB.replace(".", "\\n");
            allPossibleArticlesNoB = "(" + allPossibleArticlesNoB.replace("{", " ?\\{").replace("}", "\\}") + ")";
            mCorrectAnswer = mCorrectAnswer.replaceAll(allPossibleArticlesNoB, "\n");
        }
        mCorrectAnswer = mCorrectAnswer.trim();
        // Kept so the parentheses can be put back if their contents become keys.
        String answerWithParentheses = mCorrectAnswer;

        sb = new StringBuilder(mCorrectAnswer);
        String[] betweenParentheses = Tools.removeWithin(sb, "()");
        mCorrectAnswer = sb.toString().trim();

        mQuestion = question;

        String cAnswerForSplit;
        // Chunk keys keep punctuation inside words; other modes turn it into spaces, so "Yes,
        // sir!" splits into "Yes" and "sir".
        if(kbWordMode == KWM_CHUNKS)
            cAnswerForSplit = mCorrectAnswer.replace("\n", " ").replaceAll(" +", " ");
        else
            cAnswerForSplit = mCorrectAnswer.replaceAll(DIVIDER_PATTERN, " ").replaceAll(" +", " ");

        // The syllable-marked text is computed in every mode but only used for syllable keys.
        String syllSplit = splitIntoSyllables(cAnswerForSplit, languageName, kbWordMode);
        Tools.tic();

        // Split on single spaces; trailing empty parts are dropped and other empty ones are
        // skipped below.
        String[] parts = cAnswerForSplit.split(" ");
        HashMap<String, Integer> hm;
        int keysUsed, repeats;
        boolean hasSyllableRegEx = true;
        String[] allPeCa = null;

        // The automatic mode needs the per-language resources, read once per instance.
        if(kbWordMode == KWM_UNDEFINED) {
            if(mCommonParticlesMap == null) {
                mCommonParticlesMap = new HashMap<>(50);
                String[] commonParticles = getResources().getStringArray(R.array.language_common_particles);
                String[] parts1;
                for (String language_commonParticle : commonParticles) {
                    parts1 = language_commonParticle.split("\u01C1");
                    // Each entry holds a language name and its decoy lists split at two separator
                    // characters; -1 keeps empty lists so the mode index still fits.
                    mCommonParticlesMap.put(parts1[0], parts1[1].split("\u01C2", -1));
                }
                mHasSyllables = new HashSet<>(50);
                commonParticles = getResources().getStringArray(R.array.language_has_syllables);
                for (String commonParticle : commonParticles)
                    mHasSyllables.add(commonParticle);
            }
            hasSyllableRegEx = (mHasSyllables.contains(languageName));
            allPeCa = mCommonParticlesMap.get(languageName);
        }

        if(kbWordMode == KWM_CHUNKS) { // all words as keys, long words cut into chunks
            // hm maps each key text to the taps it needs; keysUsed counts distinct keys and
            // repeats counts all taps.
            hm = new HashMap<>(40);
            keysUsed = 0;
            repeats = 0;
            for (String s : parts)
                if (s.length() > 0) {
                    String part = s;
                    // A 20-character word gives a 10-character key and a 10-character rest, which
                    // then fits as one key.
                    while(part.length() > MAX_WORD_LENGTH) {
                        String subPart = part.substring(0, MAX_WORD_LENGTH - 5);
                        Integer rpt = hm.get(subPart);
                        if (rpt == null) {
                            keysUsed++;
                            hm.put(subPart, 1);
                        } else
                            hm.put(subPart, rpt + 1);
                        repeats++;
                        part = part.substring(subPart.length(), part.length());
                    }

                    Integer rpt = hm.get(part);
                    if(rpt == null) {
                        keysUsed++;
                        hm.put(part, 1);
                    } else
                        hm.put(part, rpt + 1);
                    repeats++;
                }
            mKbWordMode = KWM_CHUNKS;
        } else if(parts.length >= mWordTreshold && kbWordMode == KWM_UNDEFINED || kbWordMode == KWM_WORDS) { // all words as keys
            hm = new HashMap<>(40);
            keysUsed = 0;
            repeats = 0;
            for (String s : parts)
                if(s.length() > 0) {
                    String part = s;
                    while(part.length() > MAX_WORD_LENGTH) {
                        String subPart = part.substring(0, MAX_WORD_LENGTH - 5);
                        Integer rpt = hm.get(subPart);
                        if (rpt == null) {
                            keysUsed++;
                            hm.put(subPart, 1);
                        } else
                            hm.put(subPart, rpt + 1);
                        repeats++;

                        part = part.substring(subPart.length(), part.length());
                    }

                    Integer rpt = hm.get(part);
                    if(rpt == null) {
                        keysUsed++;
                        hm.put(part, 1);
                    } else
                        hm.put(part, rpt + 1);
                    repeats++;
                }
            mKbWordMode = KWM_WORDS;
        }
        else {
            // Syllables when asked for, or automatic for a language listed as having syllables.
            if(kbWordMode == KWM_UNDEFINED && hasSyllableRegEx || kbWordMode == KWM_SYLLABLES) {
                String[] sylParts = syllSplit.split(" ");
                hm = new HashMap<>(40);
                hm.put(" ", 1); // not counted as a key, removed again below

                if(kbWordMode == KWM_SYLLABLES) // kept for display
                    wordsWithSyllables = new StringBuilder();

                keysUsed = 0;
                repeats = 0;
                for (String s : sylParts) {
                    // toSyllables returns the syllables last first; the display text below
                    // reverses them back.
                    String[] structure = toSyllables(s, languageName);
                    if(kbWordMode == KWM_SYLLABLES) {
                        wordsWithSyllables.append("\n");
                        for(int i = structure.length - 1; i >= 0; i--) {
                            wordsWithSyllables.append(structure[i]);
                            if(i > 0)
                                wordsWithSyllables.append(SYLLABLE_MARKER);
                        }
                    }
                    for (String h : structure) {
                        Integer in = hm.get(h);
                        if (in == null) {
                            keysUsed++;
                            hm.put(h, 1);
                        } else
                            hm.put(h, in + 1);
                        repeats++;
                    }
                }
            } else {
                // For the defined mode values, hm stays null only in cases that the character test
                // below takes.
                hm = null;
                keysUsed = 0;
                repeats = 0;
            }
            // Set before the character test, which may overrule it.
            mKbWordMode = KWM_SYLLABLES;

            // Example at keyboard size 0: the automatic mode gives "ja", with fewer than 5
            // characters, character keys.
            if (kbWordMode == KWM_UNDEFINED && (keysUsed < mSyllableThreshold || cAnswerForSplit.length() < mSyllableCharThreshold)
                    || kbWordMode == KWM_CHARS || !hasSyllableRegEx) { // single characters as keys

                hm = new HashMap<>(40);
                repeats = 0;
                keysUsed = 0;

                // Every character becomes a key, spaces included; the space key is removed again
                // below.
                String part = cAnswerForSplit;
                while (part.length() > 0) {
                    String d = part.substring(0, 1);
                    Integer in = hm.get(d);
                    if (in == null) {
                        keysUsed++;
                        hm.put(d, 1);
                    } else
                        hm.put(d, in + 1);
                    repeats++;

                    part = part.substring(Math.min(1, part.length()));
                }
                mKbWordMode = KWM_CHARS;
                // Makes the decoys come from the character list.
                hasSyllableRegEx = false;
            }
        }

        if(hm.size() > 36) { // Too many keys: fall back to words.
            hm = new HashMap<>(40);
            String[] fakeWords = cAnswerForSplit.split(" ");
            repeats = keysUsed = 0;
            for (String s : fakeWords)
                if (s.length() > 0) {
                    String part = s;
                    while(part.length() > MAX_WORD_LENGTH) {
                        String subPart = part.substring(0, MAX_WORD_LENGTH - 5);
                        Integer rpt = hm.get(subPart);
                        if (rpt == null) {
                            keysUsed++;
                            hm.put(subPart, 1);
                        } else
                            hm.put(subPart, rpt + 1);
                        repeats++;
                        part = part.substring(subPart.length(), part.length());
                    }

                    Integer rpt = hm.get(part);
                    if(rpt == null) {
                        keysUsed++;
                        hm.put(part, 1);
                    } else
                        hm.put(part, rpt + 1);
                    repeats++;
                }
            mKbWordMode = KWM_WORDS;
        }

        // Still more than 36 keys: the keyboard shows only two keys with a message, and no decoys
        // are added.
        if(hm.size() > 36) {
            hm = new HashMap<>(40);
            hm.put("Too many words", 1);
            hm.put("in the answer.", 1);
            mKbWordMode = KWM_WORDS;
            repeats = 0;
            keysUsed = 2;
        }

        mNumTaps = repeats;
        // Eight or more taps on word or chunk keys count as difficult, which also switches the
        // give-up icon to the neutral thumb.
        mIsAnswerDifficult = ((mNumTaps >= 8 && (mKbWordMode == KWM_WORDS || mKbWordMode == KWM_CHUNKS))) ? true : false;
        ((ImageButton) mWrongEditButton).setImageResource(mIsAnswerDifficult ? R.drawable.ic_thumbs_neutral_mid: R.drawable.ic_thumbs_down_mid);

        mKbTexts = new String[MAX_KEYS_PER_ROW * MAX_ROWS];
        mKbRepeats = new int[MAX_KEYS_PER_ROW * MAX_ROWS];

        // Spaces are never keys; onClick inserts them.
        if(hm.containsKey(" "))
            hm.remove(" ");

        // Text from parentheses becomes extra keys and the answer keeps its parentheses, whose
        // brackets endOfAddKey then offers as divider text.
        if(betweenParentheses.length > 0) {
            for(String s: betweenParentheses) {
                Integer in = hm.get(s);
                if(in == null) {
                    hm.put(s, 1);
                    keysUsed++;
                } else
                    hm.put(s, in + 1);
            }
            mCorrectAnswer = answerWithParentheses;
        }

        // Found articles become keys, except in guess-phrase mode, and the answer to type returns
        // to the full text including them.
        if(builtinsFound.size() > 0 && !mIsGuessPhrase) {
            for(String s: builtinsFound) {
                String part = s.trim();
                Integer in = hm.get(part);
                if(in == null) {
                    hm.put(part, 1);
                    keysUsed++;
                } else
                    hm.put(part, in + 1);

                try {
                    if(builtinsFound.size() == 1) {
                        // Add an article of a neighbouring group as a decoy.
                        String add = builtinsFound.get(0);
                        // For English, "the " lies in the first of the groups "the " and "to ",
                        // and either neighbour wraps round to "to", which becomes the decoy key.
                        String[] allPossibleArticles = possibleAnswerSuffixes.replace(".", "").split(";");
                        int idx = -1;
                        int elIdx = -1;
                        for(int i = 0; i < allPossibleArticles.length; i++) {
                            elIdx = Tools.findInStrings(allPossibleArticles[i].split(","), add);
                            if(elIdx >= 0) {
                                idx = i;
                                break;
                            }
                        }
                        if(idx >= 0) {
                            idx += (Math.random() > 0.5) ? 1 : -1;
                            idx %= allPossibleArticles.length;
                            while(idx < 0) idx += allPossibleArticles.length;

                            String array[] = allPossibleArticles[idx].split(",");
                            // If the neighbour has nothing at that position, its first article is
                            // used.
                            if(array[elIdx].isEmpty())
                                elIdx = 0;
                            part = array[elIdx].trim();

                            Integer ovr = hm.get(part);
                            if(ovr == null) {
                                hm.put(part, 1);
                                keysUsed++;
                            } else
                                hm.put(part, ovr + 1);
                        }
                    }
                } catch (Exception e) {
                    // A failure while finding the decoy is logged and the remaining articles are
                    // still added.
                    Tools.logProg("language: " + languageName + ", part: " + part);
                    Tools.handleException(e);
                }
            }

            mCorrectAnswer = completeAnswer;
            mHasArticle = true;
        } else
            mHasArticle = false;

        // The caller's words replace the syllable decoy list on a copy, leaving the shared map
        // unchanged.
        if(builtins != null && allPeCa != null) {
            allPeCa = allPeCa.clone();
            allPeCa[1] = Tools.concatStrings(builtins, "¦");
        }

        if(allPeCa != null) { // Add decoy keys.
            final int mini = 4;

            // Decoys: the retry factor plus one below 5 keys, plus nothing below 10 and minus one
            // above, never negative; a zero factor gives none, but the count is raised so there
            // are at least 4 keys. Example: 3 keys and factor 0 give one decoy.
            int extra = Math.max(0, isRetryIntervalShorter + ((keysUsed < 5) ? 1 : ((keysUsed < 10) ? 0 : -1)));
            int extraKeys = Math.max((isRetryIntervalShorter == 0) ? 0 : extra, mini - keysUsed);

            // Caller-supplied words add two decoys more.
            if (builtins != null)
                extraKeys += 2;

            Log.v("BuildKeys", "nKeys: " + keysUsed + ", nDecoys: " + extraKeys);
            // keysUsed counts the planned decoys even if fewer can be found, and it drives the
            // layout below.
            keysUsed += extraKeys;

            // The decoy list matches the key granularity; a syllable keyboard without syllable
            // rules takes character decoys.
            String[] wordsArray = allPeCa[(!hasSyllableRegEx && mKbWordMode == KWM_SYLLABLES) ? KWM_CHARS :
                                                             mKbWordMode].split("¦");
            if(hm.containsKey("Too many words"))
                extraKeys = 0;
            int iterations = 0;
            // Random picks skip texts already on the keyboard; after 1000 tries the rest are taken
            // in list order.
            while (extraKeys > 0 && iterations < 1000) {
                int rnd = Tools.random.nextInt(wordsArray.length);
                if(hm.get(wordsArray[rnd]) == null) {
                    hm.put(wordsArray[rnd], 1);
                    --extraKeys;
                }
                ++iterations;
            }
            if(iterations >= 1000) // Take whatever is left.
                for(int i = 0; extraKeys > 0 && i < wordsArray.length; i++)
                    if (hm.get(wordsArray[i]) == null) {
                        hm.put(wordsArray[i], 1);
                        --extraKeys;
                    }
        }

        // Length of the longest key text.
        int wordWidth = 0;
        for (String s : hm.keySet())
            wordWidth = Math.max(wordWidth, s.length());

        int keysPerRow;
        // The tables give keys per row by key count; a phone character keyboard with 7 keys, for
        // example, gets 4 per row. Larger counts use 6.
        if (keysUsed > 0 && keysUsed < 16) {
            if (wordWidth < 4 && mCardViewPage != null) {
                keysPerRow = (new int[]{2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6})[keysUsed - 1];
            } else if (mKbWordMode == KWM_CHARS) {
                keysPerRow = (new int[]{2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5})[keysUsed - 1];
            } else if (mKbWordMode == KWM_SYLLABLES || mKbWordMode == KWM_WORDS || mKbWordMode == KWM_CHUNKS) {
                keysPerRow = (new int[]{2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5})[keysUsed - 1];
            } else
                keysPerRow = 6;
        } else
            keysPerRow = 6;

        // Tablets and landscape card views use wider tables up to 21 keys and 8 per row beyond.
        if(Tools.sIsLandscape && mCardViewPage != null
                || Tools.sIsTablet) {
            if (keysUsed > 0 && keysUsed < 22) {
                if (wordWidth < 4 && mCardViewPage != null) {
                    keysPerRow = (new int[]{2, 2, 3, 4, 5, 6, 7, 8, 5, 5, 6, 6, 7, 7, 8, 8, 8, 8, 8, 8, 8})[keysUsed - 1];
                } else if (mKbWordMode == KWM_CHARS) {
                    keysPerRow = (new int[]{2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 8, 8, 8, 8, 8})[keysUsed - 1];
                } else if (mKbWordMode == KWM_SYLLABLES || mKbWordMode == KWM_WORDS || mKbWordMode == KWM_CHUNKS) {
                    keysPerRow = (new int[]{2, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 5, 5, 5, 6, 6, 6, 7, 7, 7})[keysUsed - 1];
                } else
                    keysPerRow = 8;
            } else
                keysPerRow = 8;
        }

        // At least enough columns for 5 rows and at most 8: 33 keys need (33+4)/5 = 7.
        keysPerRow = Math.min(MAX_KEYS_PER_ROW, Math.max(keysPerRow, (hm.size() + MAX_ROWS - 1) / MAX_ROWS));
        mKbKeysPerRow = keysPerRow;
        if(!sGenerateWordLists) {
            // Keys fill the slots row by row; after each key the unused columns up to the row end
            // get "" and no repeats, so with 3 per row slots 3 to 7 stay empty and the next key
            // goes to slot 8.
            int idx = 0;
            for (String s : hm.keySet()) {
                mKbRepeats[idx] = hm.get(s);
                mKbTexts[idx++] = s;
                while (idx % MAX_KEYS_PER_ROW >= keysPerRow) { // leave the rest of the row empty
                    mKbRepeats[idx] = 0;
                    mKbTexts[idx++] = "";
                }
                // No more than 40 slots exist.
                if(idx >= 40)
                    break;
            }

            // Shuffle the keys by a few random swaps.
            int q1 = -1, q2 = -1;
            // Five swaps of two different filled slots; a random index among the keys is mapped to
            // its grid slot, so with 3 per row index 4 becomes slot 1 + 8 = 9.
            int keysNow = Math.min(hm.size(), keysPerRow * MAX_ROWS);
            try {
                for (int i = 0; i < 5 && keysNow > 1; i++) {
                    do {
                        q1 = Tools.random.nextInt(keysNow);
                        q1 = q1 % keysPerRow + (q1 / keysPerRow) * MAX_KEYS_PER_ROW;
                    } while(mKbTexts[q1].isEmpty());
                    do {
                        q2 = Tools.random.nextInt(keysNow);
                        q2 = q2 % keysPerRow + (q2 / keysPerRow) * MAX_KEYS_PER_ROW;
                    } while(mKbTexts[q2].isEmpty() || q1 == q2);

                    String tmp = mKbTexts[q1];
                    mKbTexts[q1] = mKbTexts[q2];
                    mKbTexts[q2] = tmp;
                    int q = mKbRepeats[q1];
                    mKbRepeats[q1] = mKbRepeats[q2];
                    mKbRepeats[q2] = q;
                }
            } catch (Exception e) {
                // A failed swap is logged with the indices and the layout is kept as it is.
                Tools.logProg("n: " + keysNow + ", p1: " + q1 + ", p2: " + q2);
                Tools.handleException(e);
            }
        } else {
            // Keys ordered by their counts, the first 20 collected in mAllKeys.
            hm.remove(" ");
            mAllKeys = new StringBuilder();
            for (int i = 0; i < mKbTexts.length; i++) {
                String text = "";
                int cMax = 0;
                // Each round takes the text with the highest remaining count and sets its count to
                // 0 so it is not taken again; ties go to whichever comes first in the map's order.
                for(String key: hm.keySet())
                    if(hm.get(key) > cMax) {
                        cMax = hm.get(key);
                        text = key;
                    }
                if(cMax > 0) {
                    hm.put(text, 0);
                    mKbTexts[i] = text;
                    if(i < 20) {
                        mAllKeys.append("¦" + text.replace("'", "'"));
                    }
                } else
                    mKbTexts[i] = "";
            }
            if(mAllKeys.length() > 0)
                mAllKeys.setCharAt(0, '\u01C2');
            else
                mAllKeys.append("\u01C2");
        }

        mNumKeys = hm.size();

        // The field hint names the key granularity, as in "type words"; with articles the gender
        // icon markup is inserted after "type ", and when mNode.suppressArticles(card) returns
        // true a note with the icon is appended.
        StringBuilder hint = new StringBuilder("type "
            + (((mKbWordMode == KWM_WORDS || mKbWordMode == KWM_CHUNKS) ? "words" : (mKbWordMode == KWM_SYLLABLES) ? "syllables" : "characters")));

        if(mHasArticle)
            hint.insert(5, "[[d.ic_play_gender_me]] + ");
        else if(mNode != null && card != null && mNode.suppressArticles(card))
            hint.append(" (no [[d.ic_play_gender_me]])");

        if(mAnswerEdit != null)
            mAnswerEdit.setHint(Tools.enrichHtmlText(context, hint.toString(), true));

        if(Settings.sShowTimings)
            Alerts.shortToast(getContext(), "buildKeyTexts: " + Tools.toc());
    }

    /**
     * Inserts syllable markers into a whole text and returns it: first predefined splits for known
     * words, then consonant rules for listed languages, the vowel 'y' replacement and
     * language-specific rules. Patterns and exceptions are built once and shared.
     */
    public String splitIntoSyllables(String text, String languageName, int wordHandlingMode)
    {
        Tools.nanoTic();
        if(mSyllableBreakPatterns == null) {
            mSyllableBreakPatterns = new Pattern[SYLLABLE_BREAK_COMBINATIONS.length];
            for (int i = 0; i < SYLLABLE_BREAK_COMBINATIONS.length; i++)
                mSyllableBreakPatterns[i] = Pattern.compile(SYLLABLE_BREAK_COMBINATIONS[i]);

            mYPattern = Pattern.compile("(y)([bcdfhjlmnpqrstvwxzćċĉčçďłñńňřśšşťźżž]|\\b)");
            mCyrillicPattern = Pattern.compile("([aeo\u044F\u0435\u0451\u044E\u0438\u0430\u044D\u044B\u0443\u043E])([aeo\u044F\u0435\u0451\u044E\u0438\u0430\u044D\u044B\u0443\u043E])");
            mPolishPatterns = new Pattern[POLISH_BREAK_COMBINATIONS.length];
            for (int i = 0; i < POLISH_BREAK_COMBINATIONS.length; i++)
                mPolishPatterns[i] = Pattern.compile(POLISH_BREAK_COMBINATIONS[i]);
            mFrenchPatterns = new Pattern[FRENCH_BREAK_COMBINATIONS.length];
            for (int i = 0; i < FRENCH_BREAK_COMBINATIONS.length; i++)
                mFrenchPatterns[i] = Pattern.compile(FRENCH_BREAK_COMBINATIONS[i]);
        }

        // Exception resource entries read "language:word¦word…" with markers in each word; the key
        // is the word with its markers removed.
        if(mSyllableExceptions == null) {
            mSyllableExceptions = new HashMap<>(150);
            mSyllableExceptionLanguages = new HashSet<String>(20);
            String[] lce = getResources().getStringArray(R.array.syllable_exceptions);
            for(String s: lce) {
                String[] lang_exceptions = s.split(":");
                mSyllableExceptionLanguages.add(lang_exceptions[0]);
                String[] les = lang_exceptions[1].split("¦", -1);
                for(String lang_exception: les)
                    mSyllableExceptions.put(lang_exception.replace(SYLLABLE_MARKER, ""), lang_exception);
            }
        }

        if(mSyllableExceptionLanguages.contains(languageName)) { // Replace words with their predefined syllable splits.
            String rep;
            String[] wordsToReplace = text.split(" ", -1);
            // Predefined splits are used only for answers with fewer than mWordTreshold words or
            // in syllable mode (1).
            if(wordsToReplace.length < mWordTreshold || wordHandlingMode == 1) {
                for(int i = 0; i < wordsToReplace.length; i++) {
                    if ((rep = mSyllableExceptions.get(wordsToReplace[i])) != null) {
                        wordsToReplace[i] = rep;
                    }
                }
            }
            text = Tools.concatStrings(wordsToReplace, " ");
        }

        // The general consonant rules apply only to languages listed in the resource.
        if(Tools.findInStrings(getResources().getStringArray(R.array.language_has_syllable_regex), languageName) >= 0) {
            for (Pattern p : mSyllableBreakPatterns)
                text = p.matcher(text).replaceAll("$1" + SYLLABLE_MARKER + "$2");
        }

        // A 'y' before a consonant or at the end of a word counts as a vowel.
        text = mYPattern.matcher(text).replaceAll(Character.toString((char) CUSTOM_UTF_VOWEL_Y) + "$2");
        if(languageName.equals("English (En)")) {
            for (String s : ENGLISH_BREAK_COMBINATIONS)
                text = text.replaceAll(s, "$1" + SYLLABLE_MARKER + "$2");
        }

        // In Cyrillic languages two adjacent vowels from the list are split apart.
        if(Tools.isCyrillic(languageName))
            text = mCyrillicPattern.matcher(text).replaceAll("$1" + SYLLABLE_MARKER + "$2");

        // The Polish rules also serve Czech.
        if(languageName.equals("Polish (Pl)") || languageName.equals("Czech (Cs)")) {
            for (Pattern p : mPolishPatterns)
                text = p.matcher(text).replaceAll("$1" + SYLLABLE_MARKER + "$2");
        }
        if(languageName.equals("French (Fr)")) {
            for (Pattern p : mFrenchPatterns)
                text = p.matcher(text).replaceAll("$1" + SYLLABLE_MARKER + "$2");
        }

        Log.v("splitSyl:  ", Tools.nanoToc() / 1000000 + " ms");
        return(text);
    }

    /**
     * Shows the keys while the answer is open, or the result view once it is right or wrong, then
     * sizes this view. buttonId is the key background, editId an optional answer field background,
     * and isBgSwapped picks dark or light colours.
     */
    public void displayTypeIt(float fontSize, int buttonId, int editId, boolean isBgSwapped, String languageName) {
        mRegularButtonId = buttonId;
        int buttonHeight = (int) getResources().getDimension(R.dimen.functions_height);
        int cardHeight, widthSpec;
        widthSpec = (mCardViewPage != null)? Tools.sDm.widthPixels: ViewGroup.LayoutParams.MATCH_PARENT;

        mKeyBgColor = (isBgSwapped) ? Color.DKGRAY : Color.LTGRAY;
        mKeyColor = (isBgSwapped) ? Color.argb(255, 220, 220, 220) : Color.argb(255, 30, 30, 30);
        if(!mIsWrongAnswer && !mIsRightAnswer) {
            int chUsed = 0;
            Locale ml = _ItemListPage.getLanguageLocale(languageName);
            // Every key starts hidden and untagged, so no key from an earlier answer can match a
            // hint.
            for(Button b: mKbButtons) {
                b.setVisibility(View.GONE);
                b.setTag("");
            }
            if(ml == null)
                ml = Locale.US;
            if(mFieldStyle.contains("G"))
                fontSize *= 1.5f;
            if(mFieldStyle.contains("g"))
                fontSize *= 1.25f;
            if(mFieldStyle.contains("s"))
                fontSize *= 0.85f;

            float fontSizeUsed;
            int keysPerRow = mKbKeysPerRow;
            for (int i = 0; i < mKbTexts.length; i++) {
                int symbols = (mKbTexts[i] != null) ? mKbTexts[i].trim().length() : 0;
                if(mKbTexts[i] != null && (symbols > 0 || mKbTexts[i].equals(" "))) {
                    // Fewer columns allow bigger text: rowLimit is 8 below 5 per row, 7 at 5 and 6
                    // above.
                    int rowLimit = (keysPerRow < 5) ? MAX_KEYS_PER_ROW : (keysPerRow < 6) ? (MAX_KEYS_PER_ROW - 1) : (MAX_KEYS_PER_ROW - 2);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26+ the size is the upper bound of auto-sizing, down to a third
                        // of it: 18 sp, rowLimit 8 and a short key give 32 sp.
                        fontSizeUsed = (symbols < 3) ? (fontSize * 4 * rowLimit / 3 / 6) : (fontSize * rowLimit / 6);

                        int px = Tools.spToPx(fontSizeUsed * mFontScaling, getContext());
                        mKbButtons[i].setAutoSizeTextTypeUniformWithConfiguration(px / 3, px, 1, 0);
                        Log.v("fontsize", mKbTexts[i] + ", sizePx: " + px + ", getSize: " + mKbButtons[i].getTextSize());
                    } else {
                        // Older platforms size by text length: 7 characters, 18 sp and rowLimit 8
                        // give 18 sp.
                        fontSizeUsed = (symbols < 3) ? (fontSize * 4 / 3) :
                                ((symbols < 6) ? (fontSize * 5 * rowLimit / 4 / 8) :
                                        ((symbols < 10) ? (fontSize * 1 * rowLimit / 8) :
                                                ((symbols < 16) ? (fontSize * 5 * rowLimit / 6 / 8) : (fontSize * 4 * rowLimit / 6 / 8))));
                        mKbButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeUsed);
                    }

                    mKbButtons[i].setVisibility(View.VISIBLE);
                    // The key shows lower case unless that text is another key, the locale is
                    // German or keys are chunks; the tag keeps the original text for matching.
                    String textChanged = mKbTexts[i].toLowerCase(ml);

                    if(textChanged.equals(mKbTexts[i]) || Tools.findInStrings(mKbTexts, textChanged) >= 0 || ml.equals(Locale.GERMAN) || mKbWordMode == KWM_CHUNKS)
                        mKbButtons[i].setText(mKbTexts[i]);
                    else
                        mKbButtons[i].setText(textChanged);
                    mKbButtons[i].setTag(mKbTexts[i]);
                    mKbButtons[i].setTextColor(Color.WHITE);
                    mKbButtons[i].setBackgroundResource(buttonId);
                    if(i < MAX_KEYS_PER_ROW * MAX_ROWS)
                        chUsed++;
                } else if(mKbTexts[i] == null && i % MAX_KEYS_PER_ROW < keysPerRow) {
                    mKbButtons[i].setVisibility(View.INVISIBLE);
                } else {
                    mKbButtons[i].setVisibility(View.GONE);
                }
            }

            // Finds the first expected key and divider and starts the blink timer.
            endOfAddKey("");

            // In guess-phrase mode the repeat counts are painted after 100 ms, with the text size
            // taken from the first key's height.
            if(mIsGuessPhrase)
                mHandler.postDelayed(new Runnable() { @Override public void run() {
                        try {
                        // Display repeat counts.
                        Paint paint = new Paint();
                        paint.setARGB(200, 255, 255, 255);
                        paint.setAntiAlias(true);
                        final float textSize = mKbButtons[0].getHeight() / 5;
                        int xad = 4 * (int) textSize / 12;
                        int yad = 12 * (int) textSize / 10;
                        paint.setTextAlign(Paint.Align.LEFT);
                        paint.setTextSize(textSize);
                        paint.setStyle(Paint.Style.FILL);

                        Bitmap bm;
                        Canvas canvas;
                        for (int i = 0; i < mKbButtons.length; i++)
                            if (mKbRepeats[i] > 1) {
                                bm = _ItemListPage.getBitmapFromView(mKbButtons[i]);
                                canvas = new Canvas(bm);
                                canvas.drawText(mKbRepeats[i] + "x", xad, yad, paint);
                                mKbButtons[i].setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
                            }
                        } catch(Exception e) {
                            Tools.handleException(e);
                        }
                    }
                }, 100);

            mDeleteButton.setVisibility(View.VISIBLE);
            mNextButton.setVisibility(View.GONE);
            mBottomGroup.setVisibility(View.GONE);
            mRowGroups[0].setVisibility(View.VISIBLE);
            // Row r is shown when more than r times keysPerRow keys are used, so 7 keys at 3 per
            // row show three rows.
            mRowGroups[1].setVisibility((chUsed > keysPerRow) ? View.VISIBLE : View.GONE);
            mRowGroups[2].setVisibility((chUsed > keysPerRow * 2) ? View.VISIBLE : View.GONE);
            mRowGroups[3].setVisibility((chUsed > keysPerRow * 3) ? View.VISIBLE : View.GONE);
            mRowGroups[4].setVisibility((chUsed > keysPerRow * 4) ? View.VISIBLE : View.GONE);

            // With a single row and a field hint button, the hint moves into the field and the
            // columns past the row width are removed.
            if(chUsed <= keysPerRow && mEditHintButton != null) {
                mEditHintButton.setVisibility(View.VISIBLE);
                for(int i = mKbKeysPerRow; i < MAX_KEYS_PER_ROW; i++)
                    mKbButtons[i].setVisibility(View.GONE);
            } else {
                mTypeHintButton.setVisibility(View.VISIBLE);
                if(mEditHintButton != null)
                    mEditHintButton.setVisibility(View.GONE);
            }

            if(editId != 0)
                mAnswerEdit.setBackgroundResource(editId);
            mWrongEditButton.setVisibility(View.VISIBLE);

            mSpaceButton.setBackgroundResource(buttonId);
            mDividerButton.setBackgroundResource(buttonId);
            mRetButton.setBackgroundResource(buttonId);

            // Without a play page on a screen at least 600 dp wide, widths of 650 dp and more are
            // capped at 600 dp; otherwise the view fills its parent.
            if(mPlayPage == null && !(Tools.sDm.widthPixels / Tools.sDm.density < 600)) {
                if(Tools.sDm.widthPixels / Tools.sDm.density >= 650)
                    widthSpec = (int) (600 * Tools.sDm.density);
            } else
                widthSpec = ViewGroup.LayoutParams.MATCH_PARENT;

            // Height grows with the rows: 50% of the base for one row, 85% for two, 100% for
            // three, 115% for four and 125% for five; landscape phones with a card view get 70% of
            // that.
            cardHeight = (int) (getResources().getDimension(R.dimen.keyboard_height)
                    * ((chUsed > keysPerRow * 4) ? 1.25 : (chUsed > keysPerRow * 3) ? 1.15 : (chUsed > keysPerRow * 2) ? (1.0) : chUsed > keysPerRow ? 0.85 : 0.5));

            if(!Tools.sIsTablet && Tools.sIsLandscape && mCardViewPage != null)
                cardHeight = cardHeight * 70 / 100;
        } else {
            // Result on the play page: keys hidden, complete answer shown in the key colour, and
            // the next button with a thumbs up after a right answer; after a wrong answer it fades
            // in only after 700 ms.
            if (mPlayPage != null) {
                for (int i = 0; i < MAX_ROWS; i++)
                    mRowGroups[i].setVisibility(View.GONE);
                mSpaceButton.setVisibility(View.INVISIBLE);
                mTypeHintButton.setVisibility(View.GONE);

                mAnswerEdit.setTextColor(mKeyColor);
                mAnswerEdit.setText(mCompleteAnswer);
                mAnswerEdit.setBackgroundResource(0);
                mWrongEditButton.setVisibility(View.INVISIBLE);

                mDividerButton.setVisibility(View.GONE);
                mRetButton.setVisibility(View.GONE);
                mDeleteButton.setVisibility(View.GONE);
                mNextButton.setVisibility(View.VISIBLE);

                Bitmap resImage = BitmapFactory.decodeResource(getResources(), (mIsRightAnswer) ? R.drawable.ic_thumbs_up : R.drawable.ic_thumbs_next);
                resImage = Tools.brightenBitmap(resImage);
                mNextButton.setImageBitmap(resImage);
                mNextButton.setBackgroundResource((mIsRightAnswer) ? R.drawable.green_mt_button : buttonId);

                if (mIsWrongAnswer) {
                    mNextButton.setVisibility(View.GONE);
                    mNextButton.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (mNextButton != null && mPlayPage != null) {
                                mNextButton.setVisibility(View.VISIBLE);

                                if (mPlayPage.mFadeEnter != null)
                                    mNextButton.startAnimation(mPlayPage.mFadeEnter);
                            }
                        }
                    }, 700);
                } else if (mPlayPage.mFadeEnter != null)
                    mNextButton.startAnimation(mPlayPage.mFadeEnter);

                // The bottom group becomes 100 dp high to hold the next button.
                buttonHeight = (int) (Tools.sDm.density * 100);
                mBottomGroup.setVisibility(View.VISIBLE);
            } else if(mCardViewPage != null)
                mWrongEditButton.setVisibility(View.INVISIBLE);

            if(mEditHintButton != null)
                mEditHintButton.setVisibility(View.GONE);

            // The height is 85% of the base on the play page; elsewhere the current height is
            // kept.
            if(mPlayPage != null) {
                cardHeight = (int) (getResources().getDimension(R.dimen.keyboard_height) * 0.85);
                if(!Tools.sIsTablet && Tools.sIsLandscape && mCardViewPage != null)
                    cardHeight = cardHeight * 80 / 100;
            } else
                cardHeight = getHeight();

            widthSpec = getWidth();
        }

        // Applies the chosen size; mKeyboardHeight keeps the height.
        setLayoutParams(new LayoutParams(widthSpec, cardHeight, 0f));
        mBottomGroup.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight, 0f));
        mKeyboardHeight = cardHeight;
    }
}
