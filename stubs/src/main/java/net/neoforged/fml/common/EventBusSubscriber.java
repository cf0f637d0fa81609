// Stand-in for NeoForge's @EventBusSubscriber (not NeoForge's code): the loader registers the class on the event bus.
package net.neoforged.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventBusSubscriber {
    String modid();
}
