/*
 * Shows three article buttons (masculine, feminine, neuter) under a flashcard question and works
 * out which article group the question uses. init must run first: it inflates the buttons that
 * colorGenderButtons and setGenderButtons use. getArticle then matches the question against a
 * semicolon-separated article pattern and stores the matched group index, per-group choices and
 * the question without articles. setGenderButtons reads that state to label, show or hide the
 * buttons and to link their focus order, and does nothing until getArticle has stored a
 * non-negative index.
 */
package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenderLayout extends LinearLayout {
	private final String TAG = "GenderLayout"; 

	/**
	 * Index 0 is masculine, 1 feminine and 2 neuter, which matches the order of mGenderIconIds and
	 * of the article groups.
	 */
	public Button [] mGenderButtons = new Button [3];
	
	private final int[] mGenderIconIds = {
	    	R.drawable.ic_button_masculine,
	    	R.drawable.ic_button_feminine,
	    	R.drawable.ic_button_neutral
	    };
	
	public _CardViewPage mCardViewPage = null;
	public String mQuestionWoArticle = "";
	/**
	 * Holds -1 when no group matched and -2 when more than one group matched.
	 */
	public int mCorrectArticle = -1;
	public boolean mGenderIsCorrect = false;
	private CardNode mNode;
	/**
	 * Holds one article per group, taken from the same comma position as the article matched in
	 * the question.
	 */
	public String[] mArticleChoices = null;

	public GenderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GenderLayout(Context context) {
		super(context);
	}

	public void onClick(View v) {
		v.getId();
	}

	public void init(Context context, _CardViewPage cardViewPage) {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		// Inflating with this as the root attaches the layout to this view, so the buttons are
		// searched inside it.
		View v = inflater.inflate(R.layout.play_type_it_group, this);
		
		mGenderButtons[0] = (Button) v.findViewById(R.id.m_button);
		mGenderButtons[1] = (Button) v.findViewById(R.id.f_button);
		mGenderButtons[2] = (Button) v.findViewById(R.id.n_button);		
		
		// Must follow the button lookups, since the loop dereferences every mGenderButtons entry.
		colorGenderButtons();
		
		mCardViewPage = cardViewPage;
		this.setBackgroundResource(R.drawable.none);			
	}
	
	public void colorGenderButtons() {
		if(Settings.sGenderCoding == false) {
			return;
		}
		String[] genderColors = Constants.CG_COLORS_NIGHT;			
		int[] genderColorsInt = new int[genderColors.length];

		ArrayList<Integer> HSVColorsList = MemoColorPicker.HSVColors(MemoColorPicker.CM_GENDER);
		for (int i = 0; i < mGenderButtons.length; i++) {

			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), mGenderIconIds[i]);
			// A six-digit hex string parses to 0..0xFFFFFF, and subtracting 0x1000000 sets the top
			// byte to 0xFF, so "FF0000" becomes 0xFFFF0000.
			genderColorsInt[i] = Integer.parseInt(genderColors[i], 16) - 0x1000000; // opaque alpha for RGB hex
			int colorIdx = Settings.getGenderColorIdx(i);
			// A negative index keeps the default colour; otherwise night mode shifts the index,
			// and it is clamped to the last picker colour.
			if(colorIdx >= 0) {
				int offset = 0;
				if(Settings.sSaveNightMode)
					offset = MemoColorPicker.HSV_COLORS_OFFSET;
				genderColorsInt[i] = HSVColorsList.get(Math.min(HSVColorsList.size()-1,colorIdx+offset)); 
			}
			Bitmap tintedBitmap = Tools.tintBitmap(bitmap, genderColorsInt[i]);
			mGenderButtons[i].setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), tintedBitmap), null, null);
		}		
	}

	public int getArticle(String question, String language, CardNode node, String articlePatternStr) {
		int correctArticle = -1;
		mNode = node;
		
		// Gender markers are swapped for other brackets so the brace stripping below keeps them;
		// they are restored afterwards.
		question = (question
				.replace("{m}", "\u00a0├m┤")
				.replace("{f}", "├f┤")
				.replace("{n}", "├n┤")						
				.replace('\u00a0', ' ')
				.replace("<br>", "\n"));
		StringBuilder questionSB = new StringBuilder(question);
		Tools.removeWithin(questionSB, "{}");
		Tools.removeWithin(questionSB, "<>");
		Tools.removeWithin(questionSB, "[]");
		question = questionSB.toString().trim().replace("├m┤", "{m}").replace("├f┤", "{f}").replace("├n┤", "{n}").replace("  ", " ");
		
		String[] answers;		

		mArticleChoices = null;
		if(articlePatternStr != null) {
			// A limit of -1 keeps trailing empty groups, so group indexes stay aligned with button
			// indexes.
			answers = articlePatternStr.split(";",-1);
			for(int i=0; i < answers.length; i++) {
				
				// Commas and semicolons become alternatives and each '.' becomes a start anchor,
				// so the group ".der,.ein" yields "(^der|^ein)".
				Pattern p = Pattern.compile("(" + answers[i].replace(';', '|').replace(',', '|').replace(".", "^").replace("{", " ?\\{").replace("}", "\\}") + ")");
				// An empty alternative would match the empty string at the very start of the
				// question.
				p = Pattern.compile(p.toString().replace("|||", "|").replace("||", "|")); //makes sure there is no empty entry, which would cause problems
				Matcher m = p.matcher(question);
				
				if(m.find()) {
					if(correctArticle == -1) {
						correctArticle = i;
						// If the group is "der,ein" and "ein" matched, articleIdx is 1, and entry
						// 1 of every group forms the choices.
						int articleIdx = Tools.findInStrings(answers[i].replace(".","").replace(" ","").split(","), m.group().trim()); 
						// A group with fewer entries than articleIdx throws here, and the choice
						// list is dropped.
						try{
							mArticleChoices = new String[answers.length];
							for(int j=0;j<answers.length; j++) {
								String inStr = answers[j].replace(".","").replace(" ","");
								String[] splitStr = inStr.split(",");
								String str = splitStr[articleIdx];
								if(str.isEmpty()) { // if at least 1 article is empty, do not show the choice list
									mArticleChoices = null;
									break;
								}
								mArticleChoices[j] = str;
							}								
						} catch (Exception e) {
							Tools.logProg("language: " + language + ", article: " + m.group());
							mArticleChoices = null;
						}
						
					} 
					else {
						mArticleChoices = null;
						correctArticle = -2; // configuration error: two articles identified. Article selection should then be cancelled  
					}
					// The matched article is replaced by a large circle, so later groups are
					// matched against the edited question.
					question = m.replaceAll(" <big><big><big><big><big><big>◌</big></big></big></big></big></big> ");
				}
			}
			// For these languages, "l'" and "les" are added as start-anchored alternatives, and an
			// empty group is filled with a dummy word so it adds no empty alternative.
			if(language.equals("French (Fr)") || language.equals("Italian (It)") || language.equals("Catalan (Ca)")) {
				// also strip elided and plural articles (l', les) from the question
				String extendedPatternStr = (articlePatternStr+";.l',.les " )
							.replace(";;", ";eqewqeqew;")
							.replace(",,,", ",")
							.replace(",,", ",");
				Pattern p = Pattern.compile("(" + extendedPatternStr.replace(';', '|').replace(',', '|').replace(".", "^").replace("{", " ?\\{").replace("}", "\\}") + ")");
				Matcher m = p.matcher(question);
				mQuestionWoArticle = m.replaceAll("");
											
			}
			else
				mQuestionWoArticle = question;  		
		}

		mCorrectArticle = correctArticle; 
		return correctArticle;
	}
	public void setGenderButtons(String articles){
		String[] mUsedArticles;		
		if(articles == null || mCorrectArticle < 0)
			return;
			
		// set text of mGenderButtons
		mUsedArticles = articles.split(";",-1);
		for(int j = 0; j < 3; j++) {
			// A missing or empty group hides that button.
			if(j < mUsedArticles.length && mUsedArticles[j].length() > 0) {
				mGenderButtons[j].setVisibility(View.VISIBLE);
				// Without choices, the whole group is shown: ".der, .ein" becomes "der, ein".
				if(mArticleChoices == null)
					mGenderButtons[j].setText(mUsedArticles[j].replace(".","").replace(" ","").replace(",", ", "));
				else
					mGenderButtons[j].setText(mArticleChoices[j]);
			}
			else
				mGenderButtons[j].setVisibility(View.GONE);  
		}
		// set mGenderButtons focus order			
		mGenderButtons[0].setNextFocusRightId(R.id.f_button);
		mGenderButtons[1].setNextFocusRightId(R.id.n_button);
		mGenderButtons[1].setNextFocusLeftId(R.id.m_button);
		mGenderButtons[2].setNextFocusLeftId(R.id.f_button);
		// A hidden masculine button makes left from feminine stay on feminine.
		if(mGenderButtons[0].getVisibility() == View.GONE) {
			mGenderButtons[1].setNextFocusLeftId(R.id.f_button);
		}
		// A hidden feminine button links masculine and neuter directly.
		if(mGenderButtons[1].getVisibility() == View.GONE) {
			mGenderButtons[0].setNextFocusRightId(R.id.n_button);
			mGenderButtons[2].setNextFocusLeftId(R.id.m_button);				
		}
		// A hidden neuter button makes right from feminine stay on feminine.
		if(mGenderButtons[2].getVisibility() == View.GONE) {
			mGenderButtons[1].setNextFocusRightId(R.id.f_button);
		}			
	}
	
	public void saveInstanceState(Bundle b) {
	}
	public void readInstanceState(Bundle b) {
	}	
	
}
