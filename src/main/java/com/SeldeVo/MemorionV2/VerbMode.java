/*
 * Holds one named group of tenses for a verb and passes each request on to its tenses in list
 * order: checkbox labels, formatted markup, index resets and card filling.
 */
package com.SeldeVo.MemorionV2;

import java.util.ArrayList;

public class VerbMode
{
	Verb verb ;
	ArrayList<VerbTense> tenses ;
	String name = "" ;
	int mIdx = 0 ;

	public VerbMode ( Verb verb, String aName )
	{
		this.verb = verb ;
		name = aName ;
		tenses = new ArrayList <VerbTense>() ;
	}
	
	public void addCheckboxTexts ( ArrayList<CharSequence> result )
	{
		result.add( name ) ;
		for ( VerbTense tense: tenses )
			tense.addCheckboxTexts( result ) ;
	}
	
	public void getFormattedText ( StringBuilder result )
	{
		result.append( "\n\n<big><b>" ) ;
		result.append( name ) ;
		result.append( "</b></big>" ) ;
		for ( VerbTense tense: tenses )
		{
			tense.getFormattedText( result, "\n", true, false ) ;
			result.append( "\n" ) ;
		}
	}
	
	public void resetIdx()
	{
		mIdx = 0 ;
		for ( VerbTense tense: tenses )
			tense.resetIdx() ;
	}
			
	/**
	 * The current tense fills the fields; only when it reports done does mIdx move on, and after
	 * the last tense it wraps to 0 and returns true.
	 */
	public boolean addNextCard ( String[] fields )
	{
		boolean result = false ;
		if ( tenses.get( mIdx ).addNextCard( fields ) )
 			if ( ++mIdx >= tenses.size() )
 			{
 				mIdx = 0 ;
 				result = true ;
 			}
		return result ;
	}
}
