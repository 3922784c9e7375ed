package unnamed;

public final class Bounds2 extends Region {
    /**
     * The role's starting attributes, then for each attribute what one point of it adds.
     */
    public short strength;
    public short dexterity;
    public short wisdom;
    public short constitution;
    public short[] strengthFactors;
    public short[] dexterityFactors;
    public short[] wisdomFactors;
    public short[] constitutionFactors;
}
