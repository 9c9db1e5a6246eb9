package ui.game.battle;

import control.GameData;
import elements.Actor;
import elements.SpriteSet;
import tools.Animation;

/**
 * A foe on the battle field, with its stats from GameData.monsterData by type. Actions: 0 up,
 * 1 down, 2 left, 3 right, 4 falling, 5 lying defeated.
 */
public final class Monster extends Actor {

    // The sprite set the field loads and the battle decodes and draws from.
    public static SpriteSet sprites = new SpriteSet();

    public int hp;
    public int attack;
    public int defense;
    public int expValue;
    public int goldValue;
    public int damage;
    public boolean defeated;
    public boolean targeted;

    public Monster(int type) {
        int[] stats = GameData.monsterData[type];
        this.hp = stats[0];
        this.attack = stats[1];
        this.defense = stats[2];
        this.expValue = stats[3];
        this.goldValue = stats[4];
        // type indexes both monsterData and the guaiwu files.
        this.animation = new Animation("/AnmiationBin/guaiwu" + type, "/AnmiationImg/guaiwu" + type + ".png", 0);
    }

    // Plays the fall one frame on; true once it has played through.
    public boolean checkDefeat() {
        // setAction resets the frame to 0, so the actor's frame is copied back after it.
        this.animation.setAction(4);
        this.animation.frame = this.frame;
        // Only animation.frame moves; the actor's own frame field is left as it was.
        return this.animation.advance();
    }
}
