package ui.game.battle;

import control.GameData;
import tools.Animation;
import ui.game.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * A skill playing out: a hero's skill on the foe targetIndex (or on every standing foe), or, for
 * foeSide, the foe activeFoe's skill on the hero targetIndex. draw plays the skill's effect;
 * once it has played, result sets the damage (GameData.skillData) and returns the state that
 * applies it.
 */
public final class ActionMenu {

    private final int skill;
    private final BattleScene scene;
    private final boolean foeSide;
    private final Animation effect;
    private boolean played;

    public ActionMenu(int skill, BattleScene scene, boolean foeSide) {
        this.skill = skill;
        this.scene = scene;
        this.foeSide = foeSide;
        int animation = GameData.skillData[skill][4];
        // The effect file is picked by skillData column 4; animation 3 loads jineng03. close
        // releases it.
        this.effect = new Animation("/AnmiationBin/jineng0" + animation, "/AnmiationImg/jineng0" + animation + ".png", 0);
    }

    private boolean hits(int foe) {
        // A defeated foe is never hit, even when it is the target.
        return !this.scene.foes[foe].defeated && (foe == this.scene.targetIndex || GameData.skillData[this.skill][5] == 1);
    }

    public void draw(Graphics g) {
        if (this.played) {
            return;
        }
        if (this.foeSide) {
            // A foe's skill is drawn only on its one target hero.
            this.effect.draw(g, this.scene.heroes[this.scene.targetIndex].x, this.scene.heroes[this.scene.targetIndex].y);
        }
        else {
            for (int i = 0; i < this.scene.foes.length; ++i) {
                if (hits(i)) {
                    this.effect.draw(g, this.scene.foes[i].x, this.scene.foes[i].y);
                }
            }
        }
        // played turns true after the last frame is drawn, so draw must run every frame for the
        // skill to finish.
        this.played = this.effect.advance();
    }

    public int result() {
        if (!this.played) {
            return -1;
        }
        int[] row = GameData.skillData[this.skill];
        if (this.foeSide) {
            Hero hero = this.scene.heroes[this.scene.targetIndex];
            // Nothing clamps this. A foe of attack 40 using skill 0 on defense 8 deals 40 + 30 - 8
            // = 62.
            hero.damage = this.scene.foes[this.scene.activeFoe].attack * row[2] / 100 + row[1] - Screen.party[this.scene.targetIndex].defense;
            hero.acting = true;
            // -1 while the effect plays; 21 for a hit on a hero, 6 for hits on foes.
            return 21;
        }
        // Heroes use magic: magic 28 with skill 6 gives 28 + 30 = 58, or 53 after a foe's defense
        // of 5.
        int power = Screen.party[this.scene.activeHero].magic * row[2] / 100 + row[1];
        for (int i = 0; i < this.scene.foes.length; ++i) {
            if (hits(i)) {
                this.scene.foes[i].damage = power - this.scene.foes[i].defense;
                this.scene.foes[i].targeted = true;
            }
        }
        return 6;
    }

    public void close() {
        this.effect.release();
    }
}
