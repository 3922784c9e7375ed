package unnamed;

/**
 * An operator of a script expression, with the type code of ScriptInterpreter's OP_* constants.
 */
public final class OpToken {
    // Symbols in the order of their type codes 1 to 15; anything else is 0
    private static final String[] symbols = {"+", "-", "*", "/", ">", "<", "=", ">=", "<=", "<>", "!", "&", "|", "(", ")"};

    public final int type;

    public OpToken(String symbol) {
        int t = 0;
        for (int i = 0; i < symbols.length; i++) {
            if (symbols[i].equals(symbol)) {
                t = i + 1;
                break;
            }
        }
        this.type = t;
    }

    // Comparison, not, and, or: the operators of a logical expression
    public boolean isLogical() {
        return type >= 5 && type <= 13;
    }

    // Comparisons, whose arithmetic operands are reduced first
    public boolean isComparison() {
        return type >= 5 && type <= 10;
    }
}
