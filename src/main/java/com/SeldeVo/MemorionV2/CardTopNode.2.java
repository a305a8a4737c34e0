package com.SeldeVo.MemorionV2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

public class CardTopNode extends CardNode {
	public HashMap<String, CardNode> mNodeMap;
    /**
     * These statics are shared by all callers. Each import or export resets them at its start, and
     * callers read them afterwards.
     */
    public static boolean sExceptionHappened = false;
	public static Context mContext;
    public static String sTransactionResult = "";
    public static boolean sTransactionResultComplete = false;
    public static CharSequence sTransactionCharSeqResult = "";
    public boolean anythingUnsaved, nodeStructureChanged, transactionFinished;
	
	public int spreadOverdue(int unused, int nCards, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
		SQLiteDatabase myDbRd = mDatabase.getReadableDatabase();
		Cursor cursor = null;
		int oldDue = 0;
		try {
	        String[] dbFields = new String[1];
	        dbFields[0] = "_id";
			// Only cards already scheduled (DayNextReview > 0) and due before today are fetched.
			// The shortest intervals come first, so they get the earliest new days.
			cursor = myDbRd.query("FlashCards", dbFields, "DayNextReview > 0 AND DayNextReview<" + CardDatabase.getTodayAsDay(), null, null, null, "CurrInt ASC");
	        
	        oldDue = cursor.getCount();
	        int today = CardDatabase.getTodayAsDay();
	        ContentValues values = new ContentValues();
	        int counter = 0, c = 0;

	        while (cursor.moveToNext()) {
	            int cardId = cursor.getInt(0);
				values.put("DayNextReview", today);
				myDbRd.update("FlashCards", values, "_id = "+cardId, null);
				
				// find new day
				if (++c >= nCards) {
	                c = 0;
	                today++;
	            } 				
					
	            // counter is raised after the test, so progress is published at counter 1, 6, 11
	            // and so on. The loop only runs when oldDue > 0, so the division cannot hit zero.
	            // With 25 cards the first report is 1*99/25 = 3.
	            if ((counter++ % 5 == 0) &&(asyncTaskExResult!=null)) 
	            	asyncTaskExResult.doPublishProgress(counter*99/oldDue);
	        }
		} catch (Exception e) {
			Tools.handleException(e);
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		// Returns the number of overdue cards found, not the number rescheduled. A failure partway
		// still returns the full count.
		return oldDue;
	}
	
    public int exportCardsToFile(Context context, String filePath, String filename, CardNode sourceNode, int selectionMode, boolean lookExact, String filterWhereClause, int exportType, boolean exportAutoColImg, boolean exportAutoColSnd, boolean exportAutoColTtsField, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
		Tools.logProg("exportCardsToFile: "+filePath+"/"+filename);
        sTransactionResult = "";
        sTransactionCharSeqResult = "";
        sExceptionHappened = false;
        FileIo.sLookExact = lookExact;
        FileIo.sFilter = filterWhereClause;
        int cardCount = 0;
        // The extension for exportType is appended only if the name does not already end with it.
        // "deck" with extension "tab" becomes "deck.tab".
        String filenameFull = filePath + "/" + (filename.endsWith("." + Constants.FILETYPE_EXTENSIONS[exportType]) ? filename : filename + "." + Constants.FILETYPE_EXTENSIONS[exportType]);
       	if (FileIo.getSdState(Tools.getActivity(context), false)) {
       		try {
       			switch (exportType) {
	       			case 1: //Memorion
	       				cardCount = FileIo.exportCardsToMemorion(filenameFull);
	       				break;
	       			case 23: //MemTab
	        			FileIo.sSelectionMode = selectionMode;
	       				cardCount = FileIo.exportCardsToMemTab(filenameFull, sourceNode.getFullName(), exportAutoColImg, exportAutoColSnd, exportAutoColTtsField, asyncTaskExResult); 
	       				break;
	       			case 29: //Excel
	       				cardCount = FileIo.exportCardsToExcel(filenameFull, sourceNode.getFullName(), asyncTaskExResult);
	       				break;
	       			case 31: //MemTabEx
	       				FileIo.sSelectionMode = selectionMode;
	       				cardCount = FileIo.exportCardsToMemTabEx(filenameFull, sourceNode.getFullName(), exportAutoColImg, exportAutoColSnd, exportAutoColTtsField, false, asyncTaskExResult); 
	       				break;
					case 42: //MemTabEx, ascii
	       				FileIo.sSelectionMode = selectionMode;
	       				cardCount = FileIo.exportCardsToMemTabEx(filenameFull, sourceNode.getFullName(), exportAutoColImg, exportAutoColSnd, exportAutoColTtsField, true, asyncTaskExResult); 
	       				break;
					case 18: //text file formats
					case 19:
					case 20:
					case 21:
						cardCount = FileIo.exportCardsToTextfile(filenameFull, sourceNode.getFullName(), asyncTaskExResult);
						break;
	       			case 32: //MemorionEx
	       				cardCount = FileIo.exportCardsToMemorionEx(filenameFull, asyncTaskExResult);
	       				break;
	       			default:
	       				// An unknown format leaves cardCount at 0. The result message set here
	       				// also suppresses the size-0 message below.
	       				sTransactionResult = "Bug: Unknown Exportformat";
       			}
       			if (!filenameFull.startsWith("LOCAL_STORAGE") && !filenameFull.startsWith("drive://") && !filenameFull.startsWith("email://")) {
       				// check for an empty result file
	    	    	if ((new File(filenameFull)).length() == 0 && sTransactionResult.length() == 0)
	    	    		sTransactionResult = "Writing error: resulting file has the size 0!\n" +
							"Available memory would be: " + FileIo.getAvailableInternalMemorySize() + "\n\n" +
							"This could happen, if Memorion is installed on the SD card, please move it back to the internal storage.";
       			}
	        } catch (Exception e) {
	        	Tools.handleException(e);
	        }
        } else
        	sTransactionResult += context.getString(R.string.err_sd_card_not_accessible);
		return cardCount;
    }

    public CardNode importCardsFromFile(Context context, InputStream is, String directory, String sourceFilename, String destNodeFullName, int importType, boolean[] sel, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
		Tools.logProg("importCardsFromFile: " +directory+"/"+sourceFilename);
        CardNode importedNode = null;
        String extensionlessFilename = "";
        
        if (sourceFilename != null) {
            int fileExtensionStartIdx = sourceFilename.lastIndexOf(".");
            // Names with no dot, or only a leading dot such as ".csv", return before any shared
            // state is reset.
            if (fileExtensionStartIdx < 1)
                return null; //no extension at all, not a legal import filename
            // With no slash before the extension, lastIndexOf gives -1, so the name starts at 0.
            // "dir/deck.tab" yields "deck".
            int localFilenameStartIdx = sourceFilename.lastIndexOf("/", fileExtensionStartIdx)+1;
            extensionlessFilename = sourceFilename.substring(localFilenameStartIdx, fileExtensionStartIdx).trim();
            
        }
        
        String[] destNodeNames = destNodeFullName.split("/", -1);
    	CardNode destNode = getNode(destNodeNames);
    	destNode.invalidateNumbers(256, -1);
        sTransactionResultComplete = false;
    	sTransactionResult = "";
        sTransactionCharSeqResult = "";
    	sExceptionHappened = false; 
    	//deselect all Cards
    	clearSelection(true);
        mDatabase.clearSelection();

    	if (FileIo.getSdState(Tools.getActivity(context), true)) {
	        String fullFileName = directory + "/" + sourceFilename;
	        // check for 0 size file
	        if ((is == null) && (!directory.equals("LOCAL_STORAGE")) && ((new File(fullFileName)).length() == 0)) {
	        	sTransactionResult += "File has the length 0 kB and cannot be loaded.";
		        sTransactionResultComplete = true;
	        	return null;
	        }
	        			
		    try {
	            switch (importType) {
	            	case 4: //Anki
        				if (FileIo.isInstalledOnSDCard(context)) 
	            			sTransactionResult += "\n"+context.getString(R.string.no_anki_import_when_installed_on_sd)+"\n";
        				else 
        					importedNode = FileIo.importCardsFromAnki(is, fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult); 
	            		break;
					case 15: //MemorionPalm
						importedNode = FileIo.importCardsFromPalmOS(fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult);
						break;
					case 18: //text file
						importedNode = FileIo.importCardsFromTextfile(context, fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult);
						break;
	            	case 23: //MemTab
	            		importedNode = FileIo.importCardsFromMemTab(is, fullFileName, destNodeFullName, sel, asyncTaskExResult);
	            		break;
	            	case 27: //Office
	            		importedNode = FileIo.importCardsFromOffice(context, is, fullFileName, destNodeFullName, extensionlessFilename, asyncTaskExResult);
	            		break;
	            	case 31: //MemTabEx
	            		importedNode = FileIo.importCardsFromMemTabEx(is, fullFileName, destNodeFullName, sel, false, asyncTaskExResult);
	            		break;
	            	case 42: //MemTabEx, ascii
	            		importedNode = FileIo.importCardsFromMemTabEx(is, fullFileName, destNodeFullName, sel, true, asyncTaskExResult);
	            		break;
					default:
						sTransactionResult = "Bug: Unknown Importformat";
	            }
	            // Any message in the result, error or not, adds this file to the crash path list.
	            if (sTransactionResult.length() > 0)
	                _ItemListPage.sCrashingFilePath += "|"+fullFileName;
		    } catch (Exception e) {
		    	Tools.handleException(e);
		    }
       	} else {
	        sTransactionResult+=context.getString(R.string.err_sd_card_not_accessible)+"\n";
		}
    	destNode.invalidateNumbers(256, -2, 1, "");
        nodeStructureChanged |= mIsChildOfTopNode;
        anythingUnsaved |= mIsChildOfTopNode;
    	// Imports can add nodes, so the cached name map is rebuilt empty, sized to twice the
    	// subnode count.
    	clearNodeMap();
        return importedNode;    
	}
	
	public void clearNodeMap() {
		mNodeMap = new HashMap<String, CardNode>(getnSubNodes()*2);
	}

    public int moveSelection(CardNode sourceNode, int selectionMode, boolean lookExact, String filter, CardNode targetParentNode, String targetName, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
        int changedEntries = -1;
    	Cursor cursor = null;
    	SQLiteStatement updateQuery = null;
    	
    	if (sourceNode != null) {
        	String sourceRootNodeFullName = sourceNode.getFullName();
    		String targetRootNodeFullName = targetParentNode.getFullName()+(targetName.isEmpty()?"":"/"+targetName);         
            String whereClause = sourceNode.genWhere(selectionMode, lookExact, filter);
    		cursor = myDb.query("FlashCards", new String[]{"_id","ItemPath"}, whereClause, null, null, null, "ItemPath");
    		changedEntries = cursor.getCount();
            if (asyncTaskExResult != null) asyncTaskExResult.setProgressRange(changedEntries);
		    myDb.beginTransaction();
            try {
                // An exception here returns -1 before setTransactionSuccessful, so the finally
                // block ends the transaction uncommitted and none of the path updates are kept.
                try {
                    updateQuery = myDb.compileStatement("UPDATE FlashCards SET ItemPath = ?, Node = ?, Parent = ?, Level1 = ? WHERE _id = ?");
                    String oldItemPath = "", newItemPath=targetRootNodeFullName;
                    int counter = 0;
                    while (cursor.moveToNext()) {
                    	// Rows come sorted by ItemPath, so parameters 1 to 4 are rebound only when
                    	// the path changes. Cards sharing a path reuse the last binding and only
                    	// the _id is rebound per row.
                    	if (!oldItemPath.equals(cursor.getString(1))) {
                    		oldItemPath = cursor.getString(1);
                    		// The source prefix is swapped for the target root. Source "A/B",
                    		// target parent "C" and targetName "D" turn "A/B/x" into "C/D/x". With
                    		// selectionMode -1 every card gets the target root itself.
                    		if (selectionMode != -1) newItemPath = targetRootNodeFullName+oldItemPath.substring(sourceRootNodeFullName.length());
                    		updateQuery.bindString(1, newItemPath);
                    		// The limit -1 keeps empty trailing names. Node is the last segment,
                    		// Parent the one before it and Level1 the second one. "C/D/x" gives
                    		// "x", "D" and "D". A single segment leaves Parent and Level1 empty.
                    		String[] parentNames = newItemPath.split("/", -1);
                			updateQuery.bindString(2, parentNames[parentNames.length-1]);
                			updateQuery.bindString(3, parentNames.length > 1 ? parentNames[parentNames.length-2] : "");
                    		updateQuery.bindString(4, parentNames.length > 1 ? parentNames[1] : "");
                    	}
                		updateQuery.bindString(5, cursor.getString(0));
                    	updateQuery.execute();
                        if (counter++%5==0 && asyncTaskExResult!=null) {
                            asyncTaskExResult.doPublishProgress(counter); 
                        }
                    }
                } catch (Exception e) {
                	Tools.handleException(e);
                	return -1;
                }
            	// also in the CardNode structure
            	if (selectionMode > 0) {
                    // merge all selected nodes on the same level
                	for (String nodeName : sourceNode.getNodeNames()) {
                		CardNode currNode = sourceNode.getNode(nodeName);
	                    if (currNode != null && currNode.getSelected()) {
                            currNode.setSelected(false);
                            // merge also subnodes
	                        if (targetParentNode.getNodeIdx(nodeName) >= 0) {
	                        	// A selected node already under the target would otherwise be
	                        	// merged into itself and then removed.
	                        	if (currNode != targetParentNode.getNode(nodeName)) {
		                        	targetParentNode.getNode(nodeName).mergeSubNodesFrom(currNode);
		                        	sourceNode.removeNode(currNode);
	                        	}
	                        } else {
	                        	// Inheritance is only dropped when the node really changes root.
	                        	if (!sourceRootNodeFullName.equals(targetRootNodeFullName))
	                        		currNode.ignoreInheritance();
	                        	targetParentNode.insertNode(currNode);
	                        	sourceNode.removeNode(currNode);
	                        }
	                	}
                	}
            	} else if (selectionMode != -1) {
                	CardNode sourceParentNode = sourceNode.getParent();
                	if (targetName.isEmpty()) {
                        if (targetParentNode.getNodeIdx(sourceNode.getName()) >= 0) {
                        	sourceParentNode.removeNode(sourceNode);
                        	targetParentNode.getNode(sourceNode.getName()).mergeSubNodesFrom(sourceNode);
                        } else {
                        	sourceParentNode.removeNode(sourceNode);
                        	targetParentNode.insertNode(sourceNode);
                        }
                	} else if (targetParentNode.getNodeIdx(targetName) >= 0) {
                		sourceParentNode.removeNode(sourceNode);
                		targetParentNode.getNode(targetName).mergeSubNodesFrom(sourceNode);
                	} else {
                		sourceNode.setName(targetName);
                		if (sourceParentNode != targetParentNode) {
                			sourceParentNode.removeNode(sourceNode);
                			targetParentNode.insertNode(sourceNode);
                		}
                	}
            	}
                StringBuilder resultMsg = new StringBuilder();
            	// A recursive stack is logged and reported, but the move is still committed below.
            	if (sourceNode.hasRecursion(resultMsg) || targetParentNode.hasRecursion(resultMsg)) {
                    Tools.logProg("sourceNode: "+sourceNode.getName()+", targetParentNode: "+targetParentNode.getName()+", targetName: "+targetName);
            		try {
            			throw new Exception("Recursive stacks generated");
            		} catch (Exception e2) {
                        Tools.logProg(resultMsg.toString());
            			Tools.handleException(e2); // let's try to create the debug info
                        sTransactionResult += "\nThis move generated a recursive stack. It has been fixed, nevertheless contact the developer.\n";  			
            		}
            	}
    			sourceNode.invalidateNumbers(256, -2);
    			targetParentNode.invalidateNumbers(256, -2);
                nodeStructureChanged |= mIsChildOfTopNode;
                // Commit happens only after the node tree has been changed too, so an exception in
                // the tree step leaves the database updates uncommitted.
                myDb.setTransactionSuccessful();
		        transactionFinished = true;
            } catch (Exception e) {
            	Tools.handleException(e);
            } finally {
            	myDb.endTransaction();
            	//Cleanup-------------------------------------------
    			if (cursor != null) 
    	    		cursor.close();
    	    	// Cleanup runs after endTransaction, whether or not the transaction succeeded.
    	    	if (updateQuery != null) updateQuery.clearBindings();
    	    	if (updateQuery != null) updateQuery.close();
			}
        } else {
        	sTransactionResult="moveSelection, sourceNode is null";
        }
        return changedEntries;
    }

    public int applyMultiDirWizard(CardNode sourceNode, CardNode[] targetNodes, int nTargets, int moveTargetIdx, boolean reuseExistingNodes, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        int nTotalDirect = sourceNode.getnTotalDirect();
        if (nTargets > 1) {
            // With nTargets 3 and moveTargetIdx 0 this is 2 + 4 + 1 + 1 = 8 major steps.
            asyncTaskExResult.setMaxMajorSteps(nTargets - 1 + 4 + (moveTargetIdx >= 0 ? 1 : 0) + 1);
            setCardColumnToValue(sourceNode.getSqlFullNameExact(), "Selected", 1);
            asyncTaskExResult.incMajorStep();
            // keep a copy of the cards for the other target nodes
            exportCardsToFile(mContext, "LOCAL_STORAGE", Constants.WIZARD_FILENAME, sourceNode, 1, true, "", 23, true, true, true, asyncTaskExResult);
            // moveTargetIdx indexes targetNodes directly, so it must be a valid index whenever
            // nTargets > 1.
            CardNode moveTargetNode = sourceNode.getNode(targetNodes[moveTargetIdx].getName());
            if (moveTargetNode == null || !reuseExistingNodes)
                moveTargetNode = sourceNode.insertNode(targetNodes[moveTargetIdx], true);
            moveSelection(sourceNode, 1, true, "", moveTargetNode, "", asyncTaskExResult);
            asyncTaskExResult.incMajorStep();
            moveTargetNode.invalidateNumbers(256, -1);
            mDatabase.clearSelection();
            clearSelection(true);
            asyncTaskExResult.incMajorStep();
            for (int targetIdx = 0; targetIdx < nTargets; targetIdx++) {
                if (moveTargetIdx != targetIdx) {
                    CardNode targetNode = sourceNode.getNode(targetNodes[targetIdx].getName());
                    if (targetNode == null || !reuseExistingNodes)
                        targetNode = sourceNode.insertNode(targetNodes[targetIdx], true);
                    boolean[] sel = {false, true, true, false};
                    // Set before every import, since each import may depend on it.
                    FileIo.sAllowMergedImport = false;
                    importCardsFromFile(mContext, null, "LOCAL_STORAGE", Constants.WIZARD_FILENAME, targetNode.getFullName(), 23, sel, asyncTaskExResult);
                    asyncTaskExResult.incMajorStep();
                    targetNode.invalidateNumbers(256, -1);
                }
            }
            mDatabase.clearSelection();
        }
        // The direct count is read before any change, so it reflects the source before the split.
        // With nTargets <= 1 nothing is changed.
        return nTotalDirect;
    }

    public int renameSubNodesWizard(CardNode parentNode, String renamePairs, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        // tab separated list of old and new node names
        String[] names = renamePairs.split("\t", -1);
        // With an odd number of fields, the last unpaired name is ignored. "a\tb\tc" renames only
        // a to b.
        asyncTaskExResult.setMaxMajorSteps(names.length / 2);
        int changedEntries = 0;
        for (int pairIdx = 0; pairIdx < names.length / 2; pairIdx++) {
            int oldNameIdx = pairIdx * 2;
            // moveSelection returns -1 for a null source node, and that -1 is added to the total.
            changedEntries += moveSelection(parentNode.getNode(names[oldNameIdx]), 0, true, "", parentNode, names[oldNameIdx + 1], asyncTaskExResult);
            asyncTaskExResult.incMajorStep();
        }
        return changedEntries;
    }

    public int countNodesToMerge(CardNode sourceNode, int selectionMode, CardNode targetParentNode) {
        int nodesToMerge = 0;
        if (selectionMode > 0) {
            // Counts every sibling of sourceNode with a same-named node under the target, whether
            // selected or not.
            for (CardNode siblingNode : sourceNode.getParent().getNodes()) {
                if (targetParentNode.getNode(siblingNode.getName()) != null)
                    nodesToMerge++;
            }
            return nodesToMerge;
        }
        return targetParentNode.getNodeIdx(sourceNode.getName()) >= 0 ? 1 : nodesToMerge;
    }
    
    public int deleteSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, boolean askDeletionOfMedia, HashSet<Integer> cardsNotPurged, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getReadableDatabase();
        int changedEntries = -1;
	    
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        myDb.beginTransaction();
	    try {
    		changedEntries = deleteWhere(filterWhereClause, askDeletionOfMedia, cardsNotPurged, asyncTaskExResult);
			// also in the CardNode structure
        	if (selectionMode > 0) {
        		// Iterates backwards so removing a node does not shift the indexes still to be
        		// visited.
        		for (int i = currNode.getnNodes()-1; i >= 0; i--) {
        			CardNode currSubNode = currNode.getNode(i);
	    			if (currSubNode.getSelected())
	    				currNode.getNodes().remove(currSubNode);
	    		}
        	} else {
        		CardNode sourceParentNode = currNode.getParent();
        		sourceParentNode.getNodes().remove(currNode);
        	}
			currNode.invalidateNumbers(256, -1);
	        currNode.isSaved = false;
	        // An exception before this line leaves the transaction uncommitted, though the node
	        // tree may already be changed.
	        myDb.setTransactionSuccessful();
	        transactionFinished = true;
        } catch (Exception e) {
        	Tools.handleException(e);
        } finally {
        	myDb.endTransaction();
		}
        nodeStructureChanged |= mIsChildOfTopNode;
        return changedEntries;
    }

