/*
 * Groups the card side and status color enums used by card views.
 */
package com.calvanor.calvanor.views;

public class CardEnums {

    public static CardEnums.StatusColor StatusColor;

    enum SIDE {FRONT, BACK}

    protected enum StatusColor {BLUE, YELLOW, RED}

}
