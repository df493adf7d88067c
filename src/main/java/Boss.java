/*
 * Runs a multi-part boss fight: the constructor loads the stage's sprites and part rows, update
 * advances the script one step per call, draw paints each part by its state, and checkHit applies
 * a shot's damage to one part. The parts array and tick are the shared state: update moves parts
 * and fires bullets from their x, y, while checkHit and hitPart lower hit points and set states 1
 * and 2, which update then reads. A state 1 set by a hit lasts only until the next update clears
 * it, so each part takes at most one hit between updates. Bullets are added through
 * game.addPlayerBullet with a type, a start point in 1/16 pixels and a velocity pair, and every
 * explosion uses the canvas's single boom animation.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A multi-part boss for stages 1 to 3. update runs one step of a per-stage phase machine. Each
 * attack phase fires patterns until its key part reaches state 2, then adds to game.hero.score
 * and moves on. The following phase plays the explosion and marks the part gone. The last phase
 * sets game.stageCleared to 1.
 */
public final class Boss {
    /**
     * Canvas the boss reads and drives: hero position and score, bullets and enemies via
     * addPlayerBullet and addEnemy, map scrolling, scrollOffset and stageCleared.
     */
    public BattleCanvas game;
    // per part: tile, x, y, hit points, state (0 idle, 1 hit, 2 exploding, 3 gone)
    public int[][] parts;
    /**
     * 1, 2 or 3; picks the sprites and part layout in the constructor and the script in update.
     */
    public int stage;
    /**
     * Step of the per-stage script. update moves it on when a slide or scroll ends, when a key
     * part reaches state 2, or when an explosion finishes. It is never reset, so after the last
     * step it matches no case and update only clears hit flashes.
     */
    public int phase;
    /**
     * Cycle counter shared by all attack phases: each phase counts it up to its own limit and then
     * sets it to 0, so a limit of N gives a cycle of N+1 updates. It is not cleared when the phase
     * changes, so the next attack starts at whatever tick the last one left; a value at or above
     * the new limit just resets to 0 on the first update.
     */
    public int tick;
    /**
     * Tile set drawn for parts in state 0; its tileWidth and tileHeight are also the hit box of
     * every part in checkHit.
     */
    public TileSet idleSprite;
    /**
     * Copy of idleSprite with a recoloured image, drawn for parts in state 1 so a hit flashes
     * until the next update.
     */
    public TileSet hitSprite;
    /**
     * Same object as game.boomAnim, shared by all parts: play restarts it when a part reaches
     * state 2, explosion phases advance it until finished, and draw paints its current frame at
     * every part in state 2.
     */
    public Animation explosion;
    /**
     * One recolour row per stage, indexed by stage minus 1; only read in the constructor and set
     * to null once used.
     */
    public byte[][] flashColors;

