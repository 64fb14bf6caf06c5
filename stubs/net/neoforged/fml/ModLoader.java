// Stand-in for FML's net.neoforged.fml.ModLoader: finds each mod through META-INF/neoforge.mods.toml on the class path,
// constructs its @Mod class with a mod bus, registers its @EventBusSubscriber classes and posts RegisterPayloadHandlersEvent.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Unlike FML, mods are built in class-path order with no dependency sorting.
 */
public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private ModLoader() {}

    public static void loadMods() throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        Set<String> loaded = new HashSet<>();
        for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
            List<Config> mods;
            try (InputStream in = url.openStream()) {
                mods = new TomlParser().parse(in).get("mods");
            }
            List<Class<?>> classes = scan(Path.of(url.toURI()).getParent().getParent(), loader);
            for (Config mod : mods) {
                String modId = mod.get("modId");
                // A repeated mod id is skipped silently here, where FML stops with an error.
                if (loaded.add(modId)) load(modId, classes);
            }
        }
    }

    private static void load(String modId, List<Class<?>> classes) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            // Only a constructor taking just the mod bus is used; FML also accepts the mod
            // container and dist.
            if (mod != null && mod.value().equals(modId)) c.getConstructor(IEventBus.class).newInstance(modBus);
        }
        // The game is a client with an integrated server, so client subscribers are registered too.
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && sub.modid().equals(modId) && Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
            }
        }
        // Each mod gets its own event in turn, not one shared registration pass.
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** Every class under the class-path root that holds the mods file. */
    private static List<Class<?>> scan(Path root, ClassLoader loader) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                }
            }
        }
        return classes;
    }
}
