/*
 * A string script value. describe returns the wrapped text unchanged, null included.
 */
package unnamed;

public final class StringValue extends Value
{
    public String value = null;
    public StringValue(String text)
    {
        this.value = text;
    }
    public final String describe()
    {
        return this.value;
    }
}
