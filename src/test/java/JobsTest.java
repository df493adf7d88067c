/*
 * Plays the game end to end through Harness: each test launches or starts ACEMIDlet, steps
 * GameView's scenes one frame at a time with simulated keys, and then checks scene fields and
 * pixels sampled from Harness's 176x208 screen image against the flat colours below. The tests
 * share static state, namely the emulator, the launch flag, TitleScreen.soundOn and the loaded
 * resources, which Harness.launch and Harness.start reset before each use. The helpers volley,
 * assertShot and shots measure what a battle fires. The helpers keepAlive and aimAtBoss keep the
 * aircraft flying and steer it, so the long tests can reach the stage ends and the bosses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in shared/JOBS.md, played through ACEMIDlet's own GameView. */
public class JobsTest {

    // the flat colours that tools/MakeResources.java gives the placeholder art
    static final int MONTERNET = 0x2050c0, BBOX = 0x208040, PUBLISHER = 0xc04020, RGS = 0x8030a0,
            TITLE = 0x102040, MENU_BOX = 0x4060a0, HIGHLIGHT = 0x002ae0, MARKER = 0xffff00, BOOM = 0xff8000,
            ENEMY = 0xe03030, PLAYER = 0xf0f0f0, ITEM = 0x40ff40, GREEN = 0x00ff00, WHITE = 0xffffff;

    @Test
    public void launchGateEndsAnUnpaidStartAndChecksOnlyTheFirstStart() throws Exception {
        // Harness.launch clears trialStarted before startApp, so this unpaid launch counts as a
        // first start and is checked. stopLoop then waits for any GameView.run thread, so no frame
        // loop from this launch keeps running into the next.
        ACEMIDlet unpaid = Harness.launch(false);
        Harness.stopLoop(unpaid.gameCanvas);
        // A null context right after startApp means the app ended itself during its start.
        // Harness.shown polls for up to 100 sleeps of 10 ms before it reports the canvas as not
        // shown.
        assertNull("notifyDestroyed ended the app", MIDletBridge.getMIDletContext(unpaid));
        assertFalse(Harness.shown(unpaid.gameCanvas));

        // The flag is cleared again, so this second launch is also a first start, and only the
        // paid answer decides it.
        ACEMIDlet paid = Harness.launch(true);
        Harness.stopLoop(paid.gameCanvas);
        assertTrue(Harness.shown(paid.gameCanvas));
        // the stand-in answers unpaid again, but a resumed app is not checked again
        MIDletBridge.getMIDletAccess(paid).pauseApp();
        MIDletBridge.getMIDletAccess(paid).startApp();
        // The context is still set after the second startApp, so that start ended nothing.
        assertNotNull(MIDletBridge.getMIDletContext(paid));
        assertTrue(Harness.shown(paid.gameCanvas));
    }

    @Test
    public void titleIntroShowsThreeLogosThenLoadsTheTitleAndBlinksThePrompt() throws Exception {
        Harness h = Harness.start();
        // The frame counts trace as follows: the first logo shows on frames 1 to 26, white on 27,
        // the next pair of logos on 28, white on 54, the third logo on 55, the loading bar on 81
        // and the title on 82.
        h.step(1);
        assertEquals(MONTERNET, h.pixel(88, 104));
        h.step(25);
        assertEquals(MONTERNET, h.pixel(88, 104));
        h.step(1);
        assertEquals(WHITE, h.pixel(88, 104));
        h.step(1);
        assertEquals(BBOX, h.pixel(10, 10));
        assertEquals(PUBLISHER, h.pixel(88, 110));
        h.step(26);
        assertEquals(WHITE, h.pixel(10, 10));
        h.step(1);
        assertEquals(RGS, h.pixel(88, 104));
        h.step(26);
        assertTrue("loading", h.has(GREEN, 40, 94, 136, 112));
        h.step(1);
        assertEquals(TITLE, h.pixel(5, 5));
        // Once the title has loaded, GameView holds exactly one music player.
        assertEquals(1, h.view.players.length);
        int shown = 0;
        // Over 12 paints in a row, the prompt area lacks the green text on exactly one of them,
        // and that is the blink.
        for (int i = 0; i < 12; i++) {
            h.step(1);
            if (h.has(GREEN, 20, 180, 156, 198)) shown++;
        }
        assertEquals("the prompt shows 11 paints of 12", 11, shown);
    }

