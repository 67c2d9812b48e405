/*
 * Installs, once per JVM, a URL stream handler factory whose http and https handlers hand each
 * connection to Android's own handler class. SandboxHandler finds that class through the calling
 * thread's context class loader and keeps one instance per loader, so each sandbox opens
 * connections with its own copy. A flag guarded by the class lock stops later setups from trying
 * again, and an Error from a factory already set is swallowed.
 */
package io.selvedex.testhost;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Gives the Robolectric host Android's own URL handlers for http and https (the OkHttp-based
 * HttpURLConnection that android-all holds), as java.net.URL has them on a device. The JDK's own
 * HttpURLConnection turns any request with a streaming mode into a body write, so a GET made by
 * HttpConnectionUtils.createConnection (which sets chunked streaming for every method) fails
 * there with ProtocolException; Android's sends it as a GET. Robolectric runs this plugin before
 * each test; the factory is set once per JVM, and each connection is opened by the handler of
 * the calling thread's sandbox.
 */
public class AndroidUrlHandlers implements TestEnvironmentLifecyclePlugin {
    /**
     * Set under the class lock before the factory is set, so a failed attempt is not retried by a
     * later setup.
     */
    private static boolean installed;

    @Override
    public void onSetupApplicationState() {
        synchronized (AndroidUrlHandlers.class) {
            if (installed) {
                return;
            }
            installed = true;
        }
        try {
            // java.net.URL accepts a factory only once per JVM and throws an Error on any later
            // call, which the catch below absorbs.
            URL.setURLStreamHandlerFactory(protocol -> {
                if ("https".equals(protocol)) {
                    return new SandboxHandler("com.android.okhttp.HttpsHandler", 443);
                }
                if ("http".equals(protocol)) {
                    return new SandboxHandler("com.android.okhttp.HttpHandler", 80);
                }
                // null for any other protocol leaves that protocol to the JVM's usual handlers.
                return null;
            });
        } catch (Error e) {
            // another sandbox of this JVM has set it already; its handlers serve every sandbox
        }
    }

    /** Opens each connection with Android's handler as loaded by the calling thread's sandbox. */
    static final class SandboxHandler extends URLStreamHandler {
        private final String handlerClass;
        private final int defaultPort;
        /**
         * One Android handler per sandbox class loader; weak keys keep the map itself from holding
         * a loader reachable.
         */
        private final Map<ClassLoader, URLStreamHandler> handlers = Collections.synchronizedMap(new WeakHashMap<>());

        SandboxHandler(String handlerClass, int defaultPort) {
            this.handlerClass = handlerClass;
            this.defaultPort = defaultPort;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            // Re-parses the URL with the Android handler as its handler, so that handler's own
            // openConnection builds the connection.
            return new URL(null, url.toString(), android()).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return new URL(null, url.toString(), android()).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }

        private URLStreamHandler android() throws IOException {
            // The context loader picks out the running sandbox; without one, this class's own
            // loader is used.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = SandboxHandler.class.getClassLoader();
            }
            synchronized (handlers) {
                URLStreamHandler handler = handlers.get(loader);
                if (handler == null) {
                    try {
                        // Loads and initializes the handler class through that loader and creates
                        // it with its no-argument constructor.
                        handler = (URLStreamHandler) Class.forName(handlerClass, true, loader)
                                .getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        // openConnection may throw only IOException, so a reflection failure is
                        // wrapped in one that names the class and the loader.
                        throw new IOException("No " + handlerClass + " in " + loader, e);
                    }
                    handlers.put(loader, handler);
                }
                return handler;
            }
        }
    }
}
