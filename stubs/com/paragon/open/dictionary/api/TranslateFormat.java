// Stand-in for the text format of a translation from the open dictionary interface (see
// OpenDictionaryAPI).
package com.paragon.open.dictionary.api;

public enum TranslateFormat {
    HTML,
    PLAIN
}
