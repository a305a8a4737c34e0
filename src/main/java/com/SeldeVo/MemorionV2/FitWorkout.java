/*
 * Holds one workout: its settings, its exercises and the totals of a finished run, and converts
 * between text forms. The two-argument constructor parses a definition line and sets the base
 * duration unit that parseDuration applies to plain numbers, so it has to run before add builds
 * exercises. generateResultString writes a tab-separated result record, and parseResultString,
 * used by the one-argument constructor, reads records of versions 1 to 3 back, rebuilding
 * exercises from the '~'-joined last field.
 */
package com.SeldeVo.MemorionV2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

class FitWorkout {
  public static String[] DEFAULTS = "Workout;2;1m;0;0.5;1".split(";");
  public static String error = "";
  public String title;
  public double dateTime = 0;
  public int sets = 1;
  public float baseDurationUnit = 1.0f; //corresponds to simple number (w/o unit) in exercise duration strings
  public ArrayList<FitExercise> fitExercises = new ArrayList<FitExercise>();
  public float level = -1;
  public float warmUpDuration = 1.0f;
  public float breakDuration = 1.0f;
  public int totalMin = 0;
  public int totalSec = 0;
  public static final int WORKOUT_IDX = 0;
  public static final int EXERCISES_IDX = 1;
  public static final int OTHER_IDX = 2;
  public static final int COMMENT_IDX = 3;
  final int RESULT_VERSION = 3;

  public FitWorkout(String pResultListLine) {
    parseResultString(pResultListLine);
  }

  /*
   fileLine: workout title;sets;duration(;level(;warmUp;break))
   warmUp and break are optional
   duration: simple number according to baseUnit or string with unit ("m" or "s")
  */
  public FitWorkout(String fileLine, float warmUp) {
    String[] items;
    error = "";
    try {
      items = fileLine.split(";");//"workout title;sets;duration (;level(;warmUp;break))"
      title = items[0];
      warmUpDuration = warmUp;
      sets = Integer.parseInt(items[1].trim());
      items[2] = items[2].trim();
      if (items[2].endsWith("s")) {
        // Durations are kept in minutes: "10s" becomes 10/60 = 0.167, while "1m" and "1" both
        // become 1.
        baseDurationUnit = Float.parseFloat(items[2].substring(0, items[2].length() - 1) + "f") / 60.0f;
      } else if (items[2].endsWith("m")) {
        baseDurationUnit = Float.parseFloat(items[2].substring(0, items[2].length() - 1) + "f");
      } else {
        baseDurationUnit = Float.parseFloat(items[2].trim() + "f");
      }
      // Six or more fields carry level, warm-up and break; four or five fields carry a
      // whole-number level and an optional break, and any other parse failure ends up in error.
      if (items.length > 5) {
        try {level = Float.parseFloat(items[3].trim());} catch (NumberFormatException e) {level = -1;}
        warmUpDuration = parseDuration(items[4]);
        breakDuration = parseDuration(items[5]);
      } else if (items.length > 3) {
        level = new Integer(items[3].trim());
        if (items.length > 4) {
          breakDuration = parseDuration(items[4]);
        }
      }
    } catch (Exception e) {error = "\nFitWorkout invalid: "+fileLine;}
  }

  public void add(String pExeString) {
    fitExercises.add(new FitExercise(this, pExeString));
  }

  public String generateResultString(String pComment) {
    String s = "";
    // The date-time field is the sum of getTodayAsDay and getTime, which parseResultString reads
    // back as a double.
    s += title + "\t" + RESULT_VERSION + "\t" + (CardDatabase.getTodayAsDay()+CardDatabase.getTime());
    s += "\t" + level + "\t" + warmUpDuration;
    s += "\t" + sets + "\t" + baseDurationUnit;
    s += "\t" + breakDuration;
    s += "\t" + totalMin;
    s += "\t" + totalSec;
    // Newlines become '~' so the record stays on one line and the parser can split the last field
    // back into lines.
    pComment = pComment.replace("\n", "~");
    s += "\t" + pComment;
    return s;
  }

