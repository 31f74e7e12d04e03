// Stand-in for the host (Minecraft 1.20.1): a resource manager over pack folders, each holding
// assets/<namespace>/...; packs are listed lowest first, so a later pack wins a clash.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    private final List<Path> packs;

    /**
     * Takes plain folder paths, unlike the game's manager, which is built from a pack type and
     * loaded pack objects.
     */
    public MultiPackResourceManager(List<Path> packs) {
        this.packs = List.copyOf(packs);
    }

    private static Path file(Path pack, ResourceLocation id) {
        return pack.resolve("assets").resolve(id.m_135827_()).resolve(id.m_135815_());
    }

    public Set<String> namespaces() {
        Set<String> namespaces = new TreeSet<>();
        for (Path pack : packs) {
            try (Stream<Path> dirs = Files.list(pack.resolve("assets"))) {
                dirs.filter(Files::isDirectory).forEach(dir -> namespaces.add(dir.getFileName().toString().replace("/", "")));
            } catch (IOException ignored) {
                // a pack without assets/ adds no namespace
            }
        }
        return namespaces;
    }

    public boolean has(ResourceLocation id) {
        return getResource(id).isPresent();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = file(packs.get(i), id);
            if (Files.isRegularFile(file)) return Optional.of(new Resource(file));
        }
        return Optional.empty();
    }

    /** getResourceStack: the file from every pack that has it, lowest first. */
    public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> stack = new ArrayList<>();
        for (Path pack : packs) {
            if (Files.isRegularFile(file(pack, id))) stack.add(new Resource(file(pack, id)));
        }
        return stack;
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        Set<String> namespaces = namespaces();
        for (Path pack : packs) {
            for (String namespace : namespaces) {
                Path root = pack.resolve("assets").resolve(namespace);
                if (!Files.isDirectory(root.resolve(folder))) continue;
                try (Stream<Path> files = Files.walk(root.resolve(folder))) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String path = root.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = new ResourceLocation(namespace, path);
                        if (filter.test(id)) found.put(id, new Resource(file));
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return found;
    }
}
