/*
 * Turns a text of saved workout results, one per line, into FitWorkout objects and ranks the
 * workout titles by the sets or time summed over all runs with the same title.
 */
package com.SeldeVo.MemorionV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class FitList {
  public static String error = "";
    public String title;
    public ArrayList<FitWorkout> workouts;

  public FitList(String fileContent) {
    workouts = new ArrayList<FitWorkout>();
    error = "";
    // An exception stops reading further lines, but workouts already added are kept.
    try {
      for (String line : fileContent.split("\n")) {
        // Lines of five characters or fewer, such as blank lines, are skipped.
        if (line.length() > 5) {
          workouts.add(new FitWorkout(line));
        }
      }
    } catch (Exception e) {
    }
  }

  public String[] getWorkoutNames(boolean pUseSets, boolean pRev) {
    String[] results;
    HashMap<String, Integer> map = new HashMap<String,Integer>();
    for (FitWorkout fw : workouts) {
      // The priority is either the set count or the total seconds, for example 2 min 30 s gives
      // 150, and runs with the same title add up.
      int prio = pUseSets ? fw.sets : (fw.totalMin*60+fw.totalSec);
      if (map.get(fw.title) != null) {
        map.put(fw.title, map.get(fw.title) + prio);
      } else {
        map.put(fw.title, prio);
      }
    }
    ArrayList<String> liWO = new ArrayList<String>();
    ArrayList<Integer> liPrio = new ArrayList<Integer>();
    // insertion sort by ascending priority
    for (Map.Entry<String, Integer> entry : map.entrySet()) {
      if (liWO.size() > 0) {
        for (int i = liWO.size() - 1; i >= 0; --i) {
          // Walks backward from the highest priority; on ties the new entry moves further back, so
          // it lands before the equal ones.
          if (entry.getValue() > liPrio.get(i)) {
            liWO.add(i + 1, entry.getKey());
            liPrio.add(i + 1, entry.getValue());
            break;
          } else if (i == 0) {
            liWO.add(0, entry.getKey());
            liPrio.add(0, entry.getValue());
          }
        }
      } else {
        liWO.add(entry.getKey());
        liPrio.add(entry.getValue());
      }
    }
    results = new String[liWO.size()];
    for (int i = 0; i < results.length; ++i) {
      int sel = i;
      // With pRev the array is filled from the end, giving descending order.
      if (pRev) sel = results.length - 1 - i;
      results[sel] = liWO.get(i);
    }
    return results;
  }
}
