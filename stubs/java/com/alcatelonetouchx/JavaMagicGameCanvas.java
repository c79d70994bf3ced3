/*
 * Stand-in for a device vendor's game canvas, which cannot be had. It hands the MIDP key events
 * to the subclass's keyPressee, keyRepeatee and keyReleasee, and adds nothing else.
 */
package com.alcatelonetouchx;

public abstract class JavaMagicGameCanvas extends CanvasPlus {

    protected JavaMagicGameCanvas(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int keyCode) {
        keyPressee(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        keyRepeatee(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyReleasee(keyCode);
    }

    public abstract void keyPressee(int keyCode);

    public abstract void keyRepeatee(int keyCode);

    public abstract void keyReleasee(int keyCode);
}
