/*
 * A filter editor screen that lets the user build up to four criteria (field, comparator, value)
 * over card data, shows the current sort headings, and opens the item list with the composed
 * condition. The shared `mDatabase.filterText` string is the source of truth: `initIndices` parses
 * it into per-row index arrays, `enableAndFillViews` renders those arrays, the selection dialogs
 * edit them, and `genFilterText` rebuilds the string. Dialog results arrive in `onDismiss`, which
 * branches on `mComCode` to handle value prompts, context help or the two-stage filter history
 * flow. `onPause` pushes the current filter to the front of a history capped at ten entries, and
 * `onResume` must load the field lists before parsing and drawing.
 */
package com.SeldeVo.MemorionV2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class _FilterPage extends MemoActivity implements android.view.View.OnClickListener, View.OnLongClickListener, DialogInterface.OnDismissListener {
	/**
	 * Used only as the prefix of the log line written in `onActivityResult`.
	 */
	private static String TAG = "_FilterPage";
    /**
     * Number of criterion rows, and the length of every per-row array below; `initIndices` also
     * indexes the sort heading arrays up to this bound.
     */
    final int MAX_FILTER = 4;
    /**
     * Request codes passed to `startActivityForResult` and matched again in `onActivityResult`.
     */
    private final int AR_SHOW_FILTER = 1;
    private final int AR_SORT_AND_ORDER = 8;
    /**
     * Selects which branch of `onDismiss` handles the next dialog dismissal: 109 is a value
     * prompt, 134 is context help, 279 is filter history.
     */
    private int mComCode;
    private CardTopNode mTopNode;
    private CardNode mNode;
    /**
     * Optional condition from the launching intent; when present it replaces the node scoping in
     * the apply step.
     */
    private String mWhere;
    private CardDatabase mDatabase;
    private ViewGroup mHeadGroup1, mHeadGroup2;
    private TextView mHeadText1, mHeadText2, mHeadText3, mHeadText4;
    private String[] mFieldShows, mExtraShows, mFieldNames, mExtraNames;
    private String[] mFilterShows, mFilterNames, mFilterOps, mOrderShows, mOrderNames;
    private int[] mFilterTypes;
    /**
     * Row index and field type of the value being edited, kept here because the answer only
     * arrives later in `onDismiss` or the date listener.
     */
    private int mFilterIdx, mFilterType;
    private boolean mEnableContextHelp;
    final Handler mHandler = new Handler();
    private Button mApplyButton;
    /**
     * Per sort heading: the position of its field (in the field list for headings 1–2, in the
     * extra list for headings 3–4) and of its direction in `mOrderNames`.
     */
    private int[]
        mFieldIdx = new int[MAX_FILTER],
        mOrderIdx = new int[MAX_FILTER];
    private String[]
        mFilterValues 	= new String[MAX_FILTER];
    private int[]
        mFilterNameIdx 	= new int[MAX_FILTER],
        mFilterOpIdx 	= new int[MAX_FILTER];
    /**
     * Number of sort headings to display, derived from `mSortConfig` by `initIndices`.
     */
    private int mNumHeadings;
    /**
     * Number of criterion rows in use. Row `mNumFilter` shows only the add button, and rows after
     * it are hidden.
     */
    private int mNumFilter;
    /**
     * Step of the filter history flow: 0 opens the list, 1 applies the chosen entry.
     */
    private int mComStage;
    static final int DATE_DIALOG_ID = 0;
    /**
     * Seed date for the date picker; `genSelValueDialog` overwrites these values before showing
     * it.
     */
    private int mYear = 2010, mMonth = 2, mDay = 1;
    private int[] mNameLabelIds = new int[MAX_FILTER],
    		mOpLabelIds = new int[MAX_FILTER],
    		mValueLabelIds = new int[MAX_FILTER],
    		mAddDropButtonIds = new int[MAX_FILTER];
    private TextView[] mNameLabels = new TextView[MAX_FILTER],
    		mOpLabels = new TextView[MAX_FILTER],
    		mValueLabels = new TextView[MAX_FILTER];
    private ImageButton[] mAddDropButtons = new ImageButton[MAX_FILTER];
    /**
     * The activity itself, handed to `Alerts` dialogs so that their dismissal reaches `onDismiss`.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * `mSortConfig` holds semicolon-separated DIRECTION=Field pairs, as in the reset value
     * "NONE=Field1;NONE=Field2;ASC=Parent;ASC=Node"; `mOrderBy` is the matching SQL ordering
     * clause.
     */
    private String mSortConfig, mOrderBy;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Applies the shared orientation handling before the layout is inflated.
        Tools.configOrientationChange(this);

   		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_page);
        mContext = this;
        mOnDismissListener = this;
        // The database and top node are read from static fields of the list page; with no top node
        // there is nothing to filter, so the page closes.
        mDatabase = _ItemListPage.sDatabase;
        mTopNode = _ItemListPage.sTopNode;
        if (mTopNode == null) {
        	finish();
        	return;
        }

        Tools.isLargeScreenWidth(this);

        Intent intent = getIntent();
        try {
	        // The "node" extra is a slash-separated path; the -1 limit keeps empty segments. Any
	        // failure, such as a missing extra, is logged and closes the page.
	        String nodeName = intent.getStringExtra("node");
	        mNode = mTopNode.getNode(nodeName.split("/", -1));
        }
         catch (Exception e) {
        	if (intent != null) Tools.logProg("nodeName: " + intent.getStringExtra("node"));
        	else  Tools.logProg("intent == null");
        	Tools.handleException(mContext, mHandler, e);
        	finish();
        	return;
        }
        mWhere = intent.getStringExtra("where");
        // Mode 2 fills the `Tools.sExtra*` lists, which become the filter names, types and labels
        // for the rest of the page's life.
        Tools.initStrings(this, 2, mNode);
        mFilterNames = Tools.sExtraNames;
        mFilterTypes = Tools.sExtraTypes;
        mFilterShows = Tools.sExtraShows;
		initButtons();
		String nodeFullName = mNode.getName();
		// Moves a long node name onto its own line on the apply button: more than 15 characters,
		// or more than 20 when it begins with "{".
		if ((nodeFullName.length() > 15 && !nodeFullName.startsWith("{")) || nodeFullName.length() > 20) nodeFullName = "\n" + nodeFullName;
		LinearLayout bottomGroup = (LinearLayout) findViewById(R.id.bottom_group);
		Tools.revertOrderIfNeeded(bottomGroup);
		Button button = (Button) bottomGroup.findViewById(R.id.apply_filter_button);
		mApplyButton = button;
		// Without an explicit condition the button names the node; otherwise the filter applies to
		// the caller's selection.
		if (mWhere == null) {
			button.setText(Tools.addIconsCurly(mContext, "Apply to: " + nodeFullName, 0));
		}
         else button.setText("Apply to: Selection");

		// Local copies that the sort page result and the reset button update.
		mSortConfig = Settings.sSortConfig;
		mOrderBy = Settings.sOrderBy;
        // Starts from the most recent history entry; saved instance state overrides it so that a
        // recreated page keeps the filter in progress.
        String[] filterHistory = mDatabase.readFilterHistory();
        mDatabase.filterText = filterHistory[0];
		if (icicle != null) {
			mDatabase.filterText = icicle.getString("filterText");
		}
	}

    @Override
    public void onStart() {
    	super.onStart();
        // Context help mode is switched off, without a dialog, every time the page becomes
        // visible.
        setEnableContextHelp(false, false);
    }
    
	@Override
    public void onResume() {
        super.onResume();
        // Mode 1 reloads the field, extra and order lists. `initIndices` and the heading texts
        // read these lists, so this call must come first.
        Tools.initStrings(this, 1, mNode);
        mFieldNames = Tools.sFieldNames;
        mFieldShows = Tools.sFieldShows;
        mExtraNames = Tools.sExtraNames;
        mExtraShows = Tools.sExtraShows;
        mOrderNames = Tools.sOrderNames;
        mOrderShows = Tools.sOrderShows;

		// Parsing must precede drawing, because `enableAndFillViews` and the heading texts read
		// the indices it sets.
		initIndices();
		enableAndFillViews();
		mHeadText1.setText(Html.fromHtml(String.format("<big>%s</big> %s", mOrderShows[mOrderIdx[0]], mFieldShows[mFieldIdx[0]])));
		mHeadText2.setText(Html.fromHtml(String.format("<big>%s</big> %s", mOrderShows[mOrderIdx[1]], mFieldShows[mFieldIdx[1]])));

		// Headings 3 and 4 use the extra list, matching how `initIndices` looks them up.
		mHeadText3.setText(Html.fromHtml(String.format("<big>%s</big> %s", mOrderShows[mOrderIdx[2]], mExtraShows[mFieldIdx[2]])));
		mHeadText4.setText(Html.fromHtml(String.format("<big>%s</big> %s", mOrderShows[mOrderIdx[3]], mExtraShows[mFieldIdx[3]])));

		// The second heading group appears only with more than two headings, and the fourth text
		// only with more than three.
		if (mNumHeadings > 2) 	mHeadGroup2.setVisibility(View.VISIBLE);
		 else mHeadGroup2.setVisibility(View.GONE);
		if (mNumHeadings > 3) 	mHeadText4.setVisibility(View.VISIBLE);
		 else mHeadText4.setVisibility(View.GONE);
	}

    @Override
    public void onPause() {
        super.onPause();
        
        // Stores the composed filter and moves it to the front of the history. For example,
        // history [A, B, C] with current filter C gives indexOf 2, and shifting yields [C, A, B].
        // An empty filter leaves the history untouched.
        mDatabase.filterText = genFilterText();
        String[] strings = mDatabase.readFilterHistory();
        if (mDatabase.filterText.length() > 0) {
        	// A history holding one empty string counts as empty, so its single slot is
        	// overwritten.
        	if (strings.length == 1 && strings[0].length() == 0) strings[0] = mDatabase.filterText;
        	 else {
        		int indexOf = Tools.findInStrings(strings, mDatabase.filterText);
	        	if (indexOf < 0) strings = Tools.appendStrings(mDatabase.filterText, strings);
	         	else if (indexOf > 0) {
	        		for ( ; indexOf > 0; indexOf--) {
	        			strings[indexOf] = strings[indexOf - 1];
	        		}
	        		strings[0] = mDatabase.filterText;
	        	}
        	}
			// keep at most 10 history entries
			for ( ; strings.length > 10; ) strings = Tools.removeLastString(strings);
	        mDatabase.writeFilterHistory(strings);
		}

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	    // Stored under the key that `onCreate` reads back from the bundle.
	    outState.putString("filterText", genFilterText());
	    super.onSaveInstanceState(outState);
    }
    
	@Override 
    public void onClick(View v) {
        // While help mode is on, any click shows help for the tapped control instead of performing
        // its action.
        if (mEnableContextHelp) {
        	showContextHelp(v);
        	return;
        }
        Intent intent;
        switch (v.getId()) {
        case R.id.cancel_button:
        	finish();
        	break;
        case R.id.head1_text:
        case R.id.head2_text:
        case R.id.head3_text:
        	case R.id.head4_text:
            case R.id.head_group_1:
            case R.id.head_group_2:
        		// Tapping a heading opens the sort page with the current config; the result comes
        		// back under `AR_SORT_AND_ORDER`.
        		intent = new Intent(this, _DataAndSortPage.class);
				intent.putExtra("nodeFullName", mNode.getFullName());
				intent.putExtra("filterText", "");
	    		intent.putExtra("cardListMode", 1);
				intent.putExtra("sortConfig", mSortConfig);
				intent.putExtra("orderBy", mOrderBy);
				intent.putExtra("reason", "filterPage");
				startActivityForResult(intent, AR_SORT_AND_ORDER);
        	break;
        case R.id.apply_filter_button:
        	intent = new Intent(this, _ItemListPage.class);
        	mDatabase.filterText = genFilterText();
        	// Falls back to "DayCreated > 1" when no complete criterion exists, so the list always
        	// receives a condition.
        	String filterText = String.format("%s > 1", "DayCreated");
        	if (!mDatabase.filterText.equals("")) filterText = mDatabase.filterText;
        	// Scopes the filter: the caller's condition takes priority, otherwise a non-top node
        	// adds its loose name match, and the top node stays unscoped. For example, "X" with
        	// filter "Y" becomes "X AND (Y)".
        	if (mWhere != null) filterText = mWhere + " AND (" + filterText + ")";
        	 else if (mNode != mTopNode) filterText = mNode.getSqlFullNameLoose() + " AND (" + filterText + ")";
			intent.putExtra("nodePath", mNode.getFullNameElements());
            intent.putExtra("filterText", filterText);
            intent.putExtra("searchText", "");
            startActivityForResult(intent, AR_SHOW_FILTER);
    		overridePendingTransition(R.anim.fade_enter, R.anim.belittle_exit_bottom_mid); 
        	break;
        case R.id.help_button:
            setEnableContextHelp(true, true);
        	break;
        case R.id.reset_button:
       		// Restores the default sort and clears the filter. Calling `onResume` then parses the
       		// empty text, which `initIndices` turns into one placeholder row.
       		mSortConfig = "NONE=Field1;NONE=Field2;ASC=Parent;ASC=Node";
			mOrderBy = "Parent COLLATE NOCASE ASC , Node COLLATE NOCASE ASC";
			Settings.setSortConfig(mSortConfig);
			Settings.setOrderBy(mOrderBy);
        	mDatabase.filterText = "";
        	onResume();
            break;
        case R.id.history_button:
            // Starts the history flow by running the stage-0 branch of `onDismiss` directly.
            mComCode = 279;	// filter history
            mComStage = 0;
        	onDismiss(null);
            break;
        // Each row's labels and add/drop button map to its row index 0–3.
        case R.id.filter1_label:
        	genSelNameDialog(0);
        	break;
        case R.id.filter2_label:
        	genSelNameDialog(1);
        	break;
        case R.id.filter3_label:
        	genSelNameDialog(2);
        	break;
        case R.id.filter4_label:
        	genSelNameDialog(3);
        	break;
        case R.id.operator1_label:
        	genSelOpDialog(0);
        	break;
        case R.id.operator2_label:
        	genSelOpDialog(1);
        	break;
        case R.id.operator3_label:
        	genSelOpDialog(2);
        	break;
        case R.id.operator4_label:
        	genSelOpDialog(3);
        	break;
        case R.id.value1_label:
        	genSelValueDialog(0);
        	break;
        case R.id.value2_label:
        	genSelValueDialog(1);
        	break;
        case R.id.value3_label:
        	genSelValueDialog(2);
        	break;
        case R.id.value4_label:
        	genSelValueDialog(3);
        	break;
        case R.id.drop_filter1_button:
        	addDropFilter(0);
        	break;
        case R.id.drop_filter2_button:
        	addDropFilter(1);
        	break;
        case R.id.drop_filter3_button:
        	addDropFilter(2);
        	break;
        case R.id.drop_filter4_button:
        	addDropFilter(3);
        	break;
        default:
        	Alerts.oneButton(this, R.string.info_under_construction);
        }
	}
	
	/**
	 * Edits the textual filter rather than the arrays, then re-parses it. Tapping the add row
	 * (`selParam == mNumFilter`) appends a placeholder criterion. Any other tap rebuilds the text
	 * from the fractions split at " AND " or " OR ", leaving out fraction `selParam` and joining
	 * the rest with " AND ". For example, dropping row 0 of "A = '1' AND B < '2'" leaves "B <
	 * '2'".
	 */
	private void addDropFilter(int selParam) {
		String full = mDatabase.filterText;
		String[] fractions = full.split("( (?:AND|OR) )", -1);
		// The `endsWith` check stops a second placeholder from being added while one is still
		// last.
		if (selParam == mNumFilter && !full.endsWith("Undefined ... 'Select...'")) {	// add a new, still undefined criterion
			if (mNumFilter > 0) full += " AND ";
			full += "Undefined ... 'Select...'";
		}
		 else {
			StringBuilder conj = new StringBuilder();
			for (int i = 0; i < mNumFilter; i++) {
				if (i == selParam || i >= fractions.length) continue;
				if (conj.length() > 0) conj.append(" AND ");
				conj.append(fractions[i]);
			}
			// This count is provisional, because `initIndices` recounts the rows from the rebuilt
			// text.
			mNumFilter--;
			full = conj.toString();
		}
		mDatabase.filterText = full;
		initIndices();
		enableAndFillViews();
	}
	
	/**
	 * Chooses a help text by the control that was tapped. Tapping the help button itself in help
	 * mode leaves help mode, and every path reports the shown help caption.
	 */
	private void showContextHelp(View v) {
    	switch (v.getId()) {
    	case R.id.filter1_label:
    	case R.id.filter2_label:
    	case R.id.filter3_label:
    	case R.id.filter4_label:
    		Alerts.showContextHelp(this, this, R.string.filter_label_help);
    		break;
    	case R.id.operator1_label:
    	case R.id.operator2_label:
    	case R.id.operator3_label:
    	case R.id.operator4_label:
    		Alerts.showContextHelp(this, this, R.string.operator_label_help);
    		break;
    	case R.id.value1_label:
    	case R.id.value2_label:
    	case R.id.value3_label:
    	case R.id.value4_label:
    		Alerts.showContextHelp(this, this, R.string.value_label_help);
    		break;
        case R.id.history_button:
    		Alerts.showContextHelp(this, this, R.string.filter_history_button_help);
            break;
        case R.id.help_button:
            setEnableContextHelp(false, true);
        	break;
        default:
    		Alerts.oneButton(this, R.string.warning_not_help_available, R.string.in_the_future_button);
    	}
        gaHelpEvent("ctxHelp", Alerts.sHelpCaption);
	}

	private void setEnableContextHelp(boolean isEnabled, boolean showDialog) {
        // Routes the dismissal of help dialogs to the help branch of `onDismiss`.
        mComCode = 134;	// context help
        mEnableContextHelp = isEnabled;
        Alerts.sShowMore = false;
        Alerts.setEnableContextHelp(isEnabled, showDialog, this, (ViewGroup) findViewById(R.id.page), null, mContext.getResources().getColor(R.color.dlg_background));
	}
	
	@Override
	public boolean onLongClick(View v) {
        if (mEnableContextHelp) {
        	showContextHelp(v);
        	return true;
        }
        // A long press on the help button turns help mode on without the introductory dialog.
        if (v.getId() == R.id.help_button) {
        	setEnableContextHelp(true, false);
        	return true;
        }
        else {
        	Alerts.oneButton(this, R.string.info_under_construction);
        	return false;
        }
	}
	
	/**
	 * Offers all filter labels with the row's current choice preselected. Picking one resets the
	 * row's value to suit the new field's type and regenerates the filter text.
	 */
	private void genSelNameDialog(int selParam) {
        AlertDialog.Builder builder = Alerts.getAlertDialog(this);
        builder.setSingleChoiceItems(mFilterShows, mFilterNameIdx[selParam], new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item >= 0) {
                	mFilterNameIdx[selParam] = item;
                	mNameLabels[selParam].setText(mFilterShows[item]);
                	// Booleans force "=", which is index 3 in the operator list built in
                	// `initIndices`, and default to true ("1").
                	if (mFilterTypes[item] == 3) {	// boolean
                		mFilterOpIdx[selParam] = Tools.findInStrings("... AND < AND <= AND = AND != AND >= AND >".split(" AND ", -1), "=");
                		mOpLabels[selParam].setText(mFilterOps[mFilterOpIdx[selParam]]);
                		mFilterValues[selParam] = "1";
                		mValueLabels[selParam].setText("true");
                	}
                	else if (mFilterTypes[item] == 10) {	// answer mode
                		mFilterValues[selParam] = "Select...";
                		mValueLabels[selParam].setText(mFilterValues[selParam]);
                		mFilterOpIdx[selParam] = Tools.findInStrings("... AND < AND <= AND = AND != AND >= AND >".split(" AND ", -1), "=");
                		mOpLabels[selParam].setText(mFilterOps[mFilterOpIdx[selParam]]);
                	}
                	else {
                		// Other types keep the current comparator; the row stays out of the filter
                		// text until a value is chosen.
                		mFilterValues[selParam] = "Select...";
                		mValueLabels[selParam].setText(mFilterValues[selParam]);
                	}
            		mDatabase.filterText = genFilterText();
            		dialog.dismiss();
                }
            }
        });
        builder.setTitle("Set criterion to filter by");
        AlertDialog dialog = builder.create();
        dialog.show();
		Alerts.changeDialogBg(dialog);
	}
	
	private void genSelOpDialog(int selParam) {
		// Boolean rows keep "=" and only show a toast explaining why.
		if (mFilterTypes[mFilterNameIdx[selParam]] != 3) {	// booleans only allow "="
	        AlertDialog.Builder builder = Alerts.getAlertDialog(this);
	        builder.setSingleChoiceItems(mFilterOps, mFilterOpIdx[selParam], new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	                if (item >= 0) {
	                	mFilterOpIdx[selParam] = item;
	                	mOpLabels[selParam].setText(mFilterOps[item]);
	            		mDatabase.filterText = genFilterText();
	            		dialog.dismiss();
	                }
	            }
	        });
	        builder.setTitle("Set comparator");
	        AlertDialog dialog = builder.create();
	        dialog.show();
			Alerts.changeDialogBg(dialog);
		}
		 else Alerts.shortToast(mContext, R.string.info_boolean_can_only_be_equal);
	}

	/**
	 * Chooses an input method by field type. The row and type are stored in fields, and `mComCode`
	 * is set to 109, because the answer arrives later in `onDismiss` or `mDateSetListener`.
	 */
	private void genSelValueDialog(int selIdx) {
		mFilterIdx = selIdx;
		mFilterType = mFilterTypes[mFilterNameIdx[selIdx]];
		mComCode = 109;	// filter value prompt
		String dialogTitle = "Set filter: " + mNameLabels[selIdx].getText().toString();
		int selectIdx = -1;
		switch (mFilterType) {
		case 1:	// day value
			// In debug mode a day is entered as a raw signed day number; otherwise a date picker
			// is used.
			if (Settings.sDebugMode) {
				if (mFilterValues[selIdx].equals("Select..."))
					mFilterValues[selIdx] = "-1";
				Alerts.editInputDialog(mActivity, mOnDismissListener, dialogTitle, mFilterValues[selIdx], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, true, 0, 0);
			}
			 else {
				// An unset day defaults to today's day number, which is converted to a calendar
				// date to seed the picker.
				if (mFilterValues[selIdx].equals("Select...")) mFilterValues[selIdx] = String.valueOf(CardDatabase.getTodayAsDay());
				java.util.Calendar cal = Card.getCalender(Integer.parseInt(mFilterValues[selIdx]));
		        mYear = cal.get(Calendar.YEAR);
		        mMonth = cal.get(Calendar.MONTH);
		        mDay = cal.get(Calendar.DAY_OF_MONTH);
	        	showDialog(DATE_DIALOG_ID);
			}
			break;
        case 2:
        case 4:
        case 6:
        case 7:
        case 8:
            // Numeric types get a signed number prompt that starts at -1 when the value is unset.
            if (mFilterValues[selIdx].equals("Select...")) mFilterValues[selIdx] = "-1";
	        Alerts.editInputDialog(mActivity, mOnDismissListener, dialogTitle, mFilterValues[selIdx], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, true, 0, 0);
	        break;
		case 3: {	// boolean
	        String[] items = (getString(R.string.false_string) + '\t' + getString(R.string.true_string)).split("\t", -1);
	        int i = Tools.findInStrings(items, mFilterValues[selIdx]);
	        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, dialogTitle, items, i);
			break;
		}
		case 10: {	// answer mode
	        // Position 0 is the inherited entry, so stored positions line up with this list. An
	        // unparsable value leaves -1, meaning nothing is preselected.
	        CharSequence[] items = Tools.appendCharSequences(Html.fromHtml("<i>&lt;Inherited&gt;</i>"), getResources().getTextArray(R.array.answer_mode_entries));
	        try {
	        	selectIdx = Integer.parseInt(mFilterValues[selIdx]);
	        }
	         catch (NumberFormatException e) {}
	        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, dialogTitle, items, selectIdx);
			break;
		}
		case 11: {	// learning level
	        String[] items = getLearningLevelEntries();
	        try {
	        	selectIdx = Integer.parseInt(mFilterValues[selIdx]);
	        }
	         catch (NumberFormatException e) {}
	        Alerts.selectSingleItemDialog(mContext, mOnDismissListener, dialogTitle, items, selectIdx);
			break;
		}
		default:
			// Any other type, including a row whose field is still the placeholder, only shows an
			// error.
			Alerts.oneButton(this, R.string.err_first_define_leftmost_element, R.string.ok_button);
		}
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            // Builds the date picker from the seed fields, with `mDateSetListener` receiving the
            // chosen date.
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, 
                int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based, so 1 is added before converting the date to a day
            // number.
            mFilterValues[mFilterIdx] = String.valueOf(Card.convertToDay(year, monthOfYear + 1, dayOfMonth));
        	enableAndFillViews(mFilterIdx);
    		mDatabase.filterText = genFilterText();
    	}
	};
	
    @Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		Tools.logProg(TAG + ".onActivityResult, rc: " + reqCode + '/' + resultCode);
		switch (reqCode) {
			case AR_SHOW_FILTER: {
				// The list page returning OK with "unfilter" true closes this page as well; any
				// other return plays the return animation.
				if (resultCode == RESULT_OK && data != null
						&& data.getBooleanExtra("unfilter", false)) {
						finish();
				} else {
					overridePendingTransition(R.anim.enlarge_enter_bottom_right, R.anim.fade_exit);
				}
				break;
			}
			case AR_SORT_AND_ORDER: {
				if (resultCode == RESULT_OK && data != null) {
					// The new sort is stored and persisted. The headings are redrawn by
					// `onResume`, which runs after this result is delivered.
					mSortConfig = data.getStringExtra("sortConfig");
					mOrderBy = data.getStringExtra("orderBy");
					Settings.setSortConfig(mSortConfig);
					Settings.setOrderBy(mOrderBy);
				}

				break;
			}
			case 207: {
				// Request code 207 is left to the superclass.
				super.onActivityResult(reqCode, resultCode, data);
				break;
			}
		}
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
    	switch (mComCode) {
    	case 109:	// filter value prompt
            // Only the positive button applies the value; any other dismissal leaves the row
            // unchanged.
            if (Alerts.sButtonResult == DialogInterface.BUTTON1) {
            	switch (mFilterType) {
            	case 0:
            	case 1:
            	case 2:
            	case 4:
            	case 6:
            	case 7:
            	case 8:
            		// Typed values are stored as entered.
            		mFilterValues[mFilterIdx] = Alerts.sTextResult;
            		break;
				case 3:
            		// The chosen boolean label is compared against the localized true string and
            		// stored as "1" or "0".
            		mFilterValues[mFilterIdx] = Alerts.sTextResult.equals(getString(R.string.true_string)) ? "1" : "0";
            		break;
				case 10:
            		// The selected list position is stored, and the comparator is forced to "=".
            		mFilterValues[mFilterIdx] = String.valueOf(Alerts.sIntResult);
            		mFilterOpIdx[mFilterIdx] = Tools.findInStrings("... AND < AND <= AND = AND != AND >= AND >".split(" AND ", -1), "=");
            		mOpLabels[mFilterIdx].setText(mFilterOps[mFilterOpIdx[mFilterIdx]]);
					break;
				case 11:
            		mFilterValues[mFilterIdx] = String.valueOf(Alerts.sIntResult);
					break;
            	}
	            // Redraws only the edited row, then rebuilds the filter text from the arrays.
	            enableAndFillViews(mFilterIdx);
	    		mDatabase.filterText = genFilterText();
            }
    		break;
    	case 134:	// context help
    		// A click on the link reopens the last help topic in its expanded form; the second
    		// button ends help mode.
    		Alerts.sShowMore = false;
            switch (Alerts.sButtonResult) {
            case Alerts.LINK_CLICKED:	// more help...
            	Alerts.sShowMore = true;
        		Alerts.showContextHelp(this, this, Alerts.sLastContextHelpId); 
            	return;
            case DialogInterface.BUTTON2:	// done..
            	setEnableContextHelp(false, false);
            	return;
            }
    		break;
    	case 279:	// filter history
    		switch (mComStage) {
    		case 0:
    			mComStage = 1;
                // Stage 0 turns each history entry into a readable form: every AND on its own
                // line, old column names renamed, and flag comparisons shown as true or false.
                String[] strings = mDatabase.readFilterHistory();
                if (strings[0].length() > 0) {
	                SpannableStringBuilder[] entries = new SpannableStringBuilder[strings.length];
	        		// Groups capture the field name, the text between it and the number, and a
	        		// signed number of up to four digits.
	        		Pattern pattern = Pattern.compile("(AnswerMode|LearningLevel)([^\\n]+?)(-?\\d{1,4})");
	        		for (int i = 0; i < strings.length; i++) {
	        			strings[i] = strings[i].replaceAll(" (AND) ", "\n$1\n")
	        					.replace("InDrill", "InStudy")
	        					.replace("DayCommmited", "DayActivated")
	        					.replace("DayActivated != '-1'", "dayActivated = true")
	        					.replace("DayActivated = '-1'", "dayActivated = false")
	        					.replace("InStudy != '0'", "inStudy = true")
	        					.replace("InStudy = '0'", "inStudy = false");
	        			// show quoted day values as dates
	        			int indexFrom = -1;
	        			// For each "Day" occurrence, takes the next quoted token after it and
	        			// shows it as a date, or as "None" when it is not positive.
	        			for ( ; ; ) {
		        			indexFrom = strings[i].indexOf("Day", indexFrom + 1);
		        			if (indexFrom < 0) break;
	        				int start = 1 + strings[i].indexOf('\'', indexFrom);
		        			int end = strings[i].indexOf('\'', start + 1);
		        			if (start > 0 && end > 0) {
		        				int day = Integer.parseInt(strings[i].substring(start, end));
		        				if (day > 0)  strings[i] = strings[i].substring(0, start) + Card.toDateString(day) + strings[i].substring(end + 1);
		        				 else {
		        					 strings[i] = strings[i].substring(0, start) + "None" + strings[i].substring(end + 1);
		        				}
		        			}
	        			}
	        	 		try {
		        			Matcher matcher = pattern.matcher(strings[i]);
		            		StringBuffer sb = new StringBuffer();
		        		   while (matcher.find())
		        		   {
		        			   int value = Integer.parseInt(matcher.group(3));
		        			   String[] ents;
		        			   int idx = 0;
		        			   // Answer mode -1 maps to position 0 (inherited); any other value
		        			   // maps to its position in `answer_mode_values` plus one. For
		        			   // example, a value found at index 2 gives position 3.
		        			   if (matcher.group(1).equals("AnswerMode")) {
		        				   ents = getShortAnswerModeEntries();
		        				   idx = value + 1;
		        				   if (idx > 0) {
			        				   int[] ints = getResources().getIntArray(R.array.answer_mode_values);
		        					   idx = 1 + Tools.findInInts(ints, value);
		        				   }
		        			   }
		        			    else {
		        				   // Learning level is a bit mask: log2 of its highest set bit,
		        				   // plus one, gives the entry. For example, 4 gives 1 + 2 = 3 and
		        				   // 0 gives 1. A negative value has a negative highest bit and
		        				   // gives 0.
		        				   ents = getLearningLevelEntries();
		        				   int n = Integer.highestOneBit(value);
		        				   if (n < 0) idx = 0;
		        				    else if (n > 0) idx = 1 + (int) Math.round(Math.log(n) / Math.log(2));
		        				     else idx = n + 1;
	        				   }
		        			   // Clamps the position to the list bounds before the lookup.
		        			   idx = Math.max(0, Math.min(ents.length - 1, idx));
		        			   matcher.appendReplacement(sb, matcher.group(1) + matcher.group(2) + ents[idx]);
		        		    }
		        		   matcher.appendTail(sb);		 // also copy the rest
		        		   strings[i] = sb.toString();
	        		   }
	        			 catch (NumberFormatException e) {
	        				 Tools.logProg("entry: " +  strings[i]);
	        				 Tools.handleException(e);
	        			}
	        			// Strips quotes and lower-cases the leading prefixes for display.
	        			strings[i] = strings[i].replace("'", "").replace("Day", "day").replace("Prev", "prev").replace("Curr", "curr");
	        			entries[i] = new SpannableStringBuilder(strings[i]);
						entries[i].setSpan(new RelativeSizeSpan(1.1f), 0, entries[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        		}
                   // Dismissing the list re-enters `onDismiss` with `mComStage` already set to 1.
                   Alerts.selectionDialog(mContext, mOnDismissListener, R.string.title_filter_history, entries);
                }
                 else Alerts.shortToast(mContext, "No history available");
    			break;
    		case 1:
    			// A negative result means nothing was chosen. Otherwise the chosen entry moves to
    			// the front of the stored history, becomes the current filter, and is parsed and
    			// drawn.
    			if (Alerts.sIntResult >= 0) {
                    strings = mDatabase.readFilterHistory();
                	String selfilter = strings[Alerts.sIntResult];
                    for (int i = Alerts.sIntResult; i > 0; i--)
                    	strings[i] = strings[i - 1];
                    strings[0] = selfilter;
                    mDatabase.writeFilterHistory(strings);
            		mDatabase.filterText = selfilter;
        			initIndices();
        			enableAndFillViews();
    			}
    			break;
    		}
    		break;
        }
    }

	/**
	 * Joins the complete rows with " AND ". A row is skipped when its field or comparator is still
	 * the placeholder (position 0) or its value is unset. Flag fields are recognized by their
	 * display label and written as expressions on DayCommmited or InDrill, while other fields are
	 * written as name, operator and value.
	 */
	private String genFilterText() {
        StringBuilder filterText = new StringBuilder();
	   	for (int i = 0; i < mNumFilter; i++) {
	   		if (mFilterNameIdx[i] <= 0 || mFilterOpIdx[i] <= 0 || mFilterValues[i].equals("Select...")) continue;
	   		if (filterText.length() > 0) filterText.append(" AND ");
	   		// Committed maps to DayCommmited compared against '-1', in study to InDrill compared
	   		// against '0', suspended to DayCommmited compared against '-2', and cram to bit 512 of
	   		// InDrill.
	   		if (mFilterShows[mFilterNameIdx[i]].equals(getString(R.string.col_is_committed))) {
				if (mFilterValues[i] == "1") {
					filterText.append("DayCommmited")
							.append(" ")
							.append(">")
							.append(" ")
							.append("'-1'");
				}
				else {
					filterText.append("DayCommmited")
							.append(" ")
							.append("=")
							.append(" ")
							.append("'-1'");
				}
			}
			else if (mFilterShows[mFilterNameIdx[i]].equals(getString(R.string.col_is_in_study))) {
				if (mFilterValues[i] == "1") {
					filterText.append("InDrill")
							.append(" ")
							.append("!=")
							.append(" ")
							.append("'0'");
				}
				else {
					filterText.append("InDrill")
							.append(" ")
							.append("=")
							.append(" ")
							.append("'0'");
				}
			}
            else if (mFilterShows[mFilterNameIdx[i]].equals(getString(R.string.col_is_suspended))) {
                if (mFilterValues[i] == "1") {
                    filterText.append("DayCommmited")
                            .append(" ")
                            .append("<=")
                            .append(" ")
                            .append("'-2'");
                }
                else {
                    filterText.append("DayCommmited")
                            .append(" ")
                            .append(">")
                            .append(" ")
                            .append("'-2'");
                }
            }
            else if (mFilterShows[mFilterNameIdx[i]].equals(getString(R.string.col_is_in_cram))) {
				if (mFilterValues[i] == "1") {
					filterText.append("(InDrill & 512)")
							.append(" ")
							.append("!=")
							.append(" ")
							.append("'0'");
				}
				else {
					filterText.append("(InDrill & 512)")
							.append(" ")
							.append("=")
							.append(" ")
							.append("'0'");
				}
            }
			else if (mFilterShows[mFilterNameIdx[i]].equals(getString(R.string.col_answer_mode))) {
				// The stored position minus one: position 0 gives -1 (inherited), and a larger
				// position picks from `answer_mode_values`, clamped to its end. For example,
				// position 3 becomes values[2]. The value is written unquoted.
				int mode = Integer.parseInt(mFilterValues[i]) - 1;
				if (mode >= 0) {
					int[] values = getResources().getIntArray(R.array.answer_mode_values);
					mode = values[Math.min(mode, values.length - 1)];
				}
				filterText.append(mFilterNames[mFilterNameIdx[i]])
						.append(" ")
						.append(mFilterOps[mFilterOpIdx[i]])
						.append(" ")
						.append(mode);
			}
			else if (mFilterShows[mFilterNameIdx[i]].equals(getString(R.string.col_learning_level))) {
				// Position p > 0 becomes the bit 1 << (p - 1), so position 3 becomes 4; position 0
				// gives -1.
				int mode = Integer.parseInt(mFilterValues[i]) - 1;
				if (mode >= 0) mode = 1 << mode;
				filterText.append(mFilterNames[mFilterNameIdx[i]])
						.append(" ")
						.append(mFilterOps[mFilterOpIdx[i]])
						.append(" ")
						.append(mode);
			}
			 else {
				// Plain values are quoted, with embedded quotes doubled, so that O'Neil becomes
				// 'O''Neil'.
				filterText.append(mFilterNames[mFilterNameIdx[i]])
						.append(" ")
						.append(mFilterOps[mFilterOpIdx[i]])
						.append(" ")
						.append("'")
						.append(mFilterValues[i].replace("'", "''"))
						.append("'");
			}
	   	}
        return filterText.toString();
	}
	
	private void enableAndFillViews() {
		enableAndFillViews(0, MAX_FILTER);
	}
	
	private void enableAndFillViews(int selNameIdx) {
		enableAndFillViews(selNameIdx, selNameIdx + 1);
	}
	
	/**
	 * Rows below `mNumFilter` are shown with their texts and a drop icon. Row `mNumFilter` keeps
	 * its layout space but shows only the add icon. Later rows are removed from layout. With all
	 * four rows in use, no add row remains.
	 */
	private void enableAndFillViews(int fromIdx, int toIdx) {
		for (int i = fromIdx; i < toIdx; i++) {
			if (i < mNumFilter) {
				mNameLabels[i].setText(mFilterShows[mFilterNameIdx[i]]);
				mOpLabels[i].setText(mFilterOps[mFilterOpIdx[i]]);
				if (!mFilterValues[i].equals("Select...")) {
					String value;
					switch (mFilterTypes[mFilterNameIdx[i]]) {
					case 1:	// day value
						// Day values are stored as day numbers and shown as dates.
						mValueLabels[i].setText(Card.toDateString(Integer.parseInt(mFilterValues[i])));
						break;
					case 3:	// boolean
						if (mFilterValues[i].equals("0"))		mValueLabels[i].setText(R.string.false_string);
						 else if (mFilterValues[i].equals("1"))	mValueLabels[i].setText(R.string.true_string);
						  else 									mValueLabels[i].setText(mFilterValues[i]);
						break;
					case 7:	// percent
						mValueLabels[i].setText(mFilterValues[i] + " %");
						break;
					case 10:	// answer mode
						// Answer mode and learning level values are list positions, shown through
						// the same lists that the selection dialogs use.
						value = getShortAnswerModeEntries()[Integer.parseInt(mFilterValues[i])];
						mValueLabels[i].setText(value);
						break;
					case 11:	// learning level
						value = getLearningLevelEntries()[Integer.parseInt(mFilterValues[i])];
						mValueLabels[i].setText(value);
						break;
					default:
						value = mFilterValues[i];
						mValueLabels[i].setText(value);
					}
				}
				 else mValueLabels[i].setText(mFilterValues[i]);
				mNameLabels[i].setVisibility(View.VISIBLE);
				mOpLabels[i].setVisibility(View.VISIBLE);
				mValueLabels[i].setVisibility(View.VISIBLE);
				mAddDropButtons[i].setVisibility(View.VISIBLE);
				mAddDropButtons[i].setImageResource(R.drawable.ic_button_decrease);
			}
			 else if (i == mNumFilter) {
				mNameLabels[i].setVisibility(View.INVISIBLE);
				mOpLabels[i].setVisibility(View.INVISIBLE);
				mValueLabels[i].setVisibility(View.INVISIBLE);
				mAddDropButtons[i].setVisibility(View.VISIBLE);
				mAddDropButtons[i].setImageResource(R.drawable.ic_button_increase);
			}
			 else {
				mNameLabels[i].setVisibility(View.GONE);
				mOpLabels[i].setVisibility(View.GONE);
				mValueLabels[i].setVisibility(View.GONE);
				mAddDropButtons[i].setVisibility(View.GONE);
			}
		}
	}

	private String[] getShortAnswerModeEntries() {
		// Prepends the inherited entry so that positions match the stored values, and keeps only
		// the first line of each resource entry, starting at index 1.
		String[] entries = Tools.appendStrings("<Inherited>", getResources().getStringArray(R.array.answer_mode_entries));
		for (int i = 1; i < entries.length; i++) {
			String entry = entries[i];
			if (entry.indexOf("\n") > 0) entry = entry.substring(0, entry.indexOf("\n"));
			entries[i] = entry;
		}
		return entries;
	}

	private String[] getLearningLevelEntries() {
		return Tools.appendStrings("<Inherited>", getResources().getStringArray(R.array.learning_level_entries));
	}

	/**
	 * Parses the sort config and the filter text into the index arrays. The config must hold at
	 * least two entries, each containing "=". The first two fields are looked up in `mFieldNames`,
	 * the rest in `mExtraNames`, and unknown names fall back to position 0.
	 */
	private void initIndices() {
		String[] strings = mSortConfig.split(";", -1);
		mNumHeadings = strings.length;
		for (int i = 0; i < 2; i++) {
			String[] split = strings[i].split("=", -1);
			mFieldIdx[i] = Tools.findInStrings(mFieldNames, split[1]);
			mOrderIdx[i] = Tools.findInStrings(mOrderNames, split[0]);
			mFieldIdx[i] = mFieldIdx[i] < 0 ? 0 : mFieldIdx[i];
			mOrderIdx[i] = mOrderIdx[i] < 0 ? 0 : mOrderIdx[i];
		}
		// Walks backwards, so the lowest extra heading with an unknown field sets `mNumHeadings`.
		// For example, four entries with the third unknown give 2.
		for (int i = strings.length - 1; i >= 2; i--) {
			String[] split = strings[i].split("=", -1);
			mFieldIdx[i] = Tools.findInStrings(mExtraNames, split[1]);
			mOrderIdx[i] = Tools.findInStrings(mOrderNames, split[0]);
			mFieldIdx[i] = mFieldIdx[i] < 0 ? 0 : mFieldIdx[i];
			mOrderIdx[i] = mOrderIdx[i] < 0 ? 0 : mOrderIdx[i];
			if (mFieldIdx[i] == 0) mNumHeadings = i;
		}
		// Unused heading slots get field 0 and direction position 2.
		for (int i = strings.length; i < MAX_FILTER; i++) {
			mFieldIdx[i] = 0;
			mOrderIdx[i] = 2;
		}
		// Position 0, "...", is the placeholder comparator. The literal string used elsewhere to
		// look up "=" matches this list.
		mFilterOps = "... AND < AND <= AND = AND != AND >= AND >".split(" AND ", -1);
		// An empty filter becomes one placeholder row.
		if (mDatabase.filterText.equals("")) mDatabase.filterText = "Undefined ... 'Select...'";
		// Quotes are removed and the text is split at AND/OR. Each fraction must contain at least
		// three space-separated tokens: name, operator and value. For example, "Field1 = 'abc'"
		// yields Field1, "=" and abc, and only the third token becomes the value.
		String[] filters = mDatabase.filterText.replace("'", "").split("( (?:AND|OR) )", -1);
		// An empty first fraction means no rows.
		mNumFilter = filters[0].length() > 0 ? filters.length : 0;
		for (int i = 0; i < mNumFilter; i++) {
			String[] split = filters[i].split(" ", -1);
			mFilterNameIdx[i] = Tools.findInStrings(mFilterNames, split[0]);
			mFilterOpIdx[i] = Tools.findInStrings(mFilterOps, split[1]);
			mFilterValues[i] = split[2];
			// Maps the flag expressions written by `genFilterText` back to their labelled rows,
			// storing "0" or "1" with "=" as the comparator.
			if (split[0].equals("DayCommmited") && split[2].equals("-1")) {			// is_committed...
				mFilterNameIdx[i] = Tools.findInStrings(mFilterShows, getString(R.string.col_is_committed));
				mFilterValues[i] = split[1].equals("=") ? "0" : "1";
				mFilterOpIdx[i] = Tools.findInStrings(mFilterOps, "=");
			}
            if (split[0].equals("DayCommmited") && split[2].equals("-2")) {            // is_suspended...
                mFilterNameIdx[i] = Tools.findInStrings(mFilterShows, getString(R.string.col_is_suspended));
                mFilterValues[i] = split[1].equals("<=") ? "0" : "1";
                mFilterOpIdx[i] = Tools.findInStrings(mFilterOps, "=");
			}
			if (split[0].equals("InDrill") && split[2].equals("0")) {			// is_in_drill
				mFilterNameIdx[i] = Tools.findInStrings(mFilterShows, getString(R.string.col_is_in_study));
				mFilterValues[i] = split[1].equals("=") ? "0" : "1";
				mFilterOpIdx[i] = Tools.findInStrings(mFilterOps, "=");
			}
			// Converts the stored answer mode value back to a list position, where -1 is
			// inherited; a failed conversion gives 0.
			if (split[0].equals("AnswerMode")) {
				mFilterNameIdx[i] = Tools.findInStrings(mFilterShows, getString(R.string.col_answer_mode));
				try {
					if (mFilterValues[i].equals("-1")) mFilterValues[i] = "0";
					 else {
						int anMode = Integer.parseInt(mFilterValues[i]);
						int[] values = getResources().getIntArray(R.array.answer_mode_values);
						int enumIdx = Tools.findInInts(values, anMode);
						mFilterValues[i] = String.valueOf(1 + enumIdx);
					}
				}
				 catch (Exception e) {
					 mFilterValues[i] = "0";
				 }
			}
			// Converts the bit mask to a list position with the same highest-bit formula as the
			// history display, clamped to the list.
			if (split[0].equals("LearningLevel")) {
				mFilterNameIdx[i] = Tools.findInStrings(mFilterShows, getString(R.string.col_learning_level));
				try {
					int learningLevelBit = Integer.parseInt(mFilterValues[i]);
					String[] entries = getLearningLevelEntries();
					int n = Integer.highestOneBit(learningLevelBit);
					if (n < 0) n = 0;
					 else if (n > 0) n = (int) Math.round(Math.log(n) / Math.log(2)) + 1;
					  else n += 1;
					n = Math.min(n, entries.length - 1);
					mFilterValues[i] = String.valueOf(n);
				}
				 catch (Exception e) {
					 mFilterValues[i] = "0";
				 }
			}
			// A field name that is not found resets the row to placeholders, which `genFilterText`
			// then skips.
			if (mFilterNameIdx[i] < 0) mFilterNameIdx[i] = mFilterOpIdx[i] = 0;
		}
	}

	private void initButtons() {
		// Collects each row's views by index, so that the handlers can address a row by its
		// number; all of them report clicks to `onClick`.
		mNameLabelIds[0] = R.id.filter1_label;
		mNameLabelIds[1] = R.id.filter2_label;
		mNameLabelIds[2] = R.id.filter3_label;
		mNameLabelIds[3] = R.id.filter4_label;
		mOpLabelIds[0] = R.id.operator1_label;
		mOpLabelIds[1] = R.id.operator2_label;
		mOpLabelIds[2] = R.id.operator3_label;
		mOpLabelIds[3] = R.id.operator4_label;
		mValueLabelIds[0] = R.id.value1_label;
		mValueLabelIds[1] = R.id.value2_label;
		mValueLabelIds[2] = R.id.value3_label;
		mValueLabelIds[3] = R.id.value4_label;
		mAddDropButtonIds[0] = R.id.drop_filter1_button;
		mAddDropButtonIds[1] = R.id.drop_filter2_button;
		mAddDropButtonIds[2] = R.id.drop_filter3_button;
		mAddDropButtonIds[3] = R.id.drop_filter4_button;
		for (int i = 0; i < MAX_FILTER; i++) {
			mNameLabels[i] = (TextView) findViewById(mNameLabelIds[i]);
			mOpLabels[i] = (TextView) findViewById(mOpLabelIds[i]);
			mValueLabels[i] = (TextView) findViewById(mValueLabelIds[i]);
			mAddDropButtons[i] = (ImageButton) findViewById(mAddDropButtonIds[i]);
			mNameLabels[i].setOnClickListener(this);
			mOpLabels[i].setOnClickListener(this);
			mValueLabels[i].setOnClickListener(this);
			mAddDropButtons[i].setOnClickListener(this);
		}
		mHeadGroup1 = (ViewGroup) findViewById(R.id.head_group_1);
		mHeadGroup2 = (ViewGroup) findViewById(R.id.head_group_2);
		mHeadText1 = (TextView) mHeadGroup1.findViewById(R.id.head1_text);
		mHeadText2 = (TextView) mHeadGroup1.findViewById(R.id.head2_text);
		mHeadText3 = (TextView) mHeadGroup2.findViewById(R.id.head3_text);
		mHeadText4 = (TextView) mHeadGroup2.findViewById(R.id.head4_text);

        // The help button registers only a long-click listener here.
        findViewById(R.id.help_button).setOnLongClickListener(this);
        findViewById(R.id.history_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.reset_button).setOnClickListener(this);
        findViewById(R.id.apply_filter_button).setOnClickListener(this);
	}
	
	/**
	 * Always returns false, so touches are never consumed here.
	 */
	public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


}
