/*
 * Builds a rectangular nested array value from a list of dimension sizes. It recurses one level
 * per size, so the leaves are IntValue elements set to 0. It describes itself by its top-level
 * length.
 */
package unnamed;

/**
 * 数组值
 * 
 *
 */
public final class ArrayValue extends Value
{
    byte dimensions = 0;
    
    public Value[] elements;
    
    public ArrayValue(int[] sizes)
    {
        // sizes must hold at least one entry because sizes[0] is read at once, and a negative size
        // fails when the array is allocated.
        this.dimensions = (byte) sizes.length;
        int length = sizes[0];
        if(this.dimensions > 1)
        {
            int[] nextSizes = new int[this.dimensions - 1];
            
            // The remaining sizes go to each child, so sizes {2, 3} yields two children, each
            // holding three IntValue(0) leaves.
            System.arraycopy(sizes, 1, nextSizes, 0, this.dimensions - 1);
            
            this.elements = new ArrayValue[length];
            
            for(int i = 0; i < this.elements.length; i++)
            {
                this.elements[i] = new ArrayValue(nextSizes);
            }
        }
        else
        {
            this.elements = new Value[length];
            
            for(int i = 0; i < length; i++)
            {
                this.elements[i] = new IntValue(0);
            }
        }
    }
    
    /**
     * 得到描述
     */
    public final String describe()
    {
        // The element count in brackets, for example "Array[3]".
        return new StringBuffer().append("Array[").append(this.elements.length).append("]").toString();
    }
}
