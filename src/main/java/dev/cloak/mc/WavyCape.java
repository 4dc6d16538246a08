package dev.cloak.mc;

/** Shared wavy-cape model and per-entity state contract. */
public final class WavyCape {
    private static WavyCapeModel model;

    private WavyCape() {}

    public static WavyCapeModel model() {
        // Baked on the first call, then shared by every wavy cape.
        if (model == null) model = new WavyCapeModel(WavyCapeModel.createLayer().bakeRoot());
        return model;
    }

    public interface State {
        boolean cloak$wavy();
        void cloak$setWavy(boolean wavy);

        /** Per-segment rotation angles. */
        float[] cloak$angles();
    }
}
