/*
 * Drives whole battles through the Play harness to check how a battle ends: foe strikes and the
 * rage cap, defeat leading to the game-over screen, and victory paying experience, levels and
 * rewards before the field returns. A last case checks that a new battle can start from the field.
 * Each test builds its own Play, but the party and the item bag are read through static fields.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import control.GameData;
import elements.ItemBag;
import ui.game.Screen;
import ui.game.battle.Monster;

public class BattleEndTest {

    @Test
    public void eachFoeStrikesALivingHeroAndRageRisesToAtMostAHundred() {
        Play play = new Play(0);
        int lost = 0;
        for (int i = 0; i < 3; ++i) {
            // Rage starts at 95, so any gain from being struck passes 100 and shows the clamp.
            Screen.party[i].defense = 8;
            Screen.party[i].rage = 95;
            lost += Screen.party[i].hp;
        }
        for (int i = 0; i < 3; ++i) {
            play.choose(2);
        }
        play.until(1);
        assertEquals(0, play.battle.activeHero);
        assertEquals(1, play.battle.battleStage);
        for (int i = 0; i < 3; ++i) {
            lost -= Screen.party[i].hp;
            // A hero left at full hp was not struck and keeps 95; a struck hero reads exactly 100.
            assertEquals(Screen.party[i].hp == Screen.party[i].maxHp ? 95 : 100, Screen.party[i].rage);
        }
        // Each term is a strike of 18, 20 or 18 less the defense of 8, so the three heroes lose 10
        // + 12 + 10 = 32 hp in all.
        assertEquals((18 - 8) + (20 - 8) + (18 - 8), lost);
    }

    @Test
    public void whenEveryHeroFallsTheGameIsOver() {
        Play play = new Play(0);
        for (int i = 0; i < 3; ++i) {
            // With one hp, any strike that lands fells a hero.
            Screen.party[i].hp = 1;
        }
        for (int i = 0; i < 3; ++i) {
            play.choose(2);
        }
        // The 500-frame bound makes a battle that never ends fail the assertion below instead of
        // hanging.
        for (int i = 0; i < 500 && play.canvas.screen == play.battle; ++i) {
            play.frame();
        }
        assertSame(play.canvas.gameOverScreen, play.canvas.screen);
        for (int i = 0; i < 3; ++i) {
            assertEquals(8, play.battle.heroes[i].action);
            // After the game-over screen opens, each hero's hp reads 1 again.
            assertEquals(1, Screen.party[i].hp);
        }
        assertNull(play.battle.optionImages);
    }

    @Test
    public void victoryPaysExperienceLevelsAndRewardsThenShowsTheField() {
        Play play = new Play(0);
        // A fixed seed makes the battle's random outcomes repeat on every run.
        play.battle.random = new Random(0);
        // One more experience point makes the first hero reach level 2 when the victory is paid
        // out.
        Screen.party[0].exp = 99;
        int attack = Screen.party[0].attack;
        for (int i = 0; i < 3; ++i) {
            // Every foe has 1 hp before its hero picks a target, so each strike that lands defeats
            // it.
            play.battle.foes[i].hp = 1;
            play.choose(0);
            for (int j = 0; j < i; ++j) {
                play.key(Play.DOWN);
            }
            play.key(Play.FIRE);
        }
        play.until(35);
        play.key(Play.FIRE);
        assertEquals(36, play.state());
        assertEquals(2, Screen.party[0].level);
        assertEquals(attack + GameData.jobGrowth[0][2], Screen.party[0].attack);
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        assertEquals(37, play.state());
        assertEquals(30, Screen.party[1].exp);
        int[][] rewards = play.battle.rewardList;
        assertEquals(0, rewards[0][0]);
        // The first reward is item 0, and its amount is 3 * 10 + 15 + 30 + 15 = 90.
        assertEquals(3 * 10 + 15 + 30 + 15, rewards[0][1]);
        for (int i = 0; i < rewards.length; ++i) {
            play.key(Play.FIRE);
        }
        assertEquals(0, ItemBag.items[2][0]);
        // The reward of 90 lands in the third bag entry, as item 0.
        assertEquals(90, ItemBag.items[2][1]);
        // Medicine joins the two entries the game began with; anything else comes as an entry of one.
        assertEquals(5 + rewards.length - 1, ItemBag.items[0][1] + ItemBag.items[1][1] + (ItemBag.items.length - 3));
        assertSame(play.canvas.gameScene, play.canvas.screen);
    }

    @Test
    public void fireOnTheFieldStartsAFreshBattle() {
        Play play = new Play(0);
        play.battle.random = new Random(2);
        play.choose(3);
        assertSame(play.canvas.gameScene, play.canvas.screen);
        assertNull(play.battle.rewardList);
        play.key(Play.FIRE);
        assertTrue(play.canvas.loading);
        play.load();
        assertSame(play.battle, play.canvas.screen);
        // Loading the new battle rebuilds the option images.
        assertNotNull(play.battle.optionImages[4]);
        assertEquals(0, play.battle.battleStage);
        assertEquals(0, play.state());
        Monster foe = play.battle.foes[0];
        int hp = foe.hp;
        play.choose(0);
        play.key(Play.FIRE);
        play.until(1);
        // A plain strike removes the hero's attack less the foe's defense.
        assertEquals(hp - (Screen.party[0].attack - foe.defense), foe.hp);
    }
}
