// Stand-in for the physics library's SubLevelSchematicSerializationContext (not its code): the context of a
// sub-level schematic load on this thread. No such load runs here, so there is never one.
package dev.ryanhcode.sable.api.schematic;

import javax.annotation.Nullable;

public final class SubLevelSchematicSerializationContext {
    private static final ThreadLocal<SubLevelSchematicSerializationContext> CURRENT = new ThreadLocal<>();

    @Nullable
    public static SubLevelSchematicSerializationContext getCurrentContext() {
        return CURRENT.get();
    }
}
