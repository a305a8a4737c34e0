package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class _LanguageWizardPage extends MemoListActivity implements View.OnClickListener,
		View.OnLongClickListener, DialogInterface.OnCancelListener, View.OnTouchListener,
		DialogInterface.OnDismissListener, View.OnFocusChangeListener {
    private java.lang.String SELECT;

    private CardDatabase mDatabase;

    CardNode[] mNodes;
    private CardNode mParentNode;
    private CardTopNode mTopNode;
    private EditText[] mNameEdits;
    private EditText mField1Edit, mField2Edit, mField3Edit;
    private TextView mStacksView;

    private boolean mBasicConfig;
    private int mDirection, mWizMod;
    private java.lang.String mNative, mForeign, mThirdLang, mStacksToGen;
    private java.lang.String mThemeColor, mDescription, mAcValue;
    private int mAutoCommit;
    private boolean mOkValid;

    // Builds the stack configuration of every node the wizard generates from the current inputs.
    private void setStacksSimple() {
        java.lang.String f1 = mField1Edit.getText().toString().trim();
        // Empty field labels fall back to ordinal defaults, and only feed the summary text.
        if (f1.equals("")) f1 = "1st";
        java.lang.String f2 = mField2Edit.getText().toString().trim();
        if (f2.equals("")) f2 = "2nd";
        java.lang.String f3 = mField3Edit.getText().toString().trim();
        if (f3.equals("")) f3 = "3rd";
        java.lang.String l2 = mNative;
        // The SELECT placeholder means no language was picked and is stored as an empty language.
        if (l2.equals(SELECT)) l2 = "";
        java.lang.String l3 = mForeign;
        if (l3.equals(SELECT)) l3 = "";
        java.lang.String l4 = mThirdLang;
        // For the third language, "none" also counts as no language.
        if (l4.equals(SELECT) || l4.equals(getString(R.string.none))) l4 = "";
        // A negative direction means none has been chosen yet. No nodes are built then, the hint
        // is shown and OK stays invalid.
        if (mDirection >= 0) {
            // All tables below are indexed by mDirection (0..5). Row 2 configures the reverse
            // stack and row 3 the third-language stack for directions 4 and 5.
            java.lang.String[] mCreateCmd = new java.lang.String[] {
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Rev.Answer\tRev.Question\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "3rd Answer\tInfo1\t3rd Question\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                    "Question\tAnswer\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
            };

            java.lang.String[] mCreate = new java.lang.String[] {
                    "Undefined",
                    "Basic 1\u00bb2",
                    "Basic 2\u00bb1",
                    "Basic 3\u00bb1",
                    "Basic 1\u00bb2",
                    "Basic 1\u00bb2",
            };
            java.lang.String[] mSort = new java.lang.String[] {
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                    "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                    "ASC=Field3;NONE=Field1\tField3 COLLATE NOCASE ASC",
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                    "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
            };
            int mFields = 4;
            if (mWizMod == 1) {
                mCreateCmd = new java.lang.String[] {
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Rev.Answer\tRev.Question\tExtended\tInfo1" +
                        "\tInfo2\tInfo3\tInfo4\tInfo5",
                        "3rd Answer\tExtended\t3rd Question" +
                        "\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                        "Question\tAnswer\tExtended\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5",
                };

                mCreate = new java.lang.String[] {
                        "Undefined",
                        "Extended 1,3\u00bb2",
                        "Extended 2,3\u00bb1",
                        "Extended 3,2\u00bb1",
                        "Extended 1,3\u00bb2",
                        "Extended 1,3\u00bb2",
                };
            }
            if (mWizMod == 5) {
                // Only two rows here, so with mWizMod 5 mDirection must be 0 or 1, or
                // mCreate[mDirection] and mCreateCmd[mDirection] go out of bounds. mSort keeps its
                // six rows.
                mCreateCmd = new java.lang.String[]{
                        "Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                        "Text\tClozeIdx\tInfo1\tInfo2\tInfo3\tInfo4\tInfo5\tInfo6",
                };

                mCreate = new java.lang.String[] {
                        "Undefined",
                        "Basic 1\u00bb2",
                };
            }
            if (mWizMod == 6) {
                mCreateCmd = new java.lang.String[] {
                        "Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
                        "Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
                        "Form\tInfinitive\tTranslation\tOther Forms\tW.Type\tTense<br>Mood\tPronoun\tPerson",
                        "Signature\tInfinitive\tTranslation\tTable\tW.Type\tSource\tExtra1\tExtra2",
                        "Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
                        "Tense<br>Mood\tInfinitive\tTranslation\tForms\tW.Type\tExtra1\tExtra2\tExtra3",
                };

                mCreate = new java.lang.String[] {
                        "Undefined",
                        "Verb 1\u00bb7+2",
                        "Verb 7+2\u00bb1",
                        "Verb Table",
                        "Verb 4\u00bb1,2",
                        "Verb 1,2\u00bb4",
                };

                mSort = new java.lang.String[] {
                        "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                        "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                        "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                        "ASC=Field1;NONE=Field2\tField1 COLLATE NOCASE ASC",
                        "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                        "ASC=Field2;NONE=Field1\tField2 COLLATE NOCASE ASC",
                };

                mFields = 8;
            }

            // In basic config mNodes is not reallocated, so mNodes[0] must already exist; only
            // node 0 is configured then. Otherwise slots 1 and 2 are filled only for directions 4
            // and 5.
            if (!mBasicConfig) mNodes = new CardNode[3];

            // Directions 0..3 all share family id 1. Directions 4 and 5 get one random id, shared
            // by every node generated in this call.
            final long familyId = mDirection <= 3 ? 1 : Card.randomLongNumber();

            java.lang.String stackName2 = "";
            java.lang.String stackName3 = "";
            mStacksToGen = "";
            java.lang.String name1;

            if (mBasicConfig) {
                setNamesFromEdits(false);
                name1 = "";
            } else {
                // Wizard set names
                name1 = mNameEdits[0].getText().toString();
                stackName2 = mNameEdits[1].getText().toString();
                stackName3 = mNameEdits[2].getText().toString();

                java.lang.String plusRev = " (Rev)";
                // A name still ending in the default suffix follows the first name. For example,
                // with name1 "Words", "Old (Rev)" becomes "Words (Rev)". Names without the suffix
                // count as user-edited and are left alone.
                if (stackName2.endsWith(plusRev)
                        && (mDirection == 4 || mDirection == 5)) {
                    final java.lang.String newName = name1 + plusRev;
                    // The edit is rewritten only when the name actually changes.
                    if (!(newName).equals(stackName2)) {
                        stackName2 = newName;
                        mNameEdits[1].setText(Tools.addIconsCurly(mContext, stackName2, 1));
                    }
                }

                plusRev = " (3rd)";
                if (stackName3.endsWith(plusRev)
                        && (mDirection == 5)) {
                    final java.lang.String newName = name1 + plusRev;
                    if (!(newName).equals(stackName3)) {
                        stackName3 = newName;
                        mNameEdits[2].setText(Tools.addIconsCurly(mContext, stackName3, 1));
                    }
                }
            }

            // Every direction reads name1 from the edit, so in basic config the empty name1 set
            // above is always replaced. Directions 4 and 5 re-read the stack names after the
            // possible rewrite above.
            switch (mDirection) {
                case 0:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f1 + " \u00ab\u00bb " + f2;
                    break;
                case 1:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f1 + " \u00bb " + f2;
                    break;
                case 2:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f1 + " \u00ab " + f2;
                    break;
                case 3:
                    name1 = mNameEdits[0].getText().toString();
                    mStacksToGen = f3 + " \u00bb " + f1;
                    break;
                case 4:
                    name1 = mNameEdits[0].getText().toString();
                    stackName2 = mNameEdits[1].getText().toString();
                    mStacksToGen = f1 + " \u00bb " + f2;
                    mStacksToGen += "\n" + f1 + " \u00ab " + f2;
                    break;
                case 5:
                    name1 = mNameEdits[0].getText().toString();
                    stackName2 = mNameEdits[1].getText().toString();
                    stackName3 = mNameEdits[2].getText().toString();
                    mStacksToGen = f1 + " \u00bb " + f2;
                    mStacksToGen += "\n" + f1 + " \u00ab " + f2;
                    mStacksToGen += "\n" + f3 + " \u00ab " + f1;
                    break;
            }
            // Curly braces are stripped from the shown summary only, not from the stack names.
            mStacksToGen = mStacksToGen.replace("{", "").replace("}", "");

            final java.lang.String[] values = getResources().getStringArray(R.array.auto_awake_values);
            // Clamps to a valid index of the values array. For example, with 5 values, 7 becomes 4
            // and -1 becomes 0.
            mAutoCommit = Math.max(0, Math.min(mAutoCommit, values.length - 1));

            // Imported wizard content is credited to its source
            java.lang.String author;
            if (mWizMod == -2) {
                // Imported wizard content (mode -2) is credited by FileIo.sWizardSource. Any value
                // other than 1 or 2 falls to the last credit.
                if (FileIo.sWizardSource == 1) author = "\u00a9 Wordsource Example";
                else if (FileIo.sWizardSource == 2) author = "\u00a9 Verbix";
                else author = "\u00a9 Example Works";
            } else if (mBasicConfig) author = "";
            else author = Settings.sAuthor.length() > 0 ? Settings.sAuthor : "me";
            java.lang.String source = "";
            // Basic config leaves the source unset.
            if (!mBasicConfig) {
                if (mWizMod == -2) {
                    if (FileIo.sWizardSource == 1) source = "DL";
                    else if (FileIo.sWizardSource == 2) source = "VX";
                    else source = "LW";
                } else source = "SF";
            }

            // The chosen entry must be an integer string, because it is parsed with parseInt
            // below.
            mAcValue = values[mAutoCommit];
            if (!mBasicConfig) {
                mNodes[0] = new CardNode(mDatabase, mTopNode, mParentNode, name1, true, false);
            }
            mNodes[0].setWizardConfig(_StackConfigPage.makeConfig(mCreate[mDirection], mFields,
                    mSort[mDirection], mCreateCmd[mDirection]));
            // Only the first node gets the chosen auto value; the reverse and third stacks are
            // always set to 0.
            mNodes[0].setAuto(java.lang.Integer.parseInt(mAcValue));
            final java.lang.String awakeName = mNodes[0].getFullName();

            final java.lang.String[] resValues = getResources().getStringArray(
                    R.array.image_rescale_values);
            mNodes[0].setImageSize(resValues[6]);
            mNodes[0].setWizMod(mWizMod, true);
            if (mThemeColor != null) mNodes[0].setThemeColor(mThemeColor);
            mNodes[0].setDescription(mDescription);

            if (author.length() > 0) mNodes[0].setAuthor(author);
            if (source.length() > 0) mNodes[0].setSource(source);
            mNodes[0].setLanguage1(l2);
            // The cloze mode (5) uses the native language for both sides.
            mNodes[0].setLanguage2(mWizMod != 5 ? l3 : l2);
            mNodes[0].setLanguage3(l4);
            mNodes[0].setFamilyStackId(familyId);

            if (mDirection == 4
                    || mDirection == 5) {
                // The third-language stack is built before the reverse stack, but each goes to its
                // fixed slot (2 and 1).
                if (mDirection == 5) {
                    final int i = 2;
                    mNodes[i] = new CardNode(mDatabase, mTopNode, mParentNode, stackName3, true, false);
                    mNodes[i].setWizardConfig(_StackConfigPage.makeConfig(mCreate[3], mFields,
                            mSort[3], mCreateCmd[3]));
                    mNodes[i].setAuto(0);

                    mNodes[i].setImageSize(resValues[6]);
                    mNodes[i].setWizMod(mWizMod, true);
                    if (mThemeColor != null) mNodes[i].setThemeColor(mThemeColor);
                    mNodes[i].setDescription(mDescription);

                    if (author.length() > 0) mNodes[i].setAuthor(author);
                    if (source.length() > 0) mNodes[i].setSource(source);
                    mNodes[i].setLanguage1(l2);
                    mNodes[i].setLanguage2(l3);
                    mNodes[i].setLanguage3(l4);
                    mNodes[i].setFamilyStackId(familyId);
                }

                final int i = 1;
                mNodes[i] = new CardNode(mDatabase, mTopNode, mParentNode, stackName2, true, false);
                mNodes[i].setWizardConfig(_StackConfigPage.makeConfig(mCreate[2], mFields,
                        mSort[2], mCreateCmd[2]));
                mNodes[i].setAuto(0);

                mNodes[i].setImageSize(resValues[6]);
                mNodes[i].setWizMod(mWizMod, true);
                if (mThemeColor != null) mNodes[i].setThemeColor(mThemeColor);
                mNodes[i].setDescription(mDescription);

                if (author.length() > 0) mNodes[i].setAuthor(author);
                if (source.length() > 0) mNodes[i].setSource(source);
                mNodes[i].setLanguage1(l2);
                mNodes[i].setLanguage2(l3);
                mNodes[i].setLanguage3(l4);
                // Field names are set on node 0, from row 1, and only when a reverse stack exists.
                mNodes[0].setFieldNames(mCreateCmd[1].split("\t"));
                mNodes[i].setFamilyStackId(familyId);
            }

            setDirectionButton(getDirectionCharSeq());

            // Hands the full name of the first node back through the intent.
            getIntent().putExtra("awakeNodeName", awakeName);
            mStacksView.setVisibility(View.GONE);
            mOkValid = true;
        } else {
            mStacksView.setVisibility(View.VISIBLE);
            mStacksView.setText(R.string.hint_configure_wizard_above);
            mOkValid = false;
        }
    }

    private CharSequence getDirectionCharSeq() {
        // SELECT is shown while no direction is chosen, since a negative index into the items
        // would fail.
        return mDirection >= 0 ? getDirectionItems(false)[mDirection] : SELECT;
    }

}
