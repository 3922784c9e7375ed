/*
 * Runs the canvas loop while GameCanvas.screenState is 9. At first it only counts loadingProgress
 * up to 80, and after that it updates and collects sprites on each pass. Every pass repaints, then
 * sleeps 65 ms while game data loads, or 40 ms otherwise. Once the state changes, it runs one
 * final sprite update and the thread ends.
 */
package unnamed;

/**
 * 用于游戏主循环的线程
 */
final class GameLoop extends Thread
{
    // 所属画布
    private final GameCanvas canvas;
    
    /**
     * 以指定的画布作为参数构建一个线程
     * @param canvas 游戏画布
     */
    GameLoop(GameCanvas canvas)
    {
        this.canvas = canvas;
    }
    
    /**
     * 线程的run方法
     */
    public final void run()
    {
        while(GameCanvas.screenState == 9)
        {
            if(canvas.loadingProgress < 80)
            {
            	canvas.loadingProgress++;
            }
            else
            {
            	canvas.updateAndCollectSprites();
            }
            canvas.repaint();
            
            try
            {
                if(canvas.loadingGameData)
                {
                    sleep(65);
                }
                else
                {
                    sleep(40);
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        canvas.updateAndCollectSprites();
        
    }
    
}
