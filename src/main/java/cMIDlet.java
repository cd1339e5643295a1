/*
 * MIDlet entry point: the constructor creates the shared GameCanvas, makes it current, and runs it
 * on its own thread; static fields expose the MIDlet, canvas and display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static cMIDlet instance;
	public static GameCanvas screen = null;
	public static Display display = null;

	public cMIDlet()
	{
		instance = this;
		screen = new GameCanvas();
		display = Display.getDisplay(this);
		display.setCurrent(screen);
		(new Thread(screen)).start();
	}

	/**
	 * Setup happens in the constructor, so a resume after pause leaves the running canvas alone.
	 */
	public final void startApp()
	{
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
		screen.releaseDisplay();
		notifyDestroyed();
	}
}
