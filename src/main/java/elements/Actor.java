package elements;

import tools.Animation;

import javax.microedition.lcdui.Graphics;

/**
 * A figure on the battle field, standing at (x, y): the bottom centre of its frame.
 */
public class Actor {

    public int x;
    public int y;
    public int action;
    public int frame;
    public int frameWidth;
    public int frameHeight;
    public Animation animation;
    // {left, top, right, bottom} from (x, y)
    public int[] hitBox;

    public void setAction(int action) {
        this.action = action;
        // Changing the action always restarts it at frame 0.
        this.frame = 0;
    }

    /**
     * Sets the actor up once it is sized: its box is width wide and a frame high, standing on the
     * line offsetY below y. reach and flip are not read by the battle.
     */
    public void setRange(int offsetY, int width, int reach, boolean flip) {
        // frameHeight must already be set. Example: width 40, frameHeight 60, offsetY 0 gives
        // {-20, -60, 20, 0}.
        this.hitBox = new int[]{-width / 2, offsetY - this.frameHeight, width / 2, offsetY};
    }

    public void draw(Graphics g) {
        this.animation.draw(g, this.x, this.y);
    }

    public void release() {
        this.animation.release();
    }
}
