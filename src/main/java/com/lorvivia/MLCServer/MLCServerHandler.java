/*
 * Dispatches each decoded string from the client to the running MLCServer: a "Yep!" ping answer,
 * or an "id:command" line parsed into the reused MLCClientInput and routed by its command prefix.
 * Each handler stores its data in the server, then wakes the server thread blocked in wait() only
 * if server.notifyOn names that kind of message. Before notifying, it resets notifyOn to
 * NOTIFY_NULL so a later message of the same kind cannot wake an unrelated wait. Closing the
 * channel clears the server's connection state and also wakes any waiter early.
 */
package com.lorvivia.MLCServer;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class MLCServerHandler extends SimpleChannelUpstreamHandler {
	
	// Server 
	private MLCServer server;
	
	// MLCClientInput
	private MLCServer.MLCClientInput mlcInput;

	public MLCServerHandler(MLCServer server) {
		this.server = server;
		// One parser instance is reused; parseCommand resets id and content for every message.
		mlcInput = new MLCServer.MLCClientInput();
	}

	@Override
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e)
			throws Exception {
		super.handleUpstream(ctx, e);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		
		server.clearConnection();
		
		// Wakes whatever server call is blocked in wait() so it does not sit out its full timeout
		// after the client is gone.
		synchronized (server) {
			server.notify();
		}

	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		String input = (String) e.getMessage();

		// Check if the connected client is still there
		if (input.equals("Yep!"))
			onYep();
		else {
			// A line without a numeric "id:" prefix parses to an empty command, so it matches no
			// branch and is ignored.
			mlcInput.parseCommand(input);
			if (mlcInput.startsWith("sD=")) {
				onSensorData(mlcInput);
			} else if (mlcInput.startsWith("FCVuserInput=")) {
				onUserInput(mlcInput);
			} else if (mlcInput.startsWith("sensorInfo=")) {
				onSensorInfo(mlcInput);
			} else if (mlcInput.startsWith("response=")) {
				onResponse(mlcInput);
			} else if (mlcInput.startsWith("pass=")) {
				onPassword(mlcInput);
			} else if (mlcInput.startsWith("buttonEvent=")) {
				onButtonEvent(mlcInput);
			}
		}
		
	}

	public void closeConnection(Channel ch, String msg){
		ChannelFuture f = ch.write(msg);
		// The channel is closed only after the write completes, so msg is still delivered.
		f.addListener(ChannelFutureListener.CLOSE);
	}
		
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		e.getChannel().close();
	}
	
	private void onPassword(MLCServer.MLCClientInput mlcInput) {
		String password = mlcInput.substring(5 /* pass= */);
		// The password is stored even when nothing waits, so a later getPassword call finds it
		// without asking the client.
		server.setPassword(password);
		if (server.notifyOn == MLCServer.NOTIFY_PASSWORD) {
			server.notifyOn = MLCServer.NOTIFY_NULL;
			synchronized (server) {
				server.notify();
			}
		}
	}

	// "FCVuserInput="
	private void onUserInput(MLCServer.MLCClientInput mlcInput) {
		// Drops the 13-character prefix plus one more character and the last character, e.g.
		// "FCVuserInput=[abc]" yields "abc".
		String userInput = mlcInput.substring(14,
				mlcInput.length() - 1);

		// Add the user input to the List
		server.addFCVUserInput(userInput);

		// If there is a notify
		if (server.notifyOn == MLCServer.NOTIFY_USERINPUT) {
			server.notifyOn = MLCServer.NOTIFY_NULL;
			synchronized (server) {
				server.notify();
			}
		}
	}

	// "response="
	private void onResponse(MLCServer.MLCClientInput mlcInput) {
		// If there is a notify waiting
		if (server.notifyOn == MLCServer.NOTIFY_ONRESPONSE) {
			// Check if the response is the same number as we requested
			if (server.notifyResponseID == mlcInput.getID()) {
				server.notifyOn = MLCServer.NOTIFY_NULL;

				// responseID must be set before notify; transmitString returns the response only
				// when responseID equals its requestCounter.
				server.responseID = mlcInput.getID();
				server.response = mlcInput.substring(9,
						mlcInput.length());

				synchronized (server) {
					server.notify();
				}
			}
		}
	}

	// "buttonEvent="
	private void onButtonEvent(MLCServer.MLCClientInput mlcInput) {
		String[] data = mlcInput.substring(12 /* buttonEvent= */).split(",",
				2);
		if (data.length == 2) {
			MLCServerStorage.ButtonEvent event = new MLCServerStorage.ButtonEvent(
					Integer.valueOf(data[0]), Short.valueOf(data[1]));
			server.addButtonEvent(event);
		}
	}

	// "sD="
	private void onSensorData(MLCServer.MLCClientInput mlcInput) {
		// A limit of 4 gives the ID plus at most three values, e.g. "sD=3,1.0,2.0,3.0" gives
		// sensor 3 with {1.0, 2.0, 3.0}.
		String[] data = mlcInput.substring(3 /* sD= */).split(",", 4);

		int sensorID = Integer.valueOf(data[0]);

		if (!data[1].equals("nosensor")) {
			int dataCount = data.length;
			double[] sensorData = new double[dataCount - 1];

			for (int i = 1; i < dataCount; i++) {
				sensorData[i - 1] = Double.valueOf(data[i]);
			}
			server.processSensorData(sensorID, sensorData);
		} else {
			server.deactivateSensor(sensorID);
		}

		// Matches getSensorValue, which waits on NOTIFY_ONSENSORS plus the resolved sensor type.
		if (server.notifyOn == MLCServer.NOTIFY_ONSENSORS
				+ sensorID) {
			server.notifyOn = MLCServer.NOTIFY_NULL;
			synchronized (server) {
				server.notify();
			}
		}
	}

	// "sensorInfo="
	private void onSensorInfo(MLCServer.MLCClientInput mlcInput) {
		String[] data = mlcInput.substring(11 /* sensorInfo= */,
				mlcInput.length())
				.split(",", 2);

		int sensorID = Integer.valueOf(data[0]);
		server.processSensorInfo(sensorID, data[1]);

		if (server.notifyOn == MLCServer.NOTIFY_ONSENSORINFO) {
			server.notifyOn = MLCServer.NOTIFY_NULL;
			synchronized (server) {
				server.notify();
			}
		}
	}

	// "Yep!"
	private void onYep() {
		// Set before notifying so isClientStillThere reads true once it wakes.
		server.stillThere = true;
		if (server.notifyOn == MLCServer.NOTIFY_YEP) {
			server.notifyOn = MLCServer.NOTIFY_NULL;
			synchronized (server) {
				server.notify();
			}
		}
	}
	
}
