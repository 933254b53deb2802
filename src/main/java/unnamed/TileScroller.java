package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class TileScroller {
	public static boolean preloaded = false; //if true, we are using preloaded map
    private Image tileSheet = null; // tile sheet, or the whole map image when preloaded
    private Image buffer = null;
	private Graphics bufferGraphics = null;
	
    //map data
    private int tileSize; //tile size in pixels
	private short[][] tiles = null;	
	private int tileRows;
	private int tileCols;

	//screen geometry
	private int screenWidth;
	private int screenHeight;
    private int viewWidth;
    private int viewHeight;

	//draw position of the main body of the buffer on screen
	private int drawX;
	private int drawY;

	//draw position of the buffer for the wrapped edge strips
	private int edgeX;
	private int edgeY;

    //buffer drawing positions
    private int xMinPos;
    private int yMinPos;
    private int bufferWidth;
    private int bufferHeight;

	//number of whole tiles in the view
	private int visibleCols; // tiles down
	private int visibleRows; // tiles across
	private int tilesPerRow; // tiles per row of the tile sheet

	// current map tile offsets.
	private int topTile; // current vertical map tile
	private int leftTile; // current horizontal map tile
	// map tile offsets at the last full redraw of the edges
	private int anchorTopTile;
	private int anchorLeftTile;

    private boolean atLeftEdge; // left edge
    private boolean atRightEdge; // right edge
    private boolean atTopEdge;  // top edge
	private boolean atBottomEdge; // bottom edge

	//screen position and size of the wrapped column and row strips
	private int wrapX;
	private int wrapWidth;
	private int wrapY;
	private int wrapHeight;

	private int offsetXStep; // step width along horizontal edges
	private int offsetYStep; // step width along vertical edges

	//pixels scrolled within the current tile
	private int partialX;
	private int partialY;

	//set when the whole edge columns/rows must be drawn again
	private boolean refreshCols;
	private boolean refreshRows;

	//tile counts of the buffer segments
	private int leftSpan; // left edge columns, stored at the right end of the buffer
	private int rightSpan; // right edge columns, stored at the left end of the buffer
	private int midSpanX; // columns between them
	private int topSpan; // top edge rows, stored at the bottom of the buffer
	private int bottomSpan; // bottom edge rows, stored at the top of the buffer
	private int midSpanY; // rows between them

	//padding added to make the view a whole number of tiles
	private int remY;
	private int remX;

	//the current logical position of the camera.
	public int cameraX;
	public int cameraY;
	private int mapWidthPx;
	private int mapHeightPx;
	//whether something changed and the screen should be re-rendered.
	public boolean dirty = false;

	//pixel offset of the view when stopped at the right or bottom edge
	public int pixelOffsetX;
	public int pixelOffsetY;

	private final static int SCROLLLEFT = 0x04;
	private final static int SCROLLRIGHT= 0x08;
	private final static int SCROLLUP   = 0x10;
	private final static int SCROLLDOWN = 0x20;
	
	/**
	* Constructor for tile scrolling from preloaded map
	*/
	public TileScroller(Image tileSheet, int mapWidthPx, int mapHeightPx, int screenWidth, int screenHeight, int viewWidth, int viewHeight) {
		this.tileSheet = tileSheet;
		this.mapWidthPx = mapWidthPx;
		this.mapHeightPx = mapHeightPx;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		preloaded = true;
	}
	
	
	
	/**
	* loading constructor.  Use this when loading map at runtime from a file
	*@param tileSize  the # of pixels along one side of a square tile
	*/
	public TileScroller(int tileSize, int screenWidth, int screenHeight, int viewWidth, int viewHeight) {
		this.tileSize = tileSize;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		// compute the # of whole tiles that fit into the pane
		visibleRows = this.viewWidth / tileSize;
		visibleCols  = this.viewHeight  / tileSize;
		// check if there is a partial tile (vertical)
		remY = this.viewHeight - (visibleCols * tileSize);
		// if yes, add a tile and pad the height
		if (remY > 0) {
			visibleCols ++;
			remY = (visibleCols * tileSize) - this.viewHeight;
			this.viewHeight = this.viewHeight + remY;
		}
		// check if there is a partial tile (horizontal)
		remX = this.viewWidth - (visibleRows * tileSize);
		// if yes, add a tile and pad the width
		if (remX > 0) {
			visibleRows ++;
			remX = (visibleRows * tileSize) - this.viewWidth;
            this.viewWidth = this.viewWidth + remX;
		}
		// cache a few constants
        xMinPos = this.screenWidth - tileSize;
        yMinPos = this.screenHeight - tileSize;
        int bufferTile = tileSize << 1;
        bufferWidth = this.viewWidth + bufferTile;
        bufferHeight  = this.viewHeight  + bufferTile;
	}


	
	/**
	* read the map, one byte per tile, and draw it into the buffer.
	*/
	public final void loadMap(String uri, Image tileSheet, int tCols, int tRows) {
		InputStream in = null;
		try {
			if(buffer == null) {
				buffer = Image.createImage(bufferWidth, this.bufferHeight);
				bufferGraphics = buffer.getGraphics();
				bufferGraphics.setClip(0,0,bufferWidth, this.bufferHeight);
				ImageCache.trackImage(buffer);
			}
			this.tileSheet = tileSheet;
			tilesPerRow = tileSheet.getWidth() / tileSize;			
			tileRows = tRows;
			tileCols = tCols;
			tiles = new short[tRows][tCols];
			//set up tracking variables at center tile
			anchorTopTile = topTile = tileRows - visibleCols >> 1;
			anchorLeftTile = leftTile = tileCols - visibleRows  >> 1;			
			cameraX = leftTile * tileSize;
			cameraY = topTile * tileSize;
			mapWidthPx = tileCols * tileSize;
			mapHeightPx = tileRows * tileSize;
			//the tile map file is saved as one byte per tile.
			in = Midlet.openResource(uri);
			for (int row = 0; row < tRows; row++) {
				for (int col = 0; col < tCols; col++) {
					tiles[row][col] = (short) (in.read() & 0xff);
				}
			}
			redraw();
		} catch (Exception ex) {
			//a map that fails to load is left as it is
		} finally {
			try {
				if (in != null) {
					in.close();
					System.gc();
				}
			} catch (Exception e) {} //don't care if we can't close.
		}
	}
	
	
	
	/**
	 * main redraw method called to update the buffer image when it 
	 * scrolls to a new position, or when first loading a map.
	 */
	public final void redraw() {
		if(preloaded) {
			return;
		}
		//init scroll state variables
		refreshRows = false;
		refreshCols = false;
		partialY = 0;
		partialX = 0;
		offsetYStep = 1;
		offsetXStep = 1;
		wrapHeight = 0;
		wrapY = 0;
		wrapWidth = 0;
		wrapX = 0;
		atBottomEdge = false;
		atTopEdge = false;
		atRightEdge = false;
		atLeftEdge = false;
		pixelOffsetY = 0;
		pixelOffsetX = 0;
		anchorLeftTile = leftTile;
		anchorTopTile = topTile;
		drawX = xMinPos;
		drawY = yMinPos;
		edgeY = 0;
		edgeX = 0;
		rightSpan = 1;
		midSpanX = visibleRows;
		bottomSpan = 1;
		midSpanY = visibleCols;
		// check for edge tile rows/cols
		if (topTile == 0) {
			atTopEdge = true;
			topSpan = 0;
		} else {
			topSpan = 1;
		}
		if (leftTile == 0) {
			atLeftEdge = true;
			leftSpan = 0;
		} else {
			leftSpan = 1;
		}
		//draw main body of rows, from the bottom row upward
		int yy = topTile + visibleCols - 1;
		for (int yCount = viewHeight; yCount > 0; yCount -= tileSize) {
			drawColumn(leftTile, yy --, tileSize, yCount, visibleRows);
		}
		int dx = bufferWidth - tileSize;
		int dy = bufferHeight - tileSize;
		int rightCol = leftTile + visibleRows;
		int leftCol  = leftTile - 1;			
		int bottomRow = topTile + visibleCols;
		int topRow = topTile - 1;
		if (!atTopEdge) {
			// draw top row
			drawColumn(leftTile, topRow, tileSize, dy, visibleRows);
			// draw upper-right cap
			short mapIndex = tiles[topRow][rightCol];
			bufferGraphics.setClip(0, dy, tileSize, tileSize);
			bufferGraphics.clipRect(0, dy, tileSize, tileSize);
			bufferGraphics.drawImage(tileSheet,
						-(mapIndex % tilesPerRow * tileSize),
						dy - mapIndex / tilesPerRow * tileSize,
						0);
			if (!atLeftEdge) {
				// draw upper-left cap if not left edge
				short cornerIndex = tiles[topRow][leftCol];
				bufferGraphics.setClip(dx, dy, tileSize, tileSize);
				bufferGraphics.clipRect(dx, dy, tileSize, tileSize);
				bufferGraphics.drawImage(tileSheet,
							dx - cornerIndex % tilesPerRow * tileSize,
							dy - cornerIndex / tilesPerRow * tileSize,
							0);
			}
		}
		if (!atLeftEdge) {
			// draw left column if not left edge
			drawRow(topTile, leftCol, dx, tileSize, visibleCols);
			// draw left footer cap
			short mapIndex = tiles[bottomRow][leftCol];
			bufferGraphics.setClip(dx, 0, tileSize, tileSize);
			bufferGraphics.clipRect(dx, 0, tileSize, tileSize);
			bufferGraphics.drawImage(tileSheet,
							dx - mapIndex % tilesPerRow * tileSize,
							-(mapIndex / tilesPerRow * tileSize),
							0);
		}
		// draw the bottom row
		drawColumn(leftTile, bottomRow, tileSize, 0, visibleRows);
		// draw right column
		drawRow(topTile, rightCol, 0, tileSize, visibleCols);
		// draw right footer cap
		short mapIndex = tiles[bottomRow][rightCol];
		bufferGraphics.setClip(0, 0, tileSize, tileSize);
		bufferGraphics.clipRect(0, 0, tileSize, tileSize);
		bufferGraphics.drawImage(tileSheet,
						-(mapIndex % tilesPerRow * tileSize),
						-(mapIndex / tilesPerRow * tileSize),
						0);
		
		int oldCameraX = cameraX;
		int oldCameraY = cameraY;
		this.cameraX = leftTile * tileSize;
		this.cameraY = topTile * tileSize;
		scroll(oldCameraX - leftTile * tileSize, oldCameraY - topTile * tileSize);
		dirty = false;
	}

	
	
	/**
	 * scroll the map to a new position.
	 */
	private void clampAndSetCamera(int x, int y) {
		if(preloaded) {
			if (x < 0) {
				x = 0;
				//out of bounds on the right
			} else if (x > mapWidthPx - viewWidth) {
				x = mapWidthPx - viewWidth;
			}
			if (y < 0) {
				y = 0; 
			//out of bounds on the bottom.
			} else if (y > mapHeightPx - viewHeight) {
				y = mapHeightPx - viewHeight;
			}
			//update camera position.
			cameraX = x;
			cameraY = y;
			//request redraw
			dirty = true;
			return;			
		}
		if (x < 0) {
			x = 0; 
		} else {
			//logic to prevent scrolling outside the bounds of the map on the right.
			int maxX = (tileCols - visibleRows) * tileSize;
			if (x > maxX) {
				x = maxX - 1;
			}			
		}
		if (y < 0) {
			y = 0; 
		} else {
			//logic to prevent scrolling outside the bounds of the map on the bottom.
			int maxY = (tileRows - visibleCols) * tileSize;
			if (y > maxY) {
				y = maxY - 1;
			}
		}
		//update the tile indexes
		anchorLeftTile = leftTile = x / tileSize;
		anchorTopTile = topTile = y / tileSize;
		//update camera position
		this.cameraX = x + pixelOffsetX;
		this.cameraY = y + pixelOffsetY;
		//draw the map to the buffer image.
		redraw();
	}
    
	
	
    /**
     * Fill our internal buffer with an image, tiled over the entire buffer.
     */
    public final void fillBackground(Image bg) {
    	if (preloaded) return;
    	
        // draw background image over the entire buffer
        int bgW = bg.getWidth();
        int bgH  = bg.getHeight();
        int bw = bufferWidth;
        int bh = bufferHeight;
        int x = 0;
        int y = 0;
		bufferGraphics.setClip(0,0,bufferWidth, this.bufferHeight);
        while (y < bh) {
            while (x < bw) {
                bufferGraphics.drawImage(bg, x, y, 0);
                x += bgW;
            }
            x = 0;
            y += bgH;
        }
        dirty = true;
    }
	
    
	
	 private void drawColumn(int col, int row, int x, int y, int num) {
        int width = tileSize;
        int height = tileSize;
        for (int i = num - 1; i >= 0; i --) {
			int mapOffset = tiles[row][col ++];
			bufferGraphics.setClip(x, y, width, height);
			bufferGraphics.clipRect(x, y, width, height);
			bufferGraphics.drawImage(tileSheet,
							x - (mapOffset % tilesPerRow) * tileSize,
							y - (mapOffset / tilesPerRow) * tileSize,
							0);
			x += width;
        }
    }

    private void drawRow(int row, int col, int x, int  y, int  num) {
        int width = tileSize;
        int height = tileSize;
        for (int i = num - 1; i >= 0; i--) {
			int mapOffset = tiles[row ++][col];
			bufferGraphics.setClip(x, y, width, height);
			bufferGraphics.clipRect(x, y, width, height);
			bufferGraphics.drawImage(tileSheet,
							x - (mapOffset % tilesPerRow) * tileSize,
							y - (mapOffset / tilesPerRow) * tileSize,
							0);
			y += height;
        }
    }
	
	// shift the map by a given # of pixels, at most Aquarium.tileSize forward
	
	public final void scroll(int dx, int dy) {
		if (dx > Aquarium.tileSize) {
			dx = Aquarium.tileSize;
		}
		if (dy > Aquarium.tileSize) {
			dy = Aquarium.tileSize;
		}
		scrollBy(dx, dy);
	}
	
	
	/**
	* main scroll method performs incremental or cumulative
	* scroll.  A diagonal move is legal, so horizontal and vertical
	* scrolling are both handled here.
	*/
	public final void scrollBy(int dx, int dy) {
		if(preloaded) {
			clampAndSetCamera(cameraX + dx, cameraY + dy);
			return;
		}
		if (dx != 0) { //	scroll horizontal map offset		
			int scrollByX = 0;
			int scrollMode = 0;
			int offset = 0;
			if (dx > 0) { // scroll right
				if (atRightEdge) {
					// shift into the padding at the right edge
					if (remX > 0 && -pixelOffsetX < remX) {
						pixelOffsetX -= dx;
						if (-pixelOffsetX > remX) {
							pixelOffsetX = -remX;
						}
					}
				} else {
					// apply horizontal scroll factors
					scrollMode  = SCROLLRIGHT;
					scrollByX = dx / tileSize;
					offset = dx - (scrollByX * tileSize);
					cameraX = cameraX + dx;
					if (cameraX + viewWidth > mapWidthPx) {
						cameraX = mapWidthPx - viewWidth;
					}
				}
			} else if (dx  < 0 && !atLeftEdge) { // scroll left
				if (pixelOffsetX != 0) { // take back the edge padding first
					if (dx  < pixelOffsetX) {
						dx += -pixelOffsetX;
						pixelOffsetX = 0;
					} else {
						pixelOffsetX += -dx;
						dx = 0;
					}
				}
				scrollMode  = SCROLLLEFT;
				scrollByX = -dx / tileSize;
				offset = -dx - (scrollByX * tileSize);
				cameraX = cameraX + dx;
				if (cameraX < 0) {
					cameraX = 0;
				}
			}
			if (scrollByX > 0) {
				offsetXStep = tileSize;
				while (scrollByX-- > 0) {
					if ((dx > 0 && atRightEdge) ||
						(dx  < 0 && atLeftEdge)) {
						break;
					}
					drawEdge(scrollMode);
				}
			}
			if (offset > 0) {
				offsetXStep = offset;
				drawEdge(scrollMode);
			}
		}
		if (dy != 0) { // scroll vertical map offset
			int scrollByY = 0;
			int scrollMode = 0;
			int offset = 0;
			if (dy > 0) { // scroll down
				if (atBottomEdge) {
					// shift into the padding at the bottom edge
					if (remY > 0 && -pixelOffsetY < remY) {
						pixelOffsetY -= dy;
						if (-pixelOffsetY > remY) {
							pixelOffsetY = -remY;
						}
					}
				} else {
					// apply vertical scroll factors
					scrollMode  = SCROLLDOWN;
					scrollByY = dy / tileSize;
					offset = dy - (scrollByY * tileSize);
					cameraY = cameraY + dy;
					if (cameraY + viewHeight > mapHeightPx) {
						cameraY = mapHeightPx - viewHeight;
					}
				}
			} else if (dy  < 0 && !atTopEdge) { // scroll up
				if (pixelOffsetY != 0) { // take back the edge padding first
					if (dy  < pixelOffsetY) {
						dy += -pixelOffsetY;
						pixelOffsetY = 0;
					} else {
						pixelOffsetY += -dy;
						dy = 0;
					}
				}
				// apply vertical scroll factors
				scrollMode  = SCROLLUP;
				scrollByY = -dy / tileSize;
				offset = -dy - (scrollByY * tileSize);
				cameraY = cameraY + dy;
				if (cameraY < 0) {
					cameraY = 0;
				}
			}
			if (scrollByY > 0) {
				offsetYStep = tileSize;
				while (scrollByY -- > 0) {
					if ((dy > 0 && atBottomEdge) ||
						(dy  < 0 && atTopEdge)) {
						break;
					}
					drawEdge(scrollMode);
				}
			}
			if (offset > 0) {
				offsetYStep = offset;
				drawEdge(scrollMode);
			}
		}
	}
		
  
       
	/**
	* move the buffer by one step and draw the row/col edges uncovered by it.
	* Called by scrollBy() once per whole tile and once for the remaining pixels.
	*/
    private void drawEdge(int scrollMode) {
        int moveX = 0;
        int moveY = 0;
        // set edge parms based on panning direction
        if ((scrollMode & SCROLLLEFT) != 0 && !atLeftEdge) {
	    	if (atRightEdge) {
				// detect release from right edge
				atRightEdge = false;
	    	}
	    	moveX = offsetXStep;
        } else if ((scrollMode & SCROLLRIGHT) != 0 && !atRightEdge) {
            if (atLeftEdge) {
				// detect release from left edge
				atLeftEdge = false;
			}
			moveX = -offsetXStep;
		}
        if ((scrollMode & SCROLLUP) != 0 && !atTopEdge) {
	    	if (atBottomEdge) {
				// detect release from bottom edge
				atBottomEdge = false;
	    	}
	    	moveY = offsetYStep;
        } else if ((scrollMode & SCROLLDOWN) != 0 && !atBottomEdge) {
            if (atTopEdge) {
				// detect release from top edge
				atTopEdge = false;
			}
			moveY = -offsetYStep;
		}
		// buffer position and map index of a column to draw
		int colX = 0;
		int colIndex = 0;
        if (moveX != 0) {
			drawX += moveX;
			partialX += moveX;
			if (moveX > 0) {
				if (wrapWidth == 0) {
					wrapX = 0;
				}
				if (wrapX == 0) {
					wrapWidth += offsetXStep;
					if (partialX > tileSize) {
						if (--leftTile != 0) {
							int carry = partialX - tileSize;
							if (wrapWidth > viewWidth + tileSize) {
								wrapWidth = carry;
								drawX = xMinPos + wrapWidth;
								refreshCols = true;
								anchorLeftTile = leftTile;
								leftSpan = 1;
								midSpanX = visibleRows;
							} else {
								leftSpan ++;
								midSpanX --;
								colIndex = leftTile - 1;
								colX = bufferWidth - leftSpan * tileSize;
							}
							partialX = carry;
						} else {
							atLeftEdge = true;
							leftTile = 1;
							wrapWidth = leftSpan * tileSize;
							drawX = wrapWidth - tileSize;
							partialX = tileSize;
						}
					}
					edgeX = drawX - bufferWidth + tileSize;
				} else if (leftTile == 0 && partialX >= 0) {
					atLeftEdge = true;
					wrapWidth = 0;
					drawX = -tileSize;
					partialX = 0;
				} else {
					if (partialX > 0) {
						if (rightSpan > 1) {
							rightSpan --;
							midSpanX ++;
							colX = rightSpan * tileSize;
							colIndex = --leftTile;
						}
						partialX -= tileSize;
					}
					wrapWidth -= offsetXStep;
					if (wrapWidth < 0) {
						wrapX = 0;
						wrapWidth = -wrapWidth;
						partialX = wrapWidth;
						edgeX = drawX - bufferWidth + tileSize;
					} else {
						if (wrapWidth < viewWidth) {
							if (wrapX < 0) {
								wrapX = viewWidth - wrapWidth;
							} else {
								wrapX += offsetXStep;
							}
						}
						edgeX += offsetXStep;
					}
				}
			} else {
				if (wrapWidth == 0) {
					wrapX = viewWidth;
					edgeX = wrapX;
				}
				if (wrapX == 0) {
					if (partialX < 0) {
						if (leftSpan > 1) {
							colX = bufferWidth - leftSpan * tileSize;
							leftSpan --;
							midSpanX ++;
							colIndex = leftTile ++ + visibleRows;
						}
						partialX += tileSize;
					}
					wrapWidth -= offsetXStep;
					if (wrapWidth < 0) {
						wrapWidth = -wrapWidth;
						wrapX = viewWidth - wrapWidth;
						edgeX = wrapX;
						partialX = -wrapWidth;
					} else {
						edgeX -= offsetXStep;
					}
				} else {
					if (wrapX > 0) {
						wrapX -= offsetXStep;
						if (wrapX <= 0) {
							wrapX = -1;
						}
					}
					wrapWidth += offsetXStep;
					edgeX -= offsetXStep;
					if (partialX < -tileSize) {
						if (++leftTile + visibleRows < tileCols) {
							int carry = partialX + tileSize;
							if (wrapWidth > viewWidth + tileSize) {
								wrapWidth = -carry;
								wrapX = viewWidth - wrapWidth;
								drawX = xMinPos - wrapWidth;
								edgeX = wrapX;
								refreshCols = true;
								anchorLeftTile = leftTile;
								rightSpan = 1;
								midSpanX = visibleRows;
							} else {
								colX = rightSpan * tileSize;
								colIndex = leftTile + visibleRows;
								rightSpan ++;
								midSpanX --;
							}
							partialX = carry;
						} else {
							atRightEdge = true;
							leftTile --;
							edgeX = midSpanX * tileSize - tileSize;
							wrapWidth = rightSpan * tileSize;
							drawX = -wrapWidth - tileSize;
							wrapX = viewWidth - wrapWidth;
							if (wrapX <= 0) {
								wrapX = -1;
							}
							partialX = -tileSize;
						}
					}
				}
            }
        }
		// buffer position and map index of a row to draw
		int rowY = 0;
		int rowIndex = 0;
        if (moveY != 0) {
			drawY += moveY;
			partialY += moveY;
			if (moveY > 0) {
				if (wrapHeight == 0) {
					wrapY = 0;
				}
				if (wrapY == 0) {
					wrapHeight += offsetYStep;
					if (partialY > tileSize) {
						if (--topTile != 0) {
							int carry = partialY - tileSize;
							if (wrapHeight > viewHeight + tileSize) {
								wrapHeight = carry;
								drawY = yMinPos + wrapHeight;
								refreshRows = true;
								anchorTopTile = topTile;
								topSpan = 1;
								midSpanY = visibleCols;
							} else {
								topSpan ++;
								midSpanY --;
								rowY = bufferHeight - topSpan * tileSize;
								rowIndex = topTile - 1;
							}
							partialY = carry;
						} else {
							atTopEdge = true;
							topTile = 1;
							wrapHeight = topSpan * tileSize;
							drawY = wrapHeight - tileSize;
							partialY = tileSize;
						}
					}
					edgeY = drawY - bufferHeight + tileSize;
				} else if (topTile == 0 && partialY >= 0) {
					atTopEdge = true;
					wrapHeight = 0;
					drawY = -tileSize;
					partialY = 0;
				} else {
					if (partialY > 0) {
						if (bottomSpan > 1) {
							bottomSpan --;
							midSpanY ++;
							rowY = bottomSpan * tileSize;
							rowIndex = --topTile;
						}
						partialY -= tileSize;
					}
					wrapHeight -= offsetYStep;
					if (wrapHeight < 0) {
						wrapY = 0;
						wrapHeight = -wrapHeight;
						partialY = wrapHeight;
						edgeY = drawY - bufferHeight + tileSize;
					} else {
						if (wrapHeight < viewHeight) {
							if (wrapY < 0) {
								wrapY = viewHeight - wrapHeight;
							} else {
								wrapY += offsetYStep;
							}
						}
						edgeY += offsetYStep;
					}
				}
			} else {
				if (wrapHeight == 0) {
					wrapY = viewHeight;
					edgeY = wrapY;
				}
				if (wrapY == 0) {
					if (partialY < 0) {
						if (topSpan > 1) {
							rowY = bufferHeight - topSpan * tileSize;
							rowIndex = topTile ++ + visibleCols;
							topSpan --;
							midSpanY ++;
						}
						partialY += tileSize;
					}
					wrapHeight -= offsetYStep;
					if (wrapHeight < 0) {
						wrapHeight = -wrapHeight;
						wrapY = viewHeight - wrapHeight;
						edgeY = wrapY;
						partialY = -wrapHeight;
					} else {
						edgeY -= offsetYStep;
					}
				} else {
					if (wrapY > 0) {
						wrapY -= offsetYStep;
						if (wrapY <= 0) {
							wrapY = -1;
						}
					}
					wrapHeight += offsetYStep;
					edgeY -= offsetYStep;
					if (partialY < -tileSize) {
						if (++topTile + visibleCols < tileRows) {
							int carry = partialY + tileSize;
							if (wrapHeight > viewHeight + tileSize) {
								wrapHeight = -carry;
								wrapY = viewHeight - wrapHeight;
								drawY = yMinPos - wrapHeight;
								edgeY = wrapY;
								refreshRows = true;
								anchorTopTile = topTile;
								bottomSpan = 1;
								midSpanY = visibleCols;
							} else {
								rowY = bottomSpan * tileSize;
								rowIndex = topTile + visibleCols;
								bottomSpan ++;
								midSpanY --;
							}
							partialY = carry;
						} else {
							atBottomEdge = true;
							topTile --;
							edgeY = midSpanY * tileSize - tileSize;
							wrapHeight = bottomSpan * tileSize;
							drawY = -wrapHeight - tileSize;
							wrapY = viewHeight - wrapHeight;
							if (wrapY <= 0) {
								wrapY = -1;
							}
							partialY = -tileSize;
						}
					}
				}
			}
        }
        // update tiles on leading col during scroll
        if (colX != 0 || refreshCols) {
			int topY = bufferHeight - topSpan * tileSize;
            int midY = bottomSpan * tileSize;
            int firstRow = (!atTopEdge && topSpan != 0) ? (topTile - 1) : 0;
            int topRow = (topSpan > 1) ? firstRow : (anchorTopTile - 1);
            int bottomRow = (bottomSpan > 1) ? (topTile + visibleCols - bottomSpan + 1) : (anchorTopTile + visibleCols);
            int midRow = firstRow + topSpan;
            
            if (refreshCols) {
                refreshCols = false;			
                if (!atLeftEdge) {
					int xCount = bufferWidth - tileSize;
					int xMap = leftTile - 1;

                    drawRow(midRow, xMap, xCount, midY, midSpanY);
                    drawRow(topRow, xMap, xCount, topY, topSpan);
                    drawRow(bottomRow, xMap, xCount, 0, bottomSpan);
                }
                if (!atRightEdge) {
					int cMap = leftTile + visibleRows;

                    drawRow(midRow, cMap, 0, midY, midSpanY);
                    drawRow(topRow, cMap, 0, topY, topSpan);
                    drawRow(bottomRow, cMap, 0, 0, bottomSpan);
                }
            } else {
                drawRow(topRow, colIndex, colX, topY, topSpan);
                drawRow(midRow, colIndex, colX, midY, midSpanY);
                drawRow(bottomRow, colIndex, colX, 0, bottomSpan);
            }
        }
        // update tiles on leading row during scroll
        if (rowY != 0 || refreshRows) {
			int leftX = bufferWidth - leftSpan * tileSize;
            int midX = rightSpan * tileSize;
            int firstCol = (!atLeftEdge && leftSpan != 0) ? (leftTile - 1) : 0;
            int leftCol = (leftSpan > 1) ? firstCol : (anchorLeftTile - 1);
            int rightCol = (rightSpan > 1) ? (leftTile + visibleRows - rightSpan + 1) : (anchorLeftTile + visibleRows);
            int midCol = firstCol + leftSpan;
            if (refreshRows) {
                refreshRows = false;
                if (!atTopEdge) {
					int rMap = topTile - 1;
					int yCount = bufferHeight - tileSize;

                    drawColumn(midCol, rMap, midX, yCount, midSpanX);
                    drawColumn(rightCol, rMap, 0, yCount, rightSpan);
                    drawColumn(leftCol, rMap, leftX, yCount, leftSpan);
                }
                if (!atBottomEdge) {
					int rMap = topTile + visibleCols;

                    drawColumn(midCol, rMap, midX, 0, midSpanX);
                    drawColumn(leftCol, rMap, leftX, 0, leftSpan);
                    drawColumn(rightCol, rMap, 0, 0, rightSpan);
                }
            } else {
                drawColumn(leftCol, rowIndex, leftX, rowY, leftSpan);
                drawColumn(midCol, rowIndex, midX, rowY, midSpanX);
                drawColumn(rightCol, rowIndex, 0, rowY, rightSpan);
            }
        }
    }
  

	
	public final int getCameraX() {
			return cameraX - (preloaded ? 0 : pixelOffsetX);
	}
	
	public final int getCameraY() {
			return cameraY - (preloaded ? 0 : pixelOffsetY);
	}
	
	
	
	
	/**
	* Draw the background into the specified Graphics
	*@param g  Graphics to receive the offscreen background image
	*/
	public final void render(Graphics g) {
		if(preloaded) {
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
			g.clipRect(0, 0, Config.screenWidth, Config.screenHeight);
			g.drawImage(tileSheet, -cameraX, -cameraY, 0);
			return;
		}
		// draw components in proper order
      	g.translate(pixelOffsetX, pixelOffsetY); // remap clip rect offset
      	if (wrapWidth > 0) { // check for wrapped column strip
			boolean rowWrapped = wrapY > 0;
			int vFat = rowWrapped ? 0 : wrapHeight;
	  		int hFat = wrapX > 0 ? wrapX : 0;
			int wideV = wrapWidth < viewWidth ? wrapWidth : viewWidth;
			g.setClip(hFat, vFat, wideV, viewHeight - wrapHeight);
			g.clipRect(hFat, vFat, wideV, viewHeight - wrapHeight);
			// draw right/left edge offscreen image to screen
			int y2 = (rowWrapped ? -wrapHeight : wrapHeight) - tileSize;
			g.drawImage(buffer, edgeX, y2, 0);
        }
        if (wrapHeight > 0) { // check for wrapped row strip
			boolean colWrapped = wrapX > 0;
	  		int hFat = colWrapped ? 0 : wrapWidth;
			int vFat = wrapY > 0 ? wrapY : 0;
			int highH = wrapHeight < viewHeight ? wrapHeight : viewHeight;
			g.setClip(hFat, vFat, viewWidth - wrapWidth, highH);
			g.clipRect(hFat, vFat, viewWidth - wrapWidth, highH);
			int x2 = (colWrapped ? -wrapWidth : wrapWidth) - tileSize;
			// draw top/bottom edge offscreen image to screen
			g.drawImage(buffer, x2, edgeY, 0);
		}
        // draw corner offscreen image to screen
       	if (wrapWidth > 0 && wrapHeight > 0) {
			int h = wrapX > 0 ? wrapX : 0;
            int v = wrapY > 0 ? wrapY : 0;
            int wideA = wrapWidth < viewWidth ? wrapWidth : viewWidth;
            int highC = wrapHeight < viewHeight ? wrapHeight : viewHeight;
            g.setClip(h, v, wideA, highC);
            g.clipRect(h, v, wideA, highC);
            g.drawImage(buffer, edgeX, edgeY, 0);
        }
        // clip and draw main map body
        if (wrapWidth < viewWidth && wrapHeight < viewHeight) {
			int a = wrapX == 0 ? wrapWidth : 0;
			int b = wrapY == 0 ? wrapHeight : 0;
			int c = viewWidth - wrapWidth;
			int d = viewHeight - wrapHeight;
			g.setClip(a, b, c, d);
			g.clipRect(a, b, c, d);
            g.drawImage(buffer, drawX, drawY, 0);
        }
        g.translate( -pixelOffsetX,  -pixelOffsetY); // return to zero clip rect offset
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight); // return to full clip rect	
	}

}
