/*
 * Turns the item selection page into a picker of web images with one Search tab over a single
 * Search category. onCreate fills the search field from the caller's text and starts a search, and
 * the search button either starts over or, from the footer, asks for the next page through
 * mCurrentPage. A SearchTask fetches one page of results and each list image off the UI thread,
 * then adds them to the Search category on the UI thread. A non-null mSearchTask marks a running
 * search: it blocks a second start, and onCancel uses it to stop that search.
 */
package com.SeldeVo.MemorionV2;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web image search for a card field, built on _SelectItemPage with the single Search tab. It
 * searches the freely licensed images of Wikimedia Commons for the text given as "source" and
 * returns the links of the chosen images as "target", one per line ("canMultiSel" allows several).
 */
public class _SelectImagePage extends _SelectItemPage {
	@Override public String getTAG() { return "_SelectImagePage"; }

	private static final String SEARCH_URL = "https://commons.wikimedia.org/w/api.php?action=query&format=json&formatversion=2"
			+ "&generator=search&gsrnamespace=6&prop=imageinfo&iiprop=url|size|mime";
	/**
	 * Width of the image whose link is returned; the list shows the same image at LIST_WIDTH.
	 */
	private static final int LINK_WIDTH = 640, LIST_WIDTH = 120;
	/**
	 * Page size and offset step at once: page 3 asks for gsroffset (3 - 1) * 30 = 60.
	 */
	private static final int RESULTS_PER_SEARCH = 30;

	private String mSearchText = "";
	private SearchTask mSearchTask = null;
	/**
	 * Set to an error text by a failed search and shown as the empty text once the task ends.
	 */
	private String mSearchError = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Tools.logProg("onCreate: " + getTAG());
		super.onCreate(savedInstanceState);
		if (mTitleView == null) { finish(); return; }
		mTitleView.setText("Image Search");
		mFilesLabel.setVisibility(View.GONE);
		// Until OK sets a result, leaving the page returns RESULT_CANCELED with the caller's
		// intent.
		setResult(RESULT_CANCELED, getIntent());

