// Stand-in for a translation direction of the open dictionary interface (see OpenDictionaryAPI):
// the language translated from and the language translated to.
package com.paragon.open.dictionary.api;

public class Direction {
    public final Language from;
    public final Language to;

    public Direction(Language from, Language to) {
        this.from = from;
        this.to = to;
    }
}
