// Stand-in for the error that the open dictionary interface (see OpenDictionaryAPI) reports to a
// translation listener.
package com.paragon.open.dictionary.api;

public class Error {
    private final String mMessage;

    public Error(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
