package app.chat;

/**
 * A [start, end) range of a pattern match in a text.
 */
public class SpanRange {
    private final int start;
    private final int end;

    public SpanRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
