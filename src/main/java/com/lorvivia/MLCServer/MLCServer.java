package com.lorvivia.MLCServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLEngine;

import org.mindrot.jbcrypt.BCrypt;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Serves at most one client at a time. Caller threads block in wait(timeout) on this object, and
 * MLCServerHandler wakes them with notify() once a message matches the current notifyOn value.
 */
public class MLCServer {

	// Server status
	public final static short OFF = 0; // Server closed
	public final static short ON = 1; // Server open

	// Connection status
	public final static short CON_DISCONNECTED = 0; // Not connected to a client
	public final static short CON_CONNECTED = 1; // Connected to a client
	public final static short CON_CONNECTED_SSL = 2; // Connected to a client
														// with SSL encryption

	// Errors
	public final static short ERROR = 100; // General error
	public final static short ERROR_PROTOCOL_CORRUPTED = 101; // Protocol is
																// corrupted
	public final static short ERROR_APP_VERSION_INCOMPATIBLE = 110; // The
																	// versions
																	// of the
																	// server
																	// and
																	// client
																	// apps are
																	// not
																	// compatible
	public final static short ERROR_FILETRANSFER = 120; // Error in file
														// transfer

	// Methods notify mechanism
	protected final static short NOTIFY_NULL = 0;
	protected final static short NOTIFY_YEP = 1;
	protected final static short NOTIFY_USERINPUT = 2;
	protected final static short NOTIFY_ONRESPONSE = 3;
	protected final static short NOTIFY_PASSWORD = 4;
	protected final static short NOTIFY_ONSENSORINFO = 100;
	/**
	 * Sensor waits use NOTIFY_ONSENSORS plus the sensor type, so every value from 101 upward
	 * belongs to one sensor.
	 */
	protected final static short NOTIFY_ONSENSORS = 101;
	// sensors from 100 onwards

	// Edition constants
	public final static short ED_FREE = 0;
	public final static short ED_FULL = 1;
	public final static short ED_SENSORS = 2;
	public final static short ED_ULTIMATE = 2000;

	// Constants
	public final static int defaultPort = 21566;
	public final static String defaultServerName = "MLCServer";

	protected final static int MAX_COMMAND_LENGTH_SIZE = 10;
	protected final static int MAX_NUM_OF_CLIENTS = 1;
	protected final static int MAX_USERINPUTBUFFER = 100;

	private short serverStatus = OFF; // Server opened or closed
	private short connectionStatus = CON_DISCONNECTED; // Connection to client
														// established or not
	protected int numOfClients = 0;

	protected String serverName;
	protected String clientName;
	protected int port;
	protected int timeout;
	protected double serverVersion;
	protected String sServerVersion;
	protected double clientVersion;
	protected String sClientVersion;
	private String password;
	protected short clientEdition;
	protected boolean stillThere = false;
	protected boolean sslEnabled = false;

	protected short notifyOn; // Function that waits for notify()
	protected int notifyResponseID; // ID for response
	protected int responseID; // ID of the received response
	protected String response; // Response data full commad

	/**
	 * Request IDs run from 1 to 9999 and then wrap to 1. The counter starts at 10, so the first
	 * request carries 11. ID 0 marks frames that need no answer.
	 */
	private final int MAX_REQUESTCOUNTER = 9999; // Maximum threshold of
													// counting up ID
	private int requestCounter = 10; // Counter for ID up

	// ArrayList for Lists
	protected ArrayList<String> userInputList;
	protected ArrayList<MLCServerStorage.ButtonEvent> buttonEventList;
	protected MLCServerStorage.SensorsStorage sensors;

	public final ChannelGroup allChannels = new DefaultChannelGroup("myServer");

	ChannelFactory channelFactory;
	ServerBootstrap bootstrap;

	Channel activeChannel = null;

	// Encryption
	protected SSLEngine engine;
	private SslHandler sslHandler;

	// Constructor
	public MLCServer(String serverName, int port, int timeout,
			String sServerVersion) {
		this.serverName = serverName;
		this.port = port;
		this.timeout = timeout;
		this.sServerVersion = sServerVersion;

		// Throws NumberFormatException unless the version string parses as a double, e.g. "1.2"
		// gives 1.2.
		serverVersion = Double.valueOf(sServerVersion);

		activeChannel = null;
		password = null;

		initServerStorage();
	}

	// Returns the server app name
	public String getServerName() {
		return serverName;
	}

