/*
 * Parses one semicolon-separated exercise line of a workout into title, alternative names, pause,
 * duration, an optional level and a signals string. Pause and duration go through the owning
 * FitWorkout's parseDuration, so bare numbers are scaled by that workout's base unit. Failures are
 * written to the shared static error text instead of being thrown.
 */
package com.SeldeVo.MemorionV2;

class FitExercise {
  public String title;
  public String[] names;
  public static String[] DEFAULTS = "Exercise;0.2;1;0;12".split(";");
  public float pause = 0.2f;
  public float duration = 1.0f;
  public float level = 0f;
  public String signals = "";

  public static String error = "";                                              
                                                                                
  public FitExercise(FitWorkout pWorkout, String pFileLine) {                        
    /*exercise;pause;duration(;level);signals*/                             
    String[] items;                                                             
    // The error text is reset on each construction, so it only reflects the latest line parsed.
    error = "";                                                                 
    try {                                                                       
      items = pFileLine.split(";");//"itemname;pause;duration(;level);signals"
      // Alternative names are split on '|', so "Squat|Knee bend" yields two names.
      title = items[0]; names = title.split("\\|");
      pause = pWorkout.parseDuration(items[1]);                                     
      duration = pWorkout.parseDuration(items[2]);                                  
      // Four fields mean the fourth is signals; five or more mean level and then signals, and an
      // unparsable level falls back to the workout's level.
      if (items.length > 3) {                                                   
        if (items.length > 4) {                                                 
          try {level = Float.parseFloat(items[3]);} catch (NumberFormatException e) {level=pWorkout.level;}
          signals = items[4];                                                   
        } else {                                                                
          signals = items[3];                                                   
        }                                                                       
      }                                                                         
    } catch (Exception e) {error = "\nFitExercise invalid: "+pFileLine;}        
  }                                                                             
}
