package org.cyberix.admin.async;

import java.util.Collections;
import java.util.List;

/** Stands in for the platform: splits a list into nbRuns work sets of near equal size. */
public class SubListCreator<E> {

    private final List<E> list;
    private final int blockSize;
    private int remainder;
    private int from;

    public SubListCreator(List<E> list, int nbRuns) {
        this.list = list == null ? Collections.emptyList() : list;
        int runs = Math.max(1, nbRuns);
        this.blockSize = this.list.size() / runs;
        this.remainder = this.list.size() % runs;
    }

    public boolean isHasNext() {
        return from < list.size();
    }

    public List<E> getNextWorkSet() {
        int to = from + blockSize + (remainder > 0 ? 1 : 0);
        if (remainder > 0) {
            remainder--;
        }
        List<E> workSet = list.subList(from, to);
        from = to;
        return workSet;
    }
}
