/*
 * Holds a rectangle as left, top, width and height fields.
 */
package unnamed;

/**
 * 矩形数据
 * 
 *
 */
public final class Bounds
{
    public int left;
    public int top;
    public int width;
    public int height;
    
    public Bounds()
    {
    }
    
}
