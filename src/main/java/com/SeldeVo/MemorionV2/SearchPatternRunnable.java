/*
 * Builds a search pattern from the list page's current search text, mode and case-sensitivity flag
 * and stores it in the adapter's shared static field. It then queues background work with code 56
 * on that page.
 */
package com.SeldeVo.MemorionV2;

class SearchPatternRunnable implements Runnable {
    final _ItemListPage itemListPage;

    SearchPatternRunnable(
            _ItemListPage itemListPage_) {
        itemListPage = itemListPage_;
    }

    public void run() {
        ItemListAdapter.sPattern = Tools.getPatternForSearch(itemListPage.mSearchText,
                itemListPage.mSearchMode, itemListPage.mSearchCaseSensitive);

        itemListPage.queueToExecuteInBackground(56);
    }
}
