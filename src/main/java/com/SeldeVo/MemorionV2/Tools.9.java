package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Helper functions used throughout the app
public class Tools implements DialogInterface.OnDismissListener {

   public static Tools mTools = new Tools();

   private static int mComStage, mComCode;
   static Boolean isVolkersDevice = null;
   static Uri mImageUri;

   public static int sExceptionCount = 0;
   private static String[] mErrorLogs = new String[40];
   private static int sErrorReportIdx = 0;
   public static String sLastExceptionMessage = "";
   public static int sLastExceptionRepeatCounter = 0;
   public static int sLastExceptionRepeatCounterThreshold = 2;
   public static long sLastExceptionTime = 0;
   public static Context mContext = null;
   private static Pattern mAudioPattern = null;

    public static void handleException (Context context, Handler handler, Throwable throwable, boolean addMessage) {

      String exMsg;
      boolean isTextMsg = true;
      int i;
      if (throwable != null && throwable.getMessage() != null) {
         exMsg = throwable.getMessage();
         // A message containing ENOSPC is replaced by a user-facing disk-full text.
         isTextMsg = exMsg.contains("ENOSPC") == false;
         if (isTextMsg == false) {
            exMsg = "SD card or flash memory is full.\n\nPlease free up space before repeating the function.";
         }
      } else {
         exMsg = "Unknown Error";
      }

      // store results into one String, to make it available for the bug report
      if (addMessage) {
         CardTopNode.sTransactionResult += exMsg + "\n";
         if (throwable != null) {
            logProg(throwable.getMessage());
         }

      }


      // A repeat of the same message within 360000 ms (6 minutes) of the last reported one is only
      // counted while the counter is below the threshold. Starting at threshold 2, occurrences 1,
      // 3, 5, 9, 17 and so on are reported, and the ones in between are skipped.
      if (exMsg.equals(sLastExceptionMessage) && sLastExceptionTime >= System.currentTimeMillis() - 360000 && sLastExceptionRepeatCounter < sLastExceptionRepeatCounterThreshold) {
            sLastExceptionRepeatCounter++;
      } else {
         // On reaching the threshold it logs the repeat count, doubles the threshold and reports
         // again. A different message, or the 6-minute window running out below the threshold,
         // resets the counter to 1 and the threshold to 2.
         if (sLastExceptionRepeatCounter >= sLastExceptionRepeatCounterThreshold && exMsg.equals(sLastExceptionMessage)) {
            logProg(("Exception repeated " + sLastExceptionRepeatCounter + " times!!"));
            sLastExceptionRepeatCounterThreshold *= 2;
            sLastExceptionRepeatCounter++;
         } else {
            sLastExceptionRepeatCounter = 1;
            sLastExceptionRepeatCounterThreshold = 2;  // Reset this threshold
         }
         if (throwable != null) {
            if (_ItemListPage.sTopNode != null) {
               // Saved here so that onDismiss can append it to the error log it attaches.
               _ItemListPage.sTopNode.mAttachToErrorLog = concatStackTraceElement(throwable.getStackTrace());
            }
            throwable.printStackTrace();
         }

         // add last ErrorReporter[s] to bug report, if there are any
         i = sErrorReportIdx % 40;
         for (int ii = 0; ii < 40; ii++) {
            if (--i < 0) {
               i += 40;
            }
            if (mErrorLogs[i] != null) {
               if (mErrorLogs[i].contains("http")) {
                  mErrorLogs[i] = mErrorLogs[i].replaceAll("http(s)?:\\/\\/", "[tp$1]").replace(".", "[dot]").replace("@", "[at]");
               }
               // Zero-padding keeps the keys "00" to "39" in numeric order when sorted as text.
               String num = String.valueOf(ii);
               if (num.length() == 1) {
                  num = "0" + num;
               }
               FirebaseCrashlytics.getInstance().setCustomKey(num, mErrorLogs[i]);
            }
         }

         try {
            isVolkersDevice = new File(Settings.mSdPath, "isJorinsDevice.flag").exists() && Constants.IS_VOLKERS_MODEL;
         } catch (Exception ex) {
            handleException(ex);
         }


         if (isVolkersDevice && context != null && handler != null) {
            try {
               final CharSequence msg;
               StringBuilder sb = new StringBuilder("<big>Jorin's caught Exception</big><br><br>");
               if (throwable != null) {
                  sb.append(throwable.getMessage());
                  sb.append("<br><br><small>");
                  // An empty stack trace throws here, and the catch below then drops both the
                  // alert and the file.
                  sb.append(throwable.getStackTrace()[0].toString().replace("com.SeldeVo.MemorionV2.", "").replace("(", "\n("));
                  sb.append("<br><br>");
               }
               i = sErrorReportIdx % 40;
               for (int ii = 0; ii < 10; ii++) {
                  if (--i < 0) {
                     i += 40;
                  }
                  if (mErrorLogs[i] != null) {
                     // Shows the 10 most recent entries, keeping only the text after the first
                     // '='. An entry without '=' is shown whole.
                     sb.append("• ").append(mErrorLogs[i].substring(mErrorLogs[i].indexOf('=') + 1)).append("<br>");
                  }
               }
               sb.append("</small>");
               msg = enrichHtmlText(context, sb.toString(), true);
               final Context ctx = context;
               // The alert is posted through the handler instead of being shown directly from this
               // method.
               handler.post(() -> {
                  Alerts.oneButton(ctx, msg);
               });
               FileIo.writeToFile(sb.toString().replace("<br>", "\n"), Settings.mSdPath, "Last Caught Exception.txt");
            } catch (Exception ee) {
               // Nothing to do about this
            }
         }

         // ----- Upload Exception Stack to Firebase:
         FirebaseCrashlytics.getInstance().setUserId(Settings.getUserIdEx((ContextWrapper) context));
         FirebaseCrashlytics.getInstance().setCustomKey("_userMode", Settings.isStarterMode ? "BM" : (Settings.isExpertMode ? "EM" : "AM"));   // beginner | advanced | expert
         FirebaseCrashlytics.getInstance().setCustomKey("_userId", Settings.getUserIdEx((ContextWrapper) context));
         if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            Log.e("Memorion", "I got an error", throwable);
         }

         // These are only updated when an exception is reported, so the 6-minute window counts
         // from the last reported occurrence, not from the last skipped one.
         sLastExceptionMessage = exMsg;
         sLastExceptionTime = System.currentTimeMillis();
      }

