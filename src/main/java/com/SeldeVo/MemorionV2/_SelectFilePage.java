/*
 * An Android activity page that lets the user pick a file or a folder from local storage, or take
 * a file from the system document picker, and hands the choice back through the result intent
 * extras "currPath" and "currName". onCreate reads the options from the launching intent and
 * derives the browse-mode flags before the parent page builds its views, then walks up to a
 * starting folder that exists. getCurrCat rebuilds a FileCat tree of the current folder on every
 * call, and isOkEnabled decides from the mode and the selection whether OK may finish. Dialogs set
 * mComCode before they open, and onDismiss dispatches on it to create a folder, delete files or
 * confirm a Memorion folder.
 */
package com.SeldeVo.MemorionV2;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class _SelectFilePage extends _SelectItemPage {
	@Override public  String getTAG()  { return "_SelectFilePage"; }	
	/**
	 * Request code for the system picker launched from tab 2; onActivityResult matches on it.
	 */
	private static final int  AR_FILE_EXPLORER		= 0;  	
    private String mFileName, mFilePath;
    private InputStream mFileInputStream;
    private static String BASE     = "All";
    /**
     * Folder name that is appended to result paths and compared with the selected folder in the
     * Memorion folder mode.
     */
    private static String MEMORION = "Memorion";
    private static String DEFAULT_PATH = BASE + "/" + MEMORION;
	private boolean mIsBrowseFolder = false, mIsBrowseDataFolder = false, mIsBrowseMemorionFolder = false, mIsBrowseSyncFolder = false;
	private boolean mGiveWarning = false;
	/**
	 * Destination folder for files copied from the picker; when the intent carries no such extra
	 * it becomes null and Settings.getCopiedPath() is used instead.
	 */
	private String  mTargetFilePath = "";
	
	private CardNode mNode = null;
//----------------------------------
	@Override public void onCreate(Bundle savedInstanceState) {
		Tools.logProg("onCreate: " + getTAG());
		// -- receive data from calling process
		Intent intent 		= getIntent();		
		mTitleId			= intent.getIntExtra("titleId", 0);
		mFileType			= intent.getIntExtra("fileType", 0);
		mGiveWarning		= intent.getBooleanExtra("giveWarning", false);
		mCanEdit			= intent.getBooleanExtra("canEdit", false);
		mCanMultiSel		= intent.getBooleanExtra("canMultiSel", false);
		mHasDriveEmail		= intent.getBooleanExtra("hasDriveEmail", false);
		// limiting options for _SelectItemPage (must be before super.onCreate)
		mIsBrowseFolder		     = mFileType == 17;
		// Each specialised mode also needs folder browsing, so a matching title id alone does not
		// switch it on.
		mIsBrowseDataFolder      = mTitleId == R.string.title_browse_to_data_folder && mIsBrowseFolder;
		mIsBrowseMemorionFolder  = mTitleId == R.string.title_browse_to_memorion_folder && mIsBrowseFolder;
		mIsBrowseSyncFolder      = mTitleId == R.string.title_browse_to_sync_folder && mIsBrowseFolder;
		mTargetFilePath		= intent.getStringExtra("targetFilePath");
		super.onCreate(savedInstanceState);
        if (mCanEdit) {
        	// Editing needs the name field that the parent created; without it the page closes at
        	// once.
        	if (mNameEdit == null) 
        		{ finish(); return; }
        	mNameEdit.setOnKeyListener(new OkKeyListener());
        }
		// render window
		if (savedInstanceState == null) {
			mCurrPath = intent.getStringExtra("defaultPath");
			if (mCurrPath == null) mCurrPath = Settings.mSdPath;
			if (mCurrPath == null || mCurrPath.length() < 1) 
				 mCurrPath = FileIo.getDefaultSdPath(mContext).substring(1);
			// The current path is kept without a leading slash, because every later file access
			// prepends "/".
			if(mCurrPath.startsWith("/")) mCurrPath = mCurrPath.substring(1);
			if (mCurrPath != null) {
				// Walks up until the folder exists, e.g. a missing "sd/A/B" becomes "sd/A" and
				// then "sd"; once no inner slash is left it switches to the Files folder under the
				// SD path.
				while (!(new File("/" + mCurrPath).exists())) {
					int idx = mCurrPath.lastIndexOf("/");
					if      (idx > 0) 
						 mCurrPath = mCurrPath.substring(0,idx);
					else mCurrPath = Settings.mSdPath.substring(1) + "/Files";
				}
			} else 
				 mCurrPath = FileIo.getDefaultSdPath(mContext).substring(1);			
			if (mIsBrowseFolder) {
				if (mIsBrowseMemorionFolder || mIsBrowseSyncFolder) {
					// In the Memorion and sync modes the last path component becomes the
					// preselected folder and the page opens on its parent, e.g. "sd/Data/Memorion"
					// opens "sd/Data" with "Memorion" selected.
					int idx = mCurrPath.lastIndexOf("/");
					if (idx > 0) {
						mSelectedCatName = mCurrPath.substring(idx+1);
						mCurrPath = mCurrPath.substring(0,idx);
						showCurrPath(); // we update the display now (because mSelectedCatName is set)
						// Looks up the index of the preselected folder among the listed elements;
						// -1 means it is not listed.
						int selPos = -1;
						for(int i = 0; i < mElems.size(); ++i)
							if(mElems.get(i).name.equals(mSelectedCatName))
								{ selPos = i; break; }
						if (selPos >= 0)
							 mSelectedPos.add(selPos);
						else mSelectedPos.clear();
						// Scrolls so the selected row has up to two rows above it; a selPos of -1
						// gives 0.
						mFirstVisiblePos = Math.max(0,selPos-2);
						enableButton(mOkButton, isOkEnabled());
					}
				}				
				mPreviewText.setText("\nTap triangle to enter, rest to select/deselect.");
			} else
				if (mPreviewText != null)
					mPreviewText.setText("\nTap on the folder names above to go up the folder hierarchy.");
		}
		enableButton(mOkButton, isOkEnabled());
		// set texts and concatenate file types to the label
		StringBuilder caption = new StringBuilder();
		switch(mFileType) {
			case 9:		caption.append("(Image Files)");	 break;
			case 26: 	caption.append("(Media Files)");	 break;
			case 14: 	caption.append("(Audio Files)");	 break;
			// The caption lists the dash-separated extensions for the file type, and folder
			// browsing uses entry 0.
			default: String [] suffixes = Constants.FILETYPE_EXTENSIONS[mIsBrowseFolder ? 0 : mFileType].split("-", -1);
					 for (int i=0; i<suffixes.length; ++i) {
					     caption.append(", *.").append(suffixes[i]);
					 }
			 		 // Builds the list, e.g. "a-b" gives ", *.a, *.b", then drops the leading ", "
			 		 // and wraps it as "(*.a, *.b)".
			 		 caption.delete(0, 2).insert(0,"(").append(")");
 					 break;
		}
		caption.insert(0," ").insert(0,getString(R.string.select_file_page));
		if (mIsBrowseFolder) {
			// Folder modes replace the whole caption with the title, or with a fixed text when no
			// title id was given.
			caption = mTitleId != 0 ? new StringBuilder(getString(mTitleId)) : new StringBuilder("Browse to Folder");
		}
		if (mFilesLabel != null) mFilesLabel.setVisibility(View.GONE);
		if (mTitleView  != null) mTitleView.setText(caption);						
		if (mTitleImage != null) mTitleImage.setImageResource(R.drawable.ic_button_add_mmf);
	}
//----------------------------------
	@Override public void onStart() { super.onStart(); }	
//----------------------------------
	@Override public void onPause() { super.onPause(); }	
//----------------------------------
	@Override public void onBackPressed()  {
		// Back returns the launching intent with RESULT_CANCELED.
		setResult(RESULT_CANCELED, getIntent());
    	super.onBackPressed();
	}
//----------------------------------
	@Override public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	}	
