package sango;

import static sango.MicroEmu.BACK;
import static sango.MicroEmu.DOWN;
import static sango.MicroEmu.FIRE;
import static sango.MicroEmu.RIGHT;
import static sango.MicroEmu.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import server.ArchiveServer;
import unnamed.HttpLoader;

/**
 * The online archive against the stand-in server on a free loopback port, reached only through
 * the JVM's HTTP proxy settings: login, upload of slot 0, download into a new game.
 */
public class OnlineTest {

    private ArchiveServer server;
    private Sango sango;

    @Before
    public void start() throws Exception {
        MicroEmu.clearRecordStore();
        // Port 0 lets the server take any free port, and getPort gives the one it got.
        server = ArchiveServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // nothing is sent unless both the game's host and the gateway go to the local proxy
        assertProxied("http://www.gamehost.example/ri/grl.php");
        assertProxied("http://10.0.0.172:80/ri/grl.php");
        sango = MicroEmu.start();
    }

    @After
    public void stop() throws Exception {
        MicroEmu.stop(sango);
        server.stop();
        // useProxy is static and outlives the MIDlet. It is reset so a gateway test cannot leave
        // the next test on the gateway.
        HttpLoader.useProxy = 0;
    }

    private void assertProxied(String url) {
        // The default ProxySelector reads http.proxyHost and http.proxyPort on each select, so the
        // properties set in start apply here.
        List<Proxy> proxies = ProxySelector.getDefault().select(URI.create(url));
        assertEquals(1, proxies.size());
        assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
        InetSocketAddress address = (InetSocketAddress) proxies.get(0).address();
        assertEquals("127.0.0.1", address.getHostString());
        assertEquals(server.getPort(), address.getPort());
    }

    private void press(int... keys) throws Exception {
        SaveLoadTest.press(sango, keys);
    }

    private Object canvas(String field) throws Exception {
        return MicroEmu.get(sango.canvas, field);
    }

    /** From the title: the load list, slot 0, yes to the sync question: the login screen. */
    private void titleToLogin() throws Exception {
        // On the title, RIGHT, FIRE opens the load list (18). FIRE, FIRE picks slot 0 and answers
        // yes.
        press(RIGHT, FIRE);
        MicroEmu.waitFor(sango, "actionState", 18);
        press(FIRE, FIRE);
        MicroEmu.waitFor(sango, "actionState", 26);
    }

    /** On the login screen's OK: the connection choice (gateway or direct), then the login. */
    private void connect(boolean gateway) throws Exception {
        press(FIRE);
        if (gateway) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Fills user and password (from field 0), ticks "remember", goes to OK and logs in. */
    private void login(String user, String password, boolean gateway) throws Exception {
        SaveLoadTest.enter(sango, sango.canvas.userNameField, user);
        press(DOWN);
        SaveLoadTest.enter(sango, sango.canvas.passwordField, password);
        press(DOWN, FIRE, DOWN);
        connect(gateway);
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        titleToLogin();
        // Three DOWNs go from the user field to OK. With both fields empty, inputError is 1. With
        // a user name but no password, it is 2.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, ((Number) canvas("inputError")).intValue());
        press(FIRE);
        SaveLoadTest.enter(sango, sango.canvas.userNameField, "player");
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, ((Number) canvas("inputError")).intValue());
        press(FIRE);
        SaveLoadTest.enter(sango, sango.canvas.passwordField, "9999");
        // Two DOWNs pass "remember" without ticking it and reach OK.
        press(DOWN, DOWN);
        connect(false);
        assertEquals("用户名或密码错误!", canvas("message"));
        assertFalse(sango.canvas.loggedIn);
        // FIRE closes the message, then UP, UP returns to the password field.
        press(FIRE, UP, UP);
        SaveLoadTest.enter(sango, sango.canvas.passwordField, "1234");
        press(DOWN, DOWN);
        connect(false);
        MicroEmu.waitFor(sango, "actionState", 18);
        assertTrue(sango.canvas.loggedIn);
    }

    /** A new game as 刘备, the save list, slot 0, the login, the upload: back at the city menu. */
    private void uploadSlot0(String user, String password, boolean gateway) throws Exception {
        SaveLoadTest.playGame(sango);
        // save to slot 0: the sync question, the login, then the upload
        SaveLoadTest.openSaveMenu(sango, 22);
        press(FIRE, FIRE);
        MicroEmu.waitFor(sango, "actionState", 26);
        login(user, password, gateway);
        MicroEmu.waitFor(sango, "actionState", 18);
        press(FIRE, FIRE);
        MicroEmu.waitFor(sango, "actionState", 6);
    }

