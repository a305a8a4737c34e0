/*
 * Draws and hit-tests a rectangular occlusion over an annotated image, using the settings, scale
 * and icons of its AnnotateImage. draw converts the stored per-mille position and size to pixels,
 * resolves the fill and border colors, paints the shape and widens the image's shared bounds.
 * Depending on cloze and selection state it also adds a "[...]" placeholder, an order or cloze
 * label and delete/clone handles. The placeholder goes into ai.sbSVG on pass 0 and onto the canvas
 * otherwise, while labels and handles are painted only on pass 1. selectItemAt and
 * getClosestItemTo measure against the corners and handle positions that draw last computed.
 */
package com.SeldeVo.MemorionV2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class OccludeItem extends AnnotateItem {
    /**
     * Width and height are in thousandths of the image size; targetWidth and targetHeight hold the
     * pixel values computed in draw.
     */
    public int targetWidthSc = 0, targetHeightSc = 0;
    private int targetWidth, targetHeight;
    private RectF targetRectF;

    public OccludeItem(AnnotateImage ai, int ix, int iy, int w, int h, int order, int skip, String fill, String stroke, String init) {
        super(ai, ix, iy, order, skip, fill, stroke, init);
        targetWidthSc = w;
        targetHeightSc = h;
        // Order tag shown when ai.mShowOrder is on, e.g. "#3".
        tag = "#" + order;
        loc = 'l';
        lines = new String[0];
    }

    @Override
    public void draw(final Canvas canv, int pass, boolean overwrite) {
        // With overwrite set, the base class draws first.
        if (overwrite) {
            super.draw(canv, pass, overwrite);
        }
        String color = shapeColor.isEmpty() ? ai.mShapeColor : shapeColor;
        Integer colorI = Color.parseColor(ai.mTextDefaultColor),
                bColorI = null;
        String textColor = ai.mTextDefaultColor;
        int borderWidthI = Math.round(2 * ai.sf);

        // The item's dp size scaled by ai.sf, or the image default when unset, then multiplied by
        // lenTextMult.
        fontSize = fontSizeDp > 0 ? fontSizeDp * ai.sf : ai.fontSize;
        fontSize *= lenTextMult;

        // An item border of EQ_LINE takes the default text color; an empty or EQ_NONE item value
        // leaves bColorI null, so the image-wide ai.mBorderColor decides below; a null result
        // means no border color.
        if (borderColor != null) {
            if (borderColor.equals(EQ_LINE)) {
                bColorI = colorI; // default text color maybe not the best choice for line items ...
            } else if (!borderColor.isEmpty() && !borderColor.equals(EQ_NONE)) {
                bColorI = Color.parseColor(borderColor);
            }
        }
        if (bColorI == null) {
            if (ai.mBorderColor.equals(EQ_LINE)) {
                bColorI = colorI; // default text color may not be the best choice
            } else if (ai.mBorderColor.equals(EQ_NONE)) {
                bColorI = null;
            } else {
                bColorI = Color.parseColor(ai.mBorderColor);
            }
        }
        // Revealed when selected, when showing an active cloze's back, or on the back of a plain
        // card: front side off, not the active cloze, draw mode 0 and no clozes on the image.
        mRevealOcclousion = isSelected || isActiveClozeBack ||
                !ai.mShowFrontSide && !isActiveCloze && ai.mDrawMode == 0 && !ai.mHasClozes;
        // on the back side of normal cards also reveal occlusions
        if (isActiveCloze || mRevealOcclousion) {
            // Revealed or active items switch the fill and text to the highlight colors.
            color = ai.mHighlightColor;
            textColor = ai.mHighlightTextColor;
            colorI = Color.parseColor(ai.mHighlightColor);
        }
        Paint p = new Paint();
        p.setAntiAlias(true);

        // target coordinates are stored in thousandths of the image size
        targetX = ai.imX + targetXSc * ai.imWidth / 1000;
        targetY = ai.imY + targetYSc * ai.imHeight / 1000;
        // E.g. targetWidthSc 250 on an 800 pixel image gives 200 pixels; the center targetX is imX
        // plus targetXSc scaled the same way.
        targetWidth = targetWidthSc * ai.imWidth / 1000;
        targetHeight = targetHeightSc * ai.imHeight / 1000;

        rIn = new Rect(targetX - targetWidth / 2, targetY - targetHeight / 2,
                targetX + targetWidth / 2, targetY + targetHeight / 2);
        // Each side moves in by a third of the scaled font size minus half the border width, e.g.
        // sf 2, mFontSizeDp 12 and border 4 shrink it by 6 pixels per side.
        rIn.inset(Math.round(-borderWidthI / 2 +
                ai.sf * ai.mFontSizeDp / 3f), Math.round(-borderWidthI / 2 +
                        ai.sf * ai.mFontSizeDp / 3f));
        p.setStrokeWidth(borderWidthI);
        rOut = new RectF(rIn);
        rSel = null;

        // A blank shape character falls back to the image default shape.
        drawShape(canv, shape == ' ' ? ai.mShape : shape, Color.parseColor(color), bColorI,
                borderWidthI / 2, colorI, borderWidthI, p);

        if (pass == 1)
            drawMultiSelect(canv, borderWidthI);

        if (isActiveClozeFront) {
            if (pass == 0) {
                svgText(ai.sbSVG, "[...]", targetX, targetY + fontSize*2/3, Math.round(fontSize*4/3),
                        textColor, "bold");
            } else {
                p.setColor(Color.parseColor(textColor));
                p.setTextSize(fontSize * 4 / 3);
                p.setFakeBoldText(true);
                p.setTextAlign(Paint.Align.CENTER);
                canv.drawText("[...]", targetX, targetY + fontSize * 2 / 3, p);
                p.setFakeBoldText(false);
            }
        }
        // Adds the outer rectangle to the image's shared extent.
        ai.minLeft = Math.min(ai.minLeft, (int) rOut.left);
        ai.maxRight = Math.max(ai.maxRight, (int) rOut.right);
        ai.minTop = Math.min(ai.minTop, (int) rOut.top);
        ai.maxBottom = Math.max(ai.maxBottom, (int) rOut.bottom);

        if (pass == 1 && (ai.mShowOrder || clozeIdx >= 0)) {
            String s;
            p.setTextSize(ai.sf * 10);
            p.setTextAlign(Paint.Align.CENTER);
            // Order tags take precedence over cloze labels, which read " [cN] " plus a marker when
            // a hint is set.
            if (ai.mShowOrder)
                s = tag;
            else s = " [c" + clozeIdx + (hint.isEmpty() ? "" : ":\uD83D\uDCA1") + "] ";

            Rect rct = new Rect();
            p.getTextBounds(s, 0, s.length(), rct);
            if (!ai.mShowOrder)
                rct.bottom /= 3;
            int pt10Ht = rct.height();
            // The label box is centered just below the occlusion's bottom edge, padded by sf
            // sideways and 2sf vertically, and filled at alpha 0xDC behind the text.
            rct.offsetTo(targetX - rct.width() / 2, targetY + targetHeight / 2);
            rct.inset(-Math.round(ai.sf), -Math.round(ai.sf) * 2);
            p.setColor(Color.parseColor(color));
            p.setAlpha(0xDC);
            canv.drawRect(rct, p);
            p.setAlpha(0xFF);

            p.setColor(Color.parseColor(textColor)); // can't simply reverse currently, as some transparency is used ...
            canv.drawText(s, targetX, targetY + targetHeight / 2 + pt10Ht, p);
        }
        if (isSelected && pass == 1 && ai.noMultiSelect()) { // disambiguate which side of the Occlude Item is selected

            // These positions are kept for selectItemAt: delete sits above the top-right corner,
            // clone below the bottom-left.
            deleteX = Math.round(rOut.right + ai.sf * 3);
            deleteY = Math.round(rOut.top - ai.sf * 8);
            int wh = ai.mDeleteIcon.getWidth() / 2;
            canv.drawBitmap(ai.mDeleteIcon, deleteX - wh, deleteY - wh, p);

            cloneX = Math.round(rOut.left - ai.sf * 3);
            cloneY = Math.round(rOut.bottom + ai.sf * 8);
            wh = ai.mCloneIcon.getWidth() / 2;
            canv.drawBitmap(ai.mCloneIcon, cloneX - wh, cloneY - wh, p);

            // The arrowed disk marks the corner that selectItemAt last recorded.
            if (touchBottomRight)
                drawArrowedDisk(canv, targetX + targetWidth / 2, targetY + targetHeight / 2);
            else drawArrowedDisk(canv, targetX - targetWidth / 2, targetY - targetHeight / 2);
        }
    }

    /**
     * Returns a squared distance and sets touchMode, touchBottomRight and targetTouched for the
     * caller.
     */
    @Override
    public int selectItemAt(int xt, int yt) {
        int dist = 0, distD, distC, distBr, distTl, touchRadSq;
        targetTouched = false;
        touchMode = 0;

        // Checks in order: the delete icon (touchMode 8), then the clone icon (11, also setting
        // ai.directTouch), both within half of ai.MAX_DIST_SQR, then the bottom-right and top-left
        // corners within the full radius, which leave targetTouched false.
        distD = distanceSqr(deleteX, deleteY, xt, yt);
        if (distD < (touchRadSq = ai.MAX_DIST_SQR / 2)) {
            touchMode = 8;
            return distD;
        }
        distC = distanceSqr(cloneX, cloneY, xt, yt);
        if (distC < touchRadSq) {
            touchMode = 11;
            ai.directTouch = true;
            return distC;
        }
        distBr = distanceSqr(targetX + targetWidth / 2, targetY + targetHeight / 2, xt, yt);
        if (distBr < ai.MAX_DIST_SQR) {
            targetTouched = false;
            touchBottomRight = true;
            return distBr;
        }
        distTl = distanceSqr(targetX - targetWidth / 2, targetY - targetHeight / 2, xt, yt);
        if (distTl < ai.MAX_DIST_SQR) {
            targetTouched = false;
            touchBottomRight = false;
            return distTl;
        }
        // A touch inside rOut counts as a hit at distance 0; outside, the top-left distance is
        // returned; both cases mark the target as touched.
        if (rOut.contains(xt, yt)) // first check rOut.
            touchBottomRight = true;
        else dist = distTl;

        targetTouched = true;
        return dist;
    }
    /**
     * Returns the smallest squared distance from the point to any of the four corners, capped at
     * 1000000000.
     */
    @Override
    public int getClosestItemTo(int xF, int yF) {
        int dTopL, dBttmL, dBttmR, dTopR, minDist = 1000000000;
        int halfWidth = targetWidth / 2, halfHeight = targetHeight / 2;
        dTopL  = distanceSqr(targetX - halfWidth, targetY - halfHeight, xF, yF);
        dBttmL = distanceSqr(targetX - halfWidth, targetY + halfHeight, xF, yF);
        dBttmR = distanceSqr(targetX + halfWidth, targetY + halfHeight, xF, yF);
        dTopR  = distanceSqr(targetX + halfWidth, targetY - halfHeight, xF, yF);

        minDist = Math.min(minDist, dTopL);
        minDist = Math.min(minDist, dBttmL);
        minDist = Math.min(minDist, dBttmR);
        minDist = Math.min(minDist, dTopR);
        return minDist;
    }

    @Override
    public void checkBorder() {
        // the generic border check is not applied to occlusion items
    }
}
