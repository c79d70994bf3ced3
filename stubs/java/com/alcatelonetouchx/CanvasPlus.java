/*
 * Stand-in for a device vendor's canvas class, which cannot be had: a plain MIDP GameCanvas.
 * BattleCanvas uses only the (boolean) constructor and setFullScreenMode, which Canvas already has.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class CanvasPlus extends GameCanvas {

    protected CanvasPlus(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }
}