      // The report dialog is only requested when addMessage is set and the error is not the
      // disk-full case. The disk-full text still goes into sTransactionResult, so it later shows
      // in a plain one-button dialog.
      CardTopNode.sExceptionHappened = addMessage && isTextMsg;   // CardTopNode.sExceptionHappened = true triggers a Dialog to report the last messages.
      sExceptionCount++;
   }




    /**
     * Because all three result fields are cleared first, the delegate always takes the success
     * branch, so this overload only shows nameString as a short toast.
     */
    public static void handlePostExecuteMessages (Context context, String nameString) {
      // reset the results of the last transaction
      CardTopNode.sTransactionResult = "";
      CardTopNode.sTransactionCharSeqResult = "";
      CardTopNode.sExceptionHappened = false;
      handlePostExecuteMessages(context, nameString, 0, Gravity.BOTTOM);
   }

   public static void handlePostExecuteMessages (Context context, String nameString, int displayMode, int gravity) {
      // On success, displayMode 2 shows a dialog, and mode 0 with fewer than 25 characters shows a
      // short toast. Anything else shows a long toast, and an empty nameString shows nothing.
      if (CardTopNode.sTransactionResult.isEmpty() && CardTopNode.sTransactionCharSeqResult.toString().equals("") && CardTopNode.sExceptionHappened == false) {    // everything went well
         if (nameString.isEmpty() == false) {
            if (displayMode == 2) {
               Alerts.oneButton(context, nameString);
            }
            else if (nameString.length() < 25 && displayMode == 0) {
               Alerts.shortToast(context, nameString, gravity);
            } else {
               Alerts.longToast(context, nameString, gravity);
            }
         }
         return;
      } else {
         Alerts.cancelToast();
      }

      // Priority order: the exception report dialog, then the rich-text result, then the
      // plain-text result.
      if (CardTopNode.sExceptionHappened) {
         // onDismiss reads these statics through the shared mTools listener, so they must be set
         // before the dialog is shown.
         mComCode = 1;
         mComStage = 0;
         mContext = context;   // used by onDismiss
         Alerts.twoButtons(context, mTools,
         "Unexpected Program Status, help me eliminating this by sending an error report.\nPlease include the circumstances, thanks.\n\n",
         CardTopNode.sTransactionResult, R.string.email_me_button, R.string.cancel_button);
      } else if (CardTopNode.sTransactionCharSeqResult.toString().isEmpty() == false) {
         Alerts.showContextHelp(context, null, new SpannableStringBuilder(CardTopNode.sTransactionCharSeqResult), 186, false);
      } else {
         Alerts.oneButton(context, CardTopNode.sTransactionResult, R.string.ok_button);
      }
    }

   @Override
    public void onDismiss (DialogInterface dialog) {
      if ( mComCode == 1 ) {
         int buttonResult = Alerts.sButtonResult;
         // -3 opens a file chooser for an attachment, -1 composes the report email, and any other
         // result does nothing.
         if ( buttonResult == -3 ) {
            // let the user choose a file to attach
            mComStage = 1;
            Alerts.fileSelector((Activity) mContext, R.string.title_file_to_attach, Settings.mSdPath, "", 0, false, false, 1);
         } else if ( buttonResult == -1 ) {
            Activity activity = (Activity)mContext;
            ArrayList<Uri> refStringUris = null;
            // If the storage check fails, refStringUris stays null and the email is sent without
            // attachments.
            if (FileIo.getSdState(activity, false)) {
               // Create or overwrite error log file
               try {
                  File file = new File(mContext.getFilesDir(), "ErrorLog.txt");
                  FileOutputStream outputStream = new FileOutputStream(file);
                  // The log file is overwritten on every report, not appended to.
                  outputStream.write((getErrorLog() + _ItemListPage.sTopNode.mAttachToErrorLog).getBytes());
                  outputStream.flush();
                  outputStream.close();
                  refStringUris = new ArrayList<>();
                  refStringUris.add(FileProvider.getUriForFile(mContext, "com.SeldeVo.MemorionV2.provider",file));

                  if (!_ItemListPage.sCrashingFilePath.isEmpty()) {
                     // substring(1) drops the leading '|', and the limit -1 keeps trailing empty
                     // entries. For example, "|a|b|" gives ["a", "b", ""].
                     String[] filePaths = _ItemListPage.sCrashingFilePath.substring(1).split("\\|", -1);   // Remove first | and and avoid to delete the last elements if they are empty
                     for (int i = 0; i < filePaths.length; i++) {
                        String fp = filePaths[i];
                        file = new File(fp);
                        if (findInStrings(filePaths, fp) == i) {
                           try {
                              refStringUris.add(FileProvider.getUriForFile(mContext, "com.SeldeVo.MemorionV2.provider", file));
                           } catch (Exception ex) {
                              // One unreadable attachment aborts the whole email, not just that
                              // file.
                              Alerts.oneButton(mContext,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
                              handleException(ex);
                              return;
                           }

                        }
                     }
                  }
               } catch (Exception e) {
                  Alerts.oneButton(mContext,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
                  handleException(e);
                  return;
               }
            }
            Alerts.giveEmailFeedback(mContext,"feedback@mail.example","Bug Report",Alerts.genFeedbackText(mContext, 1), refStringUris);
         }
      }
    }

   public static void capturePhoto (Activity activity, CardNode selectedNode, String fileName) {
      //create an intent and set the action(ACTION_IMAGE_CAPTURE)
      Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      //ensure all the image files should be stored in one folder
      File filePath = new File(selectedNode.getDataFolderFull(), fileName);

      // Keeps the plain file Uri of the target, while the camera receives the content Uri. Being
      // static, it only remembers the latest capture.
      mImageUri = Uri.fromFile(filePath);

      Uri uri;

      // Wrap the File object into a content URI using the method getUriForFile().
      try {
         uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", filePath);
      } catch (Exception e) {
         Alerts.oneButton(activity,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
         handleException(e);
         return;
      }
      cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

      if (activity.getPackageManager().resolveActivity(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

         // The request codes 115, 116 and 117 identify these results when they come back.
         activity.startActivityForResult(cameraIntent, 115);  // self-defined value can be between 0 and 65535
      } else {
         Alerts.oneButton(activity,"Sorry.\n\nImage acquisition not available on your device");
      }
   }

   /**
    * srcPoly holds four x,y corners: top-left, top-right, bottom-right, bottom-left. The quad is
    * cropped to its bounding box and then stretched so the corners fill that box. On success the
    * returned bitmap has the cropped size, and srcBitmap has been recycled, so the caller must not
    * use it afterwards.
    */
   public static Bitmap expandPolygon (Bitmap srcBitmap, float[] srcPoly) {

      int srcWidth = srcBitmap.getWidth();
      int srcHeight = srcBitmap.getHeight();
      float srcLeft = Math.min(srcPoly[0], srcPoly[6]);
      float srcRight = Math.max(srcPoly[2], srcPoly[4]);
      float srcTop = Math.min(srcPoly[1], srcPoly[3]);
      float srcBottom = Math.max(srcPoly[5], srcPoly[7]);

      float srcCroppedWidth = srcRight - srcLeft;
      float srcCroppedHeight = srcBottom - srcTop;

      // Optionally crop & fit the image first
      float[] finalPoly = srcPoly.clone();
      for (int i = 0; i < srcPoly.length; i += 2) {   // we are aware that there are 4 points
         finalPoly[i] = srcPoly[i] - srcLeft;
         finalPoly[i+1] = srcPoly[i+1] - srcTop;
      }

      // The rounded bounding box must lie inside srcBitmap, or createBitmap throws.
      Bitmap croppedBitmap = Bitmap.createBitmap(srcBitmap, Math.round(srcLeft), Math.round(srcTop), Math.round(srcCroppedWidth), Math.round(srcCroppedHeight), null, false);
      int finalWidth = croppedBitmap.getWidth();
      int finalHeight = croppedBitmap.getHeight();

      float right = finalWidth;
      float bottom = finalHeight;
      float[] dstPoly = {
         0,0,
         right,0,
         right,bottom,
         0,bottom
      };

      Matrix newMatrix = new Matrix();
      // setPolyToPoly returns false when no mapping can be computed, for example for a degenerate
      // quad. In that case srcBitmap is returned unchanged.
      boolean s2d = newMatrix.setPolyToPoly(finalPoly, 0, dstPoly, 0, 4);
      float[] destPoly = {0,0};
      newMatrix.mapPoints(destPoly);
      int cropX = Math.round(destPoly[0]);
      int cropY = Math.round(destPoly[1]);
      destPoly = new float[] {right,0};
      newMatrix.mapPoints(destPoly);
      int cropHeight = Math.round(destPoly[1]);

      destPoly = new float[] {0,bottom};
      newMatrix.mapPoints(destPoly);
      // The transformed bitmap is shifted so its mapped bounds start at 0,0. The left and top
      // offsets therefore come from the most negative mapped coordinates of the crop's corners.
      // For example, if (0,0) maps to x -12 and (0,bottom) maps to x -20, cropLeft is 20.
      int cropLeft = Math.max(-cropX, -Math.round(destPoly[0]));
      int cropTop = Math.max(-cropHeight, -cropY);

      if (s2d) {
         Bitmap addedFrameBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, finalWidth, finalHeight, newMatrix, true);
         Bitmap returnBitmap = Bitmap.createBitmap(addedFrameBitmap, cropLeft, cropTop, finalWidth, finalHeight, null, true);
         // createBitmap may hand back its source, which must not be recycled then
         if (addedFrameBitmap != returnBitmap) {
            addedFrameBitmap.recycle();
         }
         if (srcBitmap != returnBitmap) {
            srcBitmap.recycle();
         }
         System.gc();
         return returnBitmap;
      }

      return srcBitmap;

   }


   //create a function to create a recording
   public static void recordAudio (Activity activity, CardNode selectedNode, String fileName) {
      //create an intent and set the action(Media_recorder)
      Intent recorderIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

      //ensure all the audio files should be stored in one folder

      File filePath = new File(selectedNode.getDataFolderFull(), fileName);
      Uri uri;

      try {
         uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", filePath);
      } catch (Exception e) {
         Alerts.oneButton(activity,"Restricted access to the folder you try to write to.\n\nReasons:\n- You have withdrawn write-access to flash memory for Memorion.\n- On some devices regular apps cannot write to external SD cards.");
         handleException(e);
         return;
      }        recorderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      recorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
      if (activity.getPackageManager().resolveActivity(recorderIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {

         activity.startActivityForResult(recorderIntent, 116);  // self-defined value can be between 0 and 65535
      } else {
         Alerts.oneButton(activity,"Sorry.\n\nRecording audio not available on your device");
      }

   }

   //create a function to create a video. Similar structure to the audio;
   public static void recordVideo (Activity activity, CardNode selectedNode, String fileName) {
      Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      File filePath = new File(selectedNode.getDataFolderFull(), fileName);
      Uri videoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", filePath);

      recordVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      recordVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
      activity.startActivityForResult(recordVideoIntent, 117);
   }


   //this function returns the recorded file path
   public static String getRealPathFromURI (Activity activity, Intent data, String dataFolder) {
      Uri contentUri = data.getData();
      String filePath;

      if (contentUri.toString().startsWith("content://")) {
         ContentResolver cr = activity.getContentResolver();
         if( data.getScheme().compareTo( "content" ) == 0 )
         {
            String filename = null;
            try {
               filename = FileIo.getContentName(cr, data.getData(), true);
               // A name starting with "SecurityException\t" is treated as refused access. A null
               // name still goes on, so the open error can be reported.
               if(filename == null || filename.startsWith("SecurityException\t") == false) {
                  InputStream input;
                  try {
                     input = cr.openInputStream(data.getData());
                  } catch (Exception e) {
                     input = null;
                     if (filename == null) {
                        handleException(activity, null, e, "filename: " + filename, false);
                     }
                  }
                  if (filename != null) {
                     // the display name is used as a plain file name inside the data folder
                     filename = new File(filename).getName();
                     if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
                        filename = null;
                     }
                  }
                  if (filename != null && input != null) {
                     // copy the shared content into the data folder
                     FileIo.copyStreamToFile (input, filename, dataFolder + '/' + filename);
                     return dataFolder + '/' + filename;
                  } else {
                     Alerts.oneButton(activity,"Error while sharing\n\nCould not resolve filename");
                  }
               } else {
                  Alerts.oneButton(activity, R.string.this_link_cannot_be_opened_text);
               }
            }
            catch(SecurityException sx) {
               handleException(activity, null, sx);
               Alerts.oneButton(activity,"Error while sharing\n\nMemorion does not have the permission to open this.\n\n" + sx.getMessage());
            }
         }
         // Every content URI ends here with "" unless the copy above succeeded.
         return "";
      }

      // Non-content URIs are resolved through the MediaStore DATA column. If that column is
      // missing, column 0 is read instead.
      Cursor cursor = activity.managedQuery(contentUri, new String[] {MediaStore.Video.Media.DATA}, null, null, null);
      int column_index;
      try {
         column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
      }
      catch (IllegalArgumentException x) {
         if (cursor.getColumnNames() != null) {
            logProg("columns: " + concatStrings(cursor.getColumnNames(),", "));
         }
         else {
            logProg("cursor.getColumnNames() = null");
         }
         Alerts.oneButton(activity,"Somethings is wrong with the audio data.\n\nIf it happens again, contact me via feedback@mail.example to solve the problem.");
         handleException(x);
         column_index = 0;
      }
      cursor.moveToFirst();
      filePath = cursor.getString(column_index);

      cursor.close();
      return filePath;
   }

    public static String extractSoundLink (String cellText, boolean splitByLines) {
       // Returns the whole cell only when it is split by lines and ends in an audio extension. The
       // check is case-sensitive.
       if (splitByLines && (cellText.endsWith(".mp3") || cellText.endsWith(".ogg") || cellText.endsWith(".wav") || cellText.endsWith(".3gpp"))) {
          return cellText;
       }
       return "";
    }

   public static String extractImage (String cellText) {
      Matcher matcher = Constants.IMAGE_PATTERN.matcher(cellText);
      return matcher.find() ? matcher.group(1) + '.' + matcher.group(2) : "";
   }

    public static String extractAudio (String cellText) {
       if (mAudioPattern == null) {
          // The pattern is compiled once and then reused. It is case-insensitive, unlike isAudio.
          // For example, "say hi.MP3 now" gives "hi.MP3".
          mAudioPattern = Pattern.compile("(?mi)(\\s|^|\\A)(\\S+)\\.(mp3|ogg|3gpp|wav)(\\s|$|\\Z)");
       }
       Matcher matcher = mAudioPattern.matcher(cellText);
       return matcher.find() ? matcher.group(2) + '.' + matcher.group(3) : "";
    }

   public static boolean isAudio (String actual) {
      return actual.endsWith(".mp3") || actual.endsWith(".ogg") || actual.endsWith(".wav") || actual.endsWith(".3gpp");
   }

   public static boolean isWebAudioLink (String link) {
      return (link.startsWith("http://") || link.startsWith("https://")) && isAudio(link);
   }


   public static String[] extractAudioLinks (String[] cellText, CardNode selectedNode, boolean enableSound, boolean preventAutoUnifyingMap) {
      // Always three entries. Without sound or without an audio map, all three stay empty.
      String[] ret = {"", "", ""};
      int[] occurrenceCounters = {0, 0, 0, 0, 0, 0, 0, 0};
      int[] audioLinkMap = selectedNode.getAudioMap();
      if (enableSound == false || audioLinkMap == null) {
         return ret;
      }
      boolean[] autoUnifiedInModel = new boolean[audioLinkMap.length];
      int[] autoUnifiedIndices = new int[audioLinkMap.length];
      for (int i = 0; i < audioLinkMap.length; i++) {
         autoUnifiedInModel[i] = false;
      }

      for (int i = 0; i < audioLinkMap.length; i++) {
         int x = audioLinkMap[i];
         // Map values 0 to 7 are cell columns, and 8 marks an unmapped position, which stands in
         // for its own index here.
         autoUnifiedIndices[i] = x == 8 ? i : x;
      }

      // for auto-unified cards take the audio link of an unmapped column from another column
      if (preventAutoUnifyingMap == false) {
         // For these wizard modes and mapping names, an unmapped position borrows another
         // position's column. Its link is then prefixed with "+/+".
         if (selectedNode.getWizMod() == 4) {
            if (selectedNode.getMappingName().equals("Language 1\u00bb2,3")) {
               if (audioLinkMap[1] == 8) {
                  audioLinkMap[1] = autoUnifiedIndices[2];
                  autoUnifiedInModel[1] = true;
               }
            } else if (selectedNode.getMappingName().equals("Language 2\u00bb1,3")) {
               if (audioLinkMap[0] == 8) {
                  audioLinkMap[0] = autoUnifiedIndices[2];
                  autoUnifiedInModel[0] = true;
               }
            } else if (selectedNode.getMappingName().equals("Language 3\u00bb1,2")) {
               if (audioLinkMap[2] == 8) {
                  audioLinkMap[2] = autoUnifiedIndices[1];
                  autoUnifiedInModel[2] = true;
               }
            }
         } else if (selectedNode.getWizMod() == 1) {
            if (selectedNode.getMappingName().equals("Extended 1,3\u00bb2")) {
               if (audioLinkMap[0] == 8) {
                  audioLinkMap[0] = autoUnifiedIndices[2];
                  autoUnifiedInModel[0] = true;
               }
            } else if (selectedNode.getMappingName().equals("Extended 2,3\u00bb1")) {
               if (audioLinkMap[1] == 8) {
                  audioLinkMap[1] = autoUnifiedIndices[2];
                  autoUnifiedInModel[1] = true;
               }
            } else if (selectedNode.getMappingName().equals("Extended 3,2\u00bb1")) {
               if (audioLinkMap[2] == 8) {
                  audioLinkMap[2] = autoUnifiedIndices[1];
                  autoUnifiedInModel[2] = true;
               }
            }
         }
      }

      int[] audioLinkMap2 = new int[8];
      for (int i = 0; i < 8; i++) {
         audioLinkMap2[i] = 0;
      }
      // Counts how many positions share each column. Values outside 0 to 7 are ignored.
      for (int i = 0; i < audioLinkMap.length; i++) {
         int x = audioLinkMap[i];
         if (x >= 0 && x < 8) {
            audioLinkMap2[x]++;
         }
      }

      for (int i = 0; i < audioLinkMap.length; i++) {
         int x = audioLinkMap[i];
         if (x >= 0 && x < 8) {
            String autoUnified = autoUnifiedInModel[i] ? "+/+" : "";
            String[] links =  new String[]{cellText[x]};
            // A column used more than once is split by lines, and the n-th user takes line n,
            // clamped to the last line. For example, with "a.mp3\nb.mp3" shared by three
            // positions, they get a.mp3, b.mp3 and b.mp3.
            if (audioLinkMap2[x] > 1) {
               links = links[0].split("\n", -1);
            }
            String link = links[Math.min(occurrenceCounters[x], links.length  - 1)];
            ++occurrenceCounters[x];
            String l = "";
            switch (x) {
               case 0:
                  l = selectedNode.getLanguage1();
                  break;
               case 1:
                  l = selectedNode.getLanguage2();
                  break;
               case 2:
                  l = selectedNode.getLanguage3();
                  break;
            }
            if (isWebAudioLink(link)) {
               String ext = link.substring(link.lastIndexOf("."));
               // Stands for the locally cached copy. The name is the hash of the lowercased link,
               // with the extension kept exactly as written in the link.
               String cachedLink = Settings.mSdPath + "/Cache/" + FileIo.getHashFromString(link.toLowerCase()) + ext;   // cached copy of the web audio file
               ret[i] = autoUnified + "file://" + cachedLink;
            } else if (isAudio(link)) {
               ret[i] = autoUnified + link;
            } else if (x < 3 && l.length() > 0) {
               // text to speech, depending on the TTS mode and the language of the cell
               if (Settings.sTtsMode == 0 ||
               (Settings.sTtsMode == 1 && (l.equals(Settings.sNativeLanguage) == false && l.isEmpty() == false)) ||
               (Settings.sTtsMode == 2 && Settings.sNonReadableSet.contains(l) == false)) {
                  ret[i] = autoUnified + link + "+//+" + l;
               }
            } else {
                // Text is kept only if something remains after removing media file names. For
                // example, "cat.png" alone leaves the entry empty.
                if (link.replaceAll("(?mi)(\\s|^|\\A)(\\S+)\\.(bmp|png|tif|jpg|jpeg|gif|webp|svg|mp3|ogg|3gpp|wav|mp4|webm)(?=\\s|$|\\Z)", "").trim().length() > 0) {   // non-audio remains
                  ret[i] = autoUnified + link;
                }
            }
         }
      }

      // hack replace %20 by space in audio links
      for (int i = 0; i < 3; i++) {
         ret[i] = ret[i].replace("%20", " ");
      }

      // Audio Links defined inline, must override the distributed audio links
      for (int i = 0; i < 3; i++) {
         // Indexed by position, not by map column, so cellText needs at least three entries. The
         // inline link replaces the whole entry, including any "+/+" prefix.
         String extractedFromString = Tools.extractAudio(cellText[i]);
         if (extractedFromString.isEmpty() == false) {
            ret[i] = extractedFromString;
         }
      }

      return ret;
   }

}