	// Waits for a specified time until a client has enstablished a connection
	// If no one has and turnOffAfterTimeout is set, the MLCserver will be
	// turned off
	public int waitForConnection(int timeout, boolean turnOffAfterTimeout) {
		if (serverStatus != ON) {
			try {
				// A failed start is only printed. The wait below still runs, and the status then
				// reads CON_DISCONNECTED.
				start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		synchronized (this) {
			try {
				// With a timeout of 0 this waits until notified. A channel close also notifies, so
				// the wait can end early.
				wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (turnOffAfterTimeout) {
			if (numOfClients == 0) {
				if (connectionStatus == ERROR_APP_VERSION_INCOMPATIBLE) {
					stop();
					// stop() runs clearConnection(), which resets the status to CON_DISCONNECTED.
					// The incompatible-version status is restored afterwards so the caller still
					// sees it.
					connectionStatus = ERROR_APP_VERSION_INCOMPATIBLE;
				} else {
					stop();
				}
			}
		}

		return connectionStatus;

	}

	// Starting the MLCServer
	public short start() throws Exception {
		if (serverStatus != ON) {
			channelFactory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
					Executors.newCachedThreadPool());

			bootstrap = new ServerBootstrap(channelFactory);

			bootstrap.setOption("child.keepAlive", true);

			bootstrap.setPipelineFactory(new MLCServerPipelineFactory());

			// If the bind fails, it throws before serverStatus becomes ON, so a later start()
			// tries again.
			Channel serverChannel = bootstrap.bind(new InetSocketAddress(port));
			allChannels.add(serverChannel);
			serverStatus = ON;
			connectionStatus = CON_DISCONNECTED;
		}
		return serverStatus;
	}

	// Stopping the MLCServer
	public void stop() {
		// Runs while activeChannel is still set, so the SSL handler is taken out of that channel's
		// pipeline before the reference is cleared.
		removeSSL();

		if (activeChannel != null)
			activeChannel.close().awaitUninterruptibly();

		if (allChannels != null)
			allChannels.close().awaitUninterruptibly();

		if (channelFactory != null)
			channelFactory.releaseExternalResources();

		if (bootstrap != null)
			bootstrap.releaseExternalResources();

		clearConnection();

		serverStatus = OFF;
	}

	// Returns the status of the MLCServer: ON (1) or OFF (0)
	public short getServerStatus() {
		return serverStatus;
	}

	// Returns the status of the Connection, e.g. CON_DISCONNECTED (0),
	// CON_CONNECTED (1) or ERROR_APP_VERSION_INCOMPATIBLE (110)
	public short getConnectionStatus() {
		return connectionStatus;
	}

	// Set the name of the connected client
	protected void setClientName(String clientName) {
		this.clientName = clientName;
	}

	// Returns the name of the connected client
	protected String getClientName() {
		return clientName;
	}

	// Set the version of the client app
	protected void setClientVersion(String version) {
		sClientVersion = version;
		clientVersion = Double.valueOf(version);
	}

	// Set the edition of the client
	protected void setClientEdition(short edition) {
		clientEdition = edition;
	}

	// Checks if the client is using the free edition
	protected boolean isFreeEdition() {
		if (clientEdition == ED_FREE)
			return true;
		return false;
	}

	// Close the connection
	public short closeConnection() {
		// Stops the whole server, not just the client channel. The result is always
		// CON_DISCONNECTED.
		stop();
		return CON_DISCONNECTED;
	}

	// Clears all connection related client variables
	public void clearConnection() {
		clientVersion = 0;
		clientName = "";
		connectionStatus = CON_DISCONNECTED;
		activeChannel = null;
		numOfClients = 0;
		password = null;
		sslEnabled = false;
	}

	// Set the chanel that has just connected to MLCServer
	public void setChannel(Channel channel) {
		activeChannel = channel;
		connectionStatus = CON_CONNECTED;
	}

	// Sends a command which doesn't need to be answered to the client app
	public short writeLLString(String command) {
		if (connectionStatus == CON_CONNECTED) {
			if (activeChannel != null) {
				// Sent raw, without the "<version>:<id>:" prefix, as used by the "Still there?"
				// ping.
				activeChannel.write(command).awaitUninterruptibly();
			}
		}
		return connectionStatus;
	}

	// Sends a command which doesn't need to be answered to the client app
	public short writeString(String command) {
		if (connectionStatus == CON_CONNECTED) {
			if (activeChannel != null) {
				// Frame format is "<version>:0:<command>", e.g. "1.0:0:pass=?". ID 0 means no
				// answer is expected.
				activeChannel.write(sServerVersion + ":" + "0:" + command)
						.awaitUninterruptibly();
			}
		}

		return connectionStatus;
	}

	// Sends a command which doesn't need to be answered to the client app
	// with specific server version
	public short writeString(String command, String version) {
		if (connectionStatus == CON_CONNECTED) {
			if (activeChannel != null) {
				activeChannel.write(version + ":" + "0:" + command)
						.awaitUninterruptibly();
			}
		}

		return connectionStatus;
	}

	// Sends a command which needs to get an answer to the client app
	public String transmitString(String command) {
		// Returns "nok" when there is no connection, on timeout, or when no matching answer
		// arrived.
		response = "";

		// Send a command to the client
		if (connectionStatus == CON_CONNECTED) {
			if (activeChannel != null) {
				requestCounter++;
				if (requestCounter > MAX_REQUESTCOUNTER)
					requestCounter = 1;

				// Write the String with notification
				notifyOn = NOTIFY_ONRESPONSE;
				notifyResponseID = requestCounter;
				responseID = 0;

				activeChannel
						.write(sServerVersion + ":" + Integer.toString(requestCounter) + ":" + command)
						.awaitUninterruptibly();

				synchronized (this) {
					try {
						wait(timeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Checks the ID instead of trusting the wakeup. wait also returns on timeout, on
				// channel close and on notifies meant for other waits.
				if (responseID == requestCounter)
					return response;
			}
		}
		return "nok";
	}

	// Activation of SSL Encryption
	protected short activateSSL() {
		// If Free edition, no SSL encryption available
		if (isFreeEdition()) {
			return connectionStatus;
		}

		if (!sslEnabled) {
			// Initialize the SSLEngine
			engine = MLCSslContextFactory.getServerContext()
					.createSSLEngine();
			engine.setUseClientMode(false);

			// Create the SSL handler without renegotiation
			sslHandler = new SslHandler(engine);
			sslHandler.setEnableRenegotiation(false);

			// Set before the connection check. If stop() runs in the else branch, removeSSL()
			// clears it again.
			sslEnabled = true;

			// Communicate with the client that we want SSL encrypted
			// communication
			if (connectionStatus == CON_CONNECTED && activeChannel != null) {
				requestCounter++;
				if (requestCounter > MAX_REQUESTCOUNTER)
					requestCounter = 1;

				// Write "SSL=on" and activate SSL Encryption on Server in the
				// I/O thread, so the client's handshake can't come first
				activeChannel.getPipeline().execute(new Runnable() {
					public void run() {
						activeChannel.write(
								sServerVersion + ":" + Integer.toString(requestCounter) + ":" + "SSL=on");
						// Added after the write, so "SSL=on" itself goes out unencrypted. Putting
						// the handler first makes it decrypt raw bytes before the MLC frame
						// decoder sees them.
						activeChannel.getPipeline().addFirst("SSL", sslHandler);
					}
				}).awaitUninterruptibly();

				// Wait for response by client
				notifyOn = NOTIFY_ONRESPONSE;
				notifyResponseID = requestCounter;
				responseID = 0;
				synchronized (this) {
					try {
						wait(timeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				stop();
			}
		}

		return connectionStatus;
	}

	// Deactivate SSL Encryption
	protected short deactivateSSL() {
		// If Free edition, no SSL encryption available
		if (isFreeEdition()) {
			return connectionStatus;
		}

		if (sslEnabled) {
			// Communicate with the client that we want no more SSL encrypted
			// communication
			if (connectionStatus == CON_CONNECTED && activeChannel != null) {
				requestCounter++;
				if (requestCounter > MAX_REQUESTCOUNTER)
					requestCounter = 1;

				// Write "SSL=off" and deactivate SSL Encryption on Server in
				// the I/O thread, so the client's plain answer can't come first
				activeChannel.getPipeline().execute(new Runnable() {
					public void run() {
						activeChannel.write(
								sServerVersion + ":" + Integer.toString(requestCounter) + ":" + "SSL=off");
						// Removed after the write, so "SSL=off" still passes through the SSL
						// handler.
						removeSSL();
					}
				}).awaitUninterruptibly();

				// Wait for response by client
				notifyOn = NOTIFY_ONRESPONSE;
				notifyResponseID = requestCounter;
				responseID = 0;
				synchronized (this) {
					try {
						wait(timeout);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				stop();
			}
		}

		return connectionStatus;
	}

	private void removeSSL() {
		if (sslEnabled) {
			sslHandler = null;
			engine = null;

			if (activeChannel != null)
				activeChannel.getPipeline().removeFirst();

			sslEnabled = false;
		}
	}

	// Sends byte[] to client
	protected short writeBytes(byte[] data) {
		if (connectionStatus == CON_CONNECTED) {
			if (activeChannel != null) {
				activeChannel.write(data).awaitUninterruptibly();
			}
		}
		return connectionStatus;
	}

	// Sends a ping to client and waits for the answer that client is still there
	public boolean isClientStillThere(int timeout) {
		stillThere = false;
		if (connectionStatus == CON_CONNECTED) {
			stillThere = false;
			writeLLString("Still there?");
			notifyOn = NOTIFY_YEP;
			synchronized (this) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return stillThere;
	}

	// Adds a line sent by the FCV program to a list
	public void addFCVUserInput(String userInput) {
		synchronized (userInputList) {
			// Holds at most MAX_USERINPUTBUFFER (100) lines. When full, the oldest line is
			// dropped.
			if (userInputList.size() >= MAX_USERINPUTBUFFER)
				userInputList.remove(0);

			userInputList.add(userInput);
		}
	}

	// Set a received sensor data
	public void processSensorData(int sensorID, double[] sensorData) {
		synchronized (sensors) {
			sensors.setValue(sensorID, sensorData);
		}
	}

	public void deactivateSensor(int sensorID) {
		synchronized (sensors) {
			sensors.deactivateSensor(sensorID);
		}
	}

	// Set received sensor Info
	public void processSensorInfo(int sensorID, String info) {
		synchronized (sensors) {
			sensors.setSensorInfo(sensorID, info);
		}
	}

	// Not implemented, always returns null
	public double[] waitForSensorValue() {
		return null;
	}

	// Waits for a line of text sent by the FCV program
	public String waitForFCVUserInput(int timeout) {
		String userInput = "";

		// Check if user input is already there
		synchronized (userInputList) {
			// Lines are consumed first-in, first-out.
			if (userInputList.size() > 0) {
				userInput = userInputList.get(0);
				userInputList.remove(0);
				return userInput;
			}
		}

		// Get user input
		notifyOn = NOTIFY_USERINPUT;
		synchronized (this) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Check if user input is there
		synchronized (userInputList) {
			if (userInputList.size() > 0) {
				userInput = userInputList.get(0);
				userInputList.remove(0);
				return userInput;
			}
		}
		// After a timeout with nothing queued, this returns the empty string.
		return userInput;
	}

	// Checks if there is already a FCVUserInput
	public boolean isFCVUserInputAvailable() {
		if (userInputList.size() > 0)
			return true;
		else
			return false;
	}

	// Set connectionStatus to ERROR_APP_VERSION_INCOMPATIBLE (110)
	// if version of app is not the same
	public void appVersionIncompatible() {
		connectionStatus = ERROR_APP_VERSION_INCOMPATIBLE;
	}

	// Get the information of the given sensor
	public String getSensorInfo(String sensor, int timeout) {
		String sensorInfo;
		synchronized (sensors) {
			// Cached info is returned without asking the client. Only a null result sends a
			// request.
			sensorInfo = sensors.getSensorInfo(sensor);
		}
		if (sensorInfo != null)
			return sensorInfo;

		// Wait for sensor info
		writeString("sensorInfo=" + sensor);
		notifyOn = NOTIFY_ONSENSORINFO;

		synchronized (this) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized (sensors) {
			sensorInfo = sensors.getSensorInfo(sensor);
		}

		return sensorInfo;
	}

	// Get the sensor data of a sensor
	public double[] getSensorValue(String sensor, int timeout) {
		// Unknown sensors return null without contacting the client.
		if (!sensors.exists(sensor))
			return null;

		double[] sensorData = null;

		synchronized (sensors) {
			sensorData = sensors.getValue(sensor);
		}

		// If sensor data is available
		if (sensorData != null)
			return sensorData;

		// Request the sensor data, if sensor is not streaming
		if (!sensors.isStreaming(sensor)) {
			writeString("getSensorValue=" + sensor);
		}

		// The handler matches NOTIFY_ONSENSORS plus the received sensor ID, so the sensor type and
		// the ID must be the same number. For example, type 2 waits on 103.
		notifyOn = (short) (NOTIFY_ONSENSORS + MLCServerStorage.MLCSensor
				.resolveSensorType(sensor));

		synchronized (this) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		synchronized (sensors) {
			sensorData = sensors.getValue(sensor);
		}

		return sensorData;
	}

	// Request the password from client
	private void requestPassword() {
		writeString("pass=?");
		notifyOn = NOTIFY_PASSWORD;
		synchronized (this) {
			try {
				wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// Get the password
	private String getPassword() {
		// The password is cached after the first answer. clearConnection() resets it to null, so
		// each new connection asks again.
		if (password == null)
			requestPassword();
		return password;
	}

	// Set the password
	protected void setPassword(String password) {
		this.password = password;
	}

	// Check if password is correct and can be allowed to connect
	public boolean checkPassword(String checkPassword) {
		String hash = getPassword();
		// The stored value is used as a BCrypt hash and the argument as the plain candidate. A
		// missing answer (null) always yields false.
		return hash != null && BCrypt
				.checkpw(checkPassword, hash);
	}

	// Initializes the server storage, e.g. user input, sensor values, etc.
	public void initServerStorage() {
		userInputList = new ArrayList<String>();
		buttonEventList = new ArrayList<MLCServerStorage.ButtonEvent>();
		sensors = new MLCServerStorage.SensorsStorage();
	}

	// Pipeline class for Decoding and Encoding MLCMessages
	public class MLCServerPipelineFactory implements ChannelPipelineFactory {
		public ChannelPipeline getPipeline() throws Exception {
			// Order matters: framing comes first, then string decoding, then the handshaker.
			// activateSSL later puts the SSL handler in front of all of these.
			ChannelPipeline pipeline = Channels.pipeline();

			// Decoders and Encoders
			pipeline.addLast("MLCDecoder", new MLCFrameDecoder());
			pipeline.addLast("MLCEncoder", new MLCFrameEncoder());

			// Strings
			pipeline.addLast("decoder", new StringDecoder());

			// Handshake
			pipeline.addLast("handshaker", new MLCHandshaker(MLCServer.this));

			return pipeline;
		}
	}
	
	// Start Streaming for that sensor with given delay
	public void startSensorStreaming(String sensor, int delay) {
		if (MLCServerStorage.MLCSensor.isValidSensor(sensor)) {
			// Only delays 0 to 3 are sent. Any other value is ignored.
			if (delay >= 0 && delay <= 3) {
				if (sensors.exists(sensor)) {
					// The start command is sent only once per sensor until stopSensorStreaming
					// clears the flag.
					if (!sensors.isStreaming(sensor)) {
						writeString("startSensorStreaming={" + sensor + ","
								+ Integer.toString(delay) + "}");
						sensors.setStreaming(sensor, true);
					}
				}
			}
		}
	}

	// Stop Streaming for that sensor
	public void stopSensorStreaming(String sensor) {
		if (MLCServerStorage.MLCSensor.isValidSensor(sensor)) {
			if (sensors.exists(sensor)) {
				writeString("stopSensorStreaming=" + sensor);
				sensors.setStreaming(sensor, false);
			}
		}
	}
	
	// Returns the oldest ButtonEvent, null if no button event was
	// clicked
	public MLCServerStorage.ButtonEvent getButtonEvent() {
		MLCServerStorage.ButtonEvent btnEvent = null;
		if (!buttonEventList.isEmpty())
			btnEvent = buttonEventList.remove(0);

		return btnEvent;
	}
	
	// Adds a buttonEvent
	public void addButtonEvent(MLCServerStorage.ButtonEvent event) {
		buttonEventList.add(event);
	}
	
	// Class that holds and parses a client's input String
	public static class MLCClientInput {
		private int id;
		private String content;

		// Constructor
		public MLCClientInput() {
			// Gives ID 0 and content "-".
			this("0:-");
		}

		// Constructor
		public MLCClientInput(String plainText) {
			parseCommand(plainText);
		}

		// Parse the plain text to ID and Command
		public void parseCommand(String plainText) {
			id = 0;
			content = "";

			// The limit of 2 keeps later colons in the content: "12:response=a:b" gives ID 12 and
			// "response=a:b". Input with no colon, or with a non-numeric ID, gives ID 0 and empty
			// content.
			String[] commandParts = plainText.split(":", 2);
			if (commandParts.length == 2) {
				content = commandParts[1];
				try {
					id = Integer.valueOf(commandParts[0]);
				} catch (NumberFormatException e) {
					id = 0;
					content = "";
				}
			}
		}

		// Get the command String
		public String getCommand() {
			return content;
		}

		// Get the ID of the command
		public int getID() {
			return id;
		}

		// Get the whole String that was put in originally
		public String toString() {
			return Integer.toString(id) + ":" + content;
		}

		// Default String functions

		public boolean startsWith(String prefix) {
			return content.startsWith(prefix);
		}

		/**
		 * This overloads equals(Object) and does not override it. It compares only the content,
		 * not the ID.
		 */
		public boolean equals(String compare) {
			return content.equals(compare);
		}

		public String substring(int beginIndex, int endIndex) {
			return content.substring(beginIndex, endIndex);
		}

		public String substring(int beginIndex) {
			return content.substring(beginIndex);
		}

		public int length() {
			return content.length();
		}
	}
}
