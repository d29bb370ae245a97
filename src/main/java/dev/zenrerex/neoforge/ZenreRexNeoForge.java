package dev.zenrerex.neoforge;

import dev.zenrerex.mc.FrameHooks;
import dev.zenrerex.mc.ZenreRexClient;
import dev.zenrerex.mc.Platform;
import dev.zenrerex.mc.record.RecordingHooks;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * NeoForge entrypoint for Zenrerex.
 *
 * Thin shim: implements Platform (paths + metadata) and forwards client
 * lifecycle events into {@link ZenreRexClient}'s platform-agnostic handlers.  No
 * gameplay logic lives here.
 */
@Mod(value = "zenrerex", dist = Dist.CLIENT)
public final class ZenreRexNeoForge implements Platform {

    private final ModContainer container;

    /**
     * NeoForge calls this constructor with the mod bus and container. Because of dist = CLIENT it
     * runs only on the client, and every listener must be attached here, before the lifecycle
     * events fire.
     */
    public ZenreRexNeoForge(IEventBus modBus, ModContainer container) {
        this.container = container;

        // ── Mod-bus lifecycle events ──────────────────────────────────────────
        modBus.addListener(FMLClientSetupEvent.class,
                e -> e.enqueueWork(() -> ZenreRexClient.init(this)));

        // This event fires once during loading, so only mappings returned at that point get
        // registered.
        modBus.addListener(RegisterKeyMappingsEvent.class,
                e -> ZenreRexClient.keyMappings().forEach(e::register));

        // The cast picks the single-method reload interface, so the method reference compiles as a
        // listener.
        modBus.addListener(RegisterClientReloadListenersEvent.class,
                e -> e.registerReloadListener(
                        (ResourceManagerReloadListener) ZenreRexClient::onResourceReload));

        // ── NeoForge bus: game-loop, session, and screen events ───────────────
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                e -> ZenreRexClient.onEndTick(Minecraft.getInstance()));

        // Post fires after the HUD has been drawn, so the overlay renders on top of it.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class,
                e -> ZenreRexClient.onHud(e.getGuiGraphics(), e.getPartialTick()));

        // Fires when the client leaves a world or server.
        NeoForge.EVENT_BUS.addListener(
                ClientPlayerNetworkEvent.LoggingOut.class,
                e -> ZenreRexClient.onDisconnect());

        // ScreenEvent.Init.Post fires after the screen has built its own widgets.
        NeoForge.EVENT_BUS.addListener(
                ScreenEvent.Init.Post.class,
                e -> ZenreRexClient.onScreenInit(
                        e.getScreen(),
                        e.getScreen().width,
                        e.getScreen().height,
                        e::addListener));   // lets the handler add widgets to the screen

        // Around each frame: the replay render queue runs before it, video capture after it.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> FrameHooks.beforeFrame());
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, e -> FrameHooks.afterFrame());

        // Saves the project and config, finishes a recording and stops the MCP server.
        NeoForge.EVENT_BUS.addListener(GameShuttingDownEvent.class, e -> ZenreRexClient.onStopping());

        NeoForge.EVENT_BUS.addListener(PlaySoundEvent.class, e -> {
            if (RecordingHooks.active()) RecordingHooks.sound(e.getSound());
        });
    }

    // ── Platform SPI ──────────────────────────────────────────────────────────

    @Override
    public Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public String modVersion() {
        // Comes from the mod's metadata, not from a constant in code.
        return container.getModInfo().getVersion().toString();
    }

    @Override
    public String loaderName() {
        return "NeoForge";
    }
}
