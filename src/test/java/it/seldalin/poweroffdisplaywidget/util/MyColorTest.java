/*
 * Tests MyColor's lookup by name, which falls back to YELLOW, and its premium flag, which depends
 * on enum order.
 */
package it.seldalin.poweroffdisplaywidget.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyColorTest {

    @Test
    public void anUnknownOrMissingNameReadsAsYellow() {
        assertEquals(MyColor.BLUE_FISH, MyColor.toMyColor("BLUE_FISH"));
        assertEquals(MyColor.YELLOW, MyColor.toMyColor("PURPLE"));
        assertEquals(MyColor.YELLOW, MyColor.toMyColor(null));
    }

    @Test
    public void everyStyleAfterNessunoIsPremiumAndNoneBefore() {
        for (MyColor color : MyColor.values()) {
            // Moving a constant across NESSUNO flips what this test expects of it; the name used
            // as the message identifies which constant failed.
            assertEquals(color.name(), color.ordinal() > MyColor.NESSUNO.ordinal(), color.isPremium());
        }
    }
}
