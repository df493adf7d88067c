// Writes the game's placeholder data under src/main/resources: flat-colour PNGs, a silent MIDI
// file and the resource packs in the format GameView reads (records of type byte, short length and
// payload, ended by type -1). Run by hand from the project's root: java tools/MakeResources.java
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakeResources {

    static final String OUT = "src/main/resources/";
    static final int MAP_WIDTH_TILES = 11, MAP_HEIGHT_BLOCKS = 10, BLOCK_ROWS = 4;

    public static void main(String[] args) throws IOException {
        new java.io.File(OUT).mkdirs();
        write("monternet.png", png(120, 60, 0x2050c0));
        write("bboxS60.png", png(40, 20, 0x208040));
        write("wubilelogo.png", png(120, 60, 0xc04020));
        write("rgs_logo.png", png(120, 60, 0x8030a0));
        write("ace.mid", midi());

        write("title.bin", pack(
                images("title01.png", png(176, 208, 0x102040), "titlebg.png", png(82, 100, 0x4060a0),
                        "option.png", png(8, 16, 0xffd000)),
                tileSets("option", "option.png", 8, 16),
                animations(anim("titleOption", "option", seq(2, 3, 0, -6, 0)))));

        write("player.bin", pack(
                images("bullet.png", png(72, 14, 0xffff40), "sharp.png", png(96, 16, 0x303030),
                        "item.png", png(72, 12, 0x40ff40), "enemy.png", png(88, 22, 0xe03030),
                        "player.png", png(96, 32, 0xf0f0f0), "boom.png", png(96, 32, 0xff8000)),
                tileSets("bullet", "bullet.png", 8, 14, "sharp", "sharp.png", 16, 16, "item", "item.png", 12, 12,
                        "enemy", "enemy.png", 22, 22, "player", "player.png", 32, 32, "boom", "boom.png", 32, 32),
                animations(
                        // shot types 0 to 5 are the aircraft's, 6 to 8 the enemies'
                        anim("bullet", "bullet", seq(1, 3, 0, 0, 0), seq(1, 3, 1, 0, 0), seq(1, 3, 2, 0, 0),
                                seq(1, 3, 3, 0, 0), seq(1, 3, 4, 0, 0), seq(1, 3, 5, 0, 0), seq(1, 3, 6, 0, 0),
                                seq(1, 3, 7, 0, 0), seq(1, 3, 8, 0, 0)),
                        // pickup 0 raises the power level, 1 adds a bomb
                        anim("item", "item", seq(2, 4, 0, 0, 0), seq(2, 4, 1, 0, 0)),
                        // the frame durations time the enemies' shots; 8, the explosion, has the
                        // most frames, since a dying enemy keeps its frame index
                        anim("enemy", "enemy", seq(8, 0, 0, 0, 0), seq(1, 0, 1, 0, 0), seq(1, 20, 2, 0, 0),
                                seq(1, 20, 2, 0, 0), seq(1, 20, 3, 0, 0), seq(1, 20, 1, 0, 0), seq(1, 30, 3, 0, 0),
                                seq(1, 100, 0, 0, 0), seq(8, 1, 3, 0, 0)),
                        // 0 straight, 1 tilted left, 2 tilted right
                        anim("player1", "player", seq(2, 2, 0, 0, 0), seq(2, 2, 1, 0, 0), seq(2, 2, 2, 0, 0)),
                        anim("player2", "player", seq(2, 2, 0, 0, 0), seq(2, 2, 1, 0, 0), seq(2, 2, 2, 0, 0)),
                        // 0 the aircraft's explosion, 1 the bomb, 2 a boss part's explosion
                        anim("boom", "boom", seq(6, 2, 0, 0, 0), seq(2, 2, 1, 0, 0), seq(6, 2, 2, 0, 0)))));

        // enemy rows: x, y on the map, type; each y + 22 is a view top the scrolling passes
        write("stage1.bin", stage(1, 0x103010, png(16, 16, 0x306030), null, new int[][]{
                {30, 400, 0}, {120, 380, 0}, {40, 340, 1}, {110, 330, 1}, {80, 280, 5},
                {30, 220, 2}, {130, 220, 2}, {60, 150, 7}, {120, 60, 5}}));
        write("stage2.bin", stage(2, 0x102030, png(16, 16, 0x205080), png(64, 45, 0x909090), new int[][]{
                {40, 400, 3}, {120, 360, 4}, {20, 300, 4}, {80, 250, 5}, {60, 180, 7}, {100, 100, 3},
                {30, 40, 1}}));
        write("stage3.bin", stage(3, 0x302010, png(16, 16, 0x806030), png(104, 40, 0xa0a060), new int[][]{
                {70, 400, 6}, {20, 330, 5}, {130, 280, 6}, {60, 200, 7}}));
        write("stage4.bin", stage(4, 0x001030, png(16, 16, 0x104080), png(216, 25, 0x6080a0), new int[][]{
                {30, 400, 0}, {120, 380, 2}, {80, 300, 5}, {60, 220, 7}}));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    /** A stage pack: its map tiles, the map, the enemy table and, from stage 2 on, the boss. */
    static byte[] stage(int n, int fillColor, byte[] tiles, byte[] boss, int[][] rows) throws IOException {
        String name = "stage0" + n, tileSet = "tiles0" + n, bossName = "boss0" + n;
        byte[] images = boss == null ? images(tileSet + ".png", tiles)
                : images(tileSet + ".png", tiles, bossName + ".png", boss);
        int[] bossTile = {0, 0, 32, 52, 54}, bossHeight = {0, 0, 45, 40, 25};
        byte[] tileSets = boss == null ? tileSets(tileSet, tileSet + ".png", 16, 16)
                : tileSets(tileSet, tileSet + ".png", 16, 16, bossName, bossName + ".png", bossTile[n], bossHeight[n]);
        return pack(images, tileSets, map(name, tileSet, fillColor), table(name, rows));
    }

    static byte[] pack(byte[]... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] record : records) bytes.write(record);
        bytes.write(-1);
        return bytes.toByteArray();
    }

    static byte[] record(int type, ByteArrayOutputStream payload) throws IOException {
        if (payload.size() >= 32768) throw new IOException("record too long for a signed short");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeShort(payload.size());
        payload.writeTo(out);
        return bytes.toByteArray();
    }

    /** Type 0: name and encoded bytes, in pairs. */
    static byte[] images(Object... pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(pairs.length / 2);
        for (int i = 0; i < pairs.length; i += 2) {
            byte[] data = (byte[]) pairs[i + 1];
            out.writeUTF((String) pairs[i]);
            out.writeShort(data.length);
            out.write(data);
        }
        return record(0, bytes);
    }

    /** Type 1: name, image name, tile width and height, in fours. */
    static byte[] tileSets(Object... fours) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(fours.length / 4);
        for (int i = 0; i < fours.length; i += 4) {
            out.writeUTF((String) fours[i]);
            out.writeUTF((String) fours[i + 1]);
            out.writeShort((Integer) fours[i + 2]);
            out.writeShort((Integer) fours[i + 3]);
        }
        return record(1, bytes);
    }

    /** Type 2: the animations, each made by anim. */
    static byte[] animations(byte[]... anims) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(anims.length);
        for (byte[] anim : anims) bytes.write(anim);
        return record(2, bytes);
    }

    static byte[] anim(String title, String tileSet, byte[]... sequences) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(title);
        out.writeUTF(tileSet);
        out.writeByte(sequences.length);
        for (byte[] sequence : sequences) out.write(sequence);
        return bytes.toByteArray();
    }

    /** A sequence of frames that each show for duration + 1 updates one tile at (x, y). */
    static byte[] seq(int frames, int duration, int tile, int x, int y) {
        byte[] bytes = new byte[1 + frames * 6];
        bytes[0] = (byte) frames;
        for (int f = 0; f < frames; f++) {
            byte[] frame = {(byte) duration, 1, (byte) tile, (byte) x, (byte) y, 0};
            System.arraycopy(frame, 0, bytes, 1 + f * 6, 6);
        }
        return bytes;
    }

    /** Type 3: a map one block wide, its tiles a checkerboard of tile 0 and empty cells. */
    static byte[] map(String name, String tileSet, int fillColor) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(0);
        out.writeInt(fillColor);
        out.writeByte(1);
        out.writeByte(MAP_HEIGHT_BLOCKS);
        out.writeByte(MAP_WIDTH_TILES);
        out.writeByte(BLOCK_ROWS);
        for (int block = 0; block < MAP_HEIGHT_BLOCKS; block++) {
            out.writeByte(1);
            for (int y = 0; y < BLOCK_ROWS; y++)
                for (int x = 0; x < MAP_WIDTH_TILES; x++) out.writeByte((x + y) % 2 == 0 ? 0 : -1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(bytes);
        head.writeByte(1);
        head.writeUTF(name);
        head.writeUTF(tileSet);
        head.writeShort(body.size());
        body.writeTo(bytes);
        return record(3, bytes);
    }

    /** Type 4: rows of 7 shorts, x in column 1, y in 2, type in 3. */
    static byte[] table(String name, int[][] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeUTF(name);
        out.writeShort(rows.length * 14);
        for (int[] row : rows) {
            out.writeShort(0);
            for (int value : row) out.writeShort(value);
            for (int i = 0; i < 3; i++) out.writeShort(0);
        }
        return record(4, bytes);
    }

    /** An indexed PNG of one flat colour, with a PLTE chunk of one entry. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 3, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "PLTE", new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            z.write(new byte[(width + 1) * height]);
        }
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A format 0 MIDI file with one empty track. */
    static byte[] midi() {
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }
}
