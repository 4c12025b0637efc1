/*
 * Wraps one MLCServer bound to a port and turns high-level requests (views, toasts, files, images,
 * sensors, buttons, figures) into text commands sent through it. Construction only records name,
 * port and timeout and builds the MLCServer. open() must then be called to wait for a client, and
 * close() ends the connection and clears the cached app version. Many methods build a command
 * string, pass it to writeCommand and return the server's short status; transmitCommand instead
 * takes the client's reply and maps "nok" to ERROR. File and image transfers send a command first
 * and the raw bytes second, so those two writes must stay in that order.
 */
package com.lorvivia.MLCServer;

import java.awt.Image;
import java.awt.Label;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * MLCAndroidInterface
 * 
 * This class establishes a socket connection to a MLCClient and provides the
 * methods for the interaction with the MLCClient.
 * 
 */

public class MLCAndroidInterface
{

    /*
     * Constants
     */

    public static final short DISCONNECTED = 0;
    /**
     * Connection states. open() compares the server's status against CONNECTED to decide whether
     * to record the client's app version.
     */
    public static final short CONNECTED = 1;
    public static final short CONNECTED_SSL = 2;

    public static final short ED_FULL = 1;
    public static final short ED_FREE = 0;
    public static final short ED_SENSORS = 2;
    public static final short ED_ULTIMATE = 2000;

    /**
     * ERROR is what transmitCommand returns when the client's reply is "nok".
     */
    public static final short ERROR = 500;
    public static final short ERROR_APP_VERSION_INCOMPATIBLE = 110;

    /*
     * Error codes for MLCView
     */
    public static final short ERROR_UNSUPPORTED_VIEW = 502;
    public static final short ERROR_WRONG_VIEW = 503;
    /**
     * launchView returns ERROR_UNSUPPORTED_VIEW for view names outside its accepted list.
     * setOrientation returns ERROR_UNKNOWN_SCREEN_ORIENTATION for anything other than auto,
     * portrait or landscape.
     */
    public static final short ERROR_UNKNOWN_SCREEN_ORIENTATION = 504;
    public static final short ERROR_IMAGE_PROBLEM = 505;

    /*
     * Error codes for MLCSensors
     */
    public static final short ERROR_SENSOR = 300;
    /**
     * Unlike the numeric codes, these are strings. getSensorInfo returns ERROR_UNKNOWN_SENSOR in
     * place of sensor info when the name fails validation.
     */
    public static final String NO_SENSOR = "No sensor";
    public static final String ERROR_UNKNOWN_SENSOR = "Unknown Sensor";

    public static final short ERROR_FILE_TRANSFER_FAILED = 400;

    /*
     * Settings
     */
    public static final String defaultServerName = "MLCServer";
    /**
     * The shorter constructors use these defaults for whichever arguments they omit.
     */
    public static final int defaultPort = 21566;
    public static final int defaultTimeout = 1000;

    /*
     * Attributes of (socket) Connection and Communication
     */
    protected String serverName; // Server Name of MLCAndroid should be set here
    /**
     * port is also the sole identity of this object in equals, so a list of interfaces can be
     * searched by port alone.
     */
    protected int port; // Port number MLCAndroid waits for java client
                        // connection
    protected int timeout;

    /**
     * Stays empty until open() sees a CONNECTED status, and is reset to empty by close().
     */
    private String appVersion = "";

    /*
     * Version of the Interface
     */
    private static final String VERSION = "2.0";

    /*
     * Private Attributes
     */

    private MLCServer mMLCServer;

    // Constructor
    public MLCAndroidInterface()
    {
        // Every constructor goes through initMLCAPI, so the MLCServer exists as soon as the object
        // does, but no connection is open yet.
        initMLCAPI(defaultServerName, defaultPort, defaultTimeout);
    }

    public MLCAndroidInterface(String name)
    {
        initMLCAPI(name, defaultPort, defaultTimeout);
    }

    public MLCAndroidInterface(String name, int port)
    {
        initMLCAPI(name, port, defaultTimeout);
    }

