/*
 * Models one image annotation. It is drawn as a text label, optionally joined to a target point by
 * a polyline, or as a bare line, a wide translucent marker stroke, a shape frame or a crop
 * rectangle spanning the label and target points. setLabel classifies the item from its text and
 * from whether its target sits at the origin, and sets the flags (isFrame, hasLabel, hasVector,
 * hasParam) that draw and selectItemAt branch on. draw turns the per-mille positions into pixels
 * and builds linePoints for line type 'd', 'h', 's' or 'v', rounding corners by splicing in
 * quadratic Bezier samples; it then paints arrows, the line, the label shape and text, and the
 * selection handles, and with step 0 the arrow, line and text parts append SVG markup to ai.sbSVG
 * instead of painting. draw leaves pixel positions, rSel, rIn, rOut, centerX/centerY, the delete
 * and clone button spots and linePoints in fields, and selectItemAt and getClosestItemTo hit-test
 * against those values, so they reflect the latest draw.
 */
package com.SeldeVo.MemorionV2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.util.ArrayList;

/**
 Data structure and methods for a Label Item.
 Depending on its label text and target, an item is drawn as:
 - a text label, with or without a line to a target point
 - a line without label
 - a wide translucent marker stroke
 - a shape frame between the label and target points
 - a crop rectangle between the label and target points
 */
public class LabelItem extends AnnotateItem {
    // CONSTANTS
    private static float[][] WEIGHTS;  // to compute the Bezier points for quadratic polyline
    /**
     * Both tables are static and filled lazily on first use, so all instances share them; row k
     * holds the weight of control point k at each sample position. WEIGHTS2 is read only by
     * insertQuadBezier.
     */
    private static float[][] WEIGHTS2; // to compute the Bezier points for quadratic polyline

    /**
     * Indices 2 to 5 hold the texts that setLabel maps to LT_LINE through LT_CROP, so each of
     * those type constants indexes its own character; indices 0 and 1 are spaces because those two
     * types are chosen by the target position, not by the text.
     */
    final static String LABEL_CHARS = "  ─▬◊✄"; // 2 spaces for standard label, then characters for special label types
    /**
     * The numeric order of these types is relied on: setLabel derives isFrame from >= LT_SHAPE and
     * hasLabel from <= LT_LABEL, and draw puts the label-point disk on every type >= LT_LINE, so a
     * new type must be slotted in with that in mind.
     */
    final static int LT_LABEL_W_LINE = 0; // text label with a line to the target
    final static int LT_LABEL        = 1; // text label without target
    final static int LT_LINE         = 2; // line without label ('─')
    final static int LT_MARKER       = 3; // wide translucent marker stroke ('▬')
    final static int LT_SHAPE        = 4; // shape frame between label and target points ('◊')
    final static int LT_CROP         = 5; // crop rectangle between label and target points ('✄')

    /**
     * setLabel compares the effective text with this hint: a blank label is treated as this text
     * for sizing and type detection, and either case scales lenTextMult by 0.7. It is public and
     * not final, so assigning another value changes which literal label setLabel treats as the
     * hint.
     */
    public static String TAP_TO_EDIT = "Double-tap//to edit";

    /**
     * Each addQuadBezier call appends N_BEZIER samples, and each insertQuadBezier call replaces
     * one control point with N_BEZIER2 - 2 = 13 samples, a net gain of 12 points. With 15 samples,
     * index 7 has t = 7 / 14 = 0.5, which draw relies on to read the curve midpoint.
     */
    private final int N_BEZIER = 15, N_BEZIER2 = 15; // #points used in Bezier interpolation
    public int labelType = LT_LABEL_W_LINE;      // LT_LABEL_W_LINE, ...
    /**
     * These flags are recomputed together by setLabel from labelType; draw branches on isFrame
     * first, then hasVector, then hasLabel, and selectItemAt uses hasVector and isFrame.
     */
    public boolean hasVector = false;     // whether the label type has vector from target to label
    public boolean hasParam  = false;     // whether the line shape can be adjusted by lineParam
    public boolean hasLabel  = false;     // whether to draw the text label
    public boolean isFrame   = false;     // whether drawn as a rectangle between label and target points

    /**
     * Polyline from the label (index 0) to the target (last index) in pixels, rebuilt by each draw
     * of a vector type and kept afterwards, because selectItemAt samples its middle for touches
     * and the 's' handle reads its slope there. Arrow drawing moves its end points in place.
     */
    private ArrayList<PointF> linePoints = new ArrayList<PointF>();

    /**
     * Positions are per-mille of the image size, converted to pixels in draw. The tag is '#' plus
     * the z value, and any '■' characters are stripped from the text before setLabel runs.
     * setLabel is called last, so the type it picks sees whatever targetXSc and targetYSc the
     * superclass constructor left.
     */
    public LabelItem(AnnotateImage image, String text, int lblCntrOffsXSc, int lblCntrOffsYSc,
                     int kind, int animTemp, int z, int lineGroup,
                     String bColor, String bgColor, String txtColor) {
        super(image, kind, animTemp, z, lineGroup, bColor, bgColor, txtColor);
        tag       = "#" + z;
        labelXSc   = lblCntrOffsXSc;
        labelYSc   = lblCntrOffsYSc;
        setLabel(text.replace("■",""));
    }

    /**
     * Reads placement from the arrows string: its first character becomes loc and an optional
     * second digit becomes locIdx, e.g. a second character '3' gives '3' - '0' = 3. The label goes
     * to 200 per mille across and curved per mille down, and the tag uses temp instead of z.
     */
    public LabelItem(AnnotateImage image, String text, int anim, int curved, String arrows, int temp, int z,
                     String bColor, String bgColor, String txtColor) {
        super(image, anim, curved, temp, z, bColor, bgColor, txtColor);
        tag      = "#" + temp;
        setLabel(text);
        loc      = arrows.charAt(0);
        if(arrows.length() > 1) locIdx = arrows.charAt(1) - '0';
        labelXSc = 200;
        labelYSc = curved;
    }

    @Override
    public void setLabel(String lbl) {
        label        = lbl;
        // The multiplier falls linearly with the length of the text as given, before the hint
        // substitution below: length 0 gives 128 / 128 = 1.0, length 20 gives 108 / 128 ≈ 0.84,
        // and any length of 38 or more is capped at 90 / 128 ≈ 0.70.
        lenTextMult  = Math.max(90, 128 - lbl.length()) / 128f; //  longer text => smaller
        // Only the local copy changes; the field label keeps the blank text, while the checks
        // below see the hint.
        if(lbl.trim().isEmpty()) lbl = TAP_TO_EDIT;            // empty label shows the edit hint
        // A blank label and a literal hint label both get 0.7 times the multiplier, e.g. 1.0
        // becomes 0.7.
        if(lbl.equals(TAP_TO_EDIT)) lenTextMult *= 0.7f;

        // Special types are recognised only when the whole text equals one of these characters;
        // anything else, including those characters mixed with other text, stays a text label with
        // a line.
        labelType  = LT_LABEL_W_LINE;
        if(lbl.equals("─")) labelType = LT_LINE;
        if(lbl.equals("▬")) labelType = LT_MARKER;
        if(lbl.equals("◊")) labelType = LT_SHAPE;
        if(lbl.equals("✄")) labelType = LT_CROP;
        // A target stored at (0, 0) per mille means no target, and this test runs last, so it
        // overrides the character types: '─' without a target becomes a plain text label.
        if((targetXSc == targetYSc) && (targetXSc == 0)) labelType = LT_LABEL;
        // Resulting flags: LT_LABEL_W_LINE has label, vector and param; LT_LABEL has label only;
        // LT_LINE has vector and param; LT_MARKER has vector but no param, as its line is forced
        // straight in draw; LT_SHAPE and LT_CROP are frames with none of the others.
        isFrame      = labelType >= LT_SHAPE;
        hasLabel     = labelType <= LT_LABEL;
        hasVector    = !isFrame && (labelType != LT_LABEL);
        hasParam     = hasVector && (labelType != LT_MARKER);
    }

