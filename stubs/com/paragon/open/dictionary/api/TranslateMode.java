// Stand-in for the kind of translation asked from the open dictionary interface (see
// OpenDictionaryAPI).
package com.paragon.open.dictionary.api;

public enum TranslateMode {
    FULL
}