    public MLCAndroidInterface(String name, int port, int timeout)
    {
        initMLCAPI(name, port, timeout);
    }

    public MLCAndroidInterface(String name, int port, int timeout, int bufferLength)
    {
        initMLCAPI(name, port, timeout);
    }

    private void initMLCAPI(String name, int port, int timeout)
    {
        this.serverName = name;
        this.port = port;
        this.timeout = timeout;
        mMLCServer = new MLCServer(this.serverName, this.port, this.timeout, VERSION);
    }

    /**
     * opens MLCServer socket connection and waits until a MLClient has been
     * connected
     * 
     * @return connection status
     */
    public short open(boolean disableTimeout)
    {
        // The server is given both the stored timeout and the disableTimeout flag, and the status
        // is read only after it returns.
        mMLCServer.waitForConnection(timeout, disableTimeout);
        short status = mMLCServer.getConnectionStatus();
        // The client's version is copied only on a plain CONNECTED status, so any other status,
        // including CONNECTED_SSL, leaves appVersion unchanged.
        if (status == CONNECTED)
            appVersion = mMLCServer.sClientVersion;
        return mMLCServer.getConnectionStatus();
    }

    /**
     * closes the open socket connection.
     * 
     * If it is desired to open the connection again, use the open() method
     * 
     * 
     * @return connection status
     */
    public short close()
    {
        // Cleared before closing, so getAppVersion reports an empty string once close() has been
        // called.
        appVersion = "";
        return mMLCServer.closeConnection();
    }

    /**
     * checks if a MLCClient has connected.
     * 
     * @return connection status
     */
    public short getStatus()
    {
        return mMLCServer.getConnectionStatus();
    }

