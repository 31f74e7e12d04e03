// Stand-in for the host (Minecraft 1.20.1): the resources of the enabled packs.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** getResource: the file from the highest pack that has it. */
    Optional<Resource> getResource(ResourceLocation id);

    /** listResources: every assets/&lt;ns&gt;/&lt;folder&gt;/** file whose id passes; a later pack wins a clash. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);

    /** open */
    default InputStream m_215595_(ResourceLocation id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).m_215507_();
    }
}
