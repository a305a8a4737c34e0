package com.SeldeVo.MemorionV2;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

public class _LanguageWizardPage extends MemoListActivity implements
View.OnClickListener,
View.OnLongClickListener,
DialogInterface.OnCancelListener,
View.OnTouchListener,
DialogInterface.OnDismissListener,
View.OnFocusChangeListener {

    //---------------------------------
    // MEMBER VARIABLES
    //---------------------------------
    private Handler mHandler;

    private CheckBox[] mVoiceMP3sChecks;
    private int mVoiceMP3LanguageToDownloadIdx;
    private java.lang.String mVoiceMP3LanguageToDownload;

    private java.lang.String mNative;
    private java.lang.String mForeign;
    private CardNode   mParentNode;
    private CardTopNode mTopNode;
    private CardDatabase mDatabase;
    CardNode[] mNodes;
    private java.lang.String mTopic;
    private int mComCode;        // Communication code
    private int mComStage;       // Communication stage
    private boolean mIsStartingUpAfterInstall;                      // Whether StarterMode was just installed
    private CharSequence mResultTextDlg;
    private CharSequence mResultText;

    private java.lang.String LW_TENSE_LABEL;
    private java.lang.String LW_TENSE_DEF_VALUE;

    /**
     * Indexed by FileIo.sWizardSource in case 397 and by mComStage in case 396.
     */
    private java.lang.String[] TTS_FLAG_FILE_NAMES;
    private java.lang.String[] TTS_FOLDER_INSERTS;

    //----------------------------------------------------------------------------------------------
    /** @noinspection ConstantConditions*/
    private class LanguageWizardTask extends AsyncTaskEx<android.content.Context, java.lang.Integer, java.lang.String>
    {
        /**
         * Runs the wizard action chosen by mComCode: 397 downloads a TTS pack, 396 generates and
         * zips TTS files, 1607 imports verb cards, 394 suspends or deletes them, and 179 imports
         * from a table. Returns "Failed" or "" on early exits, otherwise "Done".
         */
        @Override
        protected java.lang.String doInBackground(android.content.Context... params) {
            long startTime = SystemClock.currentThreadTimeMillis();

            // Results are cleared so that messages from an earlier run are not shown again.
            mResultTextDlg = "";
            mResultText = "";

            long timeOut;

            switch (mComCode) {
                case 397:
                    // Save to SD
                    java.lang.String zipFilePath = Settings.mSdPath + "/Temp/tempTTS" + ".zip";

                    // Download and install
                    _ItemListPage.createDirectoryStructure(mContext);
                    new File(Settings.mSdPath + "/Temp").mkdir();

                    // Existence is checked rather than the mkdir result, because mkdir returns
                    // false when the folder is already there.
                    if (new File(Settings.mSdPath + "/Temp").exists()) {
                        // OK
                    } else {
                        mResultTextDlg = "Temporary folder could not be created.";
                        return "Failed";
                    }

                    java.lang.String mLang = mVoiceMP3LanguageToDownload;
                    java.lang.String mDownloadFlagFilename = TTS_FLAG_FILE_NAMES[FileIo.sWizardSource];
                    // Right after installing with source 0, the StarterMode flag and folder
                    // replace the entries for that source.
                    if (FileIo.sWizardSource == 0
                            && mIsStartingUpAfterInstall) {
                        mDownloadFlagFilename = "StarterMode.flag";
                    }
                    java.lang.String mFolderInsert = TTS_FOLDER_INSERTS[FileIo.sWizardSource];
                    if (FileIo.sWizardSource == 0
                            && mIsStartingUpAfterInstall) {
                        mFolderInsert = "/StarterMode";
                    }

                    try {
                        // mLang must contain "(". With an empty name or no "(", indexOf gives -1
                        // and substring throws. The Throwable handler below turns that into the
                        // "undefined" or "missing language code" messages.
                        changeProgressSubTitle("Downloading TTS files: " + mLang.substring(0, mLang.indexOf("(")));

                        // The flag file marks an installed pack. If it is present, nothing is
                        // downloaded.
                        if (! new File(Settings.mSdPath + "/TTS/" + mLang + "/" + mDownloadFlagFilename).exists()) {
                            if (FileIo.sWizardSource == 0) {
                                timeOut =  12000000;
                            } else {
                                timeOut = 103000000;
                            }
                            // Cleared before the download so that the text appended further down
                            // comes only from this download.
                            CardTopNode.sTransactionResult = "";
                            FileIo.downloadFileFromUrl("https://www.app-downloads.example/memorion3726/TTS/MP3s" + mFolderInsert +  "/"  + mLang + ".zip", zipFilePath, 2, false, false, (int)timeOut, this);

                            // Unzip
                            if (! isCancelled() && new File(zipFilePath).exists()) {
                                FileIo.unzipFiles(mContext, null, zipFilePath, Settings.mSdPath + "/TTS", true, 0, this);
                            } else {
                                // When the download was cancelled or produced no zip, the language
                                // checkbox is unchecked on the UI thread.
                                mHandler.post(() -> mVoiceMP3sChecks[mVoiceMP3LanguageToDownloadIdx].setChecked(false));
                            }
                            // The temporary zip is removed whether or not it was unzipped.
                            if (new File(zipFilePath).exists()) {
                                new File(zipFilePath).delete();
                            }
                        } else {
                            mResultTextDlg = "Files already exists: " + mLang + "/" + mDownloadFlagFilename;
                            // Leaves the switch directly, so no transaction text is appended.
                            break;
                        }
                    } catch(InterruptedIOException t) {
                        Tools.handleException(mContext, mHandler, t);
                        mResultTextDlg = "Download has been interrupted.\n\nPlease do it again." ;
                    } catch(FileNotFoundException t) {
                        Tools.handleException(mContext, mHandler, t);
                        mResultTextDlg = "File not found:\n" + mFolderInsert + "/"  + mLang + ".zip\n\nPlease contact developer.";
                    } catch(Throwable t) {
                        if (mLang.isEmpty()) {
                            mResultTextDlg = "Language undefined, cannot download.";
                        } else if (mLang.indexOf("(") < 0) {
                            mResultTextDlg = "Language definition is missing the language code in '()': " + mLang;
                        } else {
                            mResultTextDlg = "Something happened during the download:" + t.toString();
                        }
                        Tools.handleException(mContext, mHandler, t, "mVoiceMP3LanguageToDownload: " + mVoiceMP3LanguageToDownload, false);
                    }
                    if (! CardTopNode.sTransactionResult.isEmpty()) {
                        if (! mResultTextDlg.toString().isEmpty()) {
                            mResultTextDlg += "\n\n";
                        }
                        mResultTextDlg += CardTopNode.sTransactionResult;
                    }
                    break;

              case 396:
                  int lang = mComStage;

                  Tools.tic();
                  // Dialog check results: index 0 recreate, 1 all languages, 2 include words.
                  boolean mIncludeWords = Alerts.sCheckedResults[2];
                  FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();

                  // In this case it is used only for the "Type" line of the report.
                  boolean mTypeMP3 = Alerts.isPositive();
                  boolean mRecreate = Alerts.sCheckedResults[0];
                  boolean mAllLanguages = Alerts.sCheckedResults[1];

                  // Retrieve foreign languages to process
                  java.lang.String[] langs = {mForeign};
                  if (mAllLanguages) {
                      // lang is mComStage. A value of 1 takes the decaleon language list.
                      if (lang == 1) {
                          langs = getResources().getStringArray(R.array.decaleon_voice_mp3_languages);
                      } else {
                          langs = getResources().getStringArray(R.array.voice_mp3_languages);
                      }
                  }
                  // "Select" is the placeholder entry. Treating it as no language leaves all
                  // per-language arrays empty.
                  if (langs[0].equals("Select")) {
                      langs = new java.lang.String[0]; // prevent crash when nothing selected
                  }

                  java.lang.String sourceCity;
                  int[] numLangFiles = new int[langs.length];
                  int[] lengthTexts = new int[langs.length];
                  int[] numCreatedFiles = new int[langs.length];
                  int[] numLangFileAll = new int[langs.length];
                  int[] fileSizes = new int[langs.length];
                  java.lang.String voiceId;
                  java.lang.String engine;
                  java.lang.String outputFilename = "";
                  java.lang.String targetCity = "";

                  int sumLengthTextsTotal = 0;
                  int sumLengthOutputFilesTotal = 0;
                  int fileSize;
                  int numRemoved = 0;
                  for (int k = 0; k < langs.length; k++) {
                      ArrayList<java.lang.String> series = new ArrayList<>();

                      // Text section
                      java.lang.String textSection = "0\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20\n21\n22\n30\n40\n50\n60\n70\n80\n90\n100\n200\n300\n500\n700\n900\n1 000\n2 000\n1 000 000\n81\n202\n200 000\n200 000 000\n23\n28\n38\n39\n45\n47\n52\n56\n63\n65\n74\n77\n84\n89\n95\n96\n";

                      java.lang.String[] textArray = textSection.split("\n");
                      for (int i = 0; i < textArray.length; i++) {
                          series.add(textArray[i]);
                      }

                      Tools.tic();
                      // Work on array copies, so the StarterMode override below does not change
                      // TTS_FOLDER_INSERTS or TTS_FLAG_FILE_NAMES, which case 397 reads by index.
                      java.lang.String[] folderInserts = TTS_FOLDER_INSERTS.clone();
                      java.lang.String[] jAI_VOICE_FLAG_FILE_NAMES = TTS_FLAG_FILE_NAMES.clone();
                      // Only entry 0 is overridden, so StarterMode paths apply only when mComStage
                      // is 0.
                      if (mIncludeWords) {
                          jAI_VOICE_FLAG_FILE_NAMES[0] = "StarterMode.flag";
                          folderInserts[0] = "/StarterMode";
                      }

                      setProgressRange(series.size());
                      changeProgressText("Converting texts into MP3");
                      changeProgressSubTitle(k + ": " + langs[k]);

                      // Initialize TTS Polly
                      boolean ttsOK = Tools.initPolly(mContext);

                      // Retrieve default voice parameters per language
                      int yAvailableTTS = Tools.findInStrings(getResources().getStringArray(R.array.voice_mp3_languages), langs[k]);
                      // Languages, including those from the decaleon list, are looked up in
                      // voice_mp3_languages. Those not found are skipped with all their counters
                      // left at zero.
                      if (yAvailableTTS >= 0) {
                          voiceId = getResources().getStringArray(R.array.voice_mp3_default_voice_id)[yAvailableTTS];
                          engine = getResources().getStringArray(R.array.voice_mp3_engine)[yAvailableTTS];
                      } else {
                          continue;
                      }

                      int i = 0;
                      for (java.lang.String text : series) {
                          numLangFiles[k]++;
                          lengthTexts[k] += text.length();
                          sumLengthTextsTotal += text.length();
                          numLangFileAll[k]++;

                          // The folder is picked by mComStage, the same index used for the flag
                          // file name after the loop.
                          java.lang.String folder = folderInserts[lang];
                          java.lang.String folderEnd = (engine.equals("neural") ? "_neural" : "");
                          java.lang.String subPath = "/" + voiceId + folderEnd;
                          java.lang.String baseDir = "/_Originals" + folder + subPath;

                          outputFilename = Tools.getTTSFilePath(langs[k], text, baseDir);
                          File outputFile = new File(outputFilename);
                          // A text beginning with a space removes any existing file and is not
                          // counted in numLangFiles, though numLangFileAll still counts it. No
                          // entry of the fixed list above starts with a space.
                          if (text.startsWith(" ")) {
                              if (outputFile.exists()) {
                                  outputFile.delete();
                                  numRemoved++;
                              }
                              numLangFiles[k]--;
                          } else if (! outputFile.exists() || mRecreate) {
                              numCreatedFiles[k]++;
                              File newOutputFile = new File(outputFilename);
                              newOutputFile.getParentFile().mkdirs();
                              if (ttsOK) {
                                  Tools.genSoundFile(mContext, text, langs[k], baseDir);
                              }
                          }
                          // File.length() is 0 for a file that does not exist, so failed
                          // generations add nothing to the size totals.
                          fileSize = (int) new File(outputFilename).length();
                          fileSizes[k] += fileSize;
                          sumLengthOutputFilesTotal += fileSize;
                          int fileProgress = i;
                          doPublishProgress(fileProgress);
                          i++;
                      }

                      // Fill language file
                      int yP4 = outputFilename.lastIndexOf("/");
                      // The flag file goes one folder above the folder of the last generated file.
                      // For "/r/s/t/u/v.mp3", yP4 points at "/v.mp3" and yP3 at "/u", so the flag
                      // is written into "/r/s/t". At least two slashes are needed in
                      // outputFilename.
                      int yP3 = outputFilename.substring(0, yP4).lastIndexOf("/");
                      FileIo.writeToFile(voiceId + (engine.equals("neural") ? "_neural" : "") + "\n1", outputFilename.substring(0, yP3), jAI_VOICE_FLAG_FILE_NAMES[mComStage]);

                      // Zip file goes two folder levels above the language folder
                      int x = yP3;
                      // Two more steps up from yP3. With "/r/s/t/u/v.mp3" the zip target becomes
                      // "/r/<language>.zip". Each lastIndexOf needs another slash to the left.
                      x = outputFilename.substring(0, x).lastIndexOf("/");
                      x = outputFilename.substring(0, x).lastIndexOf("/");

                      // Zip new directory
                      sourceCity = outputFilename.substring(0, yP3);
                      targetCity = outputFilename.substring(0, x) + "/" + langs[k] + ".zip";
                      // The progress range is reset to the file count for the zipping step.
                      setProgressRange(numLangFiles[k]);
                      if (ttsOK) {
                          try {
                              FileIo.zipDirectory(sourceCity, targetCity, this);
                          } catch (IOException e) {
                              Tools.handleException(mContext, mHandler, e);
                          }
                      }
                  } // k

                  // Output MB rounds to one decimal on a 1,000,000-byte base. For example,
                  // 2,345,678 bytes gives 23.45678, which rounds to 23 and is shown as 2.3. Source
                  // kB divides the character count by 1024.
                  mResultTextDlg = "Conversion Duration: " + Tools.toc() / 6000 / 10f + " min" +
                          "\nSource Total: " + sumLengthTextsTotal / 1024 + " kB" +
                          "\nOutput Total: " + Math.round(sumLengthOutputFilesTotal / 100000f) / 10f + " MB" +
                          "\nType: " + (mTypeMP3 ? "MP3" : "OGG");

                  for (int i = 0; i < langs.length; i++) {
                      mResultTextDlg += "\nLanguage: " + langs[i] +
                              "\n- #files: " + numLangFiles[i] +
                              "\n- #converted: " + numCreatedFiles[i] +
                              "\n- #chars: " + lengthTexts[i] +
                              "\n- Size: " + Math.round(fileSizes[i] / 100000f) / 10f + "MB" +
                              "\n- Rate: " + (lengthTexts[i] > 0 ? Math.round(fileSizes[i] / lengthTexts[i] / 10f) / 100f : -1) + "kB/char";
                  }
                  
                  if (langs.length == 0){
                      mResultTextDlg += "\nNo language selected";
                  }

                  // Message
                  mResultTextDlg += "\n\nFiles deleted: " + numRemoved;
                  break;

              case 394:
              case 1607:
                  // Tense options: each of the first seven characters is "on" unless it is blank
                  java.lang.String tenseSettings = Settings.getString(mContext, mForeign + LW_TENSE_LABEL, LW_TENSE_DEF_VALUE);
                  // The stored value must be at least seven characters long. Characters 0 to 6 are
                  // on/off flags, where blank means off, and the rest is the tense selection.
                  boolean withActive = tenseSettings.charAt(0) != ' ';
                  boolean withPassive = tenseSettings.charAt(1) != ' ';
                  boolean option2 = tenseSettings.charAt(2) != ' ';
                  boolean option3 = tenseSettings.charAt(3) != ' ';
                  boolean option4 = tenseSettings.charAt(4) != ' ';
                  boolean option5 = tenseSettings.charAt(5) != ' ';
                  boolean option6 = tenseSettings.charAt(6) != ' ';
                  java.lang.String tenseSelection = tenseSettings.substring(7);
                  ArrayList<Long> verbIds = Tools.sVerbMap.languageMap.get(Tools.getLangShortLower(mForeign));
                  StringBuilder cards = new StringBuilder();

                  if (mComCode == 1607) {
                      // Import verbs
                      StringBuilder levels = new StringBuilder("Conjugation Cards (for Play)");
                      try {
                          // verbIds is null when the verb map has no entry for this language. The
                          // resulting exception is caught here and ends the task with an alert,
                          // before either loop runs.
                          setProgressRange(verbIds.size());
                      } catch (Exception e) {
                          Tools.logProg("mForeign: " + mForeign);
                          if (Tools.sVerbMap.languageMap != null) {
                              Tools.logProg("languageMap.size: " + Tools.sVerbMap.languageMap.size());
                          }
                          Tools.handleException(mContext, mHandler, e);
                          mHandler.post(() -> Alerts.oneButton(mContext, R.string.something_went_wrong_tell_developer));
                          return "";
                      }
                      int nConjugationCards = 0;
                      int nVerbCards = 0;
                      int nVerbsGenerated = 0;
                      int nProcessed = 0;
                      for (Long verbId : verbIds) {
                          java.lang.String serializedVerb = Tools.sVerbMap.verbMap.get(verbId);
                          boolean verbGenerated;
                          if (serializedVerb != null) {
                              Verb verb = new Verb();
                              verb.deSerialize(serializedVerb.replace("\u00b6", "\n"), true, false);
                              // With neither voice enabled, the verb does not count as generated,
                              // but its conjugation cards are still appended below.
                              if (!withPassive && !withActive) {
                                  verbGenerated = false;
                              } else {
                                  if (withPassive) {
                                      cards.append(verb.generateCards(mNative, tenseSelection, false, true, false, option3, option4, false, option2, true));
                                      nVerbCards += verb.nGeneratedCards;
                                      levels.append("\n");
                                      levels.append(verb.passiveNodeName);
                                      verbGenerated = verb.mVerbGenerated;
                                  } else {
                                      verbGenerated = false;
                                  }
                                  if (withActive) {
                                      if (withPassive) {
                                          cards.append("\n");
                                      }
                                      cards.append(verb.generateCards(mNative, tenseSelection, false, false, true, option3, option4, false, option2, true));
                                      nVerbCards += verb.nGeneratedCards;
                                      levels.append("\n");
                                      levels.append(verb.activeNodeName);
                                      // A verb counts as generated if either the passive or the
                                      // active pass produced it.
                                      verbGenerated |= verb.mVerbGenerated;
                                  }
                              }
                              cards.append("\n");
                              cards.append(verb.generateCards(mNative, tenseSelection, option6, false, false, option3, option4, option5, option2, true));
                              nConjugationCards += verb.nGeneratedCards;
                              // A blank line separates the cards of consecutive verbs in the
                              // import text.
                              cards.append("\n\n");
                          } else {
                              verbGenerated = false;
                          }
                          if (verbGenerated) {
                              nVerbsGenerated++;
                          }
                          nProcessed++;
                          doPublishProgress(nProcessed);
                      }

                      // These import options are set globally on FileIo before the import below.
                      FileIo.sFormat = FileIo.DEFAULT_VERB_FORMAT.clone();
                      FileIo.sStackImportMode = 1;
                      FileIo.sMergeOptionsText = 1;
                      FileIo.sMergeOptionsTextCM = 0;
                      FileIo.sMergeOptionsProgress = 0;
                      FileIo.sMergeOptionsFamily = 0;
                      FileIo.sMergeOptionsConfig = 0;
                      CardNode mParent = mTopNode;

                      // Find or create new node (stack)
                      java.lang.String subnodeName = "{" + Tools.getLangShort(mForeign) + "} " + Tools.getLangLong(mForeign) + " Verbs";
                      // First look for a type-6 stack with this name anywhere under the top node,
                      // then for a direct child of the same name. Otherwise create one and attach
                      // it.
                      CardNode mSubNode = mTopNode.searchNodeByNameAndStackType(subnodeName, 6);
                      if (mSubNode == null) {
                          mSubNode = mParent.getNode(subnodeName);
                          if (mSubNode == null) {
                              mSubNode = new CardNode(mParent.mDatabase, mParent.mTopNode, mParent, subnodeName, true, false);
                              mParent.mNodes.add(mSubNode);
                          }
                      }
                      // Stack type 6 matches the search above, so a later import finds this node
                      // again.
                      mSubNode.setWizMod(6, true);
                      mSubNode.setMappingName("Undefined");
                      mSubNode.setLanguage1(mForeign);
                      mSubNode.setLanguage2(mForeign);
                      mSubNode.setLanguage3(mNative);

                      boolean mergeImportStorage = Settings.sMergeImport;
                      // Merging is forced on for this import only, and the user's setting is
                      // restored afterwards.
                      Settings.sMergeImport = true;
                      FileIo.importCardsFromString(mContext, cards.toString(), mSubNode.getFullName(), "unknown", this);
                      Settings.sMergeImport = mergeImportStorage;

                      // Loop through levels, assign properties and hide cards
                      for (java.lang.String level : levels.toString().split("\n")) {
                          CardNode node = mSubNode.getNode(level);
                          if (node != null) {
                              // Verb links are cleared on every imported level before any are
                              // recreated.
                              mTopNode.removeAllVerbLinks(mContext, node.genWhere(0, false, ""), null);

                              // Linking on Field1 applies only to passive and active verb levels,
                              // not to conjugation or tense levels.
                              if (!level.equals("Conjugation Cards (for Play)") && !level.contains("Tense Cards")) {
                                  mTopNode.linkCardsEqualInOneField(mContext, node, "Field1", "v");
                              }
                              node.setDescription("Generated by <a href='https://www.verbix.com'>Verbix</a>");
                              node.setSource("VX");
                              node.setSelected(false);
                          }
                      }

                      // With no passive or active cards, only the conjugation count is reported.
                      if (nVerbCards > 0) {
                          mResultText = Alerts.translate(mContext, R.string.res_verbs_imported, nConjugationCards, nVerbCards, nVerbsGenerated);
                      } else {
                          mResultText = Alerts.translate(mContext, R.string.res_conjugation_cards_imported, nConjugationCards);
                      }
                  } else {
                      // Clean up verbs
                      int nVerbsCleanedUp = 0;
                      for (Long verbId : verbIds) {
                          java.lang.String serializedVerb = Tools.sVerbMap.verbMap.get(verbId);
                          boolean verbGenerated;
                          if (serializedVerb != null) {
                              Verb verb = new Verb();
                              verb.deSerialize(serializedVerb.replace("\u00b6", "\n"), true, false);
                              if (withPassive || withActive) {
                                  if (withPassive) {
                                      cards.append(",");
                                      cards.append(verb.generateCleanUpIds(mNative, tenseSelection, false, true, false, false, option4, false, option2, true));
                                      verbGenerated = verb.mVerbGenerated;
                                  } else {
                                      verbGenerated = false;
                                  }
                                  if (withActive) {
                                      cards.append(",");
                                      cards.append(verb.generateCleanUpIds(mNative, tenseSelection, false, false, true, false, option4, false, option2, true));
                                      verbGenerated |= verb.mVerbGenerated;
                                  }
                              } else {
                                  verbGenerated = false;
                              }
                          } else {
                              verbGenerated = false;
                          }
                          if (verbGenerated) {
                              nVerbsCleanedUp++;
                          }
                      }
                      if (cards.length() > 0) {
                          // Every id list was appended with a leading comma. Dropping the first
                          // character leaves "a,b,c" for the IN clause.
                          java.lang.String idList = cards.substring(1);
                          int nAffected;
                          // Positive suspends and neutral deletes. Any other answer touches
                          // nothing, and the message below then uses the "deleted" text with a
                          // count of 0.
                          if (Alerts.isPositive()) {
                              nAffected = mTopNode.suspendWhere(mTopNode, "UniqueId IN (" + idList + ")", false, false, -1, null);
                          } else if (Alerts.isNeutral()) {
                              nAffected = mTopNode.deleteWhere("UniqueId IN (" + idList + ")", false, null, null);
                              // Cached counts are invalidated after deleting. Suspending does not
                              // do this.
                              mTopNode.invalidateNumbers(256, -2);
                          } else {
                              nAffected = 0;
                          }
                          mResultText = Alerts.translate(mContext, Alerts.isPositive() ? R.string.res_verbs_suspended : R.string.res_verbs_deleted, nAffected, nVerbsCleanedUp);
                      } else {
                          mResultText = getText(R.string.note_nothing_to_cleanup);
                      }
                  }
                  break;

                case 179:
                    // Import from table
                    FileIo.sFormat = FileIo.DEFAULT_FORMAT.clone();
                    java.lang.String[] lTopic = new java.lang.String[1];
                    lTopic[0] = mTopic;
                    CardNode[] importedNodes;
                    // Without nodes nothing is imported, and importedNodes stays null, so no
                    // confirmation is built.
                    if (mNodes != null) {
                        importedNodes = FileIo.importCardsFromDicTable(mContext, mParentNode, mNodes, lTopic, true, false, this);
                        // The import still runs without a parent node, but the result is then
                        // flagged for an email report.
                        if (mParentNode == null) {
                            // Alternate emailing method
                            CardTopNode.sEmailSubject = "LanguageAssistant problem due to missing TargetStack";
                            CardTopNode.sAskForEmail = true;
                            CardTopNode.sTransactionResult = "Card import failed.";
                        }
                    } else {
                        // Alternate emailing method
                        CardTopNode.sEmailSubject = "LanguageAssistant problem";
                        CardTopNode.sAskForEmail = true;
                        CardTopNode.sTransactionResult = "Card import failed.";
                        importedNodes = null;
                    }

                    // Confirmation message
                    if (importedNodes != null) {
                        int nTotal = 0;
                        for (int i = 0; i < importedNodes.length; i++) {
                            // This is called for every entry, including null ones, before the null
                            // check below.
                            Settings.changeLastEditTime(importedNodes[i], "NNN LanguageAssistant stackSSS added");

                            if (importedNodes[i] != null) {
                                // Only selected nodes add to the total, and they are deselected
                                // once counted.
                                if (importedNodes[i].getSelected()) {
                                    nTotal += importedNodes[i].getnTotal(null);
                                    importedNodes[i].setSelected(false);
                                }
                            }
                        }
                        mResultText = Alerts.translate(mContext, R.string.res_topic_imported, mTopic, nTotal);
                    }
                    break;
            }
            
            long endTime = SystemClock.currentThreadTimeMillis();
            // Only paths that leave the switch by break reach this reset. The early returns for a
            // missing temp folder and for a failed verb lookup leave sAsyncRunning as it was.
            Settings.sAsyncRunning = false;

            // Return
            return "Done";
        }
    }

}
