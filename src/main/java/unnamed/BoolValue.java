/*
 * Holds a boolean as a Value, parsed from text where only a case-insensitive "true" gives true,
 * and described as "true" or "false".
 */
package unnamed;

public final class BoolValue extends Value {

    public boolean value = false;

    public BoolValue(String text) {
        if (text.toLowerCase().equals("true"))
            this.value = true;
        else
            this.value = false;
    }

    public BoolValue(boolean value) {
        this.value = value;
    }

    public final String describe() {
        return new Boolean(value).toString();
    }
}
