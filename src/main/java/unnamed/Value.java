/*
 * Base type for values that each supply a text description through describe.
 */
package unnamed;

/**
 * 数值基类
 * 
 *
 */
public abstract class Value
{
    public abstract String describe();
}
