/*
 * Shows a full-screen list of strings passed in the "selections" intent extra and reports the
 * choice through static Alerts fields; no activity result is set. An optional "tourSelection"
 * index gets an arrow icon in front of its text. Tapping an item stores its position, the positive
 * button and the matching Alerts.sItems text, then finishes. The back key and the title image
 * store an empty text, the negative button and -1 instead.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class _SelectionPage extends MemoListActivity implements View.OnClickListener, android.content.DialogInterface.OnDismissListener {
    private static String TAG = "_SelectionPage";
    private ArrayAdapter<CharSequence> mAdapter = null;
    private ListView mListView;
    private TextView mTitleView;
    private ImageButton mTitleImage;
    private ViewGroup mTitlebar;
    private int mTitleId;
    private int mHelpId;
    private int mIconId;
    private int mTourSelection;
    private String[] mSelections;

    /**
     * Attach to view, process configuration and set up listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.configOrientationChange(this);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selection_page);
        mContext = this;

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setItemsCanFocus(true);

        final Intent intent = getIntent();
        int smax = 0;
        mSelections = intent.getStringArrayExtra("selections");
        if (mSelections != null) smax = mSelections.length;
        // Copied into a CharSequence array so that one entry can be replaced by a spannable; a
        // missing extra gives an empty list because smax stays 0.
        CharSequence[] selections = new CharSequence[smax];
        for (int i=0; i<smax; i++) selections[i] = mSelections[i];
        mTitleId = intent.getIntExtra("titleId", 0);
        mHelpId = intent.getIntExtra("helpId", 0);
        mTourSelection = intent.getIntExtra("tourSelection", -1);
        // The default of -1 and any index at or past the end skip the marker, so a bad index never
        // reaches the array.
        if (mTourSelection >= 0 && mTourSelection < smax) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(mSelections[mTourSelection]); // SpannableStringBuilder needed to modify below
            // Two spaces are inserted and the image span covers only the first, leaving one space
            // between icon and text; "Start" shows as the icon, a space, then "Start".
            ssb.insert(0, "  ");
            ssb.setSpan(new ImageSpan(mContext, R.drawable.ic_further_right), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            selections[mTourSelection] = ssb;
        } // if

        LinearLayout page = (LinearLayout) findViewById(R.id.page);
        page.setBackgroundColor(Tools.sPageColors[0]);

        ViewStub titlebarStub = (ViewStub) findViewById(R.id.titlebar_stub);
        mTitlebar = (ViewGroup) titlebarStub.inflate();
        mTitlebar.setBackgroundColor(Tools.sBarColorBg);
        mTitleImage = (ImageButton) mTitlebar.findViewById(R.id.title_image);
        mTitleView = (TextView) mTitlebar.findViewById(R.id.title_view);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Tools.isLargeScreenWidth(this) ? 22 : 18);
        mTitleView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        mTitleImage.setOnClickListener(this);

        // The adapter gets the possibly modified copy, not mSelections, which is why the icon
        // appears in the list.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, selections);
        setListAdapter(mAdapter);
        // A zero title id leaves the layout's own title text in place.
        if (mTitleId != 0) mTitleView.setText(mTitleId);

    } // onCreate

    /**
     * Pause state.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Leaving without a selection counts as cancel.
     */
    @Override
    public void onBackPressed() {
        // Same cancel values as the title image in onClick, written before closing so earlier
        // selection values do not remain in the shared fields.
        Alerts.sTextResult = "";
        Alerts.sButtonResult = DialogInterface.BUTTON_NEGATIVE;
        Alerts.sIntResult = -1;
        super.onBackPressed();
    }

    public void onClick(View view) {
        getIntent();
        final int id = view.getId();

        switch (id) {
        case R.id.title_image:
            Alerts.sTextResult = "";
            Alerts.sButtonResult = DialogInterface.BUTTON_NEGATIVE;
            Alerts.sIntResult = -1;
            finish();
            break;

        case R.id.help_button:
            // Zero means no "helpId" extra was given, so the tap is ignored.
            if (mHelpId != 0) Alerts.showHelpText(mContext, mHelpId);
            break;

        } // switch
    } // onClick

    public void onDismiss(DialogInterface aDialog) {}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The text comes from Alerts.sItems, not from the intent's array, so that array needs an
        // entry at every list position or this line throws.
        Alerts.sTextResult = Alerts.sItems[position];
        Alerts.sButtonResult = DialogInterface.BUTTON_POSITIVE;
        Alerts.sIntResult = position;
        finish();
    } // onListItemClick


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Tools.logProg(TAG + ".onActivityResult, rc: "+ requestCode + "/" + resultCode);
        switch (requestCode) {
        // Only request code 207 reaches the base class; any other result is dropped after logging.
        case 207:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    } // onActivityResult

}