    @Test
    public void titleMenuUnfoldsWrapsAndStartsTheGame() throws Exception {
        // toTitle stops at title frame 11, where the title waits for a key.
        Harness h = Harness.start().toTitle();
        // FIRE opens the menu. After 4 frames the box is not yet filled at the sampled point, and
        // after 10 frames it is.
        h.press(Harness.FIRE).step(4);
        assertFalse("half open", h.pixel(60, 75) == MENU_BOX);
        h.step(6);
        assertEquals(MENU_BOX, h.pixel(60, 75));
        assertEquals(HIGHLIGHT, h.pixel(118, 81));
        // UP from entry 0 wraps to the last entry, 3, and the highlight moves 3 rows of 24 px
        // down, so its row goes from 81 to 153.
        h.press(Harness.UP);
        assertEquals(3, h.title().menuIndex);
        assertEquals(HIGHLIGHT, h.pixel(118, 81 + 72));
        h.press(Harness.DOWN);
        assertEquals(0, h.title().menuIndex);
        // The left soft key on entry 0 starts the game as FIRE does. Two frames later the title's
        // images are released, and one frame after that the scene is a BattleCanvas.
        h.press(Harness.SOFT1).step(2);
        assertTrue("title resources cleared", h.view.images.isEmpty());
        h.step(1);
        assertTrue(h.view.currentScene instanceof BattleCanvas);
    }

    @Test
    public void helpOpensAFormWhoseBackReturnsToTheGameWhereItWas() throws Exception {
        Harness h = Harness.start().toTitle();
        // Ten frames unfold the menu, DOWN selects entry 1 (help) and FIRE opens it.
        h.press(Harness.FIRE).step(10).press(Harness.DOWN).press(Harness.FIRE).step(1);
        // shownInstead waits until the canvas is hidden and returns the display's current screen.
        // Here that is a Form whose first item names the key "[5]".
        Form form = (Form) h.shownInstead();
        assertTrue(((StringItem) form.get(0)).getText().contains("[5]"));
        // Calling commandAction with backCommand acts as the user choosing Back on the form.
        h.view.commandAction(h.view.backCommand, form);
        assertTrue(h.shown());
        // The title comes back at frame 12, the open menu, with the help entry still selected.
        assertEquals(12, h.title().frame);
        assertEquals(1, h.title().menuIndex);

        // The title is at frame 12, not 11, so toBattle skips its first FIRE and presses UP once
        // to go from entry 1 to entry 0. Nine more frames then bring the battle well into flight.
        h.toFlight().step(9);
        BattleCanvas battle = h.battle();
        // The right soft key pauses, DOWN moves to the pause menu's help entry and FIRE opens it.
        h.press(Harness.SOFT2).press(Harness.DOWN).press(Harness.FIRE);
        form = (Form) h.shownInstead();
        h.view.commandAction(h.view.backCommand, form);
        assertTrue(h.shown());
        assertSame(battle, h.view.currentScene);
        assertTrue(battle.paused);
        // The same battle object comes back still paused and still in frame 3, the flight.
        assertEquals(3, battle.frame);
    }

    @Test
    public void soundEntryTogglesTheMusicAndTheSettingOutlivesTheScene() throws Exception {
        Harness h = Harness.start().toTitle();
        // Two DOWNs select entry 2, the sound entry. Harness.start set soundOn to 0 first, so the
        // toggle gives -1.
        h.press(Harness.FIRE).step(10).press(Harness.DOWN).press(Harness.DOWN).press(Harness.FIRE).step(1);
        assertEquals(-1, TitleScreen.soundOn);
        assertEquals(12, h.title().frame);
        // soundOn is static, so the setting made on the title is what the battle reads.
        h.toFlight().step(9);
        assertEquals("still off in the battle", -1, TitleScreen.soundOn);
        // A soft key opens the pause menu, and two DOWNs and FIRE toggle the sound from -1 back to
        // 0.
        h.press(Harness.SOFT1).press(Harness.DOWN).press(Harness.DOWN).press(Harness.FIRE);
        assertEquals(0, TitleScreen.soundOn);
    }

