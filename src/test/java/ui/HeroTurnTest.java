/*
 * Plays single hero turns to check targeting, the thrower's ranged strike, item healing and
 * emptying of the bag, passing, and fleeing. Each test starts from a fresh Play. Party and bag
 * state is set through static fields before the ring is used, and the effects are read back once
 * the battle returns to the state where the ring takes a choice.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import elements.ItemBag;
import ui.game.Screen;
import ui.game.battle.Monster;

public class HeroTurnTest {

    @Test
    public void targetsCycleOverStandingFoesAndAFoeAtZeroFalls() {
        Play play = new Play(0);
        // With foe 1 down, target cycling has to skip it.
        play.battle.foes[1].defeated = true;
        play.choose(0);
        play.key(Play.DOWN);
        // From 0, DOWN jumps past the fallen foe 1 to 2, then wraps to 0; UP wraps back from 0 to
        // 2.
        assertEquals(2, play.battle.activeFoe);
        play.key(Play.DOWN);
        assertEquals(0, play.battle.activeFoe);
        play.key(Play.UP);
        assertEquals(2, play.battle.activeFoe);
        // BACK leaves targeting without using the turn, so the same hero gets the ring again.
        play.key(Play.BACK);
        play.until(1);
        assertEquals(0, play.battle.activeHero);
        Monster foe = play.battle.foes[0];
        foe.hp = 1;
        // The first FIRE picks the ring's slot and the second confirms the target, here foe 0.
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        play.until(23);
        assertTrue(foe.defeated);
        // The fallen foe shows action 4 at state 23 and action 5 once the ring is back, and the
        // turn moves to hero 1.
        assertEquals(4, foe.action);
        play.until(1);
        assertEquals(5, foe.action);
        assertEquals(1, play.battle.activeHero);
    }

    @Test
    public void theThrowerHitsFromWhereHeStands() {
        Play play = new Play(0);
        // The first hero passes, so the turn moves to hero 1 before the attack.
        play.choose(2);
        play.choose(0);
        Monster foe = play.battle.foes[0];
        int hp = foe.hp;
        int x = play.battle.heroes[1].x;
        play.key(Play.FIRE);
        play.until(29);
        assertTrue(play.battle.flyAnimation != null);
        play.until(33);
        play.until(1);
        assertEquals(2, play.battle.activeHero);
        assertEquals(hp - (Screen.party[1].attack - foe.defense), foe.hp);
        assertFalse(play.battle.heroes[1].dead);
        assertTrue(play.battle.heroes[1].action < 4);
        // The hero keeps his x, so the blow comes from the flying animation, which is cleared once
        // it has landed.
        assertEquals(x, play.battle.heroes[1].x);
        assertNull(play.battle.flyAnimation);
    }

    @Test
    public void anItemHealsAPercentPlusAFlatAmountCappedAndLeavesTheBag() {
        Play play = new Play(0);
        Screen.party[1].hp = 10;
        // One use empties this entry, so it leaves the bag later in the test.
        ItemBag.items[1][1] = 1;
        play.choose(1);
        assertEquals(7, play.state());
        play.key(Play.FIRE);
        play.key(Play.DOWN);
        assertEquals(1, play.battle.selectedHero);
        play.key(Play.FIRE);
        // The first entry was used, and its count drops to 2.
        assertEquals(2, ItemBag.items[0][1]);
        play.until(1);
        // 30 percent of 160 in 16.16 fixed point is 47, then 20 more.
        assertEquals(10 + 47 + 20, Screen.party[1].hp);
        assertEquals(1, play.battle.activeHero);
        play.choose(1);
        play.key(Play.DOWN);
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        play.until(1);
        // The second entry is used on hero 0, restoring mp to its maximum, and the emptied entry
        // leaves the bag.
        assertEquals(Screen.party[0].maxMp, Screen.party[0].mp);
        assertEquals(1, ItemBag.items.length);
        ItemBag.items = new int[0][];
        play.choose(1);
        // With the bag empty, the description shows the empty-bag text, and FIRE stays in the item
        // state.
        assertEquals("无道具", play.battle.descriptionLines[0]);
        play.key(Play.FIRE);
        assertEquals(7, play.state());
    }

    @Test
    public void passingHandsTheTurnOnAndAfterTheLastHeroTheFoesAct() {
        Play play = new Play(0);
        play.choose(2);
        play.until(1);
        assertEquals(1, play.battle.activeHero);
        play.choose(2);
        play.choose(2);
        // Once the last hero passes, one frame brings the battle to state 16.
        play.frame();
        assertEquals(16, play.state());
    }

    @Test
    public void fleeingFailsAgainstTheStrongGroupAndElseReturnsToTheField() {
        Play play = new Play(3);
        // This group includes a foe worth at least 50 experience.
        assertTrue(play.battle.foes[1].expValue >= 50);
        play.battle.random = new Random(2);
        play.choose(3);
        assertEquals(27, play.state());
        play.key(Play.FIRE);
        // After the failed flight, the turn goes on to hero 1.
        play.until(1);
        assertEquals(1, play.battle.activeHero);

        play = new Play(1);
        play.battle.heroes[2].dead = true;
        Screen.party[2].hp = 0;
        play.battle.random = new Random(2);
        play.choose(3);
        assertSame(play.canvas.gameScene, play.canvas.screen);
        // A successful flight returns to the field, and the fallen hero comes back with 1 hp.
        assertEquals(1, Screen.party[2].hp);
    }
}
