/*
 * Shows the game-over message over a black screen; nothing changes per frame.
 */
package ui.game;

import tools.GfxUtil;
import tools.ScreenConfig;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 5: the party has fallen. Fire ends the game.
 */
public final class GameOverScreen extends Screen {

    public void update() {
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        GfxUtil.drawMessage(g, "全军覆没,游戏结束");
    }

    public void handleKey(int key) {
        // Key -5 or the 5 key (53) asks the MIDlet to end the application.
        if (key == -5 || key == 53) {
            Screen.canvas.midlet.notifyDestroyed();
        }
    }

    public void onHide(int id) {
    }
}
