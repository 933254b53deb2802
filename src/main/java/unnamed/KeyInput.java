/*
 * Keeps the held state of each game key in static flags, updated by setKeyState with a key code
 * and whether it went down or up. Number-pad codes and the Config select, hash and alt codes are
 * matched first. Any other code is mapped through the canvas's game action, so setCanvas must run
 * before such a key arrives. clearLastKey lets a caller consume a press.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {
	public static GameCanvas gameCanvas = null;
	public static boolean fireHeld = false;		//true when FIRE is down.
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static boolean key1Held = false;
	public static boolean key3Held = false;
	public static boolean key7Held = false;
	public static boolean key9Held = false; 
	public static boolean starHeld = false;
	public static boolean selectHeld = false;
	public static boolean hashHeld = false;		//true when the # key is down. 
	public static boolean altHeld = false;
	/**
	 * Set on every press, never on release; only clearLastKey resets it.
	 */
	public static boolean keyChanged = false;	//indicates a key was pressed
	public static int lastKeyCode = 0;

	/**
	 * Each branch returns at its first match. So a Config code equal to a number key checked
	 * later, such as KEY_NUM2, acts as select, hash or alt instead.
	 */
	public static void setKeyState(int keyCode, boolean down) {
		if(down) {
			lastKeyCode = keyCode;
			keyChanged = true;
		}
		if (keyCode == Canvas.KEY_NUM5) {
			//middle button
			selectHeld = down;
			fireHeld = down;
			return;
		} else if(keyCode == Config.selectKeyA
				|| keyCode == Config.selectKeyB
				|| keyCode == Config.selectKeyC) {
			selectHeld = down;
			return;
		} else if(keyCode == Config.hashKeyA
				|| keyCode == Config.hashKeyB) {
			hashHeld = down;
			return;
		} else if(keyCode == Config.altKey) {
			hashHeld = down;
			altHeld = down;
			return;
		}
		if (keyCode == Canvas.KEY_NUM2) { //UP
			upHeld = down; 
			return;
		} 
    	if (keyCode == Canvas.KEY_NUM4) { //LEFT
			leftHeld = down;
			return;
    	} else if (keyCode == Canvas.KEY_NUM6) { //RIGHT
			rightHeld = down;
			return;
    	} 
    	if (keyCode == Canvas.KEY_NUM8) { //DOWN
			downHeld = down;
			return;
    	} else if(keyCode == Canvas.KEY_NUM1) {
    		key1Held = down;
			return;
    	} else if(keyCode == Canvas.KEY_NUM3) {
    		key3Held = down;
			return;
    	} else if(keyCode == Canvas.KEY_NUM7) {
    		key7Held = down;
			return;
    	} else if(keyCode == Canvas.KEY_NUM9) {
    		key9Held = down;
			return;
    	} else if(keyCode == Canvas.KEY_STAR) {
			starHeld = down;
			selectHeld = down;	//mimic SELECT key behavior
			return;
		} else if(keyCode == Canvas.KEY_POUND) {
			hashHeld = down;
			return;
		}
    	
		// Reached only by codes unmatched above; codes with no mapped game action hit default and
		// change nothing.
		switch (((Canvas)gameCanvas).getGameAction(keyCode)) {
			case Canvas.UP:
				upHeld = down;
				break;
			case Canvas.DOWN:
				downHeld = down;
				break;
			case Canvas.FIRE:
				selectHeld = down;	//mimic SELECT key behavior
				fireHeld = down;
				break;
			case Canvas.LEFT:
				leftHeld = down;
				break;
			case Canvas.RIGHT:
				rightHeld = down;
				break;
			default:
				break;
		}
	}

	private final static short[][] keyTable = {
		{ 57, 49, 49},
		{ 49, 57, 57},
		{ 48, 48, 49}
	};

	public static void setCanvas(GameCanvas canvas) {
		gameCanvas = canvas;
	} 
	
	public static void clearLastKey() {
		keyChanged = false;
		// Releasing through setKeyState clears the same flags the press set. For example, after
		// KEY_STAR both starHeld and selectHeld go false.
		setKeyState(lastKeyCode, false);	//release the last key hit.
	}

}
