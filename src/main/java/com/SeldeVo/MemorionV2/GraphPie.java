/*
 * Draws one or more pie charts from rows of integer counts, with a colour-keyed legend, an
 * optional award-star panel and a small star animation. The constructor stores the data and
 * colours, initPlot sizes the canvas and places the pies, preparePlot turns counts into cumulative
 * slice angles, drawData paints the slices and drawAxis paints the legend and the award panel.
 * drawAxis builds parallel frame arrays that StarsRunnable replays frame by frame through
 * postDelayed on the shared canvas. Taps are mapped in getTapRegion to region codes, or to a toast
 * naming the tapped pie.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Each row of allData is one pie and each column is one slice, so every row needs at least
 * legends.length entries.
 */
public class GraphPie extends GraphBase {
	static boolean stopAnimation;
	int pieRadius;
	String awardExplain;
	int[] pieCentersX;
	int[] pieCentersY;
	int [] sumData;
	int [][] data;
	int [][] cumData;
	int [][] allData;
	float [][] angles;
	int capSize = 10;
	int nData;
	int nPies;
	int deltaX2;
	int plotX2;
	/**
	 * This field initializer runs before the constructor body changes colLines, which is why
	 * initPlot clones the palette again.
	 */
	int[] colSlices = colLines.clone();
	String[] nodeNames = null;
	String[] comments = null;
	String[] legends;
	boolean greyFirstTwo;
	boolean revertColors;
	public String awards = "";
	private Bitmap awardsBmp[] = null;
	private int [] orgStars;
	private int [] newStars;
	private int awardsTop = 0;
	private int starWidth,  starHeight;
	private Bitmap[] bmpStars = null;
	int [] animSizes, animRows, animCols, animIcons;
	int animPos = 0;
	protected GraphPie[] rangeSlaves = null;
	Bitmap orgRegion;
	public boolean isSmileyPie, isHaloPie;
	boolean isGradesPie;

	public GraphPie(String caption, String captionx, String [] sLegends, String [] sNodeNames,
					int [][] iData, boolean bGreyFirst2, boolean bReverseColors,
					int iX, int iY, int bgColor,int colIndex) {
		super(caption,captionx,iX,iY,colIndex);

		allData = iData;
		legends = sLegends;
		greyFirstTwo = bGreyFirst2;
		revertColors = bReverseColors;
		nodeNames = sNodeNames;
		// Splits the packed 0xRRGGBB background into separate red, green and blue parts, which
		// StarsRunnable uses to repaint the star area.
		bgCols = new int [] { (bgColor >> 16) & 0xFF,(bgColor >> 8) & 0xFF,bgColor & 0xFF };
		nPies = allData.length;
		nData = sLegends.length;

		// Greys the first palette entry and prepends a darker grey, so the first two slices are
		// drawn in grey and the rest keep the normal colours.
		if (bGreyFirst2) {
			colLines[0] = Color.rgb(170,170,170);
			colLines = Tools.appendInts(Color.rgb(130,130,130),colLines);
		}
		// A pie whose third legend is "Close" uses the grade icons in drawAxis.
		isGradesPie = sLegends.length > 2 && sLegends[2].equals("Close");
	}

