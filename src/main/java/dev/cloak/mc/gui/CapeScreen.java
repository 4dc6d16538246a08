/*
 * Runs the cape picker screen. It loads the catalog and the player's own capes from the backend,
 * filters them into the current tab's list, and draws that list as a scrollable card grid next to
 * a rotatable 3D player preview. Background futures for loading, equipping, favoriting and
 * uploading always hand their results back through minecraft.execute, so every shared field is
 * only changed on the client thread. Selection changes flow through updatePreview to
 * CapeRenderHook and through updateButtons to the action row. onClose and removed both clear the
 * preview, and init restores it when the screen is shown again.
 */
package dev.cloak.mc.gui;

import dev.cloak.common.CloakCore;
import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.common.api.ApiModels.Cape;
import dev.cloak.common.api.ApiModels.CatalogResponse;
import dev.cloak.common.api.ApiModels.MyCapesResponse;
import dev.cloak.mc.CapeRenderHook;
import dev.cloak.mc.CapeTextures;
import dev.cloak.mc.CloakClient;
import dev.cloak.mc.compat.Compat;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The cape picker:
 *
 * <ul>
 *   <li>Left: a live, draggable 3D preview of your player wearing the selected cape.</li>
 *   <li>Right: a scrollable grid of cape cards with 2D previews from the resolved cape
 *       texture (see {@link CapeTextures}).</li>
 *   <li>Top: tabs (Featured / Premade / My uploads / Animated / Favorites).</li>
 *   <li>Bottom: context actions (Equip / Unequip / Favorite / Refresh / Upload / Account /
 *       Done).</li>
 * </ul>
 *
 * <p>Uploads: dropping a PNG/GIF onto the screen sends the file to the backend; the
 * <em>Upload</em> button shows a hint and opens the website's upload page.
 */
public class CapeScreen extends Screen {

  /**
   * Each constant's key is the translation key for its tab button label; refreshVisible decides
   * which capes each tab shows.
   */
  private enum Tab {
    FEATURED("cloak.tab.featured"),
    PREMADE("cloak.tab.premade"),
    MINE("cloak.tab.mine"),
    ANIMATED("cloak.tab.animated"),
    FAVORITES("cloak.tab.favorites");

    final String key;

    Tab(String key) {
      this.key = key;
    }
  }

  // Remember the last tab you used across opens.
  private static Tab lastTab = Tab.FEATURED;

  private final Screen parent;
  private final CloakCore core;
  private final CapeTextures textures;

  /**
   * Starts from the static lastTab, so reopening the screen returns to the last tab chosen through
   * selectTab.
   */
  private Tab tab = lastTab;
  /**
   * Each list is replaced wholesale, never edited in place, because it may be an immutable
   * List.of().
   */
  private List<Cape> catalog = List.of();
  private List<Cape> uploads = List.of();
  private List<Cape> favoriteCapes = List.of();
  private final Set<String> favoriteIds = new HashSet<>();
  /**
   * Keyed by hash plus id, so each cape is converted by toResolved once, and a cape whose hash
   * changes gets a new entry.
   */
  private final Map<String, ApiModels.ResolvedCape> resolvedCache = new HashMap<>();

  /**
   * The current tab's filtered list; grid indices, hit testing and keyboard navigation all index
   * into it.
   */
  private List<Cape> visible = List.of();
  private boolean premium;
  private boolean loading = true;
  private Cape selected;
  /**
   * Pixel offset of the grid content, kept between 0 and maxScroll() by the scroll and navigation
   * code.
   */
  private double scroll;
  private Component status = Component.empty();
  private int statusColor = COLOR_GRAY;

  // Layout (computed in init()).
  private final Map<Tab, Button> tabButtons = new HashMap<>();
  private Button equipButton;
  private Button unequipButton;
  private Button favoriteButton;
  private Button uploadButton;
  private Button accountButton;
  /**
   * All six bounds are set in init and read by hit testing and drawing; before init they are zero.
   */
  private int panelX0, panelX1; // left preview region
  private int contentY0, contentY1; // shared vertical band
  private int gridX0, gridX1; // right grid region
  /**
   * Preview rotation in degrees; dragging adds to it freely, while auto-spin wraps it back into 0
   * to 360.
   */
  private float manualYaw = 180f;
  /**
   * Starts at 0, so auto-spin begins at once until the first drag.
   */
  private long lastDragAt;
  private boolean draggingPreview;

  // Text colours.
  private static final int COLOR_RED = 0xFFFF5555;
  private static final int COLOR_AQUA = 0xFF55FFFF;
  private static final int COLOR_WHITE = 0xFFFFFFFF;
  private static final int COLOR_GRAY = 0xFFA0A0A0;
  private static final int COLOR_GREEN = 0xFF55FF55;
  private static final int COLOR_GOLD = 0xFFFFAA00;

