/*
 * Steps a cursor through the lines of one group in a PageSource, one item at a time, and can paint
 * the current line as it goes. Each line takes as many steps as its item count, from the counts
 * array when it covers that index or from the source otherwise, and zero-count entries are
 * skipped. start or seek set the position, and moveAndPaint then advances it; peekNext runs the
 * same step and puts the position back. Running past the end either stops the cursor or jumps it
 * to limit.
 */
import javax.microedition.lcdui.Graphics;

public final class PageCursor {
    int groupIndex;
    PageSource source;

    // Cursor state
    int position;
    int lastPosition;
    boolean hitStart;
    boolean hitEnd;
    /**
     * Per-line item counts that override source.itemCount for the indexes they cover; null leaves
     * every line to the source.
     */
    int[] counts;
    boolean finished;

    // Config
    public int limit;
    private int stepCount;
    private boolean reverse;
    public int spare;

    public PageCursor(PageSource s, int groupIndex, int limit) {
        start(s, groupIndex, limit, false);
    }

    public final void start(PageSource s, int groupIndex, int limit) {
        start(s, groupIndex, limit, false);
    }

    public final void start(PageSource s, int groupIndex, int limit, boolean reverse) {
        source = s;
        this.limit = limit;
        stepCount = 0;
        this.groupIndex = groupIndex;
        this.reverse = reverse;
        finished = false;

        // Setup start position
        if (reverse) position = source.groupSize(groupIndex) - 1;
        else position = 0;

        // Handle sentinel limit
        if (this.limit == -2) {
            this.limit = source.groupSize(groupIndex) - 1;
        }

        // Reset flags
        hitEnd = false;
        hitStart = false;
        lastPosition = position;
    }

    public final int peekNext() {
        // Save current state
        int savePos = position;
        int saveSteps = stepCount;
        // Move
        int res = moveAndPaint(null, 0, 0);
        // Restore position and step count
        position = savePos;
        stepCount = saveSteps;
        return res;
    }

    public final int move(int x, int y) {
        return moveAndPaint(Layout.graphics, x, y);
    }

    /**
     * The cursor stays on a line until stepCount reaches its item count: with 3 items, the first
     * two calls return the same line and the third moves to the next one. When finished is set,
     * the call paints lastPosition and returns without moving.
     */
    public final int moveAndPaint(Graphics g, int x, int y) {
        int itemsInLine = 0;
        int step = 1;

        lookup: {
            if (!finished) {
                if (reverse) step = -1;
                // Skip lines whose explicit count is zero
                while (counts != null && position >= 0 && position < counts.length) {
                    itemsInLine = counts[position];
                    if (itemsInLine != 0) break lookup;
                    position += step;
                    stepCount = 0;
                }
                itemsInLine = source.itemCount(groupIndex, position);
            }
        }

        if (g != null) {
            int drawLine = finished ? lastPosition : position;
            source.paint(g, groupIndex, drawLine, x, y);
        }
        if (finished) return position;

        lastPosition = position;
        stepCount++;

        if (stepCount >= itemsInLine) {
            // Reset stepCount to 0 because we are starting a new line
            stepCount = 0;

            // Advance to next non-empty line
            do {
                position += step;
            } while (counts != null && position >= 0 && position < counts.length && counts[position] == 0);
        }

        // Check bounds
        int size = source.groupSize(groupIndex);
        if ((!reverse && position >= size) || (reverse && position < 0)) {
            stepCount = 0;

            if (limit < 0) {
                // The cursor stays on the line at the end it ran past.
                position = reverse ? 0 : size - 1;
                hitStart = true; // Used as "Stopped" flag
                return -1;
            }

            position = limit;
            if (limit == size - 1) hitEnd = true;
        }
        return position;
    }

    public final void seek(int target, boolean fromTop) {
        stepCount = 0;
        hitEnd = false;
        hitStart = false;

        if (fromTop) {
            position = 0;
            if (reverse) position = source.groupSize(groupIndex) - 1;
            // Replays target steps without painting, so lines with several items take several
            // steps each.
            for (int i = 0; i < target; i++) {
                moveAndPaint(null, 0, 0);
            }
        } else {
            if (target == -1) position = source.groupSize(groupIndex) - 1;
            else position = target;
        }
        lastPosition = position;
    }

    public final int offsetOf(int targetIndex) {
        int size = source.groupSize(groupIndex);
        if (targetIndex >= size) return -1;
        int end = (targetIndex == -1) ? size : targetIndex + 1;
        int count = 0;
        for (int i = 0; i < end; i++) {
            if (counts != null && i < counts.length) count += counts[i];
            else count += source.itemCount(groupIndex, i);
        }
        return count;
    }
}
