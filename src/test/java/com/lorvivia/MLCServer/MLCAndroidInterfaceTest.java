package com.lorvivia.MLCServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import com.lorvivia.MLCInterfaceManager.MLCInterfaceManager;

import stubs.MLCClient;

// Drives the library as MATLAB does, against the stand-in phone on 127.0.0.1
public class MLCAndroidInterfaceTest
{
    /**
     * Static and shared by every test instance, so within one run each test gets a port no other
     * test used: 31566, 31567 and so on. The extra interface in managerKeepsOneInterfacePerPort
     * also takes one.
     */
    private static final AtomicInteger nextPort = new AtomicInteger(31566);
    /**
     * In milliseconds. It is both the interface timeout passed to createInterface and the longest
     * wait in next() and await().
     */
    private static final int TIMEOUT = 2000;

    /**
     * A fresh manager for each test; tearDown destroys it so that interfaces and their ports do
     * not carry over into the next test.
     */
    private final MLCInterfaceManager m = new MLCInterfaceManager();
    private final int port = nextPort.getAndIncrement();
    /**
     * Set by connect(), or directly by a test, before anything is called on it.
     */
    private MLCAndroidInterface a;

    @After
    public void tearDown()
    {
        m.destroy();
    }

    // Creates the interface and opens it for the phone, which connects on its own thread
    private MLCClient connect(String version, int edition) throws Exception
    {
        // The interface is created before the phone starts. Because the phone retries its connect
        // for up to 10 s, it does not matter whether it dials before the port is ready.
        a = m.createInterface("MLCServer", port, TIMEOUT, 0);
        MLCClient phone = new MLCClient("127.0.0.1", port, "phone", version, edition);
        startPhone(phone);
        return phone;
    }

