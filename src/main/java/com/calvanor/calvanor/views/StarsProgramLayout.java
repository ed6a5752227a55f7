package com.calvanor.calvanor.views;

import android.content.Context;
import android.util.AttributeSet;

import com.calvanor.payrangesdk.models.PRReward;

/**
 * Stars of a rewards-2 program: the stars earned out of the qualifier count.
 */
public class StarsProgramLayout extends RewardStarsLayout {

    public StarsProgramLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateView(PRReward reward) {
        update(reward.getStarsEarned(), reward.getQualifierCount());
    }
}
