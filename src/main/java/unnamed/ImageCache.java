package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class ImageCache {
	
	// estimated image memory in bytes (2 bytes per pixel) and its peak
	public static long usedBytes = 0;
	public static long peakBytes = 0;
	public static String lastMessage = null;
	
	private static Hashtable imageMap = null;
	public static short cacheIndex = 0;

	// print the message, remember it and switch the game to the error state
	public static void showError(String msg) {
		System.out.println(msg);
		ImageCache.lastMessage = msg;
		Game.setState((byte) 13, null);
		Midlet.renderFrame();
	}

	
	// heap stats as text
	public static String describeMemory() {
		System.gc();
		Runtime rt = Runtime.getRuntime();
		long free = rt.freeMemory();
		long total = rt.totalMemory();
		return "u:" + (total-free)/1024 + "/f:" + free/1024 + "/t:" + total/1024 + " kb";
	}	

	
	// --- basic image loading ---
	// tries PNG first, then JPG unless JPG is disabled
	
	public static Image loadImage(String val, boolean loadPng) {
		Image img = null;
		String fullPath = null;
		try { 
			System.gc();
			fullPath = "/res/"+val+".png"; 
			img = Image.createImage(fullPath);
			usedBytes += (img.getWidth()*img.getHeight())*2;
			if (peakBytes < usedBytes) peakBytes = usedBytes;
		} catch (Exception err) { 
			try {
				if (!Config.noJpg) {
					fullPath = "/res/"+val+".jpg"; 
					img = Image.createImage(fullPath);
					usedBytes += (img.getWidth()*img.getHeight())*2; 
					if (peakBytes < usedBytes) peakBytes = usedBytes;
				}
			} catch (Exception e) {}
		}
		if (img == null && loadPng) {
			showError("Not loaded: "+val);
		}
		return img;		
	}

	// decode from byte array
	public static Image decodeImage(byte[] data) {
		try { 
			System.gc();
			Image img = Image.createImage(data, 0, data.length);
			usedBytes += (img.getWidth() * img.getHeight() ) * 2;
			if (peakBytes < usedBytes) peakBytes = usedBytes;
			return img;
		} catch (Exception e) {
			showError("Not created: "+data.length+" bytes");
		}		
		return null;
	}

	
	// --- memory tracking ---
	// only adjusts the counter, doesn't release memory
	public static void freeImage(Image image) {
		try {
			usedBytes -= (image.getWidth() * image.getHeight()) * 2;
		} catch (Exception e) {
			showError("Can't free image: "+e);
		}
	}
	
	public static void trackImage(Image image) {
		try { 
			usedBytes += (image.getWidth() * image.getHeight()) * 2; 
			if (peakBytes < usedBytes) peakBytes = usedBytes;
		} catch (Exception e) {
			showError("Can't calc image: "+e);
		}
	}

	// --- caching system ---

	// caches ONE image per call, returns 0-100 for progress
	public static short cacheNext() {
		if (cacheIndex >= GameConstants.cachedNames.length) return 100;
		if (imageMap == null) {
			imageMap = new Hashtable();
			cacheIndex = 0;
		}

		try {
			// skip fish10 if fishCount <= 9 and fish09 if fishCount <= 8
			if (Config.fishCount <= 9 && GameConstants.cachedNames[cacheIndex].equals("fish10"))  {
				cacheIndex++;
				return (short)( (cacheIndex*100) / GameConstants.cachedNames.length );
			}
			if (Config.fishCount <= 8 && GameConstants.cachedNames[cacheIndex].equals("fish09"))  {
				cacheIndex++;
				return (short)( (cacheIndex*100) / GameConstants.cachedNames.length );
			}

			System.gc();
			Image img = Image.createImage("/res/"+GameConstants.cachedNames[cacheIndex]+".png");
			usedBytes += (img.getWidth() * img.getHeight()) * 2;			
			if (peakBytes < usedBytes) peakBytes = usedBytes;
			imageMap.put(GameConstants.cachedNames[cacheIndex], img);

			cacheIndex++;
		} catch (Exception e) {
			showError("Not cached: "+GameConstants.cachedNames[cacheIndex]);
			return 100;
		}
		return (short)( (cacheIndex*100) / GameConstants.cachedNames.length );
	}
	
	public static Image getCached (String val) {
		if (imageMap == null) showError("Img.cache.na: "+val);

		Image img = (Image) imageMap.get(val);
		if (img == null) showError("Img: "+val+" not cached!");
		return img;
	}

	// --- short array 2D/3D deserialization ---
	// reads length-prefixed nested arrays from DataInputStream
	public static short[][] readShortArray2D (DataInputStream dis) {
		try {
			short tempArr[][] = new short[dis.readShort()][];
			for (int i=0; i<tempArr.length; i++) {
				tempArr[i] = new short[dis.readShort()];
				for (int j=0; j<tempArr[i].length; j++) {
					tempArr[i][j] = dis.readShort();
				}
			} 
			return tempArr;
		} catch (Exception e) {
			System.out.println("error: "+e);
			return (short[][])null;
		}
	}

	public static short[][][] readShortArray3D (DataInputStream dis) {
		try {
			short[][][] tempArr = new short[dis.readShort()][][];
			for (int i=0; i<tempArr.length; i++) {
				tempArr[i] = new short[dis.readShort()][];
				for (int j=0; j<tempArr[i].length; j++) {
					short len = dis.readShort();
					tempArr[i][j] = new short[len];
					for (int k=0; k<tempArr[i][j].length; k++) {
						tempArr[i][j][k] = dis.readShort();
					}
				}
			} 
			return tempArr;
		} catch (Exception e) {
			System.out.println("error: "+e);
			return (short[][][])null;
		}
	}

	// build the full list of file names the cache system will load
	// combines tank background + assetFolders + fish + ui + sprites + algae
	public static void buildNameList () {
		// one extra entry for the tank background
		GameConstants.cachedNames = new String[
			1 + GameConstants.assetFolders.length + Config.fishCount + Config.uiCount + Config.spriteCount + Aquarium.algaeNames.length
		];
		
		GameConstants.cachedNames[0] = (Aquarium.tankTwo)?"tank2":"tank1";
		// copy all names into the array, each group after the previous one
		int i, j;
		for (i=0; i<GameConstants.assetFolders.length; i++) GameConstants.cachedNames[1 + i] = GameConstants.assetFolders[i];
		i++;
		for (j=0; j<Config.fishCount; j++) GameConstants.cachedNames[i+j] = Aquarium.fishNames[j];
		j+=i;
		for (i=0; i<Config.uiCount; i++) GameConstants.cachedNames[j+i] = Aquarium.uiImageNames[i];
		i+=j;
		for (j=0; j<Config.spriteCount; j++) GameConstants.cachedNames[i+j] = Aquarium.spriteNames[j];
		j+=i;
		for (i=0; i<Aquarium.algaeNames.length; i++) GameConstants.cachedNames[i+j] = Aquarium.algaeNames[i];
	}
}
