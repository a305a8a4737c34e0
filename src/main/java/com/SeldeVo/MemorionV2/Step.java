package com.SeldeVo.MemorionV2;

class Step { 
  public String title;        // title of this section
  public float relPause = 0.2F; // pause before this step in units of base duration
  public float relDur = 1F;   // duration of this step in units of base duration
  public String signals = "";  // signals, e.g. "s": announce switch at half time, "1": announce 10 seconds left, "2": announce 20 seconds left
  
  /**
   * Format is "title;pause;duration[;signals]". Fewer than three fields or a non-number throws,
   * which aborts loading of the circuit. Signals are matched with contains.
   */
  public Step( String stepString ) {
    String[] fields = stepString.split( ";" );
    title = fields[0];
    relPause = new Float( fields[1].trim() );
    relDur = new Float( fields[2].trim() );
    if (fields.length>3) 
        signals = fields[3];
    
  } // constructor
  
  
} // class Step
