package com.SeldeVo.MemorionV2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import com.paragon.open.dictionary.api.Dictionary;
import com.paragon.open.dictionary.api.Direction;
import com.paragon.open.dictionary.api.Language;
import com.paragon.open.dictionary.api.OpenDictionaryAPI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class Alerts implements 
	DialogInterface.OnDismissListener,
	android.view.View.OnClickListener,
	android.view.View.OnTouchListener,
	android.widget.CompoundButton.OnCheckedChangeListener,
	DialogInterface.OnCancelListener,
	AbsListView.OnScrollListener,
	View.OnLongClickListener {

	private class SearchHit implements Comparable<SearchHit> {
		public int score;
		public int id;

		public SearchHit(int score, int id) {
			this.score = score;
			this.id = id;
			}

		@Override
		public int compareTo(SearchHit another) {
			// Higher scores sort first, so Arrays.sort yields best hits at the front.
			if (score < another.score) {
				return 1;
				}
			else
			if (score > another.score){
				return -1;
				}
			else
				return 0;
			}
		}

		public static Alerts mAlerts = new Alerts();
		public static Context sContext;


	public static int[] findHelpWithErrors(Context context, int[] selectedIds){
		int selectedLen=selectedIds.length;
		for (int i=0; i<selectedIds.length;i++){
				if (selectedIds[i]!=0){
				CharSequence helpText= context.getText(selectedIds[i]);
				if (helpText==null){
					// Dropped entries are zeroed in the caller's array as well, not only left out
					// of the result.
					selectedIds[i]=0;
					selectedLen--;
					continue;
					}
				// An id is dropped when this returns null, unless sConfigText then holds a "[[R."
				// with no closing "]]" or a name that resolves to no drawable; such ids are kept.
				if (prepareHelpTextwithLink(context, new SpannableStringBuilder(helpText), false, true, false)==null){
					int pos=sConfigText.indexOf("[[R.");
					if (pos>=0){
						int pos2=sConfigText.indexOf("]]",pos);
						if (pos2<0){
							continue;
							}
						// pos+4 skips "[[R.", so "[[R.icon]]" looks up the drawable "icon".
						if (0==context.getResources().getIdentifier(sConfigText.substring(pos+4, pos2), "drawable", context.getPackageName())){
							continue;
							}
						}
					selectedIds[i]=0;
					selectedLen--;
					continue;
					}
				}
			else{
				// empty entries are dropped from the result as well
				selectedLen--;
				}
			}
		// Every non-zero entry left is copied in order, so the result is sized by selectedLen.
		int[] newSelectedIds = new int[selectedLen];
		int p=0;
		for (int i=0; i<selectedIds.length;i++){
			if (selectedIds[i]!=0){
				newSelectedIds[p]=selectedIds[i];
				p++;
				}
			}
		return newSelectedIds;
		}
	
	public static int[] searchHelpTexts(Context context, int[] helpIds, String searchText){
		SearchHit[] searchHits = new SearchHit[helpIds.length];
		int n=helpIds.length;
		// Only one pass of double-space replacement is made. "a   b" becomes "a  b" and splits
		// into "a", "" and "b", so empty search strings can occur and are counted as found.
		String trimmedText=searchText.trim().replace("\n", " ").replace("  "," ");
		if (trimmedText.equals("")){
			return new int[0];
			}
		String[] searchStrs=trimmedText.toLowerCase(Locale.getDefault()).split(" ");
		if (searchStrs.length>1){
			searchStrs=Tools.appendStrings(searchText,searchStrs);
			}
		int allSearchStrs= searchStrs.length;
		boolean[] oneStringFoundInText=new boolean[allSearchStrs];
		int maxPos=0;
		String langShort= Tools.getLangShortForTranslation((ContextWrapper) context);
		for (int i=0; i<helpIds.length; i++){
			// Every slot gets a SearchHit, even for id 0, so the later loops never meet null. Zero
			// ids keep score 0 and are filtered out.
			searchHits[i]=mAlerts.new SearchHit(0, helpIds[i]);
			if (helpIds[i]==0){
				n--;
				continue;
				}
			String helpText= context.getString(helpIds[i]);
			int plusspos=helpText.indexOf("++");
			if (Settings.sHelpLanguageMode >=1){
				String translatedText= getTranslatedText(context, helpText, langShort).toString();
				int transPlusPos=translatedText.indexOf("++");
				int asterisk=translatedText.indexOf("**");
				if (transPlusPos>=0){
					// put the translated head in front of the original head and append the translated rest
					StringBuilder sb=new StringBuilder(helpText);
					// Result: original head, a space, translated head, then "++" and the original
					// rest, followed by the translated text after "**".
					sb.insert(plusspos, translatedText.substring(0, transPlusPos));
					sb.append(translatedText.substring(asterisk+2));
					sb.insert(plusspos, " ");
					// Moves plusspos past the inserted head and space so it still points at "++".
					// For example, 10 with a translated head of 6 becomes 17.
					plusspos+=transPlusPos+1;
					helpText=sb.toString();
					}
				}
			helpText=helpText.toLowerCase(Locale.getDefault());
			for(int j=0; j<oneStringFoundInText.length; j++){
				int points=(i==0)?5:1;
				oneStringFoundInText[j]=false;
				if (searchStrs[j].equals("")){
					oneStringFoundInText[j]=true;
					continue;
					}
				int pos=-1;
				while ( 0 <= (pos=helpText.indexOf(searchStrs[j], pos+1))){
					char before=(pos==0?' ':helpText.charAt(pos-1));
					if (before==' ' || before=='\n' || before=='(' || before=='-' || before=='*'){
						// A match counts only at a word start (text start, space, newline, '(',
						// '-' or '*'). It scores 10 before the "++" marker and 1 after it, times 5
						// for the first id. For example, a head match in the first id adds 50.
						// With no "++", plusspos is -1, so every match gets the lower weight.
						searchHits[i].score+=((pos>=plusspos)?1:10)*points;
						oneStringFoundInText[j]=true;
						}
					}
				}
			// allSearchStrs is reused as an AND flag. If any search string is missing, the whole
			// entry scores 0. If several strings are all found, it gets a 100 bonus.
			allSearchStrs=1;
			for(int j=0; j< oneStringFoundInText.length; j++){
				allSearchStrs&=oneStringFoundInText[j]?1:0;
				}
			if (allSearchStrs!=0){
				if (oneStringFoundInText.length>1){
					searchHits[i].score+=100;
					}
				}
			else{
				searchHits[i].score=0;
				}
			// n ends as the count of entries with a positive score, which sizes someHits.
			if (searchHits[i].score==0){
				n--;
				}
			}
		SearchHit[] someHits= new SearchHit[n];
		maxPos=0;
		for (int i=0; i<helpIds.length; i++){
			if (searchHits[i].score>0){
				someHits[maxPos]=mAlerts.new SearchHit(searchHits[i].score, searchHits[i].id);
				maxPos++;
				}
			}
		Arrays.sort(someHits);
		int resultCount=n;
		// Only equal ids that sit next to each other after sorting are merged. The earlier one is
		// zeroed and the later one is kept.
		for (int i=1;i<n; i++){
			if (someHits[i-1].id==someHits[i].id){
				someHits[i-1].id=0;
				resultCount--;
				}
			}
		int[] searchedResultIds = new int[resultCount];
		maxPos=0;
		for (int i=0; i<n; i++){
			if (someHits[i].id!=0){
				searchedResultIds[maxPos]=someHits[i].id;
				maxPos++;
				}
			}
		return searchedResultIds; 
		}

	public static Dictionary[] sDictionaries;
	public static int[] sPackageIdxs;

	private static int mComCode;
	private static CardTopNode mTopNode;
	private static String mSearchNodePath;
	private static int mSearchDir;
	private static boolean mInCard;
	private static String[] mExternalSearchNames, mExternalSearchPackageNames;
	private static ArrayList<Drawable> mDictDrawables;
	private static DialogInterface.OnDismissListener mOnDismissListener = null;

	public static boolean prepareTextSearch(Activity activity,
			DialogInterface.OnDismissListener theOnDismissListener,
			String text,
			int dir,	//0 both, 1 forward, 2 backward
			CardTopNode topNode,
			String nodePath,
			String searchNodePath,
			int maxLength,
			boolean inCard,
			boolean activateDialog){
		sContext=activity;
		mOnDismissListener=theOnDismissListener;
		mSearchNodePath=searchNodePath;
		mTopNode=topNode;
		mInCard=inCard;
		mComCode=55;
		mSearchDir=dir;
		CardNode baseNode= topNode.getNode(nodePath.split("/", -1));
		String lang1=baseNode.getLanguage1();
		String lang2=baseNode.getLanguage2();
		// Same non-native language on both sides: search from the native language instead,
		// backward only. getOdaaDictionaries and appendNonOdaaDictionaries repeat this rule and
		// must stay in step.
		if (lang1.equals(lang2) && !lang1.equals(Settings.sNativeLanguage)){
			lang1= Settings.sNativeLanguage;
			dir=2;	// reverse dir
			}
		// Dictionary lists are rebuilt only when languages or direction differ from the last call.
		// lastSearchDir starts at -2, so the first call always rebuilds. On a cache hit,
		// activateDialog is not changed by getOdaaDictionaries.
		if (lang1.equals(lastSearchLang1) && lang2.equals(lastSearchLang2) && dir== lastSearchDir){
			}
		else{
			lastSearchLang1=lang1;
			lastSearchLang2=lang2;
			lastSearchDir=dir;
			StringBuilder names = new StringBuilder();
			StringBuilder packageNames=new StringBuilder();
			long startTime= SystemClock.elapsedRealtime();
			// Icons are collected in the same order as the names appended by both collectors, so
			// both lists must be filled through this one list.
			mDictDrawables = new ArrayList<Drawable>();
			activateDialog=getOdaaDictionaries(activity, topNode, nodePath, activateDialog, dir, names, packageNames);
			
			appendNonOdaaDictionaries(activity, topNode, nodePath, names, packageNames);
			
			// Every entry starts with "\n", so substring(1) drops the first one before splitting.
			// appendNonOdaaDictionaries always adds Wikipedia, so both builders are non-empty
			// after it.
			if (names.length()>1 && packageNames.length()>0){
				mExternalSearchNames=names.substring(1).toString().split("\n", -1);
				mExternalSearchPackageNames=packageNames.substring(1).toString().split("\n", -1);
				for (int i=0; i< mExternalSearchNames.length; i++){
					}
				}
			else{
				mExternalSearchNames= new String[0];
				mExternalSearchPackageNames=null;
				mDictDrawables = new ArrayList<Drawable>();
				}
			}
		
		if (activateDialog){
			int topButtonTextId=mSearchNodePath.equals(topNode.getName())?0:R.string.search_database_button;
			String footer="";
			if (mExternalSearchNames==null || mExternalSearchNames.equals("")){
				if (!Settings.sDictsOnlyInLanguageStacks){
					footer=HINT_OFFLINE_DIC;
					}
				}
			editInputDialog(activity, mAlerts,
					activity.getString(R.string.title_edit_search_text),
					"",
					text,
					footer,
					"",
					maxLength,	//max Len
					topButtonTextId,
					R.string.translate_online_button,
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
				, mExternalSearchNames
				, true
				, !text.equals("")
				, 0
				, R.string.hint_text_to_search
				, 0
				);
			}
		return activateDialog;
		}

	private static String HINT_OFFLINE_DIC="You can add offline dictionaries here.";
	
	static String lastSearchLang1="";
	static String lastSearchLang2="";
	static int lastSearchDir=-2;

	private static boolean getOdaaDictionaries(Activity activity, CardTopNode topNode,
			String nodePath, boolean activateDialog, int dir, StringBuilder names,
			StringBuilder packageNames) {
		if (_ItemListPage.sOpenDicApi==null){
			_ItemListPage.sOpenDicApi = new OpenDictionaryAPI(activity);
			}
		CardNode baseNode= topNode.getNode(nodePath.split("/", -1));
		String lang1=baseNode.getLanguage1();
		String lang2=baseNode.getLanguage2();
		if (lang1.equals(lang2) && !lang1.equals(Settings.sNativeLanguage)){
			lang1= Settings.sNativeLanguage;
			dir=2;	// reverse dir
			}
		
		HashSet<Dictionary> dicSet;
		Language dicLang1= _ItemListPage.sDicLanguage.get(lang1);
		Language dicLang2=_ItemListPage.sDicLanguage.get(lang2);
		boolean suppRes;
		suppRes= dicLang1!=null && dicLang2!=null;
			// check support of languages by OpenDictionary
		if (Settings.sDictsOnlyInLanguageStacks && !suppRes){
			sDictionaries=new Dictionary[0];
			return activateDialog;
			}
		// The database node and unsupported languages list every installed dictionary and always
		// open the dialog.
		if (nodePath.equals("Database") || !suppRes){
			dicSet=_ItemListPage.sOpenDicApi.getDictionaries();
			activateDialog=true;
			}
		else{
			switch (dir){
				case 0:
					dicSet=_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang1, dicLang2));
					// Direction 0 merges both directions into the set returned for the first one.
					dicSet.addAll(_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang2, dicLang1)));
					break;
				case 1:
					dicSet=_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang1, dicLang2));
					break;
				case 2:
					dicSet=_ItemListPage.sOpenDicApi.getDictionaries(new Direction(dicLang2, dicLang1));
					break;
				default:
					dicSet= new HashSet<Dictionary>(0);
					break;
				}
			}
		sDictionaries=new Dictionary[dicSet.size()];
		// Index of the last dictionary found for each direction (lang1 to lang2, then lang2 to
		// lang1), or -1 if there is none.
		sPackageIdxs = new int[]{-1,-1};
		int i=0;
		for (Dictionary dic : dicSet) {
			try{
				String author = dic.getAuthorName();
				String name = dic.getName();
				String prodName = dic.getProductName();
				String nameShort = dic.getNameShort();
				String LangPair = dic.getLanguagesPairName();
				String LangPairShort = dic.getLanguagesPairNameShort();
				String language = dic.getLanguageName();
				Log.v("Dictionaries", "author: " + author);
				Log.v("Dictionaries", "name: " + name);
				Log.v("Dictionaries", "prodName: " + prodName);
				Log.v("Dictionaries", "nameShort: " + nameShort);
				Log.v("Dictionaries", "LangPair: " + LangPair);
				Log.v("Dictionaries", "LangPairShort: " + LangPairShort);
				Log.v("Dictionaries", "language: " + language);
	
				if (dic.getDirection().from.equals(dicLang1)){
					if (dic.getDirection().to.equals(dicLang2)){
						sPackageIdxs[0]=i;
						}
					}
				if (dic.getDirection().from.equals(dicLang2)){
					if (dic.getDirection().to.equals(dicLang1)){
						sPackageIdxs[1]=i;
						}
					}

				sDictionaries[i]=dic;
				try{
					mDictDrawables.add(dic.getApplicationIcon());
				}catch (Exception e){
					mDictDrawables.add(activity.getResources().getDrawable(R.drawable.none));
					Tools.handleException(e, "dict: " + dic.getName(), false);
					}
				String pairName=dic.getLanguagesPairName()!=null? dic.getLanguagesPairName().replace("-", "»" ):dic.getDirection().from + " » "  + dic.getDirection().to;
				if (names!=null){
					names.append("\n"); names.append(pairName);
					packageNames.append("\n"); packageNames.append("ODAA: ");packageNames.append(dic.getName());
					}
				// i advances only on success. A dictionary that throws leaves a trailing null slot
				// in sDictionaries.
				i++;
				}catch(Exception e){
					Tools.logProg("dict: "+dic.getName());
					Tools.logProg("LPN: "+ dic.getLanguagesPairName());
					Tools.handleException(e);
					}
			}
		return activateDialog;
		}
	
	public static String sConfigText="";
	public static String[] mLangPairsGoogle=null;
	public static String[] mLangPairsLeo=null;
	public static String mLangNat="";
	public static String[] mLangPairsPons=null;
	public static String mAllPackageNames="";


	public static void appendNonOdaaDictionaries(Activity activity,
			CardTopNode topNode, String nodePath,
			StringBuilder names, StringBuilder packageNames) {
		StringBuilder packageNamesAll = new StringBuilder();
			// check support of non-ODAA languages
		PackageManager pm = activity.getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		CardNode baseNode= topNode.getNode(nodePath.split("/", -1));
		String lang1=baseNode.getLanguage1();
		String lang2=baseNode.getLanguage2();
		if (lang1.equals(lang2)  && !lang1.equals(Settings.sNativeLanguage)){
			lang1= Settings.sNativeLanguage;
			}
		lang1=Tools.getLangShortLower(lang1);
		lang2=Tools.getLangShortLower(lang2);
		boolean pairExists = !lang1.equals("") && !lang2.equals("");
		String nativeLang = Tools.getLangShortLower(Settings.sNativeLanguage);
		// Wikipedia uses the pair's non-native language: lang2 if it differs from native, else
		// lang1.
		if (pairExists){ // choose the non-native language to be used with wikipedia:
			if (!lang2.equals(nativeLang)){
				nativeLang=lang2;
			}else{
				if (!lang1.equals(nativeLang)){
					nativeLang=lang1;
					}
				}
			}
		int pos;
		// Keeps the part from the dash on, so "pt-br" becomes "-br".
		if ( (pos=nativeLang.indexOf("-"))>0){
			nativeLang=nativeLang.substring(pos);
			}

		if ( !Settings.sDictsOnlyInLanguageStacks || (pairExists) ) {
		    for (ApplicationInfo appInfo : apps) {
		        String packageName = appInfo.packageName;
				packageNamesAll.append("\n");packageNamesAll.append(packageName);
	
	        	if (packageName.startsWith("com.slovoed.") && !packageName.endsWith(".widget")){
			        Log.v("Dictionaries", "packageName: " + packageName);
			        boolean excluded=false;
			        for (String name : ("pons,deluxe,classic,compact").split(",")){
			        	if (packageName.contains(name)){
			        		excluded=true;
			        		break;
			        		}
			        	}
			        if (!excluded)
			            {
			    		// The display name comes from the last two package segments. For example,
			    		// "com.slovoed.foo_bar.en_de" gives "Foo Bar: En-De".
			    		String[] strs= packageName.split("\\.", -1);
			    		 String[] str=strs[strs.length-2].split("_",-1);
			    		 for (int j=0; j<str.length; j++){
			    			 names.append(j==0?"\n":" ");
			    			 names.append(str[j].substring(0,1).toUpperCase(Locale.getDefault()) + str[j].substring(1));
							}
						 str=strs[strs.length-1].split("_",-1);
						Drawable icon = Tools.loadIcon(activity, appInfo, pm);
						 mDictDrawables.add(icon);
						 for (int j=0; j<str.length; j++){
			    			 names.append(j==0?": ":"-");
			    			 names.append(str[j].substring(0,1).toUpperCase(Locale.getDefault()) 
			    					 + str[j].substring(1));
							}
			    		 packageNames.append("\n");packageNames.append(packageName);
			    	     Log.v("Dictionaries", "packageName: " + packageName);
			            }
	                }
		    	}
	
			try{
	    	    ApplicationInfo applinfo = pm.getApplicationInfo("cc.dict.dictcc", 0);
				Drawable icon = Tools.loadIcon(activity, applinfo, pm);
				 mDictDrawables.add(icon);
				 names.append("\n");
				 names.append("dict.cc");
				 packageNames.append("\n");packageNames.append(applinfo.name);
			}catch(PackageManager.NameNotFoundException e){
				}
			}
		// Filled only when the installed-app loop ran; otherwise it is empty.
		mAllPackageNames=packageNamesAll.toString();
	    try{
		    	ApplicationInfo applinfo = pm.getApplicationInfo("com.socialnmobile.colordict", 0);
				Drawable icon = Tools.loadIcon(activity, applinfo, pm);
				 mDictDrawables.add(icon);
				 names.append("\n");
				 names.append("ColorDict");
				 packageNames.append("\n");packageNames.append("ColorDict");
	    	}catch(PackageManager.NameNotFoundException e){
				}
		 Drawable icon = activity.getResources().getDrawable(R.drawable.wikipedia);
		 mDictDrawables.add(icon);
		 names.append("\n");
		names.append("Wikipedia {");names.append(nativeLang);names.append("}");
		packageNames.append("\n");
		packageNames.append(nativeLang);
		String[] prefLang=null;
		if (pairExists){
			prefLang = new String[]{lang2};
			}
		else{
			lang1 = Tools.getLangShortLower(Settings.sNativeLanguage);
			prefLang = Settings.sPreferredLanguages.split(", ",-1);
			for (int m = 0; m<prefLang.length; m++){
				prefLang[m]=Tools.getLangShortLower(prefLang[m]);
				}
			}
		StringBuilder sb = new StringBuilder();
		StringBuilder sbl = new StringBuilder();
		StringBuilder sbg = new StringBuilder();
		// These stay null when no pair is found.
		mLangPairsLeo=null;
		mLangPairsPons=null;
		mLangPairsGoogle=null;
		for (int m = 0; m<prefLang.length; m++){
			String langstr2=prefLang[m];
			// The pair key is tried as lang1+target first, then reversed. Each entry gets a
			// leading comma that substring(1) strips later.
			if (_ItemListPage.sPonsLanguagePairs.get(lang1 + langstr2)!=null){
				sb.append(",PONS online  {").append(lang1).append("} <-> {").append(langstr2).append("}");
				}
			else{
				if (_ItemListPage.sPonsLanguagePairs.get(langstr2 + lang1)!=null){
					sb.append(",PONS online  {").append(langstr2).append("} <-> {").append(lang1).append("}");
					}
				}
			if (_ItemListPage.sLeoLanguagePairs.get(lang1 + langstr2)!=null){
				sbl.append(",LEO online  {").append(lang1).append("} <-> {").append(langstr2).append("}");
				}
			else{
				if (_ItemListPage.sLeoLanguagePairs.get(langstr2 + lang1)!=null){
					sbl.append(",LEO online  {").append(langstr2).append("} <-> {").append(lang1).append("}");
					}
				}
			// Google pairs are offered in both directions, and only when there is exactly one
			// target language.
			if (prefLang.length == 1){
				sbg.append(",Google " + " {").append(lang1).append("} -> {").append(langstr2).append("}");
				sbg.append(",Google " + " {").append(langstr2).append("} -> {").append(lang1).append("}");
				}
			}
		
		if (sb.length()>0){
			mLangPairsPons = sb.substring(1).toString().split(",");
			}
		if (sbl.length()>0){
			mLangPairsLeo = sbl.substring(1).toString().split(",");
			}
		if (sbg.length()>0){
			mLangPairsGoogle = sbg.substring(1).toString().split(",");
			}
		mLangNat=lang1;
		}

	public static void fileSelector(Activity activity, int textId, String path, String ext, int initialNavMode, boolean showDownloads, boolean multiSelect, int permissionCode) {
		fileSelector(activity, textId, path,  ext,  initialNavMode,  showDownloads, multiSelect, permissionCode, false, -1);
		}

	}
