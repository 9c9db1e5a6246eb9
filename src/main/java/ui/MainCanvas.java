package ui;

import control.GameData;
import elements.ItemBag;
import elements.PartyMember;
import tools.ScreenConfig;
import ui.game.GameOverScreen;
import ui.game.Screen;
import ui.game.battle.BattleScene;
import ui.game.scene.GameScene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's one full-screen canvas: it runs the frame loop, hands keys to the current screen
 * and switches screens.
 */
public final class MainCanvas extends Canvas implements Runnable {

    public final MIDlet midlet;
    public Screen screen;
    public GameScene gameScene;
    public BattleScene battleScene;
    public Screen gameOverScreen;
    // True while the battle loads, a step a frame.
    public boolean loading;
    public boolean running = true;
    private int[] enemyTypes;

    public MainCanvas(MIDlet midlet) {
        this.midlet = midlet;
        // Set before any screen is built, since screens reach the canvas only through this field.
        Screen.canvas = this;
        setFullScreenMode(true);
    }

    public void run() {
        synchronized (this) {
            // Must come before newGame: GameScene sizes its buffer image from ScreenConfig.
            ScreenConfig.setSize(getWidth(), getHeight());
            newGame();
        }
        while (this.running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                // frame, paint and keyPressed all lock the canvas, so a key never lands in the
                // middle of an update.
                frame();
            }
            repaint();
            // Waits for the paint so the sleep below times the whole frame.
            serviceRepaints();
            // Aims at 80 ms a frame, 12.5 frames a second; a slow frame gets no sleep and nothing
            // is made up.
            long wait = 80 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt ends the loop thread.
                    return;
                }
            }
        }
    }

    // Three heroes, a few medicines, the field's data, and the tutorial battle to load.
    public void newGame() {
        Screen.party = new PartyMember[]{new PartyMember(0), new PartyMember(1), new PartyMember(2)};
        // Cleared before the adds so a new game keeps no items from the last one.
        ItemBag.items = new int[0][];
        ItemBag.add(50, 3);
        ItemBag.add(51, 2);
        Screen.tutorialMode = true;
        this.gameScene = new GameScene();
        // The sprite bytes must be loaded before a battle is entered, which decodes them.
        this.gameScene.loadData();
        this.battleScene = new BattleScene(this.gameScene);
        this.gameOverScreen = new GameOverScreen();
        // The game opens straight into the tutorial battle; screen stays null, and paint stays
        // black, until it has loaded.
        startBattle(GameData.encounters[0]);
    }

    public void startBattle(int[] enemyTypes) {
        this.enemyTypes = enemyTypes;
        // Every battle reloads from step 7.
        Screen.loadStep = 7;
        this.loading = true;
    }

    // One frame: a step of the battle's loading, or the current screen's update.
    public void frame() {
        if (this.loading) {
            // Called once a frame until it returns true; only then is the battle entered and
            // shown.
            if (this.battleScene.loadBattleData()) {
                this.battleScene.enter(this.enemyTypes);
                this.screen = this.battleScene;
                this.loading = false;
            }
            return;
        }
        // Reached only once loading is done, so screen is never null here.
        this.screen.update();
    }

    // 1 is the field, 5 is game over. Leaving the battle also ends the tutorial.
    public void changeScreen(int id) {
        if (this.screen == this.battleScene) {
            // Unloading and release happen only when the battle is the screen being left.
            this.battleScene.unload();
            this.battleScene.releaseData();
            Screen.tutorialMode = false;
        }
        // Any id other than 5 goes to the field.
        this.screen = id == 5 ? this.gameOverScreen : this.gameScene;
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            // Black while nothing is shown yet or a battle loads.
            if (this.screen == null || this.loading) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }
            this.screen.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            if (this.screen != null && !this.loading) {
                this.screen.handleKey(keyCode);
            }
        }
    }
}
