/*
 * Runs the battle scene of a vertical scrolling shooter. Each update call steps a per-stage state
 * machine keyed by stageNo and the inherited frame counter: frame 0 loads the stage, 1 is a timed
 * craft selection, 2 is a 20-tick wipe, and 3 scrolls the map and spawns enemies from a sorted row
 * table. Stages 2 to 4 add a boss phase at frame 4. Enemies, shots and pickups are plain int
 * arrays kept in three Vectors, and updateObjects moves, animates, collides and removes them in a
 * fixed order. render draws the scene and overlays, and it is also where a cleared stage advances
 * stageNo or the scene hands back to the title screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Uses owner, frame, tick, subTick, nextFrame and setFrame from Sprite as the scene's state and
 * clock.
 */
public final class BattleCanvas extends Sprite {
  /**
   * 0 while playing, 1 shows the stage-clear banner and 2 the game-over banner; render counts
   * subTick for these and then moves on.
   */
  public int stageCleared;
  /**
   * Current stage, 1 to 4; update's outer switch picks the stage block from it.
   */
  public int stageNo;
  /**
   * Hit box width and height for each shot type, indexed by bullet[2], covering types 0 to 8.
   */
  public int[][] hitSizes;
  public Player2 hero;
  public boolean paused;
  public TileMap map;
  /**
   * Holds both the hero's shots (types 0–5, tested against enemies and the boss) and enemy shots
   * (types 6–8, tested against the hero); positions and speeds are in sixteenths of a pixel.
   */
  public Vector playerBullets;
  /**
   * Pickup arrays with positions and speeds in whole pixels.
   */
  public Vector pickups;
  public Vector enemies;
  /**
   * Spawn table read per stage; column 1 is x, column 2 is y and column 3 the enemy type, sorted
   * by y ascending.
   */
  public short[][] stageRows;
  /**
   * Index of the next stageRows entry to spawn; it counts down and is -1 once every row has been
   * spawned.
   */
  public int rowIndex;
  public boolean loading;
  /**
   * Craft highlighted on the selection screen, either 1 or 2.
   */
  public int selected;
  public Animation player1;
  public Animation player2;
  public TileSet bulletSprites;
  public Animation bulletAnim;
  public TileSet itemSprites;
  public Animation itemAnim;
  public TileSet enemySprites;
  public Animation enemyAnim;
  public Animation boomAnim;
  public Animation player2Dead;
  public TileSet sharpSprites;
  /**
   * Highlighted pause-menu row, clamped to 0–3: resume, help, sound, quit.
   */
  public int menuIndex;
  public Boss boss;
  /**
   * Pixels the map focus moves up per tick; set to 1 when a stage loads, set to 0 by scrollMap at
   * the map edge, and added to type 0 enemies so they move with the ground.
   */
  public int scrollOffset;
  public TileSet enemyFlashSprites;
  // colour data used to build the hit-flash copy of the enemy image
  public byte[] flashColors = {
      0, 0, 0, -2, -6, -76, -2, -6, -76, -2, -6, -76,
      88, 15, 0, -2, -6, -76, -2, -6, -76, -2, -6, -76,
      -1, -1, -1, -1, -1, -1, -74, 51, 26, -1, -1, -1,
      55, -123, -111, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, 69, -98, -46, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, 111, -63, -15, -1, -1, -1, -2, -96, 69,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -78, -30, -2, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  // object arrays: [0] x, [1] y, [2] type, [3] animation frame, [4] looping,
  // [5] animation done, [6] frame timer, [7] dx, [8] dy, [9] hit points, [10] hit flash

  public BattleCanvas(final GameView game) {
    // frame and subTick are inherited counters; both start at 0 so the first update runs stage 1's
    // loading step.
    super(game);
    this.paused = false;
    this.menuIndex = 0;
    this.loading = true;
    stageNo = 1;
    frame = 0;
    subTick = 0;
    enemies = new Vector();
    playerBullets = new Vector();
    pickups = new Vector();
    // Nine width/height pairs, one per shot type 0–8.
    hitSizes = (new int[][] { { 4, 14 }, { 10, 14 }, { 8, 14 }, { 5, 5 }, { 7, 7 }, { 11, 11 }, { 7, 7 }, { 8, 8 }, { 9, 7 } });
  }

  /**
   * Empties each Vector and then drops it; every update and draw method dereferences these lists,
   * so this is called only right before the scene is replaced.
   */
  public final void clearLists() {
    if (playerBullets != null) {
      playerBullets.removeAllElements();
    }
    this.playerBullets = null;
    if (pickups != null) {
      pickups.removeAllElements();
    }
    this.pickups = null;
    if (enemies != null) {
      enemies.removeAllElements();
    }
    this.enemies = null;
  }

  /**
   * Advances the scene by one tick. While paused only the menu is handled; otherwise the block for
   * stageNo and frame runs.
   */
  public final void update() {
    if (paused) {
      // Key code 1024 is handled the same as FIRE in every menu and selection switch of this
      // class.
      switch (owner.pressedAction) {
        case Canvas.UP:
          // UP and DOWN move the highlight and stop at rows 0 and 3.
          menuIndex = ((menuIndex == 0) ? 0 : (menuIndex - 1));
          return;
        case Canvas.DOWN:
          menuIndex = ((menuIndex == 3) ? 3 : (menuIndex + 1));
          return;
        case Canvas.FIRE:
        case 1024:
          if (menuIndex == 0) {
            paused = false;
          }
          if (menuIndex == 1) {
            owner.showMessage("帮助信息", " 这是一个竖版俯视射击游戏。在游戏中，玩家通过合理的选择战机，完成每一个任务。\n\n使用规则：本游戏为单机射击游戏\n\n游戏操作说明：\n左右软键开启菜单键。\n4向操作杆,对应数字键[2]上[4]左[6]右[8]下\n[5]电磁干扰炸弹\n\n示例工作室开发\n示例发行商发行\n\n客服邮箱: support@publisher.example\n客服电话: 800 555 0100\n010-55550100\n");
          }
          if (menuIndex == 2) {
            // Sound flips between 0 (off) and -1, and playMidi is called again with the new value.
            if (TitleScreen.soundOn == 0) {
              TitleScreen.soundOn = -1;
            }
            else {
              TitleScreen.soundOn = 0;
            }
            owner.playMidi(TitleScreen.soundOn, true);
          }
          // Quit releases music and resources, empties the lists and opens the title screen with
          // its frame set to 10.
          if (menuIndex == 3) {
            owner.releaseMidis();
            owner.clearResources();
            clearLists();
            final TitleScreen title = new TitleScreen(owner);
            title.frame = 10;
            owner.setScene(title);
          }
      }
      return;
    }
    // For each stage, the frame 0 step loads, frame 1 lets the player pick a craft, frame 2 plays
    // the wipe, frame 3 scrolls and spawns, and frame 4 runs the boss where one exists.
    switch (stageNo) {
      case 1: {
        switch (frame) {
          case 0:
            // Only stage 1 loads the shared player, bullet, item and enemy graphics and the music;
            // later stages swap in just the map and the spawn rows.
            owner.loadResources("/stage1.bin");
            map = owner.readTileMap("/stage1.bin", "stage01");
            map.setBackground(owner.getTileSet(map.label), 0, 0, 176, 208);
            // Focus x 88 is half of the 176-pixel screen width, and y is the map height minus half
            // the 208-pixel screen height, so the view opens at the bottom of the map.
            map.refreshAt(new int[] { 88, map.mapSize[1] - 104 });
            scrollOffset = 1;
            owner.loadResources("/player.bin");
            bulletSprites = owner.getTileSet("bullet");
            bulletAnim = owner.getAnimation("bullet");
            sharpSprites = owner.getTileSet("sharp");
            itemSprites = owner.getTileSet("item");
            itemAnim = owner.getAnimation("item");
            enemySprites = owner.getTileSet("enemy");
            enemyAnim = owner.getAnimation("enemy");
            // The copy shares the enemy tile layout but gets the image recoloured with flashColors.
            // drawEnemies uses it for the one-tick hit flash.
            enemyFlashSprites = enemySprites.copy();
            enemyFlashSprites.setImage(owner.recolorImage(owner.readRawBytes("/player.bin", "enemy.png"), 0, flashColors));
            // The colour data is needed only to build the flash image once, so the reference is
            // dropped here.
            flashColors = null;
            owner.loadMidis(new String[] { "/ace.mid" });
            owner.playMidi(TitleScreen.soundOn, true);
            stageRows = owner.readShortTable("/stage1.bin", "stage01");
            // After sorting, the last row has the greatest y; the view starts at the map bottom
            // and scrolls up, so rows are consumed from the end.
            sortRows(stageRows);
            rowIndex = (stageRows.length - 1);
            player1 = owner.getAnimation("player1");
            player2 = owner.getAnimation("player2");
            boomAnim = owner.getAnimation("boom");
            player2Dead = owner.getAnimation("boom");
            nextFrame();
            loading = false;
            // The selection countdown; render shows tick/10, so 200 appears as 20 seconds.
            tick = 200;
            selected = 1;
            break;
          case 1:
            // LEFT or RIGHT toggles between crafts 1 and 2; FIRE sets tick to 0 so the check below
            // leaves the selection in the same call.
            switch (owner.pressedAction) {
              case Canvas.LEFT:
              case Canvas.RIGHT:
                if (selected == 1) {
                  selected = 2;
                }
                else {
                  selected = 1;
                }
                break;
              case Canvas.FIRE:
              case 1024:
                tick = 0;
                break;
            }
            // While time remains, both craft previews animate; when tick reaches 0, by timeout or
            // FIRE, the scene moves to the wipe with tick at 0.
            if (tick > 0) {
              player1.advance();
              player2.advance();
              --tick;
              break;
            }
            nextFrame();
            break;
          case 2:
            // tick counts back up from 0 to 20 and drives the wipe drawn by render; after that,
            // stage 1 creates the hero.
            if (tick < 20) {
              ++tick;
              break;
            }
            nextFrame();
            hero = new Player2(this);
            break;
          case 3:
            scrollMap();
            updateObjects();
            // Spawns every row whose y plus 22 equals the map's current vertical scroll offset.
            // Several rows sharing a y all spawn in the same tick; for example, a row at y 500
            // spawns when scrollOffset[1] is 522.
            while (rowIndex >= 0 && stageRows[rowIndex][2] + 22 == map.scrollOffset[1]) {
              // Map coordinates are converted to screen coordinates, the space all object arrays
              // use.
              final int[] pos = map.toScreen(new int[] { stageRows[rowIndex][1], stageRows[rowIndex][2] });
              addEnemy(stageRows[rowIndex][3], pos[0], pos[1]);
              --rowIndex;
            }
            // Stage 1 has no boss; it is cleared once every row has spawned and the enemy list is
            // empty.
            if (rowIndex == -1 && enemies.size() == 0) {
              stageCleared = 1;
            }
            break;
        }
        break;
      }
      case 2: {
        switch (frame) {
          case 0:
            // From stage 2 on, only the map and rows are reloaded. The hero is moved back to
            // 72,177, the preview animations are rewound, and shots and pickups are cleared.
            loading = true;
            map.release();
            map = null;
            owner.loadResources("/stage2.bin");
            map = owner.readTileMap("/stage2.bin", "stage02");
            map.setBackground(owner.getTileSet(map.label), 0, 0, 176, 208);
            map.refreshAt(new int[] { 88, map.mapSize[1] - 104 });
            scrollOffset = 1;
            stageRows = null;
            stageRows = owner.readShortTable("/stage2.bin", "stage02");
            sortRows(stageRows);
            rowIndex = (stageRows.length - 1);
            hero.position[0] = 72;
            hero.position[1] = 177;
            player1.sequenceIndex = 0;
            player2.sequenceIndex = 0;
            nextFrame();
            playerBullets.removeAllElements();
            pickups.removeAllElements();
            tick = 200;
            loading = false;
            break;
          case 1:
            switch (owner.pressedAction) {
              case Canvas.LEFT:
              case Canvas.RIGHT:
                if (selected == 1) {
                  selected = 2;
                }
                else {
                  selected = 1;
                }
                break;
              case Canvas.FIRE:
              case 1024:
                tick = 0;
                // In stages 2 to 4, confirming also sets the hero's body to the chosen animation.
                if (selected == 1) {
                  hero.body = player1;
                }
                else {
                  hero.body = player2;
                }
                break;
            }
            if (tick > 0) {
              player1.advance();
              player2.advance();
              --tick;
              break;
            }
            nextFrame();
            break;
          case 2:
            if (tick < 20) {
              ++tick;
              break;
            }
            nextFrame();
            break;
          case 3:
            scrollMap();
            updateObjects();
            while (rowIndex >= 0 && stageRows[rowIndex][2] + 22 == map.scrollOffset[1]) {
              final int[] pos = map.toScreen(new int[] { stageRows[rowIndex][1], stageRows[rowIndex][2] });
              addEnemy(stageRows[rowIndex][3], pos[0], pos[1]);
              --rowIndex;
            }
            // Stage 2's boss appears only after every row has spawned and the map has scrolled to
            // offset 0.
            if (rowIndex == -1 && map.scrollOffset[1] == 0) {
              nextFrame();
              boss = new Boss(this, 1);
            }
            return;
          case 4:
            // The boss phase keeps scrolling the map in stage 2; stages 3 and 4 stop scrolling
            // once the boss is present.
            if (boss != null) {
              boss.update();
            }
            scrollMap();
            updateObjects();
            break;
        }
        break;
      }
      case 3: {
        switch (frame) {
          case 0:
            loading = true;
            map.release();
            map = null;
            boss = null;
            owner.loadResources("/stage3.bin");
            map = owner.readTileMap("/stage3.bin", "stage03");
            map.setBackground(owner.getTileSet(map.label), 0, 0, 176, 208);
            map.refreshAt(new int[] { 88, map.mapSize[1] - 104 });
            scrollOffset = 1;
            stageRows = null;
            stageRows = owner.readShortTable("/stage3.bin", "stage03");
            sortRows(stageRows);
            rowIndex = (stageRows.length - 1);
            hero.position[0] = 72;
            hero.position[1] = 177;
            player1.sequenceIndex = 0;
            player2.sequenceIndex = 0;
            loading = false;
            playerBullets.removeAllElements();
            pickups.removeAllElements();
            nextFrame();
            tick = 200;
            break;
          case 1:
            switch (owner.pressedAction) {
              case Canvas.LEFT:
              case Canvas.RIGHT:
                if (selected == 1) {
                  selected = 2;
                }
                else {
                  selected = 1;
                }
                break;
              case Canvas.FIRE:
              case 1024:
                tick = 0;
                if (selected == 1) {
                  hero.body = player1;
                }
                else {
                  hero.body = player2;
                }
                break;
            }
            if (tick > 0) {
              player1.advance();
              player2.advance();
              --tick;
              break;
            }
            nextFrame();
            break;
          case 2:
            if (tick < 20) {
              ++tick;
              break;
            }
            nextFrame();
            break;
          case 3:
            scrollMap();
            updateObjects();
            while (rowIndex >= 0 && stageRows[rowIndex][2] + 22 == map.scrollOffset[1]) {
              final int[] pos = map.toScreen(new int[] { stageRows[rowIndex][1], stageRows[rowIndex][2] });
              addEnemy(stageRows[rowIndex][3], pos[0], pos[1]);
              --rowIndex;
            }
            // Stage 3's boss arrives at scroll offset 100 or less, whether or not rows remain.
            if (map.scrollOffset[1] <= 100) {
              nextFrame();
              boss = new Boss(this, 2);
            }
            break;
          case 4:
            if (boss != null) {
              boss.update();
            }
            updateObjects();
            break;
        }
        break;
      }
      case 4: {
        switch (frame) {
          case 0:
            loading = true;
            boss = null;
            map.release();
            map = null;
            owner.loadResources("/stage4.bin");
            map = owner.readTileMap("/stage4.bin", "stage04");
            map.setBackground(owner.getTileSet(map.label), 0, 0, 176, 208);
            map.refreshAt(new int[] { 88, map.mapSize[1] - 104 });
            scrollOffset = 1;
            stageRows = null;
            stageRows = owner.readShortTable("/stage4.bin", "stage04");
            sortRows(stageRows);
            rowIndex = (stageRows.length - 1);
            hero.position[0] = 72;
            hero.position[1] = 177;
            player1.sequenceIndex = 0;
            player2.sequenceIndex = 0;
            loading = false;
            nextFrame();
            playerBullets.removeAllElements();
            pickups.removeAllElements();
            tick = 200;
            break;
          case 1:
            switch (owner.pressedAction) {
              case Canvas.LEFT:
              case Canvas.RIGHT:
                if (selected == 1) {
                  selected = 2;
                }
                else {
                  selected = 1;
                }
                break;
              case Canvas.FIRE:
              case 1024:
                tick = 0;
                if (selected == 1) {
                  hero.body = player1;
                }
                else {
                  hero.body = player2;
                }
                break;
            }
            if (tick > 0) {
              player1.advance();
              player2.advance();
              --tick;
              break;
            }
            nextFrame();
            break;
          case 2:
            if (tick < 20) {
              ++tick;
              break;
            }
            nextFrame();
            break;
          case 3:
            scrollMap();
            updateObjects();
            while (rowIndex >= 0 && stageRows[rowIndex][2] + 22 == map.scrollOffset[1]) {
              final int[] pos = map.toScreen(new int[] { stageRows[rowIndex][1], stageRows[rowIndex][2] });
              addEnemy(stageRows[rowIndex][3], pos[0], pos[1]);
              --rowIndex;
            }
            // Stage 4 uses the threshold 124 instead.
            if (map.scrollOffset[1] <= 124) {
              nextFrame();
              boss = new Boss(this, 3);
              break;
            }
            break;
          case 4:
            if (boss != null) {
              boss.update();
            }
            updateObjects();
            break;
        }
        break;
      }
    }
  }

  /**
   * Order matters: hero input first, then pickups, then enemies, whose new shots are moved and
   * tested by updatePlayerBullets in the same tick. Bullets set the hit flash after enemies have
   * cleared it, so render shows the flash for exactly one frame.
   */
  public final void updateObjects() {
    if (hero != null) {
      hero.handleInput();
    }
    updatePickups();
    updateEnemies();
    updatePlayerBullets();
  }

  /**
   * Animates, moves and collides every shot. Index i steps back after a removal so the element
   * shifted into slot i is not skipped; at i 0 there is no step back, so the element moved into
   * slot 0 waits for the next tick.
   */
  public final void updatePlayerBullets() {
    int i = 0;
    while (i < playerBullets.size()) {
      final int[] bullet = (int[]) playerBullets.elementAt(i);
      // Slot 6 counts ticks on the current animation frame; slot 0 of each frame record is that
      // frame's length, and once it is exceeded the next frame starts.
      ++bullet[6];
      if (bullet[6] > bulletAnim.frames[bullet[2]][bullet[3]][0]) {
        ++bullet[3];
        bullet[6] = 0;
      }
      // Past the last frame a looping animation wraps to 0; otherwise it holds the last frame and
      // sets slot 5 as finished.
      if (bullet[3] >= bulletAnim.frames[bullet[2]].length) {
        if (bullet[4] != 0) {
          bullet[3] = 0;
        }
        else {
          bullet[3] = bulletAnim.frames[bullet[2]].length - 1;
          bullet[5] = 1;
        }
      }
      // Speeds are in sixteenths of a pixel, so a speed of 90 moves about 5.6 pixels per tick.
      bullet[0] += bullet[7];
      bullet[1] += bullet[8];
      for (int j = 0; j < enemies.size(); ++j) {
        final int[] enemy = (int[]) enemies.elementAt(j);
        // Hero shot types 0–5 against enemies: types 0 and 2–6 use a 22x22 box, type 1 a 22x44 box
        // starting 16 pixels higher, and type 7 a 44x22 box starting 16 pixels to the left.
        // Exploding enemies (type 8) match none of these.
        if ((bullet[2] == 0 || bullet[2] == 1 || bullet[2] == 2 || bullet[2] == 3 || bullet[2] == 4 || bullet[2] == 5) && ((enemy[2] == 0 || enemy[2] == 2 || enemy[2] == 3 || enemy[2] == 4 || enemy[2] == 5 || enemy[2] == 6)
            && rectsOverlap(bullet[0] >> 4, bullet[1] >> 4, hitSizes[bullet[2]][0], hitSizes[bullet[2]][1], enemy[0], enemy[1], 22, 22)
            || enemy[2] == 1 && rectsOverlap(bullet[0] >> 4, bullet[1] >> 4, hitSizes[bullet[2]][0], hitSizes[bullet[2]][1], enemy[0], enemy[1] - 16, 22, 44)
            || enemy[2] == 7 && rectsOverlap(bullet[0] >> 4, bullet[1] >> 4, hitSizes[bullet[2]][0], hitSizes[bullet[2]][1], enemy[0] - 16, enemy[1], 44, 22))) {
          if (enemy[2] != 8) {
            // Damage per shot: types 2 and 5 deal 3, types 1 and 4 deal 2, and types 0 and 3 deal
            // 1. Slot 10 turns on the one-tick hit flash.
            if (bullet[2] == 2 || bullet[2] == 5) {
              enemy[9] -= 3;
            }
            else if (bullet[2] == 1 || bullet[2] == 4) {
              enemy[9] -= 2;
            }
            else {
              enemy[9]--;
            }
            enemy[10] = 1;
            // A shot can overlap more than one enemy in this loop, so the contains check keeps i
            // from being stepped back more than once for the same shot.
            if (playerBullets.contains(bullet)) {
              playerBullets.removeElement(bullet);
              if (i > 0) {
                i--;
              }
            }
          }
        }
      }
      // Enemy shot types 6–8 are tested against the hero's box: bounds[0] is its offset from
      // position and bounds[1] its size.
      if ((bullet[2] == 6 || bullet[2] == 7 || bullet[2] == 8) && rectsOverlap(bullet[0] >> 4, bullet[1] >> 4, hitSizes[bullet[2]][0], hitSizes[bullet[2]][1], hero.position[0] + hero.bounds[0][0], hero.position[1] + hero.bounds[0][1], hero.bounds[1][0], hero.bounds[1][1])) {
        hero.die();
        if (playerBullets.contains(bullet)) {
          playerBullets.removeElement(bullet);
          if (i > 0) {
            i--;
          }
        }
      }
      if (boss != null) {
        for (int part = 0; part < boss.parts.length; ++part) {
          // The damage passed to checkHit differs from the enemy table: types 1 and 5 pass 3,
          // types 2 and 4 pass 2, and types 0 and 3 pass 1. The shot is removed only when checkHit
          // reports a hit.
          if (((bullet[2] == 1 || bullet[2] == 5) && boss.checkHit(bullet, part, 3) || ((bullet[2] == 2 || bullet[2] == 4) && boss.checkHit(bullet, part, 2)) || ((bullet[2] == 0 || bullet[2] == 3) && boss.checkHit(bullet, part, 1)))
              && playerBullets.contains(bullet)) {
            playerBullets.removeElement(bullet);
            if (i > 0) {
              --i;
            }
          }
        }
      }
      // A shot is dropped once it lies wholly outside the 176x208 screen, using the bullet tile
      // size for the leading edges.
      if (((bullet[0] >> 4) + bulletSprites.tileWidth < 0 || bullet[0] >> 4 > 176 || (bullet[1] >> 4) + bulletSprites.tileHeight < 0 || bullet[1] >> 4 > 208) && playerBullets.contains(bullet)) {
        playerBullets.removeElement(bullet);
        if (i > 0) {
          --i;
        }
      }
      ++i;
    }
  }

  /**
   * Animates and moves pickups, bounces them off the screen edges and applies them on contact with
   * the hero.
   */
  public final void updatePickups() {
    int i = 0;
    while (i < pickups.size()) {
      final int[] pickup = (int[]) pickups.elementAt(i);
      ++pickup[6];
      if (pickup[6] > itemAnim.frames[pickup[2]][pickup[3]][0]) {
        ++pickup[3];
        pickup[6] = 0;
      }
      if (pickup[3] >= itemAnim.frames[pickup[2]].length) {
        if (pickup[4] != 0) {
          pickup[3] = 0;
        }
        else {
          pickup[3] = itemAnim.frames[pickup[2]].length - 1;
          pickup[5] = 1;
        }
      }
      pickup[0] += pickup[7];
      pickup[1] += pickup[8];
      // Leaving the screen reverses that axis's speed, so a pickup keeps bouncing diagonally
      // instead of leaving.
      if (pickup[0] > 176 || pickup[0] < -itemSprites.tileWidth) {
        pickup[7] = -pickup[7];
      }
      if (pickup[1] > 208 || pickup[1] < -itemSprites.tileHeight) {
        pickup[8] = -pickup[8];
      }
      // Pickups use an 11x10 box against the hero's bounds.
      if (hero != null && rectsOverlap(hero.position[0] + hero.bounds[0][0], hero.position[1] + hero.bounds[0][1], hero.bounds[1][0], hero.bounds[1][1], pickup[0], pickup[1], 11, 10)) {
        pickups.removeElement(pickup);
        if (i > 0) {
          --i;
        }
        // Pickup type 0 raises powerLevel to at most 3, and type 1 raises bombs to at most 9.
        // Other types are removed without effect.
        if (pickup[2] == 0 && hero.powerLevel != 3) {
          ++hero.powerLevel;
        }
        else if (pickup[2] == 1 && hero.bombs != 9) {
          ++hero.bombs;
        }
      }
      ++i;
    }
  }

  /**
   * Animates, moves and fires for each enemy, then turns dead enemies into explosions and removes
   * finished or off-screen ones, using the same index step-back as the bullet loop.
   */
  public final void updateEnemies() {
    int i = 0;
    while (i < enemies.size()) {
      final int[] enemy = (int[]) enemies.elementAt(i);
      ++enemy[6];
      if (enemy[6] > enemyAnim.frames[enemy[2]][enemy[3]][0]) {
        ++enemy[3];
        enemy[6] = 0;
      }
      if (enemy[3] >= enemyAnim.frames[enemy[2]].length) {
        if (enemy[4] != 0) {
          enemy[3] = 0;
        }
        else {
          enemy[3] = enemyAnim.frames[enemy[2]].length - 1;
          enemy[5] = 1;
        }
      }
      // dx and dy point from the enemy's centre (offset 11 in its 22-pixel box) to the hero's
      // position plus 16.
      final int dx = hero.position[0] + 16 - enemy[0] - 11;
      final int dy = hero.position[1] + 16 - enemy[1] - 11;
      // d is kept at least 1 so the aimed-shot divisions below cannot divide by zero.
      final int d = Math.max(1, isqrt(dx * dx + dy * dy));
      switch (enemy[2]) {
        case 0: {
          // Type 0 fires a straight-down shot on every tick spent on animation frames 0 and 2.
          if (enemy[3] == 0 || enemy[3] == 2) {
            addPlayerBullet(7, enemy[0] + 9 << 4, enemy[1] + 20 << 4, 0, 90);
          }
          enemy[1] += scrollOffset;
          break;
        }
        case 1: {
          enemy[1] += enemy[8];
          // Aimed speed is (dx<<7)/d, about 128 sixteenths, or 8 pixels per tick, toward the hero;
          // for dx 30 and dy 40, d is 50 and the speed is 76,102. The exact y test means a type 1
          // fires only on ticks where it lands on 32 or 80.
          if (enemy[1] == 32 || enemy[1] == 80) {
            addPlayerBullet(7, enemy[0] + 10 << 4, enemy[1] + 15 << 4, (dx << 7) / d, (dy << 7) / d);
            break;
          }
          break;
        }
        case 2: {
          // The frame timer resets on every frame change, so this fires at most once per animation
          // frame, and only on frames longer than 10 ticks.
          if (enemy[6] == 10) {
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 20 << 4, 0, 80);
          }
          enemy[1] += enemy[8];
          enemy[0] += enemy[7];
          // Once the enemy crosses y 104 it stops descending and turns sideways at 2 pixels per
          // tick, left if its x+8 is left of centre 88, otherwise right.
          if (enemy[1] + 16 > 104) {
            if (enemy[0] + 8 < 88) {
              enemy[7] = -2;
            }
            else {
              enemy[7] = 2;
            }
            enemy[8] = 0;
            break;
          }
          break;
        }
        case 3: {
          if (enemy[6] == 10) {
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 20 << 4, (dx << 7) / d, (dy << 7) / d);
          }
          enemy[1] += enemy[8];
          break;
        }
        case 4: {
          // During timer values 5 to 14 it fires one shot per tick, with a sideways speed growing
          // 0, 6, ... 54 and pointed toward the screen centre, forming a sweeping fan.
          if (enemy[6] >= 5 && enemy[6] < 15) {
            if (enemy[0] + 16 < 88) {
              addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 20 << 4, (enemy[6] - 5) * 6, 80);
            }
            else {
              addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 20 << 4, -(enemy[6] - 5) * 6, 80);
            }
          }
          enemy[1] += enemy[8];
          enemy[0] += enemy[7];
          break;
        }
        case 5: {
          enemy[1] += enemy[8];
          break;
        }
        case 6: {
          // At timer 25 it fires 16 shots in a ring, each with a speed of roughly 50 sixteenths.
          if (enemy[6] == 25) {
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -2, 51);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -21, 48);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -37, 37);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -47, 21);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -51, 2);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -47, -17);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -37, -33);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -21, -44);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, -2, -47);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, 17, -44);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, 33, -33);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, 43, -17);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, 47, 2);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, 43, 21);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, 33, 37);
            addPlayerBullet(6, enemy[0] + 10 << 4, enemy[1] + 10 << 4, 17, 48);
          }
          enemy[1] += enemy[8];
          break;
        }
        case 7: {
          // The modulo tests match timer 5 and 55, then 8 and 58: a 9-shot spread (x speed -40 to
          // 40 in steps of 10, y speed 32 at the ends to 60 in the middle), then a 7-shot spread
          // (x speed -42 to 42 in steps of 14, y speed 56 to 80).
          if (enemy[6] % 50 == 5 && enemy[6] < 60) {
            for (int k = 0; k < 9; ++k) {
              addPlayerBullet(6, enemy[0] << 4, enemy[1] + 22 << 4, -40 + k * 10, 60 - 7 * Math.abs(k - 4));
            }
          }
          if (enemy[6] % 50 == 8 && enemy[6] < 60) {
            for (int k = 0; k < 7; ++k) {
              addPlayerBullet(6, enemy[0] << 4, enemy[1] + 22 << 4, -42 + k * 14, 80 - 8 * Math.abs(k - 3));
            }
          }
          // At timer 70 it is set back to 60, which is past the volley ticks, and the enemy starts
          // drifting right at 2 pixels per tick.
          if (enemy[6] >= 70) {
            enemy[6] = 60;
            enemy[7] = 2;
          }
          // Descent stops only when y equals 14 exactly.
          if (enemy[1] == 14) {
            enemy[8] = 0;
          }
          enemy[1] += enemy[8];
          enemy[0] += enemy[7];
          break;
        }
      }
      // Type 8 is the explosion state; its animation does not loop, so it is removed once the
      // finished flag is set.
      if (enemy[2] == 8 && enemy[5] == 1 && enemies.contains(enemy)) {
        enemies.removeElement(enemy);
        if (i > 0) {
          --i;
        }
      }
      // The flash set by a bullet hit lasts one drawn frame because it is cleared here on the next
      // tick.
      if (enemy[10] == 1) {
        enemy[10] = 0;
      }
      // Death is hit points below zero, so 15 hit points take 16 damage. Type 5 drops pickup 0
      // (power) and type 7 pickup 1 (bomb) before scoring.
      if (enemy[9] < 0 && enemy[2] != 8) {
        if (enemy[2] == 5) {
          addPickup(0, enemy[0], enemy[1]);
        }
        if (enemy[2] == 7) {
          addPickup(1, enemy[0], enemy[1]);
        }
        switch (enemy[2]) {
          case 0: {
            hero.score += 300;
            break;
          }
          case 1: {
            hero.score += 200;
            break;
          }
          case 2: {
            hero.score += 100;
            break;
          }
          case 3: {
            hero.score += 100;
            break;
          }
          case 4: {
            hero.score += 200;
            break;
          }
          case 5: {
            hero.score += 100;
            break;
          }
          case 6: {
            hero.score += 300;
            break;
          }
          case 7: {
            hero.score += 500;
            break;
          }
        }
        // The enemy is reused as an explosion: type 8, frame 0, non-looping, timer restarted.
        enemy[2] = 8;
        enemy[3] = 0;
        enemy[4] = 0;
        enemy[6] = 0;
      }
      // Removed once wholly off screen, measured with the enemy tile size.
      if ((enemy[0] + enemySprites.tileWidth < 0 || enemy[0] > 176 || enemy[1] + enemySprites.tileHeight < 0 || enemy[1] > 208) && enemies.contains(enemy)) {
        enemies.removeElement(enemy);
        if (i > 0) {
          --i;
        }
      }
      ++i;
    }
  }

  /**
   * Moves the map focus up by scrollOffset. Once the new y is 104 or less, or beyond the map
   * height minus 104, scrollOffset becomes 0; the move is still applied, so focus 105 with offset
   * 1 ends at 104 and stays there.
   */
  public final void scrollMap() {
    int[] pos = { map.focusPoint[0], map.focusPoint[1] - scrollOffset };
    if (pos[1] <= 104 || pos[1] > map.mapSize[1] - 104) {
      scrollOffset = 0;
    }
    map.scrollTo(pos);
  }

  /**
   * Edges count as touching: a box at x 0 with width 10 overlaps one at x 10.
   */
  public static final boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
    if (x1 > x2 + w2) {
      return false;
    }
    if (x1 + w1 < x2) {
      return false;
    }
    if (y1 > y2 + h2) {
      return false;
    }
    if (y1 + h1 < y2) {
      return false;
    }
    return true;
  }

  /**
   * Draws back to front (map, boss, enemies, shots, pickups, hero, HUD), then whichever overlays
   * the state needs; the clear and game-over overlays also advance their timers here.
   */
  public final void render(final Graphics g) {
    g.setColor(0);
    g.setClip(0, 0, 176, 208);
    g.fillRect(0, 0, 176, 208);
    if (map != null) {
      map.paint(g);
    }
    if (boss != null) {
      boss.draw(g);
    }
    drawEnemies(g);
    drawPlayerBullets(g);
    drawPickups(g);
    if (hero != null) {
      hero.paint(g);
    }
    if (itemSprites != null && hero != null) {
      drawHud(g);
    }
    // The selection screen covers the play view, shows tick/10 seconds left, and puts the marker
    // under craft 1 at x 56 or craft 2 at x 124.
    if (frame == 1) {
      g.setColor(0);
      g.setClip(0, 0, 176, 208);
      g.fillRect(0, 0, 176, 208);
      g.setColor(16777215);
      g.drawString("剩 余 选 择 时 间", 88, 20, Graphics.HCENTER | Graphics.TOP);
      g.drawString(tick / 10 + " 秒！", 88, 36, Graphics.HCENTER | Graphics.TOP);
      if (player1 != null && player2 != null) {
        player1.draw(g, 43, 158);
        player2.draw(g, 110, 158);
      }
      g.setClip(0, 0, 176, 208);
      g.setColor(16776960);
      g.fillRect(56 + (selected - 1) * 68, 195, 4, 4);
    }
    if (frame == 2) {
      // For the first 10 wipe ticks the stage name shows on black; then two black bars shrink from
      // 104 pixels by 10 per tick, so at tick 15 each bar is 54 pixels tall.
      if (tick < 10) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16777215);
        switch (stageNo) {
          case 1:
            g.drawString("基地", 88, 94, Graphics.HCENTER | Graphics.TOP);
            break;
          case 2:
            g.drawString("森林", 88, 94, Graphics.HCENTER | Graphics.TOP);
            break;
          case 3:
            g.drawString("沙漠", 88, 94, Graphics.HCENTER | Graphics.TOP);
            break;
          case 4:
            g.drawString("海洋", 88, 94, Graphics.HCENTER | Graphics.TOP);
            break;
        }
      }
      else {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 104 - (tick - 10) * 10);
        g.fillRect(0, 104 + (tick - 10) * 10, 176, 104 - (tick - 10) * 10);
      }
    }
    // After 31 drawn frames of the banner, the next stage starts by resetting frame to 0 so update
    // runs its loading step; after stage 4 the title screen is opened instead.
    if (stageCleared == 1) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0, 255, 0);
      if (stageNo == 4) {
        g.drawString("游戏胜利", 88, 94, Graphics.HCENTER | Graphics.TOP);
      }
      else {
        g.drawString("过关", 88, 94, Graphics.HCENTER | Graphics.TOP);
      }
      ++subTick;
      if (subTick > 30) {
        subTick = 0;
        if (stageNo < 4) {
          ++stageNo;
        }
        else {
          owner.releaseMidis();
          owner.clearResources();
          clearLists();
          final TitleScreen title = new TitleScreen(owner);
          title.frame = 10;
          owner.setScene(title);
        }
        setFrame(0);
        stageCleared = 0;
      }
    }
    // Game over returns to the title after 21 drawn frames.
    if (stageCleared == 2) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0, 255, 0);
      g.drawString("游戏结束", 88, 94, Graphics.HCENTER | Graphics.TOP);
      ++subTick;
      if (subTick > 20) {
        owner.releaseMidis();
        owner.clearResources();
        clearLists();
        final TitleScreen title = new TitleScreen(owner);
        title.frame = 10;
        owner.setScene(title);
      }
    }
    // Four menu rows sit 24 pixels apart, and the row at menuIndex gets the highlight colour.
    if (paused) {
      g.setClip(0, 0, 176, 208);
      g.setColor(13096959);
      g.fillRoundRect(48, 59, 83, 96, 12, 12);
      g.setColor(15068671);
      for (int i = 0; i < 4; ++i) {
        g.fillRoundRect(54, 64 + 24 * i, 70, 13, 4, 4);
      }
      g.setColor(16775369);
      g.fillRoundRect(54, 64 + 24 * menuIndex, 70, 13, 4, 4);
      g.setColor(0);
      g.drawString("继续游戏", 58, 62, Graphics.LEFT | Graphics.TOP);
      g.drawString("游戏帮助", 58, 86, Graphics.LEFT | Graphics.TOP);
      if (TitleScreen.soundOn == 0) {
        g.drawString("音乐关闭", 58, 110, Graphics.LEFT | Graphics.TOP);
      }
      else {
        g.drawString("音乐开启", 58, 110, Graphics.LEFT | Graphics.TOP);
      }
      g.drawString("退出游戏", 58, 134, Graphics.LEFT | Graphics.TOP);
    }
    if (loading) {
      g.drawString("读取中", 88, 94, Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * An animation frame record holds its length at index 0, then groups of four values starting at
   * index 1, the first of each being a tile index; shots draw only that tile at their position
   * shifted down by 4 bits.
   */
  public final void drawPlayerBullets(final Graphics g) {
    for (int i = 0; i < playerBullets.size(); ++i) {
      final int[] bullet = (int[]) playerBullets.elementAt(i);
      for (int j = 1; j < bulletAnim.frames[bullet[2]][bullet[3]].length; j += 4) {
        bulletSprites.drawTile(g, bulletAnim.frames[bullet[2]][bullet[3]][j], bullet[0] >> 4, bullet[1] >> 4);
      }
    }
  }

  public final void drawPickups(final Graphics g) {
    for (int i = 0; i < pickups.size(); ++i) {
      final int[] pickup = (int[]) pickups.elementAt(i);
      // Pickups use the same record layout, drawn at whole-pixel positions.
      for (int j = 1; j < itemAnim.frames[pickup[2]][pickup[3]].length; j += 4) {
        itemSprites.drawTile(g, itemAnim.frames[pickup[2]][pickup[3]][j], pickup[0], pickup[1]);
      }
    }
  }

  public final void drawEnemies(final Graphics g) {
    for (int i = 0; i < enemies.size(); ++i) {
      final int[] enemy = (int[]) enemies.elementAt(i);
      switch (enemy[2]) {
        case 2:
        case 3:
        case 4:
        // Types 2–7 first get an extra tile from sharpSprites at offset 17,24; type 7 gets two
        // tiles 13 pixels apart.
        case 5: {
          sharpSprites.drawTile(g, 2, 17 + enemy[0], 24 + enemy[1]);
          break;
        }
        case 6: {
          sharpSprites.drawTile(g, 3, 17 + enemy[0], 24 + enemy[1]);
          break;
        }
        case 7: {
          sharpSprites.drawTile(g, 4, 17 + enemy[0], 24 + enemy[1]);
          sharpSprites.drawTile(g, 5, 13 + (17 + enemy[0]), 24 + enemy[1]);
          break;
        }
      }
      // The second and third values of each group are the tile's x and y offset from the enemy;
      // the flash copy is used while slot 10 is set.
      for (int j = 1; j < enemyAnim.frames[enemy[2]][enemy[3]].length; j += 4) {
        if (enemy[10] == 0) {
          enemySprites.drawTile(g, enemyAnim.frames[enemy[2]][enemy[3]][j], enemyAnim.frames[enemy[2]][enemy[3]][j + 1] + enemy[0], enemyAnim.frames[enemy[2]][enemy[3]][j + 2] + enemy[1]);
        }
        else {
          enemyFlashSprites.drawTile(g, enemyAnim.frames[enemy[2]][enemy[3]][j], enemyAnim.frames[enemy[2]][enemy[3]][j + 1] + enemy[0], enemyAnim.frames[enemy[2]][enemy[3]][j + 2] + enemy[1]);
        }
      }
    }
  }

  /**
   * Draws bomb and life icons, the score as six digits 7 pixels apart (12345 shows 0 1 2 3 4 5),
   * and the bomb and life counts.
   */
  public final void drawHud(final Graphics g) {
    itemSprites.drawTile(g, 4, 118, 1);
    itemSprites.drawTile(g, 5, 142, 1);
    g.setClip(0, 0, 176, 208);
    g.setColor(255, 255, 255);
    g.drawString(String.valueOf(hero.score / 100000), 1, 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(hero.score / 10000 % 10), 8, 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(hero.score / 1000 % 10), 15, 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(hero.score / 100 % 10), 22, 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(hero.score / 10 % 10), 29, 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(hero.score % 10), 36, 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(hero.lives), 160, 1, Graphics.LEFT | Graphics.TOP);
    g.drawString(String.valueOf(hero.bombs), 130, 1, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Also used for enemy shots. Arrays are 9 long with no hit-point or flash slots, always looping,
   * with position and speed in sixteenths of a pixel.
   */
  public final void addPlayerBullet(final int type, final int x, final int y, final int speedX, final int speedY) {
    final int[] tmpBullet = new int[9];
    tmpBullet[0] = x;
    tmpBullet[1] = y;
    tmpBullet[2] = type;
    tmpBullet[4] = 1;
    tmpBullet[7] = speedX;
    tmpBullet[8] = speedY;
    playerBullets.addElement(tmpBullet);
  }

  /**
   * Pickups start at the dying enemy's pixel position and move diagonally at 3,3.
   */
  public final void addPickup(final int type, final int x, final int y) {
    final int[] tmpPickup = new int[9];
    tmpPickup[0] = x;
    tmpPickup[1] = y;
    tmpPickup[2] = type;
    tmpPickup[4] = 1;
    tmpPickup[7] = 3;
    tmpPickup[8] = 3;
    pickups.addElement(tmpPickup);
  }

  /**
   * Hit points by type: 15 for types 0, 1, 5 and 6, 6 for types 2–4, and 30 for type 7. Every type
   * except 0 gets a downward speed; type 0 relies on scrollOffset.
   */
  public final void addEnemy(final int type, final int x, final int y) {
    int[] tmpEnemy = null;
    switch (type) {
      case 0: {
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[9] = 15;
        break;
      }
      case 1: {
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[8] = 3;
        tmpEnemy[9] = 15;
        break;
      }
      case 2: {
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[8] = 4;
        tmpEnemy[9] = 6;
        break;
      }
      case 3: {
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[8] = 4;
        tmpEnemy[9] = 6;
        break;
      }
      case 4: {
        // A type 4 enemy spawned left of centre drifts right at 3 pixels per tick, otherwise left,
        // so both sides angle inward.
        if (x + 16 < 88) {
          tmpEnemy = new int[11];
          tmpEnemy[0] = x;
          tmpEnemy[1] = y;
          tmpEnemy[2] = type;
          tmpEnemy[4] = 1;
          tmpEnemy[7] = 3;
          tmpEnemy[8] = 3;
          tmpEnemy[9] = 6;
          break;
        }
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[7] = -3;
        tmpEnemy[8] = 3;
        tmpEnemy[9] = 6;
        break;
      }
      case 5: {
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[8] = 3;
        tmpEnemy[9] = 15;
        break;
      }
      case 6: {
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[8] = 3;
        tmpEnemy[9] = 15;
        break;
      }
      case 7: {
        tmpEnemy = new int[11];
        tmpEnemy[0] = x;
        tmpEnemy[1] = y;
        tmpEnemy[2] = type;
        tmpEnemy[4] = 1;
        tmpEnemy[8] = 3;
        tmpEnemy[9] = 30;
        break;
      }
    }
    enemies.addElement(tmpEnemy);
  }

  // bubble sort of the stage rows by their y coordinate (column 2)
  public final void sortRows(final short[][] points) {
    // Ascending order lets update consume rows from the end, so the row with the greatest y,
    // reached first as the view scrolls up from the map bottom, spawns first; equal rows keep
    // their relative order.
    for (int i = 0; i < points.length - 1; ++i) {
      for (int j = 0; j < points.length - 1 - i; ++j) {
        if (points[j][2] > points[j + 1][2]) {
          final short[] row = points[j];
          points[j] = points[j + 1];
          points[j + 1] = row;
        }
      }
    }
  }

  // integer square root by Newton's iteration
  public static final int isqrt(final int a) {
    // Returns the floor of the root, and 0 for non-positive input. The first guess max(a, 100) is
    // never below the root, so guesses only decrease until one no longer does; for a 50 the
    // guesses run 50, 25, 13, 8, 7 and it returns 7.
    if (a > 0) {
      int m = (a > 100) ? a : 100;
      int n;
      while ((n = (a / m + m) >> 1) < m) {
        m = n;
      }
      return m;
    }
    return 0;
  }
}
