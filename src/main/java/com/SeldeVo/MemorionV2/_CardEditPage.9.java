package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.speech.RecognitionListener;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class _CardEditPage extends MemoActivity implements
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnKeyListener,
        Animation.AnimationListener,
        DialogInterface.OnDismissListener,
        View.OnTouchListener,
        View.OnFocusChangeListener,
        RecognitionListener {

    private ImageButton mUpButton;
    private ScrollView mScrollView;
    private GraphBase[] mGraphs;
    private Button mFitMinutesSetsButton;
    private Button mFitCumulativeButton;
    private Button mFitSplitByWorkoutButton;

    public static HashMap<Integer, Integer> mMapToGraph = null;

    private int WO_PLOT_IDX;
    private int WO_PIE_IDX;
    private final String[] GRAPH_TITLES;
    private ImageView[] mPlotViews;

    private EditText[] mFieldEdits;
    private String mFileName;
    private int mSelStart;
    private int mSelEnd;
    /**
     * These statics keep the fitness display choices across instances of this activity for the
     * life of the process.
     */
    private static boolean mShowSets = false;
    private static int mFitPlotMode = 0;
    private static boolean mSplitByWorkout = false;

    private void handleTabs(boolean addTab) {
        final EditText input = (EditText) getCurrentFocus();

        if (input != null) {
            if (!(input instanceof EditText)) return;
        } else {
            return;
        }

        Editable fieldData = input.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(fieldData);
        String fieldText = builder.toString();

        int[] lineIdxs = extendToFullLines(input);
        int lineEnd = lineIdxs[1];

        int boundarySkip = 1;
        int boundaryIncrement = 0;

        int cursorStart = input.getSelectionStart();
        int cursorEnd = input.getSelectionEnd();
        char tabChar = '⇥';
        if (addTab) {
            // An empty range gets a single tab at lineEnd instead of one per line. The start then
            // moves by the initial boundarySkip of 1.
            if (lineIdxs[0] == lineEnd) {
                builder.insert(lineEnd, String.valueOf(tabChar));
                boundaryIncrement++;
            } else {
                boundarySkip = 0;
                while (lineEnd > lineIdxs[0]) {
                    int pos = lineEnd - 1;//previous line
                    // Lines are walked from the selection's end back to its start, and fieldText
                    // stays the unedited text. Because each insert lands before all earlier ones,
                    // the offsets from fieldText still match builder. For "ab\ncd" with range
                    // [0,5], tabs go in at 3 and then at 0.
                    lineEnd = fieldText.lastIndexOf("\n", pos);
                    int lineStart = lineEnd + 1;
                    builder.insert(lineStart, String.valueOf(tabChar));
                    boundaryIncrement++;
                    // boundarySkip counts only the tabs inserted at or before the selection start,
                    // because only those move the start. boundaryIncrement counts every tab, and
                    // every tab moves the end.
                    if (lineStart <= cursorStart) boundarySkip++;
                }
            }
            //update state
            input.setText(builder);
            if (cursorStart != cursorEnd) {
                input.setSelection(cursorStart + boundarySkip, cursorEnd + boundaryIncrement);
            } else {
                input.setSelection(cursorStart + boundarySkip);
            }
        } else {
            if (lineEnd > lineIdxs[0]) {
                boundarySkip = 0;
                while (lineEnd > lineIdxs[0]) {
                    int pos = lineEnd - 1;//previous line
                    // When there is no earlier newline, lastIndexOf gives -1, so lineStart is 0
                    // and the loop ends after the first line.
                    lineEnd = fieldText.lastIndexOf("\n", pos);
                    int lineStart = lineEnd + 1;
                    // Only lines that begin with the tab mark lose a character. Unmarked lines
                    // leave both counters unchanged.
                    if (fieldText.charAt(lineStart) == tabChar) {
                        builder.delete(lineStart, lineStart + 1);
                        boundaryIncrement++;
                        if (lineStart <= cursorStart) boundarySkip++;
                    }
                }
                //update state
                input.setText(builder);
                if (cursorStart != cursorEnd) {
                    input.setSelection(cursorStart - boundarySkip, cursorEnd - boundaryIncrement);
                } else {
                    input.setSelection(cursorStart - boundarySkip);
                }
            }
        }
    }

    //add tabs based on mind map structure
    private void addTabs() {
        final EditText input = (EditText) getCurrentFocus();

        if (input == null) return;
        if (!(input instanceof EditText)) return;

        Editable fieldData = input.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(fieldData);

        String fieldText = builder.toString();
        Matcher map = Constants.MIND_MAP_PATTERN.matcher(fieldText);

        if (map.find()) {
            int startSub = map.start(3);
            // The last character of group 3 stays outside the rewritten range.
            int endSub = map.end(3) - 1;
            String subText = fieldText.substring(startSub, endSub);
            String[] lines = subText.split("\n", -1);
            //collect the distinct widths of leading spaces, sorted ascending
            java.util.List<Integer> indexToSpaces = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int lengthOfSpaces = 0;
                while (line.length() > lengthOfSpaces && (line.charAt(lengthOfSpaces) == ' ' || line.charAt(lengthOfSpaces) == '\u00a0')){
                    lengthOfSpaces++;
                }
                int indexOfInsertion = 0;
                while (indexToSpaces.size() > indexOfInsertion && indexToSpaces.get(indexOfInsertion) < lengthOfSpaces)
                    indexOfInsertion++;
                if (indexOfInsertion >= indexToSpaces.size())
                    indexToSpaces.add(lengthOfSpaces);
                else if (indexToSpaces.get(indexOfInsertion) > lengthOfSpaces)
                    indexToSpaces.add(indexOfInsertion, lengthOfSpaces);
            }
            // split with -1 always yields at least one line, so the list is never empty. A single
            // width of 0 means nothing is indented.
            if (indexToSpaces.size() > 1 || indexToSpaces.get(0) != 0) {
                // Widths are converted from widest to narrowest. A converted line starts with ⇥
                // rather than a space, so narrower patterns no longer take a part of its indent.
                // Width index i becomes i+1 marks.
                for (int i = indexToSpaces.size() - 1; i >= 0; i--) {
                    // A width of 0 sits at index 0 and is handled last. Its pattern matches every
                    // line, including converted ones, so each line then gains one more ⇥.
                    Pattern pattern = Pattern.compile("^[ \u00a0]{" + indexToSpaces.get(i) + "}");
                    for (int x = 0; x < lines.length; x++) {
                        Matcher m = pattern.matcher(lines[x]);
                        if (m.find()) {
                            // The mark string holds 16 characters, so this covers up to 16
                            // distinct indent widths.
                            lines[x] = "\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5\u21e5".substring(0, i+1) + lines[x].substring(indexToSpaces.get(i));
                        }
                    }
                }

                String newText = Tools.concatStrings(lines, "\n");
                // This edits the field's live Editable in place rather than calling setText.
                fieldData.replace(startSub, endSub, newText);
            } else {
                Alerts.shortToast(mContext, R.string.note_nothing_to_do, Gravity.TOP);
            }
        }
    }

    private boolean isWithinTextBlockOtherThan(String canInTypeString) {

        EditText editField = null;
        final View focus = getCurrentFocus();
        if (focus != null && focus instanceof EditText) editField = (EditText) focus;

        if (editField != null) {
            Matcher matcher = Constants.ANY_ADV_TEXT_BLOCK.matcher(editField.getText().toString());
            int cursorStart = editField.getSelectionStart();
            int cursorEnd = editField.getSelectionEnd();
            while (matcher.find()) {
                // The comparisons are strict, so a cursor on a block's first or last character
                // counts as outside.
                if (matcher.start() < cursorStart && matcher.end() > cursorEnd) {
                    if (matcher.group(2).equals(canInTypeString)) {
                        // Returns true when the caller should stop: there is no edit field, or the
                        // cursor is inside a block of another type. Being inside a block of the
                        // same type, or in no block, returns false.
                        return false;
                    } else {
                        Alerts.shortToast(mContext, R.string.toast_no_text_blocks_nesting, Gravity.CENTER);
                        return true;
                    }
                }
            }
        } else {
            Alerts.longToast(mContext, R.string.err_place_cursor_in_edit_field);
            return true;
        }
        return false;
    }

    private int[] isWithinTextBlock(String[] canInTypeStrings, String canInside) {
        EditText editField = null;
        final View focus = getCurrentFocus();
        if (focus != null && focus instanceof EditText) editField = (EditText) focus;

        if (editField != null) {
            String fieldText = editField.getText().toString();
            Matcher matcher = Constants.ANY_ADV_TEXT_BLOCK.matcher(fieldText);
            int cursorStart = editField.getSelectionStart();
            int cursorEnd = editField.getSelectionEnd();
            while (matcher.find()) {
                // Unlike isWithinTextBlockOtherThan, a cursor at the block's start counts as
                // inside here.
                if (matcher.start() <= cursorStart && cursorEnd < matcher.end()) {
                    if (Tools.contains(canInTypeStrings, matcher.group(2))) {
                        if (canInside == null || canInside.isEmpty()) {
                            return new int[]{matcher.start(), matcher.end()};
                        } else if (canInside.equals("[inner}")) {
                            return new int[]{matcher.start(3), matcher.end(3)};
                        } else {
                            cursorStart = fieldText.indexOf(canInside, matcher.start());
                            // The first occurrence after the block start is used only if it lies
                            // before the block end.
                            if (cursorStart > 0 && cursorStart < matcher.end()) {
                                return new int[]{cursorStart, cursorStart + canInside.length()};
                            }
                        }
                    }
                }
            }
        } else {
            Alerts.longToast(mContext, R.string.err_place_cursor_in_edit_field);
        }
        // null means there is no edit field, no matching block, or no occurrence inside it.
        return null;
    }

    private int getTextBlockSubBarIdx() {
        EditText editField = null;
        final View focus = getCurrentFocus();
        if (focus != null && focus instanceof EditText) editField = (EditText) focus;

        if (editField != null) {
            Matcher matcher = Constants.ANY_ADV_TEXT_BLOCK.matcher(editField.getText().toString());
            int cursorStart = Math.max(0, editField.getSelectionStart());
            cursorStart = Math.min(editField.getText().length(), cursorStart);
            int cursorEnd = Math.max(0, editField.getSelectionEnd());
            // After clamping, cursorEnd never exceeds cursorStart, so a forward selection
            // collapses to its start before any block is tested.
            cursorEnd = Math.min(cursorStart, cursorEnd);
            editField.setSelection(cursorStart, cursorEnd);
            while (matcher.find()) {

                if (matcher.start() <= cursorStart && matcher.end() >= cursorEnd) {
                    // MindMap and DragMap both map to sub-bar 8.
                    if (matcher.group(2).equals("MindMap")) {
                        return 8;
                    } else if (matcher.group(2).equals("FlowChart")) {
                        return 4;
                    } else if (matcher.group(2).equals("PieChart")) {
                        return 5;
                    } else if (matcher.group(2).equals("Annotation")) {
                        return 6;
                    } else if (matcher.group(2).equals("Occlusion")) {
                        return 7;
                    } else if (matcher.group(2).equals("DragMap")) {
                        return 8;
                    }
                }
            }
            String selectedString = editField.getText().toString().substring(cursorStart, cursorEnd);
            if (Tools.isImageFileName(selectedString))
                return 10;
            Object tagStart = editField.getTag();
            // The field tag holds an Integer position, and the word just before it is tested for
            // an image file name.
            if (tagStart != null && Tools.isImageFileName(getWordUnderCursor((Integer) tagStart - 1, true, "", false, true))) {
                return 10;
            }
        } else {
            Alerts.longToast(mContext, R.string.err_place_cursor_in_edit_field);
        }
        return 0;
    }

    private void showFitnessStat() {
        // These GraphBase statics are shared, so each opening resets them to binned,
        // non-cumulative plots.
        GraphBase.sShowAsBins = true;
        GraphBase.sCummulative = false;
        GraphBase.setGraphSize(mContext, 0, 1);
        int howMany;
        howMany = GRAPH_TITLES.length;
        mPlotViews = new ImageView[howMany];
        mPlotViews[0] = (ImageView) findViewById(R.id.plot_1_view);
        mPlotViews[1] = (ImageView) findViewById(R.id.plot_2_view);

        mFitMinutesSetsButton = (Button) findViewById(R.id.fitness_minutes_sets_button);
        mFitCumulativeButton = (Button) findViewById(R.id.fitness_cumulative);
        mFitSplitByWorkoutButton = (Button) findViewById(R.id.fitness_spilt_by_workout);
        mFitMinutesSetsButton.setText(mShowSets ? "Sets" : "Minutes");
        mFitMinutesSetsButton.setBackgroundResource(mShowSets ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
        // sCummulative was just set to false above, so this always shows the unpressed background.
        mFitCumulativeButton.setBackgroundResource(GraphBase.sCummulative ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);
        mFitSplitByWorkoutButton.setBackgroundResource(mSplitByWorkout ? R.drawable.ic_standard_button_down : R.drawable.ic_standard_button);

        // Plot view index maps to the same graph index. Twice the capacity keeps the map from
        // resizing.
        mMapToGraph = new HashMap<>(2 * GRAPH_TITLES.length);
        for (int nowAt = 0; nowAt < mPlotViews.length; nowAt++) {

            mMapToGraph.put(nowAt, nowAt);
            mPlotViews[nowAt].setTag(nowAt);
            mPlotViews[nowAt].setOnTouchListener(this);
        }
        mGraphs = new GraphBase[GRAPH_TITLES.length];
        GraphBase.sImageViews = mPlotViews;
        GraphBase.sBitmaps = new Bitmap[GRAPH_TITLES.length];
        updateFitness(true);
    }

    private void updateFitness(boolean checkMax) {
        String stats = FileIo.readFromFile(Settings.mSdPath, "TotalFitness.txt");
        FitList workouts = new FitList(stats);
        // With no workouts, no plot or pie is drawn.
        if (workouts.workouts.size() > 0) {
            // Modes 0 to 2 plot by day, week or 30-day month. Higher modes plot by hour of day or
            // by weekday.
            if (mFitPlotMode < 3) {
                updateFitnessPlot(workouts, checkMax);
            } else {
                updateFitnessPlot2(workouts);
            }
            updateFitnessPie(workouts);
        }
    }

    private void updateFitnessPlot(FitList workouts, boolean checkMax) {
        String perWeek = "/Day";
        String durationOrSets = " Duration";
        String yAxis = "Minutes";
        int maxWeeks = -29;
        int latestWeek = -14;
        int daysPerWeek = 1;
        switch (mFitPlotMode) {
            case 0:
                daysPerWeek = 1;
                durationOrSets = " Duration";
                perWeek = "/Day";
                maxWeeks = -29;
                latestWeek = -14;
                break;
            case 1:
                daysPerWeek = 7;
                durationOrSets = " Duration";
                perWeek = "/Week";
                maxWeeks = -52;
                latestWeek = -12;
                break;
            case 2:
                daysPerWeek = 30;
                durationOrSets = " Duration";
                perWeek = "/Month";
                maxWeeks = -48;
                latestWeek = -12;
                break;
        }
        if (mShowSets) durationOrSets = " Sets";
        if (mShowSets) yAxis = "Sets";
        int currentWeek = CardDatabase.getTodayAsDay() + 1;
        // Bucket of the first workout relative to tomorrow. Zero or below is expected, and
        // workouts.get(0) must be the earliest entry. With weekly buckets and the first workout 14
        // days back, it is -2.
        int firstWeek = (int) Math.floor((workouts.workouts.get(0).dateTime - currentWeek) / daysPerWeek);
        String[] names;
        if (mSplitByWorkout) {
            names = workouts.getWorkoutNames(mShowSets, false);
        } else {
            names = new String[]{""};
        }
        GraphBase.sNodeNames = names;
        int howMany = names.length;
        int[][] results = new int[howMany][];
        // Bucket count from firstWeek up to 0 inclusive. For -2 this is 3 buckets, with dates
        // {-14, -7, 0}.
        int isEmpty = 1 - firstWeek;
        for (int i = 0; i < howMany; i++) {
            results[i] = new int[isEmpty];
        }
        int[] dates = new int[isEmpty];
        for (int i = 0; i < isEmpty; i++) {
            dates[i] = (firstWeek + i) * daysPerWeek;
            for (int z = 0; z < howMany; z++) {
                results[z][i] = 0;
            }
        }
        for (FitWorkout today : workouts.workouts) {
            int id = mSplitByWorkout ? Tools.findInStrings(names, today.title) : 0;
            // Maps each workout to 0..isEmpty-1. This holds only if no workout is earlier than
            // get(0) or later than today.
            int index = (int) Math.floor((today.dateTime - currentWeek) / daysPerWeek) - firstWeek;
            results[id][index] += mShowSets ? today.sets : today.totalMin * 60 + today.totalSec;
        }
        //seconds to rounded minutes
        if (!mShowSets) for (int i = 0; i < isEmpty; i++) {
            for (int z = 0; z < howMany; z++) {
                // Seconds are summed per bucket and then rounded to the nearest minute: 89 s gives
                // 1, 90 s gives 2.
                results[z][i] = (results[z][i] + 30) / 60;
            }
        }

        int plotNum = WO_PLOT_IDX;
        String title = "Workout" + durationOrSets + perWeek;
        String till = "Date";
        String measure = " Days";
        // This clamps the window start to between maxWeeks and latestWeek buckets back. In mode 0
        // with firstWeek -5, it shows 14 days: max(-29, -5) = -5, then min(-14, -5) = -14.
        int minL = Math.max(maxWeeks, firstWeek);
        minL = Math.min(latestWeek, minL);
        int maxL = 0;
        int showDots = 1;
        int[] plotParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        int ignoreSlopeBelow = 0;
        int roundTo = 0;
        int firstDay = firstWeek * daysPerWeek;
        mGraphs[plotNum] = new PlotBase(title, "wd", till, measure, yAxis, results, dates, null, firstDay, maxL, firstDay, 0, plotParams, showDots, null, ignoreSlopeBelow, 3, roundTo, plotNum, 0);
        if (checkMax) {
            ((PlotBase) mGraphs[plotNum]).xMin = minL * daysPerWeek;
            ((PlotBase) mGraphs[plotNum]).xMax = 0;
        }
        mGraphs[plotNum].setViewIdx(plotNum);
        mPlotViews[plotNum].setVisibility(View.VISIBLE);
        mGraphs[plotNum].draw(mContext);
    }

    private void updateFitnessPlot2(FitList workouts) {
        boolean hourPlot = mFitPlotMode == 3;
        int elements = hourPlot ? 25 : 8;
        String[] names;
        if (mSplitByWorkout)
            names = workouts.getWorkoutNames(mShowSets, false);
        else
            names = new String[]{""};
        GraphBase.sNodeNames = names;
        int howMany = names.length;
        int[][] results = new int[howMany][];
        int[] dates = new int[elements];
        for (int i = 0; i < howMany; i++) {
            results[i] = new int[elements];
        }
        for (int i = 0; i < elements; i++) {
            dates[i] = i;
            for (int z = 0; z < howMany; z++) {
                results[z][i] = 0;
            }
        }
        for (FitWorkout workout : workouts.workouts) {
            int id = mSplitByWorkout ? Tools.findInStrings(names, workout.title) : 0;
            int add = mShowSets ? workout.sets : workout.totalMin * 60 + workout.totalSec;
            if (hourPlot) {
                // The fractional part of dateTime selects an hour slot from 0 to 23. The 25th slot
                // stays 0 and ends the 0..24 axis.
                int index = (int) Math.floor(24. * (workout.dateTime - Math.floor(workout.dateTime)));
                results[id][index] += add;
            } else {
                // Gives 0..6 for non-negative dateTime. The 8th slot stays 0 and ends the 0..7
                // axis.
                int index = (int) Math.floor(Math.floor(workout.dateTime + 3.)) % 7;
                results[id][index] += add;
            }
        }
        //seconds to rounded minutes
        if (!mShowSets) for (int i = 0; i < elements; i++) {
            for (int z = 0; z < howMany; z++) {
                results[z][i] = (results[z][i] + 30) / 60;
            }
        }
        int plotNum = WO_PLOT_IDX;
        String title = hourPlot ? "Hour of Workout" : "Day of Week";
        String till = hourPlot ? "Time of Day" : "Week Day";
        String measure = "";
        String yAxis = mShowSets ? "Sets" : "Minutes";
        int maxL = hourPlot ? 24 : 7;
        int showDots = 1;
        int[] plotParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        int roundTo = 0;
        mGraphs[plotNum] = new PlotBase(title, "wtod", till, measure, yAxis, results, dates, null, 0, maxL, 0, maxL, plotParams, showDots, null, hourPlot ? -1 : 1, 2, roundTo, plotNum, 0);
        mGraphs[plotNum].setViewIdx(plotNum);
        mPlotViews[plotNum].setVisibility(View.VISIBLE);
        mGraphs[plotNum].draw(mContext);
    }

    private void updateFitnessPie(FitList workouts) {
        String[] names = workouts.getWorkoutNames(mShowSets, true);
        int[] results = new int[names.length];
        for (FitWorkout workout : workouts.workouts)
            results[Tools.findInStrings(names, workout.title)] += mShowSets ? workout.sets : workout.totalMin * 60 + workout.totalSec;
        int graphIdx = WO_PIE_IDX;
        String[] passFail = names;
        String measure = "workouts";
        mGraphs[graphIdx] = new GraphPie("Workouts", measure, passFail, null, new int[][]{results}, false, true, 0, graphIdx, Color.BLACK, R.string.grades_chart_help);
        mGraphs[graphIdx].setViewIdx(graphIdx);
        mPlotViews[graphIdx].setVisibility(View.VISIBLE);
        mGraphs[graphIdx].draw(mContext);
    }

    private void setSaveViewHeight() {
        int viewHidden = (int) (mUpButton.getY() - 10 * Tools.sDm.density);
        int statusHeight = mScrollView.getHeight();
        // The spacer fills the scroll view below a point 10 dp above the up button.
        int viewHeight = statusHeight - viewHidden;
        View saveView = findViewById(R.id.card_edit_bottom_space);
        saveView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
    }

    private void extentSelectedWordWithExtension(int idx, String whichWordEnds) {
        // Requires mSelStart <= mSelEnd <= text length. When the suffix follows the selection, the
        // selection is widened over it. Otherwise, unless the selection already ends with the
        // suffix, the selection collapses to its end.
        if (mFieldEdits[idx].getText().toString().substring(mSelEnd).startsWith(whichWordEnds)) {
            mSelEnd += whichWordEnds.length();
            mFieldEdits[idx].setSelection(mSelStart, mSelEnd);
        } else if (!mFieldEdits[idx].getText().toString().substring(mSelStart, mSelEnd).endsWith(whichWordEnds)) {
            mFileName = " " + mFileName;
            mSelStart = mSelEnd;
        }
    }
    private String getWordUnderCursor(int idx, boolean wideScope, String prefExc, boolean includingEnd) {
        // Same as the five-argument form with the last flag false.
        return getWordUnderCursor(idx, wideScope, prefExc, includingEnd, false);
    }

}