  public CapeScreen(Screen parent) {
    // The same title key is drawn again in bold by extractRenderState.
    super(Component.translatable("cloak.title"));
    this.parent = parent;
    this.core = CloakClient.get().core();
    this.textures = CloakClient.get().textures();
    // Loading starts at construction, so data may already be arriving while init lays out the
    // widgets.
    reload();
  }

  // ---- data ----

  private void reload() {
    loading = true;
    setStatus(Component.translatable("cloak.status.loading"), COLOR_GRAY);
    // Passes null to the catalog call; the catalog is needed by every tab except My uploads and
    // Favorites.
    CompletableFuture<CatalogResponse> cat = core.api().catalog(null);
    // Unlinked users get an already-completed null result, so the combine below still fires and
    // their personal lists stay as they were.
    CompletableFuture<MyCapesResponse> mine = core.isLinked()
        ? core.api().myCapes() : CompletableFuture.completedFuture(null);
    // Refresh the account (premium + equipped) in parallel.
    core.refreshAccount();
    // Drop the cached resolution of the local player's cape so it is fetched again.
    var local = core.platform().localPlayerId();
    if (local != null) {
      core.resolver().invalidate(local);
    }

    // A failing personal request is turned into null so it cannot fail the whole load; only a
    // catalog failure reaches the error branch. The two results are packed into an Object array
    // and cast back on the client thread.
    cat.thenCombine(mine.exceptionally(e -> null), (c, m) -> new Object[]{c, m})
        .whenComplete((res, err) -> minecraft.execute(() -> {
          loading = false;
          if (err != null) {
            ApiException e = ApiException.from(err);
            setStatus(Component.translatable(e.isNetwork() ? "cloak.status.offline" : "cloak.status.error", e.getMessage()),
                COLOR_RED);
            return;
          }
          // res is non-null here because err was null, so the catalog response always exists on
          // this path.
          CatalogResponse c = (CatalogResponse) res[0];
          MyCapesResponse m = (MyCapesResponse) res[1];
          this.catalog = c.capes == null ? List.of() : c.capes;
          // A null response, from being unlinked or a failed request, leaves the previous uploads,
          // favorites and premium flag untouched.
          if (m != null) {
            this.uploads = m.uploads == null ? List.of() : m.uploads;
            this.favoriteCapes = m.favorites == null ? List.of() : m.favorites;
            favoriteIds.clear();
            if (m.favoriteIds != null) favoriteIds.addAll(m.favoriteIds);
            this.premium = m.premium;
          }
          setStatus(Component.empty(), COLOR_GRAY);
          refreshVisible();
        }));
  }

  /**
   * Rebuilds visible from the loaded lists for the current tab. Animated merges catalog and
   * uploads, catalog entries first. Scroll is reset to the top. An existing selection is kept even
   * if it is not in the new list; with no selection, the equipped cape is auto-selected if this
   * tab contains it.
   */
  private void refreshVisible() {
    List<Cape> list = new ArrayList<>();
    switch (tab) {
      case FEATURED -> catalog.stream().filter(c -> c.featured).forEach(list::add);
      case PREMADE -> list.addAll(catalog);
      case MINE -> list.addAll(uploads);
      case ANIMATED -> {
        catalog.stream().filter(c -> c.animated).forEach(list::add);
        uploads.stream().filter(c -> c.animated).forEach(list::add);
      }
      case FAVORITES -> list.addAll(favoriteCapes);
    }
    this.visible = list;
    this.scroll = 0;
    if (selected == null) {
      String equipped = equippedId();
      selected = list.stream().filter(c -> c.id.equals(equipped)).findFirst().orElse(null);
      updatePreview();
    }
  }

  private ApiModels.ResolvedCape resolved(Cape cape) {
    return resolvedCache.computeIfAbsent(cape.hash + cape.id, k -> cape.toResolved());
  }

  /**
   * Reads the resolver's entry for the local player; with no player or no entry the result is
   * null, which the callers treat as nothing equipped.
   */
  private String equippedId() {
    var local = core.platform().localPlayerId();
    var r = local == null ? null : core.resolver().get(local);
    return r == null ? null : r.capeId;
  }

  /**
   * Searches catalog, then uploads, then favorites and returns the first id match, so a cape
   * present in several lists resolves to its catalog copy.
   */
  private Cape findCape(String id) {
    if (id == null) return null;
    for (List<Cape> l : List.of(catalog, uploads, favoriteCapes)) {
      for (Cape c : l) {
        if (c.id.equals(id)) return c;
      }
    }
    return null;
  }

  // ---- layout ----

