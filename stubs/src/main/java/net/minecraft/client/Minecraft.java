/* Stand-in for Minecraft's Minecraft client: the game state the mod reads, plus the entry points the stand-in host
 * drives (tasks, screen input, player list, frame rendering). The GUI is 427x240 (an 854x480 window at scale 2). */
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.Services;
import net.minecraft.world.entity.player.PlayerModelType;

/**
 * Nothing here runs by itself: queued tasks, screen ticks, input and frames happen only when the
 * host calls runTasks, tickScreen, click, renderFrame and the like, whereas the game drives all of
 * these from its own loop.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    private final User user;
    private final Services services = new Services(new Services.SessionService());
    private final ToastManager toastManager = new ToastManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private EntityRenderDispatcher entityRenderDispatcher;
    private Consumer<Screen> screenInitHook = s -> { };
    private volatile boolean running = true;
    private long frameTimeNs = System.nanoTime();
    /**
     * The mouse starts off-screen at -1 and moves only on host clicks and scrolls, unlike the
     * game, which follows the real cursor.
     */
    private double mouseX = -1, mouseY = -1;

    public Minecraft(Path gameDirectory, User user) {
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    public User getUser() { return user; }

    public Services services() { return services; }

    public ToastManager getToastManager() { return toastManager; }

    public TextureManager getTextureManager() { return textureManager; }

    /**
     * This is null until createRenderers runs, whereas the game builds its dispatcher during
     * startup.
     */
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    /**
     * This is fixed at one tick per frame, where the game's tracker measures the real elapsed
     * time.
     */
    public DeltaTracker getDeltaTracker() { return () -> 1.0F; }

    public long getFrameTimeNs() { return frameTimeNs; }

    /** Always queues; runTasks runs the queue on the host's thread. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    // ---- screens ----

    public void setScreenInitHook(Consumer<Screen> hook) { screenInitHook = hook; }

    /**
     * Null leaves no screen open even outside a world, where the game opens the title screen
     * instead.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            next.init(this, 427, 240);
            screenInitHook.accept(next);
        }
    }

    /** Ticks the open screen, then draws it once (as the game draws every frame; drawing is what requests textures). */
    public void tickScreen() {
        if (screen == null) return;
        screen.tick();
        if (screen != null) extractScreen();
    }

    private GuiGraphicsExtractor extractScreen() {
        frameTimeNs = System.nanoTime();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, (int) mouseX, (int) mouseY, 1.0F);
        return g;
    }

    /**
     * Draws the open screen once and describes it: {@code title "<title>"}, one
     * {@code widget <Class> "<label>" <active|inactive> <visible|hidden> at x,y WxH [focused] [tooltip "<text>"]} line per
     * widget, then the frame's recorded lines (text, blit, sprite, tooltip, entity). The mouse is at the last click or scroll.
     */
    public List<String> describeScreen() {
        List<String> out = new ArrayList<>();
        if (screen == null) return out;
        List<String> drawn = extractScreen().lines();
        out.add("title \"" + screen.getTitle().getString() + "\"");
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof AbstractWidget w)) continue;
            out.add("widget " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString() + "\" "
                    + (w.active ? "active " : "inactive ") + (w.visible ? "visible" : "hidden") + " at " + w.getX() + ","
                    + w.getY() + " " + w.getWidth() + "x" + w.getHeight() + (w.isFocused() ? " focused" : "")
                    + (w.getTooltip() == null ? "" : " tooltip \"" + w.getTooltip().message().getString() + "\""));
        }
        out.addAll(drawn);
        return out;
    }

    public boolean clickWidget(String label) {
        if (screen == null) return false;
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible && w.active && w.getMessage().getString().equals(label)) {
                click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, false);
                return true;
            }
        }
        return false;
    }

    public void click(double x, double y, boolean doubleClick) {
        if (screen == null) return;
        mouseX = x;
        mouseY = y;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        Screen target = screen;
        target.mouseClicked(event, doubleClick);
        target.mouseReleased(event);
    }

    public void type(String text) {
        text.codePoints().forEach(c -> {
            if (screen != null) screen.charTyped(new CharacterEvent(c, 0));
        });
    }

    public void key(int code) {
        if (screen != null) screen.keyPressed(new KeyEvent(code, 0, 0));
    }

    public void drop(List<Path> paths) {
        if (screen != null) screen.onFilesDrop(paths);
    }

    public void scroll(double x, double y, double amount) {
        if (screen == null) return;
        mouseX = x;
        mouseY = y;
        screen.mouseScrolled(x, y, 0, amount);
    }

    public void closeScreen() {
        if (screen != null) screen.onClose();
    }

    // ---- world and rendering ----

    public void createRenderers() {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        EnumMap<PlayerModelType, AvatarRenderer> avatars = new EnumMap<>(PlayerModelType.class);
        avatars.put(PlayerModelType.WIDE, new AvatarRenderer(context, false));
        avatars.put(PlayerModelType.SLIM, new AvatarRenderer(context, true));
        entityRenderDispatcher = new EntityRenderDispatcher(avatars);
    }

    /** Enters a level, leaving the open screen (the title screen at start). */
    public LocalPlayer joinWorld() {
        setScreen(null);
        level = new ClientLevel();
        player = new LocalPlayer(level, user.getProfileId(), user.getName());
        level.players().add(player);
        return player;
    }

    public AbstractClientPlayer addPlayer(UUID id, String name) {
        if (level == null) throw new IllegalStateException("Not in a world");
        RemotePlayer p = new RemotePlayer(level, id, name);
        // Each newcomer stands three blocks further along x, so players are at distinct distances.
        p.setPos(3 * level.players().size(), 0, 0);
        level.players().add(p);
        return p;
    }

    /**
     * Renders every player in the level into its own recording collector and returns one line per player:
     * {@code player <name>: model=<wide|slim> } followed by {@link SubmitNodeStorage#describe()}.
     */
    public List<String> renderFrame() {
        frameTimeNs = System.nanoTime();
        List<String> out = new ArrayList<>();
        if (level == null) return out;
        for (AbstractClientPlayer p : List.copyOf(level.players())) {
            AvatarRenderer renderer = (AvatarRenderer) entityRenderDispatcher.getRenderer(p);
            AvatarRenderState state = renderer.createRenderState(p, 1.0F);
            SubmitNodeStorage storage = new SubmitNodeStorage();
            PoseStack pose = new PoseStack();
            if (player != null) {
                pose.translate((float) (p.position().x - player.position().x), (float) (p.position().y - player.position().y),
                        (float) (p.position().z - player.position().z));
            }
            renderer.submit(state, pose, storage, new CameraRenderState());
            out.add("player " + p.getName().getString() + ": model=" + state.skin.model().name().toLowerCase() + " "
                    + storage.describe());
        }
        return out;
    }
}
