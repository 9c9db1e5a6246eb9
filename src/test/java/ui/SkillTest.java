/*
 * Checks the skill list: its descriptions and end entry, mp paid only once a foe target is
 * confirmed, healing a hero, and the special that needs 100 rage. Each test opens the list from
 * the ring with slot 4 and steers it with DOWN, FIRE and BACK. Damage and healing are then read
 * from the foes and the party after the battle moves on.
 */
package ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import control.GameData;
import elements.PartyMember;
import tools.GfxUtil;
import ui.game.Screen;
import ui.game.battle.Monster;

public class SkillTest {

    @Test
    public void theListEndsWithTheSpecialAndBackReturnsToTheRing() {
        Play play = new Play(0);
        PartyMember hero = Screen.party[0];
        play.choose(4);
        assertEquals(11, play.state());
        // Descriptions are wrapped to a width of 166 in the game font, and the first wrapped line
        // is shown.
        assertEquals(GfxUtil.wrapText(GfxUtil.font, 166, GameData.skillDescriptions[hero.skills[0]])[0], play.battle.descriptionLines[0]);
        for (int i = 0; i < hero.skills.length + 2; ++i) {
            play.key(Play.DOWN);
        }
        // Pressing DOWN past the end leaves the cursor on the entry after the skills instead of
        // wrapping.
        assertEquals(hero.skills.length, play.battle.skillCursor);
        assertEquals(GfxUtil.wrapText(GfxUtil.font, 166, GameData.emptyText[0])[0], play.battle.descriptionLines[0]);
        play.key(Play.BACK);
        play.until(1);
        assertEquals(0, play.battle.activeHero);
    }

    @Test
    public void aSkillOnAFoePaysOnlyWhenTheTargetIsConfirmed() {
        Play play = new Play(0);
        PartyMember hero = Screen.party[0];
        int cost = GameData.skillData[hero.skills[0]][6];
        hero.mp = cost - 1;
        play.choose(4);
        // With one mp too few, FIRE stays in the list.
        play.key(Play.FIRE);
        assertEquals(11, play.state());
        hero.mp = cost;
        play.key(Play.FIRE);
        assertEquals(12, play.state());
        play.key(Play.DOWN);
        assertEquals(1, play.battle.targetIndex);
        // Backing out of targeting returns to the list without paying mp.
        play.key(Play.BACK);
        assertEquals(11, play.state());
        assertEquals(cost, hero.mp);
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        assertEquals(0, hero.mp);
        assertEquals(14, play.state());
        Monster foe = play.battle.foes[0];
        int hp = foe.hp;
        play.until(6);
        play.frame();
        int[] row = GameData.skillData[hero.skills[0]];
        // Damage is magic times the row's percent, divided by 100, plus the row's flat amount,
        // minus the foe's defense; only the chosen foe is hit.
        assertEquals(hp - (hero.magic * row[2] / 100 + row[1] - foe.defense), foe.hp);
        assertEquals(GameData.monsterData[1][0], play.battle.foes[1].hp);
    }

    @Test
    public void aSkillOnAHeroHealsTwiceTheMagicCapped() {
        Play play = new Play(0);
        Screen.party[0].hp = 1;
        // One hp short of the maximum shows the heal being capped.
        Screen.party[1].hp = Screen.party[1].maxHp - 1;
        play.choose(4);
        play.key(Play.DOWN);
        play.key(Play.FIRE);
        play.key(Play.FIRE);
        assertEquals(9, play.state());
        play.until(1);
        // The second skill restores twice the caster's magic.
        assertEquals(1 + Screen.party[0].magic * 2, Screen.party[0].hp);
        play.choose(4);
        play.key(Play.DOWN);
        play.key(Play.FIRE);
        play.key(Play.DOWN);
        play.key(Play.FIRE);
        play.until(1);
        assertEquals(Screen.party[1].maxHp, Screen.party[1].hp);
    }

    @Test
    public void theRageSpecialTakesAHundredRage() {
        Play play = new Play(0);
        PartyMember hero = Screen.party[0];
        hero.rage = 99;
        play.choose(4);
        for (int i = 0; i < hero.skills.length; ++i) {
            play.key(Play.DOWN);
        }
        play.key(Play.FIRE);
        assertEquals(11, play.state());
        // At 99 rage FIRE stayed in the list; 100 rage is enough.
        hero.rage = 100;
        play.key(Play.FIRE);
        assertEquals(13, play.state());
        play.key(Play.DOWN);
        play.key(Play.FIRE);
        assertEquals(0, hero.rage);
        assertEquals(15, play.state());
        Monster foe = play.battle.foes[1];
        // Giving the foe 1000 hp keeps the blow from being cut off at zero.
        foe.hp = 1000;
        play.until(6);
        play.frame();
        // The special deals three times the attack plus the foe's experience value, less its
        // defense.
        assertEquals(1000 - (hero.attack * 3 + foe.expValue - foe.defense), foe.hp);
    }
}