  @Override
  protected void init() {
    // Top tab row.
    int tabW = Math.min(76, (width - 20) / Tab.values().length - 4);
    int tabsTotal = Tab.values().length * (tabW + 4) - 4;
    int tx = (width - tabsTotal) / 2;
    // init runs again on every resize, and addRenderableWidget adds new widgets each time, so the
    // map is cleared to hold only the current buttons.
    tabButtons.clear();
    for (Tab t : Tab.values()) {
      Button b = Button.builder(Component.translatable(t.key), btn -> selectTab(t))
          .bounds(tx, 32, tabW, 20).build();
      tabButtons.put(t, addRenderableWidget(b));
      tx += tabW + 4;
    }

    // Content region: left preview, right grid.
    contentY0 = 58;
    // Leaves 46 pixels at the bottom for the status line at height - 40 and the button row at
    // height - 26.
    contentY1 = height - 46;
    panelX0 = 10;
    // The preview panel is a quarter of the width, clamped to 96..150; at width 400 it spans
    // 10..110 and the grid spans 120..390.
    panelX1 = panelX0 + Math.max(96, Math.min(150, width / 4));
    gridX0 = panelX1 + 10;
    gridX1 = width - 10;

    // Bottom action row.
    int y = height - 26;
    // Seven buttons share the row; at width 400 this gives 356 / 7 = 50, raised to the minimum of
    // 52.
    int bw = Math.max(52, Math.min(86, (width - 20 - 24) / 7));
    int x = 10;
    equipButton = addRenderableWidget(Button.builder(Component.translatable("cloak.button.equip"), b -> equipSelected())
        .bounds(x, y, bw, 20).build());
    x += bw + 4;
    unequipButton = addRenderableWidget(Button.builder(Component.translatable("cloak.button.unequip"), b -> unequip())
        .bounds(x, y, bw, 20).build());
    x += bw + 4;
    favoriteButton = addRenderableWidget(Button.builder(Component.translatable("cloak.button.favorite"), b -> toggleFavorite())
        .bounds(x, y, bw, 20).build());
    x += bw + 4;
    addRenderableWidget(Button.builder(Component.translatable("cloak.button.refresh"), b -> reload())
        .bounds(x, y, bw, 20).build());
    x += bw + 4;
    uploadButton = addRenderableWidget(Button.builder(Component.translatable("cloak.button.upload"), b -> upload())
        .bounds(x, y, bw, 20)
        .tooltip(Tooltip.create(Component.translatable("cloak.tooltip.upload")))
        .build());
    x += bw + 4;
    accountButton = addRenderableWidget(Button.builder(Component.translatable("cloak.button.account"), b -> manageAccount())
        .bounds(x, y, bw, 20).build());
    // The Done button is right-aligned rather than following x, so it stays at the edge however
    // wide the row is.
    addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
        .bounds(width - 10 - bw, y, bw, 20).build());

