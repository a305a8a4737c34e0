/*
 * Edits a text block passed in the "editText" extra and hands the result back through the same
 * extra. The text is a theme's CSS when "themeName" is given, or a document-type mapping when only
 * "mappingName" is. Each dialog action sets mComCode before opening an Alerts dialog. onDismiss
 * reads it together with Alerts.sButtonResult, sIntResult and sTextResult to decide what to do.
 * mOldTheme keeps the starting text so that back navigation can tell whether anything changed.
 */
package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * for editing the following:
 * - the theme css (theme name passed)
 * - the document type mapping (mapping name passed instead)
 */

public class PEditThemePage extends MemoActivity
        implements View.OnClickListener, DialogInterface.OnDismissListener {

    private static String TAG = "EditThemePage";
    private TextView mTitleView;
    private EditText mEditText;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private CardDatabase mDatabase;
    /**
     * mOldTheme is the baseline text that back navigation compares against and the revert option
     * restores.
     */
    private String mThemeName, mMappingName, mOldTheme;
    private int mComCode, mTitle, mButtonText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_theme_page);
        mContext = this;
        mOnDismissListener = this;
        mDatabase = _ItemListPage.sDatabase;
        mTitleView = (TextView) findViewById(R.id.title);

        mEditText = (EditText) findViewById(R.id.search_text);
        Tools.setEditTextBg(mEditText);
        Intent intent = getIntent();
        mThemeName = intent.getStringExtra("themeName");
        mMappingName = intent.getStringExtra("mappingName");
        String editText = intent.getStringExtra("editText");
        mOldTheme = editText;

        if (mButtonText != 0)
            ((Button) findViewById(R.id.insert_button)).setText(mButtonText);

        if (mThemeName != null)
            mTitleView.setText(getString(R.string.edit_theme_page) + ": " + mThemeName);
        else
            mTitleView.setText(getString(R.string.edit_mapping_page) + ": " + mMappingName);

        // After recreation the saved text replaces the intent's, so both the edits and the
        // baseline survive it.
        if (savedInstanceState != null) {
            mOldTheme = savedInstanceState.getString("oldTheme");
            editText = savedInstanceState.getString("editText");
        }
        mEditText.setText(editText);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate.
        outState.putString("oldTheme", mOldTheme);
        outState.putString("editText", mEditText.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        // Mapping edits and unchanged text close as cancelled without asking; otherwise a
        // save/discard/cancel prompt opens, handled in onDismiss under code 141.
        if (mEditText.getText().toString().equals(mOldTheme) || mMappingName != null) {
            setResult(RESULT_CANCELED, intent);
            super.onBackPressed();
        } else {
            mComCode = 141;

            Alerts.threeButtons(mContext, mOnDismissListener, R.string.question_save_changes, R.string.ok_button,
                    R.string.discard_button, R.string.cancel_button);
        }
    }

    @Override
    public void onClick(View v) {
        getIntent();
        final int id = v.getId();
        if (id == R.id.title_image) {
            // The title image acts as a done button through the same back logic.
            onBackPressed(); // Done
        }
    }

    // options menu

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_theme_page_omenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_omenu:
                // The list offers the bare mapping placeholders followed by "Front Side" and "Back
                // Side", handled in onDismiss under code 122.
                mComCode = 122;
                Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_select_goto_style,
                        Tools.appendStrings(Constants.MAPPING_PLACEHOLDERS_BARE, new String[] {
                                "Front Side", "Back Side"}));
                return true;

            case R.id.revert_omenu:
                // Restores the baseline from the intent or the saved state.
                mEditText.setText(mOldTheme);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Tools.logProg(TAG + ".onActivityResult, rc: " + requestCode + "/" + resultCode);

        // Only request code 207 is passed to the base class.
        if (requestCode == 207) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        Intent intent = getIntent();
        switch (mComCode) {

            // On confirm, returns the current text and the theme name with RESULT_OK, otherwise
            // cancels; either way the activity closes.
            case 78:
                intent.putExtra("themeName", mThemeName);
                if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
                    intent.putExtra("editText", mEditText.getText().toString());
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED, intent);
                }
                super.onBackPressed();
                break;

            case 122: // Goto
                if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
                    String text = mEditText.getText().toString();
                    int offs;
                    // A placeholder choice jumps to its lowercase text; "Front Side" goes to the
                    // second section marker and "Back Side" to the third, e.g. with five
                    // placeholders index 5 picks the second marker and index 6 the third.
                    if (Alerts.sIntResult < Constants.MAPPING_PLACEHOLDERS_BARE.length)
                        offs = text.indexOf(Alerts.sTextResult.toLowerCase());
                    else {
                        offs = text.indexOf("<!-- section -->\n");
                        offs = text.indexOf("<!-- section -->\n", offs + 1);
                        if (Alerts.sIntResult > Constants.MAPPING_PLACEHOLDERS_BARE.length) {
                            offs = text.indexOf("<!-- section -->\n", 1 + offs);
                        }
                    }
                    // A match at position 0 or no match leaves the cursor where it was.
                    if (offs > 0)
                       mEditText.setSelection(offs);
                }
                break;

            case 141:
                // Positive saves and closes with RESULT_OK, neutral closes without saving, and any
                // other answer keeps the page open.
                if (Alerts.sButtonResult == DialogInterface.BUTTON_POSITIVE) {
                    intent.putExtra("editText", mEditText.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (Alerts.isNeutral()) {
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Returning false leaves touch events unconsumed.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return false;
    }
}
