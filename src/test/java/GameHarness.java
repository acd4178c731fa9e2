import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts WaveGame in MicroEmulator headless (once a JVM) and presses the phone's keys. */
public class GameHarness {

    public static WaveGame start() throws Exception {
        // Headless starts only once per JVM, so a MIDlet still running from an earlier test is
        // reused instead of started again.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof WaveGame)) {
            // Cleared so that a wait for state 0 cannot pass on a value left by a MIDlet that
            // ended.
            WaveGame.screenState = -1;
            // The system class loader makes the MIDlet's classes the ones the tests see. The casts
            // to WaveGame and the reads of its static fields depend on it.
            Headless.main(new String[] {"--device", "siemens/device.xml", "--usesystemclassloader", "WaveGame"});
            waitFor("the MIDlet", new Condition() {
                public boolean met() {
                    return MIDletBridge.getCurrentMIDlet() instanceof WaveGame;
                }
            });
        }
        return (WaveGame) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and skips the splash stages to the main menu. */
    public static WaveGame startToMenu() throws Exception {
        WaveGame game = start();
        waitFor("the main menu", new Condition() {
            public boolean met() throws Exception {
                if (WaveGame.screenState == 0) {
                    return true;
                }
                // Checked on every 50 ms poll, so each splash stage gets its own SOFT2 press until
                // state 0 is reached.
                if (current() instanceof SplashScreen) {
                    press("SOFT2");
                }
                return false;
            }
        });
        return game;
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Presses and releases a key of the device profile, as the emulator's keyboard does. */
    public static void press(String name) throws Exception {
        hold(name, 0);
    }

    /** Holds a key down for ms milliseconds: the game loop reads the key that is held. */
    public static void hold(String name, long ms) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        java.util.Enumeration e = DeviceFactory.getDevice().getButtons().elements();
        while (e.hasMoreElements()) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                // One-character names such as "5" are digit keys and pass their character. Longer
                // names such as "SOFT2" pass '\0'.
                char c = name.length() == 1 ? name.charAt(0) : '\0';
                input.buttonPressed(b, c);
                Thread.sleep(ms);
                input.buttonReleased(b, c);
                return;
            }
        }
        throw new IllegalArgumentException("no key " + name);
    }

    /** Selects item index of the current list with the arrow keys and the select key. */
    public static void choose(int index) throws Exception {
        final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) waitForCurrent(javax.microedition.lcdui.List.class);
        // Each press waits for the selection to change before the next one, so presses are not
        // sent faster than the list handles them.
        while (list.getSelectedIndex() != index) {
            final int from = list.getSelectedIndex();
            press(from < index ? "DOWN" : "UP");
            waitFor("the selection to move", new Condition() {
                public boolean met() {
                    return list.getSelectedIndex() != from;
                }
            });
        }
        press("SELECT");
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // The condition is checked before the deadline, so one already met returns without
        // sleeping. Otherwise it is polled every 50 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public static void waitForScreen(final int state) throws Exception {
        waitFor("screen " + state, new Condition() {
            public boolean met() {
                return WaveGame.screenState == state;
            }
        });
    }

    /** Presses a key, then waits for the game's screen state and a new displayable. */
    public static Displayable pressFor(String key, int state) throws Exception {
        // Taken before the key so that waitForNew can tell the screen the key leads to from the
        // one it was pressed on.
        Displayable before = current();
        press(key);
        return waitForNew(before, state);
    }

    /** Chooses a list item, then waits for the game's screen state and a new displayable. */
    public static Displayable chooseFor(int index, int state) throws Exception {
        Displayable before = waitForCurrent(javax.microedition.lcdui.List.class);
        choose(index);
        return waitForNew(before, state);
    }

    private static Displayable waitForNew(final Displayable before, final int state) throws Exception {
        waitFor("screen " + state, new Condition() {
            public boolean met() {
                // A screen the game shows again as the same object never counts as new, so such a
                // wait runs to the timeout. The null check covers the gap while screens change.
                return WaveGame.screenState == state && current() != before && current() != null;
            }
        });
        settle();
        return current();
    }

    public static Displayable waitForCurrent(final Class type) throws Exception {
        waitFor("a " + type.getName(), new Condition() {
            public boolean met() {
                return type.isInstance(current());
            }
        });
        settle();
        return current();
    }

    /** The emulator gives the soft keys the commands of a new screen just after it becomes current. */
    private static void settle() throws Exception {
        Thread.sleep(100);
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
