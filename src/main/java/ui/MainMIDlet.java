/*
 * Starts the game: the first startApp builds the canvas and starts its frame thread, and later
 * calls only show it again; destroyApp ends the frame loop.
 */
package ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet {

    private MainCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
            new Thread(this.canvas).start();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.running = false;
    }
}
