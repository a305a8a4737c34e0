package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Configuration page for cards & stacks
 */

public class _StackConfigPage
        extends MemoActivity
        implements View.OnClickListener,
        View.OnLongClickListener,
        DialogInterface.OnDismissListener,
        View.OnTouchListener
{
    //Private attributes for mNodes
    private boolean mIsWizOn;             //Wizard status for mNodes : On (true) or Off (false)
    private int mWizMod;                  //Wizard mode for mNodes, see getWizMod()
    private String mMappingName; //Set inside wizMapping()

    private int mSelectionMode;
    private int mDirection;              //Index into the mapping names of the current wizard mode
    private int mCreationDate;
    private String[] mLanguages;   //Languages L1, L2, L3
    private String mSource;
    private String mAuthor;
    private CardNode[] mNodes;        //List of nodes that get configured

    private int mLastUpDownloadDate;

    private boolean mEditName;
    private int nNodesToConfig;

    // Properties of Nodes: Private attributes & Wiz-Informations

    private int[] mWizTextImageId;      // image id shown left of the text
    private int[] mGroupMode;           // group mode: from 2 on, info2 and info3 are hidden
    private ViewGroup[] mWizGroup;      // group containing the entire line, including text + separator
    private TextView[] mWizText;       // text
    private TextView[] mWizInfo;       // info
    private TextView[] mWizInfo2;       // info2
    private TextView[] mWizInfo3;       // info3
    private boolean[] mIsWizardTarget;// if true the property has a non-empty wizard

    //Preview / editing
    private WebView[] mPreviews;                   //A list of three preview items

    private ViewGroup mCreationGroup;
    private ViewGroup mPreviewGroup;

    private boolean mShowFeatures;

    final Handler mHandler;

    /**
     * Sets mMappingName and mDirection from the wizard mode and copies the name to the nodes. Does
     * nothing when the wizard is off or mWizMod is negative.
     */
    private void wizMapping()
    {
        //Calculates wizard mode & name
        if(mIsWizOn && mWizMod >=0)
        {
            String[] mappings = null;

            //Fills mappings to display as combo box
            switch(mWizMod)
            {
                case 0:
                    mappings = new String[]{"Undefined", "Basic 1»2", "Basic 2»1", "Basic 3»1"};
                    break;
                case 1:
                    mappings = new String[]{"Undefined", "Extended 1,3»2",  "Extended 2,3»1",  "Extended 3,2»1",
                    };
                    break;
                case 2:
                    mappings = new String[]{"Undefined", "Basic 1»2", "Basic 2»1", "Basic 1»2"};
                    break;
                case 3:
                    mappings = new String[]{"Undefined", "Language 1»3+2", "Language 3+2»1", "Language 1»3+2"};
                    break;
                case 4:
                    mappings = new String[]{"Undefined", "Language 1»2,3", "Language 2»1,3", "Language 3»1,2"};
                    break;
                case 5:
                    mappings = new String[]{"Undefined", "Basic 1»2"};
                    break;
                case 6:
                    mappings = new String[]{"Undefined", "Verb 1»7+2", "Verb 7+2»1", "Verb Table", "Verb 4»1,2", "Verb 1,2»4"};
                    break;
            }

            //Sets mapping name
            if(mDirection<0)
                mDirection=1;
            // Negative directions were reset to 1 just above. This clamps to the last entry of the
            // list, so a direction of 3 in mode 5 (two entries) becomes 1, "Basic 1»2". Index 0,
            // "Undefined", is kept only when mDirection is already 0.
            mDirection = Math.min(mDirection, (mappings.length-1));
            try {
                mMappingName = mappings[mDirection];
            }
            catch(Exception ex)
            {
                Tools.logProg("mDirection: " + mDirection);
                if(mappings!=null)
                {
                    Tools.logProg("mappings: " + Tools.concatStrings(mappings, ";"));
                    // Every mapping list has at least two entries, so index 1 always exists as the
                    // fallback.
                    mDirection = 1;
                    mMappingName = mappings[mDirection];
                }
                Tools.handleException(mContext, mHandler, ex);
            }

            // All configured nodes get the same mapping name. Only the first nNodesToConfig
            // entries of mNodes are touched.
            for(int i=0; i<nNodesToConfig; i++)
                mNodes[i].setMappingName(mMappingName);
        }
    }
    
    /**
     * Computes visibility for the 39 property rows (indices 0 to 38). All per-row arrays must hold
     * at least 39 entries. The previews are created on first use, and updateDisplay() runs last.
     */
    private void setGroupVisibility()
    {
        int[] wizVisib;

        //Calculates wizard display values
        wizVisib = new int[39];
        // Every row starts hidden, so an index not assigned below (such as 0) stays GONE.
        for(int i=0; i<39; i++)
            wizVisib[i] = View.GONE;

        // Mode -3 is kept as it is. Any other mode is recomputed from the mapping name.
        if(mWizMod != -3)
            mWizMod=getWizMod(mMappingName, mWizMod);

        final boolean isBasicMode = mSelectionMode==0;
        wizVisib[1] = ((!(mNodes[0] instanceof CardTopNode)) && isBasicMode) ?  View.VISIBLE : View.GONE;
            wizVisib[3] = (mIsWizOn && isBasicMode) ? View.VISIBLE : View.GONE;
            wizVisib[3] = ((!(mNodes[0] instanceof CardTopNode)) && isBasicMode) ?  View.VISIBLE : View.GONE;
            wizVisib[4] = mIsWizOn ? View.VISIBLE : View.GONE;

        // The features row shows for a single non-top node without a wizard mode, or always when
        // mShowFeatures is set.
        wizVisib[5] = ( (!(mNodes[0] instanceof CardTopNode) && (nNodesToConfig==1) && mWizMod<0) || mShowFeatures) ?  View.VISIBLE : View.GONE;
            wizVisib[8] = View.VISIBLE;
            wizVisib[6] = (mNodes[0] instanceof CardTopNode && (mNodes[0].getLanguage1().equals("") && mNodes[0].getLanguage2().equals("")) ) ? View.GONE : View.VISIBLE;
            mNodes[0].canHavePremadeMP3Voice();
            wizVisib[7] = View.GONE;

        wizVisib[14] = (mNodes[0].getParent()!=null && mEditName) ?  View.VISIBLE : View.GONE;
        wizVisib[2] = ((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);
        wizVisib[9] = wizVisib[6];
        wizVisib[10] = View.VISIBLE;
        wizVisib[31] = ((!(mNodes[0] instanceof CardTopNode)) && isBasicMode) ?  View.VISIBLE : View.GONE;
        wizVisib[11] = (mNodes[0].getParent()!=null) ? View.VISIBLE : View.GONE;
        wizVisib[12] = View.VISIBLE;
        wizVisib[15] = ((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);
        wizVisib[16] = View.VISIBLE;
        wizVisib[17] = View.VISIBLE;
        wizVisib[18] = View.VISIBLE;
        wizVisib[19] = View.VISIBLE;
        wizVisib[20] = (mNodes[0] instanceof CardTopNode && mNodes[0].getMappingName().equals("Basic 1»2")) ? View.GONE : View.VISIBLE;
        wizVisib[13] = (mNodes[0] instanceof CardTopNode && mNodes[0].getPrefix().equals("/&/")) ? View.GONE : View.VISIBLE;
        wizVisib[21] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[22] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[23] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[24] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        // Needs L1 or L2 to be non-empty. mLanguages must hold three non-null entries, since index
        // 2 is read further down.
        wizVisib[38] = (!(mNodes[0] instanceof CardTopNode) && (!mLanguages[0].isEmpty() || !mLanguages[1].isEmpty())) ? View.VISIBLE : View.GONE;
        wizVisib[37] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[25] = View.VISIBLE;
        wizVisib[26] = View.VISIBLE;
        wizVisib[27] = View.VISIBLE;
        wizVisib[28] = View.VISIBLE;
        wizVisib[29] = (mNodes[0] instanceof CardTopNode && mNodes[0].getLearningLevel() == 0) ? View.GONE : View.VISIBLE;
        wizVisib[30] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;
        wizVisib[36] = (mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE;

        //Hide groups with no information
        wizVisib[32] = (mSource.equals("")) ? View.GONE : View.VISIBLE;
        wizVisib[33] = (mAuthor.equals("")) ? View.GONE : View.VISIBLE;
        wizVisib[34] = (mCreationDate <= 0) ? View.GONE : View.VISIBLE;
        // Dates from -2 to 0 hide the row, but -3 and below show it, as do positive dates. For
        // example -1 hides it and -3 shows it.
        wizVisib[35] = (mLastUpDownloadDate <= 0 && mLastUpDownloadDate>-3) ? View.GONE : View.VISIBLE;

        // The creation group is hidden only when source, author and date are all empty. Nothing
        // here shows it again.
        if(mSource.equals("") && mAuthor.equals("") && mCreationDate <= 0)
            mCreationGroup.setVisibility(View.GONE);
        
        //----- Hide or Show groups ------

        findViewById(R.id.audio_group).setVisibility((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);
        findViewById(R.id.content_group).setVisibility(View.VISIBLE);
        findViewById(R.id.functions_group).setVisibility((mNodes[0] instanceof CardTopNode) ? View.GONE : View.VISIBLE);

        // INVISIBLE keeps the button layout in place, unlike GONE.
        if(mNodes[0] instanceof CardTopNode) {
            //Hide the 4 copy/paste buttons, but reserve space for them
            findViewById(R.id.copy_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.paste_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.swap_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.inherit_button).setVisibility(View.INVISIBLE);
        }

        //----- Wizard Display Mode ------

        //Wiz-Images: choose image ids
        int color_on = mIsWizOn ? R.drawable.ic_wizard_passive: 0;
        int color_od_wizstate_all = mIsWizOn ? R.drawable.ic_wizard_active: 0;

        // Wizard targets get the passive image, or 0 (no image) when the wizard is off. Rows 1, 3,
        // 4 and 6 are then overridden. Row 1 shows a check box reflecting the wizard state.
        for(int i=0; i<39; i++)
            if(mIsWizardTarget[i])
                mWizTextImageId[i] = color_on;

        mWizTextImageId[1] = mIsWizOn ? R.drawable.btn_check_on : R.drawable.btn_check_off;
        mWizTextImageId[3] = color_od_wizstate_all;
        mWizTextImageId[4] = color_od_wizstate_all;
        mWizTextImageId[6] = color_od_wizstate_all;

        //----- Wizard display Mode ------
        for(int i=0; i<39; i++)
        {
            //Setting GONE mode
            if(mWizGroup[i].getVisibility() != wizVisib[i])
                mWizGroup[i].setVisibility(wizVisib[i]);

            // Group mode 2 and up hides info2 and info3. This is checked only for rows that ended
            // up visible.
            if(mWizGroup[i].getVisibility() == View.VISIBLE && mGroupMode[i] >= 2)
            {
                mWizInfo2[i].setVisibility(View.GONE);
                mWizInfo3[i].setVisibility(View.GONE);
            }

            //Set the image if the property has a wizard target
            if(mIsWizardTarget[i])
            {
                mWizText[i].setCompoundDrawablesWithIntrinsicBounds(mWizTextImageId[i], 0, 0, 0);
            }
        }

        // Row 20 gets the active wizard image whether or not it is a wizard target. It is set
        // after the loop so the loop's passive image does not replace it.
        if (wizVisib[20] == View.VISIBLE)
        {
            mWizTextImageId[20] = color_od_wizstate_all;
            mWizText[20].setCompoundDrawablesWithIntrinsicBounds(color_od_wizstate_all, 0, 0, 0);
        }

        // This runs after the row loop, so it re-shows info2 of row 13 even when its group mode of
        // 2 or more hid it there.
        if(wizVisib[13] == View.VISIBLE)
        {

            mWizInfo2[13].setVisibility(View.VISIBLE);
        }

        if(wizVisib[6]==View.VISIBLE)
        {
            mWizInfo2[6].setVisibility(View.VISIBLE);
            if (mNodes[0].canHavePremadeMP3Voice()) {
                mWizInfo2[7].setVisibility(View.VISIBLE);
                //Enable each premade voice option only where a voice exists for that language
                mWizInfo[7].setEnabled(Tools.isMP3VoiceAvailable(getResources(), mLanguages[0]));
                    mWizInfo2[7].setEnabled(Tools.isMP3VoiceAvailable(getResources(), mLanguages[1]));
                    mWizInfo3[7].setEnabled(Tools.isMP3VoiceAvailable(getResources(), mLanguages[2]));
            }
        }

        //Creates the preview views on first use
        if(mPreviewGroup==null)
        {
            // A ViewStub is replaced by its layout when inflated, so it is inflated only while
            // mPreviewGroup is null. The stub chosen depends on orientation.
            if(Tools.sIsPortrait)
                mPreviewGroup = (ViewGroup)(((ViewStub)findViewById(R.id.preview_stub)).inflate());
            else
                mPreviewGroup = (ViewGroup)(((ViewStub)findViewById(R.id.preview_stub_side)).inflate());
            mPreviews[0]=mPreviewGroup.findViewById(R.id.preview_front);
            mPreviews[1]=mPreviewGroup.findViewById(R.id.preview_back);
            mPreviews[2]=mPreviewGroup.findViewById(R.id.cardedit);

            mPreviews[0].setOnTouchListener(this);
            mPreviews[1].setOnTouchListener(this);
            mPreviews[2].setOnTouchListener(this);

            mPreviews[0].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mPreviews[1].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mPreviews[2].setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // Front and back previews are transparent, and the edit view is opaque black.
            mPreviews[0].setBackgroundColor(0);
            mPreviews[1].setBackgroundColor(0);
            mPreviews[2].setBackgroundColor(0xff000000);

            // Lets the previews load local files.
            mPreviews[0].getSettings().setAllowFileAccess(true);
            mPreviews[1].getSettings().setAllowFileAccess(true);
            mPreviews[2].getSettings().setAllowFileAccess(true);
        }
        mPreviewGroup.setVisibility(View.VISIBLE);

        //Updates wysiwyg & layout

        updateDisplay();

    }

    /**
     * id is a resource entry name. A null or unknown name returns silently. The work is posted 100
     * ms later so the layout has positions to measure.
     */
    public void highLightView(String id)
    //Reveals and highlights the view with the given resource id name
    {
        if(id==null)
            return;
        // getIdentifier returns 0 when no id of that name exists.
        int viewRef = getResources().getIdentifier(id, "id", getPackageName());
        if (viewRef == 0)
            return;

        mHandler.postDelayed(
                () ->
                {
                    LinearLayout ll = findViewById(viewRef);
                    if (ll != null && ll instanceof LinearLayout)
                    {
                        //Discover the text view to tag
                        final View view;
                        view = ll.findViewById(R.id.text);
                        View view_another = view;
                        if (view_another == null)
                            //No view with id "text": take the first TextView child
                            for(int i=0; i<ll.getChildCount(); i++)
                                if(ll.getChildAt(i) instanceof TextView)
                                {
                                    view_another= ll.getChildAt(i);
                                    break;
                                }
                        if(view_another != null && view_another instanceof TextView) {

                            final View view_final = view_another;
                            // Window coordinates: the difference is the row's offset from the top
                            // of the scroll view. With the row at y=900, the scroll view at y=100
                            // and a height of 600, 800 > 600, so it scrolls to 1400.
                            int[] pom = {0, 0};
                            view_another.getLocationInWindow(pom);
                            ScrollView sv = findViewById(R.id.scroll_group);
                            int[] pom1 = {0, 0};
                            sv.getLocationInWindow(pom1);
                            if (pom[1] - pom1[1] > sv.getHeight())
                                sv.scrollTo(0, (pom[1] - pom1[1]) + sv.getHeight());

                            //Blinks the highlight image
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) view_final).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_further_right, 0, 0, 0);        //Highlight option
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((TextView) view_final).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_button_empty, 0, 0, 0);
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((TextView) view_final).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_further_right, 0, 0, 0);
                                                }
                                            }, 600);
                                        }
                                    }, 600);

                                }
                            }, 600);

                        }
                        // A hidden row is forced visible, and the user is warned it is shown for
                        // demonstration only.
                        if (ll.getVisibility() != View.VISIBLE) {
                            ll.setVisibility(View.VISIBLE);
                            Alerts.oneButton(mContext, R.string.warn_property_is_only_shown_for_demo_dont_use);
                        }
                    }
                },
                100);
        return;
    }

}
