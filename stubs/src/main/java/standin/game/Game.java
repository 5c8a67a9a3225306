/*
 * The stand-in host's game side, loaded through the transforming class loader: Minecraft joined to
 * a stand-in server that takes the zenbetia:customui channel, the mod booted the way the chosen
 * loader boots it, then the script played one line at a time. The mod's CursorProtocol is reached
 * by reflection, since stubs/ is built before the mod.
 */
package standin.game;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class Game {
    private static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("zenbetia", "customui");
    private static final String PROTOCOL = "com.zenbetia.cursor.CursorProtocol";
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static final Gson GSON = new Gson();

    private final boolean fabric;
    private final Minecraft minecraft;
    private long lastFrame = System.nanoTime();

    private Game(String loader) {
        fabric = loader.equals("fabric");
        minecraft = new Minecraft(new Window(1920, 1080, 2), new ClientPacketListener(Set.of(CHANNEL), Game::serverReceives));
    }

    /** Called by the launcher with what it read from the loader's metadata. */
    public static void run(String loader, String modId, String version, List<String> entrypoints, BufferedReader script)
            throws Exception {
        Game game = new Game(loader);
        game.boot(modId, version, entrypoints);
        for (String line; (line = script.readLine()) != null; ) {
            line = line.strip();
            if (!line.isEmpty() && !line.startsWith("#")) {
                game.play(line);
            }
        }
    }

    private void boot(String modId, String version, List<String> entrypoints) throws Exception {
        if (fabric) {
            FabricLoader.getInstance().addMod(modId, version);
            minecraft.getConnection().setReceiver(ClientPlayNetworking::receive);
            for (String name : entrypoints) {
                ((ClientModInitializer) Class.forName(name).getConstructor().newInstance()).onInitializeClient();
            }
        } else {
            IEventBus modBus = BusBuilder.builder().build();
            minecraft.getConnection().setReceiver(PayloadRegistrar::receive);
            ModContainer container = new ModContainer(() -> new DefaultArtifactVersion(version));
            for (String name : entrypoints) {
                Class.forName(name).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            }
            modBus.post(new RegisterPayloadHandlersEvent());
            modBus.post(new RegisterGuiLayersEvent());
        }
    }

    private void play(String line) throws Exception {
        String[] words = line.split("\\s+");
        MouseHandler mouse = minecraft.mouseHandler;
        long window = minecraft.getWindow().handle();
        switch (words[0]) {
            case "server" -> {
                Class<?> kind = Class.forName(PROTOCOL + "$" + words[1]);
                Object message = GSON.fromJson(line.split("\\s+", 3)[2], kind);
                serverSends((byte[]) protocol("encode", Class.forName(PROTOCOL + "$ServerMessage"), message));
            }
            case "raw" -> serverSends(HexFormat.of().parseHex(words[1]));
            case "bossbar" -> minecraft.gui.hud.getBossOverlay().update(UUID.fromString(words[1]), ComponentSerialization.CODEC
                    .parse(JsonOps.INSTANCE, JsonParser.parseString(line.split("\\s+", 3)[2])).result().orElseThrow());
            case "window" -> minecraft.getWindow().resize(
                    Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            case "mouse" -> mouse.onMove(window, Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "press" -> mouse.onButton(window, Integer.parseInt(words[1]), 1);
            case "release" -> mouse.onButton(window, Integer.parseInt(words[1]), 0);
            case "scroll" -> mouse.onScroll(window, 0, Double.parseDouble(words[1]));
            case "screen" -> minecraft.setScreen(words[1].equals("open") ? new Gui.Screen() : null);
            case "focus" -> minecraft.setWindowActive(words[1].equals("on"));
            case "grab" -> mouse.grabMouse();
            case "frame" -> frames(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "disconnect" -> disconnect();
            default -> throw new IllegalArgumentException("Unknown script line: " + line);
        }
    }

    private void serverSends(byte[] frame) {
        minecraft.getConnection().receive(CHANNEL, Unpooled.wrappedBuffer(frame));
    }

    private static void serverReceives(Identifier channel, ByteBuf frame) {
        try {
            System.out.println("-> " + protocol("decodeClient", byte[].class, ByteBufUtil.getBytes(frame)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object protocol(String method, Class<?> type, Object argument) throws ReflectiveOperationException {
        try {
            return Class.forName(PROTOCOL).getMethod(method, type).invoke(null, argument);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw e;
        }
    }

    /**
     * Frames at 60 a second, each a sixtieth of a second after the last one ended: pending async
     * work settles, queued tasks run, the HUD draws.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            for (long wait; (wait = lastFrame + FRAME_NANOS - System.nanoTime()) > 0; ) {
                LockSupport.parkNanos(wait);
            }
            ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
            minecraft.runTasks();
            minecraft.gui.render(new GuiGraphicsExtractor());
            lastFrame = System.nanoTime();
        }
    }

    private void disconnect() {
        if (fabric) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(minecraft.getConnection(), minecraft);
        } else {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        minecraft.disconnect();
    }
}
