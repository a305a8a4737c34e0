/*
 * Abstract named element whose content is a list of string parts; equals compares only the joined
 * parts, ignoring the name.
 */
package com.SeldeVo.MemorionV2;

public abstract class TMElem {
	public String name;
	
	public TMElem(String name_) {
		name = name_;
	}
	
	public abstract String generateSaveString(boolean forFile);
	public abstract boolean analyseSavedString(String savedString);
	public abstract String[] getParts();
	public abstract void setParts(String[] parts);
	public abstract String getPartsInOne();
	public boolean equals(TMElem other) { return getPartsInOne().equals(other.getPartsInOne()); }
}
