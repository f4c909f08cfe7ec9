// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.rewarded.LevelPlayReward).
package com.unity3d.mediation.rewarded;

/** The reward a rewarded ad grants: a name and an amount. */
public class LevelPlayReward {
    private final String name;
    private final int amount;

    public LevelPlayReward(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return name + ":" + amount;
    }
}
