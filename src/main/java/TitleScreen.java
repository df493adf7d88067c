/*
 * Runs the opening splash images and the title menu as a scene that GameView updates and draws
 * each frame. update is a state machine on the inherited frame value: states 0 to 5 load, hold and
 * drop three splash images, state 10 loads the title resources and music, 11 waits for FIRE, 12
 * handles menu keys, and 13 acts on the chosen entry. States 14 and 15 release the title resources
 * and hand GameView a BattleCanvas. render draws whatever those states have set, and also steps
 * subTick to blink the prompt.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen
extends Sprite {
    public Image titleImage = null;
    public Image backgroundImage = null;
    public Image monterLogo = null;
    public Image bboxLogo = null;
    public Image publisherLogo = null;
    public Image rgsLogo = null;
    /**
     * Counts updates while a splash image is held; it reaches 25, is reset, and is reused by the
     * next image.
     */
    public int stateTimer = 0;
    public Animation menu = null;
    /**
     * Selected entry, 0 to 3: 0 leads on to the battle, 1 shows a message, 2 toggles music and 3
     * quits.
     */
    public int menuIndex = 0;
    /**
     * Static, so it keeps its value across title screens. It is 0 or -1 and goes straight to
     * playMidi as the track index: 0 plays the one loaded track, and -1 stops music.
     */
    public static int soundOn = 0;
    /**
     * Set by FIRE in state 11 and cleared in state 14; while it is true, render draws the menu.
     */
    public boolean menuReady = false;
    /**
     * While true, render shows a loading text; it is set before the blocking loads in state 10 and
     * before the switch to battle.
     */
    public boolean loading;

    public TitleScreen(GameView owner) {
        super(owner);
        this.subTick = 0;
    }

    /**
     * Draws on a fixed 176 by 208 area: splash images first, then the title image, the menu and
     * the prompt over them.
     */
    public final void render(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        if (this.monterLogo != null) {
            // The layout assumes a 176x208 screen.
            g.drawImage(this.monterLogo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.bboxLogo != null && this.publisherLogo != null) {
            g.drawImage(this.bboxLogo, 3, 3, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.publisherLogo, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        }
        // This image is drawn only in state 5, while the other splash images are drawn whenever
        // loaded.
        if (this.rgsLogo != null && this.frame == 5) {
            g.drawImage(this.rgsLogo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setClip(0, 0, 176, 208);
        if (this.titleImage != null) {
            g.drawImage(this.titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (this.menuReady) {
            if (this.backgroundImage != null) {
                // The clip grows from the centre line at y 122 by 5 pixels each way per tick: tick
                // 4 gives y 102 and height 40, and tick 10 gives y 72 and height 100, covering all
                // four 24-pixel rows.
                g.setClip(46, 122 - this.tick * 5, 82, this.tick * 10);
                g.drawImage(this.backgroundImage, 46, 74, Graphics.LEFT | Graphics.TOP);
            }
            // The menu animation is drawn only once the menu is fully open.
            if (this.menu != null && this.tick == 10) {
                this.menu.draw(g, 46, 74 + 24 * this.menuIndex);
            }
            g.setClip(46, 122 - this.tick * 5, 82, this.tick * 10);
            g.setColor(0, 42, 224);
            // The highlight moves 24 pixels per entry to match the text rows: menuIndex 2 puts it
            // at y 127, the third label.
            g.fillRoundRect(52, 79 + 24 * this.menuIndex, 70, 16, 4, 4);
            g.setColor(16777215);
            g.drawString("\u5f00\u59cb\u6e38\u620f", 56, 79, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u6e38\u620f\u5e2e\u52a9", 56, 103, Graphics.LEFT | Graphics.TOP);
            // The third label follows soundOn.
            if (soundOn == 0) {
                g.drawString("\u97f3\u4e50\u5173\u95ed", 56, 127, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawString("\u97f3\u4e50\u5f00\u542f", 56, 127, Graphics.LEFT | Graphics.TOP);
            }
            g.drawString("\u9000\u51fa\u6e38\u620f", 56, 151, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(65280);
        // subTick runs from 0 to 11, and the prompt shows on 11 of every 12 renders, so the blink
        // follows paint calls rather than updates.
        if (this.subTick <= 10) {
            if (!this.menuReady && this.frame == 11) {
                g.setClip(0, 0, 176, 208);
                g.drawString("\u6309\"5\"\u952e\u8fdb\u5165", 88, 180, Graphics.HCENTER | Graphics.TOP);
            }
            ++this.subTick;
        } else {
            this.subTick = 0;
        }
        if (this.loading) {
            g.drawString("\u8bfb\u53d6\u4e2d", 88, 94, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Each splash image takes three steps: one update loads it, then its hold state counts
     * stateTimer to 25 and on the next update drops it and moves on, so it stays on screen for 26
     * updates. A load failure prints a trace and leaves the image null, so nothing is drawn but
     * the timing stays the same.
     */
    public final void update() {
        switch (this.frame) {
            case 0: {
                try {
                    this.monterLogo = Image.createImage("/monternet.png");
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
                ++this.frame;
                break;
            }
            case 1: {
                if (this.stateTimer < 25) {
                    ++this.stateTimer;
                    break;
                }
                this.stateTimer = 0;
                this.monterLogo = null;
                ++this.frame;
                break;
            }
            case 2: {
                try {
                    this.bboxLogo = Image.createImage("/bboxS60.png");
                    this.publisherLogo = Image.createImage("/wubilelogo.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                ++this.frame;
                break;
            }
            case 3: {
                if (this.stateTimer < 25) {
                    ++this.stateTimer;
                    break;
                }
                this.stateTimer = 0;
                this.bboxLogo = null;
                this.publisherLogo = null;
                ++this.frame;
                break;
            }
            case 4: {
                try {
                    this.rgsLogo = Image.createImage("/rgs_logo.png");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                ++this.frame;
                break;
            }
            case 5: {
                if (this.stateTimer < 25) {
                    ++this.stateTimer;
                    break;
                }
                this.stateTimer = 0;
                this.rgsLogo = null;
                // State 5 jumps to 10; states 6 to 9 have no case.
                this.frame = 10;
                this.loading = true;
                break;
            }
            case 10: {
                // The load blocks this update; loading was set in state 5 so its text is drawn
                // before the load, and it is cleared here.
                this.owner.loadResources("/title.bin");
                this.loading = false;
                this.titleImage = this.owner.getImage("title01.png");
                this.menu = this.owner.getAnimation("titleOption");
                this.backgroundImage = this.owner.getImage("titlebg.png");
                this.owner.loadMidis(new String[]{"/ace.mid"});
                // Starts track 0 if music is on; with soundOn at -1 it only stops.
                this.owner.playMidi(soundOn, true);
                this.nextFrame();
                break;
            }
            case 11: {
                // Only FIRE counts here, and pressedAction is cleared after this update, so the
                // same press is not seen again in state 12.
                switch (this.owner.pressedAction) {
                    case Canvas.FIRE: {
                        this.menuReady = true;
                    }
                }
                if (!this.menuReady) break;
                this.nextFrame();
                break;
            }
            case 12: {
                // The menu animation advances every update, while tick opens the menu until it
                // reaches 10.
                this.menu.advance();
                boolean determined = false;
                switch (this.owner.pressedAction) {
                    case Canvas.UP: {
                        --this.menuIndex;
                        break;
                    }
                    case Canvas.DOWN: {
                        ++this.menuIndex;
                        break;
                    }
                    case Canvas.FIRE:
                    // 1024, which keyToAction gives for key code -6 when getGameAction reports
                    // none, confirms like FIRE.
                    case 1024: {
                        determined = true;
                    }
                }
                if (this.tick < 10) {
                    ++this.tick;
                }
                // Wraps around: UP on entry 0 gives -1, which becomes 3, and DOWN on 3 gives 4,
                // which becomes 0.
                if (this.menuIndex < 0) {
                    this.menuIndex = 3;
                }
                if (this.menuIndex > 3) {
                    this.menuIndex = 0;
                }
                if (!determined) break;
                this.nextFrame();
                break;
            }
            case 13: {
                switch (this.menuIndex) {
                    case 0: {
                        this.nextFrame();
                        break;
                    }
                    case 1: {
                        this.owner.showMessage("\u5e2e\u52a9\u4fe1\u606f", " \u8fd9\u662f\u4e00\u4e2a\u7ad6\u7248\u4fef\u89c6\u5c04\u51fb\u6e38\u620f\u3002\u5728\u6e38\u620f\u4e2d\uff0c\u73a9\u5bb6\u901a\u8fc7\u5408\u7406\u7684\u9009\u62e9\u6218\u673a\uff0c\u5b8c\u6210\u6bcf\u4e00\u4e2a\u4efb\u52a1\u3002\n\n\u4f7f\u7528\u89c4\u5219\uff1a\u672c\u6e38\u620f\u4e3a\u5355\u673a\u5c04\u51fb\u6e38\u620f\n\n\u6e38\u620f\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u5de6\u53f3\u8f6f\u952e\u5f00\u542f\u83dc\u5355\u952e\u3002\n4\u5411\u64cd\u7eb5\u6746,\u5bf9\u5e94\u6570\u5b57\u952e[2]\u4e0a[4]\u5de6[6]\u53f3[8]\u4e0b\n[5]\u7535\u78c1\u5e72\u6270\u70b8\u5f39\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\u5f00\u53d1\n\u6837\u677f\u516c\u53f8\u53d1\u884c\n\n\u5ba2\u670d\u90ae\u7bb1: support@game.example\n\u5ba2\u670d\u7535\u8bdd: 800 000 0000\n020-00000000\n");
                        // After the help form, setFrame(12) returns to menu key handling; the
                        // music toggle does the same.
                        this.setFrame(12);
                        break;
                    }
                    case 2: {
                        // Flips between 0 and -1; playMidi then plays or stops the track.
                        soundOn = soundOn == 0 ? -1 : 0;
                        this.owner.playMidi(soundOn, true);
                        this.setFrame(12);
                        break;
                    }
                    case 3: {
                        this.owner.quit();
                    }
                }
                break;
            }
            case 14: {
                // The title tables are emptied and this screen's references dropped before the
                // battle scene loads its own.
                this.owner.clearResources();
                this.titleImage = null;
                this.menuReady = false;
                this.menu = null;
                this.backgroundImage = null;
                this.loading = true;
                this.nextFrame();
                break;
            }
            case 15: {
                // setScene also clears input, so the confirming key does not reach the battle
                // scene.
                this.owner.setScene(new BattleCanvas(this.owner));
            }
        }
    }
}
