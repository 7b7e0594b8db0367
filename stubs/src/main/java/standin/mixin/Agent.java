// Stand-in for NeoForge's launcher: a java agent that applies the mods' mixins with the real Mixin
// library to classes of the application class loader.
package standin.mixin;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Agent {
    private static final Map<String, Throwable> FAILURES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Set<String> TRANSFORMED = ConcurrentHashMap.newKeySet();
    private static volatile List<Config> configs;

    private Agent() {}

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        ClassLoader app = ClassLoader.getSystemClassLoader();
        List<String> names = new ArrayList<>();
        Enumeration<URL> tomls = app.getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(tomls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                List<UnmodifiableConfig> mixins = new TomlParser().parse(reader).getOrElse("mixins", List.of());
                for (UnmodifiableConfig mixin : mixins) {
                    names.add(mixin.get("config"));
                }
            }
        }

        // Named outright: Mixin's own service list breaks its lookup when its jar comes first.
        System.setProperty("mixin.service", MixinServiceStandIn.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        // A missing target class is otherwise only a warning, and its mixin silently does nothing.
        MixinEnvironment.getDefaultEnvironment().setOption(MixinEnvironment.Option.DEBUG_TARGETS, true);
        for (String name : names) {
            Mixins.addConfiguration(name);
        }
        // Mixin drops configs from Mixins.getConfigs() once it selects them, so they are kept here.
        List<Config> registered = List.copyOf(Mixins.getConfigs());
        MixinServiceStandIn service = (MixinServiceStandIn) MixinService.getService();
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = service.createTransformer();

        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != app || className == null || className.startsWith("org/spongepowered/")
                        || className.startsWith("org/objectweb/asm/")) {
                    return null;
                }
                String name = className.replace('/', '.');
                try {
                    byte[] result = transformer.transformClassBytes(name, name, bytes);
                    if (result == null || result == bytes) {
                        return null;
                    }
                    TRANSFORMED.add(name);
                    return result;
                } catch (Throwable failure) {
                    // The JVM would drop this and load the class unmixed, so it is kept for verify().
                    FAILURES.put(name, failure);
                    System.err.println("[standin.mixin] Mixin failed on " + name + "; the class loads unmixed");
                    failure.printStackTrace();
                    return null;
                }
            }
        });
        configs = registered;
        // The host reads which executor a mod's thread serves, to wait for its tasks (standin.Server.settle).
        Module host = Agent.class.getModule();
        instrumentation.redefineModule(Thread.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(host), "java.util.concurrent", Set.of(host)), Set.of(), Map.of());
    }

    /**
     * Loads every target of the registered mixin configs and throws if premain never ran, if any
     * class failed in the Mixin transformer, or if a target was not transformed.
     */
    public static void verify() {
        if (configs == null) {
            throw new IllegalStateException("Mixins were not applied: start the JVM with -javaagent:<stubs agent jar>");
        }
        List<String> problems = new ArrayList<>();
        Set<String> targets = new TreeSet<>();
        for (Config config : configs) {
            if (!config.isVisited()) {
                problems.add(config.getName() + ": never prepared by Mixin");
            }
            targets.addAll(config.getConfig().getTargets());
        }
        for (String target : targets) {
            try {
                Class.forName(target, false, ClassLoader.getSystemClassLoader());
            } catch (Throwable failure) {
                problems.add(target + ": could not be loaded: " + failure);
                continue;
            }
            if (!TRANSFORMED.contains(target) && !FAILURES.containsKey(target)) {
                problems.add(target + ": not transformed");
            }
        }
        synchronized (FAILURES) {
            FAILURES.forEach((name, failure) -> problems.add(name + ": " + rootCause(failure)));
        }
        if (!problems.isEmpty()) {
            throw new IllegalStateException("Mixins failed to apply:\n  " + String.join("\n  ", problems));
        }
    }

    /** Mixin wraps the useful message (which injector found no target) in several layers. */
    private static Throwable rootCause(Throwable failure) {
        while (failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }
}