    /**
     * Loads the sprites for the given stage and places the parts at negative y so phase 0 can
     * slide or scroll them into view. It reads game.boomAnim and game.owner, so both must be set
     * before a boss is built.
     */
    public Boss(BattleCanvas game, int stage) {
        // Built before the switch because each case reads its own row from it; the rows differ in
        // length and go unchanged to recolorImage.
        this.flashColors = new byte[][]{
                new byte[]{0, 0, 0, 32, 32, 32, 37, 32, 23,
                        -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56,
                        -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1},
                new byte[]{0, 0, 0, 21, 24, 27,
                        -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56,
                        -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1},
                new byte[]{0, 0, 0, 20, 20, 20,
                        -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56,
                        -36, -36, -56, -36, -36, -56, -36, -36, -56, -36, -36, -56,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}
        };
        this.game = game;
        this.stage = stage;
        // A reference, not a copy, so play and advance here move the canvas's own boom animation.
        this.explosion = game.boomAnim;
        switch (this.stage) {
            case 1:
                this.idleSprite = game.owner.getTileSet("boss02");
                // hitSprite starts as a copy of idleSprite, then gets its own image: the stage's
                // raw boss image recoloured with that stage's row.
                this.hitSprite = this.idleSprite.copy();
                this.hitSprite.setImage(game.owner.recolorImage(game.owner.readRawBytes("/stage2.bin", "boss02.png"), 0, this.flashColors[0]));
                // Only the chosen row is needed; dropping the table lets all three rows be
                // collected.
                this.flashColors = null;
                // Stage 1: three parts stacked 45 pixels apart in one column at x 72; parts 0 and
                // 1 use tile 1 with 150 hit points, part 2 uses tile 0 with 300.
                this.parts = new int[][]{new int[]{1, 72, -45, 150, 0}, new int[]{1, 72, -90, 150, 0}, new int[]{0, 72, -135, 300, 0}};
                break;
            case 2:
                this.idleSprite = game.owner.getTileSet("boss03");
                this.hitSprite = this.idleSprite.copy();
                this.hitSprite.setImage(game.owner.recolorImage(game.owner.readRawBytes("/stage3.bin", "boss03.png"), 0, this.flashColors[1]));
                this.flashColors = null;
                // Stage 2: four outer parts on tile 1 with 500 hit points and a middle part 4 on
                // tile 0; update lowers the four to 150 when phase 1 starts and sets part 4 to 300
                // when phase 5 starts.
                this.parts = new int[][]{new int[]{1, 28, -36, 500, 0}, new int[]{1, 96, -36, 500, 0}, new int[]{1, 3, -91, 500, 0}, new int[]{1, 121, -91, 500, 0}, new int[]{0, 62, -90, 300, 0}};
                break;
            case 3:
                this.idleSprite = game.owner.getTileSet("boss04");
                this.hitSprite = this.idleSprite.copy();
                this.hitSprite.setImage(game.owner.recolorImage(game.owner.readRawBytes("/stage4.bin", "boss04.png"), 0, this.flashColors[2]));
                this.flashColors = null;
                // Stage 3: four parts in one column at x 61 using tiles 3 down to 0; update fights
                // them in order 0, 1, 2, 3, starting with part 0, the one with the greatest y.
                this.parts = new int[][]{new int[]{3, 61, -19, 200, 0}, new int[]{2, 61, -50, 200, 0}, new int[]{1, 61, -79, 300, 0},
                        new int[]{0, 61, -104, 200, 0}};
                break;
        }
        // tick keeps its default 0, so the first attack cycle starts at tick 0.
        this.phase = 0;
    }

