/*
 * Checks the rules beneath the scenes one at a time: key mapping, the resource pack readers,
 * releasing the music players, PNG palette recolouring, tile map scrolling and lookup, animation
 * stepping, battle geometry and boss hits. A pack is a run of records, each a type byte, an
 * unsigned 16-bit length and a payload, ended by a byte of -1. record and save build packs in
 * memory and write them beside the test classes, so GameView loads them by resource path like the
 * game's own packs. view() starts the emulator before it makes a GameView, because images and
 * fonts need the emulator's device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** The rules that the jobs rest on, each once. */
public class RulesTest {

    /**
     * Harness.emulator runs its setup only once per JVM, so every test can call it.
     */
    static GameView view() throws Exception {
        Harness.emulator();
        return new GameView(null, 15);
    }

    @Test
    public void keyToActionMapsDigitsGameActionsAndSoftKeys() throws Exception {
        GameView view = view();
        // Each pair is a key code and the action it maps to. The digit keys give MIDP's UP 1, LEFT
        // 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A 9 and GAME_B 10, while keys 49 and 51 are unmapped
        // and come back unchanged.
        int[][] digits = {{50, 1}, {52, 2}, {53, 8}, {54, 5}, {56, 6}, {55, 9}, {57, 10}, {49, 49}, {51, 51}};
        for (int[] digit : digits) assertEquals(digit[1], view.keyToAction(digit[0]));
        assertEquals(Canvas.LEFT, view.keyToAction(view.getKeyCode(Canvas.LEFT)));
        assertEquals(Canvas.FIRE, view.keyToAction(-5));
        // The soft keys -6 and -7 map to the actions 1024 and 1025, beyond every game action, and
        // -5 maps to FIRE.
        assertEquals(1024, view.keyToAction(-6));
        assertEquals(1025, view.keyToAction(-7));
        assertEquals("unmapped keys keep their code", 35, view.keyToAction(35));
        assertEquals(0, view.keyToAction(0));
    }

