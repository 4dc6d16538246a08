/* Stand-in for Minecraft's MutableComponent: contents plus appended siblings; styles do not change the text and are not kept. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(contents.resolve());
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(contents);
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent withStyle(ChatFormatting f) { return this; }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }
}
