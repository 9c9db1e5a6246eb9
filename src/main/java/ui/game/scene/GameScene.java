/*
 * Shows the field. loadData reads the raw bytes of the shared sprite set and the dialog texts;
 * paint draws each hero's level, HP and MP and the current field message into an off-screen image,
 * then copies that image to the canvas. Key -5 or 5 starts a battle against a random group that is
 * never group 0. loadData must run before paint, which reads Screen.messages.
 */
package ui.game.scene;

import control.GameData;
import elements.SpriteSet;
import tools.GfxUtil;
import tools.ScreenConfig;
import ui.game.Screen;
import ui.game.battle.Monster;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field, screen 1: the party's state, and fire starts a battle against a group from the
 * encounter table.
 */
public final class GameScene extends Screen {

    // The field's own line; the tutorial's hints follow it at messageBase + 1 to + 9.
    public static int messageBase = 0;

    /**
     * This is the same object Monster.sprites refers to, so the bytes loaded here are the ones the
     * battle decodes.
     */
    public SpriteSet sprites = Monster.sprites;
    public Image sceneImage;
    public Graphics sceneGraphics;
    private final Random random = new Random();

    public GameScene() {
        // The buffer is sized once, so ScreenConfig must already hold the canvas size when this
        // runs.
        this.sceneImage = Image.createImage(ScreenConfig.width, ScreenConfig.height);
        this.sceneGraphics = this.sceneImage.getGraphics();
    }

    // The field's data: the bytes of the sprite set and the dialog texts, one a line.
    public void loadData() {
        this.sprites.numberData = GfxUtil.loadBytes("/systemMenu/shuzi.png");
        this.sprites.barData = GfxUtil.loadBytes("/systemMenu/xuetiao.png");
        this.sprites.rageBarData = GfxUtil.loadBytes("/systemMenu/nuqikuang.png");
        this.sprites.hpFrameData = GfxUtil.loadBytes("/systemMenu/xuekuang.png");
        this.sprites.mpFrameData = GfxUtil.loadBytes("/systemMenu/lankuang.png");
        this.sprites.cursorData = GfxUtil.loadBytes("/systemMenu/guangbiao.png");
        this.sprites.itemIconData = GfxUtil.loadBytes("/systemMenu/tubiao.png");
        this.sprites.digitData = GfxUtil.loadBytes("/systemMenu/shuzi2.png");
        String text;
        try {
            // A missing UTF-8 decoder turns into an unchecked exception.
            text = new String(GfxUtil.loadBytes("/text/dialog.txt"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        // With an unlimited width, wrapText breaks only at '\n', so each line of the file becomes
        // one message, indexed from 0.
        Screen.messages = GfxUtil.wrapText(GfxUtil.font, Integer.MAX_VALUE, text);
    }

    public void update() {
    }

    public void paint(Graphics g) {
        this.sceneGraphics.setClip(0, 0, this.sceneImage.getWidth(), this.sceneImage.getHeight());
        this.sceneGraphics.setColor(0x305020);
        this.sceneGraphics.fillRect(0, 0, this.sceneImage.getWidth(), this.sceneImage.getHeight());
        this.sceneGraphics.setFont(GfxUtil.font);
        this.sceneGraphics.setColor(0xFFFFFF);
        int lineHeight = GfxUtil.font.getHeight();
        for (int i = 0; i < Screen.party.length; ++i) {
            this.sceneGraphics.drawString(GameData.heroNames[i] + " Lv" + Screen.party[i].level + " HP " + Screen.party[i].hp + "/" + Screen.party[i].maxHp
                    + " MP " + Screen.party[i].mp + "/" + Screen.party[i].maxMp, 10, 20 + i * lineHeight, 0);
        }
        // The message is centred horizontally, with its top at mid-height.
        this.sceneGraphics.drawString(Screen.messages[messageBase], ScreenConfig.width / 2, ScreenConfig.height / 2, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.drawImage(this.sceneImage, 0, 0, 0);
    }

    public void handleKey(int key) {
        if (key == -5 || key == 53) {
            // Shifting the sign bit off keeps the value non-negative, so the modulo gives 0 to
            // length-2 and the +1 skips the tutorial group: with four groups, a value of 7 gives 7
            // % 3 = 1, which picks group 2.
            Screen.canvas.startBattle(GameData.encounters[1 + (this.random.nextInt() >>> 1) % (GameData.encounters.length - 1)]);
        }
    }

    public void onHide(int id) {
    }
}