		String source = getIntent().getStringExtra("source");
		// Only on a fresh start: a recreated page starts no new search, and a blank source starts
		// none.
		if (savedInstanceState == null && source != null && source.trim().length() > 0) {
			mSearchEdit.setText(source.trim());
			startSearch();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_button:
				if (!isOkEnabled()) {
					Alerts.shortToast(mContext, "Select an image.");
					break;
				}
				StringBuilder links = new StringBuilder();
				// Links are joined in selection order, e.g. two chosen images give "linkA\nlinkB";
				// elements that are no ImageItem are skipped.
				for (int pos : mSelectedPos) {
					ListElem elem = mCurrCat.getElem(pos);
					if (elem instanceof ImageItem) links.append(links.length() > 0 ? "\n" : "").append(((ImageItem) elem).link);
				}
				Intent intent = getIntent();
				intent.putExtra("target", links.toString());
				setResult(RESULT_OK, intent);
				finishEx();
				break;

			case R.id.search_edit:
				// A tap on the right end (the delete icon) clears the field.
				if (Tools.sDownPosX > 80) mSearchEdit.setText("");
				mKeyboardVisible = true;
				break;

			case R.id.search_button:
				if (mSearchTask == null) {
					Tools.hideKeyboard(this);
					// The "Search more" footer goes on with the next page of the same text.
					if (v != mSearchButton && mSearchCompleted) mCurrentPage++;
					else mCurrentPage = 1;
					startSearch();
				} else {
					Alerts.shortToast(mContext, "Already searching");
				}
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	private void startSearch() {
		// The text is read again at each start, so a continued search pages through whatever the
		// field holds now.
		mSearchText = mSearchEdit.getText().toString().trim();
		if (mSearchText.equals("")) {
			Alerts.shortToast(mContext, "Enter a text to search for.");
			return;
		}
		if (!FileIo.hasNetworkConnection(mContext)) {
			mEmptyText.setText(R.string.sorry_network_connection_needed);
			return;
		}
		// Only a first page clears the selection; later pages append, so the selected positions
		// stay valid.
		if (mCurrentPage <= 1) setSelection(false);
		mSearchTask = new SearchTask();
		// The thread pool lets the search run beside other AsyncTasks instead of queuing behind
		// them on the serial executor.
		mSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs the search off the UI thread; the results of the page, each with its list image, are
	 * put into the Search category back on the UI thread.
	 */
	private class SearchTask extends AsyncTask<Void, Void, Long> {
		private String currTag = "";
		/**
		 * Keyed by search rank, so the items come out in rank order whatever order the reply lists
		 * them in.
		 */
		private final TreeMap<Integer, ImageItem> found = new TreeMap<Integer, ImageItem>();
		private boolean hasMore = false;

		@Override
		protected void onPreExecute() {
			// Taken on the UI thread; the loop and onPostExecute check it, and the results are
			// dropped once isTagValid or isTagInvalid says the tag no longer holds.
			currTag = getTAG();
			mSearchError = null;
			if (mSearchProgress != null) mSearchProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Long doInBackground(Void... unused) {
			ListCat searchCat = mBaseCat.getCat(SEARCH);
			try {
				String url = SEARCH_URL + "&iiurlwidth=" + LINK_WIDTH + "&gsrlimit=" + RESULTS_PER_SEARCH
						+ "&gsroffset=" + (mCurrentPage - 1) * RESULTS_PER_SEARCH
						+ "&gsrsearch=" + URLEncoder.encode(mSearchText, "UTF-8");
				// A null or empty reply counts as a timeout and returns 0, leaving the timeout
				// text as the message.
				String result = FileIo.downloadStringFromUrl(url, 3, "");
				if (result == null || result.length() == 0) {
					mSearchError = getString(R.string.timeout_response);
					return 0L;
				}
				JSONObject contents = new JSONObject(result);
				// More pages exist while the answer holds a continuation.
				hasMore = contents.has("continue");
				// A reply without "query" has no matches: it counts as success with nothing found.
				if (!contents.has("query")) return 1L;
				JSONArray pages = contents.getJSONObject("query").getJSONArray("pages");
				for (int i = 0; i < pages.length() && isTagValid(currTag) && !isCancelled(); i++) {
					JSONObject page = pages.getJSONObject(i);
					if (!page.has("imageinfo")) continue;
					JSONObject info = page.getJSONArray("imageinfo").getJSONObject(0);
					if (!info.optString("mime").startsWith("image/")) continue;
					ImageItem item = new ImageItem(searchCat);
					item.name = page.getString("title").replaceFirst("^File:", "");
					// The copy scaled to LINK_WIDTH, which iiurlwidth asked for, is preferred; the
					// full image's url is the fallback.
					item.link = info.optString("thumburl", info.getString("url"));
					// Swaps the width part of the link, e.g. ".../640px-Cat.jpg" becomes
					// ".../120px-Cat.jpg"; a link without that part stays unchanged.
					item.thumbnailLink = item.link.replace("/" + LINK_WIDTH + "px-", "/" + LIST_WIDTH + "px-");
					item.width = info.optInt("thumbwidth", info.optInt("width"));
					item.height = info.optInt("thumbheight", info.optInt("height"));
					item.htmlSnipplet = item.name;
					// Each list image is fetched in turn inside the loop; a failed fetch leaves
					// bmp null and bmpValid false, but the item is still kept.
					MemoByteBuffer image = FileIo.downloadFromUrlToByteBuffer(item.thumbnailLink, 1, false);
					if (image != null) item.bmp = BitmapFactory.decodeByteArray(image.array(), 0, image.length);
					item.bmpValid = item.bmp != null;
					// The pages come unordered; "index" is their rank in the search.
					found.put(page.optInt("index", i), item);
				}
				return 1L;
			} catch (Exception e) {
				mSearchError = getString(R.string.error_response);
				Tools.handleException(mContext, mHandler, e);
				return 0L;
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			// Cleared first, so a new search can start even when these results are dropped below.
			mSearchTask = null;
			if (mSearchProgress != null) mSearchProgress.setVisibility(View.GONE);
			if (isFinishing() || isTagInvalid(currTag)) return;
			ListCat searchCat = mBaseCat.getCat(SEARCH);
			// A first page replaces the list, later pages append; with 30 items shown, page 2 adds
			// from position 30, and the list scrolls there.
			if (mCurrentPage <= 1) searchCat.items.clear();
			int firstNewPos = searchCat.items.size();
			for (ImageItem item : found.values()) searchCat.add(item);
			mSearchCompleted = hasMore;
			showCurrPath();
			setListViewPos(firstNewPos);
			mEmptyText.setText(mSearchError != null ? mSearchError : "No images found.");
			mSearchButton.setImageResource(mSearchCompleted ? R.drawable.ic_button_search_more : R.drawable.ic_button_search);
		}
	}

	@Override
	public boolean onCancel() {
		// The base page handles cancel first; only when it does not, a running search is stopped,
		// and cancel(true) also makes the loop end early.
		if (super.onCancel()) return true;
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
			mSearchTask = null;
			if (mSearchProgress != null) mSearchProgress.setVisibility(View.GONE);
			mEmptyText.setText("Search canceled.");
			return true;
		}
		return false;
	}

	@Override
	protected void setActiveTabButton(int buttonIdx) {
		// With a single tab, the path is always the Search category.
		mHiddenPath = mCurrPath = BASE + "/" + SEARCH;
		mEmptyText.setText("Search for images above.");
		super.setActiveTabButton(buttonIdx);
		// A ViewStub can be inflated only once.
		if (mSearchGroup == null) {
			initSearchGroup("Search for images of ...");
			// The watcher is added together with the one-time inflation, so it is never added
			// twice.
			mSearchEdit.addTextChangedListener(new SelectTextWatcher());
		}
		mSearchGroup.setVisibility(View.VISIBLE);
	}

	@Override
	protected void loadCategories() {
		if (mBaseCat == null) {
			// Built once: a base category holding only the Search category, which keeps its
			// results across calls.
			mBaseCat = new FileCat(null, BASE, "");
			mBaseCat.add(new FileCat(mBaseCat, SEARCH, ""));
		}
	}

	@Override
	protected ListCat getCurrCat() {
		// The limit -1 keeps trailing empty parts, so a path ending in "/" gives an empty last
		// name.
		return mBaseCat.getCat(mCurrPath.split("/", -1));
	}

	@Override
	protected ArrayList<ListElem> getCurrElems() {
		return getCurrCat().getElems();
	}

	@Override
	protected boolean checkAvailabilty() {
		// Without a connection, the list, path and label are hidden and only the message shows.
		if (FileIo.hasNetworkConnection(mContext)) return true;
		mEmptyText.setText(R.string.sorry_network_connection_needed);
		mEmptyText.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mPathScroll.setVisibility(View.GONE);
		mFilesLabel.setVisibility(View.GONE);
		return false;
	}

	@Override
	protected boolean isOkEnabled() {
		// The first selected position is range-checked before it is read, since the list can have
		// shrunk since it was selected.
		return !mSelectedPos.isEmpty() && mCurrCat != null && mSelectedPos.get(0) < mCurrCat.getElems().size()
				&& mCurrCat.getElem(mSelectedPos.get(0)) instanceof ListItem;
	}

	@Override protected int getDefaultTab()				{ return TAB_SEARCH_IDX; }
	@Override protected int[] getVisibleTabIdxs()		{ return new int[] { TAB_SEARCH_IDX }; }
	@Override public String getDefaultPath()			{ return BASE + "/" + SEARCH; }
	@Override protected boolean canUploadHere()			{ return false; }
	/**
	 * "Search more" appears only when the last reply had a continuation and the list has items.
	 */
	@Override protected boolean hasSearchMore()			{ return mSearchCompleted && mCurrCat != null && mCurrCat.items.size() > 0; }
	@Override protected boolean hasImagesInList()		{ return true; }
	@Override protected boolean hasFilesLabel()			{ return false; }
	@Override protected boolean hasPath()				{ return false; }
	@Override protected boolean hasTabs()				{ return true; }
	@Override protected boolean showFlipQAButton()		{ return false; }
	@Override protected boolean showFlipImageButton()	{ return false; }
	@Override protected boolean showAddCatButton()		{ return false; }
	@Override protected boolean showAddUserButton()		{ return false; }
	@Override protected boolean showAddRatingButton()	{ return false; }
	@Override protected boolean showSortOrderButton()	{ return false; }
	@Override protected boolean showDeleteButton()		{ return false; }
}