    @Test
    public void exitStopsTheLoopAndEndsTheApp() throws Exception {
        Harness h = Harness.start().toTitle();
        // UP from entry 0 wraps to the last entry, exit.
        h.press(Harness.FIRE).step(10).press(Harness.UP).press(Harness.FIRE).step(1);
        assertTrue(h.view.finished);
        // finished ends the frame loop, and the null context shows the app ended.
        assertNull(MIDletBridge.getMIDletContext(h.midlet));
    }

    @Test
    public void aircraftSelectionCountsDownAnimatesAndMovesTheMarker() throws Exception {
        // toBattle leaves the battle in frame 1, the aircraft selection, with its countdown tick
        // at 200 and the marker under the first aircraft at x 57.
        Harness h = Harness.start().toTitle().toBattle();
        BattleCanvas battle = h.battle();
        assertEquals(1, battle.frame);
        assertEquals(200, battle.tick);
        assertEquals(MARKER, h.pixel(57, 196));
        // RIGHT moves the choice to the second aircraft, and the marker moves to x 125.
        h.press(Harness.RIGHT);
        assertEquals(2, battle.selected);
        assertEquals(MARKER, h.pixel(125, 196));
        assertFalse(h.pixel(57, 196) == MARKER);
        int frames = 0;
        // Bits 0 and 1 record the first aircraft's frames 0 and 1, and bits 2 and 3 record the
        // second aircraft's. A result of 15 means each aircraft showed both frames within six
        // steps.
        for (int i = 0; i < 6; i++) {
            h.step(1);
            frames |= 1 << battle.player1.frameIndex | 4 << battle.player2.frameIndex;
        }
        assertEquals("both aircraft animate", 15, frames);
        // The countdown drops one a frame: the RIGHT press stepped once and the loop stepped six
        // times, so 200 - 7 = 193.
        assertEquals(193, battle.tick);
        // FIRE takes the chosen aircraft and moves to frame 2, the stage card. After 21 frames the
        // hero flies the second aircraft's body.
        h.press(Harness.FIRE);
        assertEquals(2, battle.frame);
        h.step(21);
        assertSame(battle.player2, battle.hero.body);
    }

    @Test
    public void stageCardShowsTheNameThenOpensOnTheMap() throws Exception {
        // One frame into the stage card, the name shows and the lower sample point is still black.
        Harness h = Harness.start().toTitle().toBattle().press(Harness.FIRE).step(1);
        assertTrue("stage name", h.has(WHITE, 40, 94, 136, 112));
        assertEquals(0, h.pixel(5, 150));
        // After 14 frames the top is still black but the middle shows the map. Seven frames more,
        // 21 in all, reach frame 3, the same count that toFlight steps.
        h.step(13);
        assertEquals(0, h.pixel(5, 10));
        assertFalse("the map shows between the bars", h.pixel(5, 104) == 0);
        h.step(7);
        assertEquals(3, h.battle().frame);
    }

