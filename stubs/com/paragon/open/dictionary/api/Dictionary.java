// Stand-in for one installed dictionary of the open dictionary interface (see OpenDictionaryAPI).
// The stand-in API never lists a dictionary, so no instance of this class is handed out; a lookup
// through it would report that no dictionary app answers.
package com.paragon.open.dictionary.api;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Dictionary {

    /** Receives the result of getTranslationAsText. */
    public interface TranslateAsTextListener {
        void onComplete(String text, TranslateMode mode);

        void onWordNotFound(ArrayList<String> similarWords);

        void onError(Error error);

        void onIPCError(String message);
    }

    private final String mName;
    private final Direction mDirection;

    Dictionary(String name, Direction direction) {
        mName = name;
        mDirection = direction;
    }

    public String getName() {
        return mName;
    }

    public String getNameShort() {
        return mName;
    }

    public String getProductName() {
        return mName;
    }

    public String getAuthorName() {
        return "";
    }

    public String getLanguageName() {
        return "";
    }

    public String getLanguagesPairName() {
        return mDirection.from + "-" + mDirection.to;
    }

    public String getLanguagesPairNameShort() {
        return getLanguagesPairName();
    }

    public Direction getDirection() {
        return mDirection;
    }

    public Drawable getApplicationIcon() {
        return null;
    }

    public void getTranslationAsText(String word, TranslateMode mode, TranslateFormat format,
                                     TranslateAsTextListener listener) {
        listener.onError(new Error("No dictionary app is installed."));
    }

    public void showTranslation(String word) {
        // no dictionary app to open
    }
}
