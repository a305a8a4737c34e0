package com.SeldeVo.MemorionV2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: a fresh launcher, and stacks made through the program's own calls. */
public class TestStacks {
    /** Starts the launcher as on a fresh install; its statics are cleared from any earlier test. */
    public static ActivityController<_ItemListPage> startLauncher() {
        _ItemListPage.sTopNode = null;
        _ItemListPage.sDatabase = null;
        _ItemListPage.sLanguageGetLongName = null;
        return Robolectric.buildActivity(_ItemListPage.class).setup();
    }

    /** Adds a stack below the top node with one card per question/answer pair, and saves it. */
    public static CardNode addStack(String name, String... questionsAndAnswers) {
        CardTopNode top = _ItemListPage.sTopNode;
        CardNode node = top.insertNode(new CardNode(_ItemListPage.sDatabase, top, top, name, true, false));
        for (int i = 0; i + 1 < questionsAndAnswers.length; i += 2) {
            node.insertNewCard(new String[] {questionsAndAnswers[i], questionsAndAnswers[i + 1]});
        }
        top.saveToNodeDatabase("test");
        return node;
    }
}