    /**
     * Draw the item on the canvas, or append it to the SVG export when step is 0
     */
    @Override
    public void draw(Canvas canvas, int step, boolean complete) {
        // The superclass part is drawn only when complete is set; everything below runs on every
        // call and recomputes pixel positions from the per-mille fields.
        if(complete) super.draw(canvas, step, complete);

        // One Paint is reused for every element below, so each section sets the colour, style,
        // alpha and stroke width it needs, and some sections restore them for later ones.
        Paint pb = new Paint();
        pb.setTextSize(fontSize);
        pb.setAntiAlias(true);
        // Base size unit in pixels, from the image unit scaled by ai.sf and rounded; line widths,
        // arrow heads and crop marks are multiples of it.
        int     unitPx       = Math.round(ai.unitSc * ai.sf);
        char    LW           = (lineWidth    == ' ') ? ai.mLineWidth    : lineWidth;
        char    BW           = (borderWidth  == ' ') ? ai.mBorderWidth  : borderWidth;
        // Width codes: 't' gives 5, 'T' gives 20 and any other code 10, times unitPx over 10 for
        // lines and over 20 for borders, in integer arithmetic. With unitPx 4 the default line is
        // 40 / 10 = 4 px, the default border 40 / 20 = 2 px, and 'T' gives an 8 px line. A space
        // in the item field selects the ai default.
        int     lineWidth    = (LW == 't' ? 5 : LW == 'T' ? 20 : 10) * unitPx / 10; // user can override defaults
        int     borderWidth  = (BW == 't' ? 5 : BW == 'T' ? 20 : 10) * unitPx / 20; // user can override defaults
        char    shapeType    = (shape     == ' ')  ? ai.mShape      : shape;
        // A frame needs a visible outline, so shape code 'n' is replaced by 'r' for shape and crop
        // types.
        if(shapeType == 'n'  && isFrame) shapeType = 'r';
        String  fontStyle    = ai.fontStyle;
        int     lineCol      = Color.parseColor(lineColor.isEmpty()  ? ai.mLineColor  : lineColor);
        // Shape 'O' fills the label with the line colour, which is why the text is made bold
        // further down.
        int     bgCol        = (shapeType == 'O')                ? lineCol : Color.parseColor(shapeColor.isEmpty()    ? ai.mShapeColor  : shapeColor);
        String  textColorStr = textColor.isEmpty() ? (ai.mTextColor.isEmpty() ? ai.mTextDefaultColor : ai.mTextColor) : textColor;
        // With EQ_AUTO the text contrasts with the fill: black when the fill's luminance is above
        // 0.5, white otherwise. Color.luminance needs API level 24, so older devices use the
        // default text colour.
        int     textCol      = textColorStr.equals(EQ_AUTO) ? (Build.VERSION.SDK_INT < 24 ? Color.parseColor(ai.mTextDefaultColor) : Color.luminance(bgCol) > 0.5 ? Color.BLACK : Color.WHITE) : Color.parseColor(textColorStr);
        char    startArrow   = (arrowStart   == ' ')  ? ai.mArrowStart : arrowStart;
        char    endArrow     = (arrowEnd     == ' ')  ? ai.mArrowEnd   : arrowEnd;
        char    lineType     = this.lineType != ' ' ? this.lineType : ai.mLineType;
        // A marker is a straight single segment without arrows; lineParam is reset on the item
        // itself, so an earlier curve setting is lost, while lineType is forced only locally.
        if(labelType == LT_MARKER){
            lineParam = 0;
            startArrow = endArrow = 'n'; lineType = 'd';
        }
        // Border colour resolution: EQ_LINE takes the line colour, an empty or EQ_NONE value gives
        // null, any other value is parsed. A null result, whether from the item's own empty or
        // EQ_NONE value or from no value at all, falls back to the image defaults below, where
        // LT_SHAPE always gets the line colour.
        Integer lineBorderColor = (borderColor != null) ?
                borderColor.equals(EQ_LINE) ? Integer.valueOf(lineCol) : borderColor.isEmpty() || borderColor.equals(EQ_NONE) ? null : Color.parseColor(borderColor) : null;
        if(lineBorderColor == null)
            if(ai.mBorderColor.equals(EQ_LINE) || labelType == LT_SHAPE) lineBorderColor = lineCol;
            else if (ai.mBorderColor.equals(EQ_NONE)) lineBorderColor = null;
            else lineBorderColor = Color.parseColor(ai.mBorderColor);

        // rSel is rebuilt only for frames and vector types, so a plain label has no selection
        // rectangle after this draw.
        rSel = null;

        // This comes after the border colour was resolved, so the border keeps its normal colour
        // while fill, line and text switch to the highlight colours.
        if(isActiveCloze){ // highlighted colors and bold text
            textCol = Color.parseColor(ai.mHighlightTextColor); bgCol = lineCol = Color.parseColor(ai.mHighlightColor);
            fontStyle = "bold";
        }
        // Per-mille to pixels in integer arithmetic: with ai.imX 50, ai.imWidth 800 and targetXSc
        // 250 the target lies at 50 + 800 * 250 / 1000 = 250 px. labelCX is the label's horizontal
        // centre and labelBY its bottom, where the last text line sits.
        targetX  = ai.imX + ai.imWidth  * targetXSc / 1000;
        targetY  = ai.imY + ai.imHeight * targetYSc / 1000;
        labelCX  = ai.imX + ai.imWidth  *  labelXSc / 1000;
        labelBY  = ai.imY + ai.imHeight *  labelYSc / 1000;
        // Label box centred on labelCX with its bottom on labelBY: labelWidth 120 and labelHeight
        // 40 at (300, 200) give (240, 160, 360, 200). rOut starts as a float copy of it.
        rIn = new Rect(-labelWidth/2, -labelHeight, labelWidth/2, 0); rIn.offset(labelCX, labelBY); rOut = new RectF(rIn);

        //SELECTED MULTI and active SELECTED
        if(step == 1 && isSelected && !centerTouched && ai.noMultiSelect()){
            // Handles appear only on the interactive pass (step 1) for a single selected item
            // whose centre is not being dragged: an open circle at the target of every type that
            // has one, and a closed disk at the label point of lines, markers and frames.
            if(labelType != LT_LABEL) drawOpenCircle(canvas, targetX, targetY);  // open circle at target
            if(labelType >= LT_LINE)  drawClosedDisk(canvas, labelCX, labelBY);  // closed disk at label
        }

        //TYPE FRAME/SHAPE/CROP
        if(isFrame) { // rectangle between the label and target points
            // The frame spans the two points in either order; min and max keep the rectangle valid
            // when the target is above or left of the label point.
            int minX = Math.min(targetX, labelCX), minY = Math.min(targetY, labelBY);
            int maxX = Math.max(targetX, labelCX), maxY = Math.max(targetY, labelBY);
            rIn = new Rect(minX, minY, maxX, maxY);
            centerX = rIn.centerX(); centerY = rIn.centerY();
            rSel    = new RectF(rIn);
            // The outer margin for the crop marks is 7 units on each side.
            float outset = unitPx * 7; rOut = new RectF(rSel);

            if(labelType == LT_SHAPE){
                // The shape frame gets fill colour 0, which is fully transparent, and both widths
                // doubled, so only a thick outline shows.
                drawShape(canvas, shapeType, 0, lineBorderColor, borderWidth * 2, lineCol, lineWidth * 2, pb);   // frame uses thicker lines
            }
            else if(ai.mPreviewMode != 2){ // crop rectangle, not drawn in preview mode 2
                // r3 is the same object as rOut, so this inset grows rOut itself by outset on
                // every side; the crop marks below and the frame wall strips in selectItemAt read
                // the grown rOut. For LT_SHAPE rOut stays equal to rSel.
                RectF r3 = rOut; r3.inset(-outset, -outset); // outer rectangle
                if(step != 0){ // crop marks: broken lines along the rectangle, extended to the outer rectangle
                    // Each edge line runs past the corners out to the outer rectangle; the top
                    // line is broken for 2 * off where it crosses the left line, and the right
                    // line where it crosses the bottom line, with off = 1.8 units.
                    Path path = new Path(); float off = 1.8f * unitPx;
                    path.moveTo(rOut.left, rSel.top); path.lineTo(rSel.left - off, rSel.top);
                    path.moveTo(rSel.left + off, rSel.top); path.lineTo(rSel.right, rSel.top); path.lineTo(rSel.right, rSel.bottom - off);
                    path.moveTo(rSel.right, rSel.bottom + off); path.lineTo(rSel.right, rOut.bottom);
                    path.moveTo(rSel.left, rOut.top); path.lineTo(rSel.left, rSel.bottom);    path.lineTo(rOut.right, rSel.bottom);
                    // The path is stroked twice: a wider translucent stroke in the effective
                    // background colour underneath, then a narrower highlight stroke on top, which
                    // gives the highlight a contrasting edge.
                    pb.setColor(ai.mEffectiveBG); pb.setStrokeWidth(1.5f * unitPx); pb.setAlpha(   96); pb.setStyle(Paint.Style.STROKE); canvas.drawPath(path, pb);
                    pb.setColor(Color.parseColor(ai.mHighlightColor));       pb.setStrokeWidth(      unitPx); pb.setAlpha(  200); pb.setStyle(Paint.Style.STROKE); canvas.drawPath(path, pb);
                }
                // In crop mode the image bounds are set to exactly the crop rectangle, replacing
                // earlier values, whereas labels further down only widen them; in preview mode 2
                // the bounds are left unchanged.
                ai.minLeft  = minX; ai.maxRight  = maxX; ai.minTop = minY; ai.maxBottom = maxY;
            }
        }
        else if(hasVector){ // draw line from label to target with given properties, rSel is the selection rectangle
            // rSel starts as the box around both end points, is widened where an outside bend goes
            // beyond them, and is padded to a minimum size further down.
            float minX = Math.min(labelCX, targetX), minY = Math.min(labelBY, targetY);
            float maxX = Math.max(labelCX, targetX), maxY = Math.max(labelBY, targetY);
            rSel = new RectF(minX, minY, maxX, maxY);
            linePoints = new ArrayList<PointF>();

            //LABEL VECTOR
            centerX = (labelCX + targetX) / 2; centerY = (labelBY + targetY) / 2; // default = middle of the line

            // D is 10 dip, the distance from a corner at which straight runs end and rounding
            // starts; stepX and stepY reach one pixel further towards the target and are zero when
            // label and target share that coordinate. With ai.dip 2, D = 20, and a target right of
            // and below the label gives stepX = stepY = 21.
            final float D = ai.dip * 10, tiny = 1f;
            float stepX = Math.signum(targetX - labelCX) * (D + tiny), stepY = Math.signum(targetY - labelBY) * (D + tiny);
            float dirT = Math.signum(targetX - labelCX), dirB = Math.signum(targetY - labelBY); // direction to target
            int   lP = lineParam;
            // LX is true when the vertical distance exceeds 2 * D and LY when the horizontal
            // distance does; only then is there room for the extra points that round a vertical or
            // horizontal run.
            boolean LX = Math.abs(labelBY - targetY) > 2 * D, LY = Math.abs(labelCX - targetX) > 2 * D;
            if(lineType == 'd') { // segment or quadratic curve
                if(lP == 0) {                // segment to target
                    linePoints.add(new PointF(labelCX, labelBY)); linePoints.add(new PointF(targetX, targetY));
                }
                else { // control point moved perpendicular to the segment by lineParam percent
                    // The control point is the segment's midpoint shifted by lineParam percent of
                    // the segment rotated 90 degrees. Label (0, 0), target (200, 0), lineParam 50:
                    // dx = -200, control (100, -100). Sample 7 has t = 0.5 and lies at 0.25 *
                    // label + 0.5 * control + 0.25 * target = (100, -50), so the centre handle
                    // sits on the curve, half as far out as the control point.
                    int dy = targetY - labelBY, dx = labelCX - targetX;
                    addQuadBezier(linePoints, new float[]{labelCX, labelBY, centerX + dy * lP / 100, centerY + dx * lP / 100, targetX, targetY});
                    centerX = Math.round(linePoints.get(7).x); centerY = Math.round(linePoints.get(7).y);
                }
            }
            else if(lineType == 'h'){ // 3 segments, middle one at x = X3
                // After this flip a positive lineParam pushes the vertical run to the right on
                // screen and a negative one to the left, whichever side the target lies on; in the
                // branches below, positive lP means towards or beyond the target.
                lP = dirT >= 0 ? lP : -lP; // invert bend direction if target left of label
                // Integer arithmetic before the float store: label 100, target 400 and lP 0 give
                // X3 = 250; lP 20 gives 250 + 20 * 300 / 33 / 2 = 250 + 90 = 340; lP 33 puts it on
                // the target at 400.
                float X3 = ((labelCX + targetX) / 2 + lP * (targetX - labelCX) / 33 / 2); // from 1/2 (lP = 0) to much closer to target (lP = 33) or to label (lP = -33)

                linePoints.add(new PointF(labelCX, labelBY)); // first endpoint at label
                // A run between the ends needs |lP| below 27 and more than 2 * D of horizontal
                // room; otherwise the chain falls through to the outside bend (|lP| above 39), the
                // straight line, or a single corner chosen by the sign of lP, so values from 27 to
                // 39 also end up in those.
                if(Math.abs(lP) < 27 && LY){ // middle segment between label and target
                    centerX = Math.round(X3);
                    if(dirT == 0){ // vertical
                        if(stepY != 0) linePoints.add(new PointF(labelCX, labelBY + stepY));
                        if(centerY != labelBY && centerY != targetY) linePoints.add(new PointF(labelCX, centerY));
                        if(stepY != 0) linePoints.add(new PointF(targetX, targetY - stepY));
                        linePoints.add(new PointF(targetX, targetY));
                    }
                    else if(Math.abs(targetX - labelCX) < D*3){ // too tight space, reduce
                        // With less than 3 * D across there is no room to round, so the run gets
                        // sharp corners at X3, leaving and entering the end points one pixel away
                        // from them.
                        linePoints.add(new PointF(labelCX    + dirT,           labelBY)); // go out a bit
                        linePoints.add(new PointF(X3,                          labelBY));
                        linePoints.add(new PointF(X3,                          centerY));
                        linePoints.add(new PointF(X3,                          targetY));
                        linePoints.add(new PointF(targetX - dirT,              targetY));
                        linePoints.add(new PointF(targetX,                     targetY)); // target point
                    }
                    else {  // normal behavior: rounded corners
                        // X3b and X3e lie D before and after the vertical run, measured towards
                        // the target. The optional lead-in points are added only where
                        // Tools.isBetween accepts them; nI counts the points before the top
                        // corner, and nE counts the bottom corner and the points after it, so both
                        // corner indices are known.
                        float diff = dirT*D, X3b = X3 - diff, X3e = X3 + diff;
                        int nI = 1, nE = 2;
                        if(Tools.isBetween(X3b, labelCX + stepX, labelCX)){ linePoints.add(new PointF(labelCX + stepX, labelBY)); nI++; }
                        if(Tools.isBetween(X3,  X3b,             labelCX)){ linePoints.add(new PointF(X3b, labelBY));             nI++; }
                        linePoints.add(new PointF(X3, labelBY));
                        if(LX){ linePoints.add(new PointF(X3, labelBY + dirB*D)); }
                        linePoints.add(new PointF(X3, centerY));
                        if(LX){ linePoints.add(new PointF(X3, targetY - dirB*D)); }
                        linePoints.add(new PointF(X3, targetY));
                        if(Tools.isBetween(X3, X3e,  targetX)) { linePoints.add(new PointF(X3e, targetY));           nE++; }
                        if(Tools.isBetween(X3e, targetX - stepX, targetX)) { linePoints.add(new PointF(targetX - stepX, targetY)); nE++; }
                        linePoints.add(new PointF(targetX, targetY));
                        // The bottom corner is replaced first: insertQuadBezier adds 12 points
                        // net, which shifts only later indices, so nI still points at the top
                        // corner; in the other order the second index would be off by 12.
                        insertQuadBezier(linePoints, linePoints.size() - nE); insertQuadBezier(linePoints, nI);
                    }
                }
                else if(Math.abs(lP) > 39){ // middle segment beyond target (lP > 0) or label (lP < 0)
                    // With no horizontal offset dirT would be 0 and bendX would land on an end
                    // point, so the bend is pushed to the right.
                    if(dirT == 0) dirT = 1;
                    // The bend lies beyond the target or label by an amount converted by
                    // ai.toPixelX: lP 40 passes (40 - 33) * 5 = 35 and lP -45 passes (-45 + 33) *
                    // 5 = -60.
                    float bendX = lP > 0 ? targetX + dirT * ai.toPixelX((lP - 33) * 5) : labelCX + dirT * ai.toPixelX((lP + 33) * 5);
                    centerX = Math.round(bendX);
                    // The bend lies outside the end points' box, so rSel is widened to cover it.
                    rSel.left = Math.min(rSel.left, bendX); rSel.right = Math.max(rSel.right, bendX);
                    float dirEL = Math.signum(bendX - labelCX), dirET = Math.signum(bendX - targetX), endStep = (D + tiny) * dirET;
                    // Index 0 already holds the label point; this point, D plus one pixel from it
                    // towards the bend, is index 1, which makes the top corner (bendX, labelBY)
                    // index 3 as passed to insertQuadBezier below.
                    linePoints.add(new PointF(labelCX + dirEL * (D + tiny), labelBY));
                    linePoints.add(new PointF(bendX - dirEL * D, labelBY));
                    linePoints.add(new PointF(bendX,             labelBY)); // Bezier control point
                    if(LX) linePoints.add(new PointF(bendX, labelBY + dirB * D));
                    linePoints.add(new PointF(bendX,             centerY));
                    if(LX) linePoints.add(new PointF(bendX, targetY - dirB * D));
                    linePoints.add(new PointF(bendX,             targetY)); // Bezier control point
                    linePoints.add(new PointF(bendX - dirET * D, targetY));
                    linePoints.add(new PointF(targetX + endStep, targetY));
                    linePoints.add(new PointF(targetX,           targetY)); // second endpoint
                    // Later corner first, as above: size - 4 is the bottom corner (bendX,
                    // targetY), followed by two approach points and the target.
                    insertQuadBezier(linePoints, linePoints.size() - 4); insertQuadBezier(linePoints, 3);
                }
                else if(stepX * stepY == 0){ // straight (horizontal or vertical)
                    // Reached when the ends share an x or a y and neither a run between the ends
                    // nor an outside bend applies: label, midpoint, target, with the handle moved
                    // onto the target's x.
                    linePoints.add(new PointF(centerX, centerY));
                    linePoints.add(new PointF(targetX, targetY));
                    centerX = targetX;
                }
                else if(lP > 0){ // corner at target x
                    // Across at the label's height first, then along the target's x; index 3 is
                    // the corner (label, leave, approach, corner), rounded by one Bezier.
                    linePoints.add(new PointF(labelCX + stepX, labelBY)); // leave
                    linePoints.add(new PointF(targetX - dirT * D, labelBY));
                    linePoints.add(new PointF(targetX, labelBY)); // corner control point
                    if(LX) linePoints.add(new PointF(targetX, labelBY + dirB * D));
                    linePoints.add(new PointF(targetX, centerY));
                    linePoints.add(new PointF(targetX, targetY - stepY)); // enter
                    linePoints.add(new PointF(targetX, targetY));
                    insertQuadBezier(linePoints, 3); centerX = targetX;
                }
                else if(lP < 0){ // corner at label x
                    // Along the label's x first, then across to the target; the corner is followed
                    // by three points, hence size - 4.
                    linePoints.add(new PointF(labelCX, labelBY + stepY));
                    linePoints.add(new PointF(labelCX, centerY));
                    if(LX) linePoints.add(new PointF(labelCX, targetY - dirB * D));
                    linePoints.add(new PointF(labelCX, targetY)); // corner control point
                    linePoints.add(new PointF(labelCX + dirT * D, targetY));
                    linePoints.add(new PointF(targetX - stepX, targetY)); // enter
                    linePoints.add(new PointF(targetX, targetY));
                    insertQuadBezier(linePoints, linePoints.size() - 4); centerX = labelCX;
                }
                else {
                    // lP 0 without room for a run between the ends: a sharp polyline with a
                    // diagonal from (labelCX, centerY) to just before the target, without Bezier
                    // rounding.
                    linePoints.add(new PointF(labelCX, labelBY + stepY)); // leave
                    linePoints.add(new PointF(labelCX, centerY));
                    linePoints.add(new PointF(targetX, targetY - stepY)); // enter
                    linePoints.add(new PointF(targetX, targetY)); // last enters at target
                }

            }
            else if(lineType == 's'){ // S-shaped curve
                float X3 = ((labelCX + targetX) / 2 + lP * (targetX - labelCX) / 33 / 2);
                float X4 = ((labelCX + targetX) / 2 - lP * (targetX - labelCX) / 33 / 2);
                if(Math.abs(labelCX - X3) > D && Math.abs(targetX - X3) > D && Math.abs(labelCX - X4) > D && Math.abs(targetX - X4) > D){
                    // no action taken on this spacing check
                }
                linePoints.add(new PointF(labelCX, labelBY)); // first endpoint at label
                // Below -10 the curve leaves the label sideways: up1 shifts x by ai.toPixelX((lP +
                // 10) * 5) along dirT, and both outer control points move 2 * D vertically towards
                // the other end. The midpoint stays on the curve between two quadratics, forming
                // the S; lP -30 passes -100.
                if(lP < -10){
                    float up1 = labelCX + ai.toPixelX((lP + 10) * 5) * dirT, down2 = targetX - dirT * ai.toPixelX((lP + 10) * 5);
                    float offY = dirB * 2 * D;
                    linePoints.add(new PointF(up1, labelBY + offY));
                    linePoints.add(new PointF(centerX, centerY)); // Bezier control point
                    linePoints.add(new PointF(down2, targetY - offY));
                    linePoints.add(new PointF(targetX, targetY));
                    // size - 2 is down2, followed only by the target, and index 1 is up1; the
                    // later one goes first so index 1 stays valid. The result is label, 13
                    // samples, midpoint, 13 samples, target: 5 + 12 + 12 = 29 points.
                    insertQuadBezier(linePoints, linePoints.size() - 2); insertQuadBezier(linePoints, 1);
                }
                else if(lP > 10){
                    // Above 10 the same S is built with x and y swapped: the control points shift
                    // vertically by ai.toPixelY((lP - 10) * 5) and horizontally 2 * D towards the
                    // other end.
                    float up1 = labelBY - ai.toPixelY((lP - 10) * 5) * dirB, down2 = targetY + dirB * ai.toPixelY((lP - 10) * 5);
                    float offX = dirT * 2 * D;
                    linePoints.add(new PointF(labelCX + offX, up1));
                    linePoints.add(new PointF(centerX, centerY)); // Bezier control point
                    linePoints.add(new PointF(targetX - offX, down2));
                    linePoints.add(new PointF(targetX, targetY));
                    insertQuadBezier(linePoints, linePoints.size() - 2); insertQuadBezier(linePoints, 1);
                }
                else {
                    // For |lP| up to 10 the control point is the straight line's midpoint, so the
                    // 15 resulting points lie evenly on the straight line, which still gives the
                    // 's' handle and the hit test points to sample.
                    linePoints.add(new PointF(centerX, centerY)); // Bezier control point
                    linePoints.add(new PointF(targetX, targetY));
                    insertQuadBezier(linePoints, 1);
                }

            }
            else if(lineType == 'v'){ // 3 segments, middle one at y = X3
                // Mirror of 'h' with x and y swapped: the run between the ends is horizontal at y
                // = X3, and after this flip a positive lineParam moves it down on screen whichever
                // side the target lies on.
                lP = dirB >= 0 ? lP : -lP; // invert bend direction if target above label
                float X3 = ((labelBY + targetY) / 2 + lP * (targetY - labelBY) / 33 / 2); // from 1/2 (lP = 0) to much closer to target (lP = 33) or to label (lP = -33)

                linePoints.add(new PointF(labelCX, labelBY)); // first endpoint at label
                // Same thresholds as for 'h', with LX, the vertical room, required for a run
                // between the ends.
                if(Math.abs(lP) < 27 && LX){ // middle segment between label and target
                    centerY = Math.round(X3);
                    if(dirB == 0){ // horizontal
                        if(stepX != 0) linePoints.add(new PointF(labelCX + stepX, labelBY));
                        if(centerX != labelCX && centerX != targetX) linePoints.add(new PointF(centerX, labelBY));
                        if(stepX != 0) linePoints.add(new PointF(targetX - stepX, targetY));
                        linePoints.add(new PointF(targetX, targetY));
                    }
                    else if(Math.abs(targetY - labelBY) < D*3){ // too tight space, reduce
                        linePoints.add(new PointF(labelCX,                labelBY    + dirB)); // go out a bit
                        linePoints.add(new PointF(labelCX,                X3));
                        linePoints.add(new PointF(centerX,                X3));
                        linePoints.add(new PointF(targetX,                X3));
                        linePoints.add(new PointF(targetX,                targetY - dirB));
                        linePoints.add(new PointF(targetX,                targetY)); // target point
                    }
                    else {  // normal behavior: rounded corners
                        float diff = dirB*D, X3b = X3 - diff, X3e = X3 + diff;
                        int nI = 1, nE = 2;
                        if(Tools.isBetween(X3b, labelBY + stepY, labelBY)){ linePoints.add(new PointF(labelCX, labelBY + stepY)); nI++; }
                        if(Tools.isBetween(X3,  X3b,             labelBY)){ linePoints.add(new PointF(labelCX, X3b));             nI++; }
                        linePoints.add(new PointF(labelCX, X3));
                        if(LY){ linePoints.add(new PointF(labelCX + dirT*D, X3)); }
                        linePoints.add(new PointF(centerX, X3));
                        if(LY){ linePoints.add(new PointF(targetX - dirT*D, X3)); }
                        linePoints.add(new PointF(targetX, X3));
                        if(Tools.isBetween(X3, X3e,  targetY)) { linePoints.add(new PointF(targetX, X3e));           nE++; }
                        if(Tools.isBetween(X3e, targetY - stepY, targetY)) { linePoints.add(new PointF(targetX, targetY - stepY)); nE++; }
                        linePoints.add(new PointF(targetX, targetY));
                        // As for 'h', the later corner is replaced first so nI stays valid.
                        insertQuadBezier(linePoints, linePoints.size() - nE); insertQuadBezier(linePoints, nI);
                    }
                }
                else if(Math.abs(lP) > 39){ // middle segment beyond target (lP > 0) or label (lP < 0)
                    if(dirB == 0) dirB = 1;
                    // Same outside bend along y, converted by ai.toPixelY; rSel is widened
                    // vertically to cover it.
                    float bendY = lP > 0 ? targetY + dirB * ai.toPixelY((lP - 33) * 5) : labelBY + dirB * ai.toPixelY((lP + 33) * 5);
                    centerY = Math.round(bendY);
                    rSel.top = Math.min(rSel.top, bendY); rSel.bottom = Math.max(rSel.bottom, bendY);
                    float dirEL = Math.signum(bendY - labelBY), dirET = Math.signum(bendY - targetY), endStep = (D + tiny) * dirET;
                    linePoints.add(new PointF(labelCX,           labelBY + dirEL * (D + tiny))); // first endpoint
                    linePoints.add(new PointF(labelCX,           bendY - dirEL * D));
                    linePoints.add(new PointF(labelCX,           bendY)); // Bezier control point
                    if(LY) linePoints.add(new PointF(labelCX + dirT * D, bendY));
                    linePoints.add(new PointF(centerX,           bendY));
                    if(LY) linePoints.add(new PointF(targetX - dirT * D, bendY));
                    linePoints.add(new PointF(targetX,           bendY)); // Bezier control point
                    linePoints.add(new PointF(targetX,           bendY - dirET * D));
                    linePoints.add(new PointF(targetX,           targetY + endStep));
                    linePoints.add(new PointF(targetX,           targetY)); // second endpoint
                    // Index 3 is the first corner (label, leave, approach, corner) and size - 4
                    // the second; the later one is replaced first.
                    insertQuadBezier(linePoints, linePoints.size() - 4); insertQuadBezier(linePoints, 3);
                }
                else if(stepX * stepY == 0){ // straight (horizontal or vertical)
                    // As for 'h', but the handle moves onto the target's y.
                    linePoints.add(new PointF(centerX, centerY));
                    linePoints.add(new PointF(targetX, targetY));
                    centerY = targetY;
                }
                else if(lP > 0){ // corner at target y
                    // Along the label's x first down or up to the target's height, then across;
                    // index 3 is the corner.
                    linePoints.add(new PointF(labelCX, labelBY + stepY)); // leave
                    linePoints.add(new PointF(labelCX, targetY - dirB * D));
                    linePoints.add(new PointF(labelCX, targetY)); // corner control point
                    if(LY) linePoints.add(new PointF(labelCX + dirT * D, targetY));
                    linePoints.add(new PointF(centerX, targetY));
                    linePoints.add(new PointF(targetX - stepX, targetY)); // enter
                    linePoints.add(new PointF(targetX, targetY));
                    insertQuadBezier(linePoints, 3); centerY = targetY;
                }
                else if(lP < 0){ // corner at label y
                    // Across at the label's height first, then along the target's x; the corner is
                    // followed by three points, hence size - 4.
                    linePoints.add(new PointF(labelCX + stepX, labelBY)); // leave
                    linePoints.add(new PointF(centerX, labelBY));
                    if(LY) linePoints.add(new PointF(targetX - dirT * D, labelBY));
                    linePoints.add(new PointF(targetX, labelBY)); // corner control point
                    linePoints.add(new PointF(targetX, labelBY + dirB * D));
                    linePoints.add(new PointF(targetX, targetY - stepY)); // enter
                    linePoints.add(new PointF(targetX, targetY));
                    insertQuadBezier(linePoints, linePoints.size() - 4); centerY = labelBY;
                }
                else {
                    // lP 0 without room: a sharp polyline with a diagonal from the midpoint at the
                    // label's height to just before the target.
                    linePoints.add(new PointF(      labelCX + stepX,    labelBY)); // leave
                    linePoints.add(new PointF(      centerX,            labelBY));
                    linePoints.add(new PointF(      targetX - stepX,    targetY)); // enter
                    linePoints.add(new PointF(      targetX,            targetY));
                }
            }

            //LABEL ARROWS
            boolean straight = "ST".indexOf(shapeType) < 0; // shapes S and T draw no line or arrows
            if(rSel == null){
                float minX0 = Math.min(targetX, labelCX), minY0 = Math.min(targetY, labelBY);
                float maxX0 = Math.max(targetX, labelCX), maxY0 = Math.max(targetY, labelBY);
                rSel = new RectF(minX0, minY0, maxX0, maxY0);
            }
            // The minimum selection size is 20 dip; a marker first gains 2 dip on every side for
            // its wide stroke. A negative inset grows the box evenly: width 10 with minSize 40 is
            // inset by -15 on both sides, giving 40.
            float minSize = ai.dip * 20;
            if(labelType == LT_MARKER) rSel.inset(-minSize / 10,-minSize / 10);
            if(rSel.width()  < minSize) rSel.inset((rSel.width()  - minSize) / 2, 0); // selection rectangle never too small
            if(rSel.height() < minSize) rSel.inset(0, (rSel.height() - minSize) / 2);

            if(labelType == LT_MARKER){ // wide translucent stroke
                // Markers default to the highlight colour, eight times the line width and alpha
                // 100 of 255, about 39 % opacity.
                pb.setColor(Color.parseColor(lineColor.isEmpty() ? ai.mHighlightColor : lineColor)); pb.setStrokeWidth(lineWidth * 8); pb.setAlpha(100); }
            else { pb.setColor(lineCol); pb.setStrokeWidth(lineWidth); }

            // arrows
            float line1x = labelCX, line1y = labelBY, line2x = targetX, line2y = targetY;

            int arrowLength = linePoints.size();
            // Arrow tips use the unshortened end points copied just above. The unit vectors of the
            // first and last segments give the head directions, so a curve's head follows its
            // final short sampled piece.
            float fNorm = distanceSqrt(linePoints.get(0), linePoints.get(1)), eNorm = distanceSqrt(linePoints.get(arrowLength - 2), linePoints.get(arrowLength - 1));
            PointF firstPoint = new PointF((linePoints.get(1).x - linePoints.get(0).x) / fNorm, (linePoints.get(1).y - linePoints.get(0).y) / fNorm);
            PointF endPoint = new PointF((linePoints.get(arrowLength - 1).x - linePoints.get(arrowLength - 2).x) / eNorm, (linePoints.get(arrowLength - 1).y - linePoints.get(arrowLength - 2).y) / eNorm);
            if(straight) { // arrow heads in line direction
                float gap = 2 * lineWidth;
                final float[] polyCoordinates = new float[6];
                pb.setStyle(Paint.Style.FILL);

                // Heads are drawn only for codes 's', 'm' and 'l'. Afterwards the last point of
                // linePoints is moved back by 2 * lineWidth in place, e.g. 8 px for a 4 px line,
                // and selectItemAt later sees the moved point.
                if("sml".indexOf(endArrow)   >= 0){
                    // Head size grows with the square root of the line width: for 'm' (12) with
                    // unitPx 4, a 4 px line gives 12 * 4 / 2 * sqrt(4 / 4) = 24 px and an 8 px
                    // line gives 48 * sqrt(0.5) ≈ 34 px; 's' uses 9 and 'l' 18.
                    int aL = endArrow   == 's' ?  9 : endArrow   == 'm' ? 12 : 18; float a = aL * lineWidth / 2f * (float) Math.sqrt((float) unitPx / lineWidth);
                    // Triangle with its tip on the end point and two base corners a back along the
                    // line and a / 2 to either side, so the head is a long and a wide.
                    polyCoordinates[0] = line2x; polyCoordinates[1] = line2y; polyCoordinates[2] = line2x - a * (endPoint.x - endPoint.y / 2); polyCoordinates[3] = line2y - a * (endPoint.y + endPoint.x / 2); polyCoordinates[4] = line2x - a * (endPoint.x + endPoint.y / 2); polyCoordinates[5] = line2y - a * (endPoint.y - endPoint.x / 2);
                    // For SVG export (step 0) the head is written as a polygon with its fill in
                    // CSS colour form; on the other passes it is filled on the canvas.
                    if(step == 0){
                        ai.sbSVG.append("    <polygon points=\"");
                        for(int j = 0; j < polyCoordinates.length; j += 2) ai.sbSVG.append(" ").append(polyCoordinates[j]).append(",").append(polyCoordinates[j+1]);
                        ai.sbSVG.append("\" style=\"fill:").append(getColStr(pb.getColor())).append("\"/>");
                    } else {
                        Path p = new Path(); p.moveTo(polyCoordinates[0], polyCoordinates[1]); p.lineTo(polyCoordinates[2], polyCoordinates[3]); p.lineTo(polyCoordinates[4], polyCoordinates[5]); p.close();
                        canvas.drawPath(p, pb);
                    }
                    // shorten the line so it ends inside the arrow head
                    PointF next = linePoints.get(arrowLength - 1); next.x -= gap * endPoint.x;  next.y -= gap * endPoint.y; linePoints.set(arrowLength - 1, next);
                }
                // Start heads only for label-less items, and markers have their arrows switched
                // off above, so in practice this serves the bare line type; its first point is
                // likewise moved 2 * lineWidth forward.
                if("sml".indexOf(startArrow) >= 0 && !hasLabel){
                    int aL = startArrow == 's' ?  9 : startArrow == 'm' ? 12 : 18; float a = aL * lineWidth / 2f * (float) Math.sqrt((float) unitPx / lineWidth);
                    polyCoordinates[0] = line1x; polyCoordinates[1] = line1y; polyCoordinates[2] = line1x + a * (firstPoint.x - firstPoint.y / 2); polyCoordinates[3] = line1y + a * (firstPoint.y + firstPoint.x / 2); polyCoordinates[4] = line1x + a * (firstPoint.x + firstPoint.y / 2); polyCoordinates[5] = line1y + a * (firstPoint.y - firstPoint.x / 2);
                    if(step == 0){
                        ai.sbSVG.append("    <polygon points=\"");
                        for(int j = 0; j < polyCoordinates.length; j += 2) ai.sbSVG.append(" ").append(polyCoordinates[j]).append(",").append(polyCoordinates[j+1]);
                        ai.sbSVG.append("\" style=\"fill:").append(getColStr(pb.getColor())).append("\"/>");
                    } else {
                        Path p = new Path(); p.moveTo(polyCoordinates[0], polyCoordinates[1]); p.lineTo(polyCoordinates[2], polyCoordinates[3]); p.lineTo(polyCoordinates[4], polyCoordinates[5]);
                        pb.setStyle(Paint.Style.FILL); canvas.drawPath(p, pb);
                    }
                    // shorten the line so it starts inside the arrow head
                    PointF next = linePoints.get(0); next.x += gap * firstPoint.x;  next.y += gap * firstPoint.y; linePoints.set(0, next);
                }
            }
            if(straight) {
                // INVISIBLE BRIDGE: values are computed but not used
                if (shapeType == 'u') {
                    int dist = Math.round(ai.sf * ai.mFontSizeDp / 3f);
                    int edge = 0;
                    if (targetX < rIn.left)  edge = rIn.left;
                    if (targetX > rIn.right) edge = rIn.right;
                }

                // SVG export: an unbent 'd' line becomes one line element whose opacity is the
                // paint alpha as an integer percentage (alpha 255 gives 100 %, alpha 100 gives 39
                // %); other shapes go through svgPoly.
                if (step == 0) {
                    if (lineParam == 0 && lineType == 'd'){
                        PointF p1 = linePoints.get(0), p2 = linePoints.get(arrowLength - 1);
                        ai.sbSVG.append("    <line x1=\"" + p1.x +"\" y1=\"" + p1.y + "\" x2=\"" + p2.x  + "\" y2=\"" + p2.y + "\" stroke=\"" + getColStr(pb.getColor()) + "\" stroke-opacity=\"" + pb.getAlpha()*100/255 + "%\" stroke-width=\"" + pb.getStrokeWidth() + "\"/>\n");
                    }
                    else svgPoly(ai.sbSVG, linePoints, "none", lineCol, lineWidth, true);
                }
                else {
                    // On canvas the straight case is a single drawLine between the possibly
                    // shortened ends; other shapes become a path through all points, stroked, and
                    // the style is returned to FILL for the label shape and text that follow.
                    if (lineParam == 0 && lineType == 'd'){
                        canvas.drawLine(linePoints.get(0).x, linePoints.get(0).y, linePoints.get(arrowLength - 1).x, linePoints.get(arrowLength - 1).y, pb);
                    }
                    else {
                        Path path = new Path(); int linePointsSize = linePoints.size();
                        path.moveTo(linePoints.get(0).x, linePoints.get(0).y); for(int j = 1; j < linePointsSize; j++) path.lineTo(linePoints.get(j).x, linePoints.get(j).y);
                        pb.setStyle(Paint.Style.STROKE); canvas.drawPath(path, pb); pb.setStyle(Paint.Style.FILL);
                    }
                }
            }
            // Undo the marker's paint settings so the label shape, text and icons below are drawn
            // opaque and at normal width.
            if(labelType == LT_MARKER) { pb.setAlpha(255); pb.setColor(lineCol); pb.setStrokeWidth(lineWidth); }
        }

        //LABEL TEXT AND SHAPE
        if(hasLabel){
            // Label background and border around rIn, the border at its normal width;
            // drawMultiSelect runs only on the interactive pass.
            drawShape(canvas, shapeType, bgCol, lineBorderColor, borderWidth, lineCol, lineWidth, pb);
            if(step == 1) drawMultiSelect(canvas, unitPx);

            //TEXT
            pb.setColor(textCol); if(shapeType == 'O') { pb.setFakeBoldText(true); fontStyle = "bold"; }
            pb.setTextAlign(Paint.Align.CENTER);
            for (int line = lines.length-1; line >= 0; line --) {
                if(step == 0) svgText(ai.sbSVG, lines[lines.length - 1 - line], labelCX, labelBY - line * textHeight, Math.round(pb.getTextSize()), getColStr(pb.getColor()), fontStyle);
                else canvas.drawText(lines[lines.length - 1 - line], labelCX, labelBY - line * textHeight, pb);
            }

            //SELECTED TYPE LABEL
            if(step == 1 && isSelected && !centerTouched && ai.noMultiSelect()){
                // The disk sits a third of the font size above the label top: upLeft 10,
                // labelHeight 40 and labelBY 200 give 200 - (10 + 40) = 150.
                float upLeft = ai.sf * ai.mFontSizeDp / 3f; int ls = Math.round(labelBY - (upLeft - (-labelHeight))); // 1/3 text size + label height above the baseline
                drawClosedDisk(canvas, labelCX, ls);  // closed disk above label
            }
            // The image bounds are widened, never narrowed, to include the label box.
            ai.minLeft = Math.min(ai.minLeft, (int) rOut.left); ai.maxRight = Math.max(ai.maxRight, (int) rOut.right); ai.minTop = Math.min(ai.minTop, (int) rOut.top); ai.maxBottom = Math.max(ai.maxBottom, (int) rOut.bottom);
        }
        else if(step == 1) drawMultiSelect(canvas, unitPx);

        //ACTIVE SELECT
        if(step == 1){
            if(isSelected){
                // Line-shape handles appear only for a single selected adjustable line in expert
                // mode. Their angle is 0 for 'h', 90 for 'v', the curve direction across the
                // middle sample for 's', and perpendicular to the label-target line for 'd'; 57.3
                // converts radians to degrees.
                final float scrollBtnRSQ = ai.dip * 25;
                if(hasParam && !ai.hasMultiSelect() && Settings.isExpertMode){
                    switch (lineType) {
                        case 'h':
                            drawLPArrows(canvas, centerX, centerY, scrollBtnRSQ, 0, !ai.mMoveCenter);
                            break;
                        case 'v':
                            drawLPArrows(canvas, centerX, centerY, scrollBtnRSQ, 90, !ai.mMoveCenter);
                            break;
                        case 's':
                            // For the S curve the middle sample is its midpoint: with 29 points it
                            // is index 14, and neighbours 13 and 15 give the slope there; the
                            // straight 's' has 15 points and middle index 7.
                            int midPoint = (linePoints.size() - 1) / 2;
                            float angle  = (float) (57.3 * Math.atan2(linePoints.get(midPoint + 1).y - linePoints.get(midPoint - 1).y, linePoints.get(midPoint + 1).x - linePoints.get(midPoint - 1).x));
                            drawLPArrows(canvas, centerX, centerY, scrollBtnRSQ, angle, !ai.mMoveCenter);
                            break;
                        case 'd':
                            drawLPArrows(canvas, centerX, centerY, scrollBtnRSQ, 90+(float) (57.3 * Math.atan2(targetY - labelBY, targetX - labelCX)), !ai.mMoveCenter);
                            break;
                    }
                }
                if(centerTouched && ai.noMultiSelect()) {
                    // Open circle when the handle adjusts the line shape; a disk with a hole when
                    // ai.mMoveCenter is set or the line has no parameter.
                    if(hasParam && !ai.mMoveCenter) drawOpenCircle(canvas, centerX, centerY); else drawDiskWHole(canvas, centerX, centerY);  // disk with hole at center point
                }
                // rIn is enlarged by 10 sf on each side and stays so until the next draw, so
                // selectItemAt sees the enlarged box for a selected item.
                int margin = Math.round(ai.sf * 10); rIn.inset(-margin, -margin);

                //DRAW BUTTONS AT EDGES (DELETE AND CLONE)
                if(ai.noMultiSelect()){
                    // The delete button defaults to 30 dip above the target. A plain label puts it
                    // at the label box's top-right, 20 dip up; a vector type whose default spot
                    // fails the test against the enlarged label box moves it there too, 15 dip up;
                    // a frame keeps the target's x and sits 5 dip above the top edge.
                    // deleteX/deleteY are read by selectItemAt.
                    deleteX = targetX; deleteY = targetY - Math.round(ai.dip * 30);
                    boolean atTarget = !isFrame && (deleteX < rIn.right + margin) && (deleteY + margin * 3 > rIn.top);
                    if(labelType == LT_LABEL) { deleteX = rIn.right - ai.mDeleteIcon.getWidth() / 2; deleteY = rIn.top - Math.round(ai.dip * 20); } else
                        if(atTarget)        { deleteX = rIn.right - ai.mDeleteIcon.getWidth() / 2; deleteY = rIn.top - Math.round(ai.dip * 15); } else
                            if(isFrame)      { deleteY = rIn.top    - Math.round(ai.dip *  5); }
                    // trash is half the icon width and is used on both axes to centre the icon on
                    // the spot.
                    int trash = ai.mDeleteIcon.getWidth() / 2; canvas.drawBitmap(ai.mDeleteIcon, deleteX - trash, deleteY - trash, pb);
                    if(hasLabel){
                        // Label types put the clone button just below the label's bottom-left
                        // corner; the other cases place it under the target, under the frame or
                        // under the label point.
                        cloneX = Math.round(rOut.left - ai.dip * 3); cloneY = Math.round(rOut.bottom + ai.dip * 13);
                        trash = ai.mCloneIcon.getWidth() / 2; canvas.drawBitmap(ai.mCloneIcon, cloneX - trash, cloneY - trash, pb);  // clone icon
                    }else{
                        if(atTarget)  { cloneX = Math.round(targetX - ai.dip * 3); cloneY = Math.round(targetY + ai.dip * 27);  }else
                            if(isFrame)  { cloneX = labelCX;                         cloneY = rIn.bottom + Math.round(ai.dip * 5);  }
                            else         { cloneX = Math.round(labelCX - ai.dip * 3);  cloneY = Math.round(labelBY + ai.dip * 27);  }
                        trash = ai.mCloneIcon.getWidth() / 2; canvas.drawBitmap(ai.mCloneIcon, cloneX - trash, cloneY - trash, pb);  // clone icon
                    }
                }
            }

            //ORDER OVERLAY AND CLOZE ID
            if(ai.mShowOrder || clozeIdx >= 0) { pb.setTextSize(ai.sf * 10); pb.setTextAlign(Paint.Align.CENTER);
                // Shows the tag when order display is on, otherwise the cloze index, with a bulb
                // added when a hint exists. This local rIn hides the field of the same name.
                String order = ai.mShowOrder ? tag : " [c" + clozeIdx + (hint.isEmpty() ? "" : ":💡") + "] "; Rect rIn = new Rect(); pb.getTextBounds(order, 0, order.length(), rIn);
                // getTextBounds measures around the baseline, so cutting bottom to a third trims
                // the part below the baseline.
                if(!ai.mShowOrder) rIn.bottom /= 3; // shorter background box for the cloze id
                // The box goes under the label's bottom centre, or under the line's centre point
                // for label-less types, and margin is negative, so the inset grows it by sf on
                // every side.
                if(hasLabel) rIn.offsetTo(labelCX - rIn.width() / 2, labelBY  + rIn.height() / 2);
                else         rIn.offsetTo(centerX - rIn.width() / 2, centerY + rIn.height() / 2);
                int margin = -Math.round(ai.sf); rIn.inset(margin, margin);
                // A translucent box (alpha 220) in the fill colour, then the text in the text
                // colour; alpha is reset to 255 so the text is opaque.
                pb.setColor(bgCol); pb.setAlpha(220); canvas.drawRect(rIn, pb); pb.setAlpha(255); pb.setColor(textCol);
                if(hasLabel)                 canvas.drawText(order,labelCX, labelBY + ai.sf * 10, pb);
                else                         canvas.drawText(order, rIn.centerX(), rIn.bottom + margin, pb);
            }
        }
    }

