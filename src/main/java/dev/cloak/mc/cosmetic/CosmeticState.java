package dev.cloak.mc.cosmetic;

/** The client-only cosmetics a player entity draws: wings ({@link WingsDraw}), a hat
 *  ({@link HatDraw}), a necklace ({@link HatDraw} again), and an aura ({@link AuraDraw}). */
public interface CosmeticState {
    /**
     * A null from any getter means that cosmetic is not drawn.
     */
    WingsDraw cloak$wings();
    void cloak$setWings(WingsDraw wings);

    HatDraw cloak$hat();
    void cloak$setHat(HatDraw hat);

    HatDraw cloak$necklace();
    void cloak$setNecklace(HatDraw necklace);

    AuraDraw cloak$aura();
    void cloak$setAura(AuraDraw aura);

    /** Squared distance from the subject to the camera (negative when unknown). */
    double cloak$cameraDistanceSq();
    void cloak$setCameraDistanceSq(double cameraDistanceSq);
}
