/*
 * A MIDlet that creates one GameView on its first start, handing it the display and itself, and
 * drops that view when destroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class game extends MIDlet implements CommandListener
{
	private GameView screen;

	private Display display;
	public game() 
	{
		super();
		this.display = Display.getDisplay(this);
	}
	public void initApp() throws MIDletStateChangeException {}
	public void startApp() throws MIDletStateChangeException 
	{
		// startApp runs again after every resume from pause, so this check keeps the existing view
		// rather than building a new one.
		if (screen == null)
			screen = new GameView(display, this);
	}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional)
	{
		// Clears the shown screen before the view reference is released.
		display.setCurrent(null);
		screen = null;
		this.notifyDestroyed();
	}
	public void quit()
	{
		this.destroyApp(true);
		this.notifyDestroyed();
	}
	public void commandAction(Command c, Displayable d) {}
}
