/*
 * Lets scripts read and set a script state byte, and run a numbered host command with a list of
 * arguments that returns a Value.
 */
package unnamed;

import java.util.Vector;

public interface HostCallback
{
    public abstract byte getScriptState();
    public abstract void setScriptState(byte kind);
    public abstract Value invoke(Vector args, int command);
}
