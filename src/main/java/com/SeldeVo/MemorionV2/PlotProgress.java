/*
 * Draws a daily progress chart: one smiley per past day raised by that day's histogram value, with
 * halos, award stars and bonus markers over it, a dashed forecast line of cards due over the
 * coming days, and markers for days learned ahead. The constructor stores the per-day arrays and
 * the previously shown state of today. drawData fills xPos, fromIdx, toIdx and minXPos, which
 * drawData2 and drawAxis then read, so it must run before them. When today's values changed since
 * last shown, draw renders the old state too and prepares a TransitionDrawable that crossFade
 * later starts.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class PlotProgress extends PlotBase {
	/**
	 * Card counts are divided by this to get chart levels, so 60 cards make level 3.
	 */
	public static final int CARDS_PER_LEVEL = 20;
	/**
	 * The forecast line has a point for each day from 0 to this value inclusive, so
	 * progressCardsSoon needs at least 15 entries.
	 */
	public static final int DAYS_INTO_FUTURE = 14;
	/**
	 * Bitmaps shared by all instances; they are loaded in draw on the first call, while
	 * smileyIcons is still null.
	 */
	static Bitmap bonusIcon;
	static Bitmap[] smileyIcons;
	static Bitmap[] awardIcons;
	static Bitmap[] haloIcons;
	/**
	 * Shift for each smiley of half its size difference from smileyIcons[0], so larger icons stay
	 * centered on the same spot.
	 */
	private static int[] smileyOffsetsX, smileyOffsetsY;
	private static int awardOffsetX, awardOffsetY;
	private static int haloOffsetX, haloOffsetY;
	/**
	 * The arrays below are indexed by the same bins as hists[0], except progressCardsSoon, which
	 * is indexed by future day.
	 */
	protected int[] progressHalos;
	protected boolean[] progressHasGrace;
	protected String[] progressAwards;
	protected int[] progressBonusEarned;
	protected int[] progressCardsSeen;
	protected int[] progressCardsSoon;
	/**
	 * Today's value, halo and awards as last shown; draw compares them with the current ones to
	 * decide on a cross-fade.
	 */
	private int mOldTodaysProgress, mOldTodaysHalo;
	private String mOldTodaysAwards;

	private int mOldAheadDay;
	private boolean mTodayIsBonusDay;
	private int mAheadDay, mBonusDay;
	private int mFutureDays;
	private AnimationDrawable animationDrawable = null;

	/**
	 * Set by draw when a fade is pending and cleared by crossFade; while it is non-null, the color
	 * overload of draw skips redrawing.
	 */
	private TransitionDrawable crossFader;
	private boolean mDoDrawOldProgress;
	private Drawable[] mDrawables;

	private int mLineColor = 0;

	final int REDRAW_DELAY_DRAG = 1000;
	final int REDRAW_DELAY_CURSOR = 4000;

	public PlotProgress(String hTitle, String hAxis,
			String vAxis, int[] day, int[] halos, String[] awards, boolean[] hasGrace,
			int[] bonusEarned, int[] tomorrowSeen, int[] soonDue, int[] days,
			int oldTodaysProgress, int oldTodaysHalo, String oldTodaysAwards,
			int aheadDay, boolean todayIsBonusDay, int bonusDay, int oldAheadDay,
			int pad) {
		super(hTitle, "", hAxis, vAxis, "Better ►", new int[][] { day }, days,
				null, -40, 1, -10, 1, new int[9], 0, null, 0, 3, 0, 0, pad);
		// xMinTotal limits scrolling into the past, and the -10000 sentinel tells initPlot to pick
		// the first visible window itself.
		xMinTotal = -58;
		xMin = -10000;
		progressHalos = halos;
		progressHasGrace = hasGrace;
		progressAwards = awards;
		progressBonusEarned = bonusEarned;
		progressCardsSeen = tomorrowSeen;
		progressCardsSoon = soonDue;
		mOldTodaysProgress = oldTodaysProgress;
		mOldTodaysHalo = oldTodaysHalo;
		mOldTodaysAwards = oldTodaysAwards;
		mOldAheadDay = Math.max(0, oldAheadDay);
		mTodayIsBonusDay = todayIsBonusDay;
		mAheadDay = Math.max(0, aheadDay);
		mBonusDay = Math.max(0, bonusDay);
		// Reserves at least 3 future days, or at least 7 once more than 2 are needed: ahead 1
		// gives 3, ahead 4 gives 7, ahead 10 gives 10.
		mFutureDays = Math.max(mAheadDay, mBonusDay);
		mFutureDays = Math.max(mFutureDays > 2 ? 7 : 3, mFutureDays);
		// Widens the scroll range by 14 days, or by mAheadDay if that is larger.
		this.xMaxTotal += Math.max(DAYS_INTO_FUTURE, Math.max(mAheadDay, 0));
		// Neutral grey until the color overload of draw replaces it.
		bgCols = new int[] { 100, 100, 100 };
	}

	@Override
	protected void initPlot() {
		this.width = sBitmaps[0].getWidth();
		this.height = sBitmaps[0].getHeight();
		// At 480 dpi the border is 14 px and the text size is 14*30/8 = 52 px.
		this.border = Tools.sDm.densityDpi * 3 / 100;
		this.textSize = border * 30 / 8;
		this.x0 = border + textSize * 4 / 4;
		this.x1 = width - border - textSize * 3 / 3;
		this.deltaX = x1 - x0;
		this.y0 = border + textSize * 6 / 4;
		this.y1 = height - border - textSize - 10;
		this.deltaY = y1 - y0;
		
		// First layout only: about 1.5 icon widths per day. With deltaX 900 and 60 px icons, xMin
		// = -22 + 7 = -15 and xMax = 8, kept no further back than xMinTotal - xMax.
		if (this.xMin == -10000) {
			this.xMin = deltaX * -15 / PlotProgress.smileyIcons[1].getWidth()
					/ 10 + mFutureDays;
			this.xMax = mFutureDays + 1;
			this.xMin = Math.max(xMinTotal - xMax, this.xMin);
		}
	}

	@Override
	protected void preparePlot() { // overrides PlotBase method
		this.values = new float[this.nHists][this.nBins];
		this.yPos = new float[11];
		// The scale starts at 3 levels; card levels are capped at 8 and one level of headroom is
		// then added.
		this.maxValue = 3;
		for (int bin = Tools.findInInts(Constants.HB_DAY_NEG_FEW, xMinTotal); bin < this.nBins; ++bin) {
			maxValue = Math.max(maxValue, (float) hists[0][bin]);
			maxValue = Math.max(maxValue,
					Math.min(8, progressCardsSeen[bin] / CARDS_PER_LEVEL));
		}
		for (int day = 0; day <= 14; ++day) {
			maxValue = Math.max(maxValue,
					(float) Math.min(8, progressCardsSoon[day] / CARDS_PER_LEVEL));
		}
		maxValue += 1;
		// Splits deltaY into maxValue+1 rows and places each row's center a third of an icon
		// height higher. With histogram values up to 8, maxValue stays at most 9, so i stays
		// within the 11 entries.
		for (int i = 0; i <= maxValue + 1; ++i) {
			yPos[i] = y1 - deltaY * (i * 2 + 1) / (int) (maxValue + 1) / 2
					- PlotProgress.smileyIcons[1].getHeight() / 3;
		}
	}

	protected float[] xPos;
	protected float[] yPos;
	private int fromIdx;
	private int toIdx;
	private int minXPos;

	@Override
	protected void drawData() {
		canvas.save();
		canvas.clipRect(x0, y0, x1, y1);
		this.paint = new Paint();
		new Path();
		xR = new int[nBins];
		yR = new float[1][nBins];
		xPos = new float[nBins];
		// toIdx ends before the first bin at or after min(1, xMax), so future bins get no smiley.
		// fromIdx is the first bin at or after xMin. minXPos stays 5 unless some bin follows an
		// empty one.
		fromIdx = 0;
		toIdx = nBins;
		minXPos = 5;

		for (int bin = 0; bin < nBins; ++bin) {
			if (Constants.HB_DAY_NEG_FEW[bin] < Math.min(1, xMax))
				toIdx = bin + 1;
			if (bin > 0 && Constants.HB_DAY_NEG_FEW[bin - 1] < xMin && Constants.HB_DAY_NEG_FEW[bin] >= xMin)
				fromIdx = bin;
			if (bin > 0 && hists[0][bin - 1] == 0 && hists[0][bin] > 0
					&& minXPos == 5)
				minXPos = Constants.HB_DAY_NEG_FEW[bin];
			xR[bin] = bins[bin];
			// Clamps the bin's day into the total range and maps it linearly into the window. With
			// xMin -15, xMax 8, deltaX 900 and x0 66, day 0 lands at 66+587, minus a third of the
			// icon width.
			xPos[bin] = x0
					+ (Math.max(xMinTotal, Math.min(xMaxTotal, bins[bin])) - xMin)
					/ (float) (xMax - xMin) * (float) deltaX
					- PlotProgress.smileyIcons[1].getWidth() / 3;
			yR[0][bin] = hists[0][bin] + 2;
		}
		// The third-to-last bin is taken as tomorrow's column, and its gap to the next bin as one
		// day's width.
		int tomorrowX = Math.round(xPos[bins.length - 3]);
		int dayWidth = Math.round(xPos[bins.length - 2]
				- xPos[bins.length - 3]);
		// bonus days grid
		if (xMax >= 1) {
			Bitmap future = BitmapFactory.decodeResource(mContext
					.getResources(), R.drawable.ic_smiley_arrows_up);
			// A full top value of 8 greys out tomorrow's column; otherwise the column is tiled
			// with the arrows bitmap from top to bottom.
			if (hists[0][Constants.TODAY_PROGRESS_POS] == 8) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb(100, 100, 100));
				canvas.drawRect(new Rect(tomorrowX, y0, tomorrowX + dayWidth, y1), paint);
			} else {
				for (int y = y0; y < y1; y += future.getHeight()) {
					canvas.drawBitmap(future, tomorrowX, y, paint);
				}
			}
		}
		// learning schedule
		if (xMax >= 1) {
			paint.setARGB(255, 192, 192, 192);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setAntiAlias(true);
			// The first point sits half a day before xPos[toIdx], and each later day is one day
			// step to the right.
			float cardWidth = (xPos[fromIdx + 1] - xPos[fromIdx]) / 2;
			float dyCard = yPos[0] - yPos[1];
			paint.setPathEffect(new DashPathEffect(new float[] { 4, 3 }, 0));
			float lastX = 0, lastY = 0;
			for (int iDay = 0; iDay <= DAYS_INTO_FUTURE; ++iDay) {
				float currX = xPos[toIdx] + cardWidth * (2 * iDay - 1)
						+ PlotProgress.smileyIcons[1].getWidth() / 6;
				// Small counts are boosted by up to 60 cards: 10 cards plot at (10+30)/20 = 2
				// rows, 40 cards at (40+60)/20 = 5 rows.
				float currY = y1
						- (progressCardsSoon[iDay] + Math.min(
								progressCardsSoon[iDay] * 3, 60))
								* dyCard / CARDS_PER_LEVEL - 3;
				if (iDay != 0)
					canvas.drawLine(lastX, lastY, currX, currY, paint);
				lastX = currX;
				lastY = currY;
			}
		}
		// bonus cards
		int maxDay = Math.min(xMax - 1, Math.max(mAheadDay, mBonusDay));
		for (int iDay = 0; iDay < maxDay; ++iDay) {
			int image = iDay < mBonusDay ? 0 : R.drawable.ic_num_plus;
			if (image != 0) {
				Bitmap num = BitmapFactory.decodeResource(mContext
						.getResources(), image);
				canvas.drawBitmap(num, tomorrowX + dayWidth * (iDay + 1), yPos[2],
						paint);
			}
		}
		for (int iDay = 0; iDay < maxDay; ++iDay) {
			int image = iDay < mBonusDay ? R.drawable.ic_num_bonus : 0;
			if (image != 0) {
				Bitmap num = BitmapFactory.decodeResource(mContext
						.getResources(), image);
				canvas.drawBitmap(num, tomorrowX + dayWidth * (iDay + 1), yPos[3],
						paint);
			}
		}
		// Undoes the clip set at the start of drawData.
		canvas.restore();
	}

	@Override
	protected void drawData2() {
		// No clip is applied here, so each loop skips columns whose xPos falls outside 0..x1.
		paint = new Paint();
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAlpha(255);
		// draw halos
		for (int bin = fromIdx; bin < toIdx; ++bin) {
			int value = hists[0][bin];
			boolean condition;
			condition = true;
			condition &= xPos[bin] > 0 && xPos[bin] < x1;
			condition &= !(bin == Constants.TODAY_PROGRESS_POS && value == 0);
			if (condition)
				canvas.drawBitmap(PlotProgress.haloIcons[Math.max(0,
						progressHalos[bin] + 1)],
						xPos[bin] + haloOffsetX, yPos[value + 1]
								+ haloOffsetY, paint);
		}
		for (int bin = fromIdx; bin < toIdx; ++bin) {
			boolean condition;
			condition = xPos[bin] > 0 && xPos[bin] < x1;
			if (condition) {
				boolean hasGrace = progressHasGrace[bin];
				int value = hists[0][bin];
				Bitmap icon;
				// Today at 0 shows the base smiley on row 0, a bonus today shows the bonus icon, a
				// graced day shows the rescued smiley, and otherwise a positive value picks the
				// matching smiley.
				if (bin == Constants.TODAY_PROGRESS_POS && value == 0)
					canvas.drawBitmap(PlotProgress.smileyIcons[0], xPos[bin], yPos[value],
							paint);
				else if (bin == Constants.TODAY_PROGRESS_POS && mTodayIsBonusDay) {
					// bonus today
					icon = BitmapFactory.decodeResource(mContext
							.getResources(), R.drawable.ic_num_bonus);
					canvas.drawBitmap(icon, xPos[bin], yPos[value + 1], paint);
				} else if (hasGrace) {
					icon = BitmapFactory.decodeResource(mContext
							.getResources(), R.drawable.ic_smiley_rescued);
					canvas.drawBitmap(icon, xPos[bin], yPos[value + 1], paint);
				} else {
					if (value > 0)
						canvas.drawBitmap(PlotProgress.smileyIcons[value],
								xPos[bin] + smileyOffsetsX[value],
								yPos[value + 1] + smileyOffsetsY[value], paint);
				}
			}
		}
		// draw awards
		int awardWidth = PlotProgress.awardIcons[0].getWidth();
		int awardHeight = PlotProgress.awardIcons[0].getHeight();
		for (int bin = fromIdx; bin < toIdx; ++bin) {
			boolean condition;
			condition = xPos[bin] > 0 && xPos[bin] < x1;
			if (condition) {
				String isAwardFor = progressAwards[bin];
				if (isAwardFor != null) {
					// Past days get one '+' per bonus earned, up to 6, so "sg" with 3 bonuses
					// becomes "sg+++".
					if (bin != Constants.TODAY_PROGRESS_POS) {
						isAwardFor = isAwardFor
								+ "++++++".substring(
										0,
										Math.min(progressBonusEarned[bin], 6)); // show
						// maximum
						// of
						// 6
					}
					int nStars = isAwardFor.length();
					Bitmap starBitmap = null;
					// When the smiley is higher than the star count, the stars stack in one
					// column. Otherwise they alternate between two columns, rising every two
					// stars, so 5 stars form pairs 0-1 and 2-3 with star 4 on top.
					boolean singleRow = hists[0][bin] > nStars;
					int xStart = (nStars == 1 || singleRow) ? 0 : -awardWidth
							/ 3;
					int xOffset = singleRow ? 1 : 2;
					for (int iStar = 0; iStar < nStars; ++iStar) {
						switch (isAwardFor.charAt(iStar)) {
						case 'b':
							starBitmap = PlotProgress.awardIcons[0];
							break;
						case 's':
							starBitmap = PlotProgress.awardIcons[1];
							break;
						case 'g':
							starBitmap = PlotProgress.awardIcons[2];
							break;
						case '+':
							starBitmap = PlotProgress.bonusIcon;
							break;
						}
						canvas.drawBitmap(starBitmap,
								xPos[bin] + awardOffsetX
										+ (xStart + iStar % xOffset * awardHeight
												* 2 / 3),
								y1 - awardHeight - iStar / xOffset * awardHeight
										* 2 / 3, paint);
					}
				}
			}
		}
		Paint goodColorsPaint = new Paint();
		// A stroke at least one pixel wide, drawn at the top edge; at density 3 it is 3 px wide at
		// y = ceil(1.5) - 1 = 1.
		goodColorsPaint.setStrokeWidth((int) Math.ceil(Tools.sDm.density));
		goodColorsPaint.setColor(mLineColor);
		goodColorsPaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(0, (float) (Math.ceil(Tools.sDm.density / 2f)) - 1,
				width, (float) (Math.ceil(Tools.sDm.density / 2f)) - 1,
				goodColorsPaint);
	}

	@Override
	protected void drawAxis(Context context) {
		int textSize1 = textSize * 3 / 4;
		int textSize2 = textSize * 2 / 3;
		this.paint = new Paint();
		Path mPath = new Path();
		paint.setColor(colAxis);
		this.paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// horizontal axis
		canvas.drawLine(x0, y1, x1, y1, paint);
		mPath.reset();
		paint.setStyle(Paint.Style.FILL);
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setTextSize(textSize1);
		if (nHists > 1)
			paint.setColor(colAxis);
		else
			paint.setColor(colLines[0]);
		mPath.reset();
		int vAxisXOffset = textSize / 3;
		int vAxisYOffset = textSize / 3;
		this.paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.FILL);
		this.paint.setTextSize(textSize2);
		// horizontal axis label
		paint.setColor(colAxis);
		this.paint.setTextSize(textSize1);
		this.paint.setTextSize(textSize2);
		// The left label is a special-day name when xMin is one, otherwise the date of today plus
		// xMin, padded with leading spaces.
		int specDay = Tools.findInInts(SPECIAL_DAYS, xMin);
		String xAxisText = (specDay < 0 ? "     "
				+ Card.toDateString(CardDatabase.getTodayAsDay() + xMin)
				: SPECIAL_DAYS_NAME[specDay]);
		canvas.drawText(xAxisText, x0 + 5, y1 + textSize / 2 + vAxisYOffset,
				paint);
		// Today center
		if (xMin <= -4 && xMax >= 0) {
			int centerX = -xMin * deltaX / (xMax - xMin) + x0;
			canvas.drawText("Today", centerX + 5, y1 + textSize / 2
					+ vAxisYOffset, paint);
		}

		// Date right
		if (xMax < 0 || xMax > 4) {
			specDay = Tools.findInInts(SPECIAL_DAYS, xMax - 1);
			xAxisText = (specDay < 0 ? Card.toDateString(CardDatabase
					.getTodayAsDay()
					+ xMax - 1)
					+ "     "
					: SPECIAL_DAYS_NAME[specDay]);
			canvas.drawText(xAxisText, x1 - 5, y1 + textSize / 2 + vAxisYOffset,
					paint);
		}
		// The arrows appear only when more days lie beyond the window on that side.
		canvas.drawText((xMin > xMinTotal ? "<<< " : ""), x0, y1 + textSize / 2
				+ vAxisYOffset + textSize2, paint);
		canvas.drawText((xMax < xMaxTotal ? " >>>" : ""), x1, y1 + textSize / 2
				+ vAxisYOffset + textSize2, paint);
		// hint text
		if (minXPos > -2) {
			this.paint.setTextSize(textSize2 * 4 / 3);
			canvas.drawText("Help the smiley", (x1 + x0) / 2, (y1 + y0) / 2
					- textSize * 4 / 5, this.paint);
			canvas.drawText(" by learning", (x1 + x0) / 2, (y1 + y0) / 2,
					this.paint);
			canvas.drawText(" or playing.", (x1 + x0) / 2, (y1 + y0) / 2
					+ textSize * 4 / 5, this.paint);
		}
	}

	@Override
	public void draw(Context context) {
		if (PlotProgress.smileyIcons == null) {
			// initialize icons upon first call
			int[] ids = new int[] { R.drawable.ic_smiley_m1,
					R.drawable.ic_smiley_0, R.drawable.ic_smiley_p1,
					R.drawable.ic_smiley_p2, R.drawable.ic_smiley_p3,
					R.drawable.ic_smiley_p4, R.drawable.ic_smiley_p5,
					R.drawable.ic_smiley_p6, R.drawable.ic_smiley_p7 };
			PlotProgress.smileyIcons = new Bitmap[ids.length];
			smileyOffsetsX = new int[ids.length];
			smileyOffsetsY = new int[ids.length];
			for (int id = 0; id < ids.length; ++id) {
				PlotProgress.smileyIcons[id] = BitmapFactory
						.decodeResource(context.getResources(), ids[id]);
				smileyOffsetsX[id] = -(PlotProgress.smileyIcons[id].getWidth() - PlotProgress.smileyIcons[0].getWidth()) / 2;
				smileyOffsetsY[id] = -(PlotProgress.smileyIcons[id].getHeight() - PlotProgress.smileyIcons[0].getHeight()) / 2;
			}
			ids = new int[] { R.drawable.none, R.drawable.ic_halo_0,
					R.drawable.ic_halo_1, R.drawable.ic_halo_2,
					R.drawable.ic_halo_3, R.drawable.ic_halo_4,
					R.drawable.ic_halo_5 };
			PlotProgress.haloIcons = new Bitmap[ids.length];
			for (int id = 0; id < ids.length; ++id) {
				PlotProgress.haloIcons[id] = BitmapFactory.decodeResource(
						context.getResources(), ids[id]);
			}
			ids = new int[] { R.drawable.ic_star_bronce,
					R.drawable.ic_star_silver, R.drawable.ic_star_gold };
			PlotProgress.awardIcons = new Bitmap[ids.length];
			for (int id = 0; id < ids.length; ++id) {
				PlotProgress.awardIcons[id] = BitmapFactory.decodeResource(
						context.getResources(), ids[id]);
			}
			// aproximate offset for drawing halo to match smiley position
			PlotProgress.haloOffsetX = -(PlotProgress.haloIcons[1].getWidth() - PlotProgress.smileyIcons[1].getWidth()) / 2;
			PlotProgress.haloOffsetY = -(PlotProgress.haloIcons[1].getHeight() - PlotProgress.smileyIcons[1].getHeight()) / 2;
			PlotProgress.awardOffsetX = -(PlotProgress.awardIcons[1].getWidth() - PlotProgress.smileyIcons[1].getWidth()) / 2;
			PlotProgress.awardOffsetY = -(PlotProgress.awardIcons[1].getHeight() - PlotProgress.smileyIcons[1].getHeight()) / 2;
			PlotProgress.bonusIcon = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_num_bonus);
			PlotProgress.bonusIcon = Bitmap.createScaledBitmap(bonusIcon,
					awardIcons[0].getWidth(), awardIcons[0].getWidth(), false);

		}

		super.draw(context);

		// Today's current values, saved before the old ones are written into the same slots.
		int oldValue = hists[0][Constants.TODAY_PROGRESS_POS];
		int oldHalo = progressHalos[Constants.TODAY_PROGRESS_POS];
		String oldAward = progressAwards[Constants.TODAY_PROGRESS_POS];

		// Fades only when the ahead day changed, both award strings exist, and today's value or
		// awards differ.
		if (mAheadDay != mOldAheadDay && oldAward != null
				&& mOldTodaysAwards != null
				&& (oldValue != mOldTodaysProgress ||
						!oldAward.equals(mOldTodaysAwards))) {
			mDrawables = new Drawable[2];
			if (sImageViews[0] != null) {
				// The image from the super.draw above, with the new values, becomes the end layer
				// of the transition.
				mDrawables[1] = sImageViews[0].getDrawable();
				// draw old values
				mIdx = 1;
				mViewIdx = 1;
				hists[0][Constants.TODAY_PROGRESS_POS] = mOldTodaysProgress;
				progressHalos[Constants.TODAY_PROGRESS_POS] = mOldTodaysHalo;
				progressAwards[Constants.TODAY_PROGRESS_POS] = mOldTodaysAwards;
				super.draw(context);
				mDrawables[0] = sImageViews[1].getDrawable();
				mIdx = 0;
				mViewIdx = 0;
				// done drawing old values
				// draw cross-fade
				crossFader = new TransitionDrawable(mDrawables);
				sImageViews[0].setImageDrawable(crossFader);
				// draw and set new values
				hists[0][Constants.TODAY_PROGRESS_POS] = oldValue;
				progressHalos[Constants.TODAY_PROGRESS_POS] = oldHalo;
				progressAwards[Constants.TODAY_PROGRESS_POS] = oldAward;
				// assign next time
				mOldTodaysProgress = oldValue;
				mOldTodaysHalo = oldHalo;
				mOldTodaysAwards = oldAward;
			}
		}
	}

	/**
	 * Runs the pending 700 ms fade from the old layer to the new one at most once; without a
	 * pending fade it does nothing.
	 */
	public void crossFade() {
		if (crossFader != null) {
			crossFader.startTransition(700);
			crossFader = null;
		}
	}

	@Override
	public void touchDown(int x, int y) {
		super.touchDown(x, y);
		// Saves the window and zoom at touch start so later gestures can be measured from them.
		xMinDown = xMin;
		xMaxDown = xMax;
		zoomValueDown = zoomValue;
		zoomCumDown = zoomCum;
		// x0 and x1 are converted to hundredths of the width, so the touch x is compared in that
		// unit.
		tappedOnSides = x < x0 * 100 / width || x > x1 * 100 / width;
	}


	public void draw(Context context, int primaryColor, int mainColor) {
		// Alpha is kept and each RGB channel is tripled, capped at 255, so 0xff102030 becomes 0xff306090.
		mLineColor = Color.argb(Color.alpha(primaryColor),
				Math.min(255, Color.red(primaryColor) * 3),
				Math.min(255, Color.green(primaryColor) * 3),
				Math.min(255, Color.blue(primaryColor) * 3));

		// Pure black is replaced with dark grey before the background is derived; with factor 2
		// the /2 keeps each channel unchanged.
		if (primaryColor == 0xff000000)
			primaryColor = Color.rgb(30, 30, 30);
		int factor = 2;
		bgCols[2] = (primaryColor & 0xff) * factor / 2;
		bgCols[1] = ((primaryColor >> 8) & 0xff) * factor / 2;
		bgCols[0] = ((primaryColor >> 16) & 0xff) * factor / 2;
		// adjust color distribution if identical
		if (bgCols[0] == bgCols[1] && bgCols[1] == bgCols[2]) {
			int value = Tools.sPageColors[0] & 0xff;
			value = Math.max(0, value < 100 ? 30 + value * 2 / 3 : 40 + (value - 200) / 2);
			bgCols = new int[] { value, value, value };
		}
		// do draw
		if (crossFader == null) {
			draw(context);
		}
	}

}
