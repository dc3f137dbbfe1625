package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which no package registry serves: a
 * canvas that puts itself in full-screen mode, nothing more.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Create a new full-screen canvas.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
