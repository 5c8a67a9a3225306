/*
 * The stand-in host's launcher: Minecraft, Fabric Loader and NeoForge can't be had here, so this
 * does what the chosen loader does before the game starts. It reads the mod's metadata, starts the
 * real Mixin with the mod's mixin configs, then runs the game side (standin.game.Game) through
 * HostService's transforming class loader. It touches no game or mod class itself.
 *
 * Usage: Launch fabric|neoforge [script file; standard input when absent or -]
 */
package standin.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launch {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private Launch() {}

    public static void main(String[] args) throws Throwable {
        if (args.length < 1 || !List.of("fabric", "neoforge").contains(args[0])) {
            System.err.println("Usage: Launch fabric|neoforge [script file, or - for standard input]");
            System.exit(2);
        }
        String loader = args[0];
        BufferedReader script = args.length < 2 || args[1].equals("-")
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Path.of(args[1]));

        String id;
        String version;
        List<String> mixins = new ArrayList<>();
        List<String> entrypoints = new ArrayList<>();
        if (loader.equals("fabric")) {
            JsonObject meta = JsonParser.parseString(resource("fabric.mod.json")).getAsJsonObject();
            id = meta.get("id").getAsString();
            version = meta.get("version").getAsString();
            meta.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach(name -> entrypoints.add(name.getAsString()));
            meta.getAsJsonArray("mixins").forEach(config -> mixins.add(config.getAsString()));
        } else {
            String toml = resource("META-INF/neoforge.mods.toml");
            id = tomlStrings(toml, "modId").get(0);
            version = tomlStrings(toml, "version").get(0);
            mixins.addAll(tomlStrings(toml, "config"));
            entrypoints.addAll(clientModClasses(id));
        }

        // The real Mixin, as the loaders start it: our service, the mod's configs, the client side,
        // then the default phase before any game class loads.
        System.setProperty("mixin.service", HostService.class.getName());
        MixinBootstrap.init();
        mixins.forEach(Mixins::addConfiguration);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        HostService service = (HostService) MixinService.getService();
        service.enterPhase(MixinEnvironment.Phase.DEFAULT);

        Thread.currentThread().setContextClassLoader(service.loader());
        try {
            Class.forName("standin.game.Game", true, service.loader())
                    .getMethod("run", String.class, String.class, String.class, List.class, BufferedReader.class)
                    .invoke(null, loader, id, version, entrypoints, script);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = Launch.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("No " + name + " on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Every string value of the key, in order; enough TOML for neoforge.mods.toml. */
    private static List<String> tomlStrings(String toml, String key) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    /**
     * As FML scans a mod: the classes beside neoforge.mods.toml whose @Mod names this mod and
     * includes the client side, read with ASM so that none of them is loaded.
     */
    private static List<String> clientModClasses(String modId) throws Exception {
        URI toml = Launch.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI();
        if (toml.getScheme().equals("jar")) {
            FileSystems.newFileSystem(toml, Map.of());
        }
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(toml).getParent().getParent())) {
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations == null) {
                    continue;
                }
                for (AnnotationNode annotation : node.visibleAnnotations) {
                    if (annotation.desc.equals(MOD_ANNOTATION) && isClientMod(annotation.values, modId)) {
                        found.add(node.name.replace('/', '.'));
                    }
                }
            }
        }
        return found;
    }

    /** values alternates names and values; an enum array holds {descriptor, name} pairs; no dist means both sides. */
    private static boolean isClientMod(List<Object> values, String modId) {
        boolean named = false;
        boolean client = true;
        for (int i = 0; i < values.size(); i += 2) {
            if (values.get(i).equals("value")) {
                named = modId.equals(values.get(i + 1));
            } else if (values.get(i).equals("dist")) {
                client = ((List<?>) values.get(i + 1)).stream().anyMatch(dist -> ((String[]) dist)[1].equals("CLIENT"));
            }
        }
        return named && client;
    }
}
