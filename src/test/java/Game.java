import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs r6Main in MicroEmulator without a window. Keys go in through MIDletBridge; the game's
 * static fields are read through the MIDlet's class loader, as the game sees them.
 */
class Game {
    /**
     * The negative values are device key codes for the soft keys and arrows; digit keys are sent
     * as their characters, such as '5'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static MIDlet midlet;

    /** Starts a fresh MIDlet with no saved progress and waits for the title screen. */
    static void start() throws Exception {
        // Deleting the record store's file gives a start with no saved progress; a file already
        // absent is no error.
        new File(System.getProperty("user.home"), ".microemulator/suite-null/R6.rs").delete();
        restart();
    }

    /** Starts a fresh MIDlet, ending the one before, and waits for the title screen. */
    static void restart() throws Exception {
        launch();
        waitState(2);
    }

    static void launch() throws Exception {
        if (midlet != null) {
            set("GameCanvas", "running", false);
            Thread.sleep(300);
        }
        // Record stores in files, as in the window, so that saved progress outlives a restart.
        Headless.main(new String[] { "--rms", "file", "r6Main" });
        // Kept so that type() loads game classes through this MIDlet's loader.
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) throws Exception {
        // A class of the same name from the test's own loader would be a separate class with its
        // own static fields.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        // Number lets byte, short and int fields all read as int.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        // Field.set only unboxes with widening: an Integer suits int fields, but a byte or short
        // field needs a Byte or Short.
        field(cls, name).set(null, value);
    }

    /** Calls a static method of the game by its name and number of arguments. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            // Arity tells apart the isBlocked overloads of 2, 3 and 7 parameters; the first match
            // is taken.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The colour (0xRRGGBB) of a pixel of the phone's screen. */
    static int pixel(int x, int y) throws Exception {
        Object display = DeviceFactory.getDevice().getDeviceDisplay();
        // The display keeps its context in a private field, read here to reach the painted screen
        // image.
        Field context = display.getClass().getDeclaredField("context");
        context.setAccessible(true);
        MutableImage screen = ((EmulatorContext) context.get(display)).getDisplayComponent().getDisplayImage();
        // The mask drops the alpha byte.
        return ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Puts the player at a zone-local place, facing a direction 0..7, and lets the camera follow. */
    static void place(int x, int y, int facing) throws Exception {
        set("Stage", "playerX", x);
        set("Stage", "playerY", y);
        set("Stage", "facing", facing);
        set("GameCanvas", "targetCameraX", x - 64);
        set("GameCanvas", "targetCameraY", y - 56);
        // Six frames let the game react to the new place, such as the aim, before the caller
        // checks.
        frames(6);
    }

    static String message() throws Exception {
        return ((String[]) get("GameCanvas", "messageLines"))[0];
    }

    static int state() throws Exception {
        return num("GameCanvas", "gameState");
    }

    static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // The pause gives the event time to reach the game.
        Thread.sleep(60);
    }

    static void release(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(60);
    }

    static void key(int code) throws Exception {
        press(code);
        release(code);
        frames(1);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int code, int count) throws Exception {
        press(code);
        frames(count);
        release(code);
    }

    /** Waits until that many whole frames have been painted. */
    static void frames(int count) throws Exception {
        // One frame more than asked, as the frame under way may already be partly painted.
        int end = num("GameCanvas", "frameTick") + count + 1;
        waitFor(() -> num("GameCanvas", "frameTick") >= end);
    }

    static void waitState(int wanted) throws Exception {
        waitFor(() -> state() == wanted);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 seconds, reporting the state reached.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state());
            }
            Thread.sleep(20);
        }
    }

    /** From the title or mission select: the mission's loading, briefing and area intro to play. */
    static void play(int mission) throws Exception {
        // State 2 is the title, 3 mission select, 17 a text page, 71 the area intro and 6 play.
        if (state() == 2) {
            key(LEFT_SOFT);
            key('5');
            waitState(3);
        }
        // DOWN skips locked missions, so every mission up to the one asked for must be unlocked.
        for (int i = 1; i < mission; i++) {
            key(DOWN);
        }
        key('5');
        waitState(17);
        // The briefing is paged with DOWN until it gives way to the area intro.
        while (state() == 17) {
            key(DOWN);
        }
        waitState(71);
        frames(10);
        key('5');
        waitState(6);
    }

    /** Shoots the guard in this slot from a place facing it, which it flashes for, and waits for it to fall. */
    static void shoot(int slot, int x, int y, int facing) throws Exception {
        place(x, y, facing);
        // The shot goes at the guard only when the facing finds it.
        assertEquals("the guard faced flashes", slot, num("GameCanvas", "aimedGuard"));
        key('5');
        // Type 100 marks a fallen guard; the field is a short.
        waitFor(() -> (Short) guard(slot, "type") == 100);
    }

    /** A field of the guard in this slot of GameCanvas.guards. */
    static Object guard(int slot, String field) throws Exception {
        Object guard = ((Object[]) get("GameCanvas", "guards"))[slot];
        Field f = guard.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(guard);
    }

    /** The id of the options menu item under the cursor. */
    static int menuId() throws Exception {
        byte[][] ids = (byte[][]) get("GameCanvas", "menuItemIds");
        return ids[num("GameCanvas", "menuPage")][num("GameCanvas", "menuCursor")];
    }

    /** Moves the options cursor to the item with this id and selects it. */
    static void choose(int id) throws Exception {
        point(id);
        key('5');
    }

    /** Opens the options menu if needed and moves its cursor to the item with this id. */
    static void point(int id) throws Exception {
        if (!(Boolean) get("GameCanvas", "optionsOpen")) {
            key(LEFT_SOFT);
        }
        // A page holds seven items, as the cursor wraps from 0 to 6, so seven presses visit each.
        for (int i = 0; i < 7 && menuId() != id; i++) {
            key(DOWN);
        }
        if (menuId() != id) {
            throw new AssertionError("no menu item " + id);
        }
    }
}
