// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain MIDP
// Canvas that puts itself in full-screen mode, enough for GameView to run in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
