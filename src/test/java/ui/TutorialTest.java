/*
 * Plays the tutorial battle by following each hint in turn. Attacks, skills and items go through
 * the ring, and every hint is closed with closeHint. The tutorial ends without raising the level
 * or keeping experience, and it then switches the tutorial flag off. A second test checks that a
 * wrong slot shows its hint and returns the ring to slot 0.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.game.Screen;

public class TutorialTest {

    @Test
    public void followingTheHintsWinsTheTutorial() {
        Play play = new Play(true);
        play.closeHint();
        for (int hero = 0; hero < 3; ++hero) {
            play.choose(0);
            play.key(Play.DOWN);
            play.key(Play.DOWN);
            // Two DOWN presses move the target from foe 0 to foe 2.
            assertEquals(2, play.battle.activeFoe);
            play.key(Play.FIRE);
        }
        play.closeHint();
        for (int hero = 0; hero < 3; ++hero) {
            play.choose(0);
            assertEquals(0, play.battle.activeFoe);
            play.key(Play.FIRE);
        }
        play.closeHint();
        for (int hero = 0; hero < 3; ++hero) {
            play.choose(4);
            play.key(Play.FIRE);
            assertEquals(12, play.state());
            play.key(Play.FIRE);
        }
        play.closeHint();
        // After three hints, the battle is at stage 3.
        assertEquals(3, play.battle.battleStage);
        for (int hero = 0; hero < 3; ++hero) {
            play.choose(1);
            play.key(Play.FIRE);
            play.key(Play.FIRE);
            assertEquals(9, play.state());
        }
        play.closeHint();
        // The loop stops early once the battle reaches state 35.
        for (int hero = 0; hero < 3 && play.state() != 35; ++hero) {
            play.choose(4);
            play.key(Play.DOWN);
            play.key(Play.DOWN);
            play.key(Play.FIRE);
            play.key(Play.FIRE);
            for (int i = 0; i < 300 && play.state() != 1 && play.state() != 35; ++i) {
                play.frame();
            }
        }
        assertEquals(35, play.state());
        int level = Screen.party[0].level;
        // FIRE is pressed through the closing screens, up to 20 times, until the field returns.
        for (int i = 0; i < 20 && play.canvas.screen == play.battle; ++i) {
            play.key(Play.FIRE);
        }
        assertSame(play.canvas.gameScene, play.canvas.screen);
        assertEquals(level, Screen.party[0].level);
        // Tutorial experience is not kept: the level is unchanged and experience is zero.
        assertEquals(0, Screen.party[0].exp);
        assertFalse(Screen.tutorialMode);
    }

    @Test
    public void aWrongChoiceShowsItsHintAndComesBack() {
        Play play = new Play(true);
        play.closeHint();
        play.choose(1);
        play.closeHint();
        play.until(1);
        // After the wrong choice's hint, the ring turns back to slot 0.
        assertEquals(0, play.battle.slotIndex);
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        play.closeHint();
        assertEquals(2, play.state());
        // The tutorial flag stays on while the tutorial runs.
        assertTrue(Screen.tutorialMode);
    }
}
