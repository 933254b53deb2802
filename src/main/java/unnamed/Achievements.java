package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Written for the first build, which had no Achievements: the stored game,
 * the medals and the medals screen of the main menu.
 * The record store holds two records: 1 the game as Game.saveGame writes it
 * (its first byte is the language, which Config.init reads), 2 the medals
 * and the count of money packages bought.
 */
public final class Achievements {

    public static final String storeName = "aquarium";

    /** Money packages bought */
    public static int count = 0;

    /** The medals screen is up: the tank stands still */
    public static boolean active = false;

    /** The five medals: first game, 20 fish, 40 fish, the big tank, a fish 100 days old */
    private static boolean[] unlocked = null;

    /** The stored game has been read back: only now may it be overwritten */
    private static boolean loaded = false;

    /** A new game: no medals, nothing read back yet */
    public static void reset() {
        unlocked = new boolean[5];
        count = 0;
        active = false;
        loaded = false;
    }

    public static boolean isUnlocked(int medal) {
        return unlocked[medal];
    }

    public static void setUnlocked(int medal, boolean won) {
        unlocked[medal] = won;
    }

    /** Reads the stored game back; with nothing stored the game starts new */
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            byte[] game = store.getRecord(1);
            byte[] medals = store.getRecord(2);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(medals));
            for (int i = 0; i < unlocked.length; i++) {
                unlocked[i] = in.readBoolean();
            }
            count = in.readInt();
            Game.loadGame(new DataInputStream(new ByteArrayInputStream(game)), true);
        } catch (Exception error) {
            System.out.println("error: ".concat(String.valueOf(error)));
        }
        loaded = true;
    }

    /** Stores the game; every caller passes false, the whole game is stored */
    public static void save(boolean unused) {
        if (!loaded) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Game.saveGame(out, true);
            byte[] game = bytes.toByteArray();
            bytes.reset();
            for (int i = 0; i < unlocked.length; i++) {
                out.writeBoolean(unlocked[i]);
            }
            out.writeInt(count);
            byte[] medals = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(game, 0, game.length);
                    store.addRecord(medals, 0, medals.length);
                } else {
                    store.setRecord(1, game, 0, game.length);
                    store.setRecord(2, medals, 0, medals.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception error) {
            System.out.println("error: ".concat(String.valueOf(error)));
        }
    }

    /** The medals screen: the title, then the five medals, an empty frame for one not won */
    public static void paint(Graphics g) {
        Game.sprites[2].paint(g, -199, Cell.fontHeight >> 1);
        Sprite medal = FishGame.medalSprite;
        int size = medal.height;
        int x = (Config.screenWidth - unlocked.length * (size + Cell.gap) + Cell.gap) >> 1;
        int y = (Config.screenHeight - size) >> 1;
        for (int i = 0; i < unlocked.length; i++) {
            if (unlocked[i]) {
                medal.setFrame(i);
                medal.setPosition((short) x, (short) y);
                medal.paint(g);
            } else {
                g.setColor(11197951);
                g.drawRect(x, y, size - 1, size - 1);
            }
            x += size + Cell.gap;
        }
        Game.drawSoftKeys(g, -1, 8);
    }

    /** The medals screen's update: back goes to the main menu */
    public static void onBack() {
        active = true;
        if (KeyInput.hashHeld) {
            KeyInput.hashHeld = false;
            active = false;
            Game.setState((byte) 8, Game.mainMenu);
        }
    }

}