    private void startPhone(MLCClient phone)
    {
        // start() blocks in its retry loop until it connects, so it runs here. An exception is
        // only printed; in the test it shows up as a failed open() or as a next() that returns
        // null.
        new Thread(() -> {
            try
            {
                phone.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }).start();
    }

    private MLCClient connectFreePhone() throws Exception
    {
        // Asserting CONNECTED here means every test built on this helper begins after a completed
        // handshake with a free 2.0 phone named phone.
        MLCClient phone = connect("2.0", MLCServer.ED_FREE);
        assertEquals(MLCAndroidInterface.CONNECTED, a.open(false));
        return phone;
    }

    private String next(MLCClient phone) throws Exception
    {
        // Returns null once TIMEOUT passes, so a missing message fails the assertEquals instead of
        // hanging the test.
        return phone.next(TIMEOUT);
    }

    // Waits until the condition holds, TIMEOUT at most
    private interface Condition
    {
        boolean holds();
    }

    private void await(Condition c) throws Exception
    {
        // The condition is checked at least once, then every 10 ms until it holds or the deadline
        // passes. The last result is what gets asserted, so a condition still false at the
        // deadline fails the test.
        long end = System.currentTimeMillis() + TIMEOUT;
        boolean holds;
        while (!(holds = c.holds()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue(holds);
    }

    @Test
    public void handshakeConnectsThePhoneUntilClosed() throws Exception
    {
        connect("2.0", MLCServer.ED_FREE);
        // No phone is open yet, so a view command is expected to fail with ERROR.
        assertEquals(MLCAndroidInterface.ERROR, a.launchView("ImageView"));
        assertEquals(MLCAndroidInterface.CONNECTED, a.open(false));
        assertEquals("2.0", a.getAppVersion());
        assertEquals("phone", a.getClientName());
        assertTrue(a.isFreeEdition());
        assertTrue(a.isAppStillThere());

        // After close() the same port takes a new phone. The three-argument MLCClient is a free
        // 2.0 app, and its new name shows that a new handshake took place.
        assertEquals(MLCAndroidInterface.DISCONNECTED, a.close());
        startPhone(new MLCClient("127.0.0.1", port, "again"));
        assertEquals(MLCAndroidInterface.CONNECTED, a.open(false));
        assertEquals("again", a.getClientName());
    }

    @Test
    public void openWithoutAPhoneFreesThePort() throws Exception
    {
        // A 100 ms timeout keeps the failed open() short. Binding a ServerSocket to the port
        // afterwards throws if the interface still holds it.
        a = m.createInterface("MLCServer", port, 100, 0);
        assertEquals(MLCAndroidInterface.DISCONNECTED, a.open(true));
        new ServerSocket(port).close();
    }

    @Test
    public void commandsReachThePhoneInOrder() throws Exception
    {
        MLCClient phone = connectFreePhone();
        a.launchToast("hi", 1);
        a.launchAudio();
        a.lockScreenDimming(true);
        a.lockBackButton(false);
        assertEquals(MLCAndroidInterface.ERROR_UNKNOWN_SCREEN_ORIENTATION, a.setOrientation("sideways"));
        a.setOrientation("landscape");
        a.writeError("bad");
        a.writeResult("ans = 2");
        a.writeCommandLine("1 + 1");
        a.unlockUserInput();
        a.editFigure(2, "thumb.png", "fig.png", "Plot");
        a.clearFigure(2);
        a.editButton(1, "Go");
        a.clearButton(1);
        a.closeView();
        a.writeCommand("dimlock=off");
        a.writeCommand("backlock=on", "2.0");
        a.writeLLCommand("ping");

        // There is one entry per call that sends something, in call order, as the phone shows it
        // after stripping the <version>:<id>: prefix. setOrientation("sideways") has no entry,
        // because it is expected to send nothing. The low-level ping arrives without that prefix,
        // so the phone splits it into fewer than three parts and shows unknown: ping.
        String[] expected = { "toast={1,'hi'}", "audio=0", "dimlock=on", "backlock=off", "orientation=landscape",
                "error='bad'", "result='ans = 2'", "command='1 + 1'", "FCVunlockUserInput",
                "editFigure={2:1:thumb.png:fig.png:Plot}", "editFigure={2:0:-:-:-}", "editButton={1:1:Go}",
                "editButton={1:0:-}", "closeView", "dimlock=off", "backlock=on", "unknown: ping" };
        // Each next() waits up to TIMEOUT, so a lost or reordered command fails at the first
        // position that differs.
        for (String command : expected)
            assertEquals(command, next(phone));
    }

    @Test
    public void viewIsConfirmedByThePhone() throws Exception
    {
        MLCClient phone = connectFreePhone();
        // The phone answers each command that has a nonzero id with <id>:response=ok. The
        // unsupported view never reaches the phone, since the first message shown is the
        // FullControlView one.
        assertEquals(MLCAndroidInterface.ERROR_UNSUPPORTED_VIEW, a.launchView("MapView"));
        assertEquals(MLCAndroidInterface.CONNECTED, a.launchView("FullControlView"));
        assertEquals("view=FullControlView", next(phone));
    }

    @Test
    public void filesAndImagesAreSavedOnThePhone() throws Exception
    {
        MLCClient phone = connectFreePhone();
        // 100000 bytes of (byte)(i * 7); for example i = 37 gives 259, kept as 3. A shifted,
        // dropped or repeated byte therefore makes the arrays differ.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        a.writeFile("data.bin", data, true);
        // The phone reads the frame right after file={1,data.bin} as the file body and saves it
        // under the name after the comma. This also checks that the body follows as a frame of its
        // own.
        assertEquals("file={1,data.bin}", next(phone));
        assertArrayEquals(data, Files.readAllBytes(phone.folder().resolve("data.bin")));

        // 0x89 lies outside ASCII, so any change to non-ASCII bytes on the way makes the arrays
        // differ. The phone stores picture 3 as pic3.png.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
        a.writeImage(3, png);
        assertEquals("pic=3", next(phone));
        assertArrayEquals(png, Files.readAllBytes(phone.folder().resolve("pic3.png")));
    }

    @Test
    public void sensorValuesAndInfoComeFromThePhone() throws Exception
    {
        MLCClient phone = connectFreePhone();
        phone.sensor("accelerometer", 0.5, -9.81, 2);
        // Asked getSensorValue=accelerometer, the phone answers 0:sD=1,0.5,-9.81,2.0, where 1 is
        // the accelerometer's type. The delta of 0 demands the exact values.
        assertArrayEquals(new double[] { 0.5, -9.81, 2 }, a.getSingleSensorValue("accelerometer"), 0);
        // The phone's info reply begins with the type id, as in 1,accelerometer ..., and the test
        // expects the interface to hand back the text after it.
        assertTrue(a.getSensorInfo("accelerometer").startsWith("accelerometer"));

        // A sensor the phone lacks, and one that doesn't exist
        assertEquals(MLCAndroidInterface.NO_SENSOR, a.getSensorInfo("gyroscope"));
        assertNull(a.getSingleSensorValue("gyroscope"));
        // gyroscope is type 4 in the phone's list but has no values, so the phone answers No
        // sensor and nosensor. barometer is not in that list at all, and the test expects a
        // different code for it.
        assertEquals(MLCAndroidInterface.ERROR_UNKNOWN_SENSOR, a.getSensorInfo("barometer"));
        assertNull(a.getSingleSensorValue("barometer"));
    }

    @Test
    public void streamingFollowsThePhonesSensor() throws Exception
    {
        MLCClient phone = connectFreePhone();
        phone.sensor("light", 5);
        // Delay index 0 makes the phone send light (type 5) every 10 ms, starting at once.
        a.startSensorStreaming("light", 0);
        assertEquals("startSensorStreaming={light,0}", next(phone));
        assertArrayEquals(new double[] { 5 }, a.getSingleSensorValue("light"), 0);

        phone.sensor("light", 7);
        // While streaming is on, the changed reading must show up within TIMEOUT.
        await(() -> a.getSingleSensorValue("light")[0] == 7);

        a.stopSensorStreaming("light");
        assertEquals("stopSensorStreaming=light", next(phone));

        // Not streaming, the phone is asked again
        phone.sensor("light", 9);
        await(() -> {
            // A null reply gives false here instead of a NullPointerException, so await keeps
            // polling until 9 arrives.
            double[] v = a.getSingleSensorValue("light");
            return v != null && v[0] == 9;
        });
    }

    @Test
    public void userInputIsQueued() throws Exception
    {
        MLCClient phone = connectFreePhone();
        // The phone sends each line as 0:FCVuserInput='<text>'. The test expects the text back
        // without quotes, in sending order, and an empty string once none is left.
        assertFalse(a.isFCVUserInputAvailable());
        phone.userInput("x = 1");
        phone.userInput("y = 2");
        await(() -> a.isFCVUserInputAvailable());
        assertEquals("x = 1", a.waitForFCVUserInput());
        assertEquals("y = 2", a.waitForFCVUserInput());
        assertEquals("", a.waitForFCVUserInput());
    }

    @Test
    public void buttonEventsAreQueued() throws Exception
    {
        MLCClient phone = connectFreePhone();
        assertNull(a.getButtonEvent());
        phone.buttonEvent(4, MLCServerStorage.ButtonEvent.DOWN);
        phone.buttonEvent(4, MLCServerStorage.ButtonEvent.UP);
        // The lambda can only capture effectively final locals. Hence the copy n, and the array
        // that keeps the first non-null event each await sees.
        int[][] events = new int[2][];
        for (int i = 0; i < 2; i++)
        {
            int n = i;
            await(() -> (events[n] = a.getButtonEvent()) != null);
        }
        assertArrayEquals(new int[] { 4, MLCServerStorage.ButtonEvent.DOWN }, events[0]);
        assertArrayEquals(new int[] { 4, MLCServerStorage.ButtonEvent.UP }, events[1]);
    }

    @Test
    public void passwordIsCheckedAgainstThePhonesHash() throws Exception
    {
        MLCClient phone = connectFreePhone();
        phone.password("s3cret");
        // The phone answers pass=? with a bcrypt hash of its password under a fresh salt, so a
        // match means checking the word against that hash.
        assertTrue(a.checkPassword("s3cret"));
        assertFalse(a.checkPassword("guess"));
        // Only one pass=? is shown for two checks, and nothing after it, so the test expects the
        // hash to be fetched once and reused.
        assertEquals("pass=?", next(phone));
        assertNull(phone.next(0));
        // no hash comes from a phone that has left: no match
        phone.quit();
        await(() -> a.getStatus() == MLCAndroidInterface.DISCONNECTED);
        assertFalse(a.checkPassword("s3cret"));
    }

    @Test
    public void sslCarriesCommandsOfAPaidEdition() throws Exception
    {
        MLCClient phone = connect("2.0", MLCServer.ED_FULL);
        assertEquals(MLCAndroidInterface.CONNECTED, a.open(false));
        assertFalse(a.isFreeEdition());

        // Three rounds check that TLS can be switched on and off repeatedly over one TCP
        // connection. On each switch the phone wraps the socket in a new TLS socket or goes back
        // to the plain streams, and a view command must get through both ways.
        for (int i = 0; i < 3; i++)
        {
            assertEquals(MLCAndroidInterface.CONNECTED, a.activateSSL());
            assertEquals("SSL=on", next(phone));
            assertEquals(MLCAndroidInterface.CONNECTED, a.launchView("ImageView"));
            assertEquals("view=ImageView", next(phone));

            assertEquals(MLCAndroidInterface.CONNECTED, a.deactivateSSL());
            assertEquals("SSL=off", next(phone));
            assertEquals(MLCAndroidInterface.CONNECTED, a.launchView("ImageView"));
            assertEquals("view=ImageView", next(phone));
        }
    }

    @Test
    public void freeEditionHasNoSsl() throws Exception
    {
        MLCClient phone = connectFreePhone();
        // Its result is not checked. If SSL=on had reached the phone, it would be the first
        // message shown, so seeing the toast first shows that the free edition stayed plain.
        a.activateSSL();
        a.launchToast("plain", 1);
        assertEquals("toast={1,'plain'}", next(phone));
    }

    @Test
    public void oldAppIsRejected() throws Exception
    {
        MLCClient phone = connect("1.5", MLCServer.ED_FREE);
        // The phone shows appVersion< and ends its read loop.
        assertEquals(MLCAndroidInterface.ERROR_APP_VERSION_INCOMPATIBLE, a.open(true));
        assertEquals("appVersion<", next(phone));
    }

    @Test
    public void secondPhoneIsTurnedAway() throws Exception
    {
        connectFreePhone();
        MLCClient second = new MLCClient("127.0.0.1", port, "second");
        // Started on the test thread: the server turns it away without open() being called, and
        // availableConnections=0 makes the phone stop.
        second.start();
        assertEquals("availableConnections=0", next(second));
        assertEquals("phone", a.getClientName());
        assertTrue(a.isAppStillThere());
    }

    @Test
    public void serverAcceptsAPhoneAgainAfterOneLeft() throws Exception
    {
        // The phone leaves under SSL: the next one starts plain
        MLCClient phone = connect("2.0", MLCServer.ED_FULL);
        assertEquals(MLCAndroidInterface.CONNECTED, a.open(false));
        a.activateSSL();
        assertEquals("SSL=on", next(phone));
        phone.quit();
        // The phone's leaving is noticed asynchronously, hence the polling.
        await(() -> a.getStatus() == MLCAndroidInterface.DISCONNECTED);
        assertFalse(a.isAppStillThere());

        MLCClient again = new MLCClient("127.0.0.1", port, "again", "2.0", MLCServer.ED_FULL);
        startPhone(again);
        assertEquals(MLCAndroidInterface.CONNECTED, a.open(false));
        assertEquals("again", a.getClientName());
        assertEquals(MLCAndroidInterface.CONNECTED, a.activateSSL());
        assertEquals("SSL=on", next(again));
    }

    @Test
    public void managerKeepsOneInterfacePerPort() throws Exception
    {
        MLCClient phone = connectFreePhone();
        // Taken from the same counter, so no other test uses it either.
        int otherPort = nextPort.getAndIncrement();
        MLCAndroidInterface other = m.createInterface("MLCServer", otherPort, TIMEOUT, 0);
        MLCClient otherPhone = new MLCClient("127.0.0.1", otherPort, "other");
        startPhone(otherPhone);
        assertEquals(MLCAndroidInterface.CONNECTED, other.open(false));
        assertTrue(m.getInterface(otherPort) == other);
        // No interface was made on this port.
        assertNull(m.getInterface(port + 1000));

        // A new interface on a port in use closes the old one; the other keeps its phone
        MLCAndroidInterface first = a;
        MLCAndroidInterface second = m.createInterface("MLCServer", port, TIMEOUT, 0);
        // Replacing the interface is expected to close the first one at once. Its phone sees the
        // socket end and shows closed: followed by the read error.
        assertEquals(MLCAndroidInterface.DISCONNECTED, first.getStatus());
        assertTrue(next(phone).startsWith("closed"));
        assertTrue(m.getInterface(port) == second);
        assertTrue(other.isAppStillThere());

        // destroy() is expected to end the remaining interface too; tearDown calls it a second
        // time afterwards.
        m.destroy();
        assertEquals(MLCAndroidInterface.DISCONNECTED, other.getStatus());
        assertTrue(next(otherPhone).startsWith("closed"));
    }
}
