// Stand-in for the MLCClient Android app (the phone), which can't be had here.
// It speaks the protocol as the server's code defines it: frames {<length>,<bytes>},
// the handshake, commands "<version>:<id>:<command>", replies "<id>:<content>".
// Run by hand: java -cp target/mlcserver.jar stubs/MLCClient.java [host] [port] [name]
// and type the user's actions: input <text> | button <id> <down|up> |
// sensor <name> <values...> | password <text> | quit
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.mindrot.jbcrypt.BCrypt;

public class MLCClient
{
    // Android's sensor types: the index + 1 is the type id
    private static final String[] SENSORS = { "accelerometer", "magneticfield", "orientation", "gyroscope",
            "light", "pressure", "temperature", "proximity" };
    // Sampling intervals in ms of Android's delays FASTEST, GAME, UI, NORMAL
    private static final int[] DELAYS = { 10, 20, 60, 200 };

    private final String host;
    private final int port;
    private final String name;
    private final String version;
    private final int edition;

    private Socket socket;
    private final List<SSLSocket> sslSockets = new ArrayList<SSLSocket>(); // all kept, see ssl()
    private InputStream in;
    private OutputStream out;
    private volatile String password = "";
    private final Path folder;
    private final Map<String, double[]> sensorValues = new ConcurrentHashMap<String, double[]>();
    private final Map<String, ScheduledFuture<?>> streams = new ConcurrentHashMap<String, ScheduledFuture<?>>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MLCClient sensors");
        t.setDaemon(true);
        return t;
    });
    private final BlockingQueue<String> shown = new LinkedBlockingQueue<String>();

    // The free app of this version
    public MLCClient(String host, int port, String name) throws IOException
    {
        this(host, port, name, "2.0", 0);
    }

    // The app of the given version and edition
    public MLCClient(String host, int port, String name, String version, int edition) throws IOException
    {
        this.host = host;
        this.port = port;
        this.name = name;
        this.version = version;
        this.edition = edition;
        folder = Files.createTempDirectory("MLCClient");
    }

    public static void main(String[] args) throws Exception
    {
        MLCClient phone = new MLCClient(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 21566, args.length > 2 ? args[2] : "MLCClient");
        phone.start();
        System.out.println("Saving files in " + phone.folder());
        BufferedReader user = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = user.readLine()) != null;)
        {
            String[] w = line.trim().split("\\s+", 2);
            try
            {
                if (w[0].equals("input"))
                    phone.userInput(w.length > 1 ? w[1] : "");
                else if (w[0].equals("button"))
                {
                    String[] b = w[1].split("\\s+");
                    phone.buttonEvent(Integer.parseInt(b[0]), b[1].equals("up") ? 3 : 2);
                }
                else if (w[0].equals("sensor"))
                {
                    String[] s = w[1].split("\\s+");
                    double[] v = new double[s.length - 1];
                    for (int i = 1; i < s.length; i++)
                        v[i - 1] = Double.parseDouble(s[i]);
                    phone.sensor(s[0], v);
                }
                else if (w[0].equals("password"))
                    phone.password(w.length > 1 ? w[1] : "");
                else if (w[0].equals("quit"))
                    break;
                else
                    System.out.println("? input <text> | button <id> <down|up> | sensor <name> <values...> | password <text> | quit");
            }
            catch (RuntimeException e)
            {
                System.out.println("? " + e);
            }
        }
        phone.quit();
    }

    // Connects (trying again while the server is not listening yet, 10 s at most)
    // and serves the server on a thread of its own
    public void start() throws IOException
    {
        long end = System.currentTimeMillis() + 10000;
        while (socket == null)
        {
            try
            {
                socket = new Socket(host, port);
            }
            catch (IOException e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException ie)
                {
                    throw new IOException(ie);
                }
            }
        }
        in = socket.getInputStream();
        out = socket.getOutputStream();
        Thread reader = new Thread(this::serve, "MLCClient " + name);
        reader.setDaemon(true);
        reader.start();
    }

    // The user's own actions

    public void userInput(String text) throws IOException
    {
        send("0:FCVuserInput='" + text + "'");
    }

    public void buttonEvent(int id, int type) throws IOException
    {
        send("0:buttonEvent=" + id + "," + type);
    }

    public void sensor(String sensor, double... values)
    {
        sensorValues.put(sensor, values);
    }

    public void password(String password)
    {
        this.password = password;
    }

    public void quit() throws IOException
    {
        timer.shutdownNow();
        socket.close();
    }

    // What the phone has shown, in the order received: the next within timeout ms, or null
    public String next(long timeout) throws InterruptedException
    {
        return shown.poll(timeout, TimeUnit.MILLISECONDS);
    }

    // The folder where received files and pictures are saved
    public Path folder()
    {
        return folder;
    }

    private void serve()
    {
        try
        {
            while (onMessage(new String(readFrame(), StandardCharsets.UTF_8)))
                ;
        }
        catch (IOException e)
        {
            show("closed: " + e.getMessage());
        }
        timer.shutdownNow();
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    // Answers one message of the server; false ends the connection
    private boolean onMessage(String msg) throws IOException
    {
        if (msg.equals("Still there?"))
            send("Yep!");
        else if (msg.startsWith("serverName='"))
        {
            System.out.println("Connected to " + msg.substring(12, msg.length() - 1));
            send("clientName='" + name + "'");
        }
        else if (msg.equals("availableConnections=0") || msg.equals("appVersion<") || msg.equals("protocolError=1"))
        {
            show(msg);
            return false;
        }
        else
        {
            String[] part = msg.split(":", 3);
            if (part.length < 3)
            {
                show("unknown: " + msg);
                return true;
            }
            int id = Integer.parseInt(part[1]);
            String command = part[2];
            if (command.equals("version=?"))
                send("version=" + version);
            else if (command.equals("edition=?"))
                send("edition=" + edition);
            else if (command.equals("SSL=on") || command.equals("SSL=off"))
                ssl(command.equals("SSL=on"));
            else
                run(command);
            if (id != 0 && !command.endsWith("=?"))
                send(id + ":response=ok");
        }
        return true;
    }

    private void run(String command) throws IOException
    {
        String value = command.substring(command.indexOf('=') + 1);
        if (command.startsWith("file={"))
        {
            String[] f = value.substring(1, value.length() - 1).split(",", 2);
            Files.write(folder.resolve(f[1]), readFrame());
        }
        else if (command.startsWith("pic="))
            Files.write(folder.resolve("pic" + value + ".png"), readFrame());
        else if (command.startsWith("sensorInfo="))
        {
            double[] v = sensorValues.get(value);
            send("0:sensorInfo=" + type(value) + ","
                    + (v == null ? "No sensor" : value + " of the stand-in phone, " + v.length + " values"));
        }
        else if (command.startsWith("getSensorValue="))
            sendSensor(value);
        else if (command.startsWith("startSensorStreaming={"))
        {
            String[] s = value.substring(1, value.length() - 1).split(",");
            int delay = DELAYS[Integer.parseInt(s[1])];
            ScheduledFuture<?> old = streams.put(s[0], timer.scheduleAtFixedRate(() -> {
                try
                {
                    sendSensor(s[0]);
                }
                catch (IOException e)
                {
                }
            }, 0, delay, TimeUnit.MILLISECONDS));
            if (old != null)
                old.cancel(false);
        }
        else if (command.startsWith("stopSensorStreaming="))
        {
            ScheduledFuture<?> old = streams.remove(value);
            if (old != null)
                old.cancel(false);
        }
        else if (command.equals("pass=?"))
            send("0:pass=" + BCrypt.hashpw(password, BCrypt.gensalt()));
        show(command);
    }

    private void sendSensor(String sensor) throws IOException
    {
        double[] v = sensorValues.get(sensor);
        StringBuilder sD = new StringBuilder("0:sD=" + type(sensor));
        if (v == null)
            sD.append(",nosensor");
        else
            for (double d : v)
                sD.append(',').append(d);
        send(sD.toString());
    }

    private static int type(String sensor)
    {
        return Arrays.asList(SENSORS).indexOf(sensor) + 1;
    }

    // Wraps the open socket in TLS as the client, trusting the server's keystore (the
    // same settings as MLCSslContextFactory), or goes back to the plain socket.
    // No TLS socket is ever closed (no close_notify goes to the server), and each
    // stays referenced, as collecting one closes it.
    private void ssl(boolean on) throws IOException
    {
        synchronized (this)
        {
            if (on)
            {
                SSLSocket sslSocket;
                try
                {
                    KeyStore ks = KeyStore.getInstance("JKS");
                    String file = System.getProperty("mlcserver.keystore");
                    ks.load(file == null ? MLCClient.class.getResourceAsStream("/mlcserver.jks")
                            : Files.newInputStream(Paths.get(file)),
                            System.getProperty("mlcserver.keystorePassword", "mlcserver").toCharArray());
                    TrustManagerFactory tmf = TrustManagerFactory
                            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(ks);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, tmf.getTrustManagers(), null);
                    sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port, false);
                }
                catch (GeneralSecurityException e)
                {
                    throw new IOException(e);
                }
                sslSockets.add(sslSocket);
                sslSocket.setUseClientMode(true);
                sslSocket.startHandshake();
                in = sslSocket.getInputStream();
                out = sslSocket.getOutputStream();
            }
            else
            {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            }
        }
        show(on ? "SSL=on" : "SSL=off");
    }

    private void show(String s)
    {
        System.out.println(s);
        shown.add(s);
    }

    private synchronized void send(String msg) throws IOException
    {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(("{" + b.length + ",").getBytes(StandardCharsets.US_ASCII));
        frame.write(b);
        frame.write('}');
        out.write(frame.toByteArray());
        out.flush();
    }

    // Reads one frame {<length>,<bytes>} byte by byte, so that nothing past it is taken
    private byte[] readFrame() throws IOException
    {
        InputStream in = this.in;
        if (read(in) != '{')
            throw new IOException("frame corrupted");
        int length = 0;
        for (int c; (c = read(in)) != ',';)
            length = length * 10 + c - '0';
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        if (read(in) != '}')
            throw new IOException("frame corrupted");
        return body;
    }

    private static int read(InputStream in) throws IOException
    {
        int c = in.read();
        if (c < 0)
            throw new IOException("closed");
        return c;
    }
}
