package tools;

/**
 * The screen the game lays out for. The canvas sets width, height and the ring's centre from its
 * own size; the defaults are the 240x320 layout, where scaleLevel equals scaleOffset.
 */
public final class ScreenConfig {

    public static int width = 240;
    public static int height = 320;
    // Centre of the battle's action ring, between the foes' row and the heroes' row.
    public static int originX = 120;
    public static int originY = 150;
    /**
     * setSize leaves scaleLevel and scaleOffset as they are.
     */
    public static int scaleLevel = 4;
    public static int scaleOffset = 4;

    public static void setSize(int w, int h) {
        width = w;
        height = h;
        originX = w / 2;
        // The ring's centre is 10 px above the screen's middle; 240x320 gives (120, 150), the
        // defaults.
        originY = h / 2 - 10;
    }
}
