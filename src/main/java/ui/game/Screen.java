package ui.game;

import elements.PartyMember;
import ui.MainCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * A screen the canvas shows: 1 is the field, 5 is game over; the battle has none of its own.
 */
public abstract class Screen {

    // The battle's loading step, 7 to 10.
    public static int loadStep;
    /**
     * Shared by every screen; slot i matches heroNames[i] and the battle's heroes[i].
     */
    public static PartyMember[] party;
    // The dialog texts.
    public static String[] messages;
    public static boolean tutorialMode;
    // The canvas that shows the screens.
    public static MainCanvas canvas;

    public abstract void update();

    public abstract void paint(Graphics g);

    public abstract void handleKey(int key);

    // Called on the screen being left, with the id of the one it goes to.
    public abstract void onHide(int id);

    public final void changeScreen(int id) {
        // onHide runs while this screen is still current, before the canvas switches.
        onHide(id);
        canvas.changeScreen(id);
    }
}
