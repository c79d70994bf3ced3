package sango;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Runs the MIDlet inside the test JVM on MicroEmulator, headless, with the record store in memory. */
public final class MicroEmu {

    /** MIDP key codes of the default device. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

    private static Common common;

    private MicroEmu() {
    }

    /**
     * Builds the emulator once per JVM, so every test shares one Common and one record store
     * manager. Later calls return at once. It is synchronized so two callers cannot both build it.
     */
    private static synchronized void init() {
        if (common != null) {
            return;
        }
        // Set before the J2SE display and font classes below are created, so AWT runs without a
        // screen.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources resolve against the running MIDlet's class, or against this class while no
            // MIDlet is current.
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return (m != null ? m.getClass() : MicroEmu.class).getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common c = new Common(context);
        List params = new ArrayList();
        // "--rms memory" keeps the record stores in memory, which is what lets clearRecordStore
        // cast the manager to MemoryRecordStoreManager.
        params.add("--rms");
        params.add("memory");
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        c.initParams(params, device, J2SEDevice.class);
        // The record store manager is bound to the emulator only after initParams has set both up.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // Assigned last, so a step that throws leaves common null and the next call builds it
        // again.
        common = c;
    }

    /** Starts a new Sango as MicroEmulator would and waits until its title menu is up. */
    public static Sango start() throws Exception {
        init();
        // A thread context exists only while the MIDlet is built and made current. The finally
        // clears it even if the constructor throws.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        Sango sango;
        try {
            sango = new Sango();
            MIDletBridge.setCurrentMIDlet(sango);
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletBridge.getMIDletAccess(sango).startApp();
        waitFor(sango, "actionState", 1);
        // setScreen sets actionState before it loads the screen's images: wait until it is done
        synchronized (sango.canvas) {
            return sango;
        }
    }

    /** Ends the MIDlet's game thread, unless the MIDlet has already ended. */
    public static void stop(Sango sango) throws Exception {
        // a MIDlet that quit itself has no context left
        if (MIDletBridge.getMIDletContext(sango) != null) {
            MIDletBridge.getMIDletAccess(sango).destroyApp(true);
        }
        // A fixed 100 ms for the game thread to finish after destroyApp, before the next test
        // starts a MIDlet.
        Thread.sleep(100);
    }

    /** Empties the in-memory record store, as on a new phone. */
    public static void clearRecordStore() {
        init();
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).init();
    }

    /** Presses and releases a key, then waits until the game thread has handled it. */
    public static void press(Sango sango, int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(sango).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        // The 5 s limit is set before the first sleep. On timeout the loop simply ends and no
        // error is raised.
        long end = System.currentTimeMillis() + 5000;
        // keyCode stays nonzero until the game thread takes the key. The first 60 ms let the key
        // arrive before polling starts.
        Thread.sleep(60);
        while (sango.canvas.keyCode != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A further 120 ms for whatever the key set off, such as a screen change, after keyCode is
        // cleared.
        Thread.sleep(120);
    }

    /** From the title: a new game as the ruler of the row (1-7), keys through the opening story to the map. */
    public static void newGame(Sango sango, int row) throws Exception {
        press(sango, FIRE);
        for (int i = 1; i < row; i++) {
            press(sango, DOWN);
        }
        press(sango, FIRE);
        waitFor(sango, "actionState", 23);
        // At most 12 presses. It stops as soon as the story screen (23) is left.
        for (int i = 0; i < 12 && sango.gameData.screen == 23; i++) {
            press(sango, FIRE);
        }
        waitFor(sango, "actionState", 4);
    }

    /** Reads a field of an object, private or not. */
    public static Object get(Object target, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so an inherited field throws
        // NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Waits up to five seconds until a number field of the canvas holds the value. */
    public static void waitFor(Sango sango, String field, int value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // The field must hold a Number and is reread every 20 ms. The AssertionError shows the
        // last value read.
        while (((Number) get(sango.canvas, field)).intValue() != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get(sango.canvas, field) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }
}
