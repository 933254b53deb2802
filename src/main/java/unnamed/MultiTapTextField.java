package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

/**
 * A text box that is edited with the phone's numeric keys, multi-tap style.
 */
public final class MultiTapTextField {

	public String text = null;

	private char keyMap[][] = {

	{ ' ', '0' }, 
	{ '.', ',', '-', '?', '@', '1' }, 
	{ 'a', 'b', 'c', '2' },
	{ 'd', 'e', 'f', '3' }, 
	{ 'g', 'h', 'i', '4' }, 
	{ 'j', 'k', 'l', '5' },
	{ 'm', 'n', 'o', '6' }, 
	{ 'p', 'q', 'r', 's', '7' }, 
	{ 't', 'u', 'v', '8' },
	{ 'w', 'x', 'y', 'z', '9' }

	};

	/**
	 * If true, each key enters only its digit.
	 */
	private boolean numericOnly = false;

	public int width = 64;

	public int maxLength = 10; // -1, to set text length auto-adjustable

	private long lastKeyTime;

	/** Time of the last caret toggle **/
	private long lastBlinkTime;

	private int lastKey;

	private int cycleIndex;

	/**
	 * A boolean flag to help track when mobile phone changed from one key to
	 * the next; if <b>true</b>, it's the first time the key is pressed,
	 * otherwise, the same key was pressed again.
	 */
	private boolean charChanged;

	/**
	 * Whether the last entered character is final, i.e. no key is cycling
	 * through its characters.
	 */
	private boolean committed;

	/**
	 * Calculated from the charWidths of last added char
	 */
	private int lastCharWidth = 0;

	private Cell layout = null;

	private int textWidth = 0;
	
	private short[] charWidths = new short[1];

	private boolean caretVisible = true;

	/**
	 * Construct a new MultiTapTextField with the given text, box width and maximum
	 * length (-1 for no limit).
	 */
	public MultiTapTextField(final String text, final int width, final int maxLength, final boolean numericOnly) {
		this.text = text;
		this.width = width;
		this.maxLength = maxLength;
		this.numericOnly = numericOnly;

		lastKey = -1;
		resetCycle();
		charChanged = false;
		lastKeyTime = 0;
		lastBlinkTime = 0;
		committed = true;
		rebuildLayout();
	}

	public final void setText(final String text) {
		this.text = text;
		rebuildLayout();
	}

	public final void update() {
		// the pending character is committed 1.5 seconds after the last key press
		committed = (Midlet.frameStart - lastKeyTime) > 1500;

		if ((Midlet.frameStart - lastBlinkTime) > 500) { // 500 ms
			caretVisible = !caretVisible;
			lastBlinkTime = Midlet.frameStart;
		}

		if (KeyInput.keyChanged) {
			// if the last pressed key is numeric keys, 0-9
			if (KeyInput.lastKeyCode >= '0'
					&& KeyInput.lastKeyCode <= '9') {
				KeyInput.clearLastKey();

				// if already full, ignore the new char
				if (committed && (layout.width >= width || (maxLength != -1 && text.length() >= maxLength))) {
					return;
				}

				// get new char and update text width and length
				final char c = nextChar(KeyInput.lastKeyCode - '0');
				
				if (takeCharChange() || numericOnly) {
					// if text width is not full yet and text length is specified && within it; or it's auto-adjustable
					if (width != -1 && layout.width + Cell.spacing < width) {
						if ((maxLength != -1 && text.length() < maxLength)
								|| maxLength == -1) {
							text = text + c;
						}
					}
				} else {
					// remove last char and add current char
					final int i = text.length() - 1;
					if (i < 0) {
						text = "" + c;
					} else {
						text = text.substring(0, i) + c;
					}
				}

				committed = false;
				rebuildLayout();
				if (!numericOnly) {
					charWidths[0] = layout.frameIds[layout.frameIds.length - 1];
					lastCharWidth = Cell.measure(charWidths);
				} else {
					lastKeyTime = 0; // reset key time, which makes cursor shows every time
				}
			} else if ((KeyInput.altHeld || KeyInput.leftHeld) && text.length() > 0) {
				KeyInput.altHeld = false;
				KeyInput.clearLastKey();
				text = text.substring(0, text.length() - 1);
				resetCycle();
				committed = true;
				rebuildLayout();
			}
		}
	}

	public final void paint(final Graphics g, final int xPos, final int yPos, final boolean hasFocus) {
		g.setColor(0xffffff);
		g.drawRect(xPos - 2, yPos - 2, width + 3, Cell.lineHeight + 3);
		if (hasFocus) {
			g.setColor(0xff0000);
			g.drawRect(xPos - 3, yPos - 3, width + 5, Cell.lineHeight + 5);

			// while uncommitted, the last added character is highlighted
			g.setColor(0xc8c8c8);
			if (!committed) {
				// char or chars cycle but haven't been inserted into text
				g.fillRect(xPos + textWidth - lastCharWidth, yPos, lastCharWidth, Cell.lineHeight);
			} else {
				// only cursor is blinking

				if (caretVisible) {
					g.drawLine(xPos + textWidth, yPos, xPos + textWidth, yPos + Cell.lineHeight - 1);
				}
			}
		}

		layout.paint(g, xPos, yPos);
	}

	private char nextChar(final int key) {
		// cycleIndex is the index to the character in keyMap;
		// lastKey is the last key pressed
		// Determine if they have pressed a new key or existed key

		if (lastKey != key) {
			// set up values for committing the old char cycling and output the
			// new one
			resetCycle();
			lastKey = key; // record the change
			charChanged = true;
		} else if (committed) {
			// set up values for committing the old char cycling and output the
			// new one
			resetCycle();
			lastKey = key; // record the change
			charChanged = true;
		} else {
			cycleIndex++;
			// if run out of char keys, back to first char key
			if (cycleIndex >= keyMap[key].length) {
				cycleIndex = 0;
			}
		}
		// we've handled this keypress, so update the lastKeyTime
		lastKeyTime = Midlet.frameStart;

		if (numericOnly) {
			return keyMap[key][keyMap[key].length - 1];
		} else {
			return keyMap[key][cycleIndex];
		}
	}

	private void resetCycle() {
		cycleIndex = 0;
		lastKeyTime = 0;
	}

	/**
	 * Checks the charChanged flag and returns if a new character needs to be
	 * added or not.
	 */
	private boolean takeCharChange() {
		/* Only change the char if a character exists */
		if (lastKey >= 0) {
			final boolean hasChanged = charChanged;
			charChanged = false;
			return hasChanged;
		} else {
			return false;
		}
	}

	private void rebuildLayout() {
		layout = new Cell(text);
		textWidth = layout.width;
	}
}