	@Override
	protected void initPlot() {
		super.initPlot();

		colSlices = colLines.clone();
		if (nPies > 0) {

			// A single pie sits centred at three quarters of the width, leaving the left part free
			// for the legend, comments and awards.
			if (nPies == 1) {
				pieCentersX = new int[] {3 * width / 4};

				if (sSimpleVersion) {
					height -= y0/3;
					y0 = 2*y0/3;
				}
				if (legends != null) {
					height = Math.max(height, y0 + textSize * (legends.length +2));
				}
				y1 = height - 10;
				deltaY = (y1 - y0);
				pieRadius = Math.min(deltaY / 2, width / 4);
				pieCentersY = new int[] {y0 + pieRadius};
				y1 = y0 + pieRadius * 2;
				height = y1 + 10;
				int nAwards = 0;
				int awdHeight = 0;
				awardExplain = "";
				try {
					if (!awards.equals("")) {
						// The first character of awards is skipped, each line is one award and its
						// fields are tab-separated as old star count, new star count and text.
						String [] sAwards = awards.substring(1).split("\n");
						nAwards = sAwards.length;
						// With more than four award lines only three summary rows are kept, one
						// each for bronze, silver and gold.
						if (nAwards > 4)
							nAwards = 3;
						String [] sAwds = new String[nAwards];
						orgStars = new int [nAwards];
						newStars = new int [nAwards];

						if (sAwards.length <= 4) {
							int nBronze = 0, nSilver = 0, nGold = 0;
							for (int i = 0;i < sAwards.length;i++) {
								String [] tmp = sAwards[i].split("\t");
								int orgStar = Integer.parseInt(tmp[0]);
								int newStar = Integer.parseInt(tmp[1]);
								int star;
								sAwds[i] = tmp[2];
								// Counts every star gained after orgStar up to newStar, where
								// stars 1 to 3 are bronze, 4 to 6 silver and 7 and up gold; for
								// example, old 2 and new 5 gives one bronze (star 3) and two
								// silver (stars 4 and 5).
								for (star=orgStar+1;star<=newStar;star++) {
									if (star < 4)
										nBronze++;
									else if (star < 7)
										nSilver++;
									else
										nGold++;
								}
								orgStars[i] = orgStar;
								newStars[i] = newStar;

							}

							Settings.incTrackedValue(mContext,12,nBronze,false);
							Settings.incTrackedValue(mContext,13,nSilver,false);
							Settings.incTrackedValue(mContext,14,nGold,false);
							// Builds a list of only the medal kinds that were earned, such as "
							// (Bronze,Silver)".
							String explain = " (";
							if (nBronze > 0) {
								explain += "Bronze";
								if ((nSilver+nGold) > 0)
									explain += ",";
							}
							if (nSilver > 0) {
								explain += "Silver";
								if (nGold > 0)
									explain += ",";
							}
							if (nGold > 0)
								explain += "Gold";
							explain += ")";
							awardExplain = explain;
						}
						else {//summarize to three lines
							int nBronze = 0, nSilver = 0, nGold = 0;
							for (int i = 0;i < sAwards.length;i++) {
								String [] tmp = sAwards[i].split("\t");
								int orgStar = Integer.parseInt(tmp[0]);
								int newStar = Integer.parseInt(tmp[1]);
								int star;
								for (star=orgStar+1;star<=newStar;star++) {
									if (star < 4)
										nBronze++;
									else if (star < 7)
										nSilver++;
									else
										nGold++;
								}
							}

							Settings.incTrackedValue(mContext,12,nBronze,false);
							Settings.incTrackedValue(mContext,13,nSilver,false);
							Settings.incTrackedValue(mContext,14,nGold,false);
							// Each summary row is set to show one new star at the first place of
							// its level (0 to 1, 3 to 4, 6 to 7), so drawAxis animates a single
							// bronze, silver or gold star.
							orgStars[0] = 0;
							orgStars[1] = 3;
							orgStars[2] = 6;
							newStars[0] = 1;
							newStars[1] = 4;
							newStars[2] = 7;

							String sAwards1 = ": " + nBronze + "\n: " + nSilver + "\n: " + nGold;
							sAwds = sAwards1.split("\n");
							awardExplain = " (Bronze, Silver,Gold)";
						}
						Settings.saveTrackedValues(mContext);

						awardsBmp = new Bitmap[nAwards];
						awdHeight = 4 * textSize / 3;
						int awdWidth = width;
						// Each award text is drawn once into its own full-width bitmap through an
						// off-screen TextView, so icons added by addIconsCurly are kept in the
						// image.
						for (int i=0;i<nAwards;i++) {
							TextView tv = new TextView(mContext);
							tv.setDrawingCacheEnabled(true);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
							tv.setTextColor(Color.WHITE);
							tv.setText(Tools.addIconsCurly(mContext, sAwds[i],0));
							tv.measure(awdWidth, awdHeight);
							tv.layout(0, 0, awdWidth, awdHeight);
							awardsBmp[i] = Bitmap.createBitmap(awdWidth,awdHeight, Bitmap.Config.ARGB_8888);
							Canvas cv = new Canvas(awardsBmp[i]);
							tv.draw(cv);
						}
						bmpStars = new Bitmap[] {
								BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_star_bronce_lg),
								BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_star_silver_lg),
								BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_star_gold_lg)
						};
						// starWidth and starHeight are half the bronze star bitmap's size; they
						// set the spacing and base size of the animated stars.
						starWidth = bmpStars[0].getWidth()/2;
						starHeight = bmpStars[0].getHeight()/2;
					}
				} catch (Exception e) {
					// If any award line fails to parse, the award panel is dropped and awdHeight
					// is reset so no space is set aside for it.
					Tools.handleException(e);
					awardsBmp = null;
					awdHeight = 0;
				}
				if (comments != null) {
					height = Math.max(height, y0 + (2 * comments.length + 2 * nData + 2) * textSize / 2);
				}
				// The award rows start below the pie, or below the comments if those are taller,
				// with two text lines left for the "New Awards" heading.
				awardsTop = height + (awdHeight > 0 ? 2 * textSize : 0);
				height += awdHeight + (awdHeight > 0 ? (4 * nAwards + 5) * textSize / 4 : 0);

			} else {
				pieCentersX = new int[nPies];
				pieCentersY = new int[nPies];
				y1 = height - 10;
				deltaY = (y1 - y0);
				// Several pies are laid out in a grid of 2, 3, 4 or 5 columns by count, with rows
				// spaced by the pie diameter plus 1.5 text lines; for example, with six pies the
				// columns are at 5/10, 7/10 and 9/10 of the width, so pie 4 sits at 7/10 in the
				// second row.
				if (nPies <= 4) {
					pieRadius = Math.min(deltaY / 2, width / 7);
					for (int i = 0;i < nPies;i++) {
						pieCentersX[i] = (i % 2 == 0 ? width / 2 : 5 * width / 6);
						pieCentersY[i] = y0 + i / 2 * (3 * textSize / 2 + 2 * pieRadius) + pieRadius;
					}
					capSize = 3 * textSize / 4;
				} else if (nPies <= 9) {
					pieRadius = Math.min(deltaY / 2, width / 11);
					for (int i = 0;i < nPies;i++) {
						pieCentersX[i] = (i % 3 == 0 ? 5 * width : (i % 3 == 1 ? 7 * width : 9 * width)) / 10;
						pieCentersY[i] = y0 + i / 3 * (3 * textSize / 2 + 2 * pieRadius) + pieRadius;
					}
					capSize = 3 * textSize / 5;
				} else if (nPies <= 16) {
					pieRadius = Math.min(deltaY / 2, width / 15);
					for (int i = 0;i < nPies;i++) {
						pieCentersX[i] = (i % 4 == 0 ? 5 * width : (i % 4 == 1 ? 7 * width : (i % 4 == 2 ? 9 * width : 11 * width))) / 12;
						pieCentersY[i] = y0 + i / 4 * (3 * textSize / 2 + 2 * pieRadius) + pieRadius;
					}
					capSize = 3 * textSize / 6;
				} else {
					pieRadius = Math.min(deltaY / 2, width / 19);
					for (int i = 0;i < nPies;i++) {
						pieCentersX[i] = (i % 5 == 0 ? 7 * width / 16 : (i % 5 == 1 ? 9 * width / 16 : (i % 5 == 2 ? 11 * width / 16 : (i % 5 == 3 ? 13 * width / 16 : 15 * width / 16)))) ;
						pieCentersY[i] = y0 + i / 5 * (3 * textSize / 2 + 2 * pieRadius) + pieRadius;
					}
					capSize = 3 * textSize / 7;
				}
				// The height grows to fit both the legend column and the last row of pies with its
				// "n=" label below.
				height = Math.max(
						y0 + (5 + 2 * nData) * textSize / 2,
						pieCentersY[nPies-1] + pieRadius + textSize + 10
				);
			}
		}
	}

	@Override
	protected void preparePlot(){
		// Uses last month's data instead of all data when that view is turned on and data exists.
		data = allData;
		if (showLastMonth && lastMonthData != null)
			data = lastMonthData;
		sumData = new int [nPies];
		// cumData holds running totals starting at 0, and angles turns them into radians around
		// the circle; for example, counts 1 and 3 give totals 0, 1, 4 and angles 0, π/2 and 2π.
		cumData = new int [nPies][nData+1];
		angles = new float [nPies][nData+1];
		for (int i=0;i<nPies;i++) {
			sumData[i] = 0;
			cumData[i][0] = 0;
			for (int j=0;j<nData;j++) {
				sumData[i] += data[i][j];
				cumData[i][j+1] = sumData[i];
			}
			// A pie with a zero total keeps all angles at zero, and drawData shows it as an empty
			// "No Data" circle.
			if (sumData[i] > 0) {
				for (int j=0;j<=nData;j++)
					angles[i][j] = 2*(float)Math.PI * cumData[i][j]/sumData[i];
			}
		}
	}

	@Override
	protected void drawData() {
		Paint paintAux = new Paint();
		paint = new Paint();
		paint.setAntiAlias(true);

		paintAux.setColor(colAxis);
		paintAux.setTextSize(capSize);
		paintAux.setStyle(Paint.Style.FILL);
		paintAux.setTextAlign(Paint.Align.CENTER);
		Path path = new Path();
		float amin;
		int i;
		for (int n=0;n<nPies;n++) {
			// The "n=" count under a pie is only shown when that pie has a node name.
			if (nodeNames != null && nodeNames.length > n) {
				paintAux.setColor(colAxis);
				canvas.drawText("n=" + sumData[n] , pieCentersX[n] , pieCentersY[n] + pieRadius + textSize - 10, paintAux);
			}
			if (sumData[n] < 1) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(colAxis);
				paint.setTextAlign(Paint.Align.CENTER);

				int fs = textSize/2;

				paint.setTextSize(fs);
				canvas.drawText("No Data" , pieCentersX[n] , pieCentersY[n] + textSize/4, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1);
				canvas.drawCircle(pieCentersX[n],pieCentersY[n],pieRadius,paint);
				continue;
			}
			path.reset();
			for (i=0;i<nData;i++) {
				path.reset();
				path.moveTo(pieCentersX[n],pieCentersY[n]);
				amin = angles[n][i];
				while (amin < angles[n][i+1]) {
					// Angles run clockwise from twelve o'clock, which is why x uses sine and y
					// subtracts cosine.
					path.lineTo(pieCentersX[n] + pieRadius*(float)Math.sin(amin),pieCentersY[n] - pieRadius*(float)Math.cos(amin));
					// The arc is approximated by straight steps of 0.1 radian, and the exact end
					// point is added after the loop so neighbouring slices meet.
					amin += .1;
				}
				path.lineTo(pieCentersX[n] + pieRadius*(float)Math.sin(angles[n][i+1]),pieCentersY[n] - pieRadius*(float)Math.cos(angles[n][i+1]));
				path.lineTo(pieCentersX[n],pieCentersY[n]);
				// Reversed colours take the palette from the last slice backwards, so the same
				// legend order gets mirrored colours.
				if (revertColors) {
					paint.setColor(colSlices[(nData - 1 - i)%colSlices.length]);
				}
				else {
					paint.setColor(colSlices[i%colSlices.length]);
				}
				// Each slice is filled slightly transparent and then outlined fully opaque, so
				// slice borders stay visible.
				paint.setAlpha(220);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path,paint);
				paint.setAlpha(255);
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path,paint);
			}
		}
	}

	@Override
	protected void drawAxis(Context context) {
		int iconOffs = 3*textSize/4;
		paint = new Paint();
		new Path();
		paint.setAntiAlias(true);
		paint.setTextSize(iconOffs);
		paint.setStyle(Paint.Style.FILL);
		paint.setSubpixelText(true);
		// Leaves room before the legend text for the grade, smiley or halo icon column; plain pies
		// get no offset.
		int iconWidth = (isGradesPie ? mIconBmps[8].getWidth() : (isSmileyPie ? mIconBmps[23].getWidth() : (isHaloPie ? mIconBmps[26].getWidth() : 0)));
		String total = "";
		for (int n=0;n<nData;n++) {
			if (revertColors) {
				paint.setColor(colSlices[(nData-1-n)%colSlices.length]);
			}
			else {
				paint.setColor(colSlices[n % colSlices.length]);
			}
			if (nPies == 1 && sumData[0] > 0) {
				// The share is worked out in tenths of a percent; for example, 1 of 16 gives 62
				// and is shown as "6.2", while 5 of 16 gives 312 and is rounded to "31".
				int percentage = 1000 * data[0][n] / sumData[0];
				String scale;
				if (percentage <= 100 && percentage % 10 != 0)
					scale = "" + (percentage / 10.0f);
				else
					scale = "" + (percentage + 5) / 10;
				total = ": " + data[0][n] + " (" + scale + "%)";
				// In portrait with a large graph size, and always for smiley and halo pies, the
				// raw count is left out after the legend; smiley and halo pies show it as a count
				// followed by "x".
				if (!Tools.sIsLandscape && Settings.sGraphSize >= 2 || isSmileyPie || isHaloPie) {
					total = " (" + scale + "%)";
					if (isSmileyPie || isHaloPie)
						total = ""+data[0][n] +"x"+total;
				}
			}
			canvas.drawText(legends[n] + total,x0/3 + iconWidth,y0 + textSize*(n+1),paint);
			if (isGradesPie) {
				canvas.drawBitmap(mIconBmps[8+n],x0/3, y0+textSize*(n+1)-iconOffs, paint);
			}
			else if (isSmileyPie) {
			    // Smiley icons are centred within the width of icon 23, so icons of different
			    // widths line up.
			    canvas.drawBitmap(mIconBmps[16+n],x0/3+(mIconBmps[23].getWidth()-mIconBmps[16+n].getWidth())/2, y0+textSize*(n+1)-iconOffs, paint);
            }
			else if (isHaloPie) {
                canvas.drawBitmap(mIconBmps[25+n],x0/3, y0+textSize*(n+1)-iconOffs, paint);
            }
		}
		paint.setColor(colAxis);
		// Without comments, a footer shows either the single pie's total or a hint to tap on the
		// pies; award stars are only drawn in the comments branch.
		if (comments == null) {
			if (nPies == 1) {
				if (sumData[0] > 0)
					canvas.drawText("of " + sumData[0] + " Total",x0 / 3,y0+textSize*(2*nData+3)/2,paint);
			} else {
				canvas.drawText("Tap on pies for names",x0 / 3,y0+textSize*(2*nData+3)/2,paint);

			}
		} else {
			for (int i=0;i<comments.length;i++) {
				canvas.drawText(comments[i],x0/3,y0+textSize*(2*i+2*nData+3)/2,paint);
			}
			if (awardsBmp != null) {
				paint.setTextSize(textSize);
				canvas.drawText("New Awards" + awardExplain + ":", x0 / 3,  awardsTop - textSize/3, paint);
				for (int i=0;i<awardsBmp.length;i++)
					canvas.drawBitmap(awardsBmp[i],x0 / 3 + 3 * starWidth, awardsTop + textSize * i, paint);
				int maxSize = 16;
				int [] allSizes = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 23, 24, 24, 23, 22, 20, 18, 17, 16};
				int i, j;
				animSizes = new int [0];
				animIcons = new int [0];
				animRows = new int [0];
				animCols = new int [0];
				// Builds one flat list of animation frames, in which size, icon, row and column
				// arrays share the same index.
				for (i=0;i<orgStars.length;i++) {
					int newStarCount = newStars[i];
					int idx = newStarCount < 4 ? 0 : (newStarCount < 7 ? 1 : 2);
					// number of stars of this medal level that existed before
					newStarCount = newStarCount < 4 ? orgStars[i] : (newStarCount < 7 ? orgStars[i] - 3 : orgStars[i] - 6 );
					for (j=0;j<(newStars[i] < 4 ? newStars[i] : (newStars[i] < 7 ? newStars[i]-3 : newStars[i]-6));j++) {
						if (j < newStarCount) {
							//already existing star, shown at full size
							animSizes = Tools.appendIntNTimes(animSizes,maxSize,1);
							animIcons = Tools.appendIntNTimes(animIcons,idx,1);
							animRows = Tools.appendIntNTimes(animRows,i,1);
							animCols = Tools.appendIntNTimes(animCols,j,1);
						}
						else {
							//newly earned star, animated through all sizes
							animSizes = Tools.appendInts(animSizes,allSizes);
							animIcons = Tools.appendIntNTimes(animIcons,idx,allSizes.length);
							animRows = Tools.appendIntNTimes(animRows,i,allSizes.length);
							animCols = Tools.appendIntNTimes(animCols,j,allSizes.length);
						}
					}
				}
				animPos = 0;
				// The animation only starts once the rendered graph bitmap exists, since
				// StarsRunnable copies its background from that bitmap.
				if (sBitmaps != null && sBitmaps[mIdx] != null) {
					stopAnimation = false;
					sImageViews[0].postDelayed(new StarsRunnable(), 10);
				}
			}
		}
}

	@Override
	public void touchDown(int x, int y){}

	@Override
	public int getTapRegion(Context context, int x, int y){
		int region = super.getTapRegion(context,x,y);
		if (region != -1)
			return region;
		// The tap coordinates come in as percentages of the view and are scaled to canvas pixels
		// here.
		x = x * width/100;
		y = y * height/100;
		// A tap in the title band above the plot switches to last month's data (region 12), but
		// the very first such tap only shows the help text and returns -1.
		if (lastMonthData != null && x > x0+10 && x < x1-10 && y < y0){
			if(Settings.testInitialContextHelpFlag(34)) {
				Settings.clearInitialContextHelpFlag(34);
				Alerts.showContextHelp(mContext, null, R.string.pie_title_plot_help);
				return -1;
			}
			return 12;
		}
		if (nPies > 1) {
			for (int i=0;i<nPies;i++) {
				// A tap inside a pie's circle shows that pie's name as a toast, and the method
				// still returns -1.
				if ((x - pieCentersX[i])*(x - pieCentersX[i]) + (y - pieCentersY[i])*(y - pieCentersY[i])
					< pieRadius*pieRadius) {
					Alerts.longToast(context, Tools.addIconsCurly(context,sNodeNames[i],1),48);
				}
			}
		}
		else if (nPies == 1) {
			if ((x - pieCentersX[0])*(x - pieCentersX[0]) + (y - pieCentersY[0])*(y - pieCentersY[0])
				< pieRadius*pieRadius)
				return 14;
		}
		return -1;
	}

	@Override
	public boolean doTap(Context context, int region){
		return super.doTap(context, region);
	}

	/**
	 * Draws one animation frame each time it runs and posts the next one after 20 ms, so each new
	 * star takes twenty frames, about 400 ms.
	 */
	class StarsRunnable implements Runnable {
		@Override
		public void run() {
			if (animPos >= animSizes.length || stopAnimation)
				return;
			// When this frame shows the same star as the last one, the background is painted over
			// and the saved region is put back to erase the earlier size before the star is
			// redrawn.
			if (animPos != 0 && animCols[animPos-1] == animCols[animPos] && animRows[animPos-1] == animRows[animPos]) {
				// same star as before: restore the saved background before redrawing it
				paint.setAlpha(255);
				paint.setARGB(255,bgCols[0],bgCols[1],bgCols[2]);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, awardsTop, width / 3, height, paint);
				if (canvas.getHeight() >= orgRegion.getHeight() + awardsTop)
					canvas.drawBitmap(orgRegion, 0, awardsTop, paint);
			} else {
				try {
					// At the first frame of each star, a snapshot of the left third below
					// awardsTop is taken from the rendered bitmap so later frames of that star can
					// restore it.
					orgRegion = Bitmap.createBitmap(sBitmaps[mIdx],0,awardsTop,width/3,height-awardsTop);
				} catch (Exception e) {
					if (sBitmaps == null)
						Tools.logProg("sBitmaps == null, orgRegionSource: "+awardsTop + " ... "+ (height-awardsTop));
					else if (sBitmaps[mIdx] == null)
						Tools.logProg("sBitmaps[mIdx] == null, orgRegionSource: " + awardsTop + " ... " + (height - awardsTop));
					else {
						Tools.logProg("bmp.height: " + sBitmaps[mIdx].getHeight() +
                                ", orgRegionSource: " + awardsTop + " ... " + (height - awardsTop)
						);
					}
					Tools.handleException(e);
					return;
				}
			}
			int x1 = starWidth*2, y1 = starHeight*2;
			Rect src = new Rect(0, 0, x1,y1);
			// Star centres are starWidth apart, starting half a star in from the left edge, and
			// centred vertically in their award row.
			x1 = x0 / 3 + (animCols[animPos]*2 + 1) * starWidth/2;
			y1 = awardsTop + textSize*(animRows[animPos] * 4 + 2)/4;
			// animSizes values are in sixteenths of starWidth, so 16 is the base size and 24 is
			// one and a half times that; the star is drawn square.
			int x2 = starWidth*animSizes[animPos]/16, y2 = starWidth*animSizes[animPos]/16;
			Rect dst = new Rect(x1-x2/2, y1-y2/2,x1+x2/2, y1+y2/2);
			canvas.drawBitmap(bmpStars[animIcons[animPos]], src, dst, paint);
			// The changed bitmap is set back on the image view so the frame shows on screen.
			sImageViews[mViewIdx].setImageBitmap(sBitmaps[mIdx]);
			animPos++;
			stopAnimation = false;
			sImageViews[0].postDelayed(new StarsRunnable(), 20);
		}
	}

	/**
	 * Redraws each attached slave graph that is not null and is visible.
	 */
	public void rangeSlaves(Context context){
		if (rangeSlaves!=null)
			for (int i=0;i<rangeSlaves.length;i++) {
				if (rangeSlaves[i] != null && rangeSlaves[i].getVisible())
					rangeSlaves[i].draw(context);
			}
	}

	@Override
	public void shiftAndZoom(Context context, int x, int y, int dx, int dy) {

	}
}