    /**
     * Add quadratic bezier points for the given 3 control points
     */
    private void addQuadBezier(ArrayList<PointF> listPoints, float[] coordinates) {
        // Weights of the quadratic Bernstein form, (1 - t)^2, 2t(1 - t) and t^2 at t = i / 14,
        // filled once; at i = 7 they are 0.25, 0.5 and 0.25, and each column sums to 1.
        if(WEIGHTS == null) {
            WEIGHTS = new float[][]{new float[N_BEZIER], new float[N_BEZIER], new float[N_BEZIER]};
            for (int i = 0; i < N_BEZIER; i++) { // Precompute interpolating values
                float t = (float) i / (N_BEZIER - 1), t0 = 1 - t;
                WEIGHTS[0][i] = t0 * t0; WEIGHTS[1][i] = 2 * t0 * t; WEIGHTS[2][i] = t * t;
            }
        }
        // Appends N_BEZIER points from the first control point (i = 0) to the third (i = 14)
        // without clearing the list; coordinates holds x, y pairs for start, control and end.
        for (int i = 0; i < N_BEZIER; i++) { // Compute point Pt at param value t
            float x = 0, y = 0;
            for (int k = 0; k < 3; k++) {
                x += coordinates[k * 2    ] * WEIGHTS[k][i];
                y += coordinates[k * 2 + 1] * WEIGHTS[k][i];
            }
            listPoints.add(new PointF(x, y));   // Create vertex
        }
    }

