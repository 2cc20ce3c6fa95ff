import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the canvas, display and instance live in statics so a later startApp after
 * pauseApp reuses the running canvas instead of creating a second thread.
 */
public class GloftTEPH extends MIDlet
{	
    static GloftTEPH instance;
	static GameCanvas canvas = null;
    static Display display = null;

    public GloftTEPH()
    {
    	instance = this;
    	LauncherMidlet.midlet = this;
    }

    public void startApp()
    {
    	if (display == null)
			display = Display.getDisplay (this);
		// Only the first start creates the canvas and its thread; a resume calls showNotify and
		// re-shows the existing canvas.
		if (canvas == null) {
			canvas = new GameCanvas ();

			display.setCurrent (canvas);
			new Thread (canvas).start ();
		}
		else {
			canvas.showNotify ();
			display.setCurrent (canvas);
		}
    }

    public void pauseApp()
    {
    	canvas.hideNotify ();
    }

    public void destroyApp(boolean unconditional)
    {
    	GameCanvas.release ();
		Display.getDisplay (this).setCurrent (null);
		// Clearing the statics lets a later startApp in the same VM build a fresh canvas on its own display.
		canvas = null;
		display = null;
		notifyDestroyed ();
    }
}
