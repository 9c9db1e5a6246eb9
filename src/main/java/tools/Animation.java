package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation. The /AnmiationBin/ file is plain bytes: frame width, frame height, the
 * number of actions, then the frame count of each action. The image holds one row of frames per
 * action, frames left to right. Frames are drawn with (x, y) at their bottom centre.
 */
public final class Animation {

    public int frame;
    public int action;
    private Image image;
    private final int frameWidth;
    private final int frameHeight;
    private final int[] frameCounts;

    public Animation(String binPath, String imagePath, int action) {
        byte[] data = GfxUtil.loadBytes(binPath);
        // Masked to read each byte as 0 to 255 rather than a signed value.
        this.frameWidth = data[0] & 0xFF;
        this.frameHeight = data[1] & 0xFF;
        this.frameCounts = new int[data[2] & 0xFF];
        for (int i = 0; i < this.frameCounts.length; ++i) {
            // One count per action, starting at byte 3.
            this.frameCounts[i] = data[3 + i] & 0xFF;
        }
        this.image = GfxUtil.loadImage(GfxUtil.loadBytes(imagePath));
        setAction(action);
    }

    public void setAction(int action) {
        this.action = action;
        this.frame = 0;
    }

    /**
     * Moves to the next frame. Past the action's last frame it wraps to 0 and returns true.
     */
    public boolean advance() {
        // An action of one frame wraps on every call and always returns true.
        if (++this.frame >= this.frameCounts[this.action]) {
            this.frame = 0;
            return true;
        }
        return false;
    }

    public void draw(Graphics g, int x, int y) {
        g.setClip(x - this.frameWidth / 2, y - this.frameHeight, this.frameWidth, this.frameHeight);
        // The strip is shifted left by frame widths and up by action rows so the wanted cell lands
        // in the clip; frameWidth 32 at frame 2 shifts it 64 px.
        g.drawImage(this.image, x - this.frameWidth / 2 - this.frame * this.frameWidth, y - this.frameHeight - this.action * this.frameHeight, 0);
        // The clip is reset so later drawing is not confined to this frame.
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
    }

    public void release() {
        // Must not be drawn after this, since the image is gone.
        this.image = null;
    }
}
