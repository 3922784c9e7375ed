package unnamed;

public final class ItemName {

    public byte type;
    public byte subType;
    public String name;
    public byte grade;
    public String description;
    public int value;
    public int weight;
    public int maxStack;

    /**
     * Wraps the name in a colour tag chosen by grade. Any other grade returns the bare name.
     */
    public final String describeColored() {
        switch (this.grade) {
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