    @Test
    public void flightScrollsTheMapMovesAndTiltsTheAircraftWithinTheScreen() throws Exception {
        Harness h = Harness.start().toTitle().toFlight().step(2);
        BattleCanvas battle = h.battle();
        // The vertical scroll offset drops by one each frame. The column at x 100 shifts one pixel
        // down over rows 40 to 149, so the scroll reused and moved the drawn map.
        int top = battle.map.scrollOffset[1];
        int[] column = h.column(100);
        h.step(1);
        assertEquals(top - 1, battle.map.scrollOffset[1]);
        int[] scrolled = h.column(100);
        for (int y = 40; y < 150; y++) assertEquals("row " + y, column[y], scrolled[y + 1]);

        int x = battle.hero.position[0];
        // Holding LEFT moves the aircraft 4 px a frame and shows sequence 1.
        h.hold(Harness.LEFT).step(1);
        assertEquals(x - 4, battle.hero.position[0]);
        assertEquals(1, battle.hero.body.sequenceIndex);
        // Forty more frames of LEFT would carry it 160 px, yet its x stays at -5 or more, so the
        // screen edge bounds it.
        h.step(40);
        assertTrue(battle.hero.position[0] >= -5);
        // RIGHT is now held as well, since hold never releases LEFT, and the sequence shown
        // becomes 2.
        h.hold(Harness.RIGHT).step(2);
        assertEquals(2, battle.hero.body.sequenceIndex);
        // The pixel 16 px into the aircraft is its body colour, while the HUD draws item icons at
        // the top right and digits at the top left.
        assertEquals(PLAYER, h.pixel(battle.hero.position[0] + 16, battle.hero.position[1] + 16));
        assertEquals("HUD icons", ITEM, h.pixel(120, 3));
        assertTrue("HUD digits", h.has(WHITE, 1, 1, 44, 14));
        // Sixty frames of UP show sequence 0 and leave y at -5 or more, which bounds the top edge
        // too.
        h.hold(Harness.UP).step(60);
        assertEquals(0, battle.hero.body.sequenceIndex);
        assertTrue(battle.hero.position[1] >= -5);
        h.view.keyReleased(Harness.UP);
    }

    @Test
    public void autoFireShapesVolleysByAircraftAndPowerAndAimsAtFullPower() throws Exception {
        // RIGHT before FIRE selects the second aircraft, so the volleys below are that aircraft's.
        Harness h = Harness.start().toTitle().toBattle().press(Harness.RIGHT).press(Harness.FIRE).step(21);
        BattleCanvas battle = h.battle();
        // At starting power it fires two shots of type 3 with dx 0 and dy -128.
        assertEquals(2, volley(h));
        assertShot(battle, 0, 3, 0, -128);
        battle.playerBullets.removeAllElements();
        // After a volley, the next two frames add no shots, so it fires every third frame.
        h.step(2);
        assertTrue("every third tick", battle.playerBullets.isEmpty());
        // Holding LEFT changes the first shot's direction to dx -64 and dy -112.
        h.hold(Harness.LEFT).step(1);
        assertEquals(2, volley(h));
        assertShot(battle, 1, 3, -64, -112);
        h.view.keyReleased(Harness.LEFT);
        // At power 3 and with an enemy at (0, 20), up and to the left of the aircraft, a volley
        // has four shots, and the last one is aimed.
        battle.hero.powerLevel = 3;
        battle.addEnemy(5, 0, 20);
        assertEquals(4, volley(h));
        assertShot(battle, 0, 5, -64, -112);
        int[] aimed = (int[]) battle.playerBullets.lastElement();
        assertTrue("aimed left and up", aimed[7] < 0 && aimed[8] < 0);
        battle.enemies.removeAllElements();
        // With the enemies removed and stage 2's resources loaded, a boss becomes the aim target
        // instead.
        h.view.loadResources("/stage2.bin");
        battle.boss = new Boss(battle, 1);
        assertEquals(4, volley(h));
        aimed = (int[]) battle.playerBullets.lastElement();
        assertTrue("aimed at the boss's first part", aimed[8] < 0);

        // a target right on the first aimed shot's start point is hit
        Player2 hero = battle.hero;
        // The boss's first part is moved to 15 px left of and 5 px above the aircraft, and one
        // volley sets the part's state to 1, which is a hit.
        battle.boss.parts[0][1] = hero.position[0] - 15;
        battle.boss.parts[0][2] = hero.position[1] - 5;
        volley(h);
        assertEquals(1, battle.boss.parts[0][4]);
        battle.boss = null;
        battle.enemies.removeAllElements();
        // An enemy placed 11 px left of and 4 px below the aircraft is likewise hit by the first
        // aimed shot, and its field 10 becomes 1.
        battle.addEnemy(5, hero.position[0] - 11, hero.position[1] + 4);
        int[] enemy = (int[]) battle.enemies.firstElement();
        enemy[8] = 0;
        volley(h);
        assertEquals(1, enemy[10]);
    }

