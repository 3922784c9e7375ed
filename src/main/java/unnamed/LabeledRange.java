package unnamed;

/**
 * Bounds are stored as given; nothing checks that low ≤ high.
 */
public final class LabeledRange
{
    public int low, high;
    public String label;
    public LabeledRange(int lowVal, int highVal, String text)
    {
        this.low = lowVal;
        this.high = highVal;
        this.label = text;
    }
}
