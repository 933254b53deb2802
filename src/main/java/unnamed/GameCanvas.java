package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends FullCanvas 
{
	private static Game game;
	public GameCanvas(Game inp) { 
		Config.screenWidth = (short)getWidth();
		Config.screenHeight = (short)getHeight();

		GameCanvas.game = inp;
	}

	// reset after every paint
	public static boolean painted = false;
	public final void paint(Graphics g) { 
		try {
	    	if (Midlet.paused || !Game.initialized) return;
			Game.paintState(g);
    	} finally { GameCanvas.painted = false; }
	}

	public final void keyPressed(int keyCode) { KeyInput.setKeyState(keyCode, true); }
	public final void keyReleased( int keyCode) { KeyInput.setKeyState(keyCode, false); }

	public final void hideNotify() { Midlet.pauseGame(); }

	public final void showNotify() { Midlet.resumeGame(); }

	// draws the w*h region at (sx, sy) of img at (dx, dy), mirrored or rotated
	// through Nokia DirectGraphics when trans is set
	public static void drawTransformed(Graphics g, Image img, 
		int sx, int sy, int w, int h, int trans, int dx, int dy) 
	{
		if (trans == 2) {
			// horizontal flip
			sx = img.getWidth() - sx-w; trans = 8192;
		} else if (trans == 1) {
			// vertical flip
			sy = img.getHeight() - sy-h; trans = 16384;
		} else if (trans == 7) {
			// horizontal flip with 90 degree rotation
			int fromX = sx;
			sx = img.getHeight() - sy-h; sy = img.getWidth() - fromX-w;
			trans = 8282;
		}

		g.setClip(dx, dy, w, h);
		g.clipRect(dx, dy, w, h);
		
        if (trans != 0) {
            DirectUtils.getDirectGraphics(g).drawImage(img, dx-sx, dy-sy, 0, trans);
        } else {
        	g.drawImage(img, dx-sx, dy-sy, 0);
        }
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	}
}