    /** Steps until the aircraft fires; the count of the shots it fired. */
    static int volley(Harness h) {
        // The vector is cleared before each frame, so the size returned counts only what that
        // frame added. The same vector also holds the shots of types 6 and 7 that shots() counts.
        do {
            h.battle().playerBullets.removeAllElements();
            h.step(1);
        } while (h.battle().playerBullets.isEmpty());
        return h.battle().playerBullets.size();
    }

    /**
     * Field 2 of a shot is its type, and fields 7 and 8 are the direction values that the tests
     * compare.
     */
    static void assertShot(BattleCanvas battle, int index, int type, int dx, int dy) {
        int[] shot = (int[]) battle.playerBullets.elementAt(index);
        assertEquals(type, shot[2]);
        assertEquals(dx, shot[7]);
        assertEquals(dy, shot[8]);
    }

    @Test
    public void bombClearsShotsAndRisesOnlyWhenOneIsLeftAndNoneIsRising() throws Exception {
        Harness h = Harness.start().toTitle().toFlight().step(9);
        Player2 hero = h.battle().hero;
        // A bullet is added before the bomb, so the test can show that the bomb clears every shot.
        h.battle().addPlayerBullet(6, 50 << 4, 50 << 4, 0, 0);
        h.press(Harness.FIRE);
        assertEquals(2, hero.bombs);
        assertEquals(0, h.battle().playerBullets.size());
        // The test derives the row where the bomb is drawn from bombTimer and bombPos. The bomb
        // colour shows at that row, not yet 12 px above, and one frame later it does show there.
        int y = 36 + hero.bombTimer * 12 - (178 - hero.bombPos[1]);
        assertEquals(BOOM, h.pixel(hero.bombPos[0] + 4, y + 4));
        assertFalse(h.pixel(hero.bombPos[0] + 4, y - 8) == BOOM);
        h.step(1);
        assertEquals("rises", BOOM, h.pixel(hero.bombPos[0] + 4, y - 8));
        // While a bomb is rising, FIRE spends no bomb.
        h.press(Harness.FIRE);
        assertEquals("none while one rises", 2, hero.bombs);
        h.step(14);
        assertEquals(0, hero.bombTimer);
        // Once the bomb has ended and no bombs are left, FIRE starts no new one.
        hero.bombs = 0;
        h.press(Harness.FIRE);
        assertEquals(0, hero.bombTimer);
    }

