package sango;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleCanvas;
import unnamed.GameData;

/**
 * The MIDlet. It joins the canvas and the game data, shows the canvas, and runs the game thread:
 * each tick hands the last key to the handler of the current screen, lets the game data go on and
 * repaints.
 */
public class Sango extends MIDlet implements Runnable {

    /** Milliseconds between two ticks of the game thread. */
    private static final int TICK = 50;
    /** Ticks the splash screen stays up before the title menu opens. */
    private static final int SPLASH_TICKS = 40;

    public BattleCanvas canvas;
    public GameData gameData;
    private Thread thread;
    private volatile boolean running;

    protected void startApp() {
        // startApp runs again after every pause. The canvas and the game data are built only the
        // first time, so a resumed MIDlet goes on with the same game.
        if (canvas == null) {
            canvas = new BattleCanvas(this);
            gameData = new GameData(canvas);
            // The canvas gets its reference to the game data only here, after the GameData
            // constructor has loaded the scenario. That load calls nothing on the canvas.
            canvas.gameData = gameData;
            canvas.setScreen((byte) 0);
        }
        Display.getDisplay(this).setCurrent(canvas);
        // A later startApp keeps the thread already running, so there is one game thread at most.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        if (canvas != null && canvas.player != null) {
            canvas.stopMusic();
        }
    }

    /** The opening story is over: from now on keys go to the in-game handlers. */
    public void showGame() {
        gameData.gameRunning = true;
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** Stops the music and ends the MIDlet. */
    public void quitGame() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        int splash = SPLASH_TICKS;
        while (running) {
            // No key is routed during the splash (40 ticks of 50 ms, about two seconds). A key
            // pressed then stays in keyCode and goes to the title menu once it opens.
            if (splash > 0) {
                if (--splash == 0) {
                    canvas.setScreen((byte) 1);
                }
            } else if (canvas.keyCode != 0) {
                routeKey();
                // Cleared after routing, so one press acts once.
                canvas.keyCode = 0;
            }
            gameData.tick();
            canvas.repaint();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** Hands the pending key to the handler of the screen that the game data last opened. */
    private void routeKey() {
        switch (gameData.screen) {
            case 20:
                canvas.handleWarMapKey();
                break;
            case 21:
                canvas.handleClashKey();
                break;
            case 22:
                canvas.handleDuelKey();
                break;
            case 19:
                // the AI event screen has no key handler of its own: a key ends the event early
                gameData.skipEvent();
                break;
            default:
                if (gameData.gameRunning) {
                    canvas.dispatchState();
                } else {
                    canvas.handlePreGameKey();
                }
        }
    }
}
