// Stand-in for the languages known to the open dictionary interface (see OpenDictionaryAPI). The
// program maps its own language names onto these values to ask for dictionaries of a direction.
package com.paragon.open.dictionary.api;

public enum Language {
    Arabic, Chinese, Czech, Danish, Dutch, English, Finnish, French, German, Greek, Hungarian,
    Italian, Japanese, Korean, Norwegian, Polish, Portuguese, Russian, Spanish, Swedish, Turkish,
    Ukrainian
}
