/*
 * Icon or color variants, each carrying a premium flag. The first ten constants, YELLOW through
 * NESSUNO, are non-premium; every later one is premium.
 */
package it.seldalin.poweroffdisplaywidget.util;

public enum MyColor {

        YELLOW(false),
        RED(false),
        GRAY(false),
        BLUE(false),
        GREEN(false),
        ORANGE(false),
        FUCHSIA(false),
        AQUA(false),
        WHITE(false),
        NESSUNO(false),
        YELLOW_OFF(true),
        RED_OFF(true),
        GRAY_OFF(true),
        BLUE_OFF(true),
        GREEN_OFF(true),
        ORANGE_OFF(true),
        FUCHSIA_OFF(true),
        AQUA_OFF(true),
        WHITE_OFF(true),

        YELLOW_TRANSPARENT(true),
        FUCHSIA_TRANSPARENT(true),
        ORANGE_TRANSPARENT(true),
        AQUA_OFF_TRANSPARENT(true),
        BLUE_OFF_TRANSPARENT(true),
        GREEN_OFF_TRANSPARENT(true),

        YELLOW_SMALL(true),
        ORANGE_SMALL(true),
        GREEN_SMALL(true),
        AQUA_SMALL(true),
        BLUE_SMALL(true),
        FUCHSIA_SMALL(true),
        GRAY_SMALL(true),
        RED_SMALL(true),
        WHITE_SMALL(true),
        RED_SMALL_TRANSPARENT(true),
        YELLOW_SMALL_TRANSPARENT(true),
        GREEN_SMALL_TRANSPARENT(true),

        BLUE_CAT(true),
        BLUE_DOG(true),
        BLUE_FISH(true),
        BLUE_CAT_SMALL(true),
        BLUE_DOG_SMALL(true),
        BLUE_FISH_SMALL(true);



    private boolean premium;

    MyColor(boolean premium){
        this.premium = premium;
    }

    /**
     * Matches the exact constant name, case-sensitive. Any failure, such as an unknown name or
     * null, returns YELLOW. For example, "red" gives YELLOW and "RED" gives RED.
     */
    public static MyColor toMyColor(String myColor){
        try {
            return valueOf(myColor);
        } catch (Exception ex) {
            return YELLOW;
        }
    }

    public boolean isPremium(){
        return premium;
    }

}
