/*
 * Abstract effect holding a type and a value that starts at 0; subclasses supply getPower.
 */
package unnamed;

public abstract class Effect
{
	public Effect(final byte t)
	{
		super();
		this.value = 0;
		this.type = t;
	}
    
    byte type;
    int value;
    
    public abstract int getPower();
    
    public void onTick(final int t)
    {
        
        }
}