    /**
     * Replace the control point at the given index by quadratic bezier points between its neighbours
     */
    private void insertQuadBezier(ArrayList<PointF> listPoints, int indexControlPoint0) {
        if(WEIGHTS2 == null){
            WEIGHTS2 = new float[][]{new float[N_BEZIER2], new float[N_BEZIER2], new float[N_BEZIER2]};
            for (int i = 0; i < N_BEZIER2; i++) { // Precompute interpolating values
                float t = (float) i / (N_BEZIER2 - 1), t0 = 1 - t;
                WEIGHTS2[0][i] = t0 * t0; WEIGHTS2[1][i] = 2 * t0 * t; WEIGHTS2[2][i] = t * t;
            }
        }
        // The control point needs a neighbour on each side, so indexControlPoint0 must be at least
        // 1 and below size - 1. The order is reversed (next, control, previous) because every
        // sample is inserted at the same index, placing each new one in front of the one before;
        // the list therefore ends up running from the previous neighbour to the next.
        PointF[] controlPoints = {listPoints.get(indexControlPoint0 + 1), listPoints.get(indexControlPoint0), listPoints.get(indexControlPoint0 - 1)};
        // Once the control point is removed, its 13 interior samples (i = 1 to 13) fill its place;
        // i = 0 and 14 would repeat the neighbours, which stay in the list, so the list grows by
        // 12.
        listPoints.remove(indexControlPoint0);
        for (int i = 1; i < N_BEZIER2 - 1; i++) { // Compute point Pt at param value t, skipping first and last as they are the neighbours
            float x = 0, y = 0;
            for (int j = 0; j < 3; j++) {
                x += controlPoints[j].x * WEIGHTS2[j][i];
                y += controlPoints[j].y * WEIGHTS2[j][i];
            }
            listPoints.add(indexControlPoint0, new PointF(x, y));
        }
    }
    /**
     * Add linear bezier points
     */
    private void addLinBezier(ArrayList<Float> listFloats, float[] coordinates) {
        if(WEIGHTS == null) {
            WEIGHTS = new float[][]{new float[N_BEZIER], new float[N_BEZIER]};
            for (int i = 0; i < N_BEZIER; i++) { // Precompute interpolating values
                float t = (float) i / (N_BEZIER - 1);
                WEIGHTS[0][i] = 1 - t; WEIGHTS[1][i] = t;
            }
        }
        for (int i = 0; i < N_BEZIER; i++) { // Compute point Pt at param value t
            float x = 0, y = 0;
            for (int k = 0; k < 2; k++) {
                x += coordinates[k * 2    ] * WEIGHTS[k][i];
                y += coordinates[k * 2 + 1] * WEIGHTS[k][i];
            }
            // Create vertex
            listFloats.add(x);
            listFloats.add(y);
        }
    }

