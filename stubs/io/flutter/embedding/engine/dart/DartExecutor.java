// Stand-in for Flutter's DartExecutor (the engine and Dart are not served here). The Dart code is
// not in this repository: the "bundle" is a Java class named by the system property
// flutter.dart.main, and the entrypoint is its static method of the entrypoint's name, which gets
// the Dart end of this engine's messenger and registers its own handlers there.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger[] link = BinaryMessenger.link();

    public BinaryMessenger getBinaryMessenger() {
        return link[0];
    }

    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        String bundle = System.getProperty("flutter.dart.main");
        if (bundle == null) {
            return;
        }
        try {
            Class.forName(bundle, true, DartExecutor.class.getClassLoader())
                    .getMethod(entrypoint.dartEntrypointFunctionName, BinaryMessenger.class)
                    .invoke(null, link[1]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Dart entrypoint failed: " + bundle, e);
        }
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
