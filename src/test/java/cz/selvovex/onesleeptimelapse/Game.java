package cz.selvovex.onesleeptimelapse;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The stand-in game for one test: the mod and the stand-in are loaded in a class loader of their
 * own, as the game's launcher does, so every game starts with fresh static state.
 */
final class Game {
    static final String MAIN = "net.minecraft.client.main.Main";

    final Path dir;
    final Path configFile;
    private final List<String> lines = new ArrayList<>();
    private final ClassLoader loader;
    private Consumer<String> input;

    Game(Path dir) throws Exception {
        this.dir = dir;
        this.configFile = dir.resolve("config/onesleep.toml");
        loader = new URLClassLoader(new URL[] {Path.of("target/classes").toUri().toURL()}, Game.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null && findResource(name.replace('.', '/') + ".class") != null) c = findClass(name);
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
    }

    /** Starts the game with onesleep.toml holding these lines, or none if null. */
    static Game start(Path dir, String config, boolean paced, String... args) throws Exception {
        Game game = new Game(dir);
        if (config != null) {
            Files.createDirectories(game.configFile.getParent());
            Files.writeString(game.configFile, config);
        }
        return game.start(paced, args);
    }

    @SuppressWarnings("unchecked")
    Game start(boolean paced, String... args) throws Exception {
        input = (Consumer<String>) call(MAIN, "start", dir, paced, (Consumer<String>) lines::add, args);
        return this;
    }

    /** Plays the lines; returns what was printed meanwhile. */
    String run(String... input) {
        int from = lines.size();
        for (String line : input) this.input.accept(line);
        return String.join("\n", lines.subList(from, lines.size()));
    }

    Object call(String className, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(null, args);
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** night-config writes the file in the background, about a second after a save. */
    String awaitConfig(Predicate<String> written) throws Exception {
        String text = "";
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            text = Files.exists(configFile) ? Files.readString(configFile) : "";
            if (written.test(text)) break;
        }
        return text;
    }
}