    @Test
    public void enemiesSpawnFlashWhenHitExplodeScoreAndDropPickups() throws Exception {
        Harness h = Harness.start().toTitle().toFlight().step(1);
        BattleCanvas battle = h.battle();
        while (battle.enemies.isEmpty()) h.step(1);
        int[] enemy = (int[]) battle.enemies.firstElement();
        // The first enemy to spawn is type 0 and starts at y -22, above the screen.
        assertEquals("the row with the highest y spawns first", 0, enemy[2]);
        assertEquals(-22, enemy[1]);
        h.step(40);
        assertEquals(ENEMY, h.pixel(enemy[0] + 11, enemy[1] + 11));
        battle.playerBullets.removeAllElements();
        // Bullet positions are passed multiplied by 16 (shifted left by 4). This type 0 shot is
        // placed 8 px into the enemy.
        battle.addPlayerBullet(0, enemy[0] + 8 << 4, enemy[1] + 8 << 4, 0, 0);
        battle.updatePlayerBullets();
        // One hit leaves the enemy's field 9 at 14, and the next render draws the flash image,
        // which is black at the sampled point.
        assertEquals(14, enemy[9]);
        battle.render(h.screen.getGraphics());
        assertEquals("the flash image", 0, h.pixel(enemy[0] + 11, enemy[1] + 11));
        // With field 9 at -1, the next update turns the enemy into type 8, its explosion, and adds
        // 300 to the score.
        enemy[9] = -1;
        int score = battle.hero.score;
        h.step(1);
        assertEquals(8, enemy[2]);
        assertEquals(score + 300, battle.hero.score);

        battle.addEnemy(5, 40, 60);
        battle.addEnemy(7, 100, 60);
        ((int[]) battle.enemies.elementAt(battle.enemies.size() - 2))[9] = -1;
        ((int[]) battle.enemies.lastElement())[9] = -1;
        // Destroyed enemies of types 5 and 7 drop pickups of kinds 0 and 1, in the order the
        // enemies were added.
        battle.updateEnemies();
        assertEquals(2, battle.pickups.size());
        assertEquals(0, ((int[]) battle.pickups.elementAt(0))[2]);
        assertEquals(1, ((int[]) battle.pickups.elementAt(1))[2]);

        battle.playerBullets.removeAllElements();
        // A type 2 enemy adds its first type 6 shot on its tenth update, not before.
        battle.addEnemy(2, 80, 0);
        for (int i = 0; i < 10; i++) {
            assertEquals("type 2 fires at its tenth tick", 0, shots(battle, 6));
            battle.updateEnemies();
        }
        assertEquals(1, shots(battle, 6));

        // a type 1 enemy aims at y 32 with its centre on the aircraft's
        battle.enemies.removeAllElements();
        battle.playerBullets.removeAllElements();
        battle.addEnemy(1, 60, 29);
        battle.hero.position[0] = 55;
        battle.hero.position[1] = 24;
        // The enemy spawns at (60, 29) with the aircraft at (55, 24), and one update makes it fire
        // a type 7 shot.
        battle.updateEnemies();
        assertEquals(1, shots(battle, 7));
    }

    /**
     * Counts the shots of one type in the vector that holds every bullet, whether fired by the
     * aircraft or by the enemies.
     */
    static int shots(BattleCanvas battle, int type) {
        int count = 0;
        for (int i = 0; i < battle.playerBullets.size(); i++) if (((int[]) battle.playerBullets.elementAt(i))[2] == type) count++;
        return count;
    }

    @Test
    public void pickupsBounceWithinTheScreenAndRaisePowerAndBombs() throws Exception {
        Harness h = Harness.start().toTitle().toFlight().step(1);
        BattleCanvas battle = h.battle();
        Player2 hero = battle.hero;
        // A pickup added at x 175 moves 3 px to 178 on the first update and reverses its direction
        // to -3, so the next update brings it back to 175.
        battle.addPickup(1, 175, 20);
        battle.updatePickups();
        int[] pickup = (int[]) battle.pickups.firstElement();
        assertEquals(178, pickup[0]);
        assertEquals(-3, pickup[7]);
        battle.updatePickups();
        assertEquals(175, pickup[0]);
        // Moving the pickup 12 px into the aircraft collects it, and kind 1 raises the bombs from
        // 8 to 9.
        pickup[0] = hero.position[0] + 12;
        pickup[1] = hero.position[1] + 12;
        hero.bombs = 8;
        battle.updatePickups();
        assertTrue(battle.pickups.isEmpty());
        assertEquals(9, hero.bombs);
        // A kind 1 and a kind 0 pickup collected at 9 bombs and power 3 change neither value, so
        // both are capped.
        for (int i = 0; i < 2; i++) battle.addPickup(i == 0 ? 1 : 0, hero.position[0] + 12, hero.position[1] + 12);
        hero.powerLevel = 3;
        battle.updatePickups();
        assertEquals("at most 9 bombs", 9, hero.bombs);
        assertEquals("at most power 3", 3, hero.powerLevel);
    }

