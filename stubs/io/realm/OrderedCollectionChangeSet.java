// Stand-in for Realm Java's io.realm.OrderedCollectionChangeSet (the Realm replacement in
// stubs/): which rows of a live result were deleted (old indexes), inserted and changed (new
// indexes) by a commit.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class OrderedCollectionChangeSet {
    /**
     * There is no ERROR state, which Realm's State has.
     */
    public enum State {
        INITIAL,
        UPDATE
    }

    public static class Range {
        public final int startIndex;
        public final int length;

        public Range(int startIndex, int length) {
            this.startIndex = startIndex;
            this.length = length;
        }
    }

    private final State state;
    private final int[] deletions;
    private final int[] insertions;
    private final int[] changes;

    OrderedCollectionChangeSet(State state, int[] deletions, int[] insertions, int[] changes) {
        this.state = state;
        this.deletions = deletions;
        this.insertions = insertions;
        this.changes = changes;
    }

    public State getState() {
        return state;
    }

    public int[] getDeletions() {
        return deletions;
    }

    public int[] getInsertions() {
        return insertions;
    }

    public int[] getChanges() {
        return changes;
    }

    public Range[] getDeletionRanges() {
        return ranges(deletions);
    }

    public Range[] getInsertionRanges() {
        return ranges(insertions);
    }

    public Range[] getChangeRanges() {
        return ranges(changes);
    }

    boolean isEmpty() {
        return deletions.length == 0 && insertions.length == 0 && changes.length == 0;
    }

    // Sorted indexes in runs of consecutive values: 1, 2, 3, 7 gives (1, 3) and (7, 1).
    private static Range[] ranges(int[] indexes) {
        List<Range> ranges = new ArrayList<>();
        int i = 0;
        while (i < indexes.length) {
            int j = i;
            while (j + 1 < indexes.length && indexes[j + 1] == indexes[j] + 1) j++;
            ranges.add(new Range(indexes[i], j - i + 1));
            i = j + 1;
        }
        return ranges.toArray(new Range[0]);
    }
}
