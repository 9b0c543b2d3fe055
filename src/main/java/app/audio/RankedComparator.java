/*
 * Orders items by one of two schemes chosen at construction: Files by last-modified time, newest
 * first, or Pairs by their first element ascending, with null ranks before numbers.
 */
package app.audio;

import kotlin.Pair;

import java.io.File;
import java.util.Comparator;

public final class RankedComparator implements Comparator {
    public final int kind;

    public RankedComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Kind 0 compares Files; every other kind compares Pairs by their first (the rank).
        switch (this.kind) {
            case 0:
                // Newest file first
                File file = (File) obj2;
                Long rightTime = Long.valueOf(file.lastModified());
                File file2 = (File) obj;
                Long leftTime = Long.valueOf(file2.lastModified());
                // Passing the right time first reverses the order: with times 200 and 100, the
                // file at 200 sorts first; equal times still give 0 through compareTo.
                return rightTime == leftTime ? 0 : rightTime.compareTo(leftTime);
            default:
                Integer leftRank = (Integer) ((Pair) obj).getFirst();
                Integer rightRank = (Integer) ((Pair) obj2).getFirst();
                // A null rank sorts before any number, so a Pair (null, x) comes before (3, y).
                return leftRank == rightRank ? 0 : leftRank == null ? -1 : rightRank == null ? 1 : leftRank.compareTo(rightRank);
        }
    }
}