//----------------------------------	
	@Override public void onClick(View v) {
		Intent intent = getIntent();
		int id = v.getId();
		switch(id) {
			case R.id.delete_button:
			   	 { ListCat cat = mCurrCat;
				   							 // can we delete folders?
				   if(cat.getElem(mSelectedPos.get(0)) instanceof ListCat) {
				   	    Alerts.shortToast(mContext, "Cannot delete folders yet.");
				   	    return;
				   }
				   // Code 4 sends the dismissal of this confirmation to the deletion branch of
				   // onDismiss.
				   mComCode = 4;
				   String [] fileNames = new String[mSelectedPos.size()];
				   for (int i=0; i<mSelectedPos.size(); ++i)
					   fileNames[i]     = cat.getElem(mSelectedPos.get(i)).name;
               	   Alerts.twoButtons(mContext, this, "Do you really want to delete?\n\n- "
               	   								   + Tools.concatStrings(fileNames,"\n- "), R.string.delete_button,R.string.cancel_button);
			   	 }
                 break;
			case R.id.add_cat_button:
				// Code 159 sends the dialog's typed name to the folder-creation branch of
				// onDismiss.
				mComCode = 159;
				Alerts.editInputDialog(this,this,R.string.title_edit_insert_new_folder,"",true,0,R.string.hint_foldername);
				break;				
			case R.id.help_button:
				Alerts.showHelpText(this, R.string.file_select_page_help);
				break;							
			case R.id.ok_button: 
				if (isOkEnabled()) {
					// Types 32, 33 and 34, picked without editing, get the Memorion version check
					// before the page returns.
					boolean checkMemorion = !mCanEdit && (mFileType == 33 || mFileType == 32 || mFileType == 34);
					String currName = mNameEdit.getText().toString();
					// Trailing spaces are stripped from the typed name.
					while (currName.endsWith(" ")) 
						   currName = currName.substring(0, currName.length() - " ".length());
					if (mIsBrowseFolder) {
						if (mIsBrowseMemorionFolder) {
							if (mSelectedPos.size() > 0) {
								// A selected folder not named Memorion makes the result point to a
								// Memorion subfolder inside it, and the page asks first; break
								// leaves the result unset until onDismiss with code 321 finishes.
								if (!mSelectedCatName.equals(MEMORION)) {
	   		 	        		 	mComCode     = 321;
									intent.putExtra("currPath", "/" + mCurrPath + "/" + mSelectedCatName + "/" + MEMORION);
	  		 	        	     	Alerts.twoButtons(mContext,mOnDismissListener,"Create Memorion's folder structure in selected folder?",R.string.ok_button,R.string.cancel_button);
	  		 	        	     	break;
								}else
									intent.putExtra("currPath", "/" + mCurrPath + "/" + MEMORION);
							}else {
								// With nothing selected, a current folder that does not already
								// end in "/Memorion" targets its Memorion subfolder, and the page
								// asks only when that subfolder is not present; otherwise it
								// finishes directly.
								if (!mCurrPath.endsWith("/Memorion")) {
	   		 	        		 	mComCode     = 321;
									intent.putExtra("currPath", "/" + mCurrPath + "/" + MEMORION);
									if(!mCurrCat.checkIfCatExists(MEMORION)) {
	  		 	        	     		Alerts.twoButtons(mContext,mOnDismissListener,"Create Memorion's folder structure in this folder?",R.string.ok_button,R.string.cancel_button);
	  		 	        	     		break;
									}
								} else
									intent.putExtra("currPath", "/" + mCurrPath);
							}
						} else {
							// Other folder modes return the selected folder, or the current folder
							// when nothing is selected, both with a leading slash.
							if (mSelectedPos.size() > 0)
								 intent.putExtra("currPath", "/" + mCurrPath + "/" + mSelectedCatName);
							else intent.putExtra("currPath", "/" + mCurrPath);
						}
					} else {	
						// File mode returns the path without a leading slash, unlike the folder
						// modes.
						intent.putExtra("currPath", mCurrPath);
						// Several selected files are joined with MULTI_SELECT_SEPA, and
						// substring(1) then strips the first character, the separator placed
						// before the first name.
						if (mCanMultiSel && mSelectedPos.size() > 1) {
							currName = "";
							for (int idx : mSelectedPos) {
								// A file written by a newer version stops the page from finishing;
								// checkIfNewerMemorion has already shown the alert.
								if (checkMemorion && !checkIfNewerMemorion(mCurrPath,((ListItem)mElems.get(idx)).name))
									return;
								currName = currName + MULTI_SELECT_SEPA + ((ListItem)mElems.get(idx)).name;
							}
							currName = currName.substring(1);
						} else if (checkMemorion && !checkIfNewerMemorion(mCurrPath,currName))
									return;
								intent.putExtra("currName", currName);
					}
					// The result code follows whether the name field is enabled, not whether
					// something was chosen.
					if(mNameEdit.isEnabled()) setResult(RESULT_OK, 	  intent);
					else 		              setResult(RESULT_CANCELED,  intent);
					finishEx();											
				} else
					Alerts.shortToast(mContext, mCanEdit ? "Enter a filename" : "Nothing suitable selected");	
				break;
			// A tap with its x position beyond 80 also clears the search text.
			case R.id.search_edit :	if (Tools.sDownPosX > 80) 
										mSearchEdit.setText("");		
									mKeyboardVisible = true;
									break;			
			default:
				super.onClick(v);
				break;
   		}
	}	
