package com.mellazo.qsas.s3rawy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric, which records started services but runs none: this runs
 * each started service's onStartCommand on one live instance per service, as the system would,
 * hands bound screens the real binders of AudioService and AudioCacheService, and can serve the
 * app's remote entries (http://localhost:8089/...) from an in-process server with data the test
 * gives it.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
    private final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();
    private final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
    private volatile String heldPath;
    private volatile CountDownLatch held = new CountDownLatch(0);
    private int startId;
    private HttpServer server;
    private ProxySelector previousProxySelector;

    private static final class Page {
        final int status;
        final String contentType;
        final byte[] body;

        Page(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    AppHost() {
        // The system starts each run of the app in a new process; the tests share one JVM, so the
        // download cache's static registry is started afresh here.
        try {
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        bindable(AudioService.class, "com.mellazo.qsas.s3rawy.audio.action.START");
        bindable(AudioService.class, "com.mellazo.qsas.s3rawy.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.mellazo.qsas.s3rawy.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        Service service = service(serviceClass);
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** The one live instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), service);
        }
        return (T) service.get();
    }

    /**
     * Runs what is due on the main thread and every started service's onStartCommand, until
     * neither has anything left.
     */
    void pump() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Pumps, and lets the services' worker threads run, until the condition holds; fails after
     * the timeout.
     */
    void waitUntil(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                pump();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the main thread's clock on, running what falls due, e.g. a player's progress. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        pump();
    }

    /**
     * Serves the path of http://localhost:8089/ with the body; the first call starts the server
     * on a free port and routes that address to it.
     */
    void serve(String path, int status, String contentType, byte[] body) throws IOException {
        if (server == null) {
            startServer();
        }
        pages.put(path, new Page(status, contentType, body));
    }

    private void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            if (path.equals(heldPath)) {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Page page = pages.get(path);
            if (page == null) {
                page = new Page(404, "text/plain", "not found".getBytes("UTF-8"));
            }
            exchange.getResponseHeaders().set("Content-Type", page.contentType);
            exchange.sendResponseHeaders(page.status, page.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page.body);
            }
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        previousProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPort() == 8089 && "localhost".equals(uri.getHost())
                        ? Collections.singletonList(proxy) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** How many requests the server has had for the path. */
    int requests(String path) {
        Integer count = requests.get(path);
        return count != null ? count : 0;
    }

    /** Holds the answers to requests for the path until releaseRequests(). */
    void holdRequests(String path) {
        held = new CountDownLatch(1);
        heldPath = path;
    }

    void releaseRequests() {
        heldPath = null;
        held.countDown();
    }

    /**
     * Stops the server and destroys the services, whose receivers would otherwise stay in the
     * process-wide LocalBroadcastManager and answer the next test's broadcasts.
     */
    void close() {
        releaseRequests();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        if (server != null) {
            ProxySelector.setDefault(previousProxySelector);
            server.stop(0);
            server = null;
        }
    }
}
