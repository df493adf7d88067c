/*
 * Base sprite with empty render and update hooks for subclasses, plus a frame number and two tick
 * counters.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int frame;
	public int subTick;
	public int tick;
	
	public GameView owner;
	
	public Sprite(GameView _owner)
	{
		frame = 0;
		tick = 0;
		subTick = 0;
		
		owner = _owner;
	}
	
    public void render(Graphics g)
    {
    }
    
    public void update()
    {
    }
    
    /**
     * nextFrame and setFrame both zero tick and subTick, so timing restarts with each frame
     * change.
     */
    public final void nextFrame()
    {
    	frame++;
    	tick = 0;
    	subTick = 0;
    }
    
    public final void setFrame(int i)
    {
    	frame = i;
    	tick = 0;
    	subTick = 0;
    }
}
