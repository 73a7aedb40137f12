package src;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet 
{
	private GameCanvas engine;
  public GameMidlet() 
  {
		// The canvas must exist before it is passed on in the next statement.
		engine = new GameCanvas(this);
		com.a.a.d.e.a(this).a(engine);
  }  

  @Override
  public final void dq() 
  {
  	dr();  	
  }
}
