package com.SeldeVo.MemorionV2;

import java.util.ArrayList;

//Store a circuit with steps, sets and rest values

class Circuit {
public String title = null;
public int sets = 1;//int
public float durPerStep = 1;//float
public ArrayList<Step> steps = new ArrayList<Step>();
public float betweenSets = 1;
/**
 * Expects "<title>;<sets>;<duration>;<rest>". Fewer than three fields throws
 * ArrayIndexOutOfBoundsException, and a non-numeric field throws NumberFormatException.
 */
public Circuit(String aLine){//<title>;<sets>;<duration>;<rest> - set rest optional
    String[] textChunks=aLine.split(";");
    title = textChunks[0];
    sets = Integer.parseInt(textChunks[1].trim());
    // Float.parseFloat accepts a trailing f suffix, so "2.5" becomes "2.5f" and parses to 2.5.
    durPerStep = Float.parseFloat((textChunks[2].trim() + "f"));
    // Rest between sets is optional; without a fourth field it keeps its default of 1.
    if (textChunks.length > 3) {
        betweenSets = Float.parseFloat((textChunks[3].trim() + "f"));
    }

}

public void add(String line){
    steps.add(new Step(line));
}

}
