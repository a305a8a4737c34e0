package com.SeldeVo.MemorionV2;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class CardNode
	{
	protected CardDatabase mDatabase;
	public int mReviewDurationSum;
	public int nReviewDurations;
	private String mName;
	protected int mNodeLevel;
	protected ArrayList<CardNode> mNodes;
	protected int[][] hists;
	protected int[] histMins;
	protected int[] histMaxs;
	protected int[] histMeans;
	protected int[] histMedians;
	protected long[] histSums;
	protected int[] histCounts;
	protected int histUncommitted;
	protected int histSuspended;
	public int mRecallRate;

	public void propagateHists()
		{
		if (mNodeLevel < 3)
			{
			// recurse into lower levels and aggregate their values
			for (CardNode subNode : mNodes)
				{
				// The child aggregates its own subtree first, so the sums below take in every
				// level down to the leaves.
				subNode.propagateHists();
				// aggregate hists
				for (int i1 = 0; i1 < subNode.histMins.length; i1++)
					{
					int nBins = hists[ i1 ].length;
					for (int i2 = 0; i2 < nBins; i2++)
						{
						hists[ i1 ][ i2 ] += subNode.hists[ i1 ][ i2 ];
						}
					histSums[ i1 ] += subNode.histSums[ i1 ];
					histCounts[ i1 ] += subNode.histCounts[ i1 ];
					// Children without data keep the 10000/-10000 start values from initHists, so
					// they never win the min or max.
					histMins[ i1 ] = Math.min(histMins[ i1 ], subNode.histMins[ i1 ]);
					histMaxs[ i1 ] = Math.max(histMaxs[ i1 ], subNode.histMaxs[ i1 ]);
				}

				histSuspended += subNode.histSuspended;
				histUncommitted += subNode.histUncommitted;

				mReviewDurationSum += subNode.mReviewDurationSum;
				nReviewDurations += subNode.nReviewDurations;
				}//for(subNode ...)

			for (int i1 = 0; i1 < histMins.length; i1++)
				{
				// The mean is stored times 10 and rounded, so a sum of 47 over a count of 10 gives
				// 47, read as 4.7. A zero count gives 0 rather than dividing by zero.
				histMeans[ i1 ] = histCounts[ i1 ] > 0 ? Math.round(histSums[ i1 ] * 10.0f / histCounts[ i1 ]) : 0;
				}

			}// if not leaf
		}

	////////////////////////////////////
	/// counts invalid names of this node and all its sub nodes
	public int getnInvalidNodeNames()
		{
		int nInvalid = 0;
		String name;

		name = mName;
		// A name counts as invalid when validateName returns something different from it.
		nInvalid += name.equals(CardNode.validateName(name)) ? 0 : 1;
		for (CardNode subNode : mNodes)
			{
			nInvalid += subNode.getnInvalidNodeNames();
			}//for-nodeNames
		return (nInvalid);
		}

	////////////////////////////////////
	/// copies the configuration, also into sub nodes with matching names
	public void copyConfigFromWithSubNodes(CardNode srcNode)
		{
		CardNode dstSubNode;
		CardNode srcSubNode;

		copyConfigFrom(srcNode);
		String[] sNames = srcNode.getNodeNames();
		String[] dNames = getNodeNames();
		for (String sName : sNames)
			{
			for (String dName : dNames)
				{
				if (dName.equals(sName))
					{
					dstSubNode = getNode(dName);
					srcSubNode = srcNode.getNode(sName);

					dstSubNode.copyConfigFromWithSubNodes(srcSubNode);
					}
				}
			}
		}

	////////////////////////////////////
	public void mergeSubNodesFrom(CardNode srcNode)
		{
		CardNode dstSubNode;
		CardNode srcSubNode;

		// The name lists are copied before the loop, so removing and inserting subnodes below does
		// not disturb the iteration.
		String[] sNames = srcNode.getNodeNames();
		String[] dNames = getNodeNames();
		for (String sName : sNames)
			{
			boolean eq = false;
			for (String dName : dNames)
				{
				eq |= dName.equals(sName);
				}

			srcSubNode = srcNode.getNode(sName);
			dstSubNode = getNode(sName);
			if (eq)
				{
				dstSubNode.mergeSubNodesFrom(srcSubNode);
				} else
				{
				insertNode(srcSubNode);
				}

			// Each source subnode is removed whether it was merged or moved, so srcNode ends up
			// with no subnodes.
			srcNode.removeNode(srcSubNode);
			}// for in sNames
		}

	/********************************************************************************
	 * recursiv until leaf (level 3) is reached
	 */
	public boolean histsValid()
		{
		// Returns true only if this node and every descendant have hists allocated.
		boolean bStatus = (hists != null);

		if (getNodeLevel() < 3)
			{
			for (CardNode node : mNodes)
				{
				if (!node.histsValid())
					{
					bStatus = false;
					break;
					}//if(node.w)
				}//for-mNodes
			}//if not leaf

		return (bStatus);
		}

	public void initHists()
		{
		int nHists;

		if (this instanceof CardTopNode)
			{
			nHists = Constants.HIST_RANGES_W_TRACK.length;
			} else
			{
			nHists = Constants.HIST_RANGES.length;
			}//if

		hists = new int[ nHists ][];
		histSums = new long[ nHists ];
		histCounts = new int[ nHists ];
		histMeans = new int[ nHists ];
		histMedians = new int[ nHists ];
		histMins = new int[ nHists ];
		histMaxs = new int[ nHists ];

		for (int i1 = 0; i1 < nHists; i1++)
			{
			// Bin counts always come from HIST_RANGES_W_TRACK, even for nodes other than the top
			// node. This keeps bins aligned across levels, so propagateHists can add them element
			// by element.
			int nBins = Constants.HIST_RANGES_W_TRACK[ i1 ].length;

			hists[ i1 ] = new int[ nBins ];
			for (int i2 = 0; i2 < nBins; i2++)
				{
				hists[ i1 ][ i2 ] = 0;
				}// for-each bin
			// Start values that any real value replaces, so the first sample sets both min and
			// max.
			histMins[ i1 ] = 10000;
			histMaxs[ i1 ] = -10000;

			histSums[ i1 ] = (long) 0;
			histCounts[ i1 ] = 0;
			}//for each hist

		histUncommitted = 0;
		histSuspended = 0;

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.initHists();
				}
			}// if not leaf

		mReviewDurationSum = 0;
		nReviewDurations = 0;
		}

	public void calcHistMinMax()
		{
		int nHists = (this instanceof CardTopNode) ? Constants.HIST_RANGES_W_TRACK.length : Constants.HIST_RANGES.length;

		for (int i1 = 0; i1 < nHists; i1++)
			{
			int lastBin;

			int i2 = 0;
			lastBin = Constants.HIST_RANGES_W_TRACK[ i1 ].length;
			for (; i2 < lastBin; i2++)
				{
				if (hists[ i1 ][ i2 ] > 0)
					{
					histMins[ i1 ] = Constants.HIST_RANGES_W_TRACK[ i1 ][ i2 ];
					}
				}

			i2 = lastBin - 1;
			for (; i2 >= 0; i2--)
				{
				if (hists[ i1 ][ i2 ] > 0)
					{
					histMins[ i1 ] = Constants.HIST_RANGES_W_TRACK[ i1 ][ i2 ];
					}
				}
			histMins[ i1 ] = 10000;
			histMaxs[ i1 ] = -10000;
			}//for each hist

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcHistMinMax();
				}
			}// if not leaf
		}

	public int[][] getHists(int idx, int level)
		{
		int[][] rtnValues;

		if (level == 0)
			{
			// Level 0 gives one row holding this node's own hist. Level 1 or more gives one row
			// per selected child, in child order. Rows are clones, so callers can change them
			// freely.
			rtnValues = new int[ 1 ][ 0 ];
			rtnValues[ 0 ] = hists[ idx ].clone();
			} else if (level >= 1)
			{
			int nNodes = getnNodes();
			int nSelectedNodes = getnNodesSelected();
			rtnValues = new int[ nSelectedNodes ][ 0 ];

			int iSelected = 0;
			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					rtnValues[ iSelected ] = node.hists[ idx ].clone();
					iSelected++;
					}
				}
			} else
			{
			rtnValues = null;
			}//if
		return (rtnValues);
		}

	public int[] getSumHists(int idx, int level)
		{
		// Stays null when level is negative, or when level is 1 or more and no child is selected.
		int[] rtnValues = null;

		if (level == 0)
			{
			rtnValues = hists[ idx ].clone();
			} else if (level >= 1)
			{
			int nNodes = getnNodes();
			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					if (rtnValues == null)
						{
						rtnValues = node.hists[ idx ].clone();
						} else
						{
						int nHist = node.hists[ idx ].length;
						for (int i1 = 0; i1 < nHist; i1++)
							{
							rtnValues[ i1 ] += node.hists[ idx ][ i1 ];
							}//nHist
						}
					}//if-selected
				}//for-nNodes
			}//if
		return (rtnValues);
		}

	public int[] getAuto(int level)
		{
		if (level == 0)
			{
			return new int[]{getAutoTotal(true)};
			}
		if (level >= 1)
			{
			int[] rtnValues = new int[ getnSelectedNodes() ];
			int nNodes = getnNodes();
			int iSelected = 0;
			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					rtnValues[ iSelected ] = node.getAutoTotal(true);
					iSelected++;
					}
				}
			return rtnValues;
			}
		return null;
		}//method

	public int[][] getMath(int level)
		{
		// dimension 0: hist index, dimension 1: properties:
		// 0 mean (x10), 2 min, 3 max, 4 count, 5 and 6 averages per day (x10)
		int nDescriptions = 9;
		int[][] rtnValues;

		if (level == 0)
			{
			rtnValues = new int[ this.histMins.length ][ nDescriptions ];

			for (int iHists = 0; iHists < this.histMins.length; iHists++)
				{
				rtnValues[ iHists ][ 2 ] = this.histMins[ iHists ];
				rtnValues[ iHists ][ 3 ] = this.histMaxs[ iHists ];
				// The +5 rounds the x10 mean half up for non-negative sums. For example, a sum of
				// 23 over 4 gives (230+5)/4 = 58, read as 5.8.
				rtnValues[ iHists ][ 0 ] = (int) (this.histCounts[ iHists ] > 0 ? (this.histSums[ iHists ] * 10 + 5) / this.histCounts[ iHists ] : 0);
				rtnValues[ iHists ][ 4 ] = this.histCounts[ iHists ];

				rtnValues[ iHists ][ 5 ] = -1; // for init
				rtnValues[ iHists ][ 6 ] = -1; // for init
				}

			// hists with daily aggregated values
			int[] histsDaily = {0,
					Constants.REVIEW_HOUR_A_IDX,
					Constants.REVIEW_HOUR_B_IDX,
					Constants.REVIEW_HOUR_C_IDX,
					Constants.REVIEW_HOUR_D_IDX,
					Constants.DURATION_A_IDX,
					Constants.DURATION_B_IDX,
					Constants.DURATION_C_IDX,
					Constants.DURATION_D_IDX,
					Constants.INTERVAL_SUM_IDX,
					Constants.INTERVALS_FORGET_RATE_IDX,
					Constants.USAGE_DURATION_A_IDX,
					Constants.USAGE_DURATION_B_IDX,
					Constants.USAGE_DURATION_C_IDX,
					Constants.USAGE_DURATION_D_IDX,
					Constants.PROGRESS_A_IDX,
					Constants.PROGRESS_B_IDX,
					Constants.PROGRESS_C_IDX,
					Constants.PROGRESS_D_IDX,
					Constants.REVIEWS_DONE_IDX,
					Constants.TEMP_LAPSES_IDX,
					Constants.TEMP_RECALLS_IDX,
					Constants.CARDS_STUDIED_IDX,
					Constants.GAMES_PLAYED_IDX,
					};

			for (int iHists : histsDaily)
				{
				// Nodes other than the top node hold fewer hists, so indices past their length are
				// skipped.
				if (iHists < this.hists.length)
					{
					int[] histD = this.hists[ iHists ];
					int[] histRangesD = Constants.HIST_RANGES_W_TRACK[ iHists ];
					int nBins = histRangesD.length;
					long sumBinValues = 0;
					for (int i2 = 0; i2 < nBins; i2++)
						{
						sumBinValues += histD[ i2 ];
						}

					// A negative min is read as days back. Column 5 is the per-day average times
					// 10: a sum of 35 over a min of -14 gives 25, read as 2.5 per day.
					if (rtnValues[ iHists ][ 2 ] < 0)
						{
						rtnValues[ iHists ][ 5 ] = Math.round(sumBinValues * 10.0f / -rtnValues[ iHists ][ 2 ]);
						if (rtnValues[ iHists ][ 2 ] < -28)
							{
							// average over the last 28 days
							int i1 = Tools.findInInts(Constants.HB_DAY_NEG, (-28));
							int iLast = Tools.findInInts(Constants.HB_DAY_NEG, 0);
							// The window covers the bins from day -28 up to, but not including,
							// day 0, and is used only when both bins exist.
							if ((i1 >= 0) && (iLast >= 0) && (i1 < nBins) && (iLast < nBins))
								{
								sumBinValues = 0;
								for (; i1 < iLast; i1++)
									{
									sumBinValues += histD[ i1 ];
									}
								rtnValues[ iHists ][ 6 ] = Math.round(sumBinValues * 10.0f / 28);
								}
							}
						}//if-min
					}//if-iHists
				}//for-iHists
			}// if(level==0)
		else if (level >= 1)
			{
			int nHists = Constants.HIST_RANGES.length;
			int nNodes = getnNodes();
			rtnValues = new int[ nHists ][ nDescriptions ];
			long[] valSums = new long[ nHists ];
			int[] valCounts = new int[ nHists ];

			for (int iHists = 0; iHists < nHists; iHists++)
				{
				// When no child is selected, min and max keep these start values and the count is
				// 0.
				rtnValues[ iHists ][ 2 ] = 10000000;
				rtnValues[ iHists ][ 3 ] = -10000000;
				rtnValues[ iHists ][ 0 ] = 0;
				valSums[ iHists ] = 0;
				valCounts[ iHists ] = 0;
				}

			for (int iNode = 0; iNode < nNodes; iNode++)
				{
				CardNode node = getNode(iNode);
				if (node.getSelected())
					{
					for (int iHists = 0; iHists < nHists; iHists++)
						{
						// If a child lacks hist arrays, the error is logged and only that hist of
						// that child is skipped.
						try
							{
							rtnValues[ iHists ][ 2 ] = Math.min(rtnValues[ iHists ][ 2 ], node.histMins[ iHists ]);
							rtnValues[ iHists ][ 3 ] = Math.max(rtnValues[ iHists ][ 3 ], node.histMaxs[ iHists ]);

							valSums[ iHists ] += node.histSums[ iHists ];
							valCounts[ iHists ] += node.histCounts[ iHists ];
							} catch (Exception e)
							{
							Tools.logProg("subNode.level: " + node.mNodeLevel);
							Tools.logProg("histMins " + ((node.histMins == null) ? " = " : " != ") + "null");
							Tools.logProg("histMaxs " + ((node.histMaxs == null) ? " = " : " != ") + "null");
							Tools.logProg("histSums " + ((node.histSums == null) ? " = " : " != ") + "null");
							Tools.logProg("histCounts " + ((node.histCounts == null) ? " = " : " != ") + "null");
							Tools.handleException(e);
							}
						}//iHists
					} // if(node.w)
				}//for-nNodes

			for (int iHists = 0; iHists < nHists; iHists++)
				{
				rtnValues[ iHists ][ 0 ] = valCounts[ iHists ] > 0 ? Math.round(valSums[ iHists ] * 10.0f / valCounts[ iHists ]) : 0;
				rtnValues[ iHists ][ 4 ] = valCounts[ iHists ];

				rtnValues[ iHists ][ 5 ] = -1;
				rtnValues[ iHists ][ 6 ] = -1;
				}//iHists
			}//if-level
		else
			{
			rtnValues = null;
			}
		return (rtnValues);
		}//method

	public void calcCardStatus()
		{
		// Bins 0 and 1 use the suspended and uncommitted counts as they stand, so aggregate them
		// first to get subtree totals.
		hists[ Constants.CARD_STATUS_IDX ][ 0 ] = histSuspended;
		hists[ Constants.CARD_STATUS_IDX ][ 1 ] = histUncommitted;

		//init
		for (int i0 = 2; i0 < Constants.HIST_RANGES[ Constants.CARD_STATUS_IDX ].length; i0++)
			{
			hists[ Constants.CARD_STATUS_IDX ][ i0 ] = 0;
			}
		// card status aggregation by range
		for (int i0 = 2; i0 < Constants.HIST_RANGES[ 2 ].length; i0++)
			{
			// Hist 2 bin i0-2 is paired with range i0. Ranges below 20, 100 and 500, and the rest,
			// fall into status bins 2 to 5.
			int nInBin = hists[ 2 ][ i0 - 2 ];
			int range = Constants.HIST_RANGES[ 2 ][ i0 ];

			if (range < 20)
				{
				hists[ Constants.CARD_STATUS_IDX ][ 2 ] += nInBin;
				} else if (range < 100)
				{
				hists[ Constants.CARD_STATUS_IDX ][ 3 ] += nInBin;
				} else if (range < 500)
				{
				hists[ Constants.CARD_STATUS_IDX ][ 4 ] += nInBin;
				} else
				{
				hists[ Constants.CARD_STATUS_IDX ][ 5 ] += nInBin;
				}
			}// for iHists

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcCardStatus();
				}
			}// if not leaf
		}

	public void rescaleKnowledge()
		{
		int nBins = Constants.HIST_RANGES[ Constants.KNOWLEDGE_IDX ].length;
		for (int bin = 0; bin < nBins; bin++)
			{
			// Divides by 256 after adding 1, so 511 becomes 2 and 255 becomes 1. A second call
			// would shrink the values again.
			hists[ Constants.KNOWLEDGE_IDX ][ bin ] = ((hists[ Constants.KNOWLEDGE_IDX ][ bin ] + 1) >> 8);
			}
		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.rescaleKnowledge();
				}
			}// if not leaf
		}

	public void calcRememberance()
		{
		// clear remembrance hist
		for (int bin = 1; bin < Constants.HIST_RANGES[ Constants.REMEMBERANCE_IDX ].length; bin++)
			{
			hists[ Constants.REMEMBERANCE_IDX ][ bin ] = 0;
			}

		int recallSum = 0;
		int recallWeightedSum = 0;

		for (int bin = 1; bin < Constants.HIST_RANGES[ Constants.RECALL_RATE_IDX ].length; bin++)
			{
			// Bins pair with ranges shifted by one, as in calcCardStatus. A negative rate goes to
			// bin 4.
			int n = hists[ Constants.RECALL_RATE_IDX ][ bin - 1 ];
			int recallRate = Constants.HIST_RANGES[ Constants.RECALL_RATE_IDX ][ bin ];

			recallSum += n;
			recallWeightedSum += n * recallRate;

			if (recallRate < 0)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 4 ] += n;
				} else if (recallRate < 80)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 3 ] += n;
				} else if (recallRate < 90)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 2 ] += n;
				} else if (recallRate < 100)
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 1 ] += n;
				} else
				{
				hists[ Constants.REMEMBERANCE_IDX ][ 0 ] += n;
				}
			}// for iHists

		if (recallSum > 0)
			{
			// A weighted mean of the rates times 100, rounded. Three cards at 80 and one at 100
			// give (34000+2)/4 = 8500. With no cards the result is -1.
			mRecallRate = (recallWeightedSum * 100 + recallSum / 2) / recallSum;
			} else
			{
			mRecallRate = -1;
			}

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcRememberance();
				}
			}// if not leaf
		}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void calcIntervalsForgetRate()
		{
		long sumRate = 0;
		long sumIntervals = 0;

		for (int i0 = 0; i0 < Constants.HIST_RANGES[ Constants.INTERVALS_FORGET_RATE_IDX ].length; i0++)
			{
			hists[ Constants.INTERVALS_FORGET_RATE_IDX ][ i0 ] = 0;
			}

		for (int i0 = 0; i0 < Constants.HIST_RANGES[ Constants.INTERVALS_FORGET_RATE_IDX ].length; i0++)
			{
			int nDone = hists[ Constants.INTERVALS_DONE_IDX ][ i0 ];

			if (nDone > 0)
				{
				// Integer percent, truncated: 3 forgotten out of 7 done gives 42.
				int forgetRate = hists[ Constants.INTERVALS_FORGOTTEN_IDX ][ i0 ] * 100 / nDone;
				hists[ Constants.INTERVALS_FORGET_RATE_IDX ][ i0 ] = forgetRate;

				sumRate += nDone * forgetRate;
				sumIntervals += nDone;
				}// if nDone>0
			}// for iHists

		histMins[ Constants.INTERVALS_FORGET_RATE_IDX ] = 0;
		histMaxs[ Constants.INTERVALS_FORGET_RATE_IDX ] = histMaxs[ Constants.INTERVALS_DONE_IDX ];
		histCounts[ Constants.INTERVALS_FORGET_RATE_IDX ] = (int) (sumIntervals);
		histSums[ Constants.INTERVALS_FORGET_RATE_IDX ] = sumRate;
		// The rate weighted by intervals done, times 100, or -1 when nothing was done. Rates 42
		// over 7 and 10 over 3 give (294+30)*100/10 = 3240.
		histMeans[ Constants.INTERVALS_FORGET_RATE_IDX ] = (int) ((sumIntervals > 0) ? sumRate * 100 / sumIntervals : -1);

		if (mNodeLevel < 3)
			{
			for (CardNode node : mNodes)
				{
				node.calcIntervalsForgetRate();
				}
			}// if not leaf
		}

	public int[][] calcTodaysReviewResults()
		{
		int[][] rv = new int[ 2 ][ 0 ];
		rv[ 0 ] = new int[]{0, 0, 0, 0};
		rv[ 1 ] = new int[]{0, 0, 0};

		SQLiteDatabase db = mDatabase.getReadableDatabase();
		String queryWhere = genWhere(0, false, "");
		// Only cards whose last review falls on today are counted.
		queryWhere += " AND DayLastReview = " + CardDatabase.getTodayAsDay();
		Cursor cor = mDatabase.queryCursor(false,
				false,
				"FlashCards",
				new String[]{"AnswerHist"},
				queryWhere,
				null,
				null,
				null,
				null,
				null);
		db.beginTransaction();
		try
			{
			while (cor.moveToNext())
				{
				String ansHistList = cor.getString(0);
				String[] answers1 = ansHistList.split(";");
				// Only the last ";"-separated entry is read. Its "/"-separated field 0 picks the
				// bucket by first letter, field 3 is summed and field 1 is averaged.
				String sLastAns = answers1[ answers1.length - 1 ];
				String[] ans0 = sLastAns.split("/");

				char answerChoice1 = ans0[ 0 ].charAt(0);
				switch (answerChoice1)
					{
					// J and C share bucket 2, and K and A share bucket 0.
					case 'J':
						rv[ 0 ][ 2 ]++;
						break;
					case 'K':
						rv[ 0 ][ 0 ]++;
						break;
					case 'A':
						rv[ 0 ][ 0 ]++;
						break;
					case 'B':
						rv[ 0 ][ 1 ]++;
						break;
					case 'C':
						rv[ 0 ][ 2 ]++;
						break;
					case 'D':
						rv[ 0 ][ 3 ]++;
						break;
					default:
						// Entries with an unknown letter are skipped and do not count toward the
						// averages.
						continue;
					}

				rv[ 1 ][ 0 ] += Integer.parseInt(ans0[ 3 ]);
				rv[ 1 ][ 1 ]++;//nDurations
				rv[ 1 ][ 2 ] += Integer.parseInt(ans0[ 1 ]);
				}//while(mCursor.moveToNext())

			db.setTransactionSuccessful();
			} catch (Exception e)
			{
			// A malformed row ends the loop here, and the totals gathered so far are still
			// returned.
			Tools.handleException(e);
			} finally
			{
			db.endTransaction();
			cor.close();
			}//try-finally
		if (rv[ 1 ][ 1 ] > 0)
			{
			// Integer average, so 17 over 4 gives 4.
			rv[ 1 ][ 2 ] /= rv[ 1 ][ 1 ];
			}
		return (rv);
		}}
