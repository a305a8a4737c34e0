package com.SeldeVo.MemorionV2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Library page built on _SelectItemPage: the stacks, as library items (LibItem), in the
 * categories LibCat builds: Browse (ALL first, then by language, keyword, name, likes,
 * downloads, cards, date and learning level), Subscriptions (own uploads, downloads and the
 * subscribed authors) and Search. OK returns the local stack ids of the chosen items as
 * "stackIds" (long[]).
 */
public class _SelectLibPage extends _SelectItemPage {
	@Override public String getTAG() { return "_SelectLibPage"; }

	/**
	 * Name of the Browse category that lists every item; LibCat lists it first.
	 */
	public static final String ALL = "All";

	private static final String BROWSE_PATH = BASE + "/" + BROWSE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Tools.logProg("onCreate: " + getTAG());
		super.onCreate(savedInstanceState);
		if (mTitleView == null) { finish(); return; }
		mTitleView.setText("Library");
		mTitleImage.setImageResource(R.drawable.ic_button_library);
		mFilesLabel.setVisibility(View.GONE);
		setResult(RESULT_CANCELED, getIntent());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok_button:
				if (!isOkEnabled()) {
					Alerts.shortToast(mContext, "Select a stack.");
					break;
				}
				ArrayList<Long> ids = new ArrayList<Long>();
				for (int pos : mSelectedPos) {
					ListElem elem = mCurrCat.getElem(pos);
					if (elem instanceof LibItem) ids.add(((LibItem) elem).stackId);
				}
				long[] stackIds = new long[ids.size()];
				for (int i = 0; i < stackIds.length; i++) stackIds[i] = ids.get(i);
				Intent intent = getIntent();
				intent.putExtra("stackIds", stackIds);
				setResult(RESULT_OK, intent);
				finishEx();
				break;

			case R.id.search_edit:
				// A tap on the right end (the delete icon) clears the field.
				if (Tools.sDownPosX > 80) mSearchEdit.setText("");
				mKeyboardVisible = true;
				break;

			case R.id.search_button:
				Tools.hideKeyboard(this);
				LibCat.sSearchIsCanceled = false;
				((LibCat) mBaseCat).searchItems(mSearchEdit.getText().toString().trim(), "", false, false, false);
				setSelection(false);
				mEmptyText.setText("No matching stacks.");
				showCurrPath();
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	/**
	 * Every stack below the top node becomes a library item; the ones with an upload id are
	 * known to the library (downloaded or uploaded).
	 */
	@Override
	protected void loadCategories() {
		if (mBaseCat != null || mTopNode == null) return;
		LibCat base = new LibCat(null, BASE);
		base.mHashItems = new HashMap<Integer, LibItem>();
		HashMap<Integer, CardNode> libNodes = new HashMap<Integer, CardNode>();
		for (int k = 0; k < mTopNode.getnNodes(); k++) {
			CardNode node = mTopNode.getNode(k);
			LibItem item = new LibItem(base, node);
			base.items.add(item);
			if (item.uploadId > 0) {
				base.mHashItems.put(item.uploadId, item);
				libNodes.put(item.uploadId, node);
			}
		}
		base.categorizeItems();
		base.subscribeItems(Settings.sLibSubscriptions == null ? new String[0] : Settings.sLibSubscriptions, libNodes);
		// An empty search creates the (empty) Search category.
		base.searchItems("", "", false, false, false);
		mBaseCat = base;
	}

	@Override
	protected void setActiveTabButton(int buttonIdx) {
		switch (buttonIdx) {
			case TAB_SUBSCRIPTIONS_IDX:
				mCurrPath = BASE + "/" + SUBSCRIPTIONS;
				mEmptyText.setText("No subscriptions.");
				break;
			case TAB_SEARCH_IDX:
				mCurrPath = BASE + "/" + SEARCH;
				mEmptyText.setText("Search for stacks above.");
				break;
			default:
				mCurrPath = BROWSE_PATH;
				mEmptyText.setText("No stacks.");
				break;
		}
		mHiddenPath = mCurrPath;
		setSelection(false);
		super.setActiveTabButton(buttonIdx);
		if (buttonIdx == TAB_SEARCH_IDX) {
			// A ViewStub can be inflated only once.
			if (mSearchGroup == null) initSearchGroup("Search for stacks with ...");
			mSearchGroup.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected ListCat getCurrCat() {
		// Index 0 ("Base") stands for mBaseCat itself.
		return mBaseCat.getCat(mCurrPath.split("/", -1));
	}

	@Override
	protected ArrayList<ListElem> getCurrElems() {
		return getCurrCat().getElems();
	}

	@Override
	protected boolean isOkEnabled() {
		return !mSelectedPos.isEmpty() && mCurrCat != null && mSelectedPos.get(0) < mCurrCat.getElems().size()
				&& mCurrCat.getElem(mSelectedPos.get(0)) instanceof LibItem;
	}

	@Override protected int getDefaultTab()				{ return TAB_BROWSE_IDX; }
	@Override protected int[] getVisibleTabIdxs()		{ return new int[] { TAB_BROWSE_IDX, TAB_SUBSCRIPTIONS_IDX, TAB_SEARCH_IDX }; }
	@Override public String getDefaultPath()			{ return BROWSE_PATH; }
	@Override protected boolean checkAvailabilty()		{ return true; }
	@Override protected boolean canUploadHere()			{ return true; }
	@Override protected boolean hasSearchMore()			{ return false; }
	@Override protected boolean hasFilesLabel()			{ return false; }
	@Override protected boolean hasPath()				{ return true; }
	@Override protected boolean hasTabs()				{ return true; }
	@Override protected boolean showFlipQAButton()		{ return false; }
	@Override protected boolean showFlipImageButton()	{ return false; }
	@Override protected boolean showAddCatButton()		{ return false; }
	@Override protected boolean showAddUserButton()		{ return false; }
	@Override protected boolean showAddRatingButton()	{ return false; }
	@Override protected boolean showSortOrderButton()	{ return false; }
	@Override protected boolean showDeleteButton()		{ return false; }
}
