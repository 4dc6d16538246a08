/* Stand-in for Minecraft's Model: a root part and the render type for a texture; setupAnim resets every part's pose. */
package net.minecraft.client.model;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;
    private final List<ModelPart> allParts;

    public Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
        this.allParts = root.getAllParts();
    }

    public ModelPart root() { return root; }

    public RenderType renderType(Identifier texture) { return renderType.apply(texture); }

    public void setupAnim(S state) { allParts.forEach(ModelPart::resetPose); }
}