//----------------------------------
	@Override public void onDismiss(DialogInterface dialog) {
		// mComCode was set by whichever dialog just closed and chooses the action.
		switch (mComCode) { 
			case 321:
	    		 // On confirmation the extras that onClick put into getIntent() go back to the
	    		 // caller, so "currPath" names the Memorion folder to create.
	    		 if (Alerts.isPositive()) {
	    			 if (mNameEdit.isEnabled()) setResult(RESULT_OK, 	  getIntent());
	    			 else		 				setResult(RESULT_CANCELED,getIntent());
		    		 finishEx();	    		
	    		 }
	    		 super.onDismiss(dialog);
	    		 break;
			case 159:
				if (Alerts.isPositive()) {
		        	// Alerts.sTextResult holds the typed name, and mkdirs also creates missing
		        	// parents; only on success does the page move into the new folder.
		        	String filePath = "/" + mCurrPath + "/" + Alerts.sTextResult;
		        	File newDir     = new File(filePath);
		        	if (newDir.mkdirs()) {		        		
		        		mCurrPath = filePath.substring(1);
		        		showCurrPath(1);
		        	}
				}
				break;
            case 4:
				if (Alerts.isPositive()) {
					// Walking backwards removes later entries first, so for positions held in
					// ascending order the earlier indices still match the list.
					for (int i=mSelectedPos.size()-1; i>=0; --i) {
						int pos = mSelectedPos.get(i);
						if (pos < mCurrCat.getElems().size()) {
							String fileName = mCurrCat.getElem(pos).name;
							File   file	    = new File("/"+mCurrPath, fileName);					
							if(file.exists())
							   	 file.delete();	        	
							// Positions count the folders first, so the item index is pos minus
							// the folder count, e.g. 3 folders and pos 5 give items index 2.
							mCurrCat.items.remove(pos-mCurrCat.cats.size());
						}
						else Alerts.longToast(mContext,"Deleting an item failed");
					}
					// Redraws the folder and clears the selection.
					showCurrPath();
					setSelection(-1,false);
				}
            	break;
            default:
		    	super.onDismiss(dialog);
		    	break;
		}
	}
