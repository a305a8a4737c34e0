/*
 * Each DragMapItem is one node of a mind-map tree, holding its children in mNodes and a parent
 * link, with its position kept as an offset from the parent in scaled units that is summed up the
 * parent chain. draw renders the connector from the parent anchor, the shape, selection icons,
 * label lines, icon and order tag, and widens the extent fields on ai as it goes. Colour, font
 * size, line width and shape come from level and parent, recursing toward the root. setLayoutOnce
 * positions children recursively, and selectItemAt hit-tests icon points stored by the last pass-1
 * draw, so touches need a prior draw.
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

public class DragMapItem extends AnnotateItem {

	/**
	 * Direct children; scaling, layout, overlap checks and select-below walk this list
	 * recursively.
	 */
	protected ArrayList<DragMapItem> mNodes = new ArrayList<DragMapItem>(); 
	/**
	 * Null only for the root; every recursive getter stops at level 0 or 1 before dereferencing
	 * it.
	 */
	public DragMapItem parent = null;
	/**
	 * Read in draw: the sibling-select icon needs the parent to have more than one child, and the
	 * select-below icon needs this count above zero.
	 */
	public int nChildren = 0;
	/**
	 * Position among siblings; at level 1 it picks the branch hue, idxChild mod 7 in getHSV.
	 */
	public int idxChild = 0;
	/**
	 * Starts far from any on-screen touch so the drag handle cannot match before draw places it.
	 */
	private int dragPointX = -10000;
	private int dragPointY = -10000;
	/**
	 * Subtracted from rOut.top when placing the icon above the shape.
	 */
	private float iconVOff = 0;
	/**
	 * Height of this node's whole subtree stack, rebuilt by setLayoutOnce and read by the parent's
	 * layout.
	 */
	private int totalY = 0;
	private int connectY = 0;
	/**
	 * Ascent of the icon glyph measured in draw; layout adds it so the icon above a node is not
	 * overlapped.
	 */
	private int iconVExtra = 0;
	/**
	 * Samples per cubic curve when a curved connector is flattened into a polygon.
	 */
	private final int N_BEZIER = 20;
	/**
	 * Bernstein weights shared by all instances, built on first use by addBezier.
	 */
	private static float[][] WEIGHTS = null; 

	/**
	 * Style codes in the same order as the rows of STYLE_LUTS and STYLE_LUTS_LIGHT.
	 */
	private String[] STYLE_CODES = "Gr,Oc,Fo,Sp,Su,Fa,Wi".split(",");
	/**
	 * Per style, one HSV triple (hue in degrees, saturation, value) for each of levels 0, 1 and 2;
	 * deeper levels inherit from their parent.
	 */
	private float[][][] STYLE_LUTS = {
			{{30,0,0.1f},{30,0,0.3f},{30,0,0.5f}},
			{{205,0.6f,0.46f},{205,0.6f,0.61f},{205,0.65f,0.76f}},
			{{135,0.6f,0.36f},{135,0.6f,0.59f},{135,0.55f,0.82f}},
			{{204,0.45f,1f},{89,0.35f,0.93f},{54,0.24f,1f}},
			{{192,0.93f,0.73f},{83,0.65f,0.73f},{51,0.94f,0.83f}},
			{{27,0.77f,0.6f},{9,0.77f,0.85f},{43,0.67f,0.99f}},
			{{192,0.93f,0.73f},{83,0.65f,0.73f},{51,0.94f,0.83f}}
	};
	/**
	 * Paler variant chosen when ai.mHasLighterColors is set.
	 */
	private float[][][] STYLE_LUTS_LIGHT = {
			{{30,0,0.50f},{30,0,0.76f},{30,0,0.85f}},
			{{205,0.65f,0.60f},{205,0.40f,0.90f},{205,0.30f,0.99f}},
			{{135,0.85f,0.60f},{135,0.50f,0.90f},{135,0.35f,0.99f}},
			{{204,0.25f,1f},{89,0.15f,0.93f},{54,0.14f,1f}},
			{{192,0.93f,0.73f},{83,0.65f,0.73f},{51,0.94f,0.83f}},
			{{27,0.68f,0.79f},{9,0.38f,0.99f},{43,0.48f,0.99f}},
			{{192,0.93f,0.73f},{83,0.65f,0.73f},{51,0.94f,0.83f}}
	};
	/**
	 * Styles whose level-1 branches each get their own hue in getHSV.
	 */
	static final String[] WITH_BRANCH_COLORS = {"Co","Br","Pa"};
	/**
	 * The add-child icon appears only while level is below 19.
	 */
	static final int MAX_DRAG_MAP_LEVELS = 20;
	/**
	 * From this level on, colours, font size and line width stop changing with depth.
	 */
	final int MAX_CHANGE_LEVEL = 5;


	public DragMapItem(AnnotateImage parentAnnotateImage, DragMapItem dmParent, String strLabel, int intX, int intY, int intLevel, int idxPos, int id, int intUnitSc, 
					   String strShape, String strShapeColor, String strTextColor) {
		super(parentAnnotateImage, intX, intY, id, intUnitSc, strShape, strShapeColor, strTextColor);
		parent = dmParent; 
		// The tag shows as the order label when ai.mShowOrder is on.
		tag = "#" + id;
		setLabel(strLabel);
		level = intLevel; 
		idxChild = idxPos;
	}

	@Override 
	public String toString() {
		return tag + ": " + label;
	}
	
	public void add(DragMapItem node) {
		mNodes.add(node);
	}

	public void remove(DragMapItem node) {
		mNodes.remove(node); 
	}
	
	/**
	 * Sums offsets up to the root: root 500, child 200, grandchild -100 gives 600 for the
	 * grandchild.
	 */
	public int getTargetXSc() {
		return (parent == null) ? targetXSc : parent.getTargetXSc() + targetXSc;
	}

	public int getTargetYSc() { 
		return (parent == null) ? targetYSc : parent.getTargetYSc() + targetYSc;
	}

	@Override
	public void draw(Canvas canvas, int pass, boolean isSvgMode) {
		int intColor, intTextColor = Color.BLACK;
		super.draw(canvas, pass, isSvgMode);
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		Rect rectBounds = new Rect();
		if (shape == 'O') paint.setFakeBoldText(true);
		int intUnit = Math.round(ai.unitSc * ai.sf);
		float unitFactor = getLineWidth();
	    char actualLineWidth = (lineWidth == ' ') ? ai.mLineWidth : lineWidth;
		char actualBorderWidth = (borderWidth == ' ') ? ai.mBorderWidth : borderWidth;
		float intLineWidth = ((actualLineWidth == 't' ? 5 : (actualLineWidth == 'T' ? 20: 10)) * unitFactor)/10f;
		float intBorderWidth = ((actualBorderWidth == 't' ? 5 : (actualBorderWidth == 'T' ? 20: 10)) * unitFactor)/20f;
		String styleOptions = ai.fontStyle;
		// hsv[0] is the fill colour and hsv[1] the line colour; with uncoloured shapes the fill
		// becomes the background, and shape 'O' is filled with the line colour.
		float[][] hsv = getHSV();
		intColor = Color.HSVToColor(hsv[0]);
		float[] hsvShape = new float[3];
		Color.colorToHSV(intColor, hsvShape);
		if (!ai.mHasColoredShape) intColor = ai.mEffectiveBG;
		char last_shape = getShape();
		char last_parent_shape = (parent != null) ? parent.getShape() : ' '; 
		if (last_shape == 'O') intColor = Color.HSVToColor(hsv[1]);
		int lineColor = Color.HSVToColor(hsv[1]);

		// An underlined shape ('u') has no fill, so text contrast is judged against the background
		// instead of the fill.
		if (last_shape == 'u') {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ai.mHasColoredText) {
				float[] hsvColor = hsv[1].clone();
				// Bright backgrounds get saturated dark text (saturation 1, value 0.4), dark ones
				// pale text (0.2, 1); Color.luminance needs API 24, so older devices fall back to
				// the line colour or a saturation test.
				hsvColor[1] = (Color.luminance(ai.mEffectiveBG) > LUM_THRES) ? 1f : 0.2f;
				hsvColor[2] = (Color.luminance(ai.mEffectiveBG) > LUM_THRES) ? 0.4f : 1f;
				intTextColor = Color.HSVToColor(hsvColor);
			} else intTextColor = lineColor;
			if (!textColor.isEmpty()) {
				intTextColor = Color.parseColor(textColor);
			} else if (!ai.mHasColoredText) {
				boolean isDark = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Color.luminance(ai.mEffectiveBG) > LUM_THRES : (hsv[0][1] > 0.7f);
				intTextColor = isDark ? Color.BLACK : Color.WHITE; 
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ai.mHasColoredText && ai.mHasColoredShape) {
				float[] hsvColor = hsv[1].clone();
				hsvColor[1] = (Color.luminance(intColor) > LUM_THRES) ? 1f : 0.2f;
				hsvColor[2] = (Color.luminance(intColor) > LUM_THRES) ? 0.4f : 1f;
				intTextColor = Color.HSVToColor(hsvColor);
			} else intTextColor = lineColor;
			if (!textColor.isEmpty()) {
				intTextColor = Color.parseColor(textColor);
			} else if (!ai.mHasColoredText) {
				boolean isDark = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Color.luminance(intColor) > LUM_THRES : (hsv[0][1] > 0.7f);
				intTextColor = isDark ? Color.BLACK : Color.WHITE;				
			}
		}  
		// The item's border colour wins; EQ_LINE means the line colour, while empty or EQ_NONE
		// falls through to ai.mBorderColor under the same rules. A null result means no border
		// colour.
		Integer actualBorderColor = null;
		if (borderColor != null) {
			if (borderColor.equals(EQ_LINE)) {
				actualBorderColor = lineColor;
			} else if (!borderColor.isEmpty() && !borderColor.equals(EQ_NONE)) {
				actualBorderColor = Color.parseColor(borderColor);
			}
		}
		if (actualBorderColor == null) {
			if (ai.mBorderColor.equals(EQ_LINE)) {
				actualBorderColor = lineColor;
			} else if (!ai.mBorderColor.equals(EQ_NONE)) {
				actualBorderColor = Color.parseColor(ai.mBorderColor);
			}
		}
		int plainColor = intColor;
		// An active cloze item is painted in highlight colours and bold text so it stands out.
		if (isActiveCloze) {
			intTextColor = Color.parseColor(ai.mHighlightTextColor);
			actualBorderColor = plainColor = Color.parseColor(ai.mHighlightColor);
			styleOptions = "bold"; 
		}
		if (level == 0) styleOptions = "bold";
		// rOut is reset from rIn on every draw before icons and extents are derived from it.
		rOut = new RectF(rIn);
		rSel = null;
		StringBuilder sb = ai.sbSVG;
		if (parent != null) {
			// Parent centre in pixels: image origin plus size times scaled offset over 1000, so
			// imWidth 2000 and offset 250 gives imX + 500.
			int ax = ai.imX + (ai.imWidth * parent.getTargetXSc() / 1000);
			int ay = ai.imY + (ai.imHeight * parent.getTargetYSc() / 1000);
			int cx = rIn.centerX();
			int cy = rIn.centerY();
			int distCX = cx - ax;
			int offset = Math.round(ai.sf * ai.mFontSizeDp/3);
			// Underlined nodes connect at the bottom corner facing the parent, and an underlined
			// parent below the root offers its bottom corner on this node's side.
			if (last_shape == 'u') {
				cx = (distCX>0) ? rIn.left - offset : rIn.right + offset;
				cy = rIn.bottom + offset;
			}
			if (last_parent_shape == 'u' && level > 1) {
				ax = (mIsRightSide) ? (parent.rIn.right + offset) : (parent.rIn.left - offset);
				ay = parent.rIn.bottom + offset;
			}

			paint.setColor(lineColor);
			paint.setStrokeWidth(unitFactor);
			String lColor = getColStr(lineColor); 
			if (isSvgMode) {
				int dx = cx-ax;
				int dy = cy-ay;
				// Dividing by 3 × unitFactor makes the perpendicular offset about 1.98 ×
				// unitFactor long in any direction.
				float length = (float)Math.sqrt(dx*dx + dy*dy)/(unitFactor * 3);
				// offset perpendicular to the connection, used for the width of tapered connections
				float orthoX = 0.66f * dy / length;
				float orthoY = -0.66f * dx / length;
			    char connectionType = ai.mConnectionType;
			    // Right-angle elbow: horizontal from the child, vertical at elbowx, horizontal
			    // into the parent. If the leg clearing the parent label would pass the midpoint,
			    // the elbow moves to ax: with ax 100, cx 300 and a leg of 120, 220 passes 200, so
			    // elbowx becomes 100.
			    if (connectionType == 'r') {
		 			float midX = (cx + ax)/2f;
		 			float minLegLength = 0;
		 			if (last_parent_shape != 'u') minLegLength += parent.labelWidth/2f;
		 			minLegLength += ("oTsB".indexOf(last_parent_shape) >= 0 ? 3 : 2)*parent.textHeight;
		 			float elbowx;
		 			if (cx > ax) {
		 				elbowx = ax + minLegLength;
		 				if (elbowx > midX) elbowx = ax; 
		 			} else {
		 				elbowx = ax - minLegLength;
		 				if (elbowx < midX) elbowx = ax; 
		 			}
		 			// Pass 0 writes SVG into ai.sbSVG; other passes draw the same geometry on the
		 			// canvas.
		 			if (pass == 0) {
		 				ArrayList<Integer> xyArray = new ArrayList<Integer>();
		 				xyArray.add(cx); xyArray.add(cy);
		 				xyArray.add(Math.round(elbowx)); xyArray.add(cy);
		 				xyArray.add(Math.round(elbowx)); xyArray.add(ay);
		 				xyArray.add(ax); xyArray.add(ay);
		 				svgPolyInt(sb, xyArray, "none", lColor, unitFactor, true);
		 			} else {
		 				Path p = new Path();
		 				p.moveTo(cx, cy);
		 				p.lineTo(elbowx, cy);
		 				p.lineTo(elbowx, ay);
		 				p.lineTo(ax, ay);
		 				paint.setStrokeWidth(unitFactor);
		 				paint.setStyle(Paint.Style.STROKE);
		 				canvas.drawPath(p, paint);
		 			}
			    } else if (connectionType == 'd') {
		 			// Straight style: level-1 links are filled triangles whose base (orthoX,
		 			// orthoY) sits at the parent and tip at the child; deeper links are plain
		 			// lines.
		 			if (pass == 0) {
		 				if (level == 1) {
		 					ArrayList<Integer> xyArray = new ArrayList<Integer>();
		 					xyArray.add(Math.round(ax+orthoX/2));
		 					xyArray.add(Math.round(ay+orthoY/2));
		 					xyArray.add(cx); xyArray.add(cy);
		 					xyArray.add(Math.round(ax-orthoX/2));
		 					xyArray.add(Math.round(ay-orthoY/2));
		 					svgPolyInt(sb, xyArray, lColor, lColor, Math.round(unitFactor/2), false);
		 				} else {
		 					svgLine(sb, cx, cy, ax, ay, lColor, 255, Math.round(unitFactor));
		 				}
		 			} else {
		 				if (level == 1) {
		 					Path p = new Path();
		 					p.moveTo(ax+orthoX/2, ay+orthoY/2);
		 					p.lineTo(cx, cy);
		 					p.lineTo(ax-orthoX/2, ay-orthoY/2);
		 					p.close();
		 					paint.setStyle(Paint.Style.FILL_AND_STROKE);
		 					paint.setStrokeWidth(unitFactor/2);
		 					canvas.drawPath(p, paint);
		 				} else {
		 					canvas.drawLine(cx, cy, ax, ay, paint);
		 				}
		 			}
			    } else if (connectionType == 'c') {
			    	if (ai.mConnectionType == 'c') {
				    	// Level-1 curves are filled bands between two cubics: offx/offy widen the
				    	// child end and ortho widens the parent end.
				    	if (level == 1) {
				 			float offx = 0;
				 			float offy = 0;
				 			int ctrl1X, ctrl1Y, ctrl2X, ctrl2Y;
				 			// Mostly vertical links leave the child vertically, others
				 			// horizontally; underlined nodes always use the horizontal form.
				 			if (Math.abs(dx) <= Math.abs(dy) && last_shape != 'u') {
				 				offx = Math.signum(dy) * 0.5f * unitFactor;
				 				ctrl1X = cx;
				 				ctrl1Y = cy - dy/2;
				 				ctrl2X = ax + dx/4;
				 				ctrl2Y = ay + dy*2/3;
				 			} else {
				 				offy = Math.signum(dx) * -0.5f * unitFactor;
				 				ctrl1X = cx - dx/2;
				 				ctrl1Y = cy;
				 				ctrl2X = ax + dx*2/3;
				 				ctrl2Y = ay + dy/4;
				 			}
				 			// Mirrors the parent-end offset when the child is left of and below
				 			// the anchor.
				 			if (dx < 0 && dy > 0) {
				 				orthoX = -orthoX;
				 				orthoY = -orthoY;
				 			}
				 			if (pass == 0) {
				 				ArrayList<PointF> control1 = new ArrayList<PointF>();
				 				// Each cubic is sampled into N_BEZIER points; the second runs from
				 				// parent back to child, so the joined list outlines one closed
				 				// polygon.
				 				float[] xPtsArray = new float[] {cx+offx,cy+offy,ctrl1X+offx,ctrl1Y+offy,ctrl2X,ctrl2Y,ax-orthoX,ay-orthoY};
				 				addBezier(control1 , xPtsArray );
				 				float[] xPtsArray2 = new float[] {ax+orthoX,ay+orthoY,ctrl2X,ctrl2Y,ctrl1X-offx,ctrl1Y-offy,cx-offx,cy-offy};
				 				addBezier(control1, xPtsArray2);
				 				svgPoly(sb, control1, lColor, lColor, Math.round(unitFactor/2), false);
				 			} else {
				 				Path p = new Path();
				 				p.moveTo(cx+offx, cy+offy);
				 				p.cubicTo(ctrl1X+offx,ctrl1Y+offy,ctrl2X, ctrl2Y, ax-orthoX, ay-orthoY);
				 				p.lineTo(ax+orthoX, ay+orthoY);
				 				p.cubicTo(ctrl2X,ctrl2Y,ctrl1X-offx, ctrl1Y-offy, cx-offx, cy-offy);
				 				p.close();
				 				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				 				paint.setStrokeWidth(unitFactor);
				 				canvas.drawPath(p, paint);
				 			}
				    	} else if (level > 1) {
				    		int offx = 0;
				    		int offy = 0;
				    		int offx2 = 0;
				    		int offy2 = 0;
				    		if (Math.abs(dx) > Math.abs(dy) || (last_shape == 'u')) {
				    			offx = dx/2;
				    			offx2 = dx*2/3;
				    			offy2 = dy/20;
				    		} else {
				    			offy = dy/2;
				    			offx2 = dx/20;
				    			offy2 = dy*2/3;
				    		}
				    		if (pass == 0) {
				    			ArrayList<PointF> control1 = new ArrayList<PointF>();
				    			float[] xPtsArray = new float[] {cx,cy,cx-offx,cy-offy,ax+offx2,ay+offy2,ax,ay};
				    			addBezier(control1, xPtsArray);
				    			svgPoly(sb, control1, "none", lColor, Math.round(unitFactor), true);
				    		} else {
				    			Path p = new Path();
				    			p.moveTo(cx, cy);
				    			p.cubicTo(cx-offx,cy-offy,ax+offx2, ay+offy2, ax, ay);
				    			paint.setStyle(Paint.Style.STROKE);
				    			paint.setStrokeWidth(unitFactor);
				    			canvas.drawPath(p, paint);
				    		}
				    	}
			    	}
		    	}
		    	paint.setStrokeWidth(unitFactor);
			}
		}
		// The shape is drawn after the connector so it covers the connector's end.
		paint.setColor(plainColor);
		paint.setStyle(Paint.Style.FILL);
		if (isActiveCloze) {
			drawShape(canvas,last_shape,plainColor,actualBorderColor,intBorderWidth,lineColor,intLineWidth, paint);
		} else {
			drawShape(canvas,last_shape,plainColor,actualBorderColor,intBorderWidth,lineColor,intLineWidth, paint);
			// Decorations come only in pass 1: a single selection shows delete, add, next and a
			// drag disk, and their centres are stored for selectItemAt.
			if (pass == 1) {
				drawMultiSelect(canvas, unitFactor);
				if (isSelected && ai.noMultiSelect()) {
					if (pass == 1 && ai.noMultiSelect()) {	
						deleteX = Math.round(rOut.right + 3*ai.sf);
						deleteY = Math.round(rOut.top - 7*ai.sf);
						// Half the icon width, used to centre each bitmap on its stored point.
						int intUncertainty = ai.mDeleteIcon.getWidth()/2; 
						// Shapes narrower than 20 × sf push the delete icon 5 × sf further out.
						if (rOut.width() < 20*ai.sf) {
							deleteX += 5*ai.sf;
							deleteY -= 5*ai.sf;
						} 
						canvas.drawBitmap(ai.mDeleteIcon, deleteX - intUncertainty, deleteY - intUncertainty, paint);
						if (level < MAX_DRAG_MAP_LEVELS-1) {
							addX = Math.round(rOut.right + 3*ai.sf);
							addY = Math.round(rOut.bottom + 8*ai.sf);
							canvas.drawBitmap(ai.mAddIcon, addX - intUncertainty, addY - intUncertainty, paint);
						}
						if (parent != null) {
							nextX = Math.round(rOut.left - 3*ai.sf);
							nextY = Math.round(rOut.bottom + 8*ai.sf);
							canvas.drawBitmap(ai.mNextIcon, nextX - intUncertainty, nextY - intUncertainty, paint);
						}
					} 	
					dragPointX = Math.round(rOut.left - 3*ai.sf);
					dragPointY = Math.round(rOut.top - 7*ai.sf);
					drawClosedDisk(canvas, dragPointX, dragPointY);
				} else if (ai.mMultiSel.contains(this) && isSelected) {
					int iconSize = ai.mDeleteIcon.getWidth()/2;
					if (parent != null && parent.nChildren > 1) {
						selSibX = Math.round(rOut.left - 3*ai.sf - iconSize/2);
						selSibY = Math.round(rOut.bottom + 8*ai.sf + iconSize/2);
						canvas.drawBitmap(ai.mSelSibIcon, selSibX - iconSize, selSibY - iconSize, paint);
					}
					if (nChildren > 0) {
						selBelowX = Math.round(rOut.right + 3*ai.sf + iconSize/2);
						selBelowY = Math.round(rOut.bottom + 8*ai.sf + iconSize/2);
						canvas.drawBitmap(ai.mSelBelowIcon, selBelowX - iconSize, selBelowY - iconSize, paint);
					}
				}

			}
		}
		paint.setColor(intTextColor);
		paint.setTextAlign(ai.alignCenter ? Paint.Align.CENTER : Paint.Align.LEFT);
		if (this.shape == 'O' || styleOptions.equals("bold")) paint.setFakeBoldText(true);
		// Lines are drawn bottom-up from labelBY: with 3 lines, textHeight 20 and labelBY 100,
		// lines[0] sits at 60, lines[1] at 80 and lines[2] at 100. Left alignment starts at
		// labelCX - labelWidth/2.
		for (int fullLine = lines.length-1; fullLine >= 0; fullLine--) {
			if (ai.alignCenter) {
				if (pass == 0) {
					svgText(ai.sbSVG, lines[lines.length-1-fullLine], labelCX, labelBY - textHeight * fullLine, 
							Math.round(fontSize), getColStr(paint.getColor()), styleOptions);
				} else {
					canvas.drawText(lines[lines.length-1-fullLine], labelCX, labelBY - textHeight * fullLine, paint);
				}
			} else {
				if (pass == 0) {
					svgText(ai.sbSVG, lines[lines.length-1-fullLine], labelCX - labelWidth/2, labelBY - textHeight * fullLine, 
							Math.round(fontSize), getColStr(paint.getColor()), styleOptions);
				} else {
					canvas.drawText(lines[lines.length-1-fullLine], labelCX - labelWidth/2, labelBY - textHeight * fullLine, paint);
				}
			}

		}
		// The icon uses double font size and is centred above the shape; iconX, iconY and iconRad
		// define the round hit area that selectItemAt maps to touchMode 12.
		if (!icon.isEmpty()) {
			paint.setTextSize(fontSize*2);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.getTextBounds(icon, 0, icon.length(), rectBounds);
			iconVExtra = -rectBounds.top;
			if (isSvgMode) {
				if (pass == 0) {
					svgText(ai.sbSVG, icon, rOut.centerX(), rOut.top - iconVOff - rectBounds.bottom, 
							Math.round(2*fontSize), getColStr(paint.getColor()), styleOptions);
				} else {
					canvas.drawText(icon, rOut.centerX(), rOut.top - iconVOff - rectBounds.bottom, paint);
				}
			}
			iconX = (int)rOut.centerX();
			iconY = (int)(rOut.top - iconVOff - rectBounds.height()/2);
			iconRad = rectBounds.height()/3;
			ai.minTop = Math.min(ai.minTop, (int)rOut.top-rectBounds.height());
		}

		// The order tag or cloze label sits on a box in the fill colour at alpha 220 under the
		// baseline; for cloze labels the box bottom is cut to a third, and the negative inset
		// grows it by sf per side.
		if (pass == 1 && (ai.mShowOrder || clozeIdx >= 0)) {
			paint.setTextSize(ai.sf * 10);
			paint.setTextAlign(Paint.Align.CENTER);
			String tagId = (ai.mShowOrder) ? tag : " [c" + clozeIdx + (hint.isEmpty() ? "" : ":\uD83D\uDCA1") + "] ";
			Rect textBounds = new Rect(); 
			paint.getTextBounds(tagId, 0, tagId.length(), textBounds);
			if (!ai.mShowOrder) textBounds.bottom /= 3;
			textBounds.offsetTo(labelCX - textBounds.width()/2, labelBY + textBounds.height()/2); 
			int vOffset = -Math.round(ai.sf);
			textBounds.inset(vOffset,vOffset);
			paint.setColor(plainColor);
			paint.setAlpha(220);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(textBounds, paint);
			paint.setAlpha(255);
			paint.setColor(intTextColor);
			canvas.drawText(tagId,labelCX, labelBY + 10 * ai.sf ,paint);
		}

		// Extents accumulate over all drawn items so ai can size the whole map.
		ai.minLeft = Math.min(ai.minLeft, (int)rOut.left);
		ai.maxRight = Math.max(ai.maxRight, (int)rOut.right);
		ai.minTop = Math.min(ai.minTop, (int)rOut.top);
		ai.maxBottom = Math.max(ai.maxBottom, (int)rOut.bottom);
		if (isActiveCloze) ai.mClozeItems.add(this);		
	}

	/**
	 * Samples a cubic with control points interleaved as x,y in xPts at t = i/19 for i from 0 to
	 * 19; at t = 0.5 the weights are 0.125, 0.375, 0.375, 0.125, and the end samples match the end
	 * points exactly.
	 */
	private void addBezier(ArrayList<PointF> points, float[] xPts) {
		if (WEIGHTS == null) {
			float[] b0 = new float[N_BEZIER];
			float[] b1 = new float[N_BEZIER];
			float[] b2 = new float[N_BEZIER];
			float[] b3 = new float[N_BEZIER];
			for (int i=0;i<N_BEZIER;i++) {
				float t = (float)i/(N_BEZIER-1);
				b0[i] = (1-t)*(1-t)*(1-t);
				b1[i] = 3*(1-t)*(1-t)*t;
				b2[i] = 3*(1-t)*t*t;
				b3[i] = t*t*t;     
			}
			WEIGHTS = new float[][] {b0,b1,b2,b3};
		}
		for (int i=0;i<N_BEZIER;i++) {
			float px = 0;
			float py = 0;
			for (int j=0;j<4;j++) {
				px += xPts[2*j]*WEIGHTS[j][i];
				py += xPts[2*j+1]*WEIGHTS[j][i];
			}
			points.add(new PointF(px, py));
		}			
	}

	/**
	 * Level 1 is right when targetXSc is positive, deeper levels inherit, and the root answers
	 * false; isRight differs only in answering true for the root.
	 */
	protected boolean getIsRightSide() {
		boolean isRightSide = false;
		if (this instanceof DragMapItem) {
			if (level == 1) isRightSide = (targetXSc > 0);
			else if (level > 1) isRightSide = parent.getIsRightSide();
		}
		return isRightSide;
	}
	
	/**
	 * Same extent update as in draw, kept in separate fields for cloze framing.
	 */
	public void doClozeMinMax() {
		ai.minLeftCloze = Math.min(ai.minLeftCloze, (int)rOut.left);
		ai.maxRightCloze = Math.max(ai.maxRightCloze, (int)rOut.right);
		ai.minTopCloze = Math.min(ai.minTopCloze, (int)rOut.top);
		ai.maxBottomCloze = Math.max(ai.maxBottomCloze, (int)rOut.bottom);			
	}

	public void doZoomInMinMaxPixel() {
		ai.minLeftZoomIn = Math.min(ai.minLeftZoomIn, (int)rOut.left);
		ai.maxRightZoomIn = Math.max(ai.maxRightZoomIn, (int)rOut.right);
		ai.minTopZoomIn = Math.min(ai.minTopZoomIn, (int)rOut.top);
		ai.maxBottomZoomIn = Math.max(ai.maxBottomZoomIn, (int)rOut.bottom);			
	}

	/**
	 * Fills the zoom fields with scaled absolute positions, while doZoomInMinMaxPixel fills them
	 * in pixels, so the two kinds are not mixed in one sweep.
	 */
	public void doZoomInMinMaxSc() {
		int targetX = getTargetXSc();
		int targetY = getTargetYSc();
		ai.minLeftZoomIn = Math.min(ai.minLeftZoomIn, targetX);
		ai.maxRightZoomIn = Math.max(ai.maxRightZoomIn, targetX);
		ai.minTopZoomIn = Math.min(ai.minTopZoomIn, targetY);
		ai.maxBottomZoomIn = Math.max(ai.maxBottomZoomIn, targetY);			
	}
	
	/**
	 * Drag-map nodes do no border check.
	 */
	@Override
	public void checkBorder() {
	}
	
	@Override
	public int selectItemAt(int touchX, int touchY) {
		int dist = 0;
		touchOffX = 0;
		touchOffY = 0;
		touchMode = 0;
		if (distanceSqr(deleteX, deleteY, touchX, touchY) < ai.MAX_DIST_SQR/2) {
			touchMode = 8;
		} else if (distanceSqr(addX, addY, touchX, touchY) < ai.MAX_DIST_SQR/2) {
			touchMode = 9;
		} else if (distanceSqr(nextX, nextY, touchX, touchY) < ai.MAX_DIST_SQR/2) {
			touchMode = 10;
		} else if (distanceSqr(selSibX, selSibY, touchX, touchY) < ai.MAX_DIST_SQR/2) {
			touchMode = 16;
		} else if (distanceSqr(selBelowX, selBelowY, touchX, touchY) < ai.MAX_DIST_SQR/2) {
			touchMode = 17;
		} else if (distanceSqr(iconX, iconY, touchX, touchY) < iconRad*iconRad) {
			touchMode = 12;			
		} else {
			boolean vertFound = touchY > labelBY - labelHeight && touchY < labelBY;
			boolean touchInX = touchX > labelCX - labelWidth/2 && touchX < labelCX + labelWidth/2;
			if (touchInX && vertFound) { 
				targetTouched = false;
				touchOffX = labelCX - touchX;
				touchOffY = labelBY - touchY;
			} else if (touchInX) {
				dist = Math.min((labelBY - touchY)*(labelBY - touchY), 
						(labelBY - labelHeight - touchY) * (labelBY - labelHeight - touchY));
				if (dist < 1000000000) {
					targetTouched = false;
					touchOffX = labelCX - touchX;
					touchOffY = labelBY - touchY;
				} else {
					targetTouched = true;
					dist = 1000000000;
				}
			} else {
				dist = distanceSqr(dragPointX, dragPointY, touchX, touchY);
				targetTouched = dist > ai.MAX_DIST_SQR;
			}
		}
		return dist;
	}
	
	@Override 
	public int getClosestItemTo(int touchX, int touchY) {
		int bottomY = labelBY;
		return Math.min(distanceSqr(labelCX - labelWidth/2, bottomY, touchX, touchY),
						Math.min(distanceSqr(labelCX + labelWidth/2, bottomY, touchX, touchY), 
					  			Math.min(distanceSqr(labelCX, bottomY-labelHeight, touchX, touchY),
					  					Math.min(distanceSqr(labelCX, bottomY, touchX, touchY), 1000000000))));
	}

	/**
	 * Returns {fill, line} HSV; each path builds new inner arrays, so children can adjust the
	 * parent's result without changing it. An explicit shapeColor keeps near-greys (saturation
	 * under 0.05) and maps the rest to saturation 0.5, value 0.8: pure red gives fill (0, 0.5,
	 * 0.8) and line (0, 0.8, 0.5).
	 */
	private float[][] getHSV() {
		float[][] hsv = new float[2][];
		int[] hueList = {120,240,330,20,280,180,300};
		if (!shapeColor.isEmpty()) {
			hsv[0] = new float[3];
			Color.colorToHSV(Color.parseColor(shapeColor), hsv[0]);
			float unsat = (hsv[0][1] < 0.05f) ? hsv[0][1] : 0.5f;
			hsv[0][1] = unsat;
			hsv[0][2] = (hsv[0][1] < 0.05f) ? hsv[0][2] : 0.8f;
			hsv[1] = hsv[0].clone();
			hsv[1][1] = Math.min(1f, hsv[1][1]+0.3f);
			hsv[1][2] = Math.max(0f, hsv[1][2]-0.3f);
			return hsv;
		}
		switch(ai.mStyle) {
		case "Br":
		case "Co":
		case "Pa":
			if (level == 0) {
				hsv[0] = new float[3];
				hsv[1] = new float[3];
				if (ai.mStyle.equals("Pa") || (ai.mStyle.equals("Co") && ai.mHasLighterColors)) {
					Color.colorToHSV(Color.GRAY, hsv[0]);
					Color.colorToHSV(Color.LTGRAY, hsv[1]);
					break;
				}
				Color.colorToHSV(Color.DKGRAY, hsv[0]);
				Color.colorToHSV(Color.GRAY, hsv[1]);
			} else if (level == 1) {
				hsv[0] = new float[3];
				hsv[1] = new float[3];
				// Seven hues, so the eighth level-1 branch repeats the first.
				hsv[0][0] = hueList[idxChild % hueList.length];
				hsv[1][0] = hueList[idxChild % hueList.length];
				switch(ai.mStyle) {
				case "Pa":
					hsv[0][1] = 0.3f; hsv[0][2] = 0.8f; 
					hsv[1][1] = 0.6f; hsv[1][2] = ai.nightMode ? 0.6f : 0.8f;
					break;
				case "Co":
					hsv[0][1] = 0.5f; hsv[0][2] = 0.8f; 
					hsv[1][1] = ai.nightMode ? 0.6f : 0.9f; hsv[1][2] = ai.nightMode ? 1.0f : 0.5f;
					break;
				case "Br":
					hsv[0][1] = 0.9f; hsv[0][2] = 0.7f; 
					hsv[1][1] = ai.nightMode ? 0.8f : 1.0f; hsv[1][2] = ai.nightMode ? 1.0f : 0.3f;
					break;
				}
				if (ai.mHasLighterColors) {
					hsv[0][1] = Math.max(0f, hsv[0][1] - ((ai.mStyle.equals("Br")) ? 0.3f : 0.2f));   
					hsv[0][2] = Math.min(1f, hsv[0][2] + 0.2f);   
					hsv[1][1] = Math.max(0f, hsv[1][1] - 0.2f);   
					hsv[1][2] = Math.min(1f, hsv[1][2] + 0.2f);   
				}
			} else {
				// Deeper nodes fade 0.1 per level while fading is on: a "Br" fill of (0.9, 0.7)
				// becomes (0.8, 0.8) at level 2 and (0.6, 1.0) at level 4, and level 5 matches
				// level 4.
				hsv = parent.getHSV();
				hsv = hsv.clone();
				if (level < MAX_CHANGE_LEVEL && ai.mHasFadingColors) {
					hsv[0][1] = Math.max(0f, hsv[0][1] - 0.1f);   
					hsv[0][2] = Math.min(1f, hsv[0][2] + 0.1f);   
					hsv[1][1] = Math.max(0f, hsv[1][1] - 0.1f);   
					hsv[1][2] = Math.min(1f, hsv[1][2] + 0.1f);   
				}
			}
			break; 
		case "Fo":	case "Gr": case "Oc": case "Sp": case "Su": case "Fa": case "Wi": 
			int styIdx = Tools.findInStrings(STYLE_CODES, ai.mStyle);
			// Table styles cover levels 0 to 2; the line colour keeps the hue at saturation 0.9 (0
			// for "Gr") and shifts value by 0.3, up at night and down by day, clamped to 0..1.
			if (level < STYLE_LUTS[styIdx].length) {
				hsv[0] = ai.mHasLighterColors ? STYLE_LUTS_LIGHT[styIdx][level].clone() : STYLE_LUTS[styIdx][level].clone();
				hsv[1] = hsv[0].clone();
				hsv[1][1] = (ai.mStyle.equals("Gr")) ? 0.0f : 0.9f;
				hsv[1][2] = Math.min(1f, Math.max(0f, hsv[1][2] + (ai.nightMode ? 0.3f : -0.3f)));
				if (level == 0 && ai.nightMode && ai.mStyle.equals("Gr") && !ai.mHasLighterColors) hsv[0][2] = 0.4f;
			} else {
				hsv = parent.getHSV();
				hsv = hsv.clone();
				if (level < MAX_CHANGE_LEVEL && ai.mHasFadingColors) {
					hsv[0][1] = Math.max(0f, hsv[0][1] - 0.1f);   
					hsv[0][2] = Math.min(1f, hsv[0][2] + 0.1f);   
					hsv[1][1] = Math.max(0f, hsv[1][1] - 0.1f);   
					hsv[1][2] = Math.min(1f, hsv[1][2] + 0.1f);   
				}
			}
			break; 
		default: 
			hsv[0] = new float[3];
			hsv[1] = new float[3];
			Color.colorToHSV(Color.DKGRAY, hsv[0]);
			Color.colorToHSV(Color.GRAY, hsv[1]); 
		}
		return hsv;
	}
	
	/**
	 * fontSizeDp is relative to the parent with 18 as 100 percent, so parent 36 and fontSizeDp 27
	 * give 54. Without it, decreasing sizes shrink by 0.95 per level (40, 38, 36.1) until level 5.
	 */
	public float getFontSize() {
		if (fontSizeDp > 0) {
			float base = (level == 0) ? ai.mFontSizeDp * ai.sf : parent.getFontSize(); 
			return base * fontSizeDp / 18; 
		} else if (level == 0) {
			return ai.mFontSizeDp * ai.sf;
		} else if (level < MAX_CHANGE_LEVEL && ai.mHasDecreasingFontSize) {
			return parent.getFontSize() * 0.95f;
		} else return parent.getFontSize();
	}

	/**
	 * Levels 0 and 1 use the global width; with decreasing widths, levels 2 to 4 shrink by 0.8
	 * each (10, 8, 6.4, 5.12), then it stays.
	 */
	public float getLineWidth() {
		if (level < 2) {
			return ai.lineWidth;
		} else if (level < MAX_CHANGE_LEVEL && ai.mHasDecreasingLineWidth) {
			return parent.getLineWidth() * 0.8f;
		} else return parent.getLineWidth();
	}

	/**
	 * An active cloze forces '8', and an explicit shape wins; varied shapes use 'o' for the root,
	 * 'r', 'b', then 'u' from level 3.
	 */
	public char getShape() {
    	return isActiveCloze ? '8' : ((shape == ' ') ? ((ai.mHasVariedShape) 
    			? "orbu".charAt(Math.min(3,level)) : ai.mShape) : shape);
	}	
	
	/**
	 * Scales every descendant's offset and rectangle about the root's centre; this node's own
	 * offset is left as it is. Factor 0.5 on width 100 insets 25 per side, giving 50.
	 */
	public void scaleAllDistancesAndFontSizes(float factor) {
		for (DragMapItem node : mNodes) {
			node.targetXSc = Math.round(node.targetXSc * factor);
			node.targetYSc = Math.round(node.targetYSc * factor);
			if (node.rOut != null) {
				node.rOut.inset(node.rOut.width()*(1-factor)/2,node.rOut.height()*(1-factor)/2);
				DragMapItem root = (DragMapItem)ai.mBaseItems.get(0);
				float xNew = root.rOut.centerX() + (node.rOut.centerX() - root.rOut.centerX()) * factor;
				float yNew = root.rOut.centerY() + (node.rOut.centerY() - root.rOut.centerY()) * factor;
				node.rOut.offset(xNew - node.rOut.centerX(),yNew - node.rOut.centerY()); 
			}
			node.scaleAllDistancesAndFontSizes(factor);
		}
	}
	
	/**
	 * Children whose labels lie within 2/3 of the combined size on both axes are pushed out along
	 * the same angle, keeping the sign of their offset. With deltaX 90, deltaY 30 at 45 degrees
	 * and imWidth 1000 the offset becomes (64, 21).
	 */
	public boolean validateChildPositions() {
		int dx, dy, deltaX, deltaY;
		double fullAngle;
		boolean isChanged = false;
		for (DragMapItem node1 : mNodes) {
			dx = Math.abs(labelCX - node1.labelCX);
			deltaX = (labelWidth + node1.labelWidth)*2/3;
			dy = Math.abs(labelBY - node1.labelBY);
			deltaY = (labelHeight + node1.labelHeight)*2/3;
			fullAngle = Math.atan2(dy, dx);
			if (dx < deltaX && dy < deltaY) {
				node1.targetXSc = (int)Math.round(Math.cos(fullAngle) * Math.signum(node1.targetXSc) * deltaX) * 1000 / ai.imWidth;
				node1.targetYSc = (int)Math.round(Math.sin(fullAngle) * Math.signum(node1.targetYSc) * deltaY) * 1000 / ai.imWidth;
				isChanged = true;
			} 
		}
		return isChanged;
	}
	
	/**
	 * Adds every descendant to ai.mMultiSel, skipping ones already there.
	 */
	public void selectAllBelow() {
		for (AnnotateItem node : mNodes) {
			if (!ai.mMultiSel.contains(node)) ai.mMultiSel.add(node);
			((DragMapItem)node).selectAllBelow();
		}
	}
	
	/**
	 * Children are laid out first, so their totalY is ready. Pass 0 keeps current positions, 1 and
	 * 3 spread children left and right centred vertically, and 2 and 4 stack them downward. A node
	 * with null rOut, not yet drawn, is skipped.
	 */
	public void setLayoutOnce(int pass) {
		int idx;
		if (rOut == null) return;
		int rightY = Math.round(rOut.height())/2 + textHeight;
		totalY = Math.round(rOut.height()) + iconVExtra;
		connectY = totalY/2;
		int leftY = rightY;
		int rightSumY = 0;
		int leftSumY = 0;
		int leftSideY = 0;
		int rightSideY = 0;
		boolean first_right = true;
		boolean first_left = true;
		int offsetX = 0;
		for (idx = 0; idx < mNodes.size(); idx++) {
			DragMapItem node = mNodes.get(idx);
			node.setLayoutOnce(pass);
			boolean isRight = node.isRight();
			switch(pass) {
			case 0: offsetX = node.targetX - targetX; 
				isRight = true; 
				break;
			case 1: 
			// Spacing is half of both widths plus 5 text heights, or 6 for parent shapes in
			// "oTsB".
			case 3: offsetX = Math.round(rOut.width() + node.rOut.width())/2 + ("oTsB".indexOf(shape) >= 0 ? 6 : 5)*textHeight; 
				break;
			case 2:
			case 4: offsetX = Math.round(rOut.width() + node.rOut.width())/2;
			}
			switch(pass) {
			case 0: rightSideY = node.targetY - targetY; break;
			case 1: 
			case 3: 
				if (isRight) {
					rightSumY += node.totalY;
					if (!first_right) rightSumY += textHeight;
					first_right = false;
				} else {
					leftSumY += node.totalY;
					if (!first_left) leftSumY += textHeight;
					first_left = false;
				}
				break;
			case 2:
			case 4: 
				totalY += textHeight + node.totalY; 
				if (isRight) {
					rightSideY = rightY + Math.round(node.rOut.height())/2 + node.iconVExtra;
					rightY += node.totalY + textHeight;
				} else {
					leftSideY = leftY + Math.round(node.rOut.height())/2 + node.iconVExtra;
					leftY += node.totalY + textHeight;
				}				
			}
			node.targetXSc = ai.toSCX(Math.round(isRight ? offsetX : -offsetX)); 
			node.targetYSc = ai.toSCX(Math.round(isRight ? rightSideY : leftSideY)); 
		}
		// Stacks are centred: right totals 40 and 60 with textHeight 10 sum to 110, so the run
		// starts at -55, the first child centres at -35 and the second at 25, minus half of any
		// iconVExtra.
		if (pass == 3 || pass == 1) {
			totalY = Math.max(totalY, Math.max(rightSumY, leftSumY));
			int leftRunY = -leftSumY / 2; 
			int rightRunY = -rightSumY / 2;
			for (idx = 0; idx < mNodes.size(); idx++) {
				DragMapItem node = mNodes.get(idx);
				if (node.isRight()) {
					int prevSum = rightRunY + node.totalY / 2 - node.iconVExtra / 2;
					rightRunY += node.totalY + textHeight;
					node.targetYSc = ai.toSCX(Math.round(prevSum)); 
				} else {
					int prevSum = leftRunY + node.totalY / 2 - node.iconVExtra / 2;
					leftRunY += node.totalY + textHeight;
					node.targetYSc = ai.toSCX(Math.round(prevSum)); 
				}
			}
		}
		
	}
	
	/**
	 * Level-1 nodes with targetXSc of zero or less are on the left, deeper nodes follow their
	 * parent, and the root counts as right.
	 */
	private boolean isRight() {
		if (level > 1) return parent.isRight();
		return (level == 1 && targetXSc <= 0) ? false : true;
	}
	
}
