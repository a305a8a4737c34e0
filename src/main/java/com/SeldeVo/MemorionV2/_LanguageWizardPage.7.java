package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Wizard page for setting up language topics: it picks languages, learning levels and the
 * direction, lists the topics, and previews sample cards. Taps, swipes and dialogs all run through
 * this one class.
 */
public class _LanguageWizardPage extends MemoListActivity implements View.OnClickListener, View.OnLongClickListener, 
    DialogInterface.OnCancelListener, View.OnTouchListener, DialogInterface.OnDismissListener, View.OnFocusChangeListener {
private static java.lang.String TAG = "_LanguageWizardPage"; // used for debugging (function names, classes)
  
  private ListView mListView;                            // List view in wizard page
  private BaseAdapter mAdapter;                          // Adapter for topic list
  private TextNode mTextNode;                            // Object with complete translated topic data
  private TextView mWizardDescriptionLabel;              // View for wizard description
  private TextView mStacksView;                          // Contains selected stacks for confirmation
  private TextView mSwipeView;                           // Text view for swipe detection
  private Handler mHandler;                              // Entfernte (delayed) Funktionsaufrufe
  private boolean mAllowSetStacks;                       // Detailbehandlung im Wizard
  private Runnable mAnimateList;                         // Einheitenlisten (Kategorie) ein oder ausblenden
  private boolean mDescriptionCollapseStarted;           // Zeigt Beginn der ausblendung Beschreibung an 
  private int mComCode;                                  // Speichert Befehlsziel bei onDissmiss
  private int mComStage;                                 // ^, für mehrstufige Befehle
  private DialogInterface.OnDismissListener mOnDismissListener; // pseudo parameter für alerts
  private int mLastListTopPos;                           // used for animation feature
  private int mLastListTopFineShift;                     // dito
  private boolean mUncompleteMsgShown;                   // mit Topic verbundene Meldung unvollst. liste bereits angezeigt
  private java.lang.String itemTapped;                   // last item tapped in list
  private Button mNativeButton;                          // native language button
  private Button mForeignButton;                         // foreign language button
  private Button mThirdLangButton;                       // third language button
  private Button mDirectionButton;                       // button to select the learning direction
  private Button[] mLLCheckButtons;                      // array containing the 4 buttons to activate learning levels
  private boolean[] mLLChecks;                           // activation of learning levels
  private CheckBox[] mVoiceMP3sChecks;                   // check to activate mp3s for native/foreign/third language
  private EditText[] mNameEdits;                         // edits for node names
  private java.lang.String mNative;                      // selected native language
  private java.lang.String mForeign;                     // foreign language
  private java.lang.String mThirdLang;                   // third language
  private int mDirection;                                // learning(card) direction
  private boolean mModeAddLanguage;                      // we are in mode add language, not in editing definition mode
  private CharSequence[] mEntries;                       // content of list
  private boolean unfolded;                              // current item is unfolded
  private boolean isFoldingIn;                           // current item is folding in
  CardNode[] mNodes;                                     // array, contains the nodes of topics to be created
  private java.lang.String[][] mPreviewCardFields;       // fields of the sample cards to be previewed
  private int mPreviewIdx;                               // Kartenvorschauindex
  private java.lang.String[] mSupportedWizardLanguages;  // Languages fully supported by wizard
  private java.lang.String[] mUncompleteLanguages;       // Languages supported with reduced topic lists
  private java.lang.String[] mSupportedNativeWizardLanguages; // Languages for native language selection
  private java.lang.String[] mUncompleteTopics;          // topics not complete yet
  private java.lang.String SELECT;                       // select your native or learning language

  /* Wizard Funktionen */ 
  
  
  private void setWizardTab(int tab) {
    // Topics have to be set before the adapter or the level texts are rebuilt from them, and
    // setStacks then reads the result.
    setTopics(tab);

    // Aktualisieren der Einheitenliste (Kategorie)
    if (!mModeAddLanguage) {
      initAdapter();
    } else {
      updateLearningLevelTexts(-1);
    }
    setStacks();
    
    if (mModeAddLanguage) {

      // Sprachen zuruecksetzen, wenn der Wizard sie nicht unterstuetzt
      if (Tools.findInStrings(mSupportedNativeWizardLanguages, mNative) < 0) {
        mNative = SELECT;
        // Dann auch kontrollbox sperren
        if (mVoiceMP3sChecks[0] != null) {
          mVoiceMP3sChecks[0].setVisibility(View.GONE);
        }
      }
      if (Tools.findInStrings(mSupportedWizardLanguages, mForeign) < 0) {
        mForeign = SELECT;
        // Dann auch kontrollbox sperren
        if (mVoiceMP3sChecks[1] != null) {
          mVoiceMP3sChecks[1].setVisibility(View.GONE);
        }
      }
      if (Tools.findInStrings(mSupportedWizardLanguages, mThirdLang) < 0) {
        mThirdLang = SELECT;
        if (mVoiceMP3sChecks[2] != null) {
          mVoiceMP3sChecks[2].setVisibility(View.GONE);
        }
      }
      
      mNativeButton.setText(Tools.addIconsRound(mContext, mNative, 0));
      mForeignButton.setText(Tools.addIconsRound(mContext, mForeign, 0));
      mThirdLangButton.setText(Tools.addIconsRound(mContext, mThirdLang, 0));
      // Tab 2 gets the Verbix intro and every other tab gets the advanced intro.
      mBubbleTextSwitcher.setCurrentText(Tools.enrichText(mContext, 
          getText(tab == 2 ? R.string.lw_verbix_intro : R.string.lw_advanced_intro), false));
    }
  }
  
  /**
   * Toggles level n (0..3). If that would leave all four off, the toggle is undone, so at least
   * one level always stays active.
   */
  private void checkLL(int n) {
    mLLChecks[n] = ! mLLChecks[n];
    // mindestens eine Lernebene muss aktiviert bleiben
    if (!mLLChecks[0] && !mLLChecks[1] && !mLLChecks[2] && !mLLChecks[3]) {
      Alerts.shortToast(mContext, R.string.toast_at_least_one_level_has_to_be_checked);
      mLLChecks[n] = true;
    }
    mLLCheckButtons[n].setBackgroundResource(mLLChecks[n] ? R.drawable.button_check : R.drawable.bottom_button);
  }
  
  /**
   * Stops at the first name that validation changes: it writes the valid name back and returns
   * false. Later edits are only checked on the next call.
   */
  private boolean checkNodeNames() {
    java.lang.String s, t;
    for (int i=0; i < 3; i++) {
      if (mNameEdits[i] != null) {
        s = mNameEdits[i].getText().toString();
        t = CardNode.validateName(s);
        if (!s.equals(t)) {
          Alerts.longToast(this, R.string.info_changed_to_valid_node_name);
          mNameEdits[i].setText(t);
          return false;
        }
      }
    }
    return true;
  }
  
  
  /**
   * mAllowSetStacks is false only while setText runs, so handlers that test it can tell this
   * programmatic change from typing.
   */
  private void setNameEditsNonRecursive(EditText editText, CharSequence text) {
    mAllowSetStacks = false;
    editText.setText(text);
    mAllowSetStacks = true;
  }
  
  private void saveConfig() {
    // Ten tab-separated fields with slots 4, 7, 8 and 9 left empty. Whatever reads this config
    // depends on this field order.
    Settings.setLanguageWizardConfig(mNative + "\t" + mForeign + "\t" + mThirdLang + "\t" + "" + "\t" + mDirection + "\t" + 
        mDirectionButton.getText().toString() + "\t" + "" + "\t" + "" + "\t" + "" + "\t" + mStacksView.getText().toString());
  }
  
  @Override
  public boolean onLongClick(View view) {
    // Only help_button consumes the long click. Every other view shows the under-construction note
    // and returns false.
    switch (view.getId()) {
    default:
      Alerts.oneButton(this, R.string.info_under_construction);
      return false;
    case R.id.help_button:
      break;
    }
    return true;
  }
    
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // mStrings and TextNode's static lists are indexed by the same list position.
    itemTapped = mTextNode.mStrings[position]; 
    if (TextNode.mType.get(position) == TextNode.TN_LEVEL) {
      mListView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      TextNode.mShowEmptyLines = true;

      // If any items are unfolded, this tap folds them in instead of unfolding more.
      isFoldingIn = TextNode.nUnfoldedItems.intValue() > 0;
      unfolded = mTextNode.getUnfolded(itemTapped);
      TextNode.mMaxItemsToUnfold = isFoldingIn ? TextNode.nUnfoldedItems.intValue() : 0;

      mLastListTopPos = mListView.getFirstVisiblePosition();
      View v1 = mListView.getChildAt(0);
      // Remembers the scroll offset for the animation: the first child's top plus half the fading
      // edge, or 0 when no child is laid out.
      mLastListTopFineShift = v1 == null ? 0 : v1.getTop() + mListView.getVerticalFadingEdgeLength() / 2;
      
      if (unfolded || isFoldingIn) {
        mHandler.post(mAnimateList);
      } else {
        // A third language counts only when it is neither empty nor the "none" text.
        boolean tl = !mThirdLang.equals("") && !mThirdLang.equals(getString(R.string.none));
        mTextNode.setUnfolded(itemTapped, true);
        mEntries = mTextNode.getTexts();
        setListAdapter(mAdapter = new TopicArrayAdapter(mContext, 
            R.layout.topic_triple_item, mEntries, mTextNode.mStrings, 0, 
            tl));
        // The adapter has just been replaced, so the animation waits 200 ms for the new list.
        mHandler.postDelayed(mAnimateList, 200);
      }
      
    } else {
      if (Tools.findInStrings(mUncompleteTopics, (itemTapped)) >= 0 && 
          (Tools.findInStrings(mUncompleteLanguages, mNative) >= 0 || Tools.findInStrings(mUncompleteLanguages, mForeign) >= 0)) {
        // mComCode and mComStage tell the shared dismiss listener which dialog closed.
        mComCode = 246;
        mComStage = 1;
        CharSequence cs = Alerts.prepareHelpTextWithLink(mContext, R.string.extra_more_topics);
        java.lang.String s = cs.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
        // The help text carries the placeholders "ggg" (language) and "zzz" (topic). Both are
        // three characters long, and their positions are taken from the unreplaced text.
        int m = s.indexOf("ggg");
        java.lang.String lang;
        if (Tools.findInStrings(mUncompleteLanguages, mNative) >= 0) {
          // Keeps the name before " (", so "Name (xx)" becomes "Name". A name without '(' makes
          // substring throw.
          lang = mNative.substring(0, mNative.indexOf('(') - 1);
        } else {
          lang = mForeign.substring(0, mForeign.indexOf('(') - 1);
        }
        ssb.replace(m, m + 3, lang);
        int n = s.indexOf("zzz");
        ssb.replace(n, n + 3, itemTapped);
        Alerts.threeButtons(mContext, mOnDismissListener, Alerts.sHelpCaption, ssb, 
          Alerts.sConfigText, Alerts.sLinkStart != null, R.drawable.ic_button_language_wizard, 
            R.string.email_me_button, 0, R.string.cancel_button);
        mUncompleteMsgShown = true;
      } else {
        mUncompleteMsgShown = false;
      }

      // Spaltengrenzen (x) fuer die Auswahl passiv / aktiv / dritte Sprache
      int[] bounds;
      // The column limits are compared with Tools.sDownPosX. With a third language, x above 88
      // picks the third column, above 66 the active one, and anything else the passive one.
      if (mThirdLang.equals("")) {
        bounds = new int[] {80, 100};
      } else {
        bounds = new int[] {66, 88};
      }
    
      if (TextNode.mActiveStatus.get(position) == TextNode.NS_UNAVAIL) {
        // Skipped when the incomplete-topic dialog was already opened by this same tap.
        if (mUncompleteMsgShown == false) {
          mComCode = 246;
          mComStage = 1;
          Alerts.threeButtons(mContext, mOnDismissListener, R.string.hint_insufficient_fom, 
              0, R.string.improve_fom_button, R.string.cancel_button);
        }
      } else {
        if (Tools.sDownPosX > bounds[1]) {
        // rechte Spalte (dritte Sprache)
          if (TextNode.mThirdStatus.get(position) == TextNode.NS_UNSELECTED) {
            mTextNode.deselectAll();
            mTextNode.setThirdStat(itemTapped, TextNode.NS_SELECTED);
            renewAdapter ();
            setStacks();
          }
        } else if (Tools.sDownPosX > bounds[0]) {
          if (TextNode.mActiveStatus.get(position) == TextNode.NS_UNSELECTED) {
            mTextNode.deselectAll();
            mTextNode.setActiveStat(itemTapped, TextNode.NS_SELECTED);
            renewAdapter ();
            setStacks();
          }
        } else if (TextNode.mPassiveStatus.get(position) == TextNode.NS_UNSELECTED) {
          mTextNode.deselectAll();
          mTextNode.setPassiveStat(itemTapped, TextNode.NS_SELECTED);
          renewAdapter ();
          setStacks();
        }
      }
    }
  }    
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int n = Tools.onTouch(mContext, v, event);
    // -1 means nothing to log. Of the codes, 0 acts as a tap, 17 and 19 as moves, and 21 as a
    // swipe.
    if (n != -1) {
      Tools.logProg(TAG + ".onTouch: " + n, this, v);
    }
    switch (n) {
    case 0:
      if (v instanceof ListView) {
        int position = ((ListView)v).pointToPosition((int)Tools.sDownRawX, (int)Tools.sDownRawY);
        if (position >= 0) {
          // A null view is passed on; onListItemClick here reads only the position.
          onListItemClick(mListView, null, position, 0);
        }
        return true;
      } else if (v.getId() == R.id.cardedit) {
        mComCode = 89;
        mComStage = 0;
        java.lang.String[] menu = Tools.appendStrings(this.getString(
            R.string.number_of_fields), mNodes[0].getValidFieldNames());
        Alerts.selectionDialog(mContext, mOnDismissListener, R.string.field_names_button, menu);
        return true;
      } else if (v.getId() == R.id.plots_text || v.getId() == R.id.bubble_text) {
        TextView tv = (TextView)mBubbleTextSwitcher.getCurrentView();
        // Compares only the first 10 characters of the hint, so that string must be at least 10
        // long.
        if (tv.getText().toString().startsWith(getString(R.string.spanisch_5000_hint).substring(0, 10))) {
          if (Tools.sDownPosX < 85) {
            Alerts.showHelpText(mContext, R.string.spanisch_5000_help);
          } else {
            Alerts.twoButtons(mContext, new DialogInterface.OnDismissListener(){
              @Override
              public void onDismiss(DialogInterface dialog) {
                if (Alerts.isPositive()) {
                  Settings.clearInitialContextHelpFlag(107);
                }
                mBubbleTextSwitcher.setVisibility(View.GONE);
              }}, R.string.dlg_permanently_hide_this_hint, R.string.hide_button, R.string.cancel_button);
          }
        }
        return true;
        
      // Beim Antippen der Vorschau wird die Themenfarbe ausgewählt
      } else if (v.getId() == R.id.preview_front || v.getId() == R.id.preview_back) {
        mComCode = 138;
        CharSequence[] list = Tools.genThemeColorTexts(mContext, "");
        // dann an Position des Wertes von mNodes[0].getThemeColor setzen
        int m = Tools.findInStrings(Constants.THEME_COLOR_NAMES, mNodes[0].getThemeColor());
        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, R.string.title_select_theme_color, 
            list, m);
        return true;

      }
      return false;

    case 17:
    case 19:
      // Beschreibung beim Hochschieben der Liste einklappen
      if (v instanceof ListView && mWizardDescriptionLabel != null && Tools.sDownPosY > Tools.sCurrPosY
          && !mDescriptionCollapseStarted) {
        ExpandAnimation ea = new ExpandAnimation(mWizardDescriptionLabel, 300, 1, true);
        ea.setType(1);
        mWizardDescriptionLabel.startAnimation(ea);
        mDescriptionCollapseStarted = true;
      }
      break;
      
    case 21:
      // Wischen ueber die Vorschau blaettert durch die Beispielkarten
      if (v.getId() == R.id.cardedit || v.getId() == R.id.preview_front || v.getId() == R.id.preview_back) {
        // A horizontal move must exceed 100 to count. The index cycles through -1..length-1, and
        // -1 is its own slot with no card-number toast. With 3 cards, left swipes go 0, 1, 2, -1,
        // 0.
        if (Math.abs(Tools.sDownPosX - Tools.sCurrPosX) > 100) {
          if (mPreviewCardFields != null) {
            if (Tools.sDownPosX - Tools.sCurrPosX > 100) {
              if (++mPreviewIdx > mPreviewCardFields.length - 1) {
                mPreviewIdx = -1;
              }
            } else if (Tools.sDownPosX - Tools.sCurrPosX < -100) {
              if (--mPreviewIdx < -1) {
                mPreviewIdx = mPreviewCardFields.length - 1;
              }
            }
            if (mPreviewIdx != -1) {
              Alerts.shortToast ( mContext, 
                  Alerts.translateWOFlag(mContext, R.string.toast_preview_for_card_i_of_n, mPreviewIdx + 1, mPreviewCardFields.length), 48);
            }
            loadPreviews ();
            mSwipeView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return true;
          } else {
            Alerts.shortToast(mContext, R.string.toast_no_cards_directly_in_this_stack_to_show);
          }
        }
      }
      break;

    default:
      break;
    }
    return false;
  }

  
  
  /**
  * Called with the result of the other activity
  * @param requestCode
  * @param resultCode
  * @param data
  */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);
   switch (requestCode) {
   case 1:
      if (resultCode == RESULT_OK) {
        initAdapter();
        Alerts.shortToast(mContext, R.string.toast_thank_you_for_recommending_memorion, 48);
      }
      break;
     
    case 2:
      if (resultCode == RESULT_OK) {
        mHandler.postDelayed(new Runnable() { @Override public void run() {
          // Called with a null dialog, so onDismiss must accept null.
          onDismiss(null);
        }}, (int)(30 + Math.random() * 50) * 20);
      }
      break;
    // Request 207 is handed to the base class whatever the result code.
    case 207:               // gleich ob ok oder abgebrochen wird
      super.onActivityResult(requestCode, resultCode, data);
      break;
   }
  }
  
  
}
