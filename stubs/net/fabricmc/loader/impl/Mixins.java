/* Stand-in for the host (Minecraft / Fabric loader), not the real API: the host's part of a run. */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stands in for the Mixin transformer: the game calls {@link #inject} where a method's HEAD or TAIL
 * is, and every {@code @Inject} handler of the mixins listed in the mods' mixin configs that names
 * that method and point runs, on one instance of its mixin per target object (a mixin class is
 * abstract, so the instance is of a plain subclass made here).
 */
public final class Mixins {
    private record Handler(Class<?> target, String method, String at, boolean cancellable, Method handler) {
    }

    private static List<Handler> handlers;
    private static int cancels;
    private static final Map<Class<?>, Map<Object, Object>> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, Class<?>> APPLIED = new HashMap<>();

    private Mixins() {
    }

    /** Runs the handlers for {@code target.method} at {@code at}; the result tells a cancel. */
    public static synchronized CallbackInfo inject(Object target, String method, String at, Object... args) {
        CallbackInfo ci = new CallbackInfo(method, false);
        for (Handler h : handlers()) {
            if (!h.target().isInstance(target) || !h.method().equals(method) || !h.at().equals(at)) continue;
            ci = new CallbackInfo(method, h.cancellable());
            Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
            handlerArgs[args.length] = ci;
            try {
                // Handlers run on a separate mixin instance per target, so inside them this is not
                // the target object, unlike Mixin, which merges handler code into the target
                // class.
                h.handler().invoke(instance(h.handler().getDeclaringClass(), target), handlerArgs);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin handler " + h.handler() + " failed", e);
            }
            if (ci.isCancelled()) {
                cancels++;
                break;
            }
        }
        return ci;
    }

    /** How many calls the handlers have cancelled so far. */
    public static synchronized int cancels() {
        return cancels;
    }

    /** The mixin instances applied to {@code target} so far. */
    public static synchronized List<Object> appliedTo(Object target) {
        List<Object> applied = new ArrayList<>();
        for (Map<Object, Object> perTarget : INSTANCES.values()) {
            if (perTarget.containsKey(target)) applied.add(perTarget.get(target));
        }
        return applied;
    }

    private static List<Handler> handlers() {
        if (handlers != null) return handlers;
        handlers = new ArrayList<>();
        try {
            for (JsonObject mod : FabricLoader.getInstance().mods()) {
                if (!mod.has("mixins")) continue;
                for (JsonElement configName : mod.getAsJsonArray("mixins")) {
                    URL url = Mixins.class.getClassLoader().getResource(configName.getAsString());
                    JsonObject config = FabricLoader.readJson(url);
                    // The server list of a mixin config is never read here, unlike Mixin, which
                    // applies it on the server side.
                    for (String side : new String[]{"mixins", "client"}) {
                        if (!config.has(side)) continue;
                        for (JsonElement mixin : config.getAsJsonArray(side)) {
                            addHandlers(Class.forName(config.get("package").getAsString() + "." + mixin.getAsString()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Mixin class not found", e);
        }
        return handlers;
    }

    private static void addHandlers(Class<?> mixin) {
        for (Method m : mixin.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject == null) continue;
            m.setAccessible(true);
            for (Class<?> target : targets(mixin))
                for (String method : inject.method())
                    for (At at : inject.at())
                        handlers.add(new Handler(target, method.split("\\(")[0], at.value(), inject.cancellable(), m));
        }
    }

    /** The classes {@code @Mixin} names; it is kept in the class file only, so ASM reads it. */
    private static List<Class<?>> targets(Class<?> mixin) {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            List<Class<?>> targets = new ArrayList<>();
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (!annotation.desc.equals(Type.getDescriptor(Mixin.class))) continue;
                for (Object type : (List<?>) annotation.values.get(annotation.values.indexOf("value") + 1)) {
                    targets.add(Class.forName(((Type) type).getClassName()));
                }
            }
            return targets;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Mixin target not found", e);
        }
    }

    private static Object instance(Class<?> mixin, Object target) throws ReflectiveOperationException {
        Map<Object, Object> perTarget = INSTANCES.computeIfAbsent(mixin, k -> new IdentityHashMap<>());
        Object instance = perTarget.get(target);
        if (instance == null) {
            Class<?> applied = APPLIED.get(mixin);
            if (applied == null) APPLIED.put(mixin, applied = subclass(mixin));
            instance = applied.getDeclaredConstructor().newInstance();
            perTarget.put(target, instance);
        }
        return instance;
    }

    /** A public class in the mixin's package that extends it with a no-argument constructor. */
    private static Class<?> subclass(Class<?> mixin) throws IllegalAccessException {
        String superName = Type.getInternalName(mixin);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, superName + "$Applied", null, superName, null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        cw.visitEnd();
        return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(cw.toByteArray());
    }
}
