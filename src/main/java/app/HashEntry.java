package app;

/**
 * 置换表条目。
 */
final class HashEntry {

    /**
     * Fields are public and set directly; a new entry starts with all of them zero.
     */
    public byte depth;
    public byte flag;
    public int bestMove;
    /**
     * Tests store BoardGrid.stamp here so that an entry matches the current position.
     */
    public int lock;
    public short value;

    public HashEntry() {
    }
}
