/** A flat list of numbers read by a cursor. */
public class DataBlock {
    /**
     * One int per token after the entry's kind word.
     */
    public int[] values;
}
