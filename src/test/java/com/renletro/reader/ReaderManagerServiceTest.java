package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import standin.ManagerServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerServiceTest {
    private ManagerServer server;
    private ReaderManagerService manager;
    private ReaderServerInfo prefer;
    private int port, livePort, liveManagePort;

    /**
     * Binds port 0 so the system picks an unused port, then releases it for the caller to bind.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        port = freePort();
        livePort = freePort();
        liveManagePort = freePort();
        // the second server's host has nothing listening: it is the dead one
        server = new ManagerServer(port, "user", "secret",
                "127.0.0.1:" + livePort + ":" + liveManagePort, "127.0.0.2:7000:" + freePort()).start();
        manager = ReaderManagerService.iniManager(RuntimeEnvironment.getApplication())
                .intManagerHost("127.0.0.1", port).intManagerAccess("user", "secret");
        // The prefer server's mport is a free port nothing binds, so probing it finds no answer.
        prefer = new ReaderServerInfo().name("prefer").host("127.0.0.1").port(6000).mport(freePort());
        manager.getManagerInfo().preferServer(prefer);
        // Clears the list cached under SERVER in SharedPreferences, so no test starts from a list
        // an earlier test saved.
        manager.clearLocalService();
    }

    @After
    public void tearDown() throws Exception {
        manager.quit();
        server.stop();
    }

    @Test
    public void getServiceLogsInAndGetsTheList() throws Exception {
        // 0 means logged in, with servers() in the order the server sent them, live one first.
        assertEquals(0, manager.getService(false));
        assertEquals(2, manager.servers().size());
        ReaderServerInfo first = (ReaderServerInfo) manager.servers().get(0);
        assertEquals("127.0.0.1", first.host());
        assertEquals(livePort, first.port());
        assertEquals(liveManagePort, first.mport());

        manager.intManagerAccess("user", "wrong");
        // A wrong password makes the server reply with type -2, expected as -2; a manager port
        // with no listener is expected to give -1.
        assertEquals(-2, manager.getService(false));
        manager.intManagerHost("127.0.0.1", freePort());
        assertEquals(-1, manager.getService(false));
    }

    @Test
    public void checkNetworkProbesAndSortsTheDeadLast() throws Exception {
        assertEquals(0, manager.getService(false));
        ReaderServerInfo dead = (ReaderServerInfo) manager.servers().get(1);
        ((java.util.List) manager.servers()).add(0, manager.servers().remove(1));
        manager.checkNetwork(null);
        ReaderServerInfo live = (ReaderServerInfo) manager.servers().get(0);
        assertEquals(livePort, live.port());
        assertTrue(live.priority() >= 0 && live.priority() < 1000);
        assertSame(dead, manager.servers().get(1));
        // An unreachable server is expected to get Integer.MAX_VALUE, which sorts it last.
        assertEquals(Integer.MAX_VALUE, dead.priority());

        assertSame(live, manager.fastServer());
        // fastServerUicom is expected to pick the prefer server only when its priority beats the
        // best list server; this relies on the live probe's priority lying between 100 and 500, so
        // 500 loses and 100 wins.
        prefer.priority(500);
        assertSame(live, manager.fastServerUicom());
        prefer.priority(100);
        assertSame(prefer, manager.fastServerUicom());
    }

    @Test
    public void aDeadListFallsBackToThePreferServer() throws Exception {
        assertEquals(0, manager.getService(false));
        // With every list server dead, fastServer falls back to the prefer server.
        for (Object s : manager.servers()) ((ReaderServerInfo) s).priority(Integer.MAX_VALUE);
        assertSame(prefer, manager.fastServer());
        prefer.priority(Integer.MAX_VALUE);
        // Even a dead prefer server is still returned when nothing else is alive.
        assertSame(prefer, manager.fastServerUicom());

        // an unprobed prefer server is probed once; nothing answers on its manage port
        prefer.priority(0);
        // Priority 0 marks an unprobed server: it is returned at once, and the loop below waits up
        // to 5000 ms for the failed probe to set Integer.MAX_VALUE.
        assertSame(prefer, manager.fastServerUicom());
        long end = System.currentTimeMillis() + 5000;
        while (prefer.priority() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(Integer.MAX_VALUE, prefer.priority());
    }

    @Test
    public void startCachesTheListAndQuitStops() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(ReaderManagerService.SHAREDPREFERENCE_NAME, 0);
        manager.start();
        // Right after start only the prefer server is listed; the loop then waits up to 15000 ms
        // for the fetched list to be saved as JSON under SERVER.
        assertSame(prefer, manager.servers().get(0));
        long end = System.currentTimeMillis() + 15000;
        while (prefs.getString("SERVER", "").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(prefs.getString("SERVER", "").contains("\"port\":" + livePort));
        manager.quit();
        server.stop();

        // With the server stopped, this start can only get its two servers from the SERVER cache,
        // live one first.
        manager.start();
        assertEquals(2, manager.servers().size());
        assertEquals(livePort, ((ReaderServerInfo) manager.servers().get(0)).port());
        manager.clearLocalService();
        // The default "x" is not returned, so the entry is kept as an empty string rather than
        // removed.
        assertEquals("", prefs.getString("SERVER", "x"));
    }

    @Test
    public void uploadSendsTheWholeFile() throws Exception {
        File file = File.createTempFile("report", ".log");
        // 5000 bytes is more than the server's 1024-byte read buffer, so the upload takes several
        // reads; byte i holds (i*7) mod 256, so chunks written out of place would not match.
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(file.toPath(), data);
        assertEquals(0, manager.upload(file));
        assertArrayEquals(data, Files.readAllBytes(new File(server.uploads, file.getName()).toPath()));

        manager.intManagerAccess("other", "secret");
        // For an unknown account the server answers status 1 before reading any file data, which
        // upload is expected to report as -4.
        assertEquals(-4, manager.upload(file));
    }
}
