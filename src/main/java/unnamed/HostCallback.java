package unnamed;

import java.util.Vector;

public interface HostCallback
{
    public abstract byte getKind();
    public abstract void setKind(byte kind);
    public abstract Value invoke(Vector args, int command);
}
