/* Stand-in for Forge's ScreenEvent: only Init.Post, whose added listeners become the screen's widgets. */
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ScreenEvent {
	private final Screen screen;

	protected ScreenEvent(Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	public abstract static class Init extends ScreenEvent {
		protected Init(Screen screen) {
			super(screen);
		}

		public List<? extends GuiEventListener> getListenersList() {
			return getScreen().children();
		}

		public void addListener(GuiEventListener listener) {
			getScreen().addRenderableWidget(listener);
		}

		public static final class Post extends Init {
			public static final EventBus<Post> BUS = EventBus.create(Post.class);

			public Post(Screen screen) {
				super(screen);
			}
		}
	}
}
