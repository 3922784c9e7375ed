package unnamed;

/**
 * 结果监听器接口，用于实现回调
 * 
 *
 */
public interface ResultListener
{
    
    /**
     * 结果返回
     * @param result 结果
     */
    public void onResult(boolean result);
}
