package com.SeldeVo.MemorionV2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class Alerts implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener, AbsListView.OnScrollListener,
        View.OnLongClickListener {
  /**
   * Dialog results live in static fields shared by every dialog in this class. A dismiss listener
   * must read them before the next dialog from here resets them.
   */
  public static int sButtonResult, sIntResult;
  public static String sTextResult;
  public static boolean[] sCheckedResults;
  public static Context sContext;
  public static int sHelpId;
  public static Alerts mAlerts = new Alerts();
  /**
   * A Handler with no arguments binds to the looper of the thread that loads the class. The
   * delayed layout fixes therefore expect the main thread.
   */
  static final Handler mHandler = new Handler();
  public static boolean sEnforcePosButtonOnRight = false;
  private static int mComCode;
  private static TextView mTitleLabel, mTitleView;
  private static int mHelpTextsId;
  private static ArrayList<Boolean> mMarks = null;
  private static ArrayList<Integer> mBgs;


  public static void reuseCardsConfigDialog(final Context context, DialogInterface.OnDismissListener nextAction, int moText,
                                            final int moTextCM, final int moProgress, final int moFamily, final int moConfig, final int moTM,
                                            final boolean setPrefs) {
    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(context);
    // -4 means no button was pressed. It cannot clash with BUTTON_POSITIVE (-1), BUTTON_NEGATIVE
    // (-2) or BUTTON_NEUTRAL (-3), so a dismissal without a button keeps -4.
    sButtonResult = -4;
    sTextResult = "";
    sIntResult = -1;
    @SuppressLint("InflateParams") View v = ((Activity) context).getLayoutInflater().
            inflate(R.layout.reuse_cards_config_dialog, (ViewGroup) ((Activity) context).findViewById(R.id.root_dialog));

    mTitleView = v.findViewById(R.id.title);

    // Edits are applied live as the radios change. setPrefs selects the persisted settings;
    // otherwise the FileIo merge-option fields are used. The incoming values are written first so
    // both targets start from the same state.
    if (setPrefs) {
      Settings.setMoText(moText);
      Settings.setMoTextCM(moTextCM);
      Settings.setMoProgress(moProgress);
      Settings.setMoFamily(moFamily);
      Settings.setMoConfig(moConfig);
      Settings.setMoTM(moTM);
    } else {
      FileIo.sMergeOptionsText = moText;
      FileIo.sMergeOptionsTextCM = moTextCM;
      FileIo.sMergeOptionsProgress = moProgress;
      FileIo.sMergeOptionsFamily = moFamily;
      FileIo.sMergeOptionsConfig = moConfig;
      FileIo.sMergeOptionsTM = moTM;
    }

    v.findViewById(R.id.help_button).setOnClickListener(view -> showHelpText(context, R.string.reuse_help));

    RadioGroup textGroup = v.findViewById(R.id.merge_text_radio_group);
    final ViewGroup mergeTextCmGroup = v.findViewById(R.id.merge_text_cm_group);
    final Button mergeTextCmButton = mergeTextCmGroup.findViewById(R.id.merge_text_cm_button);
    RadioGroup progressGroup = v.findViewById(R.id.merge_progress_radio_group);
    RadioGroup familyGroup = v.findViewById(R.id.update_family_radio_group);
    RadioGroup configGroup = v.findViewById(R.id.update_config_radio_group);
    RadioGroup groupTM = v.findViewById(R.id.update_tm_radio_group);
    if (setPrefs) {
      v.findViewById(R.id.update_tm_label).setVisibility(View.GONE);
      groupTM.setVisibility(View.GONE);
    }

    // Stored values are positions in these arrays, since the initial check uses each value as an
    // index. Valid ranges are 0..2, except config, which is 0..1.
    final int[] radiosText = {R.id.text1, R.id.text2, R.id.text3};
    final int[] radiosProgress = {R.id.progress1, R.id.progress2, R.id.progress3};
    final int[] radiosFamily = {R.id.family1, R.id.family2, R.id.family3};
    final int[] radiosConfig = {R.id.config1, R.id.config2};
    final int[] radiosTM = {R.id.tm1, R.id.tm2, R.id.tm3};

    textGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        int val = Tools.findInInts(radiosText, checkedId);
        if (setPrefs)
          Settings.setMoText(val);
        else
          FileIo.sMergeOptionsText = val;
        // The change-marks button only applies to text option 2.
        mergeTextCmGroup.setVisibility(val == 2 ? View.VISIBLE : View.GONE);
      }
    });

    mergeTextCmButton.setOnClickListener(view -> Alerts.selectSingleItemDialog(context,
            new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                if (Alerts.isPositive()) {
                  // sIntResult is an index into mo_text_cm_entries and is set by the single-item
                  // dialog just closed.
                  mergeTextCmButton.setText(context.getResources().getStringArray(R.array.mo_text_cm_entries)[sIntResult]);
                  if (setPrefs)
                    Settings.setMoTextCM(sIntResult);
                  else
                    FileIo.sMergeOptionsTextCM = sIntResult;
                }
              }
            }, R.string.gen_change_marks_text, context.getResources().getStringArray(R.array.mo_text_cm_entries),
            setPrefs ? Settings.getMoTextCM(context) : FileIo.sMergeOptionsTextCM));

    progressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoProgress(Tools.findInInts(radiosProgress, checkedId));
        else
          FileIo.sMergeOptionsProgress = Tools.findInInts(radiosProgress, checkedId);
      }
    });

    familyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoFamily(Tools.findInInts(radiosFamily, checkedId));
        else
          FileIo.sMergeOptionsFamily = Tools.findInInts(radiosFamily, checkedId);
      }
    });

    configGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoConfig(Tools.findInInts(radiosConfig, checkedId));
        else
          FileIo.sMergeOptionsConfig = Tools.findInInts(radiosConfig, checkedId);
      }
    });

    groupTM.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (setPrefs)
          Settings.setMoTM(Tools.findInInts(radiosTM, checkedId));
        else
          FileIo.sMergeOptionsTM = Tools.findInInts(radiosTM, checkedId);
      }
    });

    ((RadioButton) v.findViewById(radiosText[moText])).setChecked(true);
    mergeTextCmButton.setText(context.getResources().getStringArray(R.array.mo_text_cm_entries)[moTextCM]);
    // Visibility is also set directly here, because the listener only runs when the checked radio
    // changes.
    mergeTextCmGroup.setVisibility(moText == 2 ? View.VISIBLE : View.GONE);
    ((RadioButton) v.findViewById(radiosProgress[moProgress])).setChecked(true);
    ((RadioButton) v.findViewById(radiosFamily[moFamily])).setChecked(true);
    ((RadioButton) v.findViewById(radiosConfig[moConfig])).setChecked(true);
    ((RadioButton) v.findViewById(radiosTM[moTM])).setChecked(true);

    int positive = 0;
    int neutral = 0;
    int negative = 0;
    int numButtons = 0;
    positive = setPrefs ? R.string.ok_button : R.string.continue_button;
    // Defaults are only offered in settings mode; merge mode has no neutral button.
    neutral = setPrefs ? R.string.default_button : 0;
    negative = R.string.cancel_button;

    if (positive != 0) {
      numButtons++;
      alertDialogBuilder1.setPositiveButton(positive, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_POSITIVE;
          dialog.dismiss();
        }
      });
    }

    if (neutral != 0) {
      numButtons++;
      alertDialogBuilder1.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEUTRAL;
          if (setPrefs) {
            // Default values are text 1, change marks 4, progress 0, family 0, config 0 and TM 2.
            Settings.setMoText(Integer.parseInt("1"));
            Settings.setMoTextCM(Integer.parseInt("4"));
            Settings.setMoProgress(Integer.parseInt("0"));
            Settings.setMoFamily(Integer.parseInt("0"));
            Settings.setMoConfig(Integer.parseInt("0"));
            Settings.setMoTM(Integer.parseInt("2"));
          }
          dialog.dismiss();
        }
      });
    }

    if (negative != 0) {
      numButtons++;
      alertDialogBuilder1.setNegativeButton(negative, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEGATIVE;
          // Cancel writes back the values passed in, undoing every live edit made while the dialog
          // was open.
          if (setPrefs) {
            Settings.setMoText(moText);
            Settings.setMoTextCM(moTextCM);
            Settings.setMoProgress(moProgress);
            Settings.setMoFamily(moFamily);
            Settings.setMoConfig(moConfig);
            Settings.setMoTM(moTM);
          } else {
            FileIo.sMergeOptionsText = moText;
            FileIo.sMergeOptionsTextCM = moTextCM;
            FileIo.sMergeOptionsProgress = moProgress;
            FileIo.sMergeOptionsFamily = moFamily;
            FileIo.sMergeOptionsConfig = moConfig;
            FileIo.sMergeOptionsTM = moTM;
          }
          dialog.dismiss();
        }
      });
    }

    alertDialogBuilder1.setView(v);
    AlertDialog dialog1 = alertDialogBuilder1.create();
    // nextAction runs on every dismissal, including cancel. It tells the cases apart through
    // sButtonResult.
    dialog1.setOnDismissListener(nextAction);
    dialog1.show();
    // The buttons exist only after show(), so rearranging must come after it.
    if (numButtons > 0) rearrangeButtons(dialog1, numButtons);
  }

  static void rearrangeButtons(final AlertDialog dlg, int buttons) { //verdreht Reihenfolge der Buttons
    final Button bt[] = new Button[3];
    bt[0] = dlg.findViewById(android.R.id.button1);
    bt[1] = dlg.findViewById(android.R.id.button2);
    bt[2] = dlg.findViewById(android.R.id.button3);

    // At least one of the three standard buttons must exist, because their shared parent is the
    // bar that gets rebuilt.
    final ViewGroup p = (ViewGroup) (bt[0] != null ? bt[0] : bt[1] != null ? bt[1] : bt[2]).getParent();
    // Everything in the bar is removed and only the three buttons are added back, in the computed
    // order.
    p.removeAllViews();
    ((LinearLayout) p).setMeasureWithLargestChildEnabled(false);

    // Indices are 0 = positive (button1), 1 = negative (button2), 2 = neutral (button3). Read left
    // to right this order is negative, neutral, positive, so with positive-on-right the positive
    // button ends up last.
    int[] sorting = {1, 2, 0};
    if (Build.VERSION.SDK_INT < 21) {
      if (bt[1].getVisibility() == View.GONE && bt[1].getText().length() == 0) {
        bt[1].setVisibility(View.INVISIBLE);
      }
      if (bt[2].getVisibility() == View.GONE && bt[2].getText().length() == 0) {
        bt[2].setVisibility(View.INVISIBLE);
        // Before API 21 an absent neutral button stays in the row as an invisible placeholder.
        // Swapping gives {2, 1, 0}, which puts that empty slot at the far end away from positive.
        int t = sorting[0];
        sorting[0] = sorting[1];
        sorting[1] = t;
      }
      // When positive is absent, the order is rotated or swapped so that the invisible
      // placeholders end up together. For example, {1, 2, 0} with a visible negative button
      // rotates to {0, 1, 2}.
      if (bt[0].getVisibility() == View.GONE && bt[0].getText().length() == 0) {
        bt[0].setVisibility(View.INVISIBLE);
        if (bt[sorting[0]].getVisibility() == View.VISIBLE) {
          int t = sorting[2];
          sorting[2] = sorting[1];
          sorting[1] = sorting[0];
          sorting[0] = t;
        } else {
          int t = sorting[1];
          sorting[1] = sorting[2];
          sorting[2] = t;
        }
      }
    }
    if (Settings.sPosButtonOnRight || sEnforcePosButtonOnRight) {
      p.addView(bt[sorting[0]]);
      p.addView(bt[sorting[1]]);
      p.addView(bt[sorting[2]]);
    } else {
      p.addView(bt[sorting[2]]);
      p.addView(bt[sorting[1]]);
      p.addView(bt[sorting[0]]);
    }
    // The override applies to one dialog only and is cleared after each rearrangement.
    sEnforcePosButtonOnRight = false;
    ((LinearLayout) p).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    // Widths are only known after the dialog has been laid out, so the check for buttons that are
    // too narrow waits 100 ms after show().
    mHandler.postDelayed(new Runnable() {
      public void run() {
        ((LinearLayout) p).setOrientation(LinearLayout.HORIZONTAL);
        ((LinearLayout) p).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= 21) {
          // If positive is narrower than the minimum width, spaces in the negative and neutral
          // labels become line breaks. Those labels then wrap by word instead of squeezing the
          // row.
          if (bt[0].getWidth() < bt[0].getContext().getResources().getDimension(R.dimen.dlg_button_min_width) &&
                  bt[0].getVisibility() == View.VISIBLE) {
            bt[1].setText(bt[1].getText().toString().replace(' ', '\n'));
            bt[2].setText(bt[2].getText().toString().replace(' ', '\n'));
          }
        } else {//3 Buttons nicht genug Platz zum anzeigen
          if (p.getChildAt(2).getWidth() < bt[0].getContext().getResources().getDimension(R.dimen.dlg_button_min_width) &&
                  p.getChildAt(2).getVisibility() == View.VISIBLE) {
            // An invisible placeholder in the first slot is dropped entirely to free its width.
            // Labels are wrapped only when there is no such slot.
            if (p.getChildAt(0).getVisibility() == View.INVISIBLE)
              p.getChildAt(0).setVisibility(View.GONE);
            else {
              bt[1].setText(bt[1].getText().toString().replace(' ', '\n'));
              bt[2].setText(bt[2].getText().toString().replace(' ', '\n'));
            }
          }
        }
      }
    }, 100);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                           int title, CharSequence[] selections, boolean[] preselection, int pos, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, cContext.getString(title), 0, selections, preselection, pos, 0, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                           int title, CharSequence[] selections, boolean[] preselection, int pos, int neu, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, cContext.getString(title), 0, selections, preselection, pos, neu, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction, String title,
                                           CharSequence[] selections, boolean[] preselection, int pos, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, title, 0, selections, preselection, pos, 0, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction, String title,
                                           CharSequence[] selections, boolean[] preselection, int pos, int neu, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, title, 0, selections, preselection, pos, neu, neg, null, null, null);
  }

  public static void selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                           String[] selections, boolean[] preselection, int pos, int neg) {
    selectMultiItemDialog(cContext, nextAction, 0, "", 0, selections, preselection, pos, 0, neg, null, null, null);
  }

  public static AlertDialog selectMultiItemDialog(Context cContext, DialogInterface.OnDismissListener nextAction,
                                                  int icon, String title, int mHelpCode, CharSequence[] selections,
                                                  boolean[] preselection, int pos, int neu, int neg, ArrayList<Integer> dependencies,
                                                  ArrayList<Integer> bgIds, ArrayList<Boolean> marks) {
    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(cContext);
    sContext = cContext;
    // Starts at 1 because the positive button is always added.
    int numButtons = 1;
    sTextResult = "";
    // This keeps the caller's preselection array itself, so checking items updates that array in
    // place.
    sCheckedResults = preselection;
    selections = modifyTexts(cContext, selections, selections != null && selections.length == 1);
    mBgs = bgIds;
    mMarks = marks;
    sButtonResult = -4;

    // A single selection is shown as a three-button dialog instead, and null is returned. Callers
    // must accept a null dialog.
    if (selections != null && selections.length == 1) {
      threeButtons(cContext, nextAction, title, selections[0], pos, neu, neg);
      return null;
    }


    alertDialogBuilder1.setCancelable(true);
    alertDialogBuilder1.setMultiChoiceItems(selections, preselection,
            new DialogInterface.OnMultiChoiceClickListener() {
              public void onClick(DialogInterface dialog, int which, boolean val) {
                sCheckedResults[which] = val;
                if (dependencies != null) {
                  // dependencies needs one entry per item. A positive value p makes every item
                  // marked -p follow this item's checked state. For example, with [3, 0, -3],
                  // toggling item 0 sets item 2 the same way, but toggling item 2 leaves item 0
                  // alone.
                  int pairing = dependencies.get(which);
                  if (pairing > 0) {
                    ListView lw = ((AlertDialog) dialog).getListView();
                    for (int i = 0; i < dependencies.size(); i++) {
                      if (dependencies.get(i) == -pairing && sCheckedResults[which] != sCheckedResults[i]) {
                        // The list view is updated too, otherwise the checkbox on screen would
                        // disagree with sCheckedResults.
                        lw.setItemChecked(i, sCheckedResults[which]);
                        sCheckedResults[i] = sCheckedResults[which];
                      }
                    }
                  }
                }
              }
            });
    alertDialogBuilder1.setPositiveButton(pos, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        sButtonResult = DialogInterface.BUTTON_POSITIVE;
        dialog.dismiss();
      }
    });
    if (neu != 0) {
      numButtons++;
      alertDialogBuilder1.setNeutralButton(neu, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEUTRAL;
          dialog.dismiss();
        }
      });
    }
    if (neg != 0) {
      numButtons++;
      alertDialogBuilder1.setNegativeButton(neg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          sButtonResult = DialogInterface.BUTTON_NEGATIVE;
          dialog.dismiss();
        }
      });
    }
    alertDialogBuilder1.setOnCancelListener(mAlerts);
    // title must not be null; an empty string means no title.
    if (!title.equals("")) {
      alertDialogBuilder1.setTitle(title);
    }
    if (icon != 0) {
      alertDialogBuilder1.setIcon(icon);
    }
    // A help code replaces the plain title with a clickable label carrying a help icon. Tag 10 and
    // sHelpId tell the shared listener which help to open.
    if (mHelpCode != 0) {
      mTitleLabel = new TextView(sContext);
      mTitleLabel.setOnClickListener(mAlerts);
      mTitleLabel.setTag(10);
      mTitleLabel.setTextColor(sContext.getResources().getColor(R.color.dlg_title));
      mTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
      mTitleLabel.setCompoundDrawablePadding(10);
      mTitleLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_help, 0);
      mTitleLabel.setText("  " + title);
      sHelpId = mHelpCode;
      alertDialogBuilder1.setCustomTitle(mTitleLabel);
    }

    final AlertDialog dlg = alertDialogBuilder1.create();
    dlg.setOnDismissListener(nextAction);
    dlg.show();
    if (numButtons > 0) rearrangeButtons(dlg, numButtons);
    if (mBgs != null)
      new Handler().postDelayed(new Runnable() {
        public void run() {
          // list item backgrounds are handled while scrolling, so the default divider is removed
          ListView lw = dlg.getListView();
          lw.setOnScrollListener(mAlerts);
          lw.setDivider(null);
        }
      }, 100);
    return dlg;
  }

  /**
   * Ten backgrounds, one per learning level. A top line is drawn above items 3, 6 and 9, splitting
   * the list into groups of three after the first three.
   */
  public static ArrayList<Integer> getLearningLevelBGs(boolean fetch) {
    ArrayList<Integer> bgs = new ArrayList<Integer>();
    final int trsp = R.drawable.ic_cardlist_transparent;
    final int line = R.drawable.ic_cardlist_top_line;
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(line);
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(line);
    bgs.add(trsp);
    bgs.add(trsp);
    bgs.add(line);
    return bgs;
  }


  public static void selectionHelpPages(Context cContext, int stringsId, int strId) {
    sContext = cContext;
    mHelpTextsId = strId;
    String[] pages = sContext.getResources().getStringArray(stringsId);

    // Code 35 marks that the selection made in this dialog opens a help text from mHelpTextsId.
    mComCode = 35;
    selectionDialog(cContext, mAlerts, R.string.title_help, pages);
  }

  /**
   * Toasts appear only when shout is set and expert mode is off. The enabling toast is also
   * skipped during the tour. A null iconView or tile is left untouched.
   */
  static void setEnableContextHelp(boolean enabled, boolean shout, Context context, View tile,
                                   ImageView iconView, int clrBG) {
    if (shout) {
      if (enabled) {
        if (Settings.notExpertMode && !_ItemListPage.inTourMode()) {
          longToast(context, R.string.info_enable_context_help);
        }
      } else {
        if (Settings.notExpertMode) shortToast(context, R.string.info_disable_context_help);
      }
    }
    if (enabled) {
      if (iconView != null)
        iconView.setImageResource(R.drawable.ic_action_help_accent);
      if (tile != null)
        tile.setBackgroundResource(R.drawable.help_tile);
    } else {
      if (iconView != null)
        iconView.setImageResource(R.drawable.ic_action_help);
      if (tile != null) tile.setBackgroundColor(clrBG);
    }
  }


}
