package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.HashMap;

/**
 * Card editing screen. The activity itself acts as the listener for clicks, keys, animations,
 * dialog dismissal, touch, focus and speech recognition.
 */
public class _CardEditPage extends MemoActivity
        implements View.OnClickListener, View.OnLongClickListener,
        View.OnKeyListener, Animation.AnimationListener,
        DialogInterface.OnDismissListener, View.OnTouchListener,
        View.OnFocusChangeListener, RecognitionListener {

    final int NUM_LINK_BUTTONS;
    final int NUM_LINK_BUTTONS_WITH_ICON_ABOVE;
    final Handler mHandler;

    private EditText[] mFieldEdits;
    private ImageButton mLookupButton;
    private ImageButton mSearchButton;
    private ImageButton mOrderButton;
    private ImageButton mAddFamilyButton;
    private ImageButton mLearningLevelButton;
    private ImageButton mPeerMoreButton;
    private Button mAnswerModeButton;
    private Button mTagsButton;
    private Button[] mPeerButtons;
    private TextView[] mFieldLabels;
    private TextView mPeerLabel;
    private ViewGroup mAddSymbolGroup;
    private ViewGroup mAddStyleGroup;
    private ViewGroup mAddMediaGroup;
    private ViewGroup mFunctionsGroup;
    private ViewFlipper mTextBlocksSwitcher;
    private View mAddSymbolButton;
    private View mAddMediaButton;
    private View mAddStyleButton;
    private View mAddVoiceButton;
    private View mClozeAssistantButton;
    private View mSwapButton;
    private View mTextBlocksButton;
    private View mBufferButton;
    private View mMoreButton;
    private View mInitialContextHelpView;
    private CharSequence[] mCartoonTexts;

    private int mContextHelpFlag;
    private int mRestoreIdx;
    private CardDatabase mDatabase;
    private CardNode mNode;
    private Card mCard;
    private boolean mIsTotalFitness;
    private boolean mShowMore;
    private int mComCode;

    private int nFieldsToShow;       // points to the first unused field

    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * Parallel to mPeerCards and indexed the same way.
     */
    private int[] mPeerLevels;
    private int mNumPeers, mNumTwins, mNumSiblings, mNumLinks, mNumFriends;
    private String mPeerCardsIdxs;
    private Card[] mPeerCards;

    private ImageButton mMoreMenuButton;
    private ClickableSpan mTextBlockClickable;

    /** maps card indices to their peer level */
    private HashMap<Integer, Integer> mIdxLevelMap;
    /** disables the text change listener during convertLinks() */
    private boolean mAllowOnTextListener;

    private int mBottomExtraGroupVisibleId;
    private boolean mWordsInsteadOrParts;

    /** determine the link buttons in the 'links' group */
    private void setLinkButton() {
        long mLinkTime = SystemClock.elapsedRealtime();

        int[] peerIds = {};
        // Peers are searched only when the card's item path is deep enough: more than one element
        // if the family is in the first level, otherwise more than two. Shallower cards get zero
        // peers.
        if (mCard.itemPathElems.length > (Settings.sFamilyIn1stLevel ? 1 : 2))
            try {
                peerIds = mCard.searchPeers(mCard.fields, false,
                        mWordsInsteadOrParts);
            } catch (Throwable t) { // Out of memory or no such field etc.
                if (mCard != null && mCard.fields != null)
                    Tools.logProg(Tools.concatStrings(mCard.fields, "___"));
                Tools.handleException(mContext, mHandler, t);
            }

        mPeerLevels = new int[mNumPeers = peerIds.length];
        mPeerCards = new Card[mNumPeers];
        mNumTwins = mNumSiblings = mNumLinks = mNumFriends = 0;
        int L = 5;
        mPeerCardsIdxs = "";
        mIdxLevelMap.clear();
        for (int i = 0; i < mNumPeers; ++i) {
            // Each peer id packs a card index and a peer level as index * 4 + level, so 70 is card
            // 17 at level 2 (friend). Dividing by 4 gives the index and the low two bits give the
            // level.
            mPeerCardsIdxs += "," + peerIds[i] / 4;
            mPeerCards[i] = new Card("");
            mPeerLevels[i] = peerIds[i] & 0x3;
            mPeerCards[i].readCard(mDatabase, peerIds[i] / 4);
            int l;
            // Levels map to ranks 0, 1, 3 and 4, so friends rank ahead of links and rank 2 is
            // never used. The default branch cannot be reached because the level is masked to
            // 0..3.
            switch (mPeerLevels[i]) {
                case 0:
                    ++mNumTwins;
                    l = 0;
                    break;
                case 1:
                    ++mNumSiblings;
                    l = 1;
                    break;
                case 2:
                    ++mNumFriends;
                    l = 3;
                    break;
                case 3:
                    ++mNumLinks;
                    l = 4;
                    break;
                default:
                    l = 5;
            }
            L = Math.min(L, l);
            mIdxLevelMap.put(mPeerCards[i].cardIdx, l);
        }
        // The current card takes the best rank among its peers. With no peers L stays 5 and the
        // card is stored as rank 0.
        mIdxLevelMap.put(mCard.cardIdx, L == 5 ? 0 : L);
        // Drops the leading comma from the list built above, so ",17,23" becomes "17,23". An empty
        // list stays empty.
        if (mPeerCardsIdxs.length() > 0)
            mPeerCardsIdxs = mPeerCardsIdxs.substring(1);

        int iconId = -1;
        int minHeight = (int) Tools.convertDpToPixel(48, mContext);

        // Taller buttons are used only when the peer count overflows the available buttons.
        if (mNumPeers > NUM_LINK_BUTTONS) {
            mPeerMoreButton.setVisibility(View.VISIBLE);
            minHeight = (int) Tools.convertDpToPixel(96, mContext);
        } else mPeerMoreButton.setVisibility(View.GONE);

        // Only the first NUM_LINK_BUTTONS peers get a button. Unused buttons are hidden, and the
        // more button set above covers the rest.
        for (int i = 0; i < NUM_LINK_BUTTONS; ++i) {
            if (i < mNumPeers) {
                switch (mPeerLevels[i]) {
                    case 0:
                        iconId = R.drawable.ic_button_twins;
                        break;
                    case 1:
                        iconId = R.drawable.ic_button_siblings;
                        break;
                    case 2:
                        iconId = R.drawable.ic_button_friends;
                        break;
                    case 3:
                        iconId = R.drawable.ic_button_bond_general;
                }
                // Link buttons get an icon generated from the link type the two cards share. split
                // with -1 keeps trailing empty entries.
                if (mPeerLevels[i] == 3) { // draw Bond Type Icon
                    Bitmap bitmap = Tools.genLinkIcon(mContext,
                            CardLink.getCommonType(mDatabase,
                                    mCard.linkIds.split(",", -1),
                                    mPeerCards[i].linkIds.split(",", -1)),
                            false);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(
                            getResources(), bitmap);
                    // With few peers the icon sits left of the text. From
                    // NUM_LINK_BUTTONS_WITH_ICON_ABOVE peers on, it sits above the text.
                    if (mNumPeers < NUM_LINK_BUTTONS_WITH_ICON_ABOVE)
                        mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                                bitmapDrawable, null, null, null);
                    else
                        mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                                null, bitmapDrawable, null, null);
                } else if (mNumPeers < NUM_LINK_BUTTONS_WITH_ICON_ABOVE)
                    mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(iconId), null, null,
                            null);
                else
                    mPeerButtons[i].setCompoundDrawablesWithIntrinsicBounds(
                            null, getResources().getDrawable(iconId), null,
                            null);
                mPeerButtons[i].setText(Tools.addIconsCurly(mContext,
                        mPeerCards[i].nodeName,
                        mNumPeers < 3 ? 1 : 0));
                mPeerButtons[i].setMinimumHeight(minHeight);
                mPeerButtons[i].setVisibility(View.VISIBLE);
            } else mPeerButtons[i].setVisibility(View.GONE);
        }

        if (mNumPeers == 0 && Settings.notExpertMode) {
            mPeerLabel.setVisibility(View.GONE);
            mAddFamilyButton.setVisibility(View.GONE);
            findViewById(R.id.peer_group).setVisibility(View.GONE);
        } else {
            StringBuilder labelBuilder = new StringBuilder();
            if (mNumPeers == 0)
                labelBuilder.append("\n")
                        .append(getString(R.string.no_peers_label));

            else {
                if (mNumTwins == 1)
                    labelBuilder.append("\n1 Twin");
                else if (mNumTwins > 1) labelBuilder.append(
                        String.format("\n%d twins", mNumTwins));
                if (mNumSiblings == 1)
                    labelBuilder.append("\n1 Sibling");
                else if (mNumSiblings > 1) labelBuilder.append(
                        String.format("\n%d Siblings", mNumSiblings));
                if (mNumLinks == 1)
                    labelBuilder.append("\n1 Link");
                else if (mNumLinks > 1) labelBuilder
                        .append(String.format("\n%d Links", mNumLinks));
                if (mNumFriends == 1)
                    labelBuilder.append("\n1 Friend");
                else if (mNumFriends > 1) labelBuilder
                        .append(String.format("\n%d Friends", mNumFriends));
                // " (Words)" attaches to the friends line, because it is the last line appended.
                if (mNumFriends >= 1 && mWordsInsteadOrParts)
                    labelBuilder.append(" (Words)");
            }
            // substring(1) removes the leading newline. The builder is never empty here: with no
            // peers it holds the no-peers label, and otherwise at least one counter is 1 or more.
            mPeerLabel.setText(labelBuilder.substring(1).toString());
            if (mNode.getWizMod() == 5)
                mAddFamilyButton.setVisibility(View.GONE);
        }
        // In non-expert mode the add-family button is always hidden, whatever the branches above
        // decided.
        if (Settings.notExpertMode) mAddFamilyButton.setVisibility(View.GONE);
        mLinkTime = SystemClock.elapsedRealtime() - mLinkTime;
    }

    private void setButtonVisibility(boolean all) {
        // Button text is shown on screens wider than 2 inches unless landscape text buttons are
        // turned off while in landscape. Screens wider than 6 inches always show it. For example,
        // a 4-inch screen in landscape with sLandscapeTextButtons set shows no text.
        boolean btnTxt = Tools.sScreenWidthInInch > 2
                && (!Settings.sLandscapeTextButtons || Tools.sIsPortrait)
                || Tools.sScreenWidthInInch > 6;

        // Passing all = true always clears mShowMore. Passing false keeps its current value.
        mShowMore = !all & mShowMore;

        // Without room for button texts, any open bottom extra bar is closed.
        if (!btnTxt && mBottomExtraGroupVisibleId != 0)
            showOrExchangeBottomBars(null, null);

        // In non-expert mode a group's button stays visible only while its group exists and is not
        // GONE. In expert mode it is always visible.
        int visibTB = Settings.notExpertMode && (mTextBlocksSwitcher == null
                || mTextBlocksSwitcher.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibAS = Settings.notExpertMode && (mAddSymbolGroup == null
                || mAddSymbolGroup.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibAT = Settings.notExpertMode && (mAddStyleGroup == null
                || mAddStyleGroup.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibAM = Settings.notExpertMode && (mAddMediaGroup == null
                || mAddMediaGroup.getVisibility() == View.GONE) ? View.GONE
                : View.VISIBLE;
        int visibCL = !Settings.notExpertMode
                || mClozeAssistantButton.getVisibility() != View.GONE
                ? View.VISIBLE : View.GONE;
        int visibLookTrans = Settings.notExpertMode ? View.GONE : View.VISIBLE;
        int visibMore = View.GONE;
        // search, lookup and menu buttons are hidden only in total fitness mode
        int visibFit = View.VISIBLE;
        // Total fitness mode hides the functions group, search, lookup and the more-menu button.
        if (mIsTotalFitness) {
            visibLookTrans = View.GONE;
            visibFit = View.GONE;
        }

        // Each visibility is set only when it differs, which avoids redundant layout requests.
        if (mFunctionsGroup != null && mFunctionsGroup.getVisibility() != visibLookTrans)
            mFunctionsGroup.setVisibility(visibLookTrans);
        if (mSearchButton != null && mSearchButton.getVisibility() != visibFit)
            mSearchButton.setVisibility(visibFit);
        if (mLookupButton != null && mLookupButton.getVisibility() != visibFit)
            mLookupButton.setVisibility(visibFit);
        if (mTextBlocksButton != null && mTextBlocksButton.getVisibility() != visibTB)
            mTextBlocksButton.setVisibility(visibTB);
        if (mBufferButton != null && mBufferButton.getVisibility() != View.VISIBLE)
            mBufferButton.setVisibility(View.VISIBLE);
        if (mClozeAssistantButton != null && mClozeAssistantButton.getVisibility() != visibCL)
            mClozeAssistantButton.setVisibility(visibCL);
        if (mAddSymbolButton != null && mAddSymbolButton.getVisibility() != visibAS)
            mAddSymbolButton.setVisibility(visibAS);
        if (mAddStyleButton != null && mAddStyleButton.getVisibility() != visibAT)
            mAddStyleButton.setVisibility(visibAT);
        if (mAddMediaButton != null && mAddMediaButton.getVisibility() != visibAM)
            mAddMediaButton.setVisibility(visibAM);
        if (mAddVoiceButton != null && mAddVoiceButton.getVisibility() != View.VISIBLE)
            mAddVoiceButton.setVisibility(View.VISIBLE);
        if (mSwapButton != null && mSwapButton.getVisibility() != View.VISIBLE)
            mSwapButton.setVisibility(View.VISIBLE);
        if (mMoreButton != null && mMoreButton.getVisibility() != visibMore)
            mMoreButton.setVisibility(visibMore);
        if (mMoreMenuButton != null && mMoreMenuButton.getVisibility() != visibFit)
            mMoreMenuButton.setVisibility(visibFit);
    }

    private void setEditVisibility() {
        int i = 0;
        while (i < nFieldsToShow) {
            mFieldLabels[i].setVisibility(View.VISIBLE);
            mFieldEdits[i].setVisibility(View.VISIBLE);
            ++i;
        }
        // There are always 8 field slots, so nFieldsToShow must be at most 8. Slots past it are
        // hidden.
        while (i < 8) {
            mFieldLabels[i].setVisibility(View.GONE);
            mFieldEdits[i].setVisibility(View.GONE);
            ++i;
        }
    }


    /** adds preview images, annotations and media icons to the field texts */
    private void convertLinks() {
        // Keeps the text change listener from reacting to the setText calls below.
        mAllowOnTextListener = false;
        int selStart = 0, selEnd = 0;
        for (int i = 0; i < nFieldsToShow; ++i) {

            // setText deselects, so the selection of the focused field is restored afterwards
            if (mFieldEdits[i].hasFocus()) {
                selStart = mFieldEdits[i].getSelectionStart();
                selEnd = mFieldEdits[i].getSelectionEnd();
            }

            Editable inputText = mFieldEdits[i].getText();
            int lineHeight = mFieldEdits[i].getLineHeight();

            Tools.addPreviewImages(inputText, mFieldEdits[i], mNode,
                    1, 1,
                    -1, 50, true);

            // List formats are added only to fields not being edited.
            if (!mFieldEdits[i].hasFocus())
                Tools.addListFormats(mFieldEdits[i]);

            mFieldEdits[i].setTag(R.id.text_blocks_button, "");
            Tools.addPreviewAnnotations(inputText, mFieldEdits[i], mNode,
                    -1, 50, true, true, false,
                    Settings.sEditBg != 2,
                    1, mTextBlockClickable);

            // add video or sound icons:
            Tools.addAudioVideoPath(mContext, inputText, mFieldEdits[i], lineHeight);
            Tools.addYouTubeIcon(mContext, mFieldEdits[i], lineHeight,
                    true, mTextBlockClickable);
            Tools.addWwwAndDriveIcon(mContext, inputText, lineHeight);

            // Writes the spans added above back into the field.
            mFieldEdits[i].setText(inputText);
            if (mFieldEdits[i].hasFocus())
                mFieldEdits[i].setSelection(selStart, selEnd);
        }
    }

    private boolean isShowingInitialContextHelp(
            View view,
            int contextHelpId,
            int contextHelpFlag) {
        // Only one initial help dialog is shown at a time. Another is refused while
        // mInitialContextHelpView is set. Returns true only when a dialog was opened.
        if (Settings.testInitialContextHelpFlag(contextHelpFlag)
                && mInitialContextHelpView == null) {
            mComCode = 171;
            mInitialContextHelpView = view;
            mContextHelpFlag = contextHelpFlag;
            Alerts.oneButton(mContext, mOnDismissListener, contextHelpId,
                    0, contextHelpFlag,
                    R.string.dont_show_this_again);
            return true;
        }
        return false;
    }

    private boolean inCartoonMode() {
        // Cartoon mode lasts 8 unique usage days past the low 16 bits of the reference. With a
        // reference of 10 it holds while fewer than 18 days are used. Debug mode always enables
        // it.
        return Settings.sUniqueDaysUsed <
                (Settings.sSmileyManUniqueDaysRef & 0xffff) + 8
                || Settings.sDebugMode;
    }

    /**
     * initializes the info bubble of the CardEdit Activity with the given
     * text, or with the first cartoon text if none is given.
     */
    protected void initBubbleGroup(String cartoon) {
        // The bubble switcher is created on first use.
        if (mBubbleTextSwitcher == null) super.initBubbleGroup();

        if (cartoon != null) {
            mBubbleTextSwitcher.setBackgroundResource(
                    R.drawable.info_bulb_cross);
            mBubbleTextSwitcher.setText(cartoon);
        } else {
            mBubbleTextSwitcher.setBackgroundResource(
                    R.drawable.info_bulb_cross);

            mBubbleTextSwitcher.setText(Tools.enrichText(mContext,
                    mCartoonTexts[0], !Tools.sIsPhablet));
        }
    }


    private void setColorScheme() {
        Tools.initColorScheme(mContext);
        mPageGroup.setBackgroundColor(Tools.sPageColors[0]);

        // All 8 slots are styled, including hidden ones, so fields shown later already match the
        // scheme.
        for (int i = 0; i < 8; ++i) {
            Tools.setEditTextBg(mFieldEdits[i]);
            mFieldLabels[i].setTextColor(getResources().getColorStateList(
                    Tools.sIsBlackOnWhite ? R.color.edit_text_color_dark
                            : R.color.edit_text_color));
        }
    }

    private void setAnswerModeFromCard() {
        // The tag keeps the card's own answer mode. The text shows the mode in effect for the
        // node, in italics when inherited.
        mAnswerModeButton.setTag(mCard.answerMode);
        mAnswerModeButton.setText(getResources().getStringArray(R.array
                .answer_mode_short_entries)[mCard.getAnswerMode(mNode)]);
        mAnswerModeButton.setTypeface(null, mCard.isAnswerModeInherited()
                ? Typeface.ITALIC : Typeface.BOLD);
    }

    private void setTagsFromCard() {
        mTagsButton.setText(mCard.tags.replace(" ", " | "));
        mAnswerModeButton.setTypeface(null, Typeface.BOLD);
        // The order button appears only when tags are space-separated, that is, when there is more
        // than one tag.
        mOrderButton.setVisibility(mCard.tags.contains(" ")
                ? View.VISIBLE : View.GONE);
    }

    private void setLearningLevelFromCard() {
        mLearningLevelButton.setTag(mCard.learningLevel);
        // Shown in expert mode, or when the card's restore copy has a learning level above 0.
        mLearningLevelButton.setVisibility(Settings.isExpertMode
                || mDatabase.cardsForRestore[mRestoreIdx].learningLevel > 0
                ? View.VISIBLE : View.GONE);
        int idx = Card.getLearningLevelIdx(mCard.getLearningLevel(mNode));
        // The icon reflects the effective level and uses the inherited variant when the level
        // comes from the node.
        mLearningLevelButton.setImageResource(mCard.isLearningLevelInherited()
                ? Constants.LEARNING_LEVEL_INHERITED_IDS[idx]
                : Constants.LEARNING_LEVEL_IDS[idx]);
    }

    /**
     * @param idx field index
     * @return language-voice code
     */
    private String getLanguageVoice(int idx) {
        String language = Settings.sNativeLanguage;
        try {
            // sDefaultVoice picks the base language. Values outside 0..5 keep the native language.
            switch (Settings.sDefaultVoice) {
                case 0:
                    language = "";
                    break;
                case 1:
                    language = Settings.sNativeLanguage;
                    break;
                case 2:
                    language = Settings.sManVoice;
                    break;
                case 3:
                    language = mNode.getLanguage1();
                    break;
                case 4:
                    language = mNode.getLanguage2();
                    break;
                case 5:
                    language = mNode.getLanguage3();
                    break;
            }

            // Fields 0 to 2 use their node language when it is set. Later fields only use the
            // default.
            if (idx == 0 && !mNode.getLanguage1().isEmpty())
                language = mNode.getLanguage1();
            if (idx == 1 && !mNode.getLanguage2().isEmpty())
                language = mNode.getLanguage2();
            if (idx == 2 && !mNode.getLanguage3().isEmpty())
                language = mNode.getLanguage3();
            // For field 2, article mapping overrides language 3 with language 2.
            if (idx == 2 && mNode.isMappingWithArticleIn3())
                language = mNode.getLanguage2();

        } catch (Exception e) {
            Tools.logProg("idx: " + idx);
            if (mNode == null) Tools.logProg("mNode == null");
            Tools.handleException(mContext, mHandler, e);
        }
        return language;
    }


}
