/*
 * Serves as the MIDlet entry point. The constructor stores the instance in a static field, so the
 * static helpers getProperty and gotoURL can reach the application properties and platform
 * requests. startApp sets up the display and game canvas only on its first call, and pauseApp
 * forwards to the canvas's hideNotify. exit runs destroyApp, then notifyDestroyed, then clears the
 * static instance.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * 游戏MIDlet入口
 * 
 *
 */
public class GameMidlet extends MIDlet
{
    public static GameMidlet midletInstance;
    
    public boolean bRunning;            //是否已启动
    public static GameCanvas canvas;    //游戏画布
    public static Display display;      //显示管理器
    
    public GameMidlet()
    {
        midletInstance = this;
    }
    
    /**
     * 获取JAD配置参数
     * @param key
     * @return
     */
    public static String getProperty(String key)
    {
        return midletInstance.getAppProperty(key);
    }
    
    /**
     * 启动游戏
     */
    protected void startApp()
    {
        // startApp can be called again after a pause, and this flag keeps the canvas from being
        // created and started twice.
        if(!bRunning)       //初次运行
        {
            bRunning = true;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            canvas.start();
        }
    }

    /**
     * 暂停游戏
     */
    protected void pauseApp()
    {
    	canvas.hideNotify();
    }

    /**
     * 销毁游戏
     */
    protected void destroyApp(boolean unconditional)
    {
    }
    
    /**
     * 退出游戏
     */
    public void exit()
    {
        try
        {
            midletInstance.destroyApp(true);
            midletInstance.notifyDestroyed();
            midletInstance = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 打开URL
     * @param url
     */
    public static void gotoURL(String url)
    {
        try
        {
            // The game is paused before the URL is handed to the platform.
            midletInstance.pauseApp();
            midletInstance.platformRequest(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
