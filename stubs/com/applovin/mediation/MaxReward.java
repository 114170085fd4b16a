// Stand-in for the AppLovin MAX SDK: the reward of a unit that has none configured.
package com.applovin.mediation;

public class MaxReward {
    public String getLabel() {
        return "";
    }

    public int getAmount() {
        return 0;
    }
}
