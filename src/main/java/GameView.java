/*
 * Hosts a fixed-rate game loop on its own thread for whichever Sprite is the current scene: run
 * calls the scene's update and then repaint, and paint hands the Graphics to the scene's render.
 * keyToAction turns key events into action codes. pressedAction holds a code until after one
 * update, heldAction holds it until a key is released, and scenes read both during update. A
 * binary resource pack of typed sections fills the image, tile set and animation tables and the
 * string table, and further readers rescan the same pack for one short table, tile map or raw
 * image. MIDI tracks are loaded into a player array, and playMidi stops the tracked player before
 * starting another. The tables start null, so loadResources must have created one before getImage,
 * getTileSet or getAnimation look it up.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameView
extends FullCanvas
implements Runnable, CommandListener {
    /**
     * Scene updated by run and drawn by paint; while it is null, frames still tick but nothing is
     * updated or drawn.
     */
    public Sprite currentScene = null;
    /**
     * Target milliseconds per frame, 1000 / fps, so 25 fps gives 40; an fps of 0 makes the
     * constructor throw ArithmeticException.
     */
    public int frameDelay;
    /**
     * Set by quit; run checks it before each frame and again right after update, so no repaint
     * follows a quit made inside update.
     */
    public boolean finished = false;
    /**
     * While true, run still wakes every frameDelay but skips update, input clearing and repaint.
     */
    public boolean paused = false;
    public MIDlet midlet;
    public Command backCommand = null;
    /**
     * Action of the latest key press, or 0 for none; cleared by run after the update that saw it,
     * and by setScene and showMessage.
     */
    public int pressedAction = 0;
    /**
     * Action of the last pressed key, kept until any key is released.
     */
    public int heldAction = 0;
    public String[] stringTable = null;
    public Hashtable images = null;
    public Hashtable tileSets = null;
    public Hashtable animations = null;
    /**
     * One player per file given to loadMidis, in the same order; a slot whose creation threw stays
     * null.
     */
    public Player[] players = null;
    /**
     * Index into players of the track playMidi last started, or -1 when none is playing.
     */
    public int playingIndex = -1;
    /**
     * Counts only frames that ran an update, so it stops while paused.
     */
    public int frameCount = 0;

    public GameView(MIDlet midlet, int fps) {
        this.frameDelay = 1000 / fps;
        this.midlet = midlet;
    }

    public final void paint(Graphics g) {
        if (this.currentScene != null) {
            this.currentScene.render(g);
        }
    }

    /**
     * Only the back command of the form built by showMessage matches. The handler switches back to
     * this canvas and nulls backCommand, so a later call with the old command does nothing.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand) {
            Display.getDisplay(this.midlet).setCurrent(this);
            this.backCommand = null;
        }
    }

    /**
     * Each pass times one frame and sleeps for what is left of frameDelay: with a delay of 40 and
     * a frame taking 15 ms, it sleeps 25, while a frame of 40 ms or more starts the next one at
     * once. Any exception, including an interrupt during sleep, prints its trace and ends the loop
     * for good.
     */
    public final void run() {
        long timeUsed;
        try {
            while (!this.finished) {
                long elapsed = System.currentTimeMillis();
                if (!this.paused) {
                    ++this.frameCount;
                    int pressed = this.pressedAction;
                    if (this.currentScene != null) {
                        this.currentScene.update();
                    }
                    if (this.finished) return;
                    // Cleared after update so each press is seen by one update. A press that came in
                    // during the update is kept for the next one. heldAction stays set until release.
                    if (this.pressedAction == pressed) this.pressedAction = 0;
                    this.repaint();
                    // serviceRepaints blocks until the pending paint has run, so render finishes
                    // before the next update changes the scene.
                    this.serviceRepaints();
                }
                if ((timeUsed = System.currentTimeMillis() - elapsed) >= this.frameDelay) continue;
                Thread.sleep(this.frameDelay - timeUsed);
            }
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One press both queues a one-shot action and marks the same code as held.
     */
    public final void keyPressed(int keyCode) {
        this.pressedAction = this.keyToAction(keyCode);
        this.heldAction = this.pressedAction;
    }

    /**
     * keyCode is ignored: releasing any key clears the held action, even if another key is still
     * down.
     */
    public final void keyReleased(int keyCode) {
        this.heldAction = 0;
    }

    /**
     * Resolves a key code in three steps. Digit keys come first: 1 and 3 return their own key
     * code, 2, 4, 6 and 8 give the four directions, 5 gives FIRE, and 7 and 9 give GAME_A and
     * GAME_B. Other codes go to the device's getGameAction. Only when that gives 0 are -5, -6 and
     * -7 mapped to FIRE, 1024 and 1025; any other code is returned unchanged. Key code 0 returns
     * 0, the no-action value.
     */
    public final int keyToAction(int keyCode) {
        if (keyCode == 0) {
            return 0;
        }
        int retval = 0;
        switch (keyCode) {
            case KEY_NUM1: 
            case KEY_NUM3: {
                retval = keyCode;
                break;
            }
            case KEY_NUM2: {
                retval = UP;
                break;
            }
            case KEY_NUM4: {
                retval = LEFT;
                break;
            }
            case KEY_NUM5: {
                retval = FIRE;
                break;
            }
            case KEY_NUM6: {
                retval = RIGHT;
                break;
            }
            case KEY_NUM7: {
                retval = GAME_A;
                break;
            }
            case KEY_NUM8: {
                retval = DOWN;
                break;
            }
            case KEY_NUM9: {
                retval = GAME_B;
            }
        }
        if (retval != 0) {
            return retval;
        }
        if ((retval = this.getGameAction(keyCode)) != 0) {
            return retval;
        }
        switch (keyCode) {
            case -5: {
                retval = FIRE;
                break;
            }
            case -6: {
                retval = 1024;
                break;
            }
            case -7: {
                retval = 1025;
                break;
            }
            default: {
                retval = keyCode;
            }
        }
        return retval;
    }

    /**
     * Both actions are cleared so the key that opened the message is not acted on again after it
     * closes. Once the form replaces this canvas, the platform calls hideNotify, which pauses the
     * loop. showNotify resumes it when commandAction switches back.
     */
    public final void showMessage(String title, String message) {
        this.keyReleased(0);
        this.pressedAction = 0;
        Item[] itemArray = new Item[]{new StringItem("", message)};
        Form form = new Form(title, itemArray);
        // commandAction recognises the form only through this reference.
        this.backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
        form.addCommand(this.backCommand);
        form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    /**
     * The loop runs on its own thread while key events arrive on another, so pressedAction can
     * change during an update, which run allows for.
     */
    public final void startLoop() {
        new Thread(this).start();
    }

    public final void hideNotify() {
        this.setPaused(true);
    }

    public final void showNotify() {
        this.setPaused(false);
    }

    /**
     * Repeated calls with the same value return early and change nothing.
     */
    public final void setPaused(boolean pause) {
        if (this.paused == pause) {
            return;
        }
        this.paused = pause;
    }

    /**
     * Input is cleared so a key meant for the old scene does not reach the first update of the new
     * one.
     */
    public final void setScene(Sprite scene) {
        this.currentScene = scene;
        this.heldAction = 0;
        this.pressedAction = 0;
    }

    /**
     * finished is set first so the loop stops at its next check; notifyDestroyed then ends the
     * MIDlet.
     */
    public final void quit() {
        this.finished = true;
        this.midlet.notifyDestroyed();
    }

    /**
     * Reads an unsigned 16-bit length, 0 to 65535, then exactly that many bytes. Any failure, such
     * as the stream ending early, prints a trace and returns null.
     */
    public final byte[] readByteArray(DataInputStream dis) {
        try {
            int len = dis.readUnsignedShort();
            byte[] b = new byte[len];
            dis.readFully(b);
            return b;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a pack of sections, each a type byte and an unsigned short size, until a type byte of
     * -1. Types 0, 1, 2 and 5 are parsed field by field without using their size, so their content
     * must match the layout read here; every other type is skipped by its size. Counts are signed
     * bytes, so a section holds at most 127 entries, and a count of 0 or less keeps the earlier
     * table. Any exception stops loading at that point, keeps the sections already read, and
     * prints a trace.
     */
    public final void loadResources(String file) {
        try {
            InputStream in = this.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(in);
            byte type = dis.readByte();
            while (type != -1) {
                int size = dis.readUnsignedShort();
                switch (type) {
                    case 0: {
                        byte[] b;
                        byte cnt = dis.readByte();
                        if (cnt <= 0) break;
                        // A new table replaces the old one, so a second image section discards the
                        // entries of the first; the same holds for tile sets and animations.
                        this.images = new Hashtable();
                        for (int i = 0; i < cnt; ++i) {
                            String key = dis.readUTF();
                            // Each image is a UTF key followed by a length-prefixed encoded image;
                            // if readByteArray returns null, b.length throws and the outer catch
                            // ends loading.
                            b = this.readByteArray(dis);
                            Image img = Image.createImage(b, 0, b.length);
                            this.images.put(key, img);
                        }
                        break;
                    }
                    case 1: {
                        byte cnt = dis.readByte();
                        if (cnt <= 0) break;
                        this.tileSets = new Hashtable();
                        for (int i = 0; i < cnt; ++i) {
                            TileSet ts = new TileSet();
                            ts.name = dis.readUTF();
                            // label is the key of this tile set's image in images, which
                            // getTileSet resolves.
                            ts.label = dis.readUTF();
                            ts.tileWidth = dis.readShort();
                            ts.tileHeight = dis.readShort();
                            this.tileSets.put(ts.name, ts);
                        }
                        break;
                    }
                    case 2: {
                        byte cnt = dis.readByte();
                        if (cnt <= 0) break;
                        this.animations = new Hashtable();
                        for (int i = 0; i < cnt; ++i) {
                            Animation anim = new Animation();
                            anim.title = dis.readUTF();
                            anim.group = dis.readUTF();
                            // A frame count of 0 skips the put, so that animation is not stored; a
                            // negative count throws NegativeArraySizeException and ends loading.
                            byte frameCount = dis.readByte();
                            if (frameCount == 0) continue;
                            anim.frames = new byte[frameCount][][];
                            for (int m = 0; m < frameCount; ++m) {
                                byte blockCount = dis.readByte();
                                // A frame with no blocks stays null in frames.
                                if (blockCount == 0) continue;
                                anim.frames[m] = new byte[blockCount][];
                                for (int n = 0; n < blockCount; ++n) {
                                    byte tileNo = dis.readByte();
                                    byte blockLen = dis.readByte();
                                    // Each block is stored as its tile number followed by blockLen
                                    // groups of 4 bytes, so a blockLen of 2 gives 9 bytes: the
                                    // tile number, then bytes 1 to 4 and 5 to 8.
                                    anim.frames[m][n] = new byte[1 + 4 * blockLen];
                                    anim.frames[m][n][0] = tileNo;
                                    for (int p = 0; p < blockLen; ++p) {
                                        anim.frames[m][n][p * 4 + 1] = dis.readByte();
                                        anim.frames[m][n][p * 4 + 1 + 1] = dis.readByte();
                                        anim.frames[m][n][p * 4 + 2 + 1] = dis.readByte();
                                        anim.frames[m][n][p * 4 + 3 + 1] = dis.readByte();
                                    }
                                }
                            }
                            this.animations.put(anim.title, anim);
                        }
                        break;
                    }
                    case 5: {
                        // The count is a signed short, so up to 32767 strings, and each such
                        // section replaces the whole table.
                        short len = dis.readShort();
                        this.stringTable = new String[len];
                        for (int i = 0; i < len; ++i) {
                            this.stringTable[i] = dis.readUTF();
                        }
                        break;
                    }
                    default: {
                        dis.skipBytes(size);
                    }
                }
                type = dis.readByte();
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rescans the pack from the start on every call and returns the first entry named name found
     * in a type 4 section. Each entry is a UTF name, an unsigned short byte size and the data;
     * entries with other names are skipped by that size. Returns null if no entry matches or
     * reading fails.
     */
    public final short[][] readShortTable(String file, String name) {
        try {
            InputStream in = this.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(in);
            byte type = dis.readByte();
            while (type != -1) {
                int size = dis.readUnsignedShort();
                if (type == 4) {
                    byte cnt = dis.readByte();
                    for (int i = 0; i < cnt; ++i) {
                        String tName = dis.readUTF();
                        int tableSize = dis.readUnsignedShort();
                        if (tName.equals(name)) {
                            // A type 4 table is rows of 7 shorts. tableSize 140 is 70 shorts, so 10
                            // rows.
                            short[][] data = new short[tableSize / 2 / 7][7];
                            for (int m = 0; m < data.length; ++m) {
                                for (int j = 0; j < 7; ++j) {
                                    data[m][j] = dis.readShort();
                                }
                            }
                            in.close();
                            return data;
                        }
                        dis.skipBytes(tableSize);
                    }
                } else {
                    dis.skipBytes(size);
                }
                type = dis.readByte();
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rescans the pack from the start on every call for the first entry named name in a type 3
     * section. An entry is a UTF name, a UTF image name kept in label, and an unsigned short byte
     * size used to skip the entry when the name differs. Returns null when nothing matches or
     * reading fails.
     */
    public final TileMap readTileMap(String file, String name) {
        byte tileW;
        int cols;
        int rows;
        try {
            InputStream in = this.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(in);
            byte type = dis.readByte();
            while (type != -1) {
                int size = dis.readUnsignedShort();
                if (type == 3) {
                    byte cnt = dis.readByte();
                    for (int i = 0; i < cnt; ++i) {
                        String tName = dis.readUTF();
                        String imageFile = dis.readUTF();
                        int mapSize = dis.readUnsignedShort();
                        if (name.equals(tName)) {
                            TileMap map = new TileMap();
                            map.label = imageFile;
                            // When the flag is 1, an extra UTF string follows; it is read only to
                            // move past it.
                            byte isSlice = dis.readByte();
                            if (isSlice == 1) {
                                dis.readUTF();
                            }
                            map.fillColor = dis.readInt();
                            // Column and row counts are signed bytes; blocks is indexed
                            // [column][row].
                            cols = dis.readByte();
                            rows = dis.readByte();
                            map.blocks = new byte[cols][rows][][];
                            tileW = dis.readByte();
                            byte tileH = dis.readByte();
                            map.blockTileCount[0] = tileW;
                            map.blockTileCount[1] = tileH;
                            // Blocks are read row by row, each led by a flag byte; a flag of 0
                            // leaves the block null and reads no tile bytes. With 3 columns and 2
                            // rows the order is (0,0), (1,0), (2,0), (0,1), (1,1), (2,1).
                            for (int n = 0; n < rows; ++n) {
                                for (int m = 0; m < cols; ++m) {
                                    byte hasTile = dis.readByte();
                                    if (hasTile == 0) continue;
                                    map.blocks[m][n] = new byte[tileW][tileH];
                                    // Inside a block the tile bytes are also read row by row but
                                    // stored as [x][y], so the first tileW bytes fill the top row.
                                    for (int b = 0; b < tileH; ++b) {
                                        for (int a = 0; a < tileW; ++a) {
                                            map.blocks[m][n][a][b] = dis.readByte();
                                        }
                                    }
                                }
                            }
                            in.close();
                            return map;
                        }
                        dis.skipBytes(mapSize);
                    }
                } else {
                    dis.skipBytes(size);
                }
                type = dis.readByte();
            }
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs the images table from loadResources; clearResources empties it but keeps it, so
     * lookups then return null.
     */
    public final Image getImage(String name) {
        if (this.images.containsKey(name)) {
            return (Image)this.images.get(name);
        }
        return null;
    }

    /**
     * The stored TileSet is shared: each call attaches the image named by its label and returns
     * that same object. Returns null if the tile set or its image is missing.
     */
    public final TileSet getTileSet(String name) {
        if (this.tileSets.containsKey(name)) {
            TileSet ts = (TileSet)this.tileSets.get(name);
            Image image;
            if ((image = this.getImage(ts.label)) == null) {
                return null;
            }
            ts.setImage(image);
            return ts;
        }
        return null;
    }

    /**
     * The stored animation is linked to the tile set named by its group, which may be null if that
     * lookup failed. A copy is returned rather than the stored object.
     */
    public final Animation getAnimation(String name) {
        if (this.animations.containsKey(name)) {
            Animation anim = (Animation)this.animations.get(name);
            TileSet tileSet = this.getTileSet(anim.group);
            anim.tileSet = tileSet;
            return anim.copy();
        }
        return null;
    }

    /**
     * Feeds one byte into a CRC-32 using the bit-by-bit reflected method used for PNG chunk CRCs.
     * Since & binds tighter than ^, only the byte's low 8 bits are mixed in, with no sign
     * extension. The caller starts from -1 and complements the final value.
     */
    public static final int crcUpdate(byte b, int crc) {
        int c = crc ^ b & 255;
        int i = 0;
        while (i < 8) {
            if ((c & 1) != 0) {
                c = c >>> 1 ^ -306674912;
            } else {
                c >>>= 1;
            }
            ++i;
        }
        return c;
    }

    // Overwrites palette entries of a PNG from the given entry on and recomputes the PLTE chunk CRC.
    public final Image recolorImage(byte[] data, int offset, byte[] colors) {
        int i;
        byte[] PLTE = new byte[]{80, 76, 84, 69};
        i = 0;
        int trunk = 0;
        // Finds the first run of the four chunk type bytes; when the loop stops on a match, i
        // points at the first palette byte.
        while (i < data.length) {
            if (data[i] == PLTE[trunk]) {
                ++trunk;
            } else {
                trunk = 0;
            }
            ++i;
            if (trunk >= 4) break;
        }
        // With no palette chunk, null is returned and data is left unchanged.
        if (trunk != 4) {
            return null;
        }
        int start = i;
        // The chunk length is the big-endian 32-bit value in the four bytes just before the type:
        // bytes 0, 0, 0, 48 give a size of 48, which is 16 palette entries.
        trunk = data[start - 8] & 255;
        trunk = trunk << 8 | data[start + 1 - 8] & 255;
        trunk = trunk << 8 | data[start + 2 - 8] & 255;
        int size = trunk << 8 | data[start + 3 - 8] & 255;
        int crc = -1;
        // The CRC covers the four type bytes and then the data, so the type bytes go in first.
        for (int n = 0; n < 4; ++n) {
            crc = GameView.crcUpdate(data[start + n - 4], crc);
        }
        int ptr = 0;
        int end = start + size;
        // Steps through 3-byte entries. Entries from number offset onward are overwritten in order
        // from colors until colors runs out, and every entry, changed or not, goes into the CRC.
        // With offset 2 and 6 color bytes, entries 2 and 3 change, at start+6 to start+11.
        // colors.length must be a multiple of 3, or ptr+1 or ptr+2 reads past its end.
        for (i = start; i < end; i += 3) {
            if (i >= start + 3 * offset && ptr < colors.length) {
                data[i] = colors[ptr];
                data[i + 1] = colors[ptr + 1];
                data[i + 2] = colors[ptr + 2];
                ptr += 3;
            }
            crc = GameView.crcUpdate(data[i], crc);
            crc = GameView.crcUpdate(data[i + 1], crc);
            crc = GameView.crcUpdate(data[i + 2], crc);
        }
        // The complemented CRC is written big-endian into the four bytes after the data, where PNG
        // keeps the chunk CRC; data is changed in place.
        crc = ~crc;
        i = end;
        data[i] = (byte)(crc >> 24);
        data[i + 1] = (byte)(crc >> 16);
        data[i + 2] = (byte)(crc >> 8);
        data[i + 3] = (byte)crc;
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Returns an image's encoded bytes without decoding them, so the caller can patch them, e.g.
     * with recolorImage.
     */
    public final byte[] readRawBytes(String file, String name) {
        try {
            InputStream in = this.getClass().getResourceAsStream(file);
            DataInputStream dis = new DataInputStream(in);
            byte type = dis.readByte();
            while (type != -1) {
                int size = dis.readUnsignedShort();
                // Walks type 0 sections the same way loadResources does but decodes nothing:
                // non-matching entries are skipped by their length prefix, and the first entry
                // whose key equals name is returned. Returns null when none matches or reading
                // fails.
                if (type == 0) {
                    byte cnt = dis.readByte();
                    for (int i = 0; i < cnt; ++i) {
                        String key = dis.readUTF();
                        int byteLen = dis.readUnsignedShort();
                        if (name.equals(key)) {
                            byte[] bytes = new byte[byteLen];
                            dis.readFully(bytes);
                            in.close();
                            return bytes;
                        }
                        dis.skipBytes(byteLen);
                    }
                } else {
                    dis.skipBytes(size);
                }
                type = dis.readByte();
            }
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Empties the tables but keeps them, so later lookups return null instead of throwing;
     * stringTable is dropped, and the MIDI players are left as they are.
     */
    public final void clearResources() {
        if (this.animations != null) {
            this.animations.clear();
        }
        if (this.images != null) {
            this.images.clear();
        }
        if (this.tileSets != null) {
            this.tileSets.clear();
        }
        this.stringTable = null;
    }

    /**
     * The previous players are closed first. Each file gets its own player, realized and
     * prefetched here so start can begin quickly, with the volume set to 90 of 100 where a
     * VolumeControl exists. A file that fails prints a trace and leaves its slot null without
     * stopping the others.
     */
    public final void loadMidis(String[] files) {
        this.releaseMidis();
        this.players = new Player[files.length];
        for (int i = 0; i < this.players.length; ++i) {
            try {
                String file = files[i];
                InputStream in = this.getClass().getResourceAsStream(file);
                this.players[i] = Manager.createPlayer(in, "audio/midi");
                this.players[i].realize();
                this.players[i].prefetch();
                VolumeControl vc = (VolumeControl)this.players[i].getControl("VolumeControl");
                if (vc == null) continue;
                vc.setLevel(90);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.playingIndex = -1;
    }

    /**
     * Stops the playing track and rewinds it to 0 so it starts from the beginning next time. A
     * negative index only stops, which is how TitleScreen turns music off, and a loop count of -1
     * repeats without end. Errors, such as an index with no player, print a trace and leave
     * playingIndex at -1.
     */
    public final void playMidi(int index, boolean loop) {
        try {
            if (this.playingIndex >= 0) {
                this.players[this.playingIndex].stop();
                this.players[this.playingIndex].setMediaTime(0L);
            }
            this.playingIndex = -1;
            if (index >= 0) {
                this.players[index].setLoopCount(loop ? -1 : 1);
                this.players[index].start();
                this.playingIndex = index;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes every player and drops the array; does nothing when no players are loaded.
     */
    public final void releaseMidis() {
        if (this.players == null) {
            return;
        }
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] != null) this.players[i].close();
            this.players[i] = null;
        }
        this.players = null;
        this.playingIndex = -1;
    }
}
