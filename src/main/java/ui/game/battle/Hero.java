package ui.game.battle;

import elements.Actor;
import tools.Animation;

/**
 * A hero on the battle field. Actions: 0 up, 1 down, 2 left, 3 right, 4 to 7 the same facings'
 * attack or throw poses, 8 death.
 */
public final class Hero extends Actor {

    public boolean acting;
    public boolean dead;
    public int damage;
    public int hpChange;
    public int mpChange;

    public Hero(int jobId) {
        // jobId picks the juese files; the animation starts on action 0, facing up.
        this.animation = new Animation("/AnmiationBin/juese" + jobId, "/AnmiationImg/juese" + jobId + ".png", 0);
    }
}