    updateButtons();
    updatePreview(); // back from the link screen: removed() cleared the preview
  }

  /**
   * Also writes lastTab, which is what lets a later screen reopen on this tab.
   */
  private void selectTab(Tab t) {
    this.tab = t;
    lastTab = t;
    refreshVisible();
    updateButtons();
  }

  /**
   * Called every tick, so button states follow async results without each callback having to
   * update them. The early return covers calls before init, when only the tab map may be filled.
   * Equip stays active for unlinked users because equipSelected redirects them to the link screen.
   */
  private void updateButtons() {
    boolean linked = core.isLinked();
    tabButtons.forEach((t, b) -> b.active = t != tab);
    if (equipButton == null) return;
    String equipped = equippedId();
    equipButton.active = selected != null && !selected.id.equals(equipped);
    unequipButton.active = linked && equipped != null;
    favoriteButton.active = linked && selected != null;
    favoriteButton.setMessage(Component.translatable(
        selected != null && favoriteIds.contains(selected.id)
            ? "cloak.button.unfavorite" : "cloak.button.favorite"));
    accountButton.setMessage(Component.translatable(linked ? "cloak.button.account" : "cloak.button.link"));
    uploadButton.active = true; // upload always shows feedback (link/premium gate)
  }

  @Override
  public void tick() {
    updateButtons();
  }

  private void select(Cape cape) {
    this.selected = cape;
    updatePreview();
    updateButtons();
  }

  /**
   * With a selection, the preview shows that cape and its texture is prefetched for the grid card;
   * without one, it falls back to the local player's resolved cape, or null with no player.
   */
  private void updatePreview() {
    if (selected != null) {
      var r = resolved(selected);
      CapeRenderHook.setPreview(r);
      textures.prefetch(r);
    } else {
      var local = core.platform().localPlayerId();
      CapeRenderHook.setPreview(local == null ? null : core.resolver().get(local));
    }
  }

  // ---- actions ----

  private void equipSelected() {
    // Unlinked users are sent to LinkScreen with this screen as its parent, so they come back here
    // afterwards.
    if (selected == null) return;
    if (!core.isLinked()) {
      Compat.setScreen(minecraft, new LinkScreen(this, Component.translatable("cloak.link.required")));
      return;
    }
    setStatus(Component.translatable("cloak.status.working"), COLOR_GRAY);
    // The equip result is not applied to any local field; the equipped state is read back from the
    // resolver on later draws and ticks.
    core.equip(selected).whenComplete((v, err) -> minecraft.execute(() -> {
      if (err != null) showError(err);
      else {
        setStatus(Component.translatable("cloak.status.equipped"), COLOR_GREEN);
      }
      updateButtons();
    }));
  }

  private void unequip() {
    core.unequip().whenComplete((v, err) -> minecraft.execute(() -> {
      if (err != null) showError(err);
      else {
        setStatus(Component.translatable("cloak.status.unequipped"), COLOR_GREEN);
        // Clearing the selection makes updatePreview show the player's resolved cape instead of
        // the unequipped one.
        selected = null;
        updatePreview();
      }
      updateButtons();
    }));
  }

  private void toggleFavorite() {
    if (selected == null) return;
    // The cape and the add/remove direction are captured before the request, so a selection change
    // while it is in flight does not alter what gets updated.
    Cape cape = selected;
    boolean add = !favoriteIds.contains(cape.id);
    core.api().favorite(cape.id, add).whenComplete((v, err) -> minecraft.execute(() -> {
      if (err != null) {
        showError(err);
        return;
      }
      // Local state is changed only after the server confirms; it is rebuilt as a copy because
      // favoriteCapes may be immutable.
      List<Cape> favs = new ArrayList<>(favoriteCapes);
      if (add) {
        favoriteIds.add(cape.id);
        favs.add(cape);
      } else {
        favoriteIds.remove(cape.id);
        favs.removeIf(c -> c.id.equals(cape.id));
      }
      favoriteCapes = favs;
      // Other tabs do not list favorites, so only the Favorites tab needs rebuilding; hearts on
      // cards read favoriteIds directly.
      if (tab == Tab.FAVORITES) refreshVisible();
      updateButtons();
    }));
  }

  /** Upload button: unlinked users get the link flow, free users a premium notice, and
   *  premium users the drop hint plus the website's upload page. */
  private void upload() {
    if (!core.isLinked()) {
      Compat.setScreen(minecraft, new LinkScreen(this, Component.translatable("cloak.link.required")));
      return;
    }
    // premium comes from the last successful personal load, so it stays false until one has
    // completed.
    if (!premium) {
      setStatus(Component.translatable("cloak.status.premium"), COLOR_GOLD);
      return;
    }
    setStatus(Component.translatable("cloak.status.drop_hint"), COLOR_AQUA);
    // The user confirms before the website's dashboard upload page opens.
    ConfirmLinkScreen.confirmLinkNow(this,
        URI.create(core.config().websiteUrl + "/dashboard#upload"));
  }

  private void manageAccount() {
    Compat.setScreen(minecraft, new LinkScreen(this, null));
  }

  /**
   * Drag-and-drop upload: dropping a PNG/GIF anywhere on the screen uploads the first file if
   * the user is linked. Files over 4 MB are rejected before sending.
   */
  @Override
  public void onFilesDrop(List<Path> paths) {
    // Only the first dropped file is used; the rest are ignored.
    if (paths.isEmpty()) return;
    if (!core.isLinked()) {
      setStatus(Component.translatable("cloak.link.required"), COLOR_GOLD);
      return;
    }
    Path file = paths.get(0);
    String name = file.getFileName().toString();
    // The extension check ignores case, so "Cape.PNG" is accepted; the file's contents are not
    // checked here.
    if (!name.toLowerCase(Locale.ROOT).endsWith(".png") && !name.toLowerCase(Locale.ROOT).endsWith(".gif")) {
      setStatus(Component.translatable("cloak.status.bad_file"), COLOR_RED);
      return;
    }
    setStatus(Component.translatable("cloak.status.uploading"), COLOR_GRAY);
    CompletableFuture
        .supplyAsync(() -> {
          try {
            if (Files.size(file) > 4 * 1024 * 1024) {
              throw new ApiException(413, "too_large", "That file is too large (max 4 MB).", 0);
            }
            return Files.readAllBytes(file);
          } catch (IOException e) {
            throw new ApiException(400, "unreadable", "Could not read that file.", 0);
          }
        })
        .thenCompose(bytes -> core.api().upload(bytes, name, stripExtension(name)))
        .whenComplete((res, err) -> minecraft.execute(() -> {
          if (err != null) {
            showError(err);
            return;
          }
          setStatus(Component.translatable("cloak.status.uploaded"), COLOR_GREEN);
          // Put the new upload at the front of "My uploads" and select it.
          List<Cape> list = new ArrayList<>(uploads);
          list.add(0, res.cape);
          uploads = list;
          // Switches the visible tab to My uploads directly, without going through selectTab, so
          // lastTab and the tab button states are not changed here.
          tab = Tab.MINE;
          selected = res.cape;
          refreshVisible();
          updatePreview();
        }));
  }

  /**
   * Cuts at the last dot only when it is not the first character: "my.cape.png" gives "my.cape",
   * while ".png" stays ".png". The base is then cut to 40 characters.
   */
  private static String stripExtension(String name) {
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    return base.length() > 40 ? base.substring(0, 40) : base;
  }

  /**
   * Checks run in a fixed order, premium first, then network, then unauthorized, so an error
   * matching several gets the first message; anything else shows the server's message text.
   */
  private void showError(Throwable err) {
    ApiException e = ApiException.from(err);
    if (e.isPremiumRequired()) setStatus(Component.translatable("cloak.status.premium"), COLOR_GOLD);
    else if (e.isNetwork()) setStatus(Component.translatable("cloak.status.offline"), COLOR_RED);
    else if (e.isUnauthorized()) setStatus(Component.translatable("cloak.link.required"), COLOR_GOLD);
    else setStatus(Component.literal(e.getMessage()), COLOR_RED);
  }

  private void setStatus(Component text, int color) {
    this.status = text;
    this.statusColor = color;
  }

  // ---- grid layout / hit testing ----

  private static final int CARD_W = 56;
  /**
   * A card is 56 by 80 pixels with a 6 pixel gap; the grid, hit testing, scroll limits and
   * keyboard navigation all use these three values.
   */
  private static final int CARD_H = 80;
  private static final int GAP = 6;

  private int columns() {
    // Adding one GAP counts the last card, which has no gap after it. A 270 pixel grid gives 276 /
    // 62 = 4 columns; at least one column is returned even when the grid is narrower than a card.
    return Math.max(1, (gridX1 - gridX0 + GAP) / (CARD_W + GAP));
  }

  private int maxScroll() {
    int rows = (visible.size() + columns() - 1) / columns();
    // Content height minus the view height, which is the content band less 8 pixels of padding.
    // Example: 10 capes in 4 columns make 3 rows, 3 * 86 - 6 = 252; with a 188 pixel view,
    // maxScroll is 64.
    return Math.max(0, rows * (CARD_H + GAP) - GAP - (contentY1 - contentY0 - 8));
  }

  private Cape cardAt(double mx, double my) {
    // Clicks outside the grid region are rejected first, so the column and row math only runs for
    // points inside it.
    if (mx < gridX0 || mx >= gridX1 || my < contentY0 || my >= contentY1) return null;
    int cols = columns();
    int x0 = gridStartX(cols);
    int col = (int) Math.floor((mx - x0) / (CARD_W + GAP));
    int row = (int) Math.floor((my - contentY0 - 4 + scroll) / (CARD_H + GAP));
    // Rejects the 6px gap to the right of a card, so a click between two cards selects nothing.
    // Negative columns come from clicks left of the centred grid; flooring keeps them negative.
    if (col < 0 || col >= cols || mx - x0 - col * (CARD_W + GAP) > CARD_W) return null;
    // Same rejection for the vertical 6px gap under a card; the 4 pixel top padding matches the y
    // offset drawGrid uses for cards.
    if (my - contentY0 - 4 + scroll - row * (CARD_H + GAP) > CARD_H) return null;
    int idx = row * cols + col;
    // The bounds check rejects empty slots in the last row and points below the last card.
    return idx >= 0 && idx < visible.size() ? visible.get(idx) : null;
  }

  private int gridStartX(int cols) {
    // Centres the columns: 4 columns use 4 * 62 - 6 = 242 pixels, so in a 270 pixel grid the first
    // card starts 14 pixels in.
    int used = cols * (CARD_W + GAP) - GAP;
    return gridX0 + (gridX1 - gridX0 - used) / 2;
  }

  // ---- input ----

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Widgets get the click first, so buttons over the content band take priority over dragging or
    // card selection.
    if (super.mouseClicked(event, doubleClick)) return true;
    // Any press inside the preview panel starts a drag, whatever the button.
    if (event.x() >= panelX0 && event.x() < panelX1 && event.y() >= contentY0 && event.y() < contentY1) {
      draggingPreview = true;
      return true;
    }
    Cape cape = cardAt(event.x(), event.y());
    if (cape != null) {
      select(cape);
      // A double-click both selects the card and equips it through the same path as the Equip
      // button.
      if (doubleClick) equipSelected();
      return true;
    }
    return false;
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    // Cleared on every release, even one a widget handles, so a drag cannot stay stuck on.
    draggingPreview = false;
    return super.mouseReleased(event);
  }

  @Override
  public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
    if (draggingPreview) {
      // 2.5 degrees of rotation per pixel dragged horizontally; vertical movement is ignored.
      manualYaw += (float) dx * 2.5f;
      lastDragAt = System.currentTimeMillis();
      return true;
    }
    return super.mouseDragged(event, dx, dy);
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double sx, double sy) {
    // The whole area right of the preview counts as the grid, including the header and button
    // rows; each wheel step moves 24 pixels, clamped to 0..maxScroll.
    if (mx >= gridX0) {
      scroll = Math.max(0, Math.min(maxScroll(), scroll - sy * 24));
      return true;
    }
    return super.mouseScrolled(mx, my, sx, sy);
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    int key = event.key();
    // Arrow/Enter navigation across the grid (not while a widget has focus).
    if (!visible.isEmpty() && getFocused() == null) {
      // With no selection idx is -1, so right and down go to the first card, and up and left clamp
      // to it.
      int idx = selected == null ? -1 : visible.indexOf(selected);
      int cols = columns();
      // Integer.MIN_VALUE marks that no arrow key was pressed, since every real target is clamped
      // into the list's range.
      int next = Integer.MIN_VALUE;
      if (key == 262) next = idx + 1; // right
      else if (key == 263) next = idx - 1; // left
      else if (key == 264) next = idx < 0 ? 0 : idx + cols; // down
      else if (key == 265) next = idx - cols; // up
      if (next != Integer.MIN_VALUE) {
        // Out-of-range targets are clamped, so right on the last card stays put, and down from the
        // last row lands on the final card.
        select(visible.get(Math.max(0, Math.min(visible.size() - 1, next))));
        ensureVisible(visible.indexOf(selected));
        return true;
      }
      if ((key == 257 || key == 335) && selected != null) { // enter / keypad enter
        equipSelected();
        return true;
      }
    }
    return super.keyPressed(event);
  }

  /**
   * Scrolls the least amount needed to show the card's whole row, then clamps to the valid scroll
   * range. Row positions here leave out the 4 pixel top padding used when drawing.
   */
  private void ensureVisible(int idx) {
    int row = idx / columns();
    int top = row * (CARD_H + GAP);
    int viewH = contentY1 - contentY0 - 8;
    if (top < scroll) scroll = top;
    else if (top + CARD_H > scroll + viewH) scroll = top + CARD_H - viewH;
    scroll = Math.max(0, Math.min(maxScroll(), scroll));
  }

  @Override
  public void onClose() {
    // Clearing before switching screens makes sure the player's real cape is drawn again once the
    // picker is gone.
    CapeRenderHook.clearPreview();
    Compat.setScreen(minecraft, parent);
  }

  @Override
  public void removed() {
    CapeRenderHook.clearPreview();
    super.removed();
  }

  @Override
  public boolean isPauseScreen() {
    // Returning true lets the game pause while the picker is open, as with other pause screens.
    return true;
  }

  // ---- rendering ----

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    // Header.
    g.centeredText(font, Component.translatable("cloak.title").withStyle(ChatFormatting.BOLD), width / 2, 8, COLOR_WHITE);
    g.centeredText(font, Component.translatable("cloak.subtitle"), width / 2, 20, COLOR_GRAY);

    // Two panels (left preview / right grid).
    drawPanel(g, panelX0, contentY0, panelX1, contentY1);
    // The grid panel extends 4 pixels past the grid on each side, which leaves room for the scroll
    // thumb drawn at gridX1 + 1.
    drawPanel(g, gridX0 - 4, contentY0, gridX1 + 4, contentY1);

    // Left: live 3D preview.
    drawPreview(g);

    // Panels and preview are drawn before the widgets so the widgets appear over them; the grid is
    // drawn afterwards.
    super.extractRenderState(g, mouseX, mouseY, partialTick); // tabs + buttons

    // Right: scrollable cape grid.
    drawGrid(g, mouseX, mouseY);

    // The status line is centred on the grid rather than the screen and only drawn when non-empty.
    if (!status.getString().isEmpty()) {
      g.centeredText(font, status, (gridX0 + gridX1) / 2, height - 40, statusColor);
    }
  }

  /**
   * A translucent dark fill with a one-pixel faint white border; line end points are inclusive,
   * hence the x1 - 1 and y1 - 1.
   */
  private static void drawPanel(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
    g.fill(x0, y0, x1, y1, 0x88000000);
    g.horizontalLine(x0, x1 - 1, y0, 0x40FFFFFF);
    g.horizontalLine(x0, x1 - 1, y1 - 1, 0x40FFFFFF);
    g.verticalLine(x0, y0, y1 - 1, 0x40FFFFFF);
    g.verticalLine(x1 - 1, y0, y1 - 1, 0x40FFFFFF);
  }

  private void drawPreview(GuiGraphicsExtractor g) {
    int cx = (panelX0 + panelX1) / 2;
    // The bottom 34 pixels of the panel are kept for two text lines, at infoY and infoY + 12.
    int infoY = contentY1 - 34;
    if (minecraft.player != null) {
      // Auto-spin resumes 2.5 seconds after the last drag, advancing 1.2 degrees per elapsed
      // real-time tick.
      boolean autoSpin = System.currentTimeMillis() - lastDragAt > 2500 && !draggingPreview;
      if (autoSpin) {
        manualYaw = (manualYaw + minecraft.getDeltaTracker().getRealtimeDeltaTicks() * 1.2f) % 360f;
      }
      // The model size is a third of the preview height, clamped to 30..60; a 162 pixel area gives
      // 54.
      int size = Math.max(30, Math.min(60, (infoY - contentY0) / 3));
      PlayerPreview.draw(
          g, panelX0 + 2, contentY0 + 4, panelX1 - 2, infoY - 2, size, manualYaw, minecraft.player);
    } else {
      g.centeredText(font, Component.translatable("cloak.preview.no_player"), cx, (contentY0 + infoY) / 2, COLOR_GRAY);
    }
    // Selected / equipped line.
    Cape equipped = findCape(equippedId());
    Component line1 = selected != null
        ? Component.literal(trim(selected.name, panelX1 - panelX0 - 8))
        : Component.translatable("cloak.preview.none");
    g.centeredText(font, line1, cx, infoY, COLOR_WHITE);
    // The equipped name gets 60 pixels less room than the selected name to leave space for the
    // translated label around it.
    Component line2 = equipped != null
        ? Component.translatable("cloak.preview.equipped", trim(equipped.name, panelX1 - panelX0 - 60)).withStyle(ChatFormatting.GREEN)
        : Component.translatable(core.isLinked() ? "cloak.preview.nothing_equipped" : "cloak.preview.not_linked")
            .withStyle(ChatFormatting.GRAY);
    g.centeredText(font, line2, cx, infoY + 12, COLOR_WHITE);
  }

  private void drawGrid(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    int midX = (gridX0 + gridX1) / 2;
    int midY = (contentY0 + contentY1) / 2;
    // Skeleton cards appear only on a load with no catalog yet; during a refresh the existing
    // cards stay on screen.
    if (loading && catalog.isEmpty()) {
      drawSkeletons(g);
      return;
    }
    if (visible.isEmpty()) {
      String key = switch (tab) {
        // The empty text for My uploads depends on the link and premium state, so unlinked and
        // free users are told what they need.
        case MINE -> core.isLinked() ? (premium ? "cloak.empty.mine" : "cloak.empty.mine_free") : "cloak.empty.link";
        case FAVORITES -> "cloak.empty.favorites";
        default -> "cloak.empty.generic";
      };
      g.centeredText(font, Component.translatable(key), midX, midY - 4, COLOR_GRAY);
      return;
    }

    int cols = columns();
    int x0 = gridStartX(cols);
    String equipped = equippedId();
    Cape hovered = cardAt(mouseX, mouseY);

    // The scissor clips cards that are partly scrolled out of the panel; the skip test in the loop
    // avoids drawing cards that are entirely outside.
    g.enableScissor(gridX0 - 4, contentY0 + 1, gridX1 + 4, contentY1 - 1);
    for (int i = 0; i < visible.size(); i++) {
      int row = i / cols;
      int col = i % cols;
      int x = x0 + col * (CARD_W + GAP);
      int y = contentY0 + 4 + row * (CARD_H + GAP) - (int) scroll;
      if (y + CARD_H < contentY0 || y > contentY1) continue;
      Cape cape = visible.get(i);
      // Hovered and selected are matched by object identity, while equipped is matched by id.
      drawCard(g, cape, x, y, cape == hovered, cape == selected, cape.id.equals(equipped));
    }
    g.disableScissor();

    // Scroll indicator.
    if (maxScroll() > 0) {
      int trackH = contentY1 - contentY0 - 4;
      // The thumb is as large a share of the track as the view is of the content, with a minimum
      // of 16 pixels. Example: track 192, maxScroll 64 gives 192 * 192 / 256 = 144.
      int thumbH = Math.max(16, trackH * trackH / (trackH + maxScroll()));
      // Scroll divided by maxScroll gives the 0 to 1 position along the free part of the track.
      int thumbY = contentY0 + 2 + (int) ((trackH - thumbH) * (scroll / maxScroll()));
      g.fill(gridX1 + 1, thumbY, gridX1 + 3, thumbY + thumbH, 0xAAFFFFFF);
    }

    // Tooltip (hovered card).
    if (hovered != null) {
      List<Component> lines = new ArrayList<>();
      lines.add(Component.literal(hovered.name).withStyle(ChatFormatting.WHITE));
      if (hovered.creator != null)
        lines.add(Component.translatable("cloak.tooltip.creator", hovered.creator).withStyle(ChatFormatting.GRAY));
      lines.add(Component.translatable("custom".equals(hovered.kind) ? "cloak.tooltip.custom" : "cloak.tooltip.premade")
          .withStyle(ChatFormatting.GRAY));
      lines.add(Component.translatable(hovered.animated ? "cloak.tooltip.animated" : "cloak.tooltip.static")
          .withStyle(hovered.animated ? ChatFormatting.AQUA : ChatFormatting.GRAY));
      if (hovered.premium) lines.add(Component.translatable("cloak.tooltip.premium").withStyle(ChatFormatting.GOLD));
      g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }
  }

  private void drawCard(GuiGraphicsExtractor g, Cape cape, int x, int y,
                        boolean hovered, boolean isSelected, boolean isEquipped) {
    // Selection shows through a brighter fill than hover, and an unmarked card has a faint dark
    // fill.
    int bg = isSelected ? 0x66FFFFFF : (hovered ? 0x40FFFFFF : 0x30000000);
    g.fill(x, y, x + CARD_W, y + CARD_H, bg);
    // Border priority: equipped green beats selected white, which beats the faint default.
    int border = isEquipped ? COLOR_GREEN : (isSelected ? COLOR_WHITE : 0x50FFFFFF);
    g.horizontalLine(x, x + CARD_W - 1, y, border);
    g.horizontalLine(x, x + CARD_W - 1, y + CARD_H - 1, border);
    g.verticalLine(x, y, y + CARD_H - 1, border);
    g.verticalLine(x + CARD_W - 1, y, y + CARD_H - 1, border);

    // Cape front face from the resolved texture; a pulsing placeholder while it loads.
    int tw = 30;
    int th = 48;
    int tx = x + (CARD_W - tw) / 2;
    int ty = y + 6;
    ApiModels.ResolvedCape r = resolved(cape);
    Identifier tex = textures.frame(r);
    if (tex != null) {
      // The cape's front face, u 1 to 11 of 64 and v 1 to 17 of 32 (blit takes u0, u1, v0, v1),
      // fills the 30x48 card preview.
      g.blit(tex, tx, ty, tx + tw, ty + th,
          1f / 64f, 11f / 64f, 2f / 64f, 34f / 64f);
    } else {
      g.fill(tx, ty, tx + tw, ty + th, 0x40FFFFFF);
      // Shows 0 to 3 dots, changing every 300 ms, while the texture is not ready.
      int dots = (int) ((System.currentTimeMillis() / 300) % 4);
      g.centeredText(font, ".".repeat(dots), tx + tw / 2, ty + th / 2 - 4, COLOR_GRAY);
    }

    // Name (trimmed).
    g.centeredText(font, trim(cape.name, CARD_W - 4), x + CARD_W / 2, y + CARD_H - 22, COLOR_WHITE);

    // Badges.
    int iconY = y + CARD_H - 11;
    if (cape.animated) g.text(font, "\u25B6", x + 4, iconY, COLOR_AQUA, true); // ▶
    if (cape.premium) g.text(font, "\u2605", x + CARD_W - 10, iconY, COLOR_GOLD, true); // ★
    if (favoriteIds.contains(cape.id)) g.text(font, "\u2665", x + CARD_W / 2 - 3, iconY, COLOR_RED, true); // ♥
    if (isEquipped) g.text(font, "\u2714", x + 3, y + 3, COLOR_GREEN, true); // ✔
  }

  private void drawSkeletons(GuiGraphicsExtractor g) {
    int cols = columns();
    int x0 = gridStartX(cols);
    // The alpha pulses between 32 and 56: (sin + 1) / 2 goes from 0 to 1 and scales 24; shifting
    // it into the top byte gives a translucent white.
    int pulse = (int) (32 + 24 * (Math.sin(System.currentTimeMillis() / 250.0) + 1) / 2);
    int color = (pulse << 24) | 0x00FFFFFF;
    // At most two rows of placeholders, stopping at the first card that does not fit the content
    // band.
    for (int i = 0; i < cols * 2; i++) {
      int x = x0 + (i % cols) * (CARD_W + GAP);
      int y = contentY0 + 4 + (i / cols) * (CARD_H + GAP);
      if (y + CARD_H > contentY1) break;
      g.fill(x, y, x + CARD_W, y + CARD_H, color);
    }
  }

  private String trim(String s, int maxWidth) {
    if (s == null) return "";
    if (font.width(s) <= maxWidth) return s;
    // The ellipsis width is subtracted first so the cut text plus the ellipsis still fits in
    // maxWidth; null names become an empty string.
    return font.plainSubstrByWidth(s, maxWidth - font.width("\u2026")) + "\u2026";
  }
}
