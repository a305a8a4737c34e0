/*
 * Replaces the list's over-scroll handling with a short "test" toast.
 */
package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.widget.ListView;

public class MyListView extends ListView {

    public MyListView(Context context) {
        super(context);
    }

    @Override
    protected void onOverScrolled (int rx,int ry,boolean top,boolean bot) {
        Alerts.shortToast(_ItemListPage.sContext, "test");
    }
}
