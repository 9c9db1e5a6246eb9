package ui.game.battle;

import tools.Animation;
import ui.game.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * A job's rage special playing out on the foe targetIndex. It strikes for three times the hero's
 * attack plus value, less the foe's defense. draw plays the special's effect; once it has
 * played, result sets the damage and returns state 6, which applies it.
 */
public final class ItemMenu {

    private final int value;
    private final BattleScene scene;
    private final Animation effect;
    private boolean played;

    public ItemMenu(int jobId, int value, BattleScene scene) {
        this.value = value;
        this.scene = scene;
        this.effect = new Animation("/AnmiationBin/jueji" + jobId, "/AnmiationImg/jueji" + jobId + ".png", 0);
    }

    public void draw(Graphics g) {
        if (this.played) {
            return;
        }
        // Drawn at targetIndex whether or not that foe is still standing.
        this.effect.draw(g, this.scene.foes[this.scene.targetIndex].x, this.scene.foes[this.scene.targetIndex].y);
        // Played once the effect wraps past its last frame.
        this.played = this.effect.advance();
    }

    public int result() {
        if (!this.played) {
            return -1;
        }
        Monster foe = this.scene.foes[this.scene.targetIndex];
        // Job 0's attack of 30 gives 90 + value; with value 20 against defense 5 that is 105.
        foe.damage = Screen.party[this.scene.activeHero].attack * 3 + this.value - foe.defense;
        foe.targeted = true;
        return 6;
    }

    public void close() {
        this.effect.release();
    }
}
