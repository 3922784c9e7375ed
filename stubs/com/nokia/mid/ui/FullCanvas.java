package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class of this name, which no registry serves: a Canvas that
 * covers the whole screen, with no title or soft-key labels of the host. Only what the game uses.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
