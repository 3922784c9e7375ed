package unnamed;

public final class Bounds2 extends Region {
    /**
     * Coordinate fields unused by the methods shown here.
     */
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short[] xPoints;
    public short[] yPoints;
    public short[] uPoints;
    public short[] vPoints;
}
