// Stand-in for the client library of an open dictionary interface, through which this program asks
// installed dictionary apps for translations. The library is not served here, so this stand-in
// behaves as on a device without any such dictionary app: it finds no dictionaries.
package com.paragon.open.dictionary.api;

import android.content.Context;

import java.util.HashSet;

public class OpenDictionaryAPI {

    public OpenDictionaryAPI(Context context) {
    }

    /** All installed dictionaries: none. The set may be extended by the caller. */
    public HashSet<Dictionary> getDictionaries() {
        return new HashSet<Dictionary>();
    }

    /** The installed dictionaries for one direction: none. */
    public HashSet<Dictionary> getDictionaries(Direction direction) {
        return new HashSet<Dictionary>();
    }
}
