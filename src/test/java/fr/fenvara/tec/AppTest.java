package fr.fenvara.tec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.fenvara.tec.objects.Network;
import fr.fenvara.tec.utils.CityNetworks;
import fr.fenvara.tec.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import transit.TransitServer;

/**
 * Base of the tests: the stand-in transit server, and waiting for the app's background loads.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in server's TLS runs in this JVM, on the JDK's own
public abstract class AppTest {
    protected static final int PORT = Integer.getInteger("transit.port");

    @BeforeClass
    public static void startServer() {
        TransitServer.start(PORT);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, frames included, until the condition holds, as the background loads end. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until no background load is left and the main looper stays idle for a
     * few frames, as a layout may start another load.
     */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) == 5);
    }

    /** Holds the app's background loads, which run one at a time, until the latch is counted down. */
    protected static CountDownLatch holdLoads() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return gate;
    }

    /** Runs the code with the transit server stopped, and starts it again afterwards. */
    protected static void withoutServer(Runnable code) {
        TransitServer.stop();
        try {
            code.run();
        } finally {
            TransitServer.start(PORT);
        }
    }

    /** Runs the code while every request gets this text, with status 200, instead of the transit server's answer. */
    protected static void answering(String body, Runnable code) {
        withoutServer(() -> {
            Thread thread = null;
            try (ServerSocket server = new ServerSocket()) {
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
                thread = new Thread(() -> {
                    while (true) {
                        try (Socket client = server.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
                            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                                // the request's headers
                            }
                            byte[] bytes = body.getBytes(UTF_8);
                            client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\n"
                                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
                            client.getOutputStream().write(bytes);
                        } catch (IOException closed) {
                            return;
                        }
                    }
                });
                thread.setDaemon(true);
                thread.start();
                code.run();
            } catch (IOException e) {
                throw new AssertionError(e);
            } finally {
                try {
                    if (thread != null) {
                        thread.join(); // the port is free once the thread has left accept
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /** The state after a first launch that chose this network. */
    protected static void chosen(Network network) {
        CityNetworks.setSelectedCityNetworkId(context(), Integer.parseInt(network.getId()));
        CityNetworks.registProfile(context(), network);
        Utils.setFirstLaunch(context(), false);
    }

    /** The text of the TextView with this id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