    public boolean isAppStillThere()
    {
        // The stored timeout is passed along to bound the liveness check.
        return mMLCServer.isClientStillThere(timeout);
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public boolean isFreeEdition()
    {
        return mMLCServer.isFreeEdition();
    }

    /**
     * Get information about the given sensor of the Android phone.
     * 
     * @param sensor
     */
    public String getSensorInfo(String sensor)
    {
        // The name is validated locally first. An invalid name returns ERROR_UNKNOWN_SENSOR
        // without the server being asked.
        String resultString = ERROR_UNKNOWN_SENSOR;
        if (MLCServerStorage.MLCSensor.isValidSensor(sensor))
        {
            resultString = mMLCServer.getSensorInfo(sensor, timeout);
        }
        return resultString;
    }

    /**
     * Get a single sensor's value.
     * 
     * @param sensor
     * @return sensor values, or null for an invalid sensor
     */
    public double[] getSingleSensorValue(String sensor)
    {
        // Same pattern: null for names MLCServerStorage rejects, otherwise whatever the server
        // returns within the timeout.
        double[] retVal = null;
        if (MLCServerStorage.MLCSensor.isValidSensor(sensor))
        {
            retVal = mMLCServer.getSensorValue(sensor, timeout);
        }
        return retVal;
    }

    /**
     * Activates streaming mode for a specified sensor.
     * 
     * @param sensor
     */
    public void startSensorStreaming(String sensor, int samplingIntervall)
    {
        // Unlike the single-value calls, there is no local sensor validation here; the name and
        // sampling interval go straight to the server.
        mMLCServer.startSensorStreaming(sensor, samplingIntervall);
    }

    /**
     * Stops streaming mode.
     * 
     */
    public void stopSensorStreaming(String sensor)
    {
        mMLCServer.stopSensorStreaming(sensor);
    }

    public boolean isValidSensor(String sensor)
    {
        return MLCServerStorage.MLCSensor.isValidSensor(sensor);
    }

    public static String getInterfaceVersion()
    {
        return VERSION;
    }

    public short launchToast(String message, int length)
    {
        // Builds toast={length,'message'}. For example, length 1 and message Hi give
        // toast={1,'Hi'}.
        String command = "toast={" + Integer.toString(length) + ",'" + message + "'}";
        return writeCommand(command);
    }

    public short launchAudio()
    {
        String command = "audio=0";
        return writeCommand(command);
    }

    public String waitForFCVUserInput()
    {
        // Blocks on the server with the stored timeout, whereas isFCVUserInputAvailable only
        // checks.
        return mMLCServer.waitForFCVUserInput(timeout);
    }

    public boolean isFCVUserInputAvailable()
    {
        return mMLCServer.isFCVUserInputAvailable();
    }

    /*
     * Set up MLCView
     */
    public short launchView(String view)
    {
        // Only five view names are accepted, and matching is exact. Accepted views go through
        // transmitCommand, so a "nok" reply becomes ERROR; any other name returns
        // ERROR_UNSUPPORTED_VIEW and nothing is sent.
        short status = ERROR_UNSUPPORTED_VIEW;
        if (view.equals("FullControlView") || view.equals("FullControlView2") || view.equals("ImageView")
                || view.equals("SensorView") || view.equals("ButtonView"))
        {
            String command = "view=" + view;
            status = transmitCommand(command);
        }
        return status;
    }

    public short closeView()
    {
        String command = "closeView";
        return writeCommand(command);
    }

    /**
     * keepFile defaults to false.
     */
    public short writeFile(String fileName, byte[] image)
    {
        return writeFile(fileName, image, false);
    }

    public short writeFile(String fileName, byte[] image, boolean keepFile)
    {
        // The command has the form file={k,name}, where k is 1 when keepFile is set and 0
        // otherwise. For example, keepFile true and a.png give file={1,a.png}.
        String command = "file={";
        command += keepFile ? "1," : "0,";
        command += fileName;
        command += "}";

        // The status of the command write is discarded; only the status of the byte transfer is
        // returned.
        writeCommand(command);
        short status = mMLCServer.writeBytes(image);

        return status;

    }

    public short writeFile(String fileName, Image image, boolean keepFile)
    {
        return writeFile(fileName, image2ByteArray(image), keepFile);
    }

    private byte[] image2ByteArray(Image image)
    {

        // A throwaway AWT component serves as the ImageObserver for the size queries and the
        // drawing. If the image is not yet loaded, getWidth and getHeight can return -1, and the
        // BufferedImage constructor then throws.
        Label dummyObserver = new Label();

        int w = image.getWidth(dummyObserver);
        int h = image.getHeight(dummyObserver);

        // Create a buffered image in which to draw
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        // Draw image
        bi.getGraphics().drawImage(image,0,0, dummyObserver);

        // Save as PNG
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        try
        {
            // The IOException is swallowed. The returned array then holds whatever reached the
            // stream before the failure, possibly nothing.
            ImageIO.write(bi, "png", str);
        }
        catch (IOException e)
        {
        }
        return str.toByteArray();
    }

    public short writeImage(int imageNr, byte[] image)
    {
        // pic=N announces the image number before the raw bytes follow; imageNr 3, for example,
        // sends pic=3. As with writeFile, only the status of the byte transfer is returned.
        String command = "pic=" + Integer.toString(imageNr);
        writeCommand(command);

        short status = mMLCServer.writeBytes(image);
        return status;
    }

    public short writeImage(int imageNr, Image image)
    {
        return writeImage(imageNr, image2ByteArray(image));
    }

    public short debugToggleImage(byte[] image1, byte[] image2, int nToogle)
    {
        short status = 0;
        // Each round sends image1 and then image2 to image number 1, so nToogle 3 means six
        // writes. The result is the status of the last image2 write, or 0 when nToogle is zero or
        // negative.
        for (int i = 0; i < nToogle; i++)
        {
            writeImage(1, image1);
            status = writeImage(1, image2);
        }
        return status;
    }

    public short lockScreenDimming(boolean lockDimming)
    {
        String command = "dimlock=off";
        if (lockDimming)
            command = "dimlock=on";
        return writeCommand(command);
    }

    public short lockBackButton(boolean lockBackButton)
    {
        String command = "backlock=off";
        if (lockBackButton)
            command = "backlock=on";
        return writeCommand(command);
    }

    public short setOrientation(String orientation)
    {
        // An empty command marks an unrecognized orientation. Matching is case-sensitive, so
        // "Portrait" yields ERROR_UNKNOWN_SCREEN_ORIENTATION.
        String command = "";

        if (orientation.equals("auto"))

            command = "orientation=auto";
        else if (orientation.equals("portrait"))
            command = "orientation=portrait";
        else if (orientation.equals("landscape"))
            command = "orientation=landscape";

        if (command.equals(""))
            return ERROR_UNKNOWN_SCREEN_ORIENTATION;
        else
            return writeCommand(command);
    }

    public short writeError(String message)
    {
        // writeError, writeResult and writeCommandLine all wrap the message in single quotes;
        // writeResult("ok"), for example, sends result='ok'.
        String command = "error='" + message + "'";
        return writeCommand(command);
    }

    public short writeResult(String message)
    {
        String command = "result='" + message + "'";
        return writeCommand(command);
    }

    public short writeCommandLine(String message)
    {
        String command = "command='" + message + "'";
        return writeCommand(command);
    }

    public short unlockUserInput()
    {
        return writeCommand("FCVunlockUserInput");
    }

    public short transmitCommand(String command)
    {
        // Unlike writeCommand, this uses the client's reply. Any reply other than "nok" yields the
        // current connection status.
        String reply = mMLCServer.transmitString(command);
        if (reply.equals("nok"))
            return ERROR;
        else
            return mMLCServer.getConnectionStatus();
    }

    public short writeCommand(String command)
    {
        return mMLCServer.writeString(command);
    }

    /**
     * Variant that passes a version string to the server alongside the command.
     */
    public short writeCommand(String command, String version)
    {
        return mMLCServer.writeString(command, version);
    }

    public short writeLLCommand(String command)
    {
        return mMLCServer.writeLLString(command);
    }

    /*
     * Debugging Tools
     */
    public String getClientName()
    {
        return mMLCServer.getClientName();
    }

    public short activateSSL()
    {
        return mMLCServer.activateSSL();
    }

    public short deactivateSSL()
    {
        return mMLCServer.deactivateSSL();
    }

    public boolean checkPassword(String password)
    {
        return mMLCServer.checkPassword(password);
    }

    @Override
    public boolean equals(Object other)
    {
        // Only the port is compared, so two interfaces with different names on the same port are
        // equal. MLCInterfaceManager relies on this to find and replace interfaces by port.
        if ((other instanceof MLCAndroidInterface) && (((MLCAndroidInterface) other).port == this.port))
            return true;
        return false;
    }

    public short clearFigure(int location)
    {
        // Dashes fill the three text fields of editFigure={location:0:-:-:-}. The write status is
        // ignored and the server status is returned instead.
        writeCommand("editFigure={" + location + ":0:-:-:-}");
        return mMLCServer.getServerStatus();
    }

    public short editFigure(int location, String thumbnailFile, String figureFile, String figureTitle)
    {
        // Fields are colon-separated. For example, location 2, t.png, f.png and title Plot give
        // editFigure={2:1:t.png:f.png:Plot}.
        writeCommand("editFigure={" + location + ":" + "1:" + thumbnailFile + ":" + figureFile + ":" + figureTitle
                + "}");
        return mMLCServer.getServerStatus();
    }

    public int[] getButtonEvent()
    {
        MLCServerStorage.ButtonEvent e = mMLCServer.getButtonEvent();
        // null means the server returned no button event; otherwise the result is a two-element
        // array {id, type}.
        if (e == null)
            return null;
        
        int[] ret = new int[2];
        ret[0] = e.getID();
        ret[1] = e.getType();
        return ret;
    }

    public short clearButton(int location)
    {
        // A 0 flag with a dash clears the button, while editButton uses flag 1 with the label;
        // location 4 with label Go, for example, gives editButton={4:1:Go}.
        writeCommand("editButton={" + location + ":0:-}");
        return mMLCServer.getServerStatus();
    }

    public short editButton(int location, String buttonLabel)
    {
        writeCommand("editButton={" + location + ":" + "1:" + buttonLabel + "}");
        return mMLCServer.getServerStatus();
    }

}
