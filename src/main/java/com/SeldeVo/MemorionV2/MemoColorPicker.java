/*
 * Builds a grid of colour swatches for picking a colour, and the colour lists each mode offers.
 * getColorPicker stores the mode's list from HSVColors in the static sColors and the preselected
 * position in mHighlightPos. Its adapter reads both statics on every getView call, so the state is
 * shared by all pickers and reflects the most recent call. Every mode starts from two 24-hue rows.
 * Most other modes then either add rows or replace the list with their own colours.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

public class MemoColorPicker {
    /**
     * Read by index inside getView, so a picker created earlier also shows whatever list the
     * latest getColorPicker call stored here.
     */
    public static ArrayList sColors;
    private static ArrayList<View> mViews;
    private static Handler mHandler = new Handler();
    /**
     * Grid position that gets a drawn frame; -1 means no frame.
     */
    public static int mHighlightPos = -1;
    public static int sPreviousSelection = -1;
    public static boolean sRedrawSelection = false;
    private Context mContext;
    /**
     * Mode values passed to getColorPicker and HSVColors to choose the list and how swatches are
     * drawn.
     */
    static int CM_FONT = 0;
    static int CM_GENDER_PICK = 1;
    static int CM_GENDER = 2;
    static int CM_DAY = 3;
    static int CM_NIGHT = 4;
    static int CM_MARK = 5;
    static int CM_ANNOTATE = 6;
    static int N_HSV_COLORS = 24;
    static int N_ANNOTATE_COLORS = 16;
    /**
     * 24 * 2 = 48, which matches the number of entries in the two hue rows that HSVColors builds
     * before any mode-specific branch.
     */
    static int HSV_COLORS_OFFSET = N_HSV_COLORS*2;
    /**
     * Must be assigned before HSVColors runs in CM_MARK mode, since that branch reads its length.
     */
    static int [] sMarkColors = null;


    public MemoColorPicker(Context context) {
        mContext = context;

    }

    /**
     * Returns an unattached GridView. Each cell shows "Ab" in the colour, on a coloured or plain
     * background depending on borders and nightMode. The cell at preselect is framed shortly after
     * it is laid out.
     */
    public static View getColorPicker(final Context context, final int pColorMode, final boolean nightMode, final boolean borders, int preselect) {
        GridView view = new GridView(context);
        int w = context.getResources().getDimensionPixelSize(R.dimen.functions_height);
        // The column width is 72% of the functions_height dimension; for example, 100 px gives 72
        // px columns, and cells are sized to the same value below.
        int pad = w*72/100;  // maximale feste Spaltenbreite
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        view.setNumColumns(GridView.AUTO_FIT);
        view.setColumnWidth(pad);
        // The integer division drops fractions: density 2.0 gives 1 px horizontal and 2 px
        // vertical spacing, and density 1.0 gives 0 px horizontal spacing.
        view.setHorizontalSpacing(Math.round(Tools.sDm.density)/2);
        view.setVerticalSpacing(Math.round(Tools.sDm.density));
        view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setPadding(5, 5, 5, 5);
        view.setGravity(Gravity.CENTER);
        if (preselect >= 0) {
            view.setSelection(preselect);
        }
        mHighlightPos = preselect;
        sColors = MemoColorPicker.HSVColors(pColorMode);
        mViews = new ArrayList<View>(sColors.size());
        for (int i=0; i<sColors.size(); i++)
            mViews.add(new View(context));
        // Hier werden die Farben in die ColorPicker-View eingefüllt
        ArrayAdapter adapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_list_item_1, sColors){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView)super.getView(position, convertView, parent);
                v.setGravity(Gravity.CENTER);
                int col = (Integer)sColors.get(position);
                // With borders, every cell gets the same plain background (black at night, light
                // grey otherwise), and the colour shows only in the text.
                final int c = !borders ? col : (nightMode ? Color.argb(255, 0, 0, 0) : Color.argb(255, 240, 240, 240));
                // Frame colour for the highlighted cell; it differs between border and non-border
                // modes.
                final int c1 = !borders ? Color.argb(192, 128, 128, 128) : Color.argb(220, 255, 192, 0);
                v.setBackgroundColor(c);
                if (mHighlightPos >= 0 && position == mHighlightPos) {
                    final TextView tv = v;
                    final int cFinal = c;
                    final int c1Final = c1;

                    // Rahmen um die vorgewählte Farbe zeichnen, sobald die View ausgemessen ist
                    mHandler.postDelayed(() -> {
                        // If the view is still unmeasured after the delay, no frame is drawn and
                        // the plain background stays.
                        if (tv.getWidth() > 0) {
                            Bitmap bitmap;
                            bitmap = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            canvas.drawColor(cFinal);
                            Paint paint = new Paint();
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setColor(c1Final);
                            float w = 3.0f;
                            float wd = w * Tools.sDm.density;
                            paint.setStrokeWidth(wd);
                            // The rectangle is inset by half the stroke so the whole line stays
                            // inside the bitmap; at density 2 the 6 px stroke is inset by 3 px.
                            float h = wd / 2;
                            canvas.drawRect(h, h, tv.getWidth() - h, tv.getHeight() - h, paint);
                            tv.setBackground(new BitmapDrawable(tv.getResources(), bitmap));
                        }
                    }, 50);
                }
                v.setText("Ab");
                v.setTextSize(25);
                v.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                v.setTextColor(col);
                // Mark mode shows the colour as the background behind black text, overriding the
                // border background set above.
                if (pColorMode == CM_MARK) {
                    v.setTextColor(Color.BLACK);
                    v.setBackgroundColor(col);
                }
                v.setPadding(0, 0, 0, 0);
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                AbsListView.LayoutParams params=(AbsListView.LayoutParams)v.getLayoutParams();
                // Width and height both equal pad, so each cell starts out square.
                params.width=pad;
                params.height=pad;
                v.setLayoutParams(params);
                v.requestLayout();
                return v;
            }
        };
        view.setAdapter(adapter);
        return view;
    }

    /**
     * Returns boxed Integer ARGB colours in grid order. The list length depends on the mode: 48
     * for CM_GENDER_PICK, 56 for CM_FONT, 144 for CM_GENDER, and 24 for CM_ANNOTATE.
     */
    public static ArrayList HSVColors(final int pColorMode) {
        ArrayList colorArray = new ArrayList();
        // 360 / 24 = 15, so the loop produces hues 0, 15, … 345, which is 24 colours.
        int colorsHue = 360 / (N_HSV_COLORS+0);
        for (int i=0; i<360; i+=colorsHue) {
            colorArray.add(HSVColor(i, 1.0f, 1.0f));
        }
        if (pColorMode != CM_ANNOTATE) {
            for (int i = 0; i < 360; i+=colorsHue) {
            }
        }
        // The condition is always true, so every mode first holds 48 colours; modes that clear the
        // list below discard them.
        if (true || pColorMode == CM_DAY) {
            for (int i = 0; i < 360; i+=colorsHue) {
                colorArray.add(HSVColor(i, 1.0f, 0.75f));
            }
        }
        // Adds four more 24-hue rows with lower saturation and brightness, giving 144 colours.
        if (pColorMode == CM_GENDER) {  // um schönen Überblick über die verschiedenen Personen-Farben zu bekommen ...
            for (int i = 0; i < 360; i+=colorsHue) {
                colorArray.add(HSVColor(i, 0.50f, 0.9f));
            }
            for (int i = 0; i < 360; i+=colorsHue) {
                colorArray.add(HSVColor(i, 0.50f, 0.66f));
            }
            for (int i = 0; i < 360; i+=colorsHue) {
                colorArray.add(HSVColor(i, 0.25f, 0.9f));
            }
            for (int i = 0; i < 360; i+=colorsHue) {
                colorArray.add(HSVColor(i, 0.25f, 0.66f));
            }
        }
        if (pColorMode == CM_FONT) {
            // Adds greys at brightness 0, 0.14, … 0.98, which is 8 values, because the next step,
            // 1.12, exceeds 1.
            for (float f=0; f<=(1.0); f+=0.14f) {  // Graustufen von Schwarz nach Weiß
                colorArray.add(HSVColor(0, 0.0f, f));
            }
        }
        // Replaces everything with a copy of sMarkColors, in the same order.
        if (pColorMode == CM_MARK) {
            colorArray.clear();
            for (int i=0; i<sMarkColors.length; i++)
                colorArray.add(sMarkColors[i]);
        }
        if (pColorMode == CM_ANNOTATE) {

            colorArray.clear();
            // Integer division gives 22, not 22.5. The loop stops before 338, so it yields hues 0,
            // 22, … 330, which is 16 colours.
            colorsHue = 360 / (N_ANNOTATE_COLORS+0);
            for (int i=0; i<360-colorsHue; i+=colorsHue) {
                colorArray.add(HSVColor(i, 1.0f, 1.0f));
            }
            // Trace: removing index 4 drops hue 88. Yellow then goes in at index 3, which shifts
            // hue 66 to index 4 and hue 132 to index 6. The next removal drops hue 132, leaving 15
            // hues.
            colorArray.remove(4);
            colorArray.add(3, Color.YELLOW);  // Gelb vorne einfügen
            colorArray.remove(6);
            if (true) {
                // Steps of 0.1249 give 9 greys from 0 to 0.9992, for 24 colours in total.
                for (float f = 0; f <= (1.0); f += 0.1249f) {  // Graustufen von Schwarz nach Weiß
                    colorArray.add(HSVColor(0, 0.0f, f));
                }
            }
        }
        if (pColorMode == CM_DAY) {
            colorArray.clear();
            if (true) {
                // Replaces the list with dark greys from black, in steps of 0.05 up to 0.4.
                for (float f = 0; f <= (0.4); f += 0.05f) {  // dunkle Graustufen ab Schwarz
                    colorArray.add(HSVColor(0, 0.0f, f));
                }
            }

            String string = "" +
                    "#B51B00 #B5351E #B54E3C #B5685B #B58279\n" +
                    "#CB6600 #CB7722 #CB8844 #CB9966 #CBA987\n" +
                    "#887300 #887717 #887A2D #887E44 #88815B\n" +
                    "#5B4000 #5B450F #5B491E #5B4E2D #5B523D\n" +
                    "#258800 #368817 #46882D #578844 #67885B\n" +
                    "#526D0E #576D1E #5B6D2E #606D3D #646D4D\n" +
                    "#0008BF #2027BF #4045BF #5F64BF #7F82BF\n" +
                    "#00599F #1B659F #35709F #507C9F #6A889F\n" +
                    "#6C01BA #7920BA #863FBA #935EBA #A07CBA\n" +
                    "#9E00B5 #A21EB5 #A63CB5 #A95BB5 #AD79B5";
            // The regex splits on a single space or a newline. An extra space would produce an
            // empty token, which Color.parseColor rejects with an exception. The day table yields
            // 50 colours.
            String[] substrings = string.split("( |\\n)");
            for (String substring : substrings) {
                colorArray.add(Color.parseColor(substring));
            }
        }
        if (pColorMode == CM_NIGHT) {
            colorArray.clear();
            // Light greys from 1.0 down in steps of 0.039 while at least 0.70: 1.0, 0.961, …
            // 0.727, which is 8 values.
            for (float f=1.0f; f>=0.70; f-=0.039f) {
                colorArray.add(HSVColor(0, 0.0f, f));
            }
            String string = "" +
                    "#CCAD27 #CCB242 #CCB75E #CCBD79 #CCC295\n" +
                    "#CB8C2B #CB9746 #CBA160 #CBAC7B #CBB696\n" +
                    "#EAC579 #EACB8C #EAD19F #EAD7B2 #EADEC5\n" +
                    "#EF6E36 #EF8355 #EF9974 #EFAE93 #EFC4B2\n" +
                    "#A7CD4A #ADCD60 #B3CD76 #BACD8C #C0CDA1\n" +
                    "#6DCD49 #7DCD5F #8DCD75 #9DCD8B #ADCDA1\n" +
                    "#3086CD #4A92CD #649ECD #7EA9CD #98B5CD\n" +
                    "#6060E0 #7575E0 #8B8BE0 #A0A0E0 #B5B5E0\n" +
                    "#7D06FF #932FFF #A859FF #BE82FF #D4ACFF";
            // The night table yields 45 parsed colours after the greys.
            String[] substrings = string.split("( |\\n)");
            for (String substring : substrings) {
                colorArray.add(Color.parseColor(substring));
            }
        }
        return colorArray;
    }

    /**
     * Fully opaque colour from HSV; hue is in degrees, and saturation and brightness are in the
     * range 0 to 1.
     */
    public static int HSVColor(float hue, float saturation, float brightness) {
        return Color.HSVToColor(0xff, new float[] {hue, saturation, brightness});
    }


}
