/* Stand-in for Minecraft's SubmitNodeStorage: records each submission right away, with its vertex count (models and
 * custom geometry are run into a counting VertexConsumer) and the RenderLayer class it came from (found on the call stack). */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private static final StackWalker STACK = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** layer: simple name of the submitting RenderLayer class, null for the entity's own model. */
    public record Submission(String layer, RenderType renderType, int vertices, boolean customGeometry) {}

    private final List<Submission> submissions = new ArrayList<>();

    public List<Submission> submissions() { return submissions; }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType renderType, int light,
                                int overlay, int outlineColor) {
        model.setupAnim(state);
        Counter c = new Counter();
        model.root().render(pose, c, light, overlay);
        add(renderType, c.vertices, false);
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        Counter c = new Counter();
        renderer.render(pose.last().copy(), c);
        add(renderType, c.vertices, true);
    }

    private void add(RenderType type, int vertices, boolean custom) {
        String layer = STACK.walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                .filter(RenderLayer.class::isAssignableFrom).findFirst().map(Class::getSimpleName).orElse(null));
        submissions.add(new Submission(layer, type, vertices, custom));
    }

    /**
     * One line: {@code skin=<id> cape=<id|none> wavy=<vertices|no> cosmetics=[<Layer>:<id>:<vertices>, ...]}.
     * skin is the entity model's texture; cape and wavy come from CapeLayer (wavy when it submitted custom geometry);
     * every other layer's submission is listed under cosmetics.
     */
    public String describe() {
        String skin = "none", cape = "none", wavy = "no";
        List<String> cosmetics = new ArrayList<>();
        for (Submission s : submissions) {
            String tex = String.valueOf(s.renderType.texture());
            if (s.layer == null) {
                if (skin.equals("none")) skin = tex;
            } else if (s.layer.equals("CapeLayer")) {
                cape = tex;
                if (s.customGeometry) wavy = String.valueOf(s.vertices);
            } else {
                cosmetics.add(s.layer + ":" + tex + ":" + s.vertices);
            }
        }
        return "skin=" + skin + " cape=" + cape + " wavy=" + wavy + " cosmetics=" + cosmetics;
    }

    private static final class Counter implements VertexConsumer {
        int vertices;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setOverlay(int overlay) { return this; }
        @Override public VertexConsumer setLight(int light) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