    @Test
    public void deathRespawnsWithALifeFewerAndGameOverReturnsToTheTitle() throws Exception {
        Harness h = Harness.start().toTitle().toFlight().step(1);
        BattleCanvas battle = h.battle();
        Player2 hero = battle.hero;
        h.step(30);
        // A type 6 bullet at the aircraft's centre kills it: the aircraft goes inactive, its body
        // becomes the dead sprite, and the explosion colour is drawn over it.
        battle.addPlayerBullet(6, hero.position[0] + 12 << 4, hero.position[1] + 12 << 4, 0, 0);
        h.step(1);
        assertFalse(hero.active);
        assertSame(battle.player2Dead, hero.body);
        assertEquals(BOOM, h.pixel(hero.position[0] + 8, hero.position[1] + 8));
        while (!hero.active) h.step(1);
        assertEquals(8, hero.lives);
        assertSame(battle.player1, hero.body);
        int drawn = 0;
        // After the respawn the aircraft is drawn on some of the next 12 frames but not all, which
        // is the blink of its grace.
        for (int i = 0; i < 12; i++) {
            h.step(1);
            if (h.pixel(hero.position[0] + 16, hero.position[1] + 16) == PLAYER) drawn++;
        }
        assertTrue("blinks through the grace", drawn > 0 && drawn < 12);

        // With no lives left, die leads to stageCleared 2, the game-over card. Twenty frames later
        // the title restarts at frame 10.
        hero.lives = 0;
        hero.hitTimer = 30;
        hero.die();
        while (battle.stageCleared != 2) h.step(1);
        assertTrue("game over", h.has(GREEN, 40, 94, 136, 112));
        h.step(20);
        assertEquals(10, h.title().frame);
    }

    @Test
    public void pauseFreezesTheBattleAndItsExitReturnsToTheTitle() throws Exception {
        Harness h = Harness.start().toTitle().toFlight().step(9);
        BattleCanvas battle = h.battle();
        // The right soft key pauses, and the map's scroll then stays where it was for five frames.
        h.press(Harness.SOFT2);
        assertTrue(battle.paused);
        int top = battle.map.scrollOffset[1];
        h.step(5);
        assertEquals(top, battle.map.scrollOffset[1]);
        h.press(Harness.FIRE);
        assertFalse("continue", battle.paused);
        h.press(Harness.SOFT1).press(Harness.DOWN).press(Harness.DOWN).press(Harness.DOWN).press(Harness.DOWN);
        assertEquals(3, battle.menuIndex);
        // Choosing index 3 of the pause menu leaves the battle: the music players are released,
        // the images are cleared and the title starts again at frame 10.
        h.press(Harness.FIRE);
        assertNull(h.view.players);
        assertTrue(h.view.images.isEmpty());
        assertEquals(10, h.title().frame);
    }

    @Test
    public void stageOneClearsWhenItsRowsAreSpentAndTheNextStageLoads() throws Exception {
        Harness h = Harness.start().toTitle().toFlight().step(1);
        BattleCanvas battle = h.battle();
        // keepAlive runs before each of up to 2000 frames, so the aircraft lives until
        // stageCleared leaves 0.
        for (int i = 0; i < 2000 && battle.stageCleared == 0; i++) keepAlive(h).step(1);
        // A rowIndex of -1 and no enemies left mark the stage's spawn rows as spent.
        assertEquals(-1, battle.rowIndex);
        assertTrue(battle.enemies.isEmpty());
        assertTrue("cleared", h.has(GREEN, 40, 94, 136, 112));
        // Thirty frames after the clear, stage 2 is loaded. One more frame returns the battle to
        // frame 1, and stage 2's map starts at scroll offset 432.
        h.step(30);
        assertEquals(2, battle.stageNo);
        h.step(1);
        assertEquals(1, battle.frame);
        assertEquals("the stage 2 map", 432, battle.map.scrollOffset[1]);
    }

