package unnamed;

public final class ItemName {

    public byte id;
    public byte iconIndex;
    public String name;
    public byte useKind;
    public String description;
    public int value;
    public int hpRestore;
    public int mpRestore;

    /**
     * Wraps the name in a colour tag chosen by useKind. Any other useKind returns the bare name.
     */
    public final String describeColored() {
        switch (this.useKind) {
            case 0:
                return "<c=00804c,0,1>" + this.name + "</c>";
            case 1:
                return "<c=06f9da,-1,1>" + this.name + "</c>";
            case 2:
                return "<c=d99016,-1,1>" + this.name + "</c>";
            default:
                return this.name;
        }
    }
}