    /**
     * Runs one step of the boss: clears hit flashes, then the current phase of this stage's
     * script. Start points are pixel values shifted left by 4; aimed shots divide the offset to
     * the hero by its length after a shift left by 7, giving a vector about 128 long.
     */
    public final void update() {
        // State 1 lasts only until this loop, so checkHit, which needs state 0, accepts at most
        // one hit per part between updates. From here on every part's state is 0, 2 or 3.
        for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
            if (this.parts[partIndex][4] == 1) {
                this.parts[partIndex][4] = 0;
            }
        }
        switch (this.stage) {
            case 1:
                switch (this.phase) {
                    case 0:
                        // Phase 0 slides every part down 1 pixel per update until part 0 reaches y
                        // 0; from -45 that takes 45 updates and leaves parts 1 and 2 at -45 and
                        // -90.
                        if (this.parts[0][2] < 0) {
                            for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
                                this.parts[partIndex][2]++;
                            }
                            break;
                        }
                        this.phase++;
                        // In this stage scrollOffset is -1 while a part attacks and is set back to
                        // 0 when that part explodes.
                        this.game.scrollOffset = -1;
                        return;
                    case 1:
                        // 31-update cycle: the volley fires only at tick 0, ticks 1 to 29 only
                        // count, and tick 30 resets.
                        if (this.tick < 30) {
                            if (this.tick == 0) {
                                int spreadIndex;
                                // Two fans from (x+10, y+31) of part 0: nine bullets with vx -40
                                // to 40 in steps of 10 and vy 60 - 7*|i-4| (32 at the ends, 60 in
                                // the middle), then seven with vx -42 to 42 in steps of 14 and vy
                                // 80 - 8*|i-3| (56 to 80), 16 bullets in all.
                                for (spreadIndex = 0; spreadIndex < 9; spreadIndex++) {
                                    this.game.addPlayerBullet(8, (this.parts[0][1] + 10) << 4, (this.parts[0][2] + 31) << 4, -40 + (spreadIndex * 10), 60 - (Math.abs(spreadIndex - 4) * 7));
                                }
                                for (spreadIndex = 0; spreadIndex < 7; spreadIndex++) {
                                    this.game.addPlayerBullet(8, (this.parts[0][1] + 10) << 4, (this.parts[0][2] + 31) << 4, -42 + (spreadIndex * 14), 80 - (Math.abs(spreadIndex - 3) * 8));
                                }
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        // Checked after the firing code, so a part that reached state 2 since the
                        // last update still fires if this is tick 0.
                        if (this.parts[0][4] == 2) {
                            this.game.hero.score += 500;
                            this.phase++;
                            // The explosion runs in the next phase; until then the part stays in
                            // state 2 and draw shows the explosion in its place.
                            this.explosion.play(2, false);
                            this.game.scrollOffset = 0;
                            return;
                        }
                        break;
                    // Advances part 0's explosion while sliding every part down until part 1
                    // reaches y 0, 45 more updates. Part 0 becomes state 3 only if its explosion
                    // finishes while this phase runs.
                    case 2:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                        } else {
                            this.parts[0][4] = 3;
                        }
                        if (this.parts[1][2] < 0) {
                            for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
                                this.parts[partIndex][2]++;
                            }
                            break;
                        }
                        this.phase++;
                        this.game.scrollOffset = -1;
                        return;
                    case 3: {
                        // Offset from part 1 to the hero, recomputed each update but only used at
                        // tick 10.
                        int aimX = (((this.game.hero.position[0] + 15) - this.parts[1][1]) - 15);
                        int aimY = (((this.game.hero.position[1] + 15) - this.parts[1][2]) - 23);
                        // Clamped to 1 so the divisions below never divide by zero when the hero
                        // sits on the aim point. Example: aimX 30, aimY 40 and aimDist 50 give a
                        // velocity of (3840/50, 5120/50) = (76, 102).
                        int aimDist = Math.max(1, BattleCanvas.isqrt((aimX * aimX) + (aimY * aimY)));
                        // 21-update cycle: at tick 0 two bullets straight down from x+10 and x+18
                        // plus one at (-60, 60) and one at (60, 60); at tick 10 two aimed bullets.
                        if (this.tick < 20) {
                            if (this.tick == 0) {
                                this.game.addPlayerBullet(8, (this.parts[1][1] + 10) << 4, (this.parts[1][2] + 31) << 4, 0, 80);
                                this.game.addPlayerBullet(8, (this.parts[1][1] + 18) << 4, (this.parts[1][2] + 31) << 4, 0, 80);
                                this.game.addPlayerBullet(8, (this.parts[1][1] + 10) << 4, (this.parts[1][2] + 31) << 4, -60, 60);
                                this.game.addPlayerBullet(8, (this.parts[1][1] + 18) << 4, (this.parts[1][2] + 31) << 4, 60, 60);
                            }
                            if (this.tick == 10) {
                                // Both aimed bullets share one velocity, so they fly in parallel 8
                                // pixels apart.
                                this.game.addPlayerBullet(8, (this.parts[1][1] + 10) << 4, (this.parts[1][2] + 31) << 4, (aimX << 7) / aimDist, (aimY << 7) / aimDist);
                                this.game.addPlayerBullet(8, (this.parts[1][1] + 18) << 4, (this.parts[1][2] + 31) << 4, (aimX << 7) / aimDist, (aimY << 7) / aimDist);
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        if (this.parts[1][4] == 2) {
                            this.game.hero.score += 500;
                            this.phase++;
                            this.explosion.play(2, false);
                            this.game.scrollOffset = 0;
                            return;
                        }
                        break;
                    }
                    case 4:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                        } else {
                            this.parts[1][4] = 3;
                        }
                        // Phase 4 moves every part 3 pixels per update until part 2 reaches y 40:
                        // part 2 enters this phase at -45, so 29 updates take it to 42.
                        if (this.parts[2][2] < 40) {
                            for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
                                this.parts[partIndex][2] += 3;
                            }
                            break;
                        }
                        this.phase++;
                        this.game.scrollOffset = -1;
                        return;
                    case 5:
                        // 61-update cycle for part 2: cross volleys at ticks 0 and 30, diagonal
                        // volleys at ticks 5 and 35, a drop of 4 pixels per update over ticks 25
                        // to 29 and a climb back over ticks 55 to 59, so the part ends each cycle
                        // where it began.
                        if (this.tick < 60) {
                            // Offset from part 2 (+15, +22) to the hero (+15, +15), recomputed
                            // each tick because the part moves during the cycle.
                            int aimX = (((this.game.hero.position[0] + 15) - this.parts[2][1]) - 15);
                            int aimY = (((this.game.hero.position[1] + 15) - this.parts[2][2]) - 22);
                            int aimDist = Math.max(1, BattleCanvas.isqrt((aimX * aimX) + (aimY * aimY)));
                            switch (this.tick) {
                                case 0:
                                    // Cross volley of seven: one with vy -80 from (x+13, y), two
                                    // with vx -80 from the left side at y+20 and y+26, two with vx
                                    // 80 from x+30 at the same heights, and two with vy 80 from
                                    // y+39.
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 13) << 4, this.parts[2][2] << 4, 0, -80);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 20) << 4, -80, 0);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 26) << 4, -80, 0);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 20) << 4, 80, 0);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 26) << 4, 80, 0);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 9) << 4, (this.parts[2][2] + 39) << 4, 0, 80);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 18) << 4, (this.parts[2][2] + 39) << 4, 0, 80);
                                    break;
                                case 5:
                                    // Diagonal volley of eight from the same muzzles at 60 on each
                                    // axis: the top gun fires both ways with vy -60, each side gun
                                    // fires outward, the upper one with vy -60 and the lower with
                                    // vy 60, and the bottom guns fire with vy 60.
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 13) << 4, this.parts[2][2] << 4, -60, -60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 13) << 4, this.parts[2][2] << 4, 60, -60);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 20) << 4, -60, -60);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 26) << 4, -60, 60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 20) << 4, 60, -60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 26) << 4, 60, 60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 9) << 4, (this.parts[2][2] + 39) << 4, -60, 60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 18) << 4, (this.parts[2][2] + 39) << 4, 60, 60);
                                    break;
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                case 29:
                                    // Net +20 pixels here and -20 at ticks 55 to 59; the volleys
                                    // at ticks 30 and 35 fire from the lowered position.
                                    this.parts[2][2] += 4;
                                    break;
                                case 30:
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 13) << 4, this.parts[2][2] << 4, 0, -80);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 20) << 4, -80, 0);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 26) << 4, -80, 0);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 20) << 4, 80, 0);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 26) << 4, 80, 0);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 9) << 4, (this.parts[2][2] + 39) << 4, 0, 80);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 18) << 4, (this.parts[2][2] + 39) << 4, 0, 80);
                                    break;
                                case 35:
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 13) << 4, this.parts[2][2] << 4, -60, -60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 13) << 4, this.parts[2][2] << 4, 60, -60);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 20) << 4, -60, -60);
                                    this.game.addPlayerBullet(8, this.parts[2][1] << 4, (this.parts[2][2] + 26) << 4, -60, 60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 20) << 4, 60, -60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 30) << 4, (this.parts[2][2] + 26) << 4, 60, 60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 9) << 4, (this.parts[2][2] + 39) << 4, -60, 60);
                                    this.game.addPlayerBullet(8, (this.parts[2][1] + 18) << 4, (this.parts[2][2] + 39) << 4, 60, 60);
                                    break;
                                case 55:
                                case 56:
                                case 57:
                                case 58:
                                case 59:
                                    this.parts[2][2] -= 4;
                                    break;
                            }
                            // Ticks 0, 20 and 40 each add one aimed type-7 bullet from (x+15,
                            // y+22); tick 60 resets instead of firing.
                            if (this.tick % 20 == 0) {
                                this.game.addPlayerBullet(7, (this.parts[2][1] + 15) << 4, (this.parts[2][2] + 22) << 4, (aimX << 7) / aimDist, (aimY << 7) / aimDist);
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        if (this.parts[2][4] == 2) {
                            // Part 2 scores 1000, twice what parts 0 and 1 give.
                            this.game.hero.score += 1000;
                            this.phase++;
                            this.explosion.play(2, false);
                            this.game.scrollOffset = 0;
                            return;
                        }
                        break;
                    // The final explosion must finish before stageCleared is set and part 2
                    // removed; phase 7 then matches no case.
                    case 6:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        this.phase++;
                        this.game.stageCleared = 1;
                        this.parts[2][4] = 3;
                        return;
                }
                return;
            case 2:
                switch (this.phase) {
                    case 0:
                        // Phase 0 calls game.scrollMap and moves every part down 1 pixel per
                        // update until game.scrollOffset is 0; the boss itself never changes
                        // scrollOffset in this stage.
                        if (this.game.scrollOffset != 0) {
                            this.game.scrollMap();
                            for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
                                this.parts[partIndex][2]++;
                            }
                            break;
                        }
                        this.phase++;
                        // Part 4 is hidden (state 3 is neither drawn nor hittable) and the four
                        // outer parts drop from 500 to 150 hit points before the first attack.
                        this.parts[4][4] = 3;
                        this.parts[3][3] = 150;
                        this.parts[2][3] = 150;
                        this.parts[1][3] = 150;
                        this.parts[0][3] = 150;
                        return;
                    case 1:
                        // 21-update cycle: at tick 0 each of parts 0 to 3 (the loop stops before
                        // part 4) fires one aimed type-7 bullet from its (x+24, y+12).
                        if (this.tick < 20) {
                            if (this.tick == 0) {
                                for (int partIndex = 0; partIndex < this.parts.length - 1; partIndex++) {
                                    int dx = ((this.game.hero.position[0] + 15) - this.parts[partIndex][1]) - 24;
                                    int dy = ((this.game.hero.position[1] + 15) - this.parts[partIndex][2]) - 12;
                                    int dist = Math.max(1, BattleCanvas.isqrt((dx * dx) + (dy * dy)));
                                    this.game.addPlayerBullet(7, (this.parts[partIndex][1] + 24) << 4, (this.parts[partIndex][2] + 12) << 4, (dx << 7) / dist, (dy << 7) / dist);
                                }
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        // Any one of the four outer parts reaching state 2 ends the phase and
                        // scores 500 once.
                        if (this.parts[0][4] == 2 || this.parts[1][4] == 2 || this.parts[2][4] == 2 || this.parts[3][4] == 2) {
                            this.game.hero.score += 500;
                            this.phase++;
                            this.explosion.play(2, false);
                            break;
                        }
                        break;
                    case 2:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        // Parts 0 and 1 are removed whichever part exploded, and parts 2 and 3
                        // come back in state 0 with 150 hit points; so if part 2 or 3 was the one
                        // destroyed, it returns whole for phase 3.
                        this.phase++;
                        this.parts[0][4] = 3;
                        this.parts[1][4] = 3;
                        this.parts[3][3] = 150;
                        this.parts[2][3] = 150;
                        this.parts[3][4] = 0;
                        this.parts[2][4] = 0;
                        return;
                    case 3:
                        // 61-update cycle: on every fifth tick, 12 volleys in all, each of parts 2
                        // and 3 still in state 0 fires three type-6 bullets; part 2 fires (0, 80),
                        // (40, 70) and (60, 60), and part 3 mirrors it.
                        if (this.tick < 60) {
                            if (this.tick % 5 == 0) {
                                // A part in state 2 or 3 stops firing; state 1 cannot occur here
                                // because the loop at the top cleared it.
                                if (this.parts[2][4] == 0) {
                                    this.game.addPlayerBullet(6, this.parts[2][1] << 4, (this.parts[2][2] + 19) << 4, 0, 80);
                                    this.game.addPlayerBullet(6, (this.parts[2][1] + 24) << 4, (this.parts[2][2] + 36) << 4, 40, 70);
                                    this.game.addPlayerBullet(6, (this.parts[2][1] + 47) << 4, (this.parts[2][2] + 19) << 4, 60, 60);
                                }
                                if (this.parts[3][4] == 0) {
                                    this.game.addPlayerBullet(6, (this.parts[3][1] + 47) << 4, (this.parts[3][2] + 19) << 4, 0, 80);
                                    this.game.addPlayerBullet(6, (this.parts[3][1] + 24) << 4, (this.parts[3][2] + 36) << 4, -40, 70);
                                    this.game.addPlayerBullet(6, this.parts[3][1] << 4, (this.parts[3][2] + 19) << 4, -60, 60);
                                }
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        // The first of parts 2 and 3 to reach state 2 ends the phase; phase 4
                        // removes the other too, whatever its hit points.
                        if (this.parts[2][4] == 2 || this.parts[3][4] == 2) {
                            this.game.hero.score += 500;
                            this.phase++;
                            this.explosion.play(2, false);
                            break;
                        }
                        break;
                    case 4:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        this.phase++;
                        this.parts[2][4] = 3;
                        this.parts[3][4] = 3;
                        // Part 4 becomes visible and hittable with 300 hit points only now, after
                        // both side parts are gone.
                        this.parts[4][4] = 0;
                        this.parts[4][3] = 300;
                        return;
                    case 5:
                        // 41-update cycle: on even ticks part 4 fires a pair of type-6 bullets
                        // with d = |tick - 20|: left gun (5d - 20, 80 - 4d), right gun (5d - 80,
                        // 80 - 4d). At tick 0, d = 20 gives (80, 0) and (20, 0); at tick 20, d = 0
                        // gives (-20, 80) and (-80, 80).
                        if (this.tick < 40) {
                            if (this.tick % 2 == 0) {
                                this.game.addPlayerBullet(6, (this.parts[4][1] + 4) << 4, (this.parts[4][2] + 27) << 4, 30 + (Math.abs(this.tick - 20) * 5) - 50, 40 - (Math.abs(this.tick - 20) * 4) + 40);
                                this.game.addPlayerBullet(6, (this.parts[4][1] + 40) << 4, (this.parts[4][2] + 27) << 4, -30 + (Math.abs(this.tick - 20) * 5) - 50, 40 - (Math.abs(this.tick - 20) * 4) + 40);
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        if (this.parts[4][4] == 2) {
                            this.game.hero.score += 1000;
                            this.phase++;
                            this.explosion.play(2, false);
                            return;
                        }
                        break;
                    case 6:
                        // As in stage 1, stageCleared waits for the explosion to finish; phase 7
                        // then matches no case.
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        this.phase++;
                        this.game.stageCleared = 1;
                        this.parts[4][4] = 3;
                        return;
                }
                return;
            case 3:
                switch (this.phase) {
                    case 0:
                        // Phase 0 scrolls the map and moves every part down 1 pixel per update
                        // while map.scrollOffset[1] is above 105, then stops the scroll by setting
                        // game.scrollOffset to 0.
                        if (this.game.map.scrollOffset[1] > 105) {
                            this.game.scrollMap();
                            for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
                                this.parts[partIndex][2]++;
                            }
                            // A return, not a break, so this phase skips the shared firing block
                            // after the switch.
                            return;
                        }
                        this.phase++;
                        this.game.scrollOffset = 0;
                        return;
                    case 1:
                        // 31-update cycle: on every third tick, 10 volleys in all, part 0 fires
                        // three type-7 bullets with velocity (0, 80) from x+14, x+24 and x+34 at
                        // y+28.
                        if (this.tick < 30) {
                            if (this.tick % 3 == 0) {
                                this.game.addPlayerBullet(7, (this.parts[0][1] + 14) << 4, (this.parts[0][2] + 28) << 4, 0, 80);
                                this.game.addPlayerBullet(7, (this.parts[0][1] + 24) << 4, (this.parts[0][2] + 28) << 4, 0, 80);
                                this.game.addPlayerBullet(7, (this.parts[0][1] + 34) << 4, (this.parts[0][2] + 28) << 4, 0, 80);
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        if (this.parts[0][4] == 2) {
                            this.game.hero.score += 500;
                            this.phase++;
                            this.explosion.play(2, false);
                            return;
                        }
                        return;
                    case 2:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        this.phase++;
                        this.parts[0][4] = 3;
                        // Restarts the scroll; phase 3 runs until game.scrollOffset is 0 again.
                        this.game.scrollOffset = 1;
                        return;
                    case 3:
                        // break rather than return in phases 3 and 4 sends control to the shared
                        // block after this switch, which fires from parts 1 and 2 and checks part
                        // 1.
                        if (this.game.scrollOffset != 0) {
                            this.game.scrollMap();
                            for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
                                this.parts[partIndex][2]++;
                            }
                            break;
                        }
                        this.phase++;
                        break;
                    case 4:
                        // Phase 4 has no step of its own: it only runs the shared block and ends
                        // when part 1 reaches state 2 with the scroll stopped.
                        break;
                    case 5:
                        // Phase 5 is entered from the shared block; part 1 is removed once its
                        // explosion ends.
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        this.phase++;
                        this.parts[1][4] = 3;
                        return;
                    case 6:
                        // 21-update cycle for part 2: at tick 0 one ring of 24 type-6 bullets from
                        // (x+26, y+6), at tick 10 two rings of 24 from x+10 and x+42. The 24 fixed
                        // velocity pairs go once round the circle, each between about 75 and 84
                        // long.
                        if (this.tick < 20) {
                            if (this.tick == 0) {
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -3, 82);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -24, 79);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -43, 71);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -59, 59);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -72, 42);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -79, 23);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -82, -3);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -79, -17);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -72, -36);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -59, -53);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -43, -65);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -24, -73);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, -3, -76);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 18, -73);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 37, -65);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 53, -53);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 66, -36);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 73, -17);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 76, 3);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 73, 23);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 66, 42);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 53, 59);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 37, 71);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, 18, 79);
                            }
                            if (this.tick == 10) {
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -3, 82);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -24, 79);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -43, 71);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -59, 59);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -72, 42);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -79, 23);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -82, -3);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -79, -17);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -72, -36);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -59, -53);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -43, -65);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -24, -73);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, -3, -76);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 18, -73);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 37, -65);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 53, -53);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 66, -36);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 73, -17);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 76, 3);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 73, 23);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 66, 42);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 53, 59);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 37, 71);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, 18, 79);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -3, 82);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -24, 79);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -43, 71);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -59, 59);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -72, 42);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -79, 23);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -82, -3);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -79, -17);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -72, -36);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -59, -53);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -43, -65);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -24, -73);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, -3, -76);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 18, -73);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 37, -65);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 53, -53);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 66, -36);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 73, -17);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 76, 3);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 73, 23);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 66, 42);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 53, 59);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 37, 71);
                                this.game.addPlayerBullet(6, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, 18, 79);
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        if (this.parts[2][4] == 2) {
                            this.game.hero.score += 500;
                            this.phase++;
                            this.explosion.play(2, false);
                            return;
                        }
                        return;
                    case 7:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        this.phase++;
                        // Part 2 is gone; phase 8 fights part 3, which fires no bullets and
                        // instead adds enemies.
                        this.parts[2][4] = 3;
                        return;
                    case 8:
                        // 21-update cycle: addEnemy(1, 40, -1) at tick 0 and addEnemy(1, 116, -1)
                        // at tick 10, two enemies per cycle until part 3 reaches state 2.
                        if (this.tick < 20) {
                            if (this.tick == 0) {
                                this.game.addEnemy(1, 40, -1);
                            }
                            if (this.tick == 10) {
                                this.game.addEnemy(1, 116, -1);
                            }
                            this.tick++;
                        } else {
                            this.tick = 0;
                        }
                        if (this.parts[3][4] == 2) {
                            this.game.hero.score += 1000;
                            this.phase++;
                            this.explosion.play(2, false);
                            return;
                        }
                        return;
                    case 9:
                        if (!this.explosion.finished) {
                            this.explosion.advance();
                            return;
                        }
                        this.phase++;
                        // stageCleared waits for the last explosion; phase 10 then hits default
                        // and does nothing.
                        this.game.stageCleared = 1;
                        this.parts[3][4] = 3;
                        return;
                    default:
                        return;
                }
                // phases 3 and 4: the middle part already fires while the map is still scrolling
                if (this.tick < 20) {
                    // Shared 21-update cycle: at ticks 0, 2 and 4 part 1 fires six type-7 bullets,
                    // three from its left side at (-70, 40) and three from its right side at (70,
                    // 40), each trio stepping 3 pixels inward and 6 down.
                    if (this.tick == 0) {
                        this.game.addPlayerBullet(7, this.parts[1][1] << 4, (this.parts[1][2] + 12) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 3) << 4, (this.parts[1][2] + 18) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 6) << 4, (this.parts[1][2] + 24) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 54) << 4, (this.parts[1][2] + 12) << 4, 70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 51) << 4, (this.parts[1][2] + 18) << 4, 70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 48) << 4, (this.parts[1][2] + 24) << 4, 70, 40);
                    }
                    if (this.tick == 2) {
                        this.game.addPlayerBullet(7, this.parts[1][1] << 4, (this.parts[1][2] + 12) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 3) << 4, (this.parts[1][2] + 18) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 6) << 4, (this.parts[1][2] + 24) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 54) << 4, (this.parts[1][2] + 12) << 4, 70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 51) << 4, (this.parts[1][2] + 18) << 4, 70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 48) << 4, (this.parts[1][2] + 24) << 4, 70, 40);
                    }
                    if (this.tick == 4) {
                        this.game.addPlayerBullet(7, this.parts[1][1] << 4, (this.parts[1][2] + 12) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 3) << 4, (this.parts[1][2] + 18) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 6) << 4, (this.parts[1][2] + 24) << 4, -70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 54) << 4, (this.parts[1][2] + 12) << 4, 70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 51) << 4, (this.parts[1][2] + 18) << 4, 70, 40);
                        this.game.addPlayerBullet(7, (this.parts[1][1] + 48) << 4, (this.parts[1][2] + 24) << 4, 70, 40);
                    }
                    // At ticks 0 and 10 part 2 fires three type-8 bullets from x+10, x+26 and x+42
                    // with one shared velocity, so they fly in parallel rather than meeting at the
                    // hero.
                    if (this.tick % 10 == 0) {
                        // dx runs from part 2 (+19) to the hero (+11); the two lines for dy work
                        // out to hero y - part y - 15.
                        int dx = ((this.game.hero.position[0] + 11) - this.parts[2][1]) - 19;
                        int dy = (this.game.hero.position[1] - 10) - this.parts[2][2];
                        dy -= 5;
                        int dist = Math.max(1, BattleCanvas.isqrt((dx * dx) + (dy * dy)));
                        this.game.addPlayerBullet(8, (this.parts[2][1] + 10) << 4, (this.parts[2][2] + 6) << 4, (dx << 7) / dist, (dy << 7) / dist);
                        this.game.addPlayerBullet(8, (this.parts[2][1] + 26) << 4, (this.parts[2][2] + 6) << 4, (dx << 7) / dist, (dy << 7) / dist);
                        this.game.addPlayerBullet(8, (this.parts[2][1] + 42) << 4, (this.parts[2][2] + 6) << 4, (dx << 7) / dist, (dy << 7) / dist);
                    }
                    this.tick++;
                } else {
                    this.tick = 0;
                }
                // Reached only from phases 3 and 4. A part 1 destroyed while the map still scrolls
                // explodes once the scroll has ended, so that the parts behind it are on the screen;
                // either phase goes on to 5, so the part scores and explodes once.
                if (this.parts[1][4] == 2 && this.game.scrollOffset == 0) {
                    this.game.hero.score += 500;
                    this.phase = 5;
                    this.explosion.play(2, false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Marks a part as hit (state 1, drawn with hitSprite) and, when its hit points are 0 or less,
     * as exploding (state 2). It changes no hit points itself, so checkHit subtracts the damage
     * first. On a part in state 2 or 3 it would overwrite that state; checkHit only calls it for
     * state 0.
     */
    public final void hitPart(int partIndex) {
        this.parts[partIndex][4] = 1;
        if (this.parts[partIndex][3] <= 0 && this.parts[partIndex][4] != 2) {
            this.parts[partIndex][4] = 2;
        }
    }

    /**
     * Paints parts in array order, so later parts cover earlier ones where they overlap, and skips
     * state 3. Every part in state 2 shows the same explosion frame because all share one
     * Animation.
     */
    public final void draw(Graphics g) {
        for (int partIndex = 0; partIndex < this.parts.length; partIndex++) {
            if (this.parts[partIndex][4] == 0) {
                this.idleSprite.drawTile(g, this.parts[partIndex][0], this.parts[partIndex][1], this.parts[partIndex][2]);
            } else if (this.parts[partIndex][4] == 1) {
                this.hitSprite.drawTile(g, this.parts[partIndex][0], this.parts[partIndex][1], this.parts[partIndex][2]);
            } else if (this.parts[partIndex][4] == 2) {
                this.explosion.draw(g, this.parts[partIndex][1], this.parts[partIndex][2]);
            }
        }
    }

    /**
     * Tests one shot against one part and applies damage on overlap; returns true only when the
     * part is in state 0 and the boxes overlap. shot[0] and shot[1] are its position in 1/16
     * pixels and shot[2] indexes game.hitSizes for its width and height. Example: a part with 150
     * hit points hit for 10 each time turns to state 2 on the 15th accepted hit.
     */
    public final boolean checkHit(int[] shot, int partIndex, int damage) {
        // The part's box is idleSprite's tile size at the part's x, y, the same for every tile;
        // shifting the shot position right by 4 turns 1/16 pixels into pixels.
        if (this.parts[partIndex][4] != 0 || !BattleCanvas.rectsOverlap(shot[0] >> 4, shot[1] >> 4,
                this.game.hitSizes[shot[2]][0],
                this.game.hitSizes[shot[2]][1],
                this.parts[partIndex][1], this.parts[partIndex][2],
                this.idleSprite.tileWidth, this.idleSprite.tileHeight)) {
            return false;
        }
        // Hit points can go below 0; hitPart only compares them with 0.
        this.parts[partIndex][3] -= damage;
        hitPart(partIndex);
        return true;
    }
}
