/*
 * Plays tile-based frame sequences drawn from a shared TileSet. play selects a sequence and resets
 * the counters, advance is called once per tick to step frames by their duration byte, and draw
 * renders the current frame's tiles at an offset.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

    public int frameIndex = 0;
    public int sequenceIndex = 0;
    public int frameTicks = 0;
    public boolean finished = false;
    public boolean looping = true;

    public String title = "";
    public String group = "";

    // [sequence][frame][0] = frame duration, then groups of 4 per tile: tile index, x, y, unused
    public byte[][][] frames = null;

    public TileSet tileSet = null;

	/**
	 * The copy shares the frames array and tileSet by reference but starts with fresh playback
	 * counters.
	 */
	public final Animation copy() {
		Animation animation = new Animation();
		animation.tileSet = tileSet;
		animation.group = group;
		animation.title = title;
		animation.frames = frames;
		return animation;
	}

    public final void play(int sequenceIndex, boolean loop) {
        this.sequenceIndex = sequenceIndex;
        frameTicks = 0;
        frameIndex = 0;
        looping = loop;
        finished = false;
    }

    public final void advance() {

        ++frameTicks;

        // The check is strict, so a frame lasts its duration plus one tick: a duration of 2 holds
        // for ticks 1 and 2 and advances on tick 3.
        if ( frameTicks > frames[sequenceIndex][frameIndex][0] ) {
            ++frameIndex;
            frameTicks = 0;
        }

        // A non-looping sequence stops on its last frame and raises finished, so draw never
        // indexes past the end.
        if ( frameIndex >= frames[sequenceIndex].length ) {
            if ( looping ) {
                frameIndex = 0;
            } else {
                frameIndex = frames[sequenceIndex].length - 1;
                finished = true;
            }
        }

    }

    public final void draw(Graphics graphics, int x, int y) {

        // Starting at 1 skips the duration byte, and the step of 4 skips the unused fourth value;
        // offsets are bytes, so they fall within -128..127.
        for ( int i = 1; i < frames[sequenceIndex][frameIndex].length; i += 4 ) {
            tileSet.drawTile(graphics, frames[sequenceIndex][frameIndex][i], x + frames[sequenceIndex][frameIndex][i + 1], y + frames[sequenceIndex][frameIndex][i + 2]);
        }

    }

}