    /**
     * Recompute target and label positions relative to the image size
     */
    @Override
    public void checkBorder() {
        // prepareDraw runs first; these pixel positions are relative to the image's own origin,
        // with no ai.imX or ai.imY added, and the next draw overwrites them with offset values.
        prepareDraw();
        targetX  = ai.imWidth  * targetXSc / 1000;
        targetY  = ai.imHeight * targetYSc / 1000;
        labelCX  = ai.imWidth  *  labelXSc / 1000;
        labelBY  = ai.imHeight *  labelYSc / 1000;
    }

    /**
     * Hit test for a touch at (x, y): returns a squared pixel distance, 0 for a direct hit, and
     * records what was hit in labelTouched, targetTouched, centerTouched, touchMode and
     * touchOffX/touchOffY, the offset from the touch to the point a drag would move. It reads
     * positions and boxes left by the last draw.
     */
    @Override
    public int selectItemAt(int x, int y) {
        // SINGLE TOUCH DOWN
        labelTouched = targetTouched = centerTouched = frameTouched = false;
        // Mode 4 is carried over when this item is already selected and the previous touch was a
        // centre touch; below, only frames use it, to grab the centre again.
        final int prevTouchMode = (this == ai.selectedItem && ai.hadTMCenter) ? 4 : touchMode; // 4 = center touch mode
        touchMode = 0; int result;
        result = distanceSqr(deleteX, deleteY, x, y);
        // Buttons are tested first with half the squared touch radius, so they win over label and
        // target even when those are closer; their spots come from the last draw that showed them.
        if(result < ai.MAX_DIST_SQR / 2) { touchMode = 8; return result; }  // delete button
        result = distanceSqr(cloneX,  cloneY,  x, y);
        if(result < ai.MAX_DIST_SQR / 2) { touchMode = 11; ai.directTouch = true; return result; } // clone button
        int targetDist = distanceSqr(targetX, targetY, x, y);
        if(hasVector) {
            int centerDist = distanceSqr(centerX, centerY, x, y);
            if(lineParam == 0){       // straight line: check points along its middle half
                // Samples the straight line about every half touch radius and tests only its
                // middle half: length 300 px and MAX_DIST_SQR 1600 (radius 40) give steps = 600 /
                // 40 = 15, so i runs 3 to 10 at fractions i / 15 from the target towards the
                // label.
                int steps = (int) Math.ceil((int) Math.sqrt((labelCX - targetX) * (labelCX - targetX) + (labelBY - targetY) * (labelBY - targetY)) * 2 / Math.sqrt(ai.MAX_DIST_SQR));
                for (int i = steps / 4; i < steps * 3 / 4; i++) {
                    int gradX = (labelCX - targetX) * i / steps + targetX, gradY = (labelBY - targetY) * i / steps + targetY;
                    int xDist = gradX - x, yDist = gradY - y;
                    centerDist = Math.min(centerDist, xDist * xDist + yDist * yDist);
                }
            }
            else{ // curve: check its middle points
                // For curves the middle half of linePoints is tested: with 15 points, n / 2 / 2 =
                // 3 and n / 2 * 3 / 2 = 10, so indices 3 to 9.
                int n = linePoints.size(); for (int i = n / 2 / 2; i < n / 2 * 3 / 2; i++) {
                    int gradX = Math.round(linePoints.get(i).x), gradY = Math.round(linePoints.get(i).y);
                    int xDist = gradX - x, yDist = gradY - y;
                    centerDist = Math.min(centerDist, xDist * xDist + yDist * yDist);
                }
            }
            // The line wins only when it is closer than the target and within the touch radius;
            // its distance then replaces the target's.
            if (centerDist < targetDist  && centerDist < ai.MAX_DIST_SQR) { centerTouched = true; targetDist = centerDist; } // line is closer than target
        }

        // The default drag offset is for the target; branches that pick the label overwrite it.
        touchOffX = targetX - x; touchOffY = targetY - y;
        // Box test against the label box: horizontally within half the width of labelCX and
        // vertically between the top and labelBY.
        boolean withinLabelVert = y > labelBY - labelHeight && y < labelBY;
        boolean withinLabelHor = x > labelCX - labelWidth/2  && x < labelCX + labelWidth/2;
        boolean withinLabel = withinLabelHor && withinLabelVert;
        labelTouched = distanceSqr(labelCX, labelBY, x, y) < ai.MAX_DIST_SQR;
        // For vector and frame types the box test is replaced by closeness to the label point, so
        // a label with a line counts as hit inside only near its bottom centre; the border test
        // below still catches its top and bottom edges.
        if(hasVector || isFrame) withinLabel = labelTouched;
        // Strips along the frame's top edge, from the outer left to halfway between centre and
        // right, and its left edge, from the outer top to halfway between centre and bottom, also
        // count as a hit on the label.
        if(isFrame){ RectF extWall = new RectF(rOut.left, rOut.top - ai.MAX_DIST_LIN, (rIn.centerX() + rIn.right)/2, rIn.top + ai.MAX_DIST_LIN);
            withinLabel |= extWall.contains(x, y);
            RectF extWall2 = new RectF(rOut.left - ai.MAX_DIST_LIN, rOut.top, rIn.left + ai.MAX_DIST_LIN, (rIn.centerY() + rIn.bottom)/2);
            withinLabel |= extWall2.contains(x,y);
            // After a centre touch on the previous gesture, the frame centre can be grabbed again
            // within the normal radius, with distance 0.
            if(prevTouchMode == 4 && distanceSqr(centerX, centerY, x, y) < ai.MAX_DIST_SQR) { centerTouched = true; targetDist = 0; }
        }
        if(!withinLabel) {
            if(withinLabelHor) {// could click either in text or on one of border lines
                // Touch within the label's width but outside it: the squared vertical distance to
                // the nearer of the bottom and top edges; if that beats the target and lies within
                // the radius, the label is dragged from its border.
                result = Math.min((labelBY - y) * (labelBY - y), (labelBY - labelHeight - y) * (labelBY - labelHeight - y));  // label clicked at top or bottom border
                if (result < targetDist && result < ai.MAX_DIST_SQR) {targetTouched = centerTouched = false; touchOffX = labelCX - x; touchOffY = labelBY - y; return result;}
                targetTouched = !centerTouched;
            }else
            if (isFrame) {
                // Bottom and right wall strips, mirroring the top and left ones, drag the target
                // corner; the frame centre counts within twice the squared radius.
                RectF extWall1 = new RectF((rIn.centerX() + rIn.left)/2, rIn.bottom - ai.MAX_DIST_LIN, rOut.right,  rOut.bottom + ai.MAX_DIST_LIN);
                boolean inExtWall = extWall1.contains(x, y);
                RectF extWall2 = new RectF(rIn.right - ai.MAX_DIST_LIN, (rIn.centerY() + rIn.top)/2,  rOut.right + ai.MAX_DIST_LIN, rOut.bottom);
                inExtWall |= extWall2.contains(x,y);
                centerTouched = distanceSqr(rIn.centerX(), rIn.centerY(), x, y) < ai.MAX_DIST_SQR * 2; // center of frame touched?
                if(centerTouched) { labelTouched = false; targetDist = 0; }
                targetTouched = distanceSqr(targetX, targetY, x, y) < ai.MAX_DIST_SQR;
                // Target corner or bottom/right wall hit: the target is dragged and 0 returned.
                if(targetTouched || inExtWall) { targetTouched = true; labelTouched = centerTouched = false; touchOffX = targetX - x; touchOffY = targetY - y; return 0;}
                targetTouched = !centerTouched;
            } else if(labelType != LT_LABEL) { // two separate points: target and label
                // The label point and the target point compete on squared distance; the label wins
                // only when strictly closer.
                result = distanceSqr(labelCX, labelBY, x, y); // label point touched?
                if (result < targetDist) { targetTouched = centerTouched = false; touchOffX = labelCX - x; touchOffY = labelBY - y; return result;}
                targetTouched = !centerTouched;
            }
            // Nothing closer was found, so the target distance, or the line distance when the line
            // was hit, is returned.
            return targetDist;
        }
        // Inside the label: the label is dragged, with the offset measured to its bottom centre.
        labelTouched = true; targetTouched = centerTouched = false; touchOffX = labelCX - x; touchOffY = labelBY - y;
        return 0;
    }

    /**
     * Smallest squared distance from (x, y) to six reference points: the target, the midpoint
     * between label and target, the label's bottom centre and top centre, and the two bottom
     * corners of the label box. The start value 1000000000 is undercut by any point closer than
     * about 31622 px.
     */
    @Override
    public int getClosestItemTo(int x, int y) {
        int closest = 1000000000;
        closest = Math.min(distanceSqr(targetX                  , targetY            , x, y), closest);
        closest = Math.min(distanceSqr((labelCX + targetX) / 2    ,(labelBY + targetY) / 2, x, y), closest);
        closest = Math.min(distanceSqr(labelCX                  , labelBY            , x, y), closest);
        closest = Math.min(distanceSqr(labelCX                  , labelBY - labelHeight, x, y), closest);
        closest = Math.min(distanceSqr(labelCX + labelWidth / 2 , labelBY            , x, y), closest);
        closest = Math.min(distanceSqr(labelCX - labelWidth / 2 , labelBY            , x, y), closest);
        return closest;
    }

}
