package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: owns every part of the game, runs the game thread and draws the current
 * state into the 360x360 game area, which stands at x = 140 of the 640x360 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// Milliseconds a frame lasts.
	private static final int FRAME_TIME = 80;
	// Frames each logo stays on the screen.
	private static final int LOGO_FRAMES = 25;

	GameMidlet midlet;
	LogoLoader logo;
	Graphics graphics;

	// 0: logo
	byte gameState;
	int frameCount;
	// Frames spent in the current state.
	private int stateTimer;
	private boolean running;

	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		logo = new LogoLoader(this);
		gameState = 0;
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			InputState.commitFrame();
			update();
			repaint();
			serviceRepaints();
			frameCount++;
			stateTimer++;
			long wait = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	// Input and logic of the current state.
	private void update() {
		switch (gameState) {
		case 0:
			// Each logo shows for a while; the second one stays until the next state comes.
			if (stateTimer >= LOGO_FRAMES && logo.frame < logo.logos.length - 1) {
				logo.frame++;
				stateTimer = 0;
			}
			break;
		}
	}

	protected void paint(Graphics g) {
		graphics = g;
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.translate(140, 0);
		g.setClip(0, 0, 360, 360);
		switch (gameState) {
		case 0:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 360, 360);
			if (logo.logos[logo.frame] != null) {
				g.drawImage(logo.logos[logo.frame], 180, 180, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		}
		g.translate(-140, 0);
	}

	protected void keyPressed(int keyCode) {
		InputState.press(keyCode);
	}

	protected void keyReleased(int keyCode) {
		InputState.release(keyCode);
	}
}
