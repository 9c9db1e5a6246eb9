package ui;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import control.GameData;
import ui.game.Screen;
import ui.game.battle.BattleScene;

/**
 * Plays the game headless on MicroEmulator's lcdui, frame by frame as the canvas does.
 */
public final class Play {

    /**
     * Key codes passed straight to keyPressed.
     */
    public static final int FIRE = -5;
    public static final int BACK = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    static {
        // MicroEmulator needs a device before any lcdui Image or Graphics is made; the static
        // block sets it up once, before the fields below create the canvas and the off-screen
        // image.
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are read from the test classpath.
                return Play.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
    }

    public final MainCanvas canvas = new MainCanvas(null);
    public final BattleScene battle;
    /**
     * Off-screen 240 by 320 target, so paint code runs on every step as it would on the device.
     */
    private final Graphics graphics = Image.createImage(240, 320).getGraphics();

    // A new game whose first battle is loaded, with the tutorial on or off.
    public Play(boolean tutorial) {
        this.canvas.newGame();
        // Screen keeps static state shared by all tests, so every game sets the tutorial flag
        // itself.
        Screen.tutorialMode = tutorial;
        load();
        this.battle = this.canvas.battleScene;
    }

    // A new game whose first battle is against the encounter table's group, without the tutorial.
    public Play(int group) {
        this.canvas.newGame();
        Screen.tutorialMode = false;
        // The battle is started before the loading frames run, so the loaded battle is this
        // group's.
        this.canvas.startBattle(GameData.encounters[group]);
        load();
        this.battle = this.canvas.battleScene;
    }

    public void load() {
        // No frame limit: if loading never clears, this loops forever.
        while (this.canvas.loading) {
            this.canvas.frame();
        }
    }

    public void frame() {
        this.canvas.frame();
        // Painting after every frame and key runs the drawing code too.
        this.canvas.paint(this.graphics);
    }

    public void key(int key) {
        this.canvas.keyPressed(key);
        this.canvas.paint(this.graphics);
    }

    public void frames(int n) {
        for (int i = 0; i < n; ++i) {
            frame();
        }
    }

    public int state() {
        return this.battle.currentState.stateId;
    }

    // Runs frames until the battle is in the state; fails after 500 frames.
    public void until(int state) {
        // 500 frames bound the wait, so a wrong state fails and reports the state reached.
        for (int i = 0; i < 500 && state() != state; ++i) {
            frame();
        }
        assertTrue("state " + state + " not reached, at " + state(), state() == state);
    }

    // Runs frames until a hint is written out, and closes it with fire.
    public void closeHint() {
        until(24);
        // Up to 100 frames let the hint text finish writing before fire closes it.
        for (int i = 0; i < 100 && !this.battle.dialog.isFinished(); ++i) {
            frame();
        }
        key(FIRE);
    }

    // Runs frames until the ring takes a choice, turns it to the slot and picks it.
    public void choose(int slot) {
        until(1);
        // No bound: a slot the ring never reaches loops forever.
        while (this.battle.slotIndex != slot) {
            key(RIGHT);
            // Twenty frames let the ring finish turning before the next press or check.
            for (int i = 0; i < 20; ++i) {
                frame();
            }
        }
        key(FIRE);
    }
}
