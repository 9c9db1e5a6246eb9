/*
 * Runs a turn-based battle: loadBattleData reads image bytes, enter decodes them and builds the
 * actors, then update, paint and handleKey run each frame and all switch on currentState.stateId.
 * Steps are BattleState nodes queued by appendNextState or hung below by appendChildState, and
 * advanceState walks to the next unfinished one, turning the root into stateId 10 to pass the turn
 * on. Living heroes act through a rotating five-option menu, then each undefeated foe attacks a
 * random living hero and the round count grows. Party stats live in Screen.party, indexed like
 * heroes; in tutorial mode battleStage forces choices and damage.
 */
package ui.game.battle;

import control.GameData;
import dialog.Dialog;
import elements.Actor;
import elements.ItemBag;
import elements.ItemTable;
import tools.Animation;
import tools.GfxUtil;
import tools.ScreenConfig;
import ui.game.Screen;
import ui.game.scene.GameScene;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene extends Screen {

    /**
     * Number of completed rounds: state 22 raises it once every foe has acted. Tutorial checks
     * compare it with 0 to 4 to choose fixed damage, the menu option and skill that are allowed,
     * and which hint message to show.
     */
    public int battleStage;
    /**
     * Row of rewardList shown in state 37 and added to the bag on confirm; state 23 resets it to 0
     * before the rewards are built.
     */
    public int rewardIndex;
    public GameScene gameScene;
    public Random random;
    /**
     * rotatingLeft and rotatingRight are set by a direction key in state 1 and cleared by update
     * once that turn of the option ring ends; while either is set, confirm in state 1 is ignored
     * and further direction keys do nothing.
     */
    public boolean rotatingLeft;
    public boolean rotatingRight;
    /**
     * Word-wrapped description for the item list (state 7) or the skill list (state 11); paint
     * reads it in both states, so handleKey fills it whenever it enters them or moves a cursor
     * there.
     */
    public String[] descriptionLines;
    /**
     * Resting offsets of the five menu options from the menu centre, one per ring position. With
     * no rotation option i rests on slotTargets[i]; turning the ring moves option i toward
     * slotTargets[(i + slotIndex ± 1) % 5].
     */
    public int[][] slotTargets = {{0, -34}, {34, 0}, {18, 34}, {-18, 34}, {-34, 0}};
    /**
     * Projectile for the thrown attack: created when state 32 finishes, moved by states 29 and 31
     * through animX and animY, drawn and advanced by paint, and released when state 31 ends.
     */
    public Animation flyAnimation;
    /**
     * Effect played over every hero whose hpChange or mpChange is non-zero in state 9; its frame
     * number also lifts the numbers drawn above those heroes.
     */
    public Animation attackAnim;
    /**
     * rootState is the first node of the step tree, and advanceState ends on it as stateId 10 once
     * a turn's steps are done; currentState is the node that update, paint and handleKey switch
     * on, moved only by advanceState.
     */
    public BattleState rootState;
    public BattleState currentState;
    /**
     * heroes[i] draws Screen.party[i]: hit points, mana, rage and stats are read and written
     * through Screen.party, while heroes keeps position, pose, per-turn damage and the dead flag.
     */
    public Hero[] heroes;
    /**
     * On-screen enemies, one per entry of the array given to enter; a foe's hp is kept on the
     * Monster itself, and nothing in this class clears defeated once set.
     */
    public Monster[] foes;
    public ActionMenu actionMenu;
    public ItemMenu itemMenu;
    public Dialog dialog;
    public Image statusBarImage;
    public Image heroHeadImage;
    public Image gaugeImage;
    public Image levelImage;
    public Image menuImage;
    public Image[] optionImages;
    public Image[] optionSubImages;
    public Image selectImage;
    public Image targetFrameImage;
    public Image frameImage;
    public Image guardImage;
    public Image hpIcon;
    public Image damageIcon;
    public Image mpIcon;
    public Image critIcon;
    public byte[] statusBarData;
    public byte[] heroHeadData;
    public byte[] gaugeData;
    public byte[] levelData;
    public byte[] selectFrameData;
    public byte[] menuData;
    public byte[] targetFrameData;
    public byte[] maskData;
    public byte[] ownFrameData;
    public byte[] hpIconData;
    public byte[] damageIconData;
    public byte[] mpIconData;
    public byte[] critIconData;
    public byte[][] optionData;
    public byte[][] optionSubData;
    /**
     * Current offsets of the five menu options, animated toward slotTargets by stepToward; all
     * zero means the ring is collapsed onto the menu centre.
     */
    public int[][] slotOffsets;
    /**
     * How many steps the option ring is turned, 0 to 4. The highlighted option is 5 - slotIndex (0
     * when slotIndex is 0), and confirm in state 1 picks the action by slotIndex: 0 choose a foe
     * to strike, 1 items, 2 pass the turn, 3 flee, 4 skills.
     */
    public int slotIndex;
    public int activeHero;
    public int activeFoe;
    /**
     * Raised once per update; drawFoeHit uses frameCount % 3 to cycle the target marker through
     * its three frames.
     */
    public int frameCount;
    /**
     * Indices into ItemBag.items from ItemTable.listItems, or null when that returns null; the
     * entry under the cursor is itemIds[itemScroll + itemCursor].
     */
    public int[] itemIds;
    /**
     * itemScroll is the first list entry shown and itemCursor the row within the five visible rows
     * (0 to 4), so the selected entry is their sum.
     */
    public int itemScroll;
    /**
     * Hero who receives the chosen item in state 8; direction keys skip dead heroes.
     */
    public int selectedHero;
    public int itemCursor;
    /**
     * Row in the skill list from 0 to skills.length; the extra row equal to skills.length is the
     * rage special.
     */
    public int skillCursor;
    /**
     * Row of GameData.skillData for the skill being aimed: column 0 is 0 for skills aimed at foes
     * and otherwise aims at heroes, column 6 is the mana cost and column 3 picks the icon. For the
     * rage special it holds the hero's jobId.
     */
    public int chosenSkill;
    /**
     * Index of the foe or hero picked in states 12 and 13; in state 12 skillData[chosenSkill][0]
     * decides which array it indexes, in state 13 it is a foe.
     */
    public int targetIndex;
    /**
     * Step counter for the foe's strike in state 19, reset to 0 in state 17 before the strike is
     * queued.
     */
    public int attackPhase;
    /**
     * Frames spent showing damage numbers in states 6 and 21: hp changes when it is 0, the numbers
     * rise one pixel per frame, and the state ends when it reaches 15.
     */
    public int frameTimer;
    /**
     * Position of the thrown projectile; it starts at the hero when the throw is chosen.
     */
    public int animX;
    public int animY;
    /**
     * Spot chosen by planMove for the walker in state 3 (a hero) or state 18 (a foe).
     */
    public int targetX;
    public int targetY;
    /**
     * Rewards as rows of {item id, count}, appended by addReward after a win; row 0 holds the
     * total computed from the foes and dropped items follow.
     */
    public int[][] rewardList;
    public Image backgroundImage;
    public byte[] battleBgData;

    /**
     * Returns the amount to add to current this frame so it covers half the remaining gap, at
     * least 1, without passing target. From 0 toward 34 the values run 0, 17, 25, 29, 31, 32, 33,
     * 34; toward -34 they mirror. It returns 0 once equal, so callers test arrival by comparing
     * with target.
     */
    private static int stepToward(int current, int target) {
        if (current < target) {
            if (target - current == 1) {
                return 1;
            }
            return current + (target - current) / 2 > target ? target - current : (target - current) / 2;
        }
        if (current > target) {
            if (current - target == 1) {
                return -1;
            }
            return current - (current - target) / 2 < target ? -(current - target) : -((current - target) / 2);
        }
        return 0;
    }

    /**
     * Sets every field to its empty value and keeps only the GameScene, whose sprite bytes enter
     * decodes; images and actors stay null until loadBattleData and enter have run, and
     * slotOffsets starts collapsed at zero.
     */
    public BattleScene(GameScene scene) {
        this.random = null;
        this.rootState = null;
        this.currentState = null;
        this.attackAnim = null;
        this.actionMenu = null;
        this.itemMenu = null;
        this.dialog = null;
        this.statusBarImage = null;
        this.heroHeadImage = null;
        this.gaugeImage = null;
        this.levelImage = null;
        this.menuImage = null;
        this.optionImages = null;
        this.optionSubImages = null;
        this.selectImage = null;
        this.targetFrameImage = null;
        this.frameImage = null;
        this.guardImage = null;
        this.hpIcon = null;
        this.damageIcon = null;
        this.mpIcon = null;
        this.critIcon = null;
        this.statusBarData = null;
        this.heroHeadData = null;
        this.gaugeData = null;
        this.levelData = null;
        this.selectFrameData = null;
        this.menuData = null;
        this.targetFrameData = null;
        this.maskData = null;
        this.ownFrameData = null;
        this.hpIconData = null;
        this.damageIconData = null;
        this.mpIconData = null;
        this.critIconData = null;
        this.optionData = null;
        this.optionSubData = null;
        this.slotOffsets = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.rotatingLeft = false;
        this.rotatingRight = false;
        this.slotIndex = 0;
        this.activeHero = 0;
        this.activeFoe = 0;
        this.frameCount = 0;
        this.rewardIndex = 0;
        this.itemIds = null;
        this.itemScroll = 0;
        this.selectedHero = 0;
        this.itemCursor = 0;
        this.skillCursor = 0;
        this.chosenSkill = 0;
        this.targetIndex = 0;
        this.attackPhase = 0;
        this.frameTimer = 0;
        this.battleStage = 0;
        this.descriptionLines = null;
        this.flyAnimation = null;
        this.animX = 0;
        this.animY = 0;
        this.rewardList = null;
        this.backgroundImage = null;
        this.battleBgData = null;
        this.gameScene = scene;
    }

    /**
     * Loads one group of image files per call, keyed on Screen.loadStep, and raises loadStep after
     * steps 7, 8 and 9. Steps outside 7 to 10 return false and do nothing; step 10 loads the last
     * group and returns true without raising loadStep, so another call would load that group
     * again.
     */
    public final boolean loadBattleData() {
        switch (Screen.loadStep) {
            default: {
                return false;
            }
            case 7: {
                this.statusBarData = GfxUtil.loadBytes("/battle/shuxingkuang.png");
                this.heroHeadData = GfxUtil.loadBytes("/systemMenu/heroheadicon.png");
                this.gaugeData = GfxUtil.loadBytes("/battle/shugang.png");
                this.levelData = GfxUtil.loadBytes("/battle/dengji.png");
                this.menuData = GfxUtil.loadBytes("/battle/xuanxiangmofazhen.png");
                this.battleBgData = GfxUtil.loadBytes("/battle/battle1.png");
                Screen.loadStep++;
                return false;
            }
            case 8: {
                // Five entries each, one per menu option and its caption image; enter fills
                // optionImages from optionData, so this step must have run before enter.
                this.optionData = new byte[5][];
                this.optionImages = new Image[5];
                this.optionSubData = new byte[5][];
                this.optionSubImages = new Image[5];
                for (int i = 0; i < 5; ++i) {
                    this.optionData[i] = GfxUtil.loadBytes(new StringBuffer().append("/battle/xuanxiang").append(i).append(".png").toString());
                    this.optionSubData[i] = GfxUtil.loadBytes(new StringBuffer().append("/battle/xuanxiangzi").append(i).append(".png").toString());
                }
                Screen.loadStep++;
                return false;
            }
            case 9: {
                this.selectFrameData = GfxUtil.loadBytes("/battle/xuanxiangkuang.png");
                this.targetFrameData = GfxUtil.loadBytes("/battle/difangkuang.png");
                this.maskData = GfxUtil.loadBytes("/battle/heisetouming.png");
                this.ownFrameData = GfxUtil.loadBytes("/battle/wofangkuang.png");
                Screen.loadStep++;
                return false;
            }
            case 10: {
                this.hpIconData = GfxUtil.loadBytes("/battle/jiaxue.png");
                this.damageIconData = GfxUtil.loadBytes("/battle/diaoxue.png");
                this.mpIconData = GfxUtil.loadBytes("/battle/jialan.png");
                this.critIconData = GfxUtil.loadBytes("/battle/baoji.png");
                return true;
            }
        }
    }

    /**
     * Sets up a new battle against the enemy types given, one Monster per entry. It decodes every
     * byte array from loadBattleData, so all load steps must be done, and builds one Hero per
     * Screen.party member.
     */
    public final void enter(int[] enemyTypes) {
        this.random = new Random();
        this.slotIndex = 0;
        // Collapses the option ring so state 0 can spread it out again from the centre.
        for (int i = 0; i < this.slotOffsets.length; ++i) {
            this.slotOffsets[i][0] = 0;
            this.slotOffsets[i][1] = 0;
        }
        this.attackAnim = new Animation("/AnmiationBin/jineng03", "/AnmiationImg/jineng03.png", 0);
        this.heroes = new Hero[Screen.party.length];
        this.foes = new Monster[enemyTypes.length];
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i] = new Hero(Screen.party[i].jobId);
            // Shift binds looser than +, so this is 1 << (scaleOffset + 1): 4 when scaleOffset is
            // 1. Likewise 32 >> scaleLevel - scaleOffset below means 32 >> (scaleLevel -
            // scaleOffset), 16 when scaleLevel is 2 and scaleOffset 1.
            this.heroes[i].frameWidth = 1 << ScreenConfig.scaleOffset + 1;
            this.heroes[i].frameHeight = 1 << ScreenConfig.scaleOffset + 1;
            // Spreads actors evenly across the width, dividing first: width 240 with three heroes
            // gives 240 / 4 = 60, so x is 60, 120 and 180. Heroes stand 80 pixels above the
            // bottom, foes near the top.
            this.heroes[i].x = ScreenConfig.width / (this.heroes.length + 1) * (i + 1);
            this.heroes[i].y = ScreenConfig.height - 80;
            this.heroes[i].setAction(0);
            this.heroes[i].setRange(0, 32 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset, 96 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset, false);
        }
        for (int i = 0; i < this.foes.length; ++i) {
            this.foes[i] = new Monster(enemyTypes[i]);
            this.foes[i].frameWidth = 1 << ScreenConfig.scaleOffset + 1;
            this.foes[i].frameHeight = 1 << ScreenConfig.scaleOffset + 1;
            this.foes[i].x = ScreenConfig.width / (this.foes.length + 1) * (i + 1);
            this.foes[i].y = 64 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset;
            this.foes[i].setAction(1);
            this.foes[i].setRange(0, 32 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset, 96 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset, false);
        }
        this.statusBarImage = GfxUtil.loadImage(this.statusBarData);
        this.heroHeadImage = GfxUtil.loadImage(this.heroHeadData);
        this.gaugeImage = GfxUtil.loadImage(this.gaugeData);
        this.levelImage = GfxUtil.loadImage(this.levelData);
        // The decoded sprites go on the shared Monster.sprites object, where drawHeroPanels and
        // the list overlays read them.
        Monster.sprites.numberImage = GfxUtil.loadImage(this.gameScene.sprites.numberData);
        Monster.sprites.barImage = GfxUtil.loadImage(this.gameScene.sprites.barData);
        Monster.sprites.rageBarImage = GfxUtil.loadImage(this.gameScene.sprites.rageBarData);
        Monster.sprites.hpFrameImage = GfxUtil.loadImage(this.gameScene.sprites.hpFrameData);
        Monster.sprites.mpFrameImage = GfxUtil.loadImage(this.gameScene.sprites.mpFrameData);
        Monster.sprites.cursorImage = GfxUtil.loadImage(this.gameScene.sprites.cursorData);
        Monster.sprites.itemIcons = GfxUtil.loadImage(Monster.sprites.itemIconData);
        Monster.sprites.digitImage = GfxUtil.loadImage(Monster.sprites.digitData);
        this.selectImage = GfxUtil.loadImage(this.selectFrameData);
        this.menuImage = GfxUtil.loadImage(this.menuData);
        this.targetFrameImage = GfxUtil.loadImage(this.targetFrameData);
        this.frameImage = GfxUtil.loadImage(this.maskData);
        this.guardImage = GfxUtil.loadImage(this.ownFrameData);
        this.hpIcon = GfxUtil.loadImage(this.hpIconData);
        this.damageIcon = GfxUtil.loadImage(this.damageIconData);
        this.mpIcon = GfxUtil.loadImage(this.mpIconData);
        this.critIcon = GfxUtil.loadImage(this.critIconData);
        this.backgroundImage = GfxUtil.loadImage(this.battleBgData);
        for (int i = 0; i < 5; ++i) {
            this.optionImages[i] = GfxUtil.loadImage(this.optionData[i]);
            this.optionSubImages[i] = GfxUtil.loadImage(this.optionSubData[i]);
        }
        // A fresh single-node tree: stateId 0 spreads the option ring on the first update.
        this.rootState = new BattleState(0);
        this.currentState = this.rootState;
        this.activeHero = 0;
        this.activeFoe = 0;
        this.battleStage = 0;
        this.dialog = new Dialog(Screen.messages);
        // The tutorial opens on a hint: state 24 waits for the dialog, and the queued stateId 0
        // node spreads the menu once the hint is confirmed.
        if (Screen.tutorialMode) {
            this.dialog.show(GameScene.messageBase + 1);
            this.currentState.stateId = 24;
            appendNextState(0, this.currentState);
        }
    }

    /**
     * Runs one frame of the current step; each branch either waits, changes currentState.stateId
     * to reuse the same node, or queues nodes and calls advanceState. i, j and targetPos are
     * scratch values shared by the branches.
     */
    public final void update() {
        int[] targetPos = new int[2];
        int i = 0;
        int j = 0;
        ++this.frameCount;
        switch (this.currentState.stateId) {
            // Moves to the next living hero. A continue inside a do-while jumps to its condition,
            // so dead heroes are skipped, and running past the last hero starts the foes' turns in
            // state 16. With three heroes, activeHero 0 and hero 1 dead, it stops at 2.
            case 10: {
                do {
                    ++this.activeHero;
                    this.slotIndex = 0;
                    if (this.activeHero < this.heroes.length) {
                        continue;
                    }
                    this.activeFoe = 0;
                    this.currentState.stateId = 16;
                    return;
                } while (this.heroes[this.activeHero].dead);
                for (i = 0; i < this.slotOffsets.length; ++i) {
                    this.slotOffsets[i][0] = 0;
                    this.slotOffsets[i][1] = 0;
                }
                // Reuses the node as stateId 0, which spreads the option ring for the new hero.
                this.currentState.stateId = 0;
                return;
            }
            case 0: {
                // Spread the five menu options out from the centre
                boolean flag = true;
                for (i = 0; i < this.slotOffsets.length; ++i) {
                    this.slotOffsets[i][0] += stepToward(this.slotOffsets[i][0], this.slotTargets[i][0]);
                    this.slotOffsets[i][1] += stepToward(this.slotOffsets[i][1], this.slotTargets[i][1]);
                    if (this.slotOffsets[i][0] != this.slotTargets[i][0] || this.slotOffsets[i][1] != this.slotTargets[i][1]) {
                        flag = false;
                    }
                }
                if (!flag) {
                    return;
                }
                // Once every option rests on its target, state 1 is queued after this node and
                // advanceState marks this node finished and steps into it; state 1 then waits for
                // keys.
                appendNextState(1, this.currentState);
                advanceState();
                return;
            }
            // Picks the hero that activeFoe will attack, at random among living heroes; at least
            // one hero must be alive here, since j becomes the divisor.
            case 17: {
                j = 0;
                for (i = 0; i < this.heroes.length; ++i) {
                    if (!this.heroes[i].dead) {
                        ++j;
                    }
                }
                // >>> 1 clears the sign bit, so the remainder falls in 0 to j - 1.
                j = (this.random.nextInt() >>> 1) % j;
                // activeHero first counts living heroes until the count equals j, then takes the
                // real index. With living flags {yes, no, yes} and j = 1: hero 0 raises the count
                // to 1, hero 1 is skipped, hero 2 matches and activeHero becomes 2.
                this.activeHero = 0;
                i = 0;
                while (i < this.heroes.length) {
                    if (!this.heroes[i].dead) {
                        if (this.activeHero == j) {
                            // Tutorial stage 2 shows ActionMenu 2 instead of a normal strike;
                            // state 14 turns its result into this node's next stateId, and the
                            // child 22 moves on to the next foe afterwards.
                            if (Screen.tutorialMode && this.battleStage == 2) {
                                this.currentState.stateId = 14;
                                appendChildState(22, this.currentState);
                                this.targetIndex = 0;
                                this.actionMenu = new ActionMenu(2, this, true);
                                return;
                            }
                            this.activeHero = i;
                            this.heroes[this.activeHero].acting = true;
                            // planMove(false) puts targetX and targetY beside the hero; state 18
                            // walks the foe there, 19 plays the strike, and the child 22, reached
                            // only after that chain is done, picks the next foe.
                            planMove(false);
                            appendNextState(18, this.currentState);
                            appendNextState(19, this.currentState);
                            appendChildState(22, this.currentState);
                            this.attackPhase = 0;
                            advanceState();
                            return;
                        }
                        else {
                            ++this.activeHero;
                        }
                    }
                    ++i;
                }
                return;
            }
            // The dialog only animates here; confirm in handleKey advances once it reports
            // finished.
            case 24: {
                this.dialog.update();
                return;
            }
            // Turns the option ring one step. Each frame moves option i toward the slot one
            // further along (right) or one back (left); the turn stops on the first frame where no
            // option differs from its target in both x and y, and slotIndex then moves one step
            // with wrap.
            case 1: {
                if (this.rotatingRight) {
                    for (i = 0; i < this.slotOffsets.length; ++i) {
                        this.slotOffsets[i][0] += stepToward(this.slotOffsets[i][0], this.slotTargets[(i + this.slotIndex + 1) % 5][0]);
                        this.slotOffsets[i][1] += stepToward(this.slotOffsets[i][1], this.slotTargets[(i + this.slotIndex + 1) % 5][1]);
                    }
                    boolean flag = false;
                    for (i = 0; i < this.slotOffsets.length; ++i) {
                        if (this.slotOffsets[i][0] != this.slotTargets[(i + this.slotIndex + 1) % 5][0] && this.slotOffsets[i][1] != this.slotTargets[(i + this.slotIndex + 1) % 5][1]) {
                            flag = true;
                        }
                    }
                    if (!flag) {
                        this.rotatingRight = false;
                        // Pre-increment then wrap: 4 becomes 5 % 5 = 0.
                        this.slotIndex = ++this.slotIndex % 5;
                        return;
                    }
                    return;
                }
                else {
                    if (!this.rotatingLeft) {
                        return;
                    }
                    for (i = 0; i < this.slotOffsets.length; ++i) {
                        // The target index is only negative for option 0 with slotIndex 0, which
                        // wraps to slot 4; option 3 with slotIndex 0 heads for slot 2.
                        this.slotOffsets[i][0] += stepToward(this.slotOffsets[i][0], this.slotTargets[i + this.slotIndex - 1 < 0 ? 4 : (i + this.slotIndex - 1) % 5][0]);
                        this.slotOffsets[i][1] += stepToward(this.slotOffsets[i][1], this.slotTargets[i + this.slotIndex - 1 < 0 ? 4 : (i + this.slotIndex - 1) % 5][1]);
                    }
                    boolean flag = false;
                    for (i = 0; i < this.slotOffsets.length; ++i) {
                        if (this.slotOffsets[i][0] != this.slotTargets[i + this.slotIndex - 1 < 0 ? 4 : (i + this.slotIndex - 1) % 5][0] && this.slotOffsets[i][1] != this.slotTargets[i + this.slotIndex - 1 < 0 ? 4 : (i + this.slotIndex - 1) % 5][1]) {
                            flag = true;
                        }
                    }
                    if (!flag) {
                        this.rotatingLeft = false;
                        // Steps slotIndex back with wrap: 0 becomes 4.
                        --this.slotIndex;
                        if (this.slotIndex < 0) {
                            this.slotIndex = 4;
                        }
                    }
                    return;
                }
            }
            // Walks the active hero 8 pixels per frame to targetX and targetY, vertical axis
            // first, then horizontal, clamping so the last step lands exactly. Actions 0 to 3 are
            // walking facings: 1 while y grows, 0 while it shrinks, 3 while x grows, 2 while it
            // shrinks. From y 200 to 150 the hero passes 192, 184 and so on to 152, then clamps to
            // 150.
            case 3: {
                if (this.heroes[this.activeHero].y < this.targetY) {
                    this.heroes[this.activeHero].action = 1;
                    this.heroes[this.activeHero].y += 8;
                    if (this.heroes[this.activeHero].y > this.targetY) {
                        this.heroes[this.activeHero].y = this.targetY;
                    }
                }
                else if (this.heroes[this.activeHero].y > this.targetY) {
                    this.heroes[this.activeHero].action = 0;
                    this.heroes[this.activeHero].y -= 8;
                    if (this.heroes[this.activeHero].y < this.targetY) {
                        this.heroes[this.activeHero].y = this.targetY;
                    }
                }
                else if (this.heroes[this.activeHero].x < this.targetX) {
                    this.heroes[this.activeHero].action = 3;
                    this.heroes[this.activeHero].x += 8;
                    if (this.heroes[this.activeHero].x > this.targetX) {
                        this.heroes[this.activeHero].x = this.targetX;
                    }
                }
                else if (this.heroes[this.activeHero].x > this.targetX) {
                    this.heroes[this.activeHero].action = 2;
                    this.heroes[this.activeHero].x -= 8;
                    if (this.heroes[this.activeHero].x < this.targetX) {
                        this.heroes[this.activeHero].x = this.targetX;
                    }
                }
                // Arrival hands over to the next queued step, state 4 for a melee attack.
                if (this.targetX == this.heroes[this.activeHero].x && this.targetY == this.heroes[this.activeHero].y) {
                    advanceState();
                    return;
                }
                return;
            }
            case 16: {
                i = 0;
                while (i < this.foes.length) {
                    if (!this.foes[i].defeated) {
                        if (Screen.tutorialMode && (this.battleStage == 0 || this.battleStage == 1)) {
                            if (i != 1) {
                                this.activeFoe = i;
                                this.currentState.stateId = 17;
                                return;
                            }
                        }
                        else {
                            this.activeFoe = i;
                            this.currentState.stateId = 17;
                            return;
                        }
                    }
                    ++i;
                }
                return;
            }
            // Melee strike. The first frame picks an attack pose, the facing toward the foe plus 4
            // (so 4 to 7), and returns; later frames run that pose until its animation ends.
            case 4: {
                if (this.heroes[this.activeHero].action < 4) {
                    // dominantAxis 0 means the foe is further away horizontally than vertically,
                    // so the hero faces sideways.
                    if (dominantAxis(this.heroes[this.activeHero].x, this.heroes[this.activeHero].y, this.foes[this.activeFoe].x, this.foes[this.activeFoe].y) == 0) {
                        if (this.heroes[this.activeHero].x < this.foes[this.activeFoe].x) {
                            this.heroes[this.activeHero].action = 7;
                            this.heroes[this.activeHero].frame = 0;
                            return;
                        }
                        else {
                            this.heroes[this.activeHero].action = 6;
                            this.heroes[this.activeHero].frame = 0;
                            return;
                        }
                    }
                    else if (this.heroes[this.activeHero].y < this.foes[this.activeFoe].y) {
                        this.heroes[this.activeHero].action = 5;
                        this.heroes[this.activeHero].frame = 0;
                        return;
                    }
                    else {
                        this.heroes[this.activeHero].action = 4;
                        this.heroes[this.activeHero].frame = 0;
                        return;
                    }
                }
                // The animation takes the matching facing (action - 4), and the hero's own frame
                // is copied in so paint and update share one playback position.
                this.heroes[this.activeHero].animation.setAction(this.heroes[this.activeHero].action - 4);
                this.heroes[this.activeHero].animation.frame = this.heroes[this.activeHero].frame;
                // When the strike ends the hero returns to its walking facing, state 5 is queued
                // and entered, and the foe's damage is set; advanceState only moves currentState,
                // so state 5 sees that damage on the next frame.
                if (this.heroes[this.activeHero].animation.advance()) {
                    this.heroes[this.activeHero].setAction(this.heroes[this.activeHero].action - 4);
                    appendNextState(5, this.currentState);
                    advanceState();
                    if (Screen.tutorialMode && this.battleStage == 0) {
                        this.foes[this.activeFoe].damage = 70;
                    }
                    else if (Screen.tutorialMode && this.battleStage == 1) {
                        this.foes[this.activeFoe].damage = 21;
                    }
                    else {
                        // Outside the tutorial damage is party attack minus foe defense; tutorial
                        // stages 0 and 1 use fixed amounts.
                        this.foes[this.activeFoe].damage = Screen.party[this.activeHero].attack - this.foes[this.activeFoe].defense;
                    }
                }
                return;
            }
            // Knocks every foe with non-zero damage 16 pixels away from the hero along the
            // dominant axis and gives it a hit facing; state 38 moves it back on the next frame,
            // giving a one-frame jolt.
            case 5: {
                i = 0;
                while (i < this.foes.length) {
                    if (this.foes[i].damage != 0) {
                        if (dominantAxis(this.heroes[this.activeHero].x, this.heroes[this.activeHero].y, this.foes[i].x, this.foes[i].y) == 0) {
                            if (this.heroes[this.activeHero].x < this.foes[i].x) {
                                this.foes[i].action = 2;
                                this.foes[i].x += 16;
                            }
                            else {
                                this.foes[i].action = 3;
                                this.foes[i].x -= 16;
                            }
                        }
                        else if (this.heroes[this.activeHero].y < this.foes[i].y) {
                            this.foes[i].action = 0;
                            this.foes[i].y += 16;
                        }
                        else {
                            this.foes[i].action = 1;
                            this.foes[i].y -= 16;
                        }
                    }
                    ++i;
                }
                appendNextState(38, this.currentState);
                advanceState();
                return;
            }
            // Undoes the knock of state 5; being pushed further along the dominant axis keeps that
            // axis dominant and the hero has not moved, so the same direction is chosen and
            // reversed.
            case 38: {
                i = 0;
                while (i < this.foes.length) {
                    if (this.foes[i].damage != 0) {
                        if (dominantAxis(this.heroes[this.activeHero].x, this.heroes[this.activeHero].y, this.foes[i].x, this.foes[i].y) == 0) {
                            if (this.heroes[this.activeHero].x < this.foes[i].x) {
                                this.foes[i].x -= 16;
                            }
                            else {
                                this.foes[i].x += 16;
                            }
                        }
                        else if (this.heroes[this.activeHero].y < this.foes[i].y) {
                            this.foes[i].y -= 16;
                        }
                        else {
                            this.foes[i].y += 16;
                        }
                    }
                    ++i;
                }
                appendNextState(6, this.currentState);
                advanceState();
                return;
            }
            // Applies the strike on the first frame, then shows the numbers for 15 frames. Every
            // undefeated foe loses its damage, but only struck foes carry a non-zero value; hp at
            // or below 0 is clamped to 0 and the foe is marked defeated.
            case 6: {
                boolean flag = false;
                if (this.frameTimer == 0) {
                    for (i = 0; i < this.foes.length; ++i) {
                        if (!this.foes[i].defeated) {
                            this.foes[i].hp -= this.foes[i].damage;
                            if (this.foes[i].hp <= 0) {
                                flag = true;
                                this.foes[i].hp = 0;
                                this.foes[i].defeated = true;
                            }
                        }
                    }
                    // A node for state 23 is queued only when some foe fell, so the defeat check
                    // runs right after this step.
                    if (flag) {
                        appendNextState(23, this.currentState);
                    }
                }
                ++this.frameTimer;
                // After 15 frames the marks and damage are cleared and fallen foes get the dying
                // action 4 unless already past it.
                if (this.frameTimer == 15) {
                    for (i = 0; i < this.foes.length; ++i) {
                        this.foes[i].targeted = false;
                        this.foes[i].damage = 0;
                        if (this.foes[i].defeated && this.foes[i].action < 4) {
                            this.foes[i].setAction(4);
                        }
                    }
                    this.frameTimer = 0;
                    advanceState();
                }
                return;
            }
            // Waits until every foe in action 4 finishes dying (checkDefeat then moves it to
            // action 5); while one is still playing, its frame follows its animation. Then checks
            // whether the battle is won.
            case 23: {
                boolean flag = true;
                for (i = 0; i < this.foes.length; ++i) {
                    if (this.foes[i].action == 4) {
                        if (this.foes[i].checkDefeat()) {
                            this.foes[i].setAction(5);
                        }
                        else {
                            this.foes[i].frame = this.foes[i].animation.frame;
                            flag = false;
                        }
                    }
                }
                if (flag) {
                    j = 0;
                    for (i = 0; i < this.foes.length; ++i) {
                        if (this.foes[i].defeated) {
                            ++j;
                        }
                    }
                    // Won: dead heroes come back with 1 hp and the rewards are built. The total is
                    // 10 per foe plus each foe's expValue and goldValue: two foes with exp 20 and
                    // 30 and gold 5 each give 20 + 50 + 10 = 80.
                    if (j == this.foes.length) {
                        for (i = 0; i < this.heroes.length; ++i) {
                            if (this.heroes[i].dead) {
                                Screen.party[i].hp = 1;
                            }
                        }
                        this.activeHero = 0;
                        int expTotal = this.foes.length * 10;
                        for (i = 0; i < this.foes.length; ++i) {
                            expTotal += this.foes[i].expValue;
                            expTotal += this.foes[i].goldValue;
                        }
                        this.rewardIndex = 0;
                        addReward(0, expTotal);
                        for (i = 0; i < this.foes.length; ++i) {
                            // Per foe, a draw below 33 of 0 to 99 (33 in 100) drops one of two
                            // items, and a separate draw equal to 1 (1 in 100) drops one of six,
                            // so one foe can drop two items.
                            if ((this.random.nextInt() >>> 1) % 100 < 33) {
                                switch ((this.random.nextInt() >>> 1) % 2) {
                                    case 0: {
                                        addReward(50, 1);
                                        break;
                                    }
                                    case 1: {
                                        addReward(51, 1);
                                        break;
                                    }
                                }
                            }
                            if ((this.random.nextInt() >>> 1) % 100 == 1) {
                                switch ((this.random.nextInt() >>> 1) % 6) {
                                    case 0: {
                                        addReward(10, 1);
                                        break;
                                    }
                                    case 1: {
                                        addReward(13, 1);
                                        break;
                                    }
                                    case 2: {
                                        addReward(16, 1);
                                        break;
                                    }
                                    case 3: {
                                        addReward(20, 1);
                                        break;
                                    }
                                    case 4: {
                                        addReward(30, 1);
                                        break;
                                    }
                                    case 5: {
                                        addReward(40, 1);
                                        break;
                                    }
                                }
                            }
                        }
                        // State 35 then walks the heroes from activeHero 0, handing out shares on
                        // confirm.
                        this.currentState.stateId = 35;
                    }
                    else {
                        // Not won: tutorial stage 0 shows a hint and waits in state 24; otherwise
                        // advanceState continues with whatever was queued or hung below.
                        if (Screen.tutorialMode && this.battleStage == 0) {
                            this.dialog.show(GameScene.messageBase + 2);
                            this.currentState.stateId = 24;
                            return;
                        }
                        advanceState();
                    }
                }
                return;
            }
            // Same walk as state 3, for the active foe, toward the spot planMove(false) chose
            // beside the hero.
            case 18: {
                if (this.foes[this.activeFoe].y < this.targetY) {
                    this.foes[this.activeFoe].action = 1;
                    this.foes[this.activeFoe].y += 8;
                    if (this.foes[this.activeFoe].y > this.targetY) {
                        this.foes[this.activeFoe].y = this.targetY;
                    }
                }
                else if (this.foes[this.activeFoe].y > this.targetY) {
                    this.foes[this.activeFoe].action = 0;
                    this.foes[this.activeFoe].y -= 8;
                    if (this.foes[this.activeFoe].y < this.targetY) {
                        this.foes[this.activeFoe].y = this.targetY;
                    }
                }
                else if (this.foes[this.activeFoe].x < this.targetX) {
                    this.foes[this.activeFoe].action = 3;
                    this.foes[this.activeFoe].x += 8;
                    if (this.foes[this.activeFoe].x > this.targetX) {
                        this.foes[this.activeFoe].x = this.targetX;
                    }
                }
                else if (this.foes[this.activeFoe].x > this.targetX) {
                    this.foes[this.activeFoe].action = 2;
                    this.foes[this.activeFoe].x -= 8;
                    if (this.foes[this.activeFoe].x < this.targetX) {
                        this.foes[this.activeFoe].x = this.targetX;
                    }
                }
                if (this.targetX == this.foes[this.activeFoe].x && this.targetY == this.foes[this.activeFoe].y) {
                    advanceState();
                    return;
                }
                return;
            }
            // The foe's strike, one phase per frame: 0 faces the hero, 1 draws back 4 pixels, 2
            // lunges 20 pixels toward the hero and turns the hero to face it, 3 moves back 16, so
            // the foe ends where it started (+4 - 20 + 16 = 0). Phase 3 also sets the damage and
            // queues state 20.
            case 19: {
                switch (this.attackPhase) {
                    case 0: {
                        // Action 3 when the hero is to the right, 2 to the left, 1 below and 0
                        // above, matching the walking facings of state 3.
                        if (dominantAxis(this.foes[this.activeFoe].x, this.foes[this.activeFoe].y, this.heroes[this.activeHero].x, this.heroes[this.activeHero].y) == 0) {
                            if (this.foes[this.activeFoe].x < this.heroes[this.activeHero].x) {
                                this.foes[this.activeFoe].action = 3;
                            }
                            else {
                                this.foes[this.activeFoe].action = 2;
                            }
                        }
                        else if (this.foes[this.activeFoe].y < this.heroes[this.activeHero].y) {
                            this.foes[this.activeFoe].action = 1;
                        }
                        else {
                            this.foes[this.activeFoe].action = 0;
                        }
                        this.attackPhase++;
                        return;
                    }
                    case 1: {
                        switch (this.foes[this.activeFoe].action) {
                            case 0: {
                                this.foes[this.activeFoe].y += 4;
                                this.attackPhase++;
                                return;
                            }
                            case 1: {
                                this.foes[this.activeFoe].y -= 4;
                                this.attackPhase++;
                                return;
                            }
                            case 2: {
                                this.foes[this.activeFoe].x += 4;
                                this.attackPhase++;
                                return;
                            }
                            case 3: {
                                this.foes[this.activeFoe].x -= 4;
                                this.attackPhase++;
                                return;
                            }
                            default: {
                                this.attackPhase++;
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (this.foes[this.activeFoe].action) {
                            case 0: {
                                this.foes[this.activeFoe].y -= 20;
                                // The hero turns back toward the foe: foe facing 0 gives the hero
                                // 1, 1 gives 0, 2 gives 3 and 3 gives 2.
                                this.heroes[this.activeHero].action = 1;
                                this.attackPhase++;
                                return;
                            }
                            case 1: {
                                this.foes[this.activeFoe].y += 20;
                                this.heroes[this.activeHero].action = 0;
                                this.attackPhase++;
                                return;
                            }
                            case 2: {
                                this.foes[this.activeFoe].x -= 20;
                                this.heroes[this.activeHero].action = 3;
                                this.attackPhase++;
                                return;
                            }
                            case 3: {
                                this.foes[this.activeFoe].x += 20;
                                this.heroes[this.activeHero].action = 2;
                                this.attackPhase++;
                                return;
                            }
                            default: {
                                ++this.attackPhase;
                                return;
                            }
                        }
                    }
                    default: {
                        this.attackPhase++;
                        return;
                    }
                    case 3: {
                        switch (this.foes[this.activeFoe].action) {
                            case 0: {
                                this.foes[this.activeFoe].y += 16;
                                break;
                            }
                            case 1: {
                                this.foes[this.activeFoe].y -= 16;
                                break;
                            }
                            case 2: {
                                this.foes[this.activeFoe].x += 16;
                                break;
                            }
                            case 3: {
                                this.foes[this.activeFoe].x -= 16;
                                break;
                            }
                        }
                        i = 0;
                        // Only heroes flagged acting (set in state 17) take damage; in the
                        // tutorial the amount depends on battleStage.
                        while (i < this.heroes.length) {
                            if (this.heroes[i].acting) {
                                if (Screen.tutorialMode) {
                                    if (this.battleStage == 0) {
                                        this.heroes[i].damage = 14;
                                    }
                                    else if (this.battleStage == 1) {
                                        this.heroes[i].damage = 11;
                                    }
                                    else {
                                        this.heroes[i].damage = 40;
                                    }
                                }
                                else {
                                    this.heroes[this.activeHero].damage = this.foes[this.activeFoe].attack - Screen.party[this.activeHero].defense;
                                }
                            }
                            ++i;
                        }
                        this.frameTimer = 0;
                        appendNextState(20, this.currentState);
                        advanceState();
                        this.attackPhase++;
                        return;
                    }
                }
            }
            // Knocks each acting hero 16 pixels away from the foe, opposite its facing; state 39
            // moves it back on the next frame.
            case 20: {
                i = 0;
                while (i < this.heroes.length) {
                    if (this.heroes[i].acting) {
                        switch (this.heroes[i].action) {
                            case 0: {
                                this.heroes[i].y += 16;
                                break;
                            }
                            case 1: {
                                this.heroes[i].y -= 16;
                                break;
                            }
                            case 2: {
                                this.heroes[i].x += 16;
                                break;
                            }
                            case 3: {
                                this.heroes[i].x -= 16;
                                break;
                            }
                        }
                    }
                    ++i;
                }
                appendNextState(39, this.currentState);
                advanceState();
                return;
            }
            // Moves each acting hero back by the 16 pixels of state 20, reading the same facing.
            case 39: {
                i = 0;
                while (i < this.heroes.length) {
                    if (this.heroes[i].acting) {
                        switch (this.heroes[i].action) {
                            case 0: {
                                this.heroes[i].y -= 16;
                                break;
                            }
                            case 1: {
                                this.heroes[i].y += 16;
                                break;
                            }
                            case 2: {
                                this.heroes[i].x -= 16;
                                break;
                            }
                            case 3: {
                                this.heroes[i].x += 16;
                                break;
                            }
                        }
                    }
                    ++i;
                }
                appendNextState(21, this.currentState);
                advanceState();
                return;
            }
            // Applies the foe's strike on the first frame: party hp drops by the damage, positive
            // damage also builds rage up to 100 (rage 90 hit for 40 becomes 100), and hp at or
            // below 0 is clamped and the hero marked dead, which queues state 28.
            case 21: {
                boolean flag = false;
                if (this.frameTimer == 0) {
                    for (i = 0; i < this.heroes.length; ++i) {
                        if (!this.heroes[i].dead) {
                            Screen.party[i].hp -= this.heroes[i].damage;
                            if (this.heroes[i].damage > 0) {
                                Screen.party[i].rage += this.heroes[i].damage;
                            }
                            if (Screen.party[i].rage > 100) {
                                Screen.party[i].rage = 100;
                            }
                            if (Screen.party[i].hp <= 0) {
                                flag = true;
                                Screen.party[i].hp = 0;
                                this.heroes[i].dead = true;
                            }
                        }
                    }
                    if (flag) {
                        appendNextState(28, this.currentState);
                    }
                }
                ++this.frameTimer;
                // After 15 frames the acting flags and damage are cleared and dead heroes get the
                // dying action 8 unless already past it.
                if (this.frameTimer == 15) {
                    for (i = 0; i < this.heroes.length; ++i) {
                        this.heroes[i].acting = false;
                        this.heroes[i].damage = 0;
                        if (this.heroes[i].dead && this.heroes[i].action < 8) {
                            this.heroes[i].setAction(8);
                        }
                    }
                    this.frameTimer = 0;
                    advanceState();
                }
                return;
            }
            // Moves to the next foe that can still act. In tutorial stages 0 and 1, reaching foe 1
            // returns with the node still at 22, so the next frame steps past it; an undefeated
            // foe reuses this node as state 17.
            case 22: {
                while (true) {
                    ++this.activeFoe;
                    if (Screen.tutorialMode && (this.battleStage == 0 || this.battleStage == 1) && this.activeFoe == 1) {
                        this.currentState.stateId = 22;
                        return;
                    }
                    if (this.activeFoe >= this.foes.length) {
                        break;
                    }
                    if (!this.foes[this.activeFoe].defeated) {
                        this.currentState.stateId = 17;
                        return;
                    }
                }
                // All foes acted: the first living hero takes the next turn, the node becomes
                // state 0 to spread the menu, and battleStage counts the round.
                for (i = 0; i < this.heroes.length; ++i) {
                    if (!this.heroes[i].dead) {
                        this.activeHero = i;
                        break;
                    }
                }
                this.currentState.stateId = 0;
                ++this.battleStage;
                // Tutorial stages 2, 3 and 4 open with a hint; state 24 waits for it and the
                // queued 0 spreads the menu after confirm.
                if (Screen.tutorialMode) {
                    if (this.battleStage == 2) {
                        this.dialog.show(GameScene.messageBase + 4);
                        this.currentState.stateId = 24;
                        appendNextState(0, this.currentState);
                        return;
                    }
                    if (this.battleStage == 3) {
                        this.dialog.show(GameScene.messageBase + 6);
                        this.currentState.stateId = 24;
                        appendNextState(0, this.currentState);
                        return;
                    }
                    if (this.battleStage == 4) {
                        this.dialog.show(GameScene.messageBase + 8);
                        this.currentState.stateId = 24;
                        appendNextState(0, this.currentState);
                        return;
                    }
                }
                return;
            }
            // Item or healing effect. The hp and mp changes are added to every party member on the
            // update where attackAnim shows frame 1, clamped to the maxima; when the animation
            // ends, the changes and item cursors are cleared and stateId 10 passes the turn on.
            case 9: {
                if (this.attackAnim.frame == 1) {
                    for (i = 0; i < this.heroes.length; ++i) {
                        Screen.party[i].hp += this.heroes[i].hpChange;
                        if (Screen.party[i].hp > Screen.party[i].maxHp) {
                            Screen.party[i].hp = Screen.party[i].maxHp;
                        }
                        Screen.party[i].mp += this.heroes[i].mpChange;
                        if (Screen.party[i].mp > Screen.party[i].maxMp) {
                            Screen.party[i].mp = Screen.party[i].maxMp;
                        }
                    }
                }
                if (this.attackAnim.advance()) {
                    this.itemCursor = 0;
                    this.itemScroll = 0;
                    this.selectedHero = 0;
                    for (i = 0; i < this.heroes.length; ++i) {
                        this.heroes[i].hpChange = 0;
                        this.heroes[i].mpChange = 0;
                    }
                    this.currentState.stateId = 10;
                }
                return;
            }
            // Polls the action menu: -1 means still open; any other value becomes this node's
            // stateId and the menu is closed and dropped.
            case 14: {
                int nextState;
                if ((nextState = this.actionMenu.result()) != -1) {
                    this.currentState.stateId = nextState;
                    this.actionMenu.close();
                    this.actionMenu = null;
                    return;
                }
                return;
            }
            // Same polling for the item menu that the rage special opens.
            case 15: {
                int nextState;
                if ((nextState = this.itemMenu.result()) != -1) {
                    this.currentState.stateId = nextState;
                    this.itemMenu.close();
                    this.itemMenu = null;
                    return;
                }
                return;
            }
            // Plays the dying action 8 of each hero in it; when an animation reports its end the
            // frame from before that advance is kept, so the hero stays on that pose. Once all are
            // done, a full wipe revives everyone at 1 hp and leaves with changeScreen(5),
            // otherwise the chain goes on.
            case 28: {
                boolean flag = true;
                for (i = 0; i < this.heroes.length; ++i) {
                    if (this.heroes[i].action == 8) {
                        targetPos[0] = this.heroes[i].frame;
                        this.heroes[i].animation.setAction(this.heroes[i].action);
                        this.heroes[i].animation.frame = this.heroes[i].frame;
                        if (this.heroes[i].animation.advance()) {
                            this.heroes[i].frame = targetPos[0];
                        }
                        else {
                            this.heroes[i].frame = this.heroes[i].animation.frame;
                            flag = false;
                        }
                    }
                }
                if (flag) {
                    j = 0;
                    for (i = 0; i < this.heroes.length; ++i) {
                        if (this.heroes[i].dead) {
                            ++j;
                        }
                    }
                    if (j == this.heroes.length) {
                        for (i = 0; i < this.heroes.length; ++i) {
                            if (this.heroes[i].dead) {
                                Screen.party[i].hp = 1;
                            }
                        }
                        changeScreen(5);
                    }
                    else {
                        advanceState();
                    }
                }
                return;
            }
            // Throw pose of a jobId 1 hero: paint does not advance heroes flagged dead, and
            // handleKey set that flag, so only this state moves the pose. At the end the frame
            // from before the last advance is kept, the projectile is created and state 29 starts.
            case 32: {
                targetPos[0] = this.heroes[this.activeHero].frame;
                this.heroes[this.activeHero].animation.setAction(this.heroes[this.activeHero].action);
                this.heroes[this.activeHero].animation.frame = this.heroes[this.activeHero].frame;
                if (!this.heroes[this.activeHero].animation.advance()) {
                    this.heroes[this.activeHero].frame = this.heroes[this.activeHero].animation.frame;
                    return;
                }
                this.heroes[this.activeHero].frame = targetPos[0];
                this.flyAnimation = new Animation("/AnmiationBin/feibiao", "/AnmiationImg/feibiao.png", 0);
                advanceState();
                return;
            }
            // Rewinds the throw pose one frame per update to 0, then restores the walking facing
            // (7 % 4 = 3), clears the temporary dead flag, sets the foe's damage from attack minus
            // defense, and queues state 5 for the knock-back.
            case 33: {
                if (this.heroes[this.activeHero].frame == 0) {
                    this.heroes[this.activeHero].setAction(this.heroes[this.activeHero].action % 4);
                    this.heroes[this.activeHero].dead = false;
                    appendNextState(5, this.currentState);
                    this.foes[this.activeFoe].damage = Screen.party[this.activeHero].attack - this.foes[this.activeFoe].defense;
                    advanceState();
                    return;
                }
                --this.heroes[this.activeHero].frame;
                return;
            }
            case 29: {
                // Thrown weapon flies towards the target foe
                targetPos[0] = this.foes[this.activeFoe].x;
                targetPos[1] = this.foes[this.activeFoe].y;
                // Moves 50 pixels per frame along the longer axis and a matching share along the
                // shorter one, in 16.16 fixed point. With dx 100 and dy 40: j = 50 * (40 << 16) /
                // 100 >> 16 = 20. The product fits an int while the shorter distance is under 656.
                if (Math.abs(targetPos[0] - this.animX) > Math.abs(targetPos[1] - this.animY)) {
                    i = 50;
                    j = 50 * (Math.abs(targetPos[1] - this.animY) << 16) / Math.abs(targetPos[0] - this.animX) >> 16;
                }
                else {
                    j = 50;
                    i = 50 * (Math.abs(targetPos[0] - this.animX) << 16) / Math.abs(targetPos[1] - this.animY) >> 16;
                }
                // Each axis clamps at the target so the last step lands exactly; arriving on both
                // axes starts the return flight in state 31.
                if (targetPos[0] < this.animX) {
                    this.animX -= i;
                    if (targetPos[0] > this.animX) {
                        this.animX = targetPos[0];
                    }
                }
                else if (targetPos[0] > this.animX) {
                    this.animX += i;
                    if (targetPos[0] < this.animX) {
                        this.animX = targetPos[0];
                    }
                }
                if (targetPos[1] > this.animY) {
                    this.animY += j;
                    if (targetPos[1] < this.animY) {
                        this.animY = targetPos[1];
                    }
                }
                else if (targetPos[1] < this.animY) {
                    this.animY -= j;
                    if (targetPos[1] > this.animY) {
                        this.animY = targetPos[1];
                    }
                }
                if (targetPos[0] == this.animX && targetPos[1] == this.animY) {
                    advanceState();
                    return;
                }
                return;
            }
            case 31: {
                // Thrown weapon returns to the hero
                targetPos[0] = this.heroes[this.activeHero].x;
                targetPos[1] = this.heroes[this.activeHero].y;
                // Same flight as state 29, back toward the hero; on arrival the projectile is
                // released and state 33 rewinds the throw pose.
                if (Math.abs(targetPos[0] - this.animX) > Math.abs(targetPos[1] - this.animY)) {
                    i = 50;
                    j = 50 * (Math.abs(targetPos[1] - this.animY) << 16) / Math.abs(targetPos[0] - this.animX) >> 16;
                }
                else {
                    j = 50;
                    i = 50 * (Math.abs(targetPos[0] - this.animX) << 16) / Math.abs(targetPos[1] - this.animY) >> 16;
                }
                if (targetPos[0] > this.animX) {
                    this.animX += i;
                    if (targetPos[0] < this.animX) {
                        this.animX = targetPos[0];
                    }
                }
                else if (targetPos[0] < this.animX) {
                    this.animX -= i;
                    if (targetPos[0] > this.animX) {
                        this.animX = targetPos[0];
                    }
                }
                if (targetPos[1] > this.animY) {
                    this.animY += j;
                    if (targetPos[1] < this.animY) {
                        this.animY = targetPos[1];
                    }
                }
                else if (targetPos[1] < this.animY) {
                    this.animY -= j;
                    if (targetPos[1] > this.animY) {
                        this.animY = targetPos[1];
                    }
                }
                if (targetPos[0] == this.animX && targetPos[1] == this.animY) {
                    this.flyAnimation.release();
                    this.flyAnimation = null;
                    advanceState();
                    return;
                }
                return;
            }
        }
    }

    /**
     * Draws the frame: background, actors sorted by y, the party panels, then the overlay for the
     * current stateId. Paint also advances actor animations, so actors animate at the rate paint
     * is called.
     */
    public final void paint(Graphics g) {
        g.setFont(GfxUtil.font);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        // 16777215 is 0xFFFFFF, white, clearing the whole screen.
        g.setColor(16777215);
        g.fillRect(0, 0, ScreenConfig.width, ScreenConfig.height);
        this.gameScene.sceneGraphics.setClip(0, 0, this.gameScene.sceneImage.getWidth(), this.gameScene.sceneImage.getHeight());
        g.drawImage(this.backgroundImage, 0, 0, 0);
        // Draw order sorted by y so that lower actors overlap higher ones
        int[] drawOrder = new int[this.heroes.length + this.foes.length];
        for (int i = 0; i < drawOrder.length; ++i) {
            drawOrder[i] = i;
        }
        // Insertion sort by y: each entry moves in front of the first earlier entry with a larger
        // y, so equal y keeps the original order and actors lower on screen draw later, on top.
        // Entries below heroes.length are heroes; the rest are foes offset by heroes.length.
        for (int i = 0; i < drawOrder.length; ++i) {
            Actor actor = (drawOrder[i] >= this.heroes.length) ? this.foes[drawOrder[i] - this.heroes.length] : this.heroes[drawOrder[i]];
            for (int j = 0; j < i; ++j) {
                Actor other = (drawOrder[j] >= this.heroes.length) ? this.foes[drawOrder[j] - this.heroes.length] : this.heroes[drawOrder[j]];
                if (actor.y < other.y) {
                    final int moved = drawOrder[i];
                    for (int k = i; k > j; --k) {
                        drawOrder[k] = drawOrder[k - 1];
                    }
                    drawOrder[j] = moved;
                    break;
                }
            }
        }
        for (int i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] < this.heroes.length) {
                // Each actor's action and frame are pushed into its animation before drawing and
                // read back after advancing; actors flagged dead or defeated are drawn but not
                // advanced, so they hold their pose.
                this.heroes[drawOrder[i]].animation.setAction(this.heroes[drawOrder[i]].action);
                this.heroes[drawOrder[i]].animation.frame = this.heroes[drawOrder[i]].frame;
                this.heroes[drawOrder[i]].draw(g);
                if (!this.heroes[drawOrder[i]].dead) {
                    this.heroes[drawOrder[i]].animation.advance();
                    this.heroes[drawOrder[i]].frame = this.heroes[drawOrder[i]].animation.frame;
                }
            }
            else {
                this.foes[drawOrder[i] - this.heroes.length].animation.setAction(this.foes[drawOrder[i] - this.heroes.length].action);
                this.foes[drawOrder[i] - this.heroes.length].animation.frame = this.foes[drawOrder[i] - this.heroes.length].frame;
                this.foes[drawOrder[i] - this.heroes.length].draw(g);
                if (!this.foes[drawOrder[i] - this.heroes.length].defeated) {
                    this.foes[drawOrder[i] - this.heroes.length].animation.advance();
                    this.foes[drawOrder[i] - this.heroes.length].frame = this.foes[drawOrder[i] - this.heroes.length].animation.frame;
                }
            }
        }
        // Chooses whose status panel is drawn highlighted: the acting hero in the menu, foe
        // target, item and skill states, the chosen target of a hero-aimed skill, or the item
        // recipient; -1 highlights none.
        int heroIndex = -1;
        switch (this.currentState.stateId) {
            case 0:
            case 1:
            case 2: {
                heroIndex = this.activeHero;
                break;
            }
            case 11: {
                heroIndex = this.activeHero;
                break;
            }
            case 12: {
                if (GameData.skillData[this.chosenSkill][0] == 1) {
                    heroIndex = this.targetIndex;
                    break;
                }
                heroIndex = this.activeHero;
                break;
            }
            case 8: {
                heroIndex = this.selectedHero;
                break;
            }
            case 7: {
                heroIndex = this.activeHero;
                break;
            }
        }
        this.drawHeroPanels(g, heroIndex);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        final int[] pos = new int[2];
        switch (this.currentState.stateId) {
            case 0:
            case 1:
                // Anchor 3 centres each image on its point: the caption image follows slotIndex
                // and each option sits at its animated offset from the menu centre.
                g.drawImage(this.menuImage, ScreenConfig.originX, ScreenConfig.originY, 3);
                g.drawImage(this.optionSubImages[this.slotIndex], ScreenConfig.originX, ScreenConfig.originY, 3);
                for (int l = 0; l < 5; ++l) {
                    g.drawImage(this.optionImages[l], this.slotOffsets[l][0] + ScreenConfig.originX, this.slotOffsets[l][1] + ScreenConfig.originY, 3);
                }
                // highlighted is the option whose target after rotation is slotTargets[0],
                // because (highlighted + slotIndex) % 5 == 0. Example: slotIndex 2 gives
                // highlighted = 3, and (3 + 2) % 5 = 0.
                int highlighted = 0;
                if (this.slotIndex != 0) {
                    highlighted = 5 - this.slotIndex;
                }
                g.drawImage(this.selectImage, this.slotOffsets[highlighted][0] + ScreenConfig.originX, this.slotOffsets[highlighted][1] + ScreenConfig.originY, 3);
                break;
            case 2: {
                // Target marker over the foe picked for a strike.
                this.drawFoeHit(g, this.activeFoe);
                break;
            }
            case 3: {
                break;
            }
            case 6: {
                for (int l = 0; l < this.foes.length; ++l) {
                    if (this.foes[l].targeted) {
                        pos[0] = this.foes[l].x;
                        pos[1] = this.foes[l].y;
                        // Numbers are centred by moving left half their width at 10 pixels per
                        // digit (a three-digit damage moves 15 pixels) and rise with frameTimer.
                        GfxUtil.drawNumberIcon(g, this.damageIcon, pos[0] - GfxUtil.numberWidth(this.foes[l].damage) * 5, pos[1] - this.frameTimer, 10, 11, GfxUtil.numberWidth(this.foes[l].damage), this.foes[l].damage);
                    }
                }
                break;
            }
            case 8: {
                this.drawHeroGuard(g, this.selectedHero);
                break;
            }
            case 7: {
                // Item list inside the 176 by 200 box: up to five rows of 21 pixels from the first
                // entry shown, a cursor at (itemCursor + 1) * 21, and the wrapped description from
                // y 135 below the divider.
                drawBattleFrame(g);
                g.translate((ScreenConfig.width - 176) / 2, (ScreenConfig.height - 200) / 2);
                GfxUtil.drawScrollBar(165, 13, (this.itemIds != null) ? this.itemIds.length : 0, 100, this.itemScroll, g, 4);
                g.setColor(16314846);
                if (this.itemIds != null) {
                    for (int l = this.itemScroll; l < this.itemScroll + 5 && l < this.itemIds.length; ++l) {
                        g.drawString(ItemTable.name(ItemBag.items[this.itemIds[l]][0]), 88, 10 + (l - this.itemScroll) * 21, 17);
                    }
                    g.drawImage(this.gameScene.sprites.cursorImage, 80, (this.itemCursor + 1) * 21, 0);
                }
                for (int l = 0; l < this.descriptionLines.length; ++l) {
                    g.drawString(this.descriptionLines[l], 5, 135 + l * 21, 0);
                }
                g.translate(-((ScreenConfig.width - 176) / 2), -((ScreenConfig.height - 200) / 2));
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                break;
            }
            case 9: {
                for (int l = 0; l < this.heroes.length; ++l) {
                    // Heroes with a pending hp or mp change get the effect and numbers; the hp
                    // number sits 11 pixels above the mp number and both rise with the effect's
                    // frame.
                    if (this.heroes[l].hpChange != 0 || this.heroes[l].mpChange != 0) {
                        pos[0] = this.heroes[l].x;
                        pos[1] = this.heroes[l].y;
                        this.attackAnim.draw(g, pos[0], pos[1]);
                        if (this.heroes[l].hpChange != 0) {
                            GfxUtil.drawNumberIcon(g, this.hpIcon, pos[0] - GfxUtil.numberWidth(this.heroes[l].hpChange) * 5, pos[1] - this.attackAnim.frame - 11, 10, 11, GfxUtil.numberWidth(this.heroes[l].hpChange), this.heroes[l].hpChange);
                        }
                        if (this.heroes[l].mpChange != 0) {
                            GfxUtil.drawNumberIcon(g, this.mpIcon, pos[0] - GfxUtil.numberWidth(this.heroes[l].mpChange) * 5, pos[1] - this.attackAnim.frame, 10, 11, GfxUtil.numberWidth(this.heroes[l].mpChange), this.heroes[l].mpChange);
                        }
                    }
                }
                break;
            }
            case 21: {
                for (int l = 0; l < this.heroes.length; ++l) {
                    if (this.heroes[l].acting) {
                        pos[0] = this.heroes[l].x;
                        pos[1] = this.heroes[l].y;
                        // Damage taken by the struck hero, rising like the foes' numbers in state
                        // 6.
                        GfxUtil.drawNumberIcon(g, this.damageIcon, pos[0] - GfxUtil.numberWidth(this.heroes[l].damage) * 5, pos[1] - this.frameTimer, 10, 11, GfxUtil.numberWidth(this.heroes[l].damage), this.heroes[l].damage);
                    }
                }
                break;
            }
            case 14: {
                this.actionMenu.draw(g);
                break;
            }
            case 11: {
                // Skill list: one 21-pixel row per skill with its name and a 14 by 14 icon cut
                // from the icon sheet at column skillData[skill][3]; the row after the skills
                // shows the job name as the rage special, and a rectangle marks the row at
                // skillCursor.
                drawBattleFrame(g);
                g.translate((ScreenConfig.width - 176) / 2, (ScreenConfig.height - 200) / 2);
                g.setColor(16314846);
                if (Screen.party[this.activeHero].skills != null) {
                    for (int l = 0; l < Screen.party[this.activeHero].skills.length; ++l) {
                        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                        g.drawString(GameData.skillNames[Screen.party[this.activeHero].skills[l]], 40, 10 + l * 21, 0);
                        g.setClip(150, 12 + l * 21, 14, 14);
                        g.drawImage(Monster.sprites.itemIcons, 150 - GameData.skillData[Screen.party[this.activeHero].skills[l]][3] * 14, 12 + l * 21, 0);
                    }
                }
                g.setColor(16706950);
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                g.drawString(GameData.jobNames[Screen.party[this.activeHero].jobId], 40, 10 + Screen.party[this.activeHero].skills.length * 21, 0);
                g.setClip(150, 12 + Screen.party[this.activeHero].skills.length * 21, 14, 14);
                g.drawImage(Monster.sprites.itemIcons, 94, 12 + Screen.party[this.activeHero].skills.length * 21, 0);
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                g.setColor(16760420);
                g.drawRect(5, 10 + this.skillCursor * 21, 166, 21);
                g.setColor(16777215);
                for (int l = 0; l < this.descriptionLines.length; ++l) {
                    g.drawString(this.descriptionLines[l], 10, 135 + l * 21, 0);
                }
                g.translate(-((ScreenConfig.width - 176) / 2), -((ScreenConfig.height - 200) / 2));
                break;
            }
            case 12: {
                // A marker over a foe or the guard image under a hero, depending on whom the
                // chosen skill aims at.
                if (GameData.skillData[this.chosenSkill][0] == 0) {
                    this.drawFoeHit(g, this.targetIndex);
                    break;
                }
                this.drawHeroGuard(g, this.targetIndex);
                break;
            }
            case 13: {
                this.drawFoeHit(g, this.targetIndex);
                break;
            }
            case 15: {
                this.itemMenu.draw(g);
                break;
            }
            case 24: {
                this.dialog.draw(g);
                break;
            }
            case 27: {
                // Fixed message for a failed escape; confirm in state 27 passes the turn.
                GfxUtil.drawMessage(g, "逃跑失败");
                break;
            }
            // Shows activeHero's share with the same total handleKey hands out: 10 per foe plus
            // each foe's exp and gold, 0 in the tutorial, divided among the heroes with integer
            // division (80 among three gives 26).
            case 35: {
                int expTotal = this.foes.length * 10;
                if (Screen.tutorialMode) {
                    expTotal = 0;
                }
                else {
                    for (int l = 0; l < this.foes.length; ++l) {
                        expTotal += this.foes[l].expValue;
                        expTotal += this.foes[l].goldValue;
                    }
                }
                expTotal /= this.heroes.length;
                GfxUtil.drawMessage(g, new StringBuffer().append(GameData.heroNames[this.activeHero]).append("获得").append(expTotal).append("经验").toString());
                break;
            }
            case 36: {
                GfxUtil.drawMessage(g, new StringBuffer().append(GameData.heroNames[this.activeHero]).append("升级").toString());
                break;
            }
            case 37: {
                // Shows the reward row at rewardIndex as item name and count.
                GfxUtil.drawMessage(g, new StringBuffer().append("获得").append(ItemTable.name(this.rewardList[this.rewardIndex][0])).append("*").append(this.rewardList[this.rewardIndex][1]).toString());
                break;
            }
            case 29: {
                // The projectile is drawn and advanced here, while update only moves its position.
                this.flyAnimation.draw(g, this.animX, this.animY);
                this.flyAnimation.advance();
                break;
            }
            case 31: {
                this.flyAnimation.draw(g, this.animX, this.animY);
                this.flyAnimation.advance();
                break;
            }
        }
    }

    /**
     * Maps key codes to actions for the current stateId. 35 and 53 are the MIDP codes for '#' and
     * '5'; 54 and -4 forward to the -2 branch and 52 and -3 to the -1 branch, so they act as a
     * second pair of direction keys.
     */
    public final void handleKey(int key) {
        switch (key) {
            // Cancel. From foe, item or skill selection, activeHero is lowered and state 10 raises
            // it again, so the same hero gets the menu back, collapsed and spreading: hero 1 goes
            // to 0 and back to 1.
            case -7:
            case 35: {
                switch (this.currentState.stateId) {
                    case 2:
                    case 7:
                    case 11: {
                        --this.activeHero;
                        this.currentState.stateId = 10;
                        break;
                    }
                    // Cancel from the recipient choice returns to the item list, and from skill
                    // targeting to the skill list.
                    case 8: {
                        this.currentState.stateId = 7;
                        break;
                    }
                    case 12: {
                        this.targetIndex = 0;
                        this.currentState.stateId = 11;
                        break;
                    }
                }
                break;
            }
            case -5:
            case 53: {
                switch (this.currentState.stateId) {
                    case 1: {
                        // Ignored while the ring turns, so slotIndex names a resting option when
                        // it is read.
                        if (this.rotatingRight || this.rotatingLeft) {
                            break;
                        }
                        // Each tutorial stage allows one option: slot 0 in stages 0 and 1, slot 4
                        // in stages 2 and 4, slot 1 in stage 3. A wrong pick shows that stage's
                        // hint, collapses the ring to slot 0, and the queued 0 spreads it again
                        // after the hint.
                        if (Screen.tutorialMode) {
                            if (this.battleStage == 0 && this.slotIndex != 0) {
                                this.dialog.show(GameScene.messageBase + 1);
                                this.currentState.stateId = 24;
                                appendNextState(0, this.currentState);
                                this.slotIndex = 0;
                                for (int i = 0; i < this.slotOffsets.length; ++i) {
                                    this.slotOffsets[i][0] = 0;
                                    this.slotOffsets[i][1] = 0;
                                }
                                return;
                            }
                            if (this.battleStage == 1 && this.slotIndex != 0) {
                                this.dialog.show(GameScene.messageBase + 3);
                                this.currentState.stateId = 24;
                                appendNextState(0, this.currentState);
                                this.slotIndex = 0;
                                for (int i = 0; i < this.slotOffsets.length; ++i) {
                                    this.slotOffsets[i][0] = 0;
                                    this.slotOffsets[i][1] = 0;
                                }
                                return;
                            }
                            if (this.battleStage == 2 && this.slotIndex != 4) {
                                this.dialog.show(GameScene.messageBase + 5);
                                this.currentState.stateId = 24;
                                appendNextState(0, this.currentState);
                                this.slotIndex = 0;
                                for (int i = 0; i < this.slotOffsets.length; ++i) {
                                    this.slotOffsets[i][0] = 0;
                                    this.slotOffsets[i][1] = 0;
                                }
                                return;
                            }
                            if (this.battleStage == 3 && this.slotIndex != 1) {
                                this.dialog.show(GameScene.messageBase + 7);
                                this.currentState.stateId = 24;
                                appendNextState(0, this.currentState);
                                this.slotIndex = 0;
                                for (int i = 0; i < this.slotOffsets.length; ++i) {
                                    this.slotOffsets[i][0] = 0;
                                    this.slotOffsets[i][1] = 0;
                                }
                                return;
                            }
                            if (this.battleStage == 4 && this.slotIndex != 4) {
                                this.dialog.show(GameScene.messageBase + 9);
                                this.currentState.stateId = 24;
                                appendNextState(0, this.currentState);
                                this.slotIndex = 0;
                                for (int i = 0; i < this.slotOffsets.length; ++i) {
                                    this.slotOffsets[i][0] = 0;
                                    this.slotOffsets[i][1] = 0;
                                }
                                return;
                            }
                        }
                        switch (this.slotIndex) {
                            case 0: {
                                // Starts foe selection on the first undefeated foe.
                                int i = 0;
                                while (i < this.foes.length) {
                                    if (!this.foes[i].defeated) {
                                        this.activeFoe = i;
                                        break;
                                    }
                                    ++i;
                                }
                                this.currentState.stateId = 2;
                                return;
                            }
                            case 2: {
                                // Slot 2 passes the turn: state 10 moves on to the next living
                                // hero.
                                this.currentState.stateId = 10;
                                return;
                            }
                            case 1: {
                                // Opens the item list at the top; with no items itemIds is null,
                                // the description is a fixed text and confirm in state 7 does
                                // nothing.
                                this.itemScroll = 0;
                                this.itemCursor = 0;
                                this.currentState.stateId = 7;
                                this.itemIds = ItemTable.listItems();
                                if (this.itemIds != null) {
                                    this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, ItemTable.description(ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0]));
                                    return;
                                }
                                this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, "无道具");
                                return;
                            }
                            case 3: {
                                // Fleeing is not possible from this particular encounter
                                boolean flag = true;
                                if (this.foes.length == 3 && this.foes[1].expValue >= 50) {
                                    flag = false;
                                }
                                // Escape succeeds when the draw is below 50 of 0 to 99 and the
                                // check above allowed it; dead heroes then keep 1 hp and
                                // changeScreen(1) leaves the battle. A failed escape shows a
                                // message in state 27.
                                if ((this.random.nextInt() >>> 1) % 100 < 50 && flag) {
                                    for (int i = 0; i < this.heroes.length; ++i) {
                                        if (this.heroes[i].dead) {
                                            Screen.party[i].hp = 1;
                                        }
                                    }
                                    changeScreen(1);
                                    return;
                                }
                                this.currentState.stateId = 27;
                                return;
                            }
                            case 4: {
                                // Opens the skill list on its first row, describing the hero's
                                // first skill.
                                this.currentState.stateId = 11;
                                this.skillCursor = 0;
                                this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, GameData.skillDescriptions[Screen.party[this.activeHero].skills[0]]);
                                return;
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Tutorial stage 0 requires foe 2 and stage 1 foe 0; another choice shows
                        // the hint and returns to targeting through the queued state 2.
                        if (Screen.tutorialMode) {
                            if (this.battleStage == 0 && this.activeFoe != 2) {
                                this.dialog.show(GameScene.messageBase + 1);
                                this.currentState.stateId = 24;
                                appendNextState(2, this.currentState);
                                return;
                            }
                            if (this.battleStage == 1 && this.activeFoe != 0) {
                                this.dialog.show(GameScene.messageBase + 3);
                                this.currentState.stateId = 24;
                                appendNextState(2, this.currentState);
                                return;
                            }
                        }
                        // The flag lets paint show this foe's damage number in state 6.
                        this.foes[this.activeFoe].targeted = true;
                        // A jobId 1 hero attacks from where it stands: it takes an attack pose
                        // toward the foe and queues throw (32), flight out (29), flight back (31)
                        // and pose rewind (33). The dead flag keeps paint from advancing the pose
                        // until state 33 clears it.
                        if (Screen.party[this.activeHero].jobId == 1) {
                            this.heroes[this.activeHero].dead = true;
                            if (dominantAxis(this.heroes[this.activeHero].x, this.heroes[this.activeHero].y, this.foes[this.activeFoe].x, this.foes[this.activeFoe].y) == 0) {
                                if (this.heroes[this.activeHero].x < this.foes[this.activeFoe].x) {
                                    this.heroes[this.activeHero].action = 7;
                                }
                                else {
                                    this.heroes[this.activeHero].action = 6;
                                }
                            }
                            else if (this.heroes[this.activeHero].y < this.foes[this.activeFoe].y) {
                                this.heroes[this.activeHero].action = 5;
                            }
                            else {
                                this.heroes[this.activeHero].action = 4;
                            }
                            this.heroes[this.activeHero].frame = 0;
                            appendNextState(32, this.currentState);
                            appendNextState(29, this.currentState);
                            appendNextState(31, this.currentState);
                            appendNextState(33, this.currentState);
                            this.animX = this.heroes[this.activeHero].x;
                            this.animY = this.heroes[this.activeHero].y;
                        }
                        else {
                            // Other heroes walk next to the foe (3) and strike (4).
                            planMove(true);
                            appendNextState(3, this.currentState);
                            appendNextState(4, this.currentState);
                        }
                        // Marks the targeting node finished and enters the first queued step.
                        this.advanceState();
                        break;
                    }
                    case 7: {
                        if (this.itemIds != null) {
                            // Moves on to choosing the recipient, starting on the first living
                            // hero.
                            this.currentState.stateId = 8;
                            for (int i = 0; i < this.heroes.length; ++i) {
                                if (!this.heroes[i].dead) {
                                    this.selectedHero = i;
                                    return;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 8: {
                        // Item effect: a share of the maximum plus a flat amount, read from
                        // ItemTable.stats row (item id % 10): columns 2 and 3 for hp, 4 and 5 for
                        // mp. The share uses 16.16 fixed point: maxHp 200 with 30 and flat 10
                        // gives (200 << 16) / 100 = 131072, times 30 is 3932160, >> 16 is 60, plus
                        // 10 is 70. maxHp and maxMp must stay below 32768 for the shift to fit an
                        // int. ItemBag.consume takes one, and state 9 applies the change.
                        this.currentState.stateId = 9;
                        this.heroes[this.selectedHero].hpChange = ((Screen.party[this.selectedHero].maxHp << 16) / 100 * ItemTable.stats[ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0] % 10][2] >> 16) + ItemTable.stats[ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0] % 10][3];
                        this.heroes[this.selectedHero].mpChange = ((Screen.party[this.selectedHero].maxMp << 16) / 100 * ItemTable.stats[ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0] % 10][4] >> 16) + ItemTable.stats[ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0] % 10][5];
                        ItemBag.consume(this.itemIds[this.itemScroll + this.itemCursor], 1);
                        break;
                    }
                    case 11: {
                        // Tutorial stage 2 requires the first skill and stage 4 the third; another
                        // choice shows the hint and returns to the skill list.
                        if (Screen.tutorialMode) {
                            if (this.battleStage == 2 && this.skillCursor != 0) {
                                this.dialog.show(GameScene.messageBase + 5);
                                this.currentState.stateId = 24;
                                appendNextState(11, this.currentState);
                                return;
                            }
                            if (this.battleStage == 4 && this.skillCursor != 2) {
                                this.dialog.show(GameScene.messageBase + 9);
                                this.currentState.stateId = 24;
                                appendNextState(11, this.currentState);
                                return;
                            }
                        }
                        // The entry after the skill list is the rage special
                        if (this.skillCursor == Screen.party[this.activeHero].skills.length) {
                            // The special needs a full 100 rage; it aims at the first undefeated
                            // foe and goes to state 13. With less rage confirm does nothing.
                            if (Screen.party[this.activeHero].rage >= 100) {
                                this.chosenSkill = Screen.party[this.activeHero].jobId;
                                this.currentState.stateId = 13;
                                int i = 0;
                                while (i < this.foes.length) {
                                    if (!this.foes[i].defeated) {
                                        this.targetIndex = i;
                                        return;
                                    }
                                    ++i;
                                }
                            }
                            return;
                        }
                        // A normal skill needs its mana cost from column 6; target selection
                        // starts on the first undefeated foe or living hero, depending on column
                        // 0. Without enough mana confirm does nothing.
                        if (Screen.party[this.activeHero].mp >= GameData.skillData[Screen.party[this.activeHero].skills[this.skillCursor]][6]) {
                            this.chosenSkill = Screen.party[this.activeHero].skills[this.skillCursor];
                            if (GameData.skillData[this.chosenSkill][0] == 0) {
                                int i = 0;
                                while (i < this.foes.length) {
                                    if (!this.foes[i].defeated) {
                                        this.targetIndex = i;
                                        break;
                                    }
                                    ++i;
                                }
                            }
                            else {
                                int i = 0;
                                while (i < this.heroes.length) {
                                    if (!this.heroes[i].dead) {
                                        this.targetIndex = i;
                                        break;
                                    }
                                    ++i;
                                }
                            }
                            this.currentState.stateId = 12;
                        }
                        break;
                    }
                    case 12: {
                        // Tutorial stage 2 requires target 0.
                        if (Screen.tutorialMode && this.battleStage == 2 && this.targetIndex != 0) {
                            this.dialog.show(GameScene.messageBase + 5);
                            this.currentState.stateId = 24;
                            appendNextState(12, this.currentState);
                            return;
                        }
                        // Mana is paid when the target is confirmed. Foe-aimed skills run through
                        // ActionMenu in state 14; other skills heal the target by twice the
                        // caster's magic (magic 15 heals 30) through state 9.
                        Screen.party[this.activeHero].mp -= GameData.skillData[this.chosenSkill][6];
                        if (GameData.skillData[this.chosenSkill][0] == 0) {
                            this.actionMenu = new ActionMenu(this.chosenSkill, this, false);
                            this.currentState.stateId = 14;
                            break;
                        }
                        this.currentState.stateId = 9;
                        this.heroes[this.targetIndex].hpChange = Screen.party[this.activeHero].magic * 2;
                        break;
                    }
                    case 13: {
                        // Spends the 100 rage and opens the special's ItemMenu, given the job and
                        // the target foe's expValue; state 15 waits for its result.
                        Screen.party[this.activeHero].rage -= 100;
                        this.currentState.stateId = 15;
                        this.itemMenu = new ItemMenu(Screen.party[this.activeHero].jobId, this.foes[this.targetIndex].expValue, this);
                        break;
                    }
                    case 24: {
                        // Once the dialog is done, advanceState enters whatever was queued after
                        // this node.
                        if (!this.dialog.isFinished()) {
                            break;
                        }
                        this.advanceState();
                        break;
                    }
                    case 27: {
                        // Failed escape: the turn passes to the next hero.
                        this.currentState.stateId = 10;
                        break;
                    }
                    case 35: {
                        // Hands activeHero its share, computed as in paint. A level-up shows state
                        // 36 first; the last hero moves on to the reward rows in state 37, and any
                        // other steps activeHero.
                        int expTotal = this.foes.length * 10;
                        if (Screen.tutorialMode) {
                            expTotal = 0;
                        }
                        else {
                            for (int i = 0; i < this.foes.length; ++i) {
                                expTotal += this.foes[i].expValue;
                                expTotal += this.foes[i].goldValue;
                            }
                        }
                        final int share = expTotal / this.heroes.length;
                        if (Screen.party[this.activeHero].addExperience(share)) {
                            this.currentState.stateId = 36;
                            break;
                        }
                        if (this.activeHero + 1 == this.heroes.length) {
                            this.currentState.stateId = 37;
                            break;
                        }
                        ++this.activeHero;
                        break;
                    }
                    case 36: {
                        // After the level-up message comes the next hero's share, or the rewards
                        // after the last hero.
                        if (this.activeHero + 1 == this.heroes.length) {
                            this.currentState.stateId = 37;
                            break;
                        }
                        ++this.activeHero;
                        this.currentState.stateId = 35;
                        break;
                    }
                    case 37: {
                        // Adds the shown row to the bag; after the last row changeScreen(1) leaves
                        // the battle.
                        ItemBag.add(this.rewardList[this.rewardIndex][0], this.rewardList[this.rewardIndex][1]);
                        if (this.rewardIndex + 1 == this.rewardList.length) {
                            changeScreen(1);
                            break;
                        }
                        ++this.rewardIndex;
                        break;
                    }
                }
                break;
            }
            case -4:
            case 54: {
                switch (this.currentState.stateId) {
                    case 0: {
                        break;
                    }
                    case 1:
                    case 2:
                    case 8:
                    case 12:
                    case 13: {
                        this.handleKey(-2);
                        break;
                    }
                }
                break;
            }
            case -3:
            case 52: {
                switch (this.currentState.stateId) {
                    case 0: {
                        break;
                    }
                    case 1:
                    case 2:
                    case 8:
                    case 12:
                    case 13: {
                        this.handleKey(-1);
                        break;
                    }
                }
                break;
            }
            case -2:
            case 56: {
                switch (this.currentState.stateId) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        // In the menu this starts a left turn of the ring, only while it rests.
                        if (!this.rotatingRight && !this.rotatingLeft) {
                            this.rotatingLeft = true;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Next undefeated foe with wrap; at least one must be undefeated for the
                        // loop to end.
                        do {
                            this.activeFoe = ++this.activeFoe % this.foes.length;
                        } while (this.foes[this.activeFoe].defeated);
                        break;
                    }
                    case 7: {
                        // Down in the item list: the cursor moves within the five visible rows,
                        // then the list scrolls. With seven items, scroll 0 and cursor 4, scroll
                        // becomes 1 and entries 1 to 5 show.
                        if (this.itemIds != null && this.itemCursor + this.itemScroll + 1 < this.itemIds.length) {
                            if (this.itemCursor < 4) {
                                ++this.itemCursor;
                                this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, ItemTable.description(ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0]));
                                break;
                            }
                            ++this.itemScroll;
                            this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, ItemTable.description(ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0]));
                            break;
                        }
                        break;
                    }
                    case 8: {
                        do {
                            this.selectedHero = ++this.selectedHero % this.heroes.length;
                        } while (this.heroes[this.selectedHero].dead);
                        break;
                    }
                    case 11: {
                        // The cursor may reach skills.length, the special's row, whose description
                        // is GameData.emptyText[0].
                        if (this.skillCursor < Screen.party[this.activeHero].skills.length) {
                            ++this.skillCursor;
                            if (this.skillCursor < Screen.party[this.activeHero].skills.length) {
                                this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, GameData.skillDescriptions[Screen.party[this.activeHero].skills[this.skillCursor]]);
                                break;
                            }
                            this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, GameData.emptyText[0]);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        // Cycles among undefeated foes or living heroes, depending on whom the
                        // skill aims at.
                        if (GameData.skillData[this.chosenSkill][0] == 0) {
                            do {
                                this.targetIndex = ++this.targetIndex % this.foes.length;
                            } while (this.foes[this.targetIndex].defeated);
                            break;
                        }
                        do {
                            this.targetIndex = ++this.targetIndex % this.heroes.length;
                        } while (this.heroes[this.targetIndex].dead);
                        break;
                    }
                    case 13: {
                        do {
                            this.targetIndex = ++this.targetIndex % this.foes.length;
                        } while (this.foes[this.targetIndex].defeated);
                        break;
                    }
                }
                break;
            }
            case -1:
            case 50: {
                switch (this.currentState.stateId) {
                    case 1: {
                        // Starts a right turn of the ring, only while it rests.
                        if (!this.rotatingRight && !this.rotatingLeft) {
                            this.rotatingRight = true;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        do {
                            --this.activeFoe;
                            if (this.activeFoe < 0) {
                                this.activeFoe = this.foes.length - 1;
                            }
                        } while (this.foes[this.activeFoe].defeated);
                        break;
                    }
                    case 7: {
                        // Up in the item list: on the top visible row the list scrolls back,
                        // otherwise the cursor moves up; nothing happens on the first entry.
                        if (this.itemIds != null && this.itemCursor + this.itemScroll - 1 >= 0) {
                            if (this.itemCursor == 0) {
                                --this.itemScroll;
                                this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, ItemTable.description(ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0]));
                                break;
                            }
                            --this.itemCursor;
                            this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, ItemTable.description(ItemBag.items[this.itemIds[this.itemScroll + this.itemCursor]][0]));
                            break;
                        }
                        break;
                    }
                    case 8: {
                        do {
                            --this.selectedHero;
                            if (this.selectedHero < 0) {
                                this.selectedHero = this.heroes.length - 1;
                            }
                        } while (this.heroes[this.selectedHero].dead);
                        break;
                    }
                    case 11: {
                        // The cursor stops at row 0.
                        if (this.skillCursor > 0) {
                            --this.skillCursor;
                            this.descriptionLines = GfxUtil.wrapText(GfxUtil.font, 166, GameData.skillDescriptions[Screen.party[this.activeHero].skills[this.skillCursor]]);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (GameData.skillData[this.chosenSkill][0] == 0) {
                            do {
                                --this.targetIndex;
                                if (this.targetIndex < 0) {
                                    this.targetIndex = this.foes.length - 1;
                                }
                            } while (this.foes[this.targetIndex].defeated);
                            break;
                        }
                        do {
                            --this.targetIndex;
                            if (this.targetIndex < 0) {
                                this.targetIndex = this.heroes.length - 1;
                            }
                        } while (this.heroes[this.targetIndex].dead);
                        break;
                    }
                    case 13: {
                        do {
                            --this.targetIndex;
                            if (this.targetIndex < 0) {
                                this.targetIndex = this.foes.length - 1;
                            }
                        } while (this.foes[this.targetIndex].defeated);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Nothing happens when the screen is hidden; the key is ignored.
     */
    public final void onHide(int key) {
    }

    /**
     * Hangs a new state at the end of the child chain that starts at battleState. advanceState
     * only enters it after everything on the next chain of battleState's tail is finished.
     * battleState must not be null, or the loop leaves tail null.
     */
    private static void appendChildState(final int id, BattleState battleState) {
        BattleState tail = null;
        for (BattleState child = battleState; child != null; child = child.child) {
            tail = child;
        }
        tail.child = new BattleState(id);
        tail.child.parent = tail;
    }

    /**
     * Walks next links from battleState to the last node and links a new node after it, so calls
     * made in a row queue steps in call order: 32, 29, 31, 33 run in that order. battleState must
     * not be null.
     */
    private static void appendNextState(final int id, final BattleState battleState) {
        BattleState tail = null;
        for (BattleState next = battleState; next != null; next = next.next) {
            tail = next;
        }
        tail.next = new BattleState(id);
        tail.next.prev = tail;
    }

    // Marks the current state finished and walks the state tree to the next unfinished one
    private void advanceState() {
        // The state tree has two directions. next/prev links hold steps queued after a node by
        // appendNextState, and child/parent links hold steps hung under a node by appendChildState.
        // This walk marks the node it started from as finished, then moves to the first unfinished
        // node: it follows next links first, then child links. When it runs out of nodes it climbs
        // back through prev and parent and cuts off each chain it leaves.
        BattleState startState = this.currentState;
        boolean markFinished = true;
        outer:
        while (true) {
            // The first pass marks the node the walk began on finished. When the walk climbs to
            // the root with nothing left, the root is reused as stateId 10 and the next pass marks
            // it unfinished, so the inner loop returns on it at once.
            startState.finished = markFinished;
            while (this.currentState != null) {
                while (this.currentState != null) {
                    if (!this.currentState.finished) {
                        return;
                    }
                    // A next link is tried before a child, so a node's queued chain runs before
                    // anything hung under it.
                    if (this.currentState.next != null) {
                        this.currentState = this.currentState.next;
                        continue;
                    }
                    if (this.currentState.child == null) {
                        break;
                    }
                    this.currentState = this.currentState.child;
                }
                if (this.currentState.child != null && this.currentState.child.finished) {
                    this.currentState = this.currentState.child;
                    return;
                }
                // At the head of a chain the walk climbs to the parent and cuts the child link;
                // elsewhere it steps back through prev and cuts the next link. Finished nodes drop
                // off this way, so later appends start from short chains.
                if (this.currentState.prev == null) {
                    if (this.currentState.parent != null) {
                        this.currentState = this.currentState.parent;
                        this.currentState.child.parent = null;
                        this.currentState.child = null;
                        continue;
                    }
                    this.currentState.stateId = 10;
                    startState = this.currentState;
                    markFinished = false;
                    continue outer;
                }
                this.currentState = this.currentState.prev;
                this.currentState.next.prev = null;
                this.currentState.next = null;
            }
            return;
        }
    }

    /**
     * Draws the party's status panels across the bottom, the highlighted hero's panel last so it
     * sits on top and without the frameImage overlay.
     */
    private void drawHeroPanels(Graphics g, final int highlightedHero) {
        // Tiles the status bar in 16-pixel columns: the first column shows the image's pixels 0 to
        // 15, middle columns repeat pixels 16 to 31 because the image is drawn 16 pixels left of
        // each clip, and anchor 40 (right and bottom) puts the image's right end in the last
        // column.
        g.setClip(0, 0, 16, ScreenConfig.height);
        g.drawImage(this.statusBarImage, 0, ScreenConfig.height - this.statusBarImage.getHeight(), 0);
        for (int i = 1; i < ScreenConfig.width >> 4; ++i) {
            g.setClip(i << 4, 0, 16, ScreenConfig.height);
            g.drawImage(this.statusBarImage, (i << 4) - 16, ScreenConfig.height - this.statusBarImage.getHeight(), 0);
        }
        g.setClip(ScreenConfig.width - 16, 0, 16, ScreenConfig.height);
        g.drawImage(this.statusBarImage, ScreenConfig.width, ScreenConfig.height, 40);
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        // Panel spacing: three 78-pixel panels starting at x 3 end at width - 3. Width 240 gives n
        // = 78 and panels at 3, 81 and 159.
        final int n = (ScreenConfig.width - 6 - 78) / 2;
        for (int i = 0; i < Screen.party.length; ++i) {
            if (i != highlightedHero) {
                g.setClip(3 + i * n, ScreenConfig.height - 66, 78, 66);
                g.setColor(50, 8, 0);
                g.fillRect(3 + i * n, ScreenConfig.height - 66, 78, 64);
                g.setClip(13 + i * n, ScreenConfig.height - 65, 31, 30);
                // The head sheet holds one 31-pixel face per jobId, shifted under a 31 by 30 clip.
                g.drawImage(this.heroHeadImage, 13 + i * n - Screen.party[i].jobId * 31, ScreenConfig.height - 65, 0);
                GfxUtil.drawDigits(g, Monster.sprites.numberImage, 59 + i * n, ScreenConfig.height - 50, 5, 7, GfxUtil.numberWidth(Screen.party[i].level), Screen.party[i].level);
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                g.drawImage(this.levelImage, 59 + i * n, ScreenConfig.height - 52, 0);
                // Hp, mp and rage bars; rage is drawn against a maximum of 100.
                GfxUtil.drawBar(g, 13 + i * n, ScreenConfig.height - 30, Monster.sprites.barImage, Monster.sprites.hpFrameImage, Screen.party[i].hp, Screen.party[i].maxHp, Monster.sprites.numberImage, Monster.sprites.digitImage);
                GfxUtil.drawBar(g, 13 + i * n, ScreenConfig.height - 20, Monster.sprites.barImage, Monster.sprites.mpFrameImage, Screen.party[i].mp, Screen.party[i].maxMp, Monster.sprites.numberImage, Monster.sprites.digitImage);
                GfxUtil.drawBar(g, 13 + i * n, ScreenConfig.height - 10, Monster.sprites.barImage, Monster.sprites.rageBarImage, Screen.party[i].rage, 100, Monster.sprites.numberImage, Monster.sprites.digitImage);
                g.setClip(3 + i * n, ScreenConfig.height - 66, 78, 66);
                g.drawImage(this.gaugeImage, 3 + i * n - 16, ScreenConfig.height - 66, 0);
                g.drawImage(this.gaugeImage, 3 + i * n + 78 - 16, ScreenConfig.height - 66, 0);
                g.drawImage(this.frameImage, 3 + i * n, ScreenConfig.height - 66, 0);
            }
        }
        for (int i = 0; i < Screen.party.length; ++i) {
            if (i == highlightedHero) {
                g.setClip(3 + i * n, ScreenConfig.height - 66, 78, 66);
                g.setColor(50, 8, 0);
                g.fillRect(3 + i * n, ScreenConfig.height - 66, 78, 64);
                g.setClip(13 + i * n, ScreenConfig.height - 65, 31, 30);
                g.drawImage(this.heroHeadImage, 13 + i * n - Screen.party[i].jobId * 31, ScreenConfig.height - 65, 0);
                GfxUtil.drawDigits(g, Monster.sprites.numberImage, 59 + i * n, ScreenConfig.height - 50, 5, 7, GfxUtil.numberWidth(Screen.party[i].level), Screen.party[i].level);
                g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
                g.drawImage(this.levelImage, 59 + i * n, ScreenConfig.height - 52, 0);
                GfxUtil.drawBar(g, 13 + i * n, ScreenConfig.height - 30, Monster.sprites.barImage, Monster.sprites.hpFrameImage, Screen.party[i].hp, Screen.party[i].maxHp, Monster.sprites.numberImage, Monster.sprites.digitImage);
                GfxUtil.drawBar(g, 13 + i * n, ScreenConfig.height - 20, Monster.sprites.barImage, Monster.sprites.mpFrameImage, Screen.party[i].mp, Screen.party[i].maxMp, Monster.sprites.numberImage, Monster.sprites.digitImage);
                GfxUtil.drawBar(g, 13 + i * n, ScreenConfig.height - 10, Monster.sprites.barImage, Monster.sprites.rageBarImage, Screen.party[i].rage, 100, Monster.sprites.numberImage, Monster.sprites.digitImage);
                g.setClip(3 + i * n, ScreenConfig.height - 66, 78, 66);
                g.drawImage(this.gaugeImage, 3 + i * n - 16, ScreenConfig.height - 66, 0);
                g.drawImage(this.gaugeImage, 3 + i * n + 78 - 16, ScreenConfig.height - 66, 0);
            }
        }
    }

    /**
     * 0 when the horizontal distance is strictly larger, else 1; a tie such as dx 10 and dy 10
     * counts as vertical.
     */
    private static int dominantAxis(int x1, int y1, int x2, int y2) {
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            return 0;
        }
        return 1;
    }

    /**
     * Draws the 176 by 200 box centred on screen for the item and skill lists, with a divider at y
     * 129 to 131 above the description area; the translation is undone before returning.
     */
    private static void drawBattleFrame(Graphics g) {
        g.translate((ScreenConfig.width - 176) / 2, (ScreenConfig.height - 200) / 2);
        g.setColor(0);
        g.fillRect(0, 0, 176, 200);
        g.drawLine(0, 129, 176, 129);
        g.drawLine(0, 131, 176, 131);
        g.drawLine(0, 3, 176, 3);
        g.drawRect(0, 0, 176, 200);
        g.setColor(16760420);
        g.drawRect(1, 1, 174, 198);
        g.setColor(0);
        g.drawRect(2, 2, 172, 196);
        g.drawLine(0, 201, 176, 201);
        g.setColor(16760420);
        g.drawLine(1, 130, 174, 130);
        g.translate(-((ScreenConfig.width - 176) / 2), -((ScreenConfig.height - 200) / 2));
    }

    /**
     * Adds one row {itemId, count} by copying into an array one longer; the old rows are carried
     * over by reference and keep their order.
     */
    private void addReward(final int itemId, final int count) {
        if (this.rewardList == null) {
            this.rewardList = new int[1][2];
            this.rewardList[0][0] = itemId;
            this.rewardList[0][1] = count;
        }
        else {
            int[][] grown = new int[this.rewardList.length + 1][2];
            System.arraycopy(this.rewardList, 0, grown, 0, this.rewardList.length);
            grown[grown.length - 1][0] = itemId;
            grown[grown.length - 1][1] = count;
            this.rewardList = grown;
        }
    }

    /**
     * Draws one of three 13-pixel frames of the target marker above a foe, anchored bottom-left
     * (36). The lift is normally 40 scaled; a foe above the baseline y (64 scaled) gets less by
     * its distance above it: with no scaling a foe at y 50 gets 40 - 14 = 26.
     */
    private void drawFoeHit(final Graphics g, final int foe) {
        final int lift = (this.foes[foe].y < 64 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset) ? ((40 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset) - ((64 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset) - this.foes[foe].y)) : (40 >> ScreenConfig.scaleLevel - ScreenConfig.scaleOffset);
        g.setClip(this.foes[foe].x - 7, this.foes[foe].y - lift - 50, 13, 50);
        g.drawImage(this.targetFrameImage, this.foes[foe].x - 7 - this.frameCount % 3 * 13, this.foes[foe].y - lift, 36);
    }

    /**
     * Guard image centred under the hero and bottom-anchored 3 pixels below its y (anchor 33).
     */
    private void drawHeroGuard(final Graphics g, final int hero) {
        g.setClip(0, 0, ScreenConfig.width, ScreenConfig.height);
        g.drawImage(this.guardImage, this.heroes[hero].x, this.heroes[hero].y + 3, 33);
    }

    /**
     * Finds a free spot 32 pixels away from the opponent, on the side facing the mover first.
     * heroMoves true means a hero approaching activeFoe, and false a foe approaching activeHero. It
     * sets targetX and targetY and returns true, or returns false and leaves them as they were.
     */
    private boolean planMove(final boolean heroMoves) {
        // Order in which the four sides (above, below, left, right) are tried
        final int[] sides = { 0, 1, 2, 3 };
        // The vertical side nearer the mover is tried first, then the horizontal side nearer it.
        // For a hero above the foe, above the foe comes first; when a foe moves the sides are
        // around the hero, and a foe above the hero tries above the hero first.
        if (heroMoves) {
            if (this.heroes[this.activeHero].y < this.foes[this.activeFoe].y) {
                sides[0] = 0;
                sides[1] = 1;
            }
            else {
                sides[0] = 1;
                sides[1] = 0;
            }
            if (this.heroes[this.activeHero].x < this.foes[this.activeFoe].x) {
                sides[2] = 2;
                sides[3] = 3;
            }
            else {
                sides[2] = 3;
                sides[3] = 2;
            }
        }
        else {
            if (this.heroes[this.activeHero].y > this.foes[this.activeFoe].y) {
                sides[0] = 0;
                sides[1] = 1;
            }
            else {
                sides[0] = 1;
                sides[1] = 0;
            }
            if (this.heroes[this.activeHero].x > this.foes[this.activeFoe].x) {
                sides[2] = 2;
                sides[3] = 3;
            }
            else {
                sides[2] = 3;
                sides[3] = 2;
            }
        }
        // Hit boxes are offsets from an actor's x and y: left, top, right, bottom.
        final int heroLeft = this.heroes[this.activeHero].x + this.heroes[this.activeHero].hitBox[0];
        final int heroTop = this.heroes[this.activeHero].y + this.heroes[this.activeHero].hitBox[1];
        final int heroRight = this.heroes[this.activeHero].x + this.heroes[this.activeHero].hitBox[2];
        final int heroBottom = this.heroes[this.activeHero].y + this.heroes[this.activeHero].hitBox[3];
        final int foeLeft = this.foes[this.activeFoe].x + this.foes[this.activeFoe].hitBox[0];
        final int foeTop = this.foes[this.activeFoe].y + this.foes[this.activeFoe].hitBox[1];
        final int foeRight = this.foes[this.activeFoe].x + this.foes[this.activeFoe].hitBox[2];
        final int foeBottom = this.foes[this.activeFoe].y + this.foes[this.activeFoe].hitBox[3];
        // Each side shifts the opponent's box 32 pixels and asks findOverlap. The spot is taken
        // when free or overlapping only the mover itself (activeHero, or heroes.length + activeFoe
        // for a foe); any other actor, or 100000 for leaving the arena, tries the next side. Each
        // branch returns or continues, so cases never fall through.
        for (int i = 0; i < 4; ++i) {
            switch (sides[i]) {
                case 0: {
                    if (heroMoves) {
                        final int overlap = this.findOverlap(foeLeft, foeTop - 32, foeRight, foeBottom - 32);
                        if (overlap != -1) {
                            if (overlap != this.activeHero) {
                                continue;
                            }
                            this.targetX = this.foes[this.activeFoe].x;
                            this.targetY = this.foes[this.activeFoe].y - 32;
                            return true;
                        }
                        else {
                            this.targetX = this.foes[this.activeFoe].x;
                            this.targetY = this.foes[this.activeFoe].y - 32;
                            return true;
                        }
                    }
                    else {
                        final int overlap2 = this.findOverlap(heroLeft, heroTop - 32, heroRight, heroBottom - 32);
                        if (overlap2 != -1) {
                            if (overlap2 != this.heroes.length + this.activeFoe) {
                                continue;
                            }
                            this.targetX = this.heroes[this.activeHero].x;
                            this.targetY = this.heroes[this.activeHero].y - 32;
                            return true;
                        }
                        else {
                            this.targetX = this.heroes[this.activeHero].x;
                            this.targetY = this.heroes[this.activeHero].y - 32;
                            return true;
                        }
                    }
                }
                case 1: {
                    if (heroMoves) {
                        final int overlap = this.findOverlap(foeLeft, foeTop + 32, foeRight, foeBottom + 32);
                        if (overlap != -1) {
                            if (overlap != this.activeHero) {
                                continue;
                            }
                            this.targetX = this.foes[this.activeFoe].x;
                            this.targetY = this.foes[this.activeFoe].y + 32;
                            return true;
                        }
                        else {
                            this.targetX = this.foes[this.activeFoe].x;
                            this.targetY = this.foes[this.activeFoe].y + 32;
                            return true;
                        }
                    }
                    else {
                        final int overlap2 = this.findOverlap(heroLeft, heroTop + 32, heroRight, heroBottom + 32);
                        if (overlap2 != -1) {
                            if (overlap2 != this.heroes.length + this.activeFoe) {
                                continue;
                            }
                            this.targetX = this.heroes[this.activeHero].x;
                            this.targetY = this.heroes[this.activeHero].y + 32;
                            return true;
                        }
                        else {
                            this.targetX = this.heroes[this.activeHero].x;
                            this.targetY = this.heroes[this.activeHero].y + 32;
                            return true;
                        }
                    }
                }
                case 2: {
                    if (heroMoves) {
                        final int overlap = this.findOverlap(foeLeft - 32, foeTop, foeRight - 32, foeBottom);
                        if (overlap != -1) {
                            if (overlap != this.activeHero) {
                                continue;
                            }
                            this.targetX = this.foes[this.activeFoe].x - 32;
                            this.targetY = this.foes[this.activeFoe].y;
                            return true;
                        }
                        else {
                            this.targetX = this.foes[this.activeFoe].x - 32;
                            this.targetY = this.foes[this.activeFoe].y;
                            return true;
                        }
                    }
                    else {
                        final int overlap2 = this.findOverlap(heroLeft - 32, heroTop, heroRight - 32, heroBottom);
                        if (overlap2 != -1) {
                            if (overlap2 != this.heroes.length + this.activeFoe) {
                                continue;
                            }
                            this.targetX = this.heroes[this.activeHero].x - 32;
                            this.targetY = this.heroes[this.activeHero].y;
                            return true;
                        }
                        else {
                            this.targetX = this.heroes[this.activeHero].x - 32;
                            this.targetY = this.heroes[this.activeHero].y;
                            return true;
                        }
                    }
                }
                case 3: {
                    if (heroMoves) {
                        final int overlap = this.findOverlap(foeLeft + 32, foeTop, foeRight + 32, foeBottom);
                        if (overlap != -1) {
                            if (overlap != this.activeHero) {
                                continue;
                            }
                            this.targetX = this.foes[this.activeFoe].x + 32;
                            this.targetY = this.foes[this.activeFoe].y;
                            return true;
                        }
                        else {
                            this.targetX = this.foes[this.activeFoe].x + 32;
                            this.targetY = this.foes[this.activeFoe].y;
                            return true;
                        }
                    }
                    else {
                        final int overlap2 = this.findOverlap(heroLeft + 32, heroTop, heroRight + 32, heroBottom);
                        if (overlap2 != -1) {
                            if (overlap2 != this.heroes.length + this.activeFoe) {
                                continue;
                            }
                            this.targetX = this.heroes[this.activeHero].x + 32;
                            this.targetY = this.heroes[this.activeHero].y;
                            return true;
                        }
                        else {
                            this.targetX = this.heroes[this.activeHero].x + 32;
                            this.targetY = this.heroes[this.activeHero].y;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Index of the hero overlapping the box, or heroes.length plus the foe's index, -1 if none,
    // 100000 if the box leaves the arena
    private int findOverlap(final int left, final int top, final int right, final int bottom) {
        // Arena limits: bottom between 63 and height - 70, left not below 0, right not past the
        // width; with height 320 a box bottom of 251 is outside. Heroes are tested before foes, so
        // the lowest hero index wins.
        if (bottom < 63 || bottom > ScreenConfig.height - 70 || left < 0 || right > ScreenConfig.width) {
            return 100000;
        }
        for (int i = 0; i < this.heroes.length; ++i) {
            final int heroLeft = this.heroes[i].x + this.heroes[i].hitBox[0];
            final int heroTop = this.heroes[i].y + this.heroes[i].hitBox[1];
            final int heroRight = this.heroes[i].x + this.heroes[i].hitBox[2];
            final int heroBottom = this.heroes[i].y + this.heroes[i].hitBox[3];
            // Each box is passed to quadsIntersect as its four corners.
            if (GfxUtil.quadsIntersect(left, top, right, top, left, bottom, right, bottom, heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom)) {
                return i;
            }
        }
        for (int j = 0; j < this.foes.length; ++j) {
            final int foeLeft = this.foes[j].x + this.foes[j].hitBox[0];
            final int foeTop = this.foes[j].y + this.foes[j].hitBox[1];
            final int foeRight = this.foes[j].x + this.foes[j].hitBox[2];
            final int foeBottom = this.foes[j].y + this.foes[j].hitBox[3];
            if (GfxUtil.quadsIntersect(left, top, right, top, left, bottom, right, bottom, foeLeft, foeTop, foeRight, foeTop, foeLeft, foeBottom, foeRight, foeBottom)) {
                return this.heroes.length + j;
            }
        }
        return -1;
    }

    /**
     * Drops decoded images, releases the actors and the strike animation and closes any open menu,
     * but keeps the byte arrays so enter can decode them again without loadBattleData. It writes
     * into optionImages, so it must run before releaseData.
     */
    public final void unload() {
        this.statusBarImage = null;
        this.heroHeadImage = null;
        this.gaugeImage = null;
        this.levelImage = null;
        this.selectImage = null;
        this.menuImage = null;
        this.targetFrameImage = null;
        this.frameImage = null;
        this.guardImage = null;
        this.hpIcon = null;
        this.damageIcon = null;
        this.mpIcon = null;
        this.critIcon = null;
        for (int i = 0; i < 5; ++i) {
            this.optionImages[i] = null;
            this.optionSubImages[i] = null;
        }
        for (int i = 0; i < this.heroes.length; ++i) {
            this.heroes[i].release();
        }
        for (int i = 0; i < this.foes.length; ++i) {
            this.foes[i].release();
        }
        this.attackAnim.release();
        this.attackAnim = null;
        if (this.actionMenu != null) {
            this.actionMenu.close();
        }
        if (this.itemMenu != null) {
            this.itemMenu.close();
        }
        this.slotIndex = 0;
        this.rewardList = null;
        this.backgroundImage = null;
        System.gc();
    }

    /**
     * Drops the loaded bytes and the option arrays; after this, loadBattleData must run again
     * before enter, since enter refills optionImages from optionData.
     */
    public final void releaseData() {
        this.statusBarData = null;
        this.heroHeadData = null;
        this.gaugeData = null;
        this.levelData = null;
        this.menuData = null;
        for (int i = 0; i < 5; ++i) {
            this.optionData[i] = null;
            this.optionSubData[i] = null;
        }
        this.optionData = null;
        this.optionImages = null;
        this.optionSubData = null;
        this.optionSubImages = null;
        this.selectFrameData = null;
        this.targetFrameData = null;
        this.maskData = null;
        this.ownFrameData = null;
        this.hpIconData = null;
        this.damageIconData = null;
        this.mpIconData = null;
        this.critIconData = null;
        this.menuImage = null;
    }
}