  public boolean parseResultString(String pInputString) {
    try {
      String[] sa;
      // title \t version \t dateTime (\t level) \t warmUp \t sets \t baseUnit \t break \t min \t sec \t exercises
      // the level field is missing in version 1
      sa = pInputString.split("\t", -1);
      title = sa[0];
      int rv = Integer.parseInt(sa[1]);
      dateTime = Double.parseDouble(sa[2]);
      int i = 0;
      // Version 1 has no level field, so every later field sits one index lower; for example
      // warm-up is at sa[3] instead of sa[4].
      if (rv == 1) {//then data are missing
        i = 2;
      } else if (rv == 2 || rv == 3) {
        level = Float.parseFloat(sa[3]);
        i = 3;
      } else {
        // For an unknown version only the title and dateTime are set, and true is still returned.
        return true;
      }
      warmUpDuration = Float.parseFloat(sa[i+1]);
      sets = Integer.parseInt(sa[i+2]);
      baseDurationUnit = Float.parseFloat(sa[i+3]);
      breakDuration = Float.parseFloat(sa[i+4]);
      totalMin = Integer.parseInt(sa[i+5]);
      totalSec = Integer.parseInt(sa[i+6]);
      for (String line : sa[i+7].split("~")) {
        if (!line.startsWith("#")) {//not a training note
          // Records before version 3 used four-field exercise lines; inserting an empty level
          // turns "a;b;c;s" into "a;b;c;;s", so FitExercise reads s as signals and falls back to
          // the workout's level.
          if (rv < 3) {
            String[] sa2 = line.split(";", -1);//n;n;n;s --> n;n;n;;s
            if (sa2.length == 4) {
              sa2 = Tools.insert(sa2, "", sa2.length - 1);
              line = Tools.concatStrings(sa2, ";");
            }
          }
          add(line);
        }
      }
    } catch (NumberFormatException e) {
      Tools.logProg(pInputString);
      try {Tools.logProg("f1: "+URLEncoder.encode(pInputString, "UTF-8"));} catch (UnsupportedEncodingException e1) {Tools.handleException(e1);}
      return false;
    } catch (ArrayIndexOutOfBoundsException e) {
      Tools.logProg(pInputString);
      try {Tools.logProg("f1: "+URLEncoder.encode(pInputString, "UTF-8"));} catch (UnsupportedEncodingException e1) {Tools.handleException(e1);}
    } catch (Exception e) {
      Tools.logProg(pInputString);
      try {Tools.logProg("f1: "+URLEncoder.encode(pInputString, "UTF-8"));} catch (UnsupportedEncodingException e1) {Tools.handleException(e1);}
      Tools.handleException(e);
      return false;
    }
    return true;
  }

  /**
   * Converts to minutes: "30s" gives 0.5, "2m" gives 2, and a plain "3" with a base unit of 0.5
   * gives 1.5.
   */
  public float parseDuration(String pDurStr) {
    float dur;
    if (pDurStr.endsWith("m")) {
      dur = new Float(pDurStr.substring(0, pDurStr.length()-1).trim() + "f");
    } else if (pDurStr.endsWith("s")) {
      dur = new Float(pDurStr.substring(0, pDurStr.length()-1).trim() + "f") / 60.0f;
    } else {
      dur = new Float(pDurStr.trim() + "f") * baseDurationUnit;
    }
    return dur;
  }

  public int predictTotalDuration() {
    // The estimate in minutes counts warm-up and break once and pauses and durations once per set;
    // for example, warm-up 1, break 1, 2 sets and two exercises of 1 + 0.2 give 2 + 4.8 = 6.8,
    // which rounds to 7.
    float totalDuration = warmUpDuration+breakDuration;
    for (FitExercise fe : fitExercises) {
      totalDuration += sets * (fe.duration+fe.pause);
    }
    return Math.round(totalDuration);
  }
}
