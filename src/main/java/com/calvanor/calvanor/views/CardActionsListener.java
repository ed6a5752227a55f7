/*
 * Callbacks for card flips, swipes and taps, given to BaseMachineCard's gesture recognizer.
 */
package com.calvanor.calvanor.views;

interface CardActionsListener {

    void flipToCard(CardEnums.SIDE side);

    void onSwipeUp();

    void onSwipeDown();

    void onTap();

    void onTwoFingerDoubleTap();
}