//----------------------------------
	private boolean checkIfNewerMemorion(String path, String currName) {
		// Reads an int array from the file; entries 4 to 7 are compared with fixed limits, and a
		// shorter array passes the check.
		int [] mmfVersion = FileIo.getMemTabnNodesAndCards(path + "/" + currName,0);
		if (mmfVersion.length >= 8) {
			if (mmfVersion [4] >  29 ||
				mmfVersion [5] >  29 ||
				mmfVersion [6] >  54 ||
				mmfVersion [7] >  17) {
				Alerts.oneButton(mContext, "The file:\n" + currName + "\nhas been written with a newer version of Memorion.\n\nPlease upgrade the program.");
				return false;
			}
		}
		return true;
	}	
//----------------------------------
	@Override protected boolean canUploadHere()    	{ return false; }
	@Override protected boolean showFlipImageButton(){return false; }
	@Override protected boolean showFlipQAButton() 	{ return false; }
	@Override protected boolean showSortOrderButton(){return false; }
	@Override protected boolean showAddRatingButton(){return false; }
	@Override protected boolean showAddUserButton()	{ return false; }	
	protected boolean searchMore()  		{ return false; }	
	@Override protected boolean hasPath()			{ return true;  }  
	@Override protected boolean hasFilesLabel()		{ return false; }
	@Override protected boolean hasTabs()			{ return true;  }
	@Override protected boolean hasSearchMore()   	{ return false; }
	@Override protected boolean hasImagesInList() 	{ return true;  }

	/**
	 * Operators bind as (!memorion && !sync) || canEdit, which opens tab 0; only the Memorion or
	 * sync folder mode without editing opens tab 2.
	 */
	@Override protected int getDefaultTab()	{ return !mIsBrowseMemorionFolder && !mIsBrowseSyncFolder || mCanEdit ? 0 :
		     									 2; }
	/**
	 * The data-folder mode starts in the Files subfolder of the SD path, while other modes start
	 * at the SD path, both without the leading slash.
	 */
	@Override public   String getDefaultPath() {
		return   !mIsBrowseDataFolder ? Settings.mSdPath.substring(1) : 
			 	 Settings.mSdPath.substring(1)+"/Files"; }
	/**
	 * When the SD card cannot be reached, the list, path bar and label are hidden and the error
	 * text is shown in their place.
	 */
	@Override protected boolean checkAvailabilty() {
		if (FileIo.getSdState(mActivity, true)) 	    return true;
		else { mEmptyText.setText(R.string.err_sd_card_not_accessible);
			   mEmptyText.setVisibility(View.VISIBLE);
			   mListView. setVisibility(View.GONE);
			   mPathScroll.setVisibility(View.GONE);
			   mFilesLabel.setVisibility(View.GONE);
			   return false; } }		
	@Override protected boolean isOkEnabled() {
		// The Memorion and sync modes accept nothing selected, meaning the current folder, or
		// exactly one folder; other folder modes need the path under the SD Files folder, or a
		// selected folder whose name "/Files" ends with.
		if (mIsBrowseFolder) {
			return (mIsBrowseMemorionFolder || mIsBrowseSyncFolder ?
				   (mSelectedPos.size() == 0
					||  
					mSelectedPos.size() == 1 
					&& 
					mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListCat)
				   :  
					(mSelectedPos.size() > 0 
					 && 
					 mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListCat
			 		 && 
			 		 (("/"+mCurrPath).startsWith(Settings.mSdPath+"/Files") 
			 		 ||
			 		 "/Files".endsWith(mCurrCat.getElem(mSelectedPos.get(0)).name))
			 		 ||
			 		 mSelectedPos.size() == 0 
			 		 && 
			 		 ("/"+mCurrPath).startsWith(Settings.mSdPath+"/Files"))) ;
		} else if (mCanEdit)
				   return mNameEdit != null && mNameEdit.getText().length() > 0; 
	    else return (mSelectedPos.size() > 0 && 
	    			mSelectedPos.get(0) < (mCurrCat.cats.size() + mCurrCat.items.size()) && 
	    			(mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListItem)); }	
	/**
	 * Delete is offered only while something is selected, and add folder only while nothing is.
	 */
	@Override protected boolean showDeleteButton() {
		return !mSelectedPos.isEmpty(); }
	@Override protected boolean showAddCatButton() {
		return 	mSelectedPos.isEmpty(); }	
	@Override protected ArrayList<ListElem> getCurrElems() {
		return getCurrCat().getElems(); }		
	@Override protected ListCat getCurrCat() {
		// Fills the shared static lists FileIo.sFolders and FileIo.sFiles, which are read right
		// after, before any other scan can replace them.
		FileIo.getSdFileNamesQuick(mActivity,"/"+mCurrPath, mFileType,false,true);
	   	// A new tree is built on each call, so elements taken from an earlier mCurrCat no longer
	   	// belong to the current one.
	   	mCurrCat    = new FileCat(null, "", "/" + mCurrPath);
	   	for (String folderName : FileIo.sFolders) {
	   		 FileCat cat = new FileCat(mCurrCat, folderName, "/" + mCurrPath + "/" + folderName);
	   		 mCurrCat.add(cat);
	   	}
	   	for (String fileName : FileIo.sFiles) {
			FileItem item = new FileItem(mCurrCat, fileName);
	   		// Image files get a bitmap path so the list can show a thumbnail.
	   		if (Tools.isImageFileName(fileName)) {
				File file = new File(mCurrPath,fileName);
				if (file.exists()) {
					item.bmpValid = true;
					item.bmpFileName = file.getAbsolutePath();
				}
			}
	   		mCurrCat.add(item); }
      	return mCurrCat; }		
	/**
	 * The tree holds only the current folder, so the base category and the current category are
	 * the same object.
	 */
	@Override protected void loadCategories() {
		getCurrElems();
        mBaseCat = mCurrCat; }       			
	/**
	 * Tabs by mode: edit mode shows only tab 0, folder browsing shows none, and a drive or email
	 * account adds tabs 6 and 7.
	 */
	@Override protected int[] getVisibleTabIdxs() {
        if (mCanEdit)		return new int[] {0 };
        if (mIsBrowseFolder) return new int[] {};
        if (mHasDriveEmail)	return new int[] {0,2,6,7 };
        else				return new int[] {0,2 };}	
	@Override protected void showCurrPath(int i) {
		super.showCurrPath(i); }
	/**
	 * Each tab sets both mCurrPath and mHiddenPath before the parent switches the view.
	 */
	@Override protected void setActiveTabButton(int id) {
        mEmptyText.setText(R.string.no_matching_file);
		switch (id) {
		case 0 : { mHiddenPath = mCurrPath = Settings.mSdPath.substring(1);
	    									setSelection(false);
	                                      }
	                                      break;
		case 1 : { mHiddenPath = mCurrPath =
		       	  							Environment.getExternalStoragePublicDirectory
		       	  									(Environment.DIRECTORY_DOWNLOADS).getPath().substring(1);
	                                      setSelection(false);
	                            		  mEmptyText.setText(R.string.no_access_to_downloads_file);
				                          if(mGiveWarning) 
					     						Alerts.longToast(mContext, R.string.warn_possibly_no_writing_rights);
		                                  }
		                                  break;
		case 2 : { 
		                        	  // The system picker is used for file modes, and for folder
		                        	  // modes once the install version code reaches 1251;
		                        	  // otherwise the tab only clears the hidden path and may
		                        	  // warn.
		                        	  if (Settings.sInstallVersionCode >= 1251 || !mIsBrowseFolder) {
		                        		 // choose a file with the system file picker
				   	   				     Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				                         String dirPath = Environment.getExternalStoragePublicDirectory
		                        	  									(Environment.DIRECTORY_DOWNLOADS).getPath();
				                         Uri dirAsPath  = Uri.parse(dirPath);
				                         String mimeType = "application/octet-stream";
				                         String [] mimeTypeArr = null;
				                         switch(mFileType) { 
				                       	 case 4:
				                       	 case 23:
				                       	 case 25:
				                       	 case 31:
				                       	 case 33:
				                       	 case 34:	break;
				                       	 case 9:	mimeType = "image/*"; break;
				                       	 case 18:	mimeType = "text/*"; break;
				                       	 case 27:	mimeTypeArr = new String[] {
				                       			 		"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				                       			 		"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				                       			 		"application/vnd.oasis.opendocument.spreadsheet" };
				                       	 			mimeType = "*/*";
				                       	 			break;
				                       	 case 36:	mimeType = "text/html"; break;
				                       	 case 43:	mimeType = "application/zip"; break;
							   default:	 mimeType = "*/*";
		         		       				break;
				                         }		
				                         intent.setDataAndType(dirAsPath,  mimeType);
										 if(mimeTypeArr != null)
										    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeArr);
									     intent.addCategory(Intent.CATEGORY_OPENABLE);				     				    
									     startActivityForResult(Intent.createChooser(intent, "Open folder"),AR_FILE_EXPLORER);
 									     // The path is cleared while the picker is open, so the
 									     // list shows the empty text with the expected extensions.
 									     mCurrPath = "";
		          		    			 mHiddenPath = "";
 									     setSelection(false);
		          		    			 mEmptyText.setText(getString(R.string.file_has_wrong_file_type,
				          											  Constants.FILETYPE_EXTENSIONS[mFileType].replace("-", ", ") ));		     
				                         // the picked file arrives in onActivityResult
							     } else {
							    	   mHiddenPath = "";
							    	   if (mGiveWarning)
								       Alerts.oneButton(mContext,R.string.warn_possibly_no_writing_rights);
							     }
				                    }                                    
                                    break;
		case 7 :{  mHiddenPath = mCurrPath = "email://"; 
		                             mEmptyText.setText(R.string.export_to_email);
		                         }
	                                 break;
		case 6 : { 
									 mHiddenPath = mCurrPath = "drive://";
                                     mEmptyText.setText(R.string.export_to_drive);
                         		    } 
		                            break;
		}
        super.setActiveTabButton(id);
	}		       	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Tools.logProg(getTAG() + ".onActivityResult, rc: " + requestCode +"/" + resultCode);
        switch (requestCode) {
        case AR_FILE_EXPLORER:
	         if (data != null) {
	        	 Uri uriContent = data.getData();
		         uriContent.toString();
		         ContentResolver contentResolver = this.getContentResolver();
		         // Only content-scheme results are handled, and any other scheme is ignored.
		         String scheme = data.getScheme(); 
		         if (scheme.compareTo("content") == 0){
		        	 try { mFileName = FileIo.getContentName(contentResolver,data.getData(),true);
		        	 	// getContentName marks a permission failure with a name that starts with
		        	 	// "SecurityException\t".
		        	 	if(mFileName != null && mFileName.startsWith("SecurityException\t")) {
		        	 		 Alerts.oneButton(mContext, R.string.this_link_cannot_be_opened_text);
		        	 		 mFileInputStream = null;
		        	 	 }
		        	 	 else {
		        	 	 try { mFileInputStream  = contentResolver.openInputStream(data.getData()); 
		        	 	 		} catch (Exception e) 		
		        	 	 	{	Tools.handleException(mContext, mHandler, e,"filename: " + mFileName, false);
		        	 	 		// When the name was resolved the error is shown and handling
		        	 	 		// stops; with no name the "Could not resolve filename" alert below
		        	 	 		// follows.
		        	 	 		if (mFileName != null) { mFileInputStream = null; Alerts.oneButton(mContext, "Error while sharing\n\n" + e.getMessage()); return; }
		        	 	 		mFileInputStream = null; 
		        	 	 }
		        		 if (mFileName != null && mFileInputStream!=null) {
		        		     // Keeps only the last path segment as the file name.
		        		     mFileName = new File(mFileName).getName();
		        	
		        		     // A name is accepted when it ends in any listed extension, compared
		        		     // in lower case, e.g. "Notes.TXT" matches "txt".
		        		     String [] suffixes = Constants.FILETYPE_EXTENSIONS[mFileType].split("-", -1);
		        		     boolean suffixMatches = false; 
		        		     for (int i=0; i<suffixes.length; ++i) {
		        		    	  String suffix     = suffixes[i]; 
		        		    	  suffixMatches |= mFileName.toLowerCase(Locale.US).endsWith("." + suffix);
		        		     }
		        		     if (suffixMatches) {
		        		    	 // The stream is copied into the target folder, which is created
		        		    	 // first when it is missing.
		        		    	 mFilePath = mTargetFilePath == null ? Settings.getCopiedPath() : mTargetFilePath;		    
		        				 File path = new File(mFilePath); path.mkdirs();
		        				 FileIo.copyStreamToFile(mFileInputStream, mFileName, mFilePath + "/" + mFileName);
		        				 boolean checkMemorion = !mCanEdit && (mFileType == 33 || mFileType == 32 || mFileType == 34);
		        				 String  currName = mFileName;
		                		 while (currName.endsWith(" ")) 
		                		 				     currName = currName.substring(0, currName.length() - " ".length());
		        			     // Unlike file mode, currPath here is the folder of the copy,
		        			     // given with its full path.
		        			     data.putExtra("currPath", mFilePath);
		        			     if (mCanMultiSel && mSelectedPos.size() > 1) {
		        					currName = "";
		        					for (int currIdx : mSelectedPos) {
		        						 if (checkMemorion && !checkIfNewerMemorion(mCurrPath,((ListItem)mElems.get(currIdx)).name))
		        							 return;
		        						  currName = currName + MULTI_SELECT_SEPA + ((ListItem)mElems.get(currIdx)).name;
            		 				 }
		        					 currName = currName.substring(1);
		        			     }
		        			     else if (checkMemorion && !checkIfNewerMemorion(mFilePath,currName))
				 						return;
		        			   data.putExtra("currName", currName);				 						  
				                if(mNameEdit.isEnabled()) setResult(RESULT_OK, 	  	data);
				                else 		              setResult(RESULT_CANCELED,data);
				                finishEx();
		        		     } else {
		        		    	 // A file of the wrong type is discarded: the stream is closed and
		        		    	 // the page stays open.
		        		    	 try { mFileInputStream.close(); } catch (Exception e) { }
		        		    	 mFileInputStream = null;
		        		     }
		        		 } 
		        		 else Alerts.oneButton(mContext,"Error while sharing\n\nCould not resolve filename");
		        	 	 }
		        	  }catch (SecurityException e) {	
		        		  // Thrown when the app has no permission to read the picked content; the
		        		  // user is told and nothing is copied.
		        		  Tools.handleException(mContext, mHandler, e);
		        		  Alerts.oneButton(mContext, "Error while sharing\n\n" + "Memorion does not have the permission to open this.\n\n" + e.getMessage());
		        		  mFileInputStream = null;
		        	  }
		         }
	         }
	         break;
        }
	}	
}