    private void uploadAndDownload(String user, String password, boolean gateway) throws Exception {
        uploadSlot0(user, password, gateway);
        byte[] game = SaveLoadTest.packed(sango.gameData);
        assertEquals("存储成功", canvas("message"));
        // useProxy records the connection chosen: 1 through the gateway, 0 direct.
        assertEquals(gateway ? 1 : 0, HttpLoader.useProxy);

        // a new MIDlet loads slot 0 from the title; the account was remembered
        MicroEmu.stop(sango);
        sango = MicroEmu.start();
        titleToLogin();
        // No fields are filled, because the remembered account is already in them. Three DOWNs
        // reach OK.
        press(DOWN, DOWN, DOWN);
        connect(gateway);
        MicroEmu.waitFor(sango, "actionState", 18);
        // Slot 0's name comes from the archive list after the login: the ruler and the game date.
        assertEquals("刘备190年1月", sango.canvas.archiveNames[0]);
        press(FIRE, FIRE);
        MicroEmu.waitFor(sango, "actionState", 4);
        assertTrue(sango.gameData.gameRunning);
        assertArrayEquals(game, SaveLoadTest.packed(sango.gameData));
    }

    @Test
    public void slot0IsUploadedAndDownloadedIntoANewGameDirectly() throws Exception {
        // a space and an & in the account go into the upload's query
        uploadAndDownload("liu bei", "pass&word", false);
    }

    @Test
    public void slot0IsUploadedAndDownloadedIntoANewGameThroughTheGateway() throws Exception {
        uploadAndDownload("player", "1234", true);
    }

    @Test
    public void aPartThatFailsEndsTheUploadWithTheNetworkErrorAndClosesTheConnection() throws Exception {
        // in front of the stand-in: the first part is answered with status 500
        final int[] parts = {0};
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // Only the first pr_part.php request fails. Every other request, later parts
                // included, goes on to the archive server.
                if (ex.getRequestURI().getPath().endsWith("pr_part.php") && parts[0]++ == 0) {
                    ex.sendResponseHeaders(500, -1);
                    ex.close();
                } else {
                    server.handle(ex);
                }
            }
        });
        proxy.start();
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            uploadSlot0("player", "1234", false);
        } finally {
            // Stopped in finally so a failed upload does not leave the port bound.
            proxy.stop(0);
        }
        assertEquals("服务器连接失败!", canvas("message"));
        // Exactly one part was sent: the upload stopped at the first failure.
        assertEquals(1, parts[0]);
        assertNull(((HttpLoader) canvas("netLoader")).connection);
    }

    @Test
    public void aServerThatIsDownGivesTheNetworkError() throws Exception {
        // Stopped before the login, so the connection to its port is refused.
        server.stop();
        titleToLogin();
        login("player", "1234", false);
        assertEquals("网络打开失败!请检查网络设置", canvas("message"));
        assertFalse(sango.canvas.loggedIn);
        assertEquals(26, ((Number) canvas("actionState")).intValue());
    }

    @Test
    public void theBackKeyCancelsALoginUnderWay() throws Exception {
        titleToLogin();
        SaveLoadTest.enter(sango, sango.canvas.userNameField, "player");
        press(DOWN);
        SaveLoadTest.enter(sango, sango.canvas.passwordField, "1234");
        press(DOWN, DOWN, FIRE);
        DisplayAccess display = MIDletBridge.getMIDletAccess(sango).getDisplayAccess();
        // the stand-in answers only after the back key: its handler waits for this lock
        synchronized (server) {
            display.keyPressed(FIRE);
            long end = System.currentTimeMillis() + 5000;
            // Waits for networkBusy so that BACK lands while the request is under way, not before
            // it starts.
            while (!Boolean.TRUE.equals(canvas("networkBusy")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            display.keyPressed(BACK);
        }
        long end = System.currentTimeMillis() + 5000;
        // After the lock is released, waits until the game thread has handled BACK.
        while (sango.canvas.keyCode != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(sango.canvas.loggedIn);
        // No message box: a cancelled login shows no error and stays on the login screen (26).
        assertEquals(Boolean.FALSE, canvas("hasMessage"));
        assertEquals(26, ((Number) canvas("actionState")).intValue());
    }
}
