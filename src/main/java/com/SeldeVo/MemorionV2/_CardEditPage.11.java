package com.SeldeVo.MemorionV2;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * the activity to edit a single card
 */
public class _CardEditPage extends MemoActivity implements 
  View.OnClickListener, View.OnLongClickListener, View.OnKeyListener,
  Animation.AnimationListener, DialogInterface.OnDismissListener, View.OnTouchListener,
  View.OnFocusChangeListener, RecognitionListener {

  private int mComCode;
  private int mComStage;
  private ImageButton mTitleImage;
  private ImageButton mSearchButton;
  private ImageButton mDoneButton;
  private DialogInterface.OnDismissListener mOnDismissListener;
  final Handler mHandler;

  private final Pattern PATTERN_EMPTY_STYLES;
  private Button mCardSwitchButton;
  private ImageButton mAddCardButton;
  private Button mNextCardButton;
  private int mCardSwitchLeftId = 0, mCardSwitchRightId = 0;
  private int[] mLastCursorPosition;
  private EditText[] mFieldEdits;
  private EditText mEditText;
  private CardNode mNode;
  private int mSelectionStart, mSelectionEnd;
  private boolean mIsLatexInsertText;
  private boolean[] mSurroundingStyles;

  /**
   * add style encloser to a text
   * @param i field#
   * @param aStyle style # in Constants.EDIT_STYLES
   * @param overwriteStyle force set new style
   */
  private void styleText(int i, int aStyle, boolean overwriteStyle) {
    if (i >= 0) {
      mEditText = mFieldEdits[i];
      int baseStyle = getBaseStyle(aStyle);
      // When the base style already surrounds the cursor and overwriteStyle is false, the call
      // toggles the style off instead of nesting a second one.
      if (mSurroundingStyles[baseStyle] && !overwriteStyle) {
        unstyleText(i, baseStyle);

      } else {                // normal style setting
        setEditTextStartEnd();
        mIsLatexInsertText = false;
        // Preset with the style's encloser before any dialog opens, so the dismiss handler picked
        // by mComCode can use it.
        Alerts.sTextResult = Constants.EDIT_STYLES[aStyle];
        if (aStyle == 9 || aStyle == 15) {           // font color
          mComCode = 381;
          Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_font_color), 0,
            MemoColorPicker.CM_FONT, Settings.sSaveNightMode, true, -1, 0,
            Settings.sSaveNightMode ? R.string.to_day_mode : R.string.to_night_mode, R.string.cancel_button);

        } else if (aStyle == 10 || aStyle == 13) {   // font size bigger
          mComCode = 422;
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_set_font_size,
            getResources().getStringArray(R.array.font_size_bigger_entries));

        } else if (aStyle == 11 || aStyle == 14) {   // font size smaller
          mComCode = 423;
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_set_font_size,
            getResources().getStringArray(R.array.font_size_smaller_entries));

        } else if (aStyle == 12) {                   // mark background
          mComCode = 424;
          Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_set_mark_background,
            getResources().getStringArray(R.array.mark_background_entries));

        } else if (aStyle == 16) {                   // mark background by color picker
          // Shares code 424 with the list dialog above, so both mark-background paths end in the
          // same dismiss branch.
          mComCode = 424;
          String[] markColors = getResources().getStringArray(R.array.mark_background_values);
          // The resource values carry no leading '#'. The static array is rebuilt on every call,
          // so it always matches the resource.
          MemoColorPicker.sMarkColors = new int[markColors.length];
          for (int j = 0; j < markColors.length; j++) {
            MemoColorPicker.sMarkColors[j] = Color.parseColor("#" + markColors[j]);
          }
          Alerts.showColorPicker(mContext, mOnDismissListener, getText(R.string.title_set_mark_background), 0,
            MemoColorPicker.CM_MARK, false, true, -1, 0, 0, R.string.cancel_button);

        } else {
          // bold, italic, size, super-/subscript, underline, crossed out, mark
          boolean previewFormat = Settings.sPreviewFormat;
          Object[] spans = null;
          if (previewFormat) {
            Editable selectedText = mEditText.getText();
            switch (aStyle) {
            case 0:
              spans = new Object[] {new StyleSpan(Typeface.BOLD)};
              break;

            case 1:
              spans = new Object[] {new StyleSpan(Typeface.ITALIC)};
              break;

            case 2:
              spans = new Object[] {new RelativeSizeSpan(1.25f)};
              break;

            case 3:
              spans = new Object[] {new RelativeSizeSpan(0.85f)};
              break;

            case 4:
              spans = new Object[] {
                new SuperscriptSpan(), new RelativeSizeSpan(0.89f)
              };
              break;

            case 5:
              spans = new Object[] {
                new SubscriptSpan(), new RelativeSizeSpan(0.89f)
              };
              break;

            case 6:
              spans = new UnderlineSpan[] {
                new UnderlineSpan()
              };
              break;

            case 7:
              spans = new StrikethroughSpan[] {
                new StrikethroughSpan()
              };
              break;

            case 8:
              spans = new Object[] {
                new BackgroundColorSpan(0xfffffe00),
                new ForegroundColorSpan(0xff000001)
              };
              break;

            default:
              break;
            }
            for (Object spObj : spans) {
              try {
                // INCLUSIVE_INCLUSIVE lets text typed at either edge of the selection inherit the
                // style.
                selectedText.setSpan(spObj, mSelectionStart, mSelectionEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
              } catch (Exception e) {
                Tools.handleException(mContext, mHandler, e);
              }
            }

          } else {            // insert style tags into the text
            // Without preview formatting no dialog is shown. The dismiss handler is called
            // directly with code 57, stage 0 and index 0 preset.
            Alerts.sIntResult = 0;
            Alerts.sItems = Constants.EDIT_STYLES;
            mComCode = 57;
            mComStage = 0;
            mEditText = mFieldEdits[i];
            onDismiss(null);
          }
          updateSurroundingStyles();
        }
      }
    } else { // no focused edittext
      Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
    }
  }

  /**
   * remove style encloser from a text
   * @param i field#
   * @param aStyle style # in Constants.EDIT_STYLES
   */
  private void unstyleText(int i, int aStyle) {
    if (i >= 0) {
      mEditText = (EditText) getCurrentFocus();
      Editable editable = mEditText.getText();
      String sText = mEditText.getText().toString();
      int selStart = mEditText.getSelectionStart();
      int selEnd = mEditText.getSelectionEnd();
      boolean atPoint = (selStart == selEnd);
      CharacterStyle[] spans = null;
      if (mSurroundingStyles[aStyle]) { // found style tag
        if (Settings.sPreviewFormat) { // remove format spans
          // Only spans covering the cursor start are looked up. Spans touching just the selection
          // end are left alone.
          spans = editable.getSpans(
            selStart, selStart, CharacterStyle.class);
          for (CharacterStyle span : spans) {
            // Spans still flagged SPAN_INTERMEDIATE are skipped.
            if ((editable.getSpanFlags(span) & Spanned.SPAN_INTERMEDIATE) == 0) {
              if ((span instanceof StyleSpan &&
                   ((((StyleSpan) span).getStyle() == Typeface.BOLD &&
                     aStyle == 0)
                    || (((StyleSpan) span).getStyle() == Typeface.ITALIC &&
                        aStyle == 1))) ||
                  (span instanceof RelativeSizeSpan &&
                   (((((RelativeSizeSpan) span).getSizeChange() > 1.0f &&
                      aStyle == 2)) ||
                    ((((RelativeSizeSpan) span).getSizeChange() == 0.89f) &&
                     (aStyle == 5 ||
                      aStyle == 4)) ||
                    ((((RelativeSizeSpan) span).getSizeChange() < 1.0f) &&
                     aStyle == 3))) ||
                  (span instanceof SuperscriptSpan &&
                   aStyle == 4) ||
                  (span instanceof SubscriptSpan &&
                   aStyle == 5) ||
                  (span instanceof UnderlineSpan &&
                   aStyle == 6) ||
                  (span instanceof StrikethroughSpan &&
                   aStyle == 7) ||
                  (span instanceof BackgroundColorSpan &&
                   (aStyle == 8)) ||
                  (span instanceof ForegroundColorSpan &&
                   ((((ForegroundColorSpan) span).getForegroundColor() != 0xff000001 &&
                     aStyle == 9) ||
                    aStyle == 8))) {
                // With the cursor at a span's end, the span is cut to end before an inserted hair
                // space. Text typed next then falls outside the style, while the text to the left
                // keeps it.
                if (editable.getSpanEnd(span) == selEnd &&
                    editable.getSpanStart(span) < selEnd &&
                    atPoint) { // point at span end: keep left part tagged
                  int newSpanStart = editable.getSpanStart(span);
                  editable.removeSpan(span);
                  editable.insert(selEnd, "\u200a");
                  editable.setSpan(span, newSpanStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  // The inserted character shifts the cursor one place right.
                  ++selStart;
                } else { // remove tag
                  editable.removeSpan(span);
                }
              }
            }
          }

        } else {                // remove style tags from the text
          // Styles 2, 3, 8 and 9 each have a second encloser variant, so both kinds of tag are
          // stripped.
          int[] enclCodes = {
            aStyle
          };
          switch (aStyle) {
          case 2:
            enclCodes = new int[] {
              2, 13
            };
            break;

          case 3:
            enclCodes = new int[] {
              3, 14
            };
            break;

          case 8:
            enclCodes = new int[] {
              8, 16
            };
            break;

          case 9:
            enclCodes = new int[] {
              9, 15
            };
            break;
          }
          Tools.setEditStyleCore();
          for (int j = 0; j < enclCodes.length; j++) {
            // Each encloser holds an opening part [0] and a closing part [1] split on "°°".
            String[] enclosers = Tools.EDIT_STYLES_CORE[enclCodes[j]].split("\u00b0\u00b0");
            // Backs the search up by the closing length, so a cursor inside or at the closing tag
            // still finds it. Example: selEnd 10 with a 4-character closing tag searches from 6.
            int searchStart = Math.max(0, selEnd - enclosers[1].length());
            selEnd = sText.indexOf(enclosers[1], searchStart); // encloser after selection
            // enclEnd is found before the closing tag is cut. The closing tag lies after the
            // cursor, so cutting it does not move this index.
            int enclEnd = sText.lastIndexOf(enclosers[0], selStart); // encloser before selection
            if (selEnd >= 0) { // encloser found
              sText = sText.substring(0, selEnd) + sText.substring(enclosers[1].length() + selEnd);
              if (selStart > selEnd) { // keep selection position
                selStart = selEnd;
              }
            }
            if (enclEnd >= 0) { // encloser found
              // Codes of 9 and up, except 13 to 16, end their opening tag with a quote followed by
              // '>'.
              String encloserSeparator =
                enclCodes[j] >= 9 &&
                enclCodes[j] != 15 &&
                enclCodes[j] != 13 &&
                enclCodes[j] != 14 &&
                enclCodes[j] != 16
                ? "\">"
                : ">";
              selEnd = sText.indexOf(encloserSeparator, enclEnd);
              if (selEnd >= 0) {
                sText = sText.substring(0, enclEnd) + sText.substring(encloserSeparator.length() + selEnd);
                // keep selection position
                if (selStart > encloserSeparator.length() + selEnd) {
                  // Shifts the cursor left by the removed opening tag. Example: tag from 5 with
                  // separator at 20 and length 2 removes 17 characters, so 30 becomes 13. A cursor
                  // inside the tag lands at its start.
                  selStart = Math.max(0, selStart - (encloserSeparator.length() + selEnd - enclEnd));
                } else {
                  selStart = enclEnd;
                }
              }
            }
          }
          mEditText.setText(sText);
        }
        // The text may have shrunk, so the cursor is set only while it still fits.
        if (selStart >= 0 && selStart <= mEditText.getText().length()) {
          mEditText.setSelection(selStart);
        }
        updateSurroundingStyles();
      } else { // style not found
        Alerts.shortToast(mContext, R.string.toast_style_not_set);
      }
    } else { // no focused edittext
      Alerts.shortToast(mContext, R.string.err_place_cursor_in_edit_field);
    }
  }

  private String removeEmptyTags(String text) {
    Matcher matcher = PATTERN_EMPTY_STYLES.matcher(text);
    return matcher.replaceAll("");
  }

  /**
   * Only key-up events act. Ctrl combinations are consumed on key-up whether or not the key is
   * mapped.
   */
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (event.isCtrlPressed()) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        Settings.sLastClickTime = 0;
        switch (keyCode) {
          case KeyEvent.KEYCODE_S:
            if (mDoneButton != null) {
              onLongClick(mDoneButton);
            }
            break;

          case KeyEvent.KEYCODE_R:
            if (mTitleImage != null) {
              onClick(mTitleImage);
            }
            break;

          case KeyEvent.KEYCODE_I:
            onClick(R.id.web_search_button);
            break;

          case KeyEvent.KEYCODE_D:
            onLongClick(mSearchButton);
            break;

          case KeyEvent.KEYCODE_P:
            if (mCardSwitchButton != null && mCardSwitchButton.getVisibility() == View.VISIBLE && mCardSwitchLeftId != 0) {
              // 0 and 100 make the card switch long-click act on its left or right target, each
              // guarded by that side's id being set.
              Tools.sDownPosX = 0;
              onLongClick(mCardSwitchButton);
            }
            break;

          // Ctrl+N tries each of the three forward buttons, and every visible one fires.
          case KeyEvent.KEYCODE_N:
            if (mNextCardButton != null && mNextCardButton.getVisibility() == View.VISIBLE) {
              onLongClick(mNextCardButton);
            }
            if (mAddCardButton != null && mAddCardButton.getVisibility() == View.VISIBLE) {
              onLongClick(mAddCardButton);
            }
            if (mCardSwitchButton != null && mCardSwitchButton.getVisibility() == View.VISIBLE && mCardSwitchRightId != 0) {
              Tools.sDownPosX = 100;
              onLongClick(mCardSwitchButton);
            }
            break;
        }
        return true;
      }
    } else if (event.isShiftPressed()) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        Settings.sLastClickTime = 0;
        if (keyCode == KeyEvent.KEYCODE_TAB) {
          int j = getFocusedIdx();
          // The first field has no previous field, so Shift+Tab there only consumes the key.
          if (j > 0) {
            mLastCursorPosition[j] = mFieldEdits[j].getSelectionStart();
            mFieldEdits[j - 1].requestFocus();
            // Restores the left field's cursor, clamped to its current length, after focus moves
            // away.
            mFieldEdits[j].setSelection(Math.min(mLastCursorPosition[j], mFieldEdits[j].getText().length()));
          }
          return true;
        }
      }
    } else {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        Settings.sLastClickTime = 0;
        if (keyCode == KeyEvent.KEYCODE_TAB) {
          int j = getFocusedIdx();
          // Tab stops at the last shown field, and on that field the key is consumed without
          // moving.
          if (j >= 0 && j < mNode.getFieldsToShow() - 1) { // next field
            mLastCursorPosition[j] = mFieldEdits[j].getSelectionStart();
            mFieldEdits[j + 1].requestFocus();
            mFieldEdits[j].setSelection(Math.min(mLastCursorPosition[j], mFieldEdits[j].getText().length()));
          } else if (j == -1) { // no focused editfield:
            mFieldEdits[0].requestFocus();
          }
          return true;
        }
      }
    }
    return false;
  }
}
