/*
 * Holds one character for display along with a flag saying whether its cell should blink.
 */
package com.zentazo.models;

public class PPUModel {
    private boolean isAnimate;
    private char ppuChar;

    public boolean isAnimate() {
        return isAnimate;
    }

    public void setAnimate(boolean animate) {
        isAnimate = animate;
    }

    public char getPPUChar() {
        return ppuChar;
    }

    public void setPPUChar(char ppuChar) {
        this.ppuChar = ppuChar;
    }
}
