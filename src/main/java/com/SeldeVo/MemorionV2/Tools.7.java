package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

/**
 * All state here is static, so each call to initStrings or getTransitions overwrites what earlier
 * callers read.
 */
public class Tools implements DialogInterface.OnDismissListener{

	public static String[] sFieldNames; // actual field names / columns
	public static String[] sFieldShows; // NAMES of the fields / columns that are shown in the various ui elements
	public static String[] sExtraNames; // actual extra names,... similar, but this is actual sorting names as they go into the sort-query
	public static String[] sExtraShows; // similar, but when they are to be shown in the ui
	public static int[] sExtraTypes;  // extra types
	public static String[] sOrderNames, sOrderShows, sOrderExplanations; // sorting names (ASC, DESC, NONE) and when shown in the UI
	/**
	 * These are animation resource ids set by getTransitions; they stay 0 until it is first
	 * called.
	 */
	public static int sThisEnter= 0, sThisExit = 0, sNextEnter = 0, sNextExit = 0;

	
	/**
	 * Fills the field and extra tables for the given ExtraType. The same index in sExtraShows,
	 * sExtraNames and sExtraTypes describes one extra.
	 */
	public static void initStrings(Context c, int ExtraType, CardNode node){
		String[] tempNames = Constants.CARD_COLUMNS.clone();
		// first the fields
		switch(ExtraType){
		case 0:
		case 4:
			// only the fields, no extras
			if (node != null){
				// The count must not exceed the length of CARD_COLUMNS or of node.getFieldNames().
				int Entries = node.getFieldsToShow();
				sFieldNames = new  String[Entries];
				sFieldShows = new  String[Entries];
				for(int i= 0; i < Entries; i++){
					sFieldNames[i] = tempNames[i];
					sFieldShows[i] = node.getFieldNames()[i];
			}}
			else{
				// Without a node, the first eight columns are shown under their raw names.
				// CARD_COLUMNS must have at least 8 entries.
				sFieldNames = new  String[8];
				sFieldShows = new  String[8];
				for(int i= 0; i < 8; i++){
					sFieldNames[i] = tempNames[i];
					sFieldShows[i] = tempNames[i];
				}
			}
			// Types 0 and 4 return here, so the extra and order arrays keep the values of the
			// previous call, or stay null if none was made.
			return;
			
		case 1:
		case 2:
		case 3:
		case 7:
		case 9:
			sFieldNames = new  String[8];
			sFieldShows = new  String[8];
			for(int i= 0; i < 8; i++){
				sFieldNames[i] = tempNames[i];
				sFieldShows[i] = "Field"+ (i+1);
			}
			// 29 fits types 1, 3, 7 and 9 exactly. Type 2 fills only 28 and leaves the last slot
			// unset.
			sExtraShows = new String[29];
			sExtraNames = new String[29];
			sExtraTypes = new int[29];
			break;
		case 5:
			// The node must not be null for type 5.
			int Entries = node.getFieldsToShow();
			sFieldNames = new  String[Entries];
			sFieldShows = new  String[Entries];
			for(int i= 0; i < Entries; i++){
				sFieldNames[i] = tempNames[i];
				sFieldShows[i] = node.getFieldNames()[i];
			}
			sExtraShows = new String[28];
			sExtraNames = new String[28];
			sExtraTypes = new int[28];
			break;
		default:
			sFieldNames = new  String[8];
			sFieldShows = new  String[8];
			for(int i= 0; i < 8; i++){
				sFieldNames[i] = tempNames[i];
				sFieldShows[i] = "Field"+ (i+1);
			}
			// 30 fits types 6 and 8 exactly. Other unlisted types fill 28.
			sExtraShows = new String[30];
			sExtraNames = new String[30];
			sExtraTypes = new int[30];
			break;
		}
	
		// Then everything else

		boolean hasRealNode = false; // whether the node and parent columns are offered

		// Node and Parent take slots 1 and 2 and shift every later extra by two.
		if(ExtraType == 3 || ExtraType == 6 || ExtraType == 7 || ExtraType == 8 || ExtraType == 9)
			hasRealNode = true;

		String normalExtra = "Select..."; // depending on search type, perhaps override name
		// This condition must stay identical to the family-id conditions below, or the three
		// arrays fall out of step.
		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9))
			normalExtra = c.getString(R.string.col_undefined);
		sExtraShows[0] = normalExtra;

		// Slots fill in this order: 0, node pair, 12 review columns, family id, 4 more, the two
		// type-1 extras, then 10 final ones. Example: type 6 uses 1+2+12+1+4+10 = 30, and type 1
		// uses 1+12+4+2+10 = 29.
		int extraDelta = 1;

		if(hasRealNode){
			extraDelta += 2;
			sExtraShows[1] = c.getString(R.string.col_node);
			sExtraShows[2] = c.getString(R.string.col_parent);
		}


		sExtraShows[extraDelta] = c.getString(R.string.col_day_created);
		sExtraShows[extraDelta+1] = c.getString(R.string.col_day_committed);
		sExtraShows[extraDelta+2] = c.getString(R.string.col_last_review);
		sExtraShows[extraDelta+3] = c.getString(R.string.col_next_review);
		sExtraShows[extraDelta+4] = c.getString(R.string.col_interval);
		sExtraShows[extraDelta+5] = c.getString(R.string.col_prev_int);
		sExtraShows[extraDelta+6] = c.getString(R.string.col_difficulty);
		sExtraShows[extraDelta+7] = c.getString(R.string.col_prev_diff);
		sExtraShows[extraDelta+8] = c.getString(R.string.col_recalls);
		sExtraShows[extraDelta+9] = c.getString(R.string.col_lapses);
		sExtraShows[extraDelta+10] = c.getString(R.string.col_is_in_review);
		sExtraShows[extraDelta+11] = c.getString(R.string.col_is_in_study);
		extraDelta+=12;

		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9) ){
			sExtraShows[extraDelta] = c.getString(R.string.col_family_id);
			extraDelta++;}
		sExtraShows[extraDelta] = c.getString(R.string.col_last_grade);
		extraDelta++;
		sExtraShows[extraDelta] = c.getString(R.string.col_game_score);
		sExtraShows[extraDelta+1] = c.getString(R.string.col_answer_mode);
		sExtraShows[extraDelta+2] = c.getString(R.string.col_learning_level);
		extraDelta+=3;

		if(ExtraType == 1){
			sExtraShows[extraDelta] = c.getString(R.string.col_is_suspended);	
			sExtraShows[extraDelta+1] = c.getString(R.string.col_is_in_cram);
			extraDelta+=2;
		}

		sExtraShows[extraDelta] = c.getString(R.string.col_card_stage);
		sExtraShows[extraDelta+1] = c.getString(R.string.col_remembrance);
		sExtraShows[extraDelta+2] = c.getString(R.string.col_next_review);
		sExtraShows[extraDelta+3] = c.getString(R.string.col_tag);
		sExtraShows[extraDelta+4] = c.getString(R.string.col_word_type);
		sExtraShows[extraDelta+5] = c.getString(R.string.col_day_changed);
		sExtraShows[extraDelta+6] = c.getString(R.string.col_has_tags);
		sExtraShows[extraDelta+7] = c.getString(R.string.col_has_links);
		sExtraShows[extraDelta+8] = c.getString(R.string.col_has_word_type);
		sExtraShows[extraDelta+9] = c.getString(R.string.col_is_bookmarked);

		 
		///////////++++++++++++++/////// extra name
		sExtraNames[0] = "Undefined";
		// Each of the three passes must advance the offset by the same amounts. The display pass
		// adds 1 then 3 where this one adds 4 at once.
		extraDelta = 1;
		if(hasRealNode){
			extraDelta+=2;
			sExtraNames[1] = "Node";
			sExtraNames[2] = "Parent";
		}
		// For type 1 the day is truncated in the query, e.g. 12.7 becomes round(12.2) = 12.
		sExtraNames[extraDelta ] =(ExtraType == 1)? "round(DayCreated-0.5)":"DayCreated";
		sExtraNames[extraDelta +1] = "DayCommmited";
		sExtraNames[extraDelta +2] = "DayLastReview";
		sExtraNames[extraDelta +3] = "DayNextReview";
		sExtraNames[extraDelta +4] = "CurrInt";
		sExtraNames[extraDelta +5] = "PrevInt";
		sExtraNames[extraDelta +6] = "CurrDiff";
		sExtraNames[extraDelta +7] = "PrevDiff";
		sExtraNames[extraDelta +8] = "Recalls";
		sExtraNames[extraDelta +9] = "Lapses";
		sExtraNames[extraDelta +10] = "DayNextReview";
		sExtraNames[extraDelta +11] = "InDrill";
		extraDelta+=12;

		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9) ){
			sExtraNames[extraDelta] ="PeerId";
			extraDelta++;
		}
		sExtraNames[extraDelta] ="LastGrade";
		sExtraNames[extraDelta+1] ="GameScore";
		sExtraNames[extraDelta+2] ="AnswerMode";
		sExtraNames[extraDelta+3] ="LearningLevel";
		extraDelta+=4;
		if(ExtraType == 1){
			sExtraNames[extraDelta] ="DayCommmited";
			sExtraNames[extraDelta+1] = "InDrill";
			extraDelta+=2;
		}
		sExtraNames[extraDelta] ="CurrInt";
		sExtraNames[extraDelta+1] ="CurrInt";
		sExtraNames[extraDelta+2] ="DayNextReview";
		sExtraNames[extraDelta+3] ="Tags";
		sExtraNames[extraDelta+4] = "Field5";
		sExtraNames[extraDelta+5] = "DayChanged";
		sExtraNames[extraDelta+6] ="Tags";
		sExtraNames[extraDelta+7] ="BondId";
		sExtraNames[extraDelta+8] = "Field5";
		sExtraNames[extraDelta+9] = "isBookMarked";
		
		/////////////////**************///////////// ExtraTypes
		sExtraTypes[0] = 0;

		extraDelta = 1;
		if(hasRealNode){
			sExtraTypes[1] = 0; // node
			sExtraTypes[2] = 0; // parent
			extraDelta+=2;
		}

		sExtraTypes[extraDelta] = 1; // day created
		sExtraTypes[extraDelta+1] = 1; // day committed
		sExtraTypes[extraDelta+2] = 1; // last review
		sExtraTypes[extraDelta+3] = 1; // due	
		sExtraTypes[extraDelta+4] = 8; // interval
		sExtraTypes[extraDelta+5] = 8; // prev int
		sExtraTypes[extraDelta+6] = 7; // difficulty
		sExtraTypes[extraDelta+7] = 7; // prev diff
		sExtraTypes[extraDelta+8] = 4; // recalls
		sExtraTypes[extraDelta+9] = 4; // lapses
		sExtraTypes[extraDelta+10] = 3; // is in review
		sExtraTypes[extraDelta+11] = 3; // is in study
		extraDelta+=12;

		if(!(ExtraType == 1 || ExtraType == 3 || ExtraType == 7 || ExtraType == 9) ){
			sExtraTypes[extraDelta] = 2; extraDelta++; // family id
		}
		sExtraTypes[extraDelta] = 6; //Last Grade
		sExtraTypes[extraDelta+1] = 2; //Game score
		sExtraTypes[extraDelta+2] = 10; // answer mode
		sExtraTypes[extraDelta+3] = 11; // learning level
		extraDelta+=4;
		if(ExtraType == 1){
			sExtraTypes[extraDelta] = 3; // is suspended
			sExtraTypes[extraDelta+1] = 3; // in drill
			extraDelta+=2;
		}
		sExtraTypes[extraDelta] = 12; // card stage
		sExtraTypes[extraDelta+1] = 13; // remembrance
		sExtraTypes[extraDelta +2] = 1; // due
		sExtraTypes[extraDelta +3] = 15; // tags
		sExtraTypes[extraDelta +4] = 14; // word types
		sExtraTypes[extraDelta +5] = 1; // day changed
		sExtraTypes[extraDelta +6] = 3; // has tags
		sExtraTypes[extraDelta +7] = 3; // has links
		sExtraTypes[extraDelta +8] = 3; // has word types
		sExtraTypes[extraDelta +9] = 3; // is bookMarked
	
		// These three arrays are parallel as well: index 0 ascending, 1 descending, 2 unsorted.
		sOrderNames = new String[3];
		sOrderNames[0] = "ASC";
		sOrderNames[1] = "DESC";
		sOrderNames[2] = "NONE";
		sOrderShows =new String[3];
		sOrderShows[0] = c.getString(R.string.sort_asc);
		sOrderShows[1] = c.getString(R.string.sort_desc);
		sOrderShows[2] = c.getString(R.string.sort_none);
		sOrderExplanations =new String[3];
		sOrderExplanations[0] = c.getString(R.string.sort_ascending);
		sOrderExplanations[1] = c.getString(R.string.sort_descending);
		sOrderExplanations[2] = c.getString(R.string.sort_unsorted);		

	}

	// animations are loaded once and then reused
	static Animation mRotateCWAnimation = null;
	static Animation mRotateCCWAnimation = null;
	/**
	 * fullCircle only matters on the first call for each direction. Later calls reuse the
	 * animation loaded then, whatever they pass.
	 */
	public static void rotateView (View v, boolean direction, boolean fullCircle){
		if (direction){
			if (mRotateCWAnimation == null)
				mRotateCWAnimation = AnimationUtils.loadAnimation(v.getContext(),
						fullCircle?R.anim.rotate_cw_full:R.anim.rotate_cw_half);
			v.startAnimation(mRotateCWAnimation);
		}
		else {
			if (mRotateCCWAnimation == null)
				mRotateCCWAnimation = AnimationUtils.loadAnimation(v.getContext(),
						fullCircle?R.anim.rotate_ccw_full:R.anim.rotate_ccw_half);
			v.startAnimation(mRotateCCWAnimation);
		}
	}
	public static void animateViewToFinalImage(final ImageButton v,int anim, int resource){

		// The new image is set before the animation starts, so the animation plays on the final
		// image.
		v.setImageResource(resource);
		final Animation animationx =
				AnimationUtils.loadAnimation(v.getContext(), anim);
		v.startAnimation(animationx);
	}
	
	public static void animateViewY(final View v, float fromY, 
			float toY, float pivotY,int time){
		Animation animationy =
				new ScaleAnimation(1.0f, 1.0f, fromY, toY, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,pivotY );
		animationy.setDuration(time);
		// Keeps the end scale after the animation finishes; without it the view snaps back to full
		// height.
		animationy.setFillAfter(true);
		v.startAnimation(animationy); 
	}

	public static int onTouch(Context c, View b , MotionEvent event){
		return onTouch(c,b,event,true);
	}
	public static void getTransitions(int type){
		// unknown types leave sThisEnter and sNextExit as they were
		sThisExit = R.anim.fade_exit;
		sNextEnter = R.anim.fade_enter;
		switch(type){
		// For types 1 to 34, types 2k-1 and 2k share the enter animation list_(5k+5), e.g. 13 and
		// 14 both use list_40. Odd types use the matching belittle exit and even types use
		// fade_exit.
		case 0:
			sThisEnter = R.anim.enlarge_enter;
			sNextExit= R.anim.belittle_exit;
			break;
		case 1:
			sThisEnter = R.anim.enlarge_enter_list_10;
			sNextExit = R.anim.belittle_exit_list_10;
			break;
		case 2:
			sThisEnter = R.anim.enlarge_enter_list_10;
			sNextExit = R.anim.fade_exit;
			break;
		case 3:
			sThisEnter = R.anim.enlarge_enter_list_15;
			sNextExit = R.anim.belittle_exit_list_15;
			break;
		case 4:
			sThisEnter = R.anim.enlarge_enter_list_15;
			sNextExit = R.anim.fade_exit;		
			break;
		case 5:
			sThisEnter = R.anim.enlarge_enter_list_20;
			sNextExit = R.anim.belittle_exit_list_20;	
			break;
		case 6:
			sThisEnter = R.anim.enlarge_enter_list_20;
			sNextExit = R.anim.fade_exit;		
			break;
		case 7:
			sThisEnter = R.anim.enlarge_enter_list_25;
			sNextExit = R.anim.belittle_exit_list_25;	
			break;
		case 8:
			sThisEnter = R.anim.enlarge_enter_list_25;
			sNextExit = R.anim.fade_exit;	
			break;
		case 9:
			sThisEnter = R.anim.enlarge_enter_list_30;
			sNextExit = R.anim.belittle_exit_list_30;	
			break;
		case 10:
			sThisEnter = R.anim.enlarge_enter_list_30;
			sNextExit = R.anim.fade_exit;	
			break;
		case 11:
			sThisEnter = R.anim.enlarge_enter_list_35;
			sNextExit = R.anim.belittle_exit_list_35;	
			break;
		case 12:
			sThisEnter = R.anim.enlarge_enter_list_35;
			sNextExit = R.anim.fade_exit;	
			break;
		case 13:
			sThisEnter = R.anim.enlarge_enter_list_40;
			sNextExit = R.anim.belittle_exit_list_40;	
			break;
		case 14:
			sThisEnter = R.anim.enlarge_enter_list_40;
			sNextExit = R.anim.fade_exit;	
			break;
		case 15:
			sThisEnter = R.anim.enlarge_enter_list_45;
			sNextExit = R.anim.belittle_exit_list_45;	
			break;
		case 16:
			sThisEnter = R.anim.enlarge_enter_list_45;
			sNextExit = R.anim.fade_exit;	
			break;
		case 17:
			sThisEnter = R.anim.enlarge_enter_list_50;
			sNextExit = R.anim.belittle_exit_list_50;	
			break;
		case 18:
			sThisEnter = R.anim.enlarge_enter_list_50;
			sNextExit = R.anim.fade_exit;	
			break;
		case 19:
			sThisEnter = R.anim.enlarge_enter_list_55;
			sNextExit = R.anim.belittle_exit_list_55;	
			break;
		case 20:
			sThisEnter = R.anim.enlarge_enter_list_55;
			sNextExit = R.anim.fade_exit;	
			break;
		case 21:
			sThisEnter = R.anim.enlarge_enter_list_60;
			sNextExit = R.anim.belittle_exit_list_60;	
			break;
		case 22:
			sThisEnter = R.anim.enlarge_enter_list_60;
			sNextExit = R.anim.fade_exit;	
			break;
		case 23:
			sThisEnter = R.anim.enlarge_enter_list_65;
			sNextExit = R.anim.belittle_exit_list_65;	
			break;
		case 24:
			sThisEnter = R.anim.enlarge_enter_list_65;
			sNextExit = R.anim.fade_exit;	
			break;
		case 25:
			sThisEnter = R.anim.enlarge_enter_list_70;
			sNextExit = R.anim.belittle_exit_list_70;	
			break;
		case 26:
			sThisEnter = R.anim.enlarge_enter_list_70;
			sNextExit = R.anim.fade_exit;	
			break;
		case 27:
			sThisEnter = R.anim.enlarge_enter_list_75;
			sNextExit = R.anim.belittle_exit_list_75;	
			break;
		case 28:
			sThisEnter = R.anim.enlarge_enter_list_75;
			sNextExit = R.anim.fade_exit;	
			break;
		case 29:
			sThisEnter = R.anim.enlarge_enter_list_80;
			sNextExit = R.anim.belittle_exit_list_80;	
			break;
		case 30:
			sThisEnter = R.anim.enlarge_enter_list_80;
			sNextExit = R.anim.fade_exit;	
			break;
		case 31:
			sThisEnter = R.anim.enlarge_enter_list_85;
			sNextExit = R.anim.belittle_exit_list_85;	
			break;
		case 32:
			sThisEnter = R.anim.enlarge_enter_list_85;
			sNextExit = R.anim.fade_exit;	
			break;
		case 33:
			sThisEnter = R.anim.enlarge_enter_list_90;
			sNextExit = R.anim.belittle_exit_list_90;	
			break;
		case 34:
			sThisEnter = R.anim.enlarge_enter_list_90;
			sNextExit = R.anim.fade_exit;	
			break;			

		case 35:
			sThisEnter = R.anim.enlarge_enter_bottom_right;
			sNextExit = R.anim.belittle_exit_bottom_right;	
			break;
		case 38:
			sThisEnter = R.anim.enlarge_enter_bottom_left;
			sNextExit = R.anim.belittle_exit_bottom_left;	
			break;
		case 36:
			sThisEnter = R.anim.enlarge_enter_bottom_mid;
			sNextExit = R.anim.belittle_exit_bottom_mid;	
			break;
		case 46:
			sThisEnter = R.anim.enlarge_enter_top_mid;
			sNextExit = R.anim.belittle_exit_top_mid;	
			break;
		case 47:
			sThisEnter = R.anim.enlarge_enter_top_mid;
			sNextExit = R.anim.fade_exit;
			break;
		case 45:
			sThisEnter = R.anim.enlarge_enter_top_left;
			sNextExit = R.anim.belittle_exit_top_left;	
			break;
		case 40:
			sThisEnter = R.anim.enlarge_enter_right_mid_button;
			sNextExit = R.anim.belittle_exit_right_mid_button;	
			break;
		case 41:
			sThisEnter = R.anim.enlarge_enter_right_bottom_button;
			sNextExit = R.anim.belittle_exit_right_bottom_button;	
			break;
		case 39:
			sThisEnter = R.anim.enlarge_enter_right_top_button;
			sNextExit = R.anim.belittle_exit_right_top_button;	
			break;
		case 48:
			sThisEnter  = R.anim.shift_in_from_right;
			sThisExit  = R.anim.shift_out_to_left;
			sNextEnter	= R.anim.shift_in_from_left;
			sNextExit	= R.anim.shift_out_to_right;
			break;
		case 42:
			sThisEnter = R.anim.enlarge_enter_card_edit;
			sNextExit = R.anim.belittle_exit_card_edit;	
			break;
		
		case 43:
			sThisEnter = R.anim.shift_in_from_top;
			sNextExit = R.anim.shift_out_to_top;	
			break;
		case 44:
			sThisEnter = R.anim.fade_enter;
			sNextExit = R.anim.fade_exit;	
			break;
		default:
			break;
		}		
	}
	
	public static String getCombinations(String[] fieldNames, int[] fields, String delim) {
		final StringBuilder builder = new StringBuilder();
		// Each fields[i] must be a valid index into fieldNames.
		for (int i = 0; i < fields.length; i++) {
			builder.append(delim);
			builder.append(fieldNames[fields[i]]);
		}
		// Strips the leading delimiter, e.g. fieldNames {"A","B","C"}, fields {2,0}, ", " gives
		// "C, A". An empty fields array throws here unless delim is empty.
		return builder.substring(delim.length()).toString();
	}
	
	/**
	 * Builds an HTML table whose cells hold append followed by row and column, e.g. append "x",
	 * row 1, column 2 gives "x12".
	 */
	public static String generateTable(int verticalSize, int horizontalSize, String append){

		StringBuilder sb = new StringBuilder();
		sb.append("<head>\n"+
				"<style>\n" + 
				"body {background-color:black}"+
				"\nth {"+
				"color:white}"+
				"\ntd {color:white}\n"+
				"</style>\n"+ 
		"</head>\n\n<table align=\"center\">\n");
		// Placeholders stay unique only while both sizes are at most 10. Row 1 column 12 and row
		// 11 column 2 both give "x112".
		for (int i = 0 ; i < verticalSize;i++){
			sb.append("<tr>\n");
			for (int j = 0; j < horizontalSize;j++){
				// The first column is a right-aligned header and the rest are left-aligned data
				// cells.
				if (j == 0)
					sb.append(String.format("<th align=\"right\">%s%d%d</th>\n",append,i,j));
				else
					sb.append(String.format("<td align=\"left\">   %s%d%d</td>\n",append,i,j));
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		return sb.toString();
	}
}