    @Test
    public void bossesOfStagesTwoToFourFallPartByPartToVictory() throws Exception {
        Harness h = Harness.start().toTitle().toBattle();
        BattleCanvas battle = h.battle();
        boolean victory = false;
        int[] beaten = new int[5], flashes = new int[5];
        boolean onAimPoint = false;
        // Each loop runs one frame, for up to 20000 frames, and stops once the battle is no longer
        // the scene, which is when the last stage returns to the title.
        for (int i = 0; i < 20000 && h.view.currentScene == battle; i++) {
            Boss boss = battle.boss;
            // once, stage 2's middle part comes to its aimed shots of phase 3 with the aircraft on its aim point
            if (boss != null && boss.stage == 1 && boss.phase == 3 && !onAimPoint) {
                onAimPoint = true;
                // The boss's tick is set to 10, and the aircraft sits 8 px below part 1 for one
                // frame. The cloned array then restores its position.
                boss.tick = 10;
                int[] position = battle.hero.position.clone();
                battle.hero.position[0] = boss.parts[1][1];
                battle.hero.position[1] = boss.parts[1][2] + 8;
                h.step(1);
                battle.hero.position = position;
            }
            // In the selection frame FIRE is pressed once the countdown has begun, which also
            // covers each new stage's selection. Otherwise the aircraft is kept alive and steered.
            if (battle.frame == 1 && battle.tick < 200) h.press(Harness.FIRE);
            else aimAtBoss(keepAlive(h)).step(1);
            boss = battle.boss;
            if (boss == null || h.view.currentScene != battle) continue;
            // stage 4's middle part worn down, so that it falls while its boss still scrolls in
            if (boss.stage == 3 && boss.phase == 3 && boss.parts[1][3] > 1) boss.parts[1][3] = 1;
            boolean gone = true;
            for (int[] part : boss.parts) {
                // A part in state 1 that is on screen and black at its sampled point counts as a
                // flash. The counts are kept by stage number, which is the boss's stage plus 1.
                if (part[4] == 1 && part[2] > 0 && h.pixel(part[1] + 2, part[2] + 2) == 0) flashes[boss.stage + 1]++;
                gone &= part[4] == 3;
            }
            // Once every part is in state 3 and the clear card is up, the score is recorded for
            // that stage, and later stages must score more.
            if (gone && battle.stageCleared == 1) beaten[boss.stage + 1] = battle.hero.score;
            victory |= battle.stageNo == 4 && battle.stageCleared == 1 && h.has(GREEN, 40, 94, 136, 112);
        }
        assertTrue("stage 2", beaten[2] > 0);
        assertTrue("stage 3 scores more", beaten[3] > beaten[2]);
        assertTrue("stage 4 scores more", beaten[4] > beaten[3]);
        assertTrue("parts flash", flashes[2] > 0 && flashes[3] > 0 && flashes[4] > 0);
        assertTrue(victory);
        assertEquals(10, h.title().frame);
    }

    /**
     * Keeps the aircraft in its grace, and at full power once a boss is up, so that the stages are
     * played out.
     */
    static Harness keepAlive(Harness h) {
        // hitTimer is set to 0 before every frame.
        if (h.battle().hero != null) h.battle().hero.hitTimer = 0;
        // Power 3 while a boss is up gives the aimed four-shot volleys.
        if (h.battle().boss != null) h.battle().hero.powerLevel = 3;
        return h;
    }

    /** Steers the aircraft under the boss's first standing part. */
    static Harness aimAtBoss(Harness h) {
        BattleCanvas battle = h.battle();
        Boss boss = battle.boss;
        // The target is x 72 when there is no boss or every part is in state 2 or higher.
        int target = 72;
        if (boss != null) {
            for (int[] part : boss.parts) {
                if (part[4] < 2) {
                    // Subtracting 16 centres the aircraft's 32 px width under the part's centre,
                    // which is the part's x plus half a tile width.
                    target = part[1] + boss.idleSprite.tileWidth / 2 - 16;
                    break;
                }
            }
        }
        int x = battle.hero == null ? target : battle.hero.position[0];
        // Held action 5 steers right and 2 steers left, the actions that RulesTest maps from keys
        // 54 and 52. Within 3 px of the target neither is held.
        h.view.heldAction = x < target - 3 ? 5 : x > target + 3 ? 2 : 0;
        return h;
    }
}
