/*
 * Starts a new game without the tutorial and checks that the first battle opens with three heroes,
 * that it shares the field's sprites, and that a plain strike removes attack less defense.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import ui.game.Screen;
import ui.game.battle.Monster;

public class StartTest {

    @Test
    public void newGameOpensABattleAndAHeroAttacks() {
        Play play = new Play(false);
        assertSame(play.battle, play.canvas.screen);
        assertSame(play.canvas.gameScene.sprites, Monster.sprites);
        assertEquals(3, play.battle.heroes.length);
        Monster foe = play.battle.foes[0];
        int hp = foe.hp;
        play.choose(0);
        assertEquals(2, play.state());
        play.key(Play.FIRE);
        // The strike lands only after its animation frames have run, so frames are stepped until
        // the foe's hp changes, with 200 as the limit.
        for (int i = 0; i < 200 && foe.hp == hp; ++i) {
            play.frame();
        }
        assertEquals(hp - (Screen.party[0].attack - foe.defense), foe.hp);
    }
}
