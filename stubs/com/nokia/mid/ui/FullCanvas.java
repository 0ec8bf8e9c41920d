/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas, which no package
 * registry serves. It is an abstract Canvas in full-screen mode; the soft key codes are the
 * ones MicroEmulator's default device hands a full-screen Canvas.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
