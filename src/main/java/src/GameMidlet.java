/*
 * MIDlet entry point that builds the game canvas and shows it when constructed; start and pause do
 * nothing, and destroy only reports destruction.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{
	private GameCanvas engine;
  public GameMidlet() 
  {
		engine = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(engine);
  }  

  protected void startApp() 
  {
  }

  protected void pauseApp() 
  {
  }

  @Override
  public final void destroyApp(boolean unconditional) 
  {
  	notifyDestroyed();  	
  }
}
