// Stand-in for NeoForge's mod loading (not NeoForge's code): finds the mods on the class path by their
// META-INF/neoforge.mods.toml, constructs each @Mod class and registers each @EventBusSubscriber class on
// the game event bus.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /**
     * Only a config key directly after [[mixins]] in double quotes matches; the game parses the
     * TOML, so comments, single quotes or other keys in between work there.
     */
    private static final Pattern MIXIN_CONFIG = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static boolean loaded;

    private ModLoader() {
    }

    /** The configs named by the [[mixins]] entries of every mod. */
    static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL toml : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            try (InputStream in = toml.openStream()) {
                Matcher m = MIXIN_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) configs.add(m.group(1));
            }
        }
        return configs;
    }

    /** Loads every mod once: the @Mod classes are constructed, then the subscribers registered. */
    public static synchronized void loadMods() throws IOException, URISyntaxException, ReflectiveOperationException {
        if (loaded) return;
        loaded = true;
        List<Class<?>> subscribers = new ArrayList<>();
        for (URL toml : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            Path root = "jar".equals(toml.getProtocol())
                    ? FileSystems.newFileSystem(toml.toURI(), Map.of()).getPath("/")
                    : Path.of(toml.toURI()).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(f -> f.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                // The annotations are read from the bytes, so no mixin class is ever loaded.
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                List<AnnotationNode> annotations = node.visibleAnnotations == null ? List.of() : node.visibleAnnotations;
                for (AnnotationNode a : annotations) {
                    String name = node.name.replace('/', '.');
                    if (a.desc.equals(Type.getDescriptor(Mod.class))) {
                        // Only a public no-argument constructor works here; the game's loader can
                        // also pass the mod bus to a constructor that takes it.
                        Class.forName(name, true, ClassLoader.getSystemClassLoader()).getConstructor().newInstance();
                    } else if (a.desc.equals(Type.getDescriptor(EventBusSubscriber.class))) {
                        subscribers.add(Class.forName(name, true, ClassLoader.getSystemClassLoader()));
                    }
                }
            }
        }
        for (Class<?> subscriber : subscribers) NeoForge.EVENT_BUS.register(subscriber);
    }
}