    @Test
    public void resourceReadersParseEachRecordSkipUnknownOnesAndMissNamesWithNull() throws Exception {
        byte[] png = bytes("/monternet.png");
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(payload);
        // This first record has type 9, which the reader must skip by its length.
        r.write(new byte[]{4, 0, 0, 0, 0, 0, 0, 0});
        record(pack, 9, payload);
        // An image record holds a count byte, then for each image a name, a short length and the
        // PNG bytes.
        r.writeByte(1);
        r.writeUTF("logo.png");
        r.writeShort(png.length);
        r.write(png);
        record(pack, 0, payload);
        // A tile set record names its image and gives the tile size 30 x 20. The 120 px wide image
        // therefore gives 120 / 30 = 4 columns, and the test expects 3 rows.
        r.writeByte(1);
        r.writeUTF("logo");
        r.writeUTF("logo.png");
        r.writeShort(30);
        r.writeShort(20);
        record(pack, 1, payload);
        // one animation "wave" of the tile set "logo": one sequence of two frames, one tile each
        r.write(new byte[]{1, 0, 4, 'w', 'a', 'v', 'e', 0, 4, 'l', 'o', 'g', 'o', 1, 2, 5, 1, 3, 1, 2, 0, 0, 1, 0, 0, 0, 0});
        record(pack, 2, payload);
        // A string table record holds a short count and then that many strings.
        r.writeShort(2);
        r.writeUTF("one");
        r.writeUTF("two");
        record(pack, 5, payload);
        // one map "m" of two blocks of 2x2 tiles side by side, the second empty, fill colour 9
        r.write(new byte[]{1, 0, 1, 'm', 0, 4, 'l', 'o', 'g', 'o', 0, 15, 0, 0, 0, 0, 9, 2, 1, 2, 2, 1, 1, 2, 3, 4, 0});
        record(pack, 3, payload);
        // A short table record holds a count byte, then for each table a name, a length in bytes
        // and the shorts. Here 14 bytes make 7 shorts, and 28 bytes make 14 shorts that come back
        // as two rows of 7, so second[1][6] is 100 + 13 = 113.
        r.writeByte(2);
        r.writeUTF("first");
        r.writeShort(14);
        for (int i = 0; i < 7; i++) r.writeShort(i);
        r.writeUTF("second");
        r.writeShort(28);
        for (int i = 0; i < 14; i++) r.writeShort(100 + i);
        record(pack, 4, payload);
        save(pack, "rules.bin");

        GameView view = view();
        view.loadResources("/rules.bin");
        assertEquals(120, view.getImage("logo.png").getWidth());
        TileSet tiles = view.getTileSet("logo");
        assertEquals(4, tiles.columns);
        assertEquals(3, tiles.rows);
        Animation wave = view.getAnimation("wave");
        assertEquals(tiles, wave.tileSet);
        assertArrayEquals(new byte[]{5, 3, 1, 2, 0}, wave.frames[0][0]);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0}, wave.frames[0][1]);
        assertArrayEquals(new String[]{"one", "two"}, view.stringTable);
        assertNull(view.getImage("none.png"));

        // These readers open the pack again and search it by name, without loadResources, and they
        // give null for any name they do not find.
        short[][] second = view.readShortTable("/rules.bin", "second");
        assertEquals(2, second.length);
        assertEquals(113, second[1][6]);
        assertNull(view.readShortTable("/rules.bin", "none"));
        TileMap map = view.readTileMap("/rules.bin", "m");
        assertEquals("logo", map.label);
        assertEquals(9, map.fillColor);
        assertNull(map.blocks[1][0]);
        assertArrayEquals(new byte[]{1, 3}, map.blocks[0][0][0]);
        assertArrayEquals(new byte[]{2, 4}, map.blocks[0][0][1]);
        assertNull(view.readTileMap("/rules.bin", "none"));
        assertArrayEquals(png, view.readRawBytes("/rules.bin", "logo.png"));
        assertNull(view.readRawBytes("/rules.bin", "none"));
    }

    @Test
    public void resourceReadersTakeLengthsOver32767AndRecordsReadInChunks() throws Exception {
        // The PNG is padded to 40000 bytes with -1. writeShort stores 40000 as 0x9C40, which a
        // signed readShort would read as -25536, so the readers must treat lengths as unsigned.
        byte[] png = bytes("/monternet.png"), big = Arrays.copyOf(png, 40000);
        Arrays.fill(big, png.length, big.length, (byte) -1);
        // an image, a table and a map section, each over 32767 bytes long by one record that is too
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(payload);
        r.writeByte(1);
        r.writeUTF("big.png");
        r.writeShort(big.length);
        r.write(big);
        record(pack, 0, payload);
        r.writeByte(2);
        r.writeUTF("pad");
        // A 35000-byte entry comes first, so the table that follows lies beyond offset 32767
        // within its record.
        r.writeShort(35000);
        r.write(new byte[35000]);
        r.writeUTF("table");
        r.writeShort(14);
        for (int i = 0; i < 7; i++) r.writeShort(i);
        record(pack, 4, payload);
        r.writeByte(2);
        r.writeUTF("pad");
        r.writeUTF("logo");
        // The map section's own length of 35000 likewise puts the map "m" past 32767 bytes into
        // the record.
        r.writeShort(35000);
        r.write(new byte[35000]);
        r.writeUTF("m");
        r.writeUTF("logo");
        r.writeShort(11);
        // no slice, fill colour 9, one block of one tile, 7
        r.write(new byte[]{0, 0, 0, 0, 9, 1, 1, 1, 1, 1, 7});
        record(pack, 3, payload);
        r.writeShort(1);
        r.writeUTF("one");
        record(pack, 5, payload);
        save(pack, "large.bin");

        GameView view = view();
        assertEquals(6, view.readShortTable("/large.bin", "table")[0][6]);
        assertEquals(7, view.readTileMap("/large.bin", "m").blocks[0][0][0][0]);
        assertArrayEquals(big, view.readRawBytes("/large.bin", "big.png"));
        view.loadResources("/large.bin");
        assertEquals(120, view.getImage("big.png").getWidth());
        assertArrayEquals(new String[]{"one"}, view.stringTable);

        // a stream that hands over at most 100 bytes a read, as a compressed JAR entry may
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        new DataOutputStream(record).writeShort(big.length);
        record.write(big);
        // Each read hands over at most 100 bytes, so readByteArray must keep reading until all
        // 40000 bytes have arrived.
        InputStream chunked = new FilterInputStream(new ByteArrayInputStream(record.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }
        };
        assertArrayEquals(big, view.readByteArray(new DataInputStream(chunked)));
    }

    @Test
    public void releaseMidisClosesEveryPlayerPastOneThatFailedToLoad() throws Exception {
        GameView view = view();
        // Three players are made from the same MIDI file, so the test can leave a gap in the
        // middle slot.
        view.loadMidis(new String[]{"/ace.mid", "/ace.mid", "/ace.mid"});
        // the slot that a player which failed to load leaves
        view.players[1] = null;
        Player first = view.players[0], last = view.players[2];
        // releaseMidis sets the array to null and closes the players on both sides of the empty
        // slot.
        view.releaseMidis();
        assertNull(view.players);
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.CLOSED, last.getState());
    }

    @Test
    public void recolorImagePatchesThePaletteAndKeepsItsCrcValid() throws Exception {
        GameView view = view();
        byte[] png = bytes("/monternet.png");
        // Palette entry 0 becomes RGB 1, 2, 3, and the pixel at (5, 5) uses that entry, so it
        // reads back as 0x010203.
        Image image = view.recolorImage(png, 0, new byte[]{1, 2, 3});
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(0x010203, rgb[0] & 0xffffff);
        int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
        // Only the low byte of the 4-byte chunk length is read, which holds for palettes of up to
        // 85 entries, that is 255 bytes. The CRC covers the 4 type bytes and the chunk data, as
        // PNG defines.
        int length = png[plte - 1] & 255;
        CRC32 crc = new CRC32();
        crc.update(png, plte, 4 + length);
        int stored = (png[plte + 4 + length] & 255) << 24 | (png[plte + 5 + length] & 255) << 16
                | (png[plte + 6 + length] & 255) << 8 | png[plte + 7 + length] & 255;
        assertEquals((int) crc.getValue(), stored);
        // Bytes that contain no PLTE chunk give null.
        assertNull(view.recolorImage(new byte[]{'I', 'H', 'D', 'R', 0, 0, 0, 0}, 0, new byte[3]));
    }

    /** A map of 2x3 blocks of 4x4 tiles of 10 px in four colours at random, the block (1, 1) empty. */
    static TileMap map() {
        Image sheet = Image.createImage(40, 10);
        Graphics g = sheet.getGraphics();
        for (int i = 0; i < 4; i++) {
            // Each of the four 10 px tiles gets its own colour, from 0x400000 for tile 0 up to
            // 0x10000f0 for tile 3.
            g.setColor(0x400000 * (i + 1) + 0x50 * i);
            g.fillRect(i * 10, 0, 10, 10);
        }
        TileSet tiles = new TileSet();
        tiles.tileWidth = 10;
        tiles.tileHeight = 10;
        tiles.setImage(sheet);
        TileMap map = new TileMap();
        map.fillColor = 0x00ff00;
        map.blockTileCount[0] = 4;
        map.blockTileCount[1] = 4;
        map.blocks = new byte[2][3][][];
        // The fixed seed makes each map() call build the same tiles, so two maps can be compared
        // pixel for pixel.
        Random random = new Random(7);
        for (int bx = 0; bx < 2; bx++) {
            for (int by = 0; by < 3; by++) {
                if (bx == 1 && by == 1) continue;
                map.blocks[bx][by] = new byte[4][4];
                for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) map.blocks[bx][by][x][y] = (byte) random.nextInt(4);
            }
        }
        map.setBackground(tiles, 0, 0, 35, 45);
        return map;
    }

    static int[] buffer(TileMap map) {
        int[] rgb = new int[map.bufferSize[0] * map.bufferSize[1]];
        map.buffer.getRGB(rgb, 0, map.bufferSize[0], 0, 0, map.bufferSize[0], map.bufferSize[1]);
        return rgb;
    }

    @Test
    public void tileMapScrollLeavesTheBufferAsAFullRedrawDrawsIt() throws Exception {
        Harness.emulator();
        TileMap map = map(), fresh = map();
        // After one full refresh at (40, 60), each scrollTo must give the same buffer origin and
        // pixels as a full refresh at that point. The steps include small moves and jumps of 50 px
        // or more.
        map.refreshAt(new int[]{40, 60});
        int[][] steps = {{43, 57}, {20, 80}, {47, 33}, {60, 110}, {18, 23}};
        for (int[] point : steps) {
            map.scrollTo(point);
            fresh.refreshAt(point);
            assertArrayEquals(fresh.bufferOrigin, map.bufferOrigin);
            assertArrayEquals("at " + point[0] + "," + point[1], buffer(fresh), buffer(map));
        }
    }

    @Test
    public void tileAtIsEmptyOutsideTheMapAndInEmptyBlocksUnlessItWraps() throws Exception {
        Harness.emulator();
        TileMap map = map();
        // The map is 2 blocks of 4 tiles wide (8 tiles) and 3 blocks high (12 tiles), so x -1 and
        // x 8 are outside, and (5, 5) lies in the empty block (1, 1).
        assertEquals(-1, map.tileAt(-1, 0));
        assertEquals(-1, map.tileAt(8, 0));
        assertEquals(-1, map.tileAt(5, 5));
        assertEquals(map.blocks[0][0][1][2], map.tileAt(1, 2));
        // With wrapping on, coordinates run modulo 8 and 12, so (-1, -1) reads (7, 11) and (9, 13)
        // reads (1, 1).
        map.wrapping = true;
        assertEquals(map.tileAt(7, 11), map.tileAt(-1, -1));
        assertEquals(map.tileAt(1, 1), map.tileAt(9, 13));
    }

    @Test
    public void animationLoopsOrStopsOnItsLastFrame() {
        Animation animation = new Animation();
        animation.frames = new byte[][][]{{{1}, {0}}};
        // With looping on, the first advance stays on frame 0, the next moves to frame 1, and the
        // one after that returns to frame 0.
        animation.play(0, true);
        animation.advance();
        assertEquals(0, animation.frameIndex);
        animation.advance();
        assertEquals(1, animation.frameIndex);
        animation.advance();
        assertEquals(0, animation.frameIndex);
        // Without looping, five advances stop on the last frame, 1, and set finished.
        animation.play(0, false);
        for (int i = 0; i < 5; i++) animation.advance();
        assertEquals(1, animation.frameIndex);
        assertTrue(animation.finished);
    }

    @Test
    public void battleGeometryOverlapsOnTouchingEdgesRootsAndSortsStably() throws Exception {
        // Rectangles that share an edge overlap: x 10 to 15 meets x 15. A gap of one pixel, at x
        // 16 or y 6, does not overlap.
        assertTrue(BattleCanvas.rectsOverlap(10, 0, 5, 5, 15, 5, 5, 5));
        assertFalse(BattleCanvas.rectsOverlap(10, 0, 5, 5, 16, 0, 5, 5));
        assertFalse(BattleCanvas.rectsOverlap(10, 0, 5, 5, 10, 6, 5, 5));
        // isqrt rounds down, so 99 gives 9 and 2 gives 1, and 0 gives 0.
        assertEquals(50, BattleCanvas.isqrt(2500));
        assertEquals(9, BattleCanvas.isqrt(99));
        assertEquals(1, BattleCanvas.isqrt(2));
        assertEquals(1000, BattleCanvas.isqrt(1000000));
        assertEquals(0, BattleCanvas.isqrt(0));
        // The rows are sorted by their third value in ascending order, and ties keep their order:
        // the two 10s stay 2 then 5, and the two 30s stay 1 then 3.
        short[][] rows = {{0, 1, 30}, {0, 2, 10}, {0, 3, 30}, {0, 4, 20}, {0, 5, 10}};
        new BattleCanvas(view()).sortRows(rows);
        int[] order = new int[rows.length];
        for (int i = 0; i < rows.length; i++) order[i] = rows[i][1];
        assertArrayEquals(new int[]{2, 5, 4, 1, 3}, order);
    }

    @Test
    public void bossPartsTakeOneHitAnUpdateOnlyStandingAndExplodeWhenSpent() throws Exception {
        GameView view = view();
        view.loadResources("/stage2.bin");
        Boss boss = new Boss(new BattleCanvas(view), 1);
        int[] shot = {80 << 4, -20 << 4, 0, 0, 0, 0, 0, 0, 0};
        int[] wide = {200 << 4, -20 << 4, 0, 0, 0, 0, 0, 0, 0};
        // A shot at x 200 misses every part of stage 2's boss, while one at x 80 hits part 0 with
        // damage 3.
        assertFalse(boss.checkHit(wide, 0, 3));
        assertTrue(boss.checkHit(shot, 0, 3));
        assertEquals(147, boss.parts[0][3]);
        assertEquals(1, boss.parts[0][4]);
        // A part that was hit takes no second hit until the next update.
        assertFalse("once an update", boss.checkHit(shot, 0, 3));
        boss.update();
        // With 2 points left, damage 3 puts the part in state 2. After the update its points read
        // 2 - 3 = -1, and a part in state 2 takes no further hits.
        boss.parts[0][3] = 2;
        assertTrue(boss.checkHit(shot, 0, 3));
        assertEquals(2, boss.parts[0][4]);
        boss.update();
        assertFalse("exploding parts take no damage", boss.checkHit(shot, 0, 3));
        assertEquals(-1, boss.parts[0][3]);
    }

    /** Adds a record of the type with the payload written so far, and empties the payload. */
    static void record(ByteArrayOutputStream pack, int type, ByteArrayOutputStream payload) throws IOException {
        // The length is the payload's size written as a short, and the reader takes it as
        // unsigned. reset lets the same payload stream build the next record.
        DataOutputStream out = new DataOutputStream(pack);
        out.writeByte(type);
        out.writeShort(payload.size());
        payload.writeTo(out);
        payload.reset();
    }

    /** Ends the pack and writes it beside the test classes, where the game's resources are found. */
    static void save(ByteArrayOutputStream pack, String name) throws Exception {
        // The byte -1 after the last record ends the pack.
        pack.write(-1);
        // The code source of the test classes is the class folder on the classpath, so a file
        // written there loads as "/name".
        File folder = new File(RulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (FileOutputStream stream = new FileOutputStream(new File(folder, name))) {
            pack.writeTo(stream);
        }
    }

    static byte[] bytes(String resource) throws IOException {
        InputStream in = RulesTest.class.getResourceAsStream(resource);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1, the end of the resource.
        for (int b = in.read(); b >= 0; b = in.read()) bytes.write(b);
        return bytes.toByteArray();
    }
}
