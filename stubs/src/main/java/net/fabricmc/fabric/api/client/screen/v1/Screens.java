/* Stand-in for Fabric API's Screens: a live widget list of a screen; adding to it adds the widget to the screen. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
	private Screens() {
	}

	public static List<AbstractWidget> getWidgets(Screen screen) {
		return new AbstractList<>() {
			private List<AbstractWidget> now() {
				return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
			}

			@Override public AbstractWidget get(int i) { return now().get(i); }
			@Override public int size() { return now().size(); }
			// Only add works; set and remove throw, unlike Fabric API's list.
			@Override public boolean add(AbstractWidget w) { screen.addRenderableWidget(w); return true; }
		};
	}
}
