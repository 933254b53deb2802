package unnamed;

/**
 * Written for the first build, which had no Settings.
 */
public final class Settings {

    /**
     * The order in which SmsSender.sendSms tries SmsSender.smsUrls over its 4
     * tries; the address that worked is moved to the front.
     */
    public static int[] order = { 0, 1, 0, 1 };

}
