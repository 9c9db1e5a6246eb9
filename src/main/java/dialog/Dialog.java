/*
 * Shows one dialog text in a black, outlined box near the bottom of the screen and reveals it two
 * characters per update call. show wraps the chosen text to the screen width less 24 and resets
 * the count, so it must run before draw, which otherwise finds lines null. draw prints only the
 * first shown characters, spread across the wrapped lines in order.
 */
package dialog;

import tools.GfxUtil;
import tools.ScreenConfig;

import javax.microedition.lcdui.Graphics;

/**
 * A text box over the bottom of the screen that writes one of the dialog texts out, two
 * characters a frame.
 */
public final class Dialog {

    private final String[] messages;
    private String[] lines;
    private int shown;
    private int length;

    public Dialog(String[] messages) {
        this.messages = messages;
    }

    public void show(int index) {
        this.lines = GfxUtil.wrapText(GfxUtil.font, ScreenConfig.width - 24, this.messages[index]);
        this.length = this.messages[index].length();
        this.shown = 0;
    }

    public void update() {
        if (this.shown < this.length) {
            // The count can pass length by one on odd lengths, which isFinished allows with >=; a
            // five-character text finishes after three updates (2, 4, 6).
            this.shown += 2;
        }
    }

    public boolean isFinished() {
        return this.shown >= this.length;
    }

    public void draw(Graphics g) {
        int lineHeight = GfxUtil.font.getHeight();
        int top = ScreenConfig.height - 16 - this.lines.length * lineHeight;
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.setColor(0);
        g.fillRect(4, top - 8, ScreenConfig.width - 8, this.lines.length * lineHeight + 20);
        g.setColor(0xFFC064);
        g.drawRect(4, top - 8, ScreenConfig.width - 9, this.lines.length * lineHeight + 19);
        g.setColor(0xFFFFFF);
        // left is the number of characters still to reveal: with shown 6 and lines of 4 and 5
        // characters, the first line prints whole and the second prints "ab".
        int left = this.shown;
        for (int i = 0; i < this.lines.length && left > 0; ++i) {
            String line = this.lines[i];
            g.drawString(left < line.length() ? line.substring(0, left) : line, 12, top + i * lineHeight, 0);
            left -= line.length();
        }
    }
}
