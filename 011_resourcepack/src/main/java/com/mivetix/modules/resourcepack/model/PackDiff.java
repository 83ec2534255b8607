/*
 * Holds the result of comparing two packs: keys present only in A, keys present only in B, a map
 * of differing entries, and a count of matching ones. The constructor copies the inputs into
 * insertion-ordered collections, so later changes to the caller's sets and map do not show up
 * here.
 */
package com.mivetix.modules.resourcepack.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PackDiff {

    private final Set<String> onlyInA;
    private final Set<String> onlyInB;
    private final Map<String, String> different;
    /**
     * This is the only stored count. The other sizes come from the collections themselves, as
     * toString shows.
     */
    private final int sameCount;

    public PackDiff(Set<String> onlyInA, Set<String> onlyInB,
                    Map<String, String> different, int sameCount) {
        this.onlyInA = new LinkedHashSet<>(onlyInA);
        this.onlyInB = new LinkedHashSet<>(onlyInB);
        this.different = new LinkedHashMap<>(different);
        this.sameCount = sameCount;
    }

    public Set<String> onlyInA() { return onlyInA; }
    public Set<String> onlyInB() { return onlyInB; }
    public Map<String, String> different() { return different; }
    public int sameCount() { return sameCount; }

    @Override
    public String toString() {
        return "PackDiff[onlyInA=" + onlyInA.size() + ", onlyInB=" + onlyInB.size()
                + ", different=" + different.size() + ", same=" + sameCount + "]";
    }
}
