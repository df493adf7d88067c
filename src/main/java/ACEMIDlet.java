/*
 * Entry point that builds the game canvas with a title scene and starts its loop as soon as the
 * MIDlet is constructed. On each start it runs the launch check until one passes, then makes the
 * canvas the current display.
 */
import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ACEMIDlet extends MIDlet {

	public GameView gameCanvas;
	/**
	 * Static, so it outlives individual startApp calls; it is set only after a passing check, so a
	 * failed check is retried on the next start.
	 */
	private static boolean trialStarted = false;
	
    public ACEMIDlet() {
        gameCanvas = new GameView(this,15);
        gameCanvas.setScene(new TitleScreen(gameCanvas));
        
		gameCanvas.startLoop();
    }
    protected void startApp() throws MIDletStateChangeException {
      if(!trialStarted)
      {
    	  // A false result destroys the MIDlet and returns before the flag is set or the canvas is
    	  // shown.
    	  if(!TrialOnLaunches.checkOnLaunchesBilling(this)) {
			// BILLING FAILED - application will terminate immediately.
			notifyDestroyed();
			return;
    	  }
      }
      trialStarted = true;
		showCanvas();
    }

    public final void pauseApp() {
    }
	public final void showCanvas() {
		Display.getDisplay(this).setCurrent(gameCanvas);
	}
    public final void destroyApp(boolean arg) {
    }
}