    public int deleteWhere(String filterWhereClause, boolean askDeletionOfMedia, HashSet<Integer> cardsNotPurged, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        mDatabase.getWritableDatabase();
        int changedEntries;
        changedEntries = Card.removeCardFromDatabase(filterWhereClause, askDeletionOfMedia, cardsNotPurged, asyncTaskExResult);
		
        invalidateNumbers(256, -1);
        isSaved = false;
        return changedEntries;
    }

    public int awakeInactiveSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
	    
        // Only cards with DayCommmited = -1 and InDrill = 0 are activated.
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter) + " AND (DayCommmited = -1 AND InDrill = 0)";
        myDb.beginTransaction();
	    Cursor cursor = null;
	    try {
	        try {
		        String[] CHECKED_CARD_PROPERTIES = new String[3];
		        CHECKED_CARD_PROPERTIES[0] = "_id";
		        CHECKED_CARD_PROPERTIES[1] = "ItemPath";
		        CHECKED_CARD_PROPERTIES[2] = "Field5";
		
		        cursor = myDb.query("FlashCards", CHECKED_CARD_PROPERTIES, filterWhereClause, null, null, null, null);
		        int changedEntries = cursor.getCount();
		        if (asyncTaskExResult != null) asyncTaskExResult.setProgressRange(changedEntries);
	            while (cursor.moveToNext()) {
	                int cardId = cursor.getInt(0);
		            String itemPath = cursor.getString(1);
	            	// A null Field5 throws here and is caught below, so the transaction is not
	            	// committed.
	            	boolean containsInfo = cursor.getString(2).contains("[Info]");
	                Card.setColumnToValue(cardId, "InDrill", CardNode.constIsInStudy()+(containsInfo?1536:0));
	                if (containsInfo) Card.setColumnToValue(cardId, "AnswerMode", 15);
	                CardNode itemNode = getNode(itemPath.split("/"));
	                // Only nodes with commit order 0 get a RandomDrill value, taken from the
	                // shared, ever-increasing sActivationIdx.
	                if (itemNode != null && itemNode.getCommitOrder() == 0) 
	        			Card.setColumnToValue(cardId, "RandomDrill", sActivationIdx++);
	                if (asyncTaskExResult != null) asyncTaskExResult.doPublishProgress(0);
	            }
		        myDb.setTransactionSuccessful();
                transactionFinished = true;
	        } catch (Exception e) {
	        	Tools.handleException(e);
	        }
	    } finally {
        	if (cursor != null) {
    			cursor.close();
    		}
        	myDb.endTransaction();
		}
        currNode.invalidateNumbers(256, -2, selectionMode, filter);
        // Always returns -1, even when cards were activated.
        return -1;
    }

    public int setIsInStudySelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, int isInStudy) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
        int changedEntries = -1;
	    
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        // Only cards whose state actually changes are updated, so the return value counts real
        // changes.
        String stateChangerWhereClause = filterWhereClause+(isInStudy==0?" AND InDrill != 0":" AND InDrill == 0");
        myDb.beginTransaction();
        try {
	        ContentValues values = new ContentValues();
	        values.put("InDrill", isInStudy);
	        changedEntries = myDb.update("FlashCards", values, stateChangerWhereClause, null);
	        currNode.invalidateNumbers(6, -2, selectionMode, filter);
	        myDb.setTransactionSuccessful();
                transactionFinished = true;
        } catch (Exception e) {
        	Tools.handleException(e);
        } finally {
        	myDb.endTransaction();
        }
        currNode.invalidateNumbers(256, -2, selectionMode, filter);
        return changedEntries;
    }
    
    
    public int cramSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, boolean removeSelected, boolean readAloud, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        SQLiteDatabase myDb = mDatabase.getWritableDatabase();
        int changedEntries = -1;
	    
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        ContentValues values = new ContentValues();
        if (removeSelected) {
            // Only cards carrying the 512 flag are matched. InDrill is set to 0 as a whole, so any
            // other flags are cleared as well.
            filterWhereClause += " AND DayCommmited >= -1 AND (InDrill & 512) <> 0";
            values.put("InDrill", 0); // remove cram tags of selected items
        } else {
            filterWhereClause += AND_CRAMMABLE;
            // The read-aloud flag 1024 is added only when requested. This update runs without an
            // explicit transaction.
            values.put("InDrill", (readAloud?1024:0)+512+CardNode.constIsInStudy());
        }
        changedEntries = myDb.update("FlashCards", values, filterWhereClause, null);
        currNode.invalidateNumbers(256, -2);
        return changedEntries;
    }
    
    public int suspendSelection(CardNode currNode, int selectionMode, boolean lookExact, String filter, boolean removeSelected, boolean excludeInfoCards, AsyncTaskEx<Context, Integer, String> asyncTaskExResult) {
        String filterWhereClause = currNode.genWhere(selectionMode, lookExact, filter);
        return suspendWhere(currNode, filterWhereClause, removeSelected, excludeInfoCards, -1, asyncTaskExResult);
    }

}
