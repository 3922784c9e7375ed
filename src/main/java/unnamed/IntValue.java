/*
 * An integer script value, either parsed from literal text or set directly from an int.
 */
package unnamed;

public final class IntValue extends Value
{
    public int value = 0;
    public IntValue(String rawText)
    {
        // A single character is parsed as decimal, so "0" works. Longer text starting with "0x" is
        // hex ("0x1F" gives 31), and a leading "0" means octal ("017" gives 15). Unparsable text
        // throws NumberFormatException.
        if(rawText.length() > 1)
        {
            if(rawText.startsWith("0x"))
            {
                String hexPart = rawText.substring(2);
                this.value = Integer.parseInt(hexPart, 16);
            }
            else if(rawText.startsWith("0"))
            {
                String octPart = rawText.substring(1);
                this.value = Integer.parseInt(octPart, 8);
            }
            else
            {
                this.value = Integer.parseInt(rawText);
            }
        }
        else
        {
            this.value = Integer.parseInt(rawText);
        }
    }
    public IntValue(int number)
    {
        this.value = number;
    }
    public final int asInt()
    {
        return this.value;
    }
    public final String describe()
    {
        return Integer.toString(value);
    }
}
