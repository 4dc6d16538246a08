/*
 * Shows a screen that links the player's account through the core with a code typed into a text
 * box, or, once the core reports a link, offers the website dashboard and unlinking instead. init
 * picks one of the two widget sets from core.isLinked(). submit and unlink call the core
 * asynchronously, return to the client thread, set the status line and call rebuildWidgets, so
 * init runs again and picks the other layout. extractRenderState repeats the same linked check on
 * every frame to choose its texts, and onClose goes back to the parent screen.
 */
package dev.cloak.mc.gui;

import dev.cloak.common.CloakCore;
import dev.cloak.common.api.ApiException;
import dev.cloak.common.api.ApiModels;
import dev.cloak.mc.CloakClient;
import dev.cloak.mc.compat.Compat;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * The account-linking flow. The player gets a 6-character code from the website, types it here,
 * and the code is sent to the core to link the account. Once linked, the screen offers the
 * dashboard and unlinking instead.
 */
public class LinkScreen extends Screen {
    private final Screen parent;
    /**
     * May be null, in which case no reason line is drawn under the title.
     */
    private final Component reason;
    private final CloakCore core;

    /**
     * Stays null when the linked layout is built; submit and keyPressed test it before use.
     */
    private EditBox codeBox;
    private Button linkButton;
    /**
     * Status text and its ARGB colour, drawn below the buttons; init never resets them, so a
     * message survives a rebuild.
     */
    private Component status = Component.empty();
    private int statusColor = 0xFFA0A0A0;
    /**
     * True while a link request is pending, so repeat presses of the button or Enter send nothing
     * more.
     */
    private boolean busy;

    public LinkScreen(final Screen parent, final Component reason) {
        super(Component.translatable("cloak.link.title"));
        this.parent = parent;
        this.reason = reason;
        this.core = CloakClient.get().core();
    }

    @Override
    protected void init() {
        final int cx = this.width / 2;
        // Example: a height of 240 gives y = 100, the code box at 100 to 120, the buttons at 128
        // to 148 and the status line at 156.
        int y = this.height / 2 - 20;

        final boolean linked = this.core.isLinked();

        if (!linked) {
            this.codeBox = new EditBox(this.font, cx - 60, y, 120, 20, Component.translatable("cloak.link.code"));
            // Seven characters fit three characters, a hyphen and three more.
            this.codeBox.setMaxLength(7); // ABC-72K
            this.codeBox.setHint(Component.literal("ABC-72K").withStyle(ChatFormatting.DARK_GRAY));
            this.addRenderableWidget(this.codeBox);
            this.setInitialFocus(this.codeBox);

            this.linkButton = this.addRenderableWidget(Button.builder(Component.translatable("cloak.link.button"),
                    b -> this.submit()).bounds(cx - 100, y + 28, 98, 20).build());

            this.addRenderableWidget(Button.builder(Component.translatable("cloak.link.get_code"),
                    b -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(this.core.config().websiteUrl + "/dashboard#link")))
                    .bounds(cx + 2, y + 28, 98, 20).build());
        } else {
            this.addRenderableWidget(Button.builder(Component.translatable("cloak.link.open_dashboard"),
                    b -> ConfirmLinkScreen.confirmLinkNow(this, URI.create(this.core.config().websiteUrl + "/dashboard")))
                    .bounds(cx - 100, y + 4, 200, 20).build());

            this.addRenderableWidget(Button.builder(Component.translatable("cloak.link.unlink"), b -> this.unlink())
                    .bounds(cx - 100, y + 28, 200, 20).build());
        }

        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> this.onClose())
                .bounds(cx - 100, this.height - 30, 200, 20).build());
    }

    private void submit() {
        if (this.busy || this.codeBox == null) return;
        final String code = this.codeBox.getValue().trim();
        // Case-insensitive: three characters from the class, an optional hyphen, then three more,
        // so "abc72k" and "ABC-72K" pass but "ABC-12K" does not, because 1 is outside the class;
        // the code is sent trimmed but otherwise as typed.
        if (!code.matches("(?i)[A-HJ-NP-Z2-9]{3}-?[A-HJ-NP-Z2-9]{3}")) {
            this.setStatus(Component.translatable("cloak.link.invalid"), 0xFFFF5555);
            return;
        }

        this.busy = true;
        // linkButton is non-null here because it is built alongside codeBox in the unlinked
        // layout.
        this.linkButton.active = false;
        this.setStatus(Component.translatable("cloak.link.verifying"), 0xFFA0A0A0);

        // The future may complete on another thread, so the callback is queued with execute and
        // the fields and widgets change on the client thread.
        this.core.link(code).whenComplete((me, err) -> this.minecraft.execute(() -> {
            this.busy = false;
            this.linkButton.active = true;
            if (err != null) {
                // Network failures get the generic offline text; any other failure shows the
                // exception's own message.
                ApiException e = ApiException.from(err);
                this.setStatus(e.isNetwork() ? Component.translatable("cloak.status.offline")
                        : Component.literal(e.getMessage()), 0xFFFF5555);
                return;
            }
            this.setStatus(Component.translatable("cloak.link.success", me.minecraft.username), 0xFF55FF55);
            // Runs init again, which now sees the link and swaps in the dashboard and unlink
            // buttons.
            this.rebuildWidgets();
        }));
    }

    private void unlink() {
        // Sets the unlinked status and rebuilds once the request completes; the result and error
        // are not read.
        this.core.unlink().whenComplete((v, err) -> this.minecraft.execute(() -> {
            this.setStatus(Component.translatable("cloak.link.unlinked"), 0xFFFFFF55);
            this.rebuildWidgets();
        }));
    }

    private void setStatus(Component text, int color) {
        this.status = text;
        this.statusColor = color;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
        final int cx = this.width / 2;
        // Texts are placed at fixed offsets below this point, 84 pixels above the vertical centre.
        final int top = this.height / 2 - 84;

        g.centeredText(this.font, this.title.copy().withStyle(ChatFormatting.BOLD), cx, top, 0xFFFFFFFF);

        if (this.reason != null) {
            g.centeredText(this.font, this.reason, cx, top + 14, 0xFFFFAA00);
        }

        final ApiModels.Me account = this.core.account();

        if (this.core.isLinked()) {
            Component who;
            if (account != null) {
                who = Component.translatable("cloak.link.linked_as", account.username)
                        .append(account.premium ? Component.literal(" \u2605").withStyle(ChatFormatting.GOLD) : Component.empty());
            } else {
                who = Component.translatable("cloak.link.linked");
            }
            g.centeredText(this.font, who, cx, top + 34, 0xFF55FF55);
        } else {
            g.centeredText(this.font, Component.translatable("cloak.link.step1",
                    this.core.config().websiteUrl.replaceFirst("^https?://", "")), cx, top + 30, 0xFFA0A0A0);
            g.centeredText(this.font, Component.translatable("cloak.link.step2"), cx, top + 42, 0xFFA0A0A0);
            g.centeredText(this.font, Component.translatable("cloak.link.privacy"), cx, top + 56, 0xFF808080);
        }

        // The widgets are drawn here, and the status line after them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        g.centeredText(this.font, this.status, cx, this.height / 2 + 36, this.statusColor);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Enter and keypad Enter submit the code while the code box is focused
        if ((event.key() == 257 || event.key() == 335) && this.codeBox != null && this.codeBox.isFocused()) {
            this.submit();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        Compat.setScreen(this.minecraft, this.parent);
    }
}
