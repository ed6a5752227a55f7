/*
 * Mutable holder for one info message: an icon, two text lines, button labels, an id and display
 * flags. It does no checks or formatting and hands back exactly what was set. The no-arg
 * constructor leaves the icon at 0 and every string null. The arrow is shown by default, and the
 * arrow flags have no setters, so only the five-argument constructor can change them.
 */
package com.calvanor.calvanor.dialogs;

import androidx.annotation.DrawableRes;

public class InfoMessageModel {

    /**
     * True unless the five-argument constructor passes false.
     */
    private boolean showArrow = true;
    private boolean arrowInLeft;
    private boolean dontShowAgain;
    private boolean dismissOnTimeout;
    private String positiveButtonText;
    private String negativeButtonText;
    private String infoId;

    /**
     * 0 until a constructor or setInfoIcon gives a drawable id.
     */
    private @DrawableRes int infoIcon;

    private String message1;
    private String message2;

    public InfoMessageModel() {
    }

    public InfoMessageModel(@DrawableRes int infoIcon, String message1, String message2) {
        this.infoIcon = infoIcon;
        this.message1 = message1;
        this.message2 = message2;
        this.arrowInLeft = false;
    }

    public InfoMessageModel(@DrawableRes int infoIcon, String message1, String message2, boolean showArrow, boolean arrowInLeft) {
        this.infoIcon = infoIcon;
        this.message1 = message1;
        this.message2 = message2;
        this.showArrow = showArrow;
        this.arrowInLeft = arrowInLeft;
    }

    public int getInfoIcon() {
        return infoIcon;
    }

    public String getInfoId() {
        return infoId;
    }

    public String getMessage1() {
        return message1;
    }

    public String getMessage2() {
        return message2;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    /**
     * False unless setDontShowAgain(true) was called.
     */
    public boolean hasDontShowAgain() {
        return dontShowAgain;
    }

    public boolean isArrowInLeft() {
        return arrowInLeft;
    }

    /**
     * Reads the dismissOnTimeout flag, which is false until setDimissOnTimeout sets it.
     */
    public boolean isDimissOnTimeout() {
        return dismissOnTimeout;
    }

    public void setDimissOnTimeout(boolean dismissOnTimeout) {
        this.dismissOnTimeout = dismissOnTimeout;
    }

    public void setDontShowAgain(boolean dontShowAgain) {
        this.dontShowAgain = dontShowAgain;
    }

    public void setInfoIcon(@DrawableRes int infoIcon) {
        this.infoIcon = infoIcon;
    }

    public void setInfoId(String infoId) {
        this.infoId = infoId;
    }

    public void setMessage1(String message1) {
        this.message1 = message1;
    }

    public void setMessage2(String message2) {
        this.message2 = message2;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public boolean shouldShowArrow() {
        return showArrow;
    }
}
