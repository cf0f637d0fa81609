// Stand-in for NeoForge's event bus (not NeoForge's code): hands a posted event to the handlers of its type.
package net.neoforged.bus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.SubscribeEvent;

public class EventBus {
    private final List<Method> handlers = new CopyOnWriteArrayList<>();

    /** Registers the static @SubscribeEvent methods of a class. */
    public void register(Class<?> subscriber) {
        for (Method m : subscriber.getDeclaredMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                handlers.add(m);
            }
        }
    }

    public <T> T post(T event) {
        for (Method m : handlers) {
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(null, event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception is wrapped here; the game's bus rethrows the handler's own
                // exception.
                throw new IllegalStateException("event handler " + m + " failed", e);
            }
        }
        return event;
    }
}
