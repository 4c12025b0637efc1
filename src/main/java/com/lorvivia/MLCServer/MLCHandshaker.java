/*
 * Runs the connection handshake on a new channel before normal traffic starts. On connect the
 * server name is sent. The client must then reply in turn with clientName='...', version=... and
 * edition=..., and each reply advances connectionState. After the edition, the handshaker swaps
 * itself for an MLCServerHandler and wakes a thread waiting on the server object. A malformed
 * reply makes the handshaker write protocolError=1 and then close the channel. The constructor
 * counts clients on the shared server, so a surplus connection is greeted and then closed with
 * availableConnections=0; channelClosed undoes the count.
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

public class MLCHandshaker extends SimpleChannelUpstreamHandler
{

    private MLCServer server;

    /**
     * The states are ordered so that any value at or above CON_CLOSECONNECTION stops
     * messageReceived from dispatching.
     */
    private static final short CON_NOCONNECTIONSAVAILABLE = 1001;
    private static final short CON_CLOSECONNECTION = 1000;
    private static final short CON_WAITINGFORCONNECTION = 0;
    private static final short CON_WAITINGFORCLIENTNAME = 1;
    private static final short CON_WAITINGFORVERSION = 2;
    private static final short CON_WAITINGFOREDITION = 3;

    private short connectionState;

    public MLCHandshaker(MLCServer server)
    {
        this.server = server;
        connectionState = CON_WAITINGFORCONNECTION;

        // The shared counter is raised here and lowered in channelClosed. Any count above one
        // marks this connection as surplus.
        server.numOfClients++;

        if (server.numOfClients > 1)
            connectionState = CON_NOCONNECTIONSAVAILABLE;
    }

    @Override
    public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) throws Exception
    {
        super.handleUpstream(ctx, e);
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        // Greeter is run directly with the connect event's future rather than being attached as a
        // listener.
        new Greeter().operationComplete(e.getFuture());
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
    {
        server.numOfClients--;
        // Greeter adds only accepted channels to allChannels.
        server.allChannels.remove(e.getChannel());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
    {
        // Empty messages and rejected connections are ignored. CON_WAITINGFORCONNECTION has no
        // case, so messages arriving before the greeting are dropped too.
        if ((e.getMessage().toString().length() != 0) && (connectionState < CON_CLOSECONNECTION))
        {
            switch (connectionState)
            {
                case CON_WAITINGFORCLIENTNAME:
                    handleClientNameState(ctx, e);
                    break;
                case CON_WAITINGFORVERSION:
                    handleVersionState(ctx, e);
                    break;
                case CON_WAITINGFOREDITION:
                    handleEditionState(ctx, e);
                    break;
                default:
            }
        }
    }

    public void closeConnection(Channel ch, String message)
    {
        // The channel closes only after the write completes, so the client receives the reason
        // first.
        ChannelFuture future = ch.write(message);
        future.addListener(ChannelFutureListener.CLOSE);
    }

    public void handleClientNameState(ChannelHandlerContext ctx, MessageEvent e)
    {
        String command = (String) e.getMessage();
        // At least 14 characters are required: the 12-character prefix, one name character and a
        // final character. The final character is dropped without being checked, so
        // clientName='ab' gives the name ab.
        if ((command.length() >= 14) && (command.substring(0, 12).equals("clientName='")))
        {
            server.setClientName(command.substring(12, command.length() - 1));
            // The reply is prefixed with the server version and step number 1, and asks for the
            // client's version.
            e.getChannel().write(server.serverVersion + ":1:" + "version=?");

            connectionState = CON_WAITINGFORVERSION;
        }
        else
        {
            closeConnection(e.getChannel(), "protocolError=1");
        }
    }

    public void handleVersionState(ChannelHandlerContext ctx, MessageEvent e)
    {
        String command = (String) e.getMessage();
        double clientVersion = 1.5;
        // A reply starting with "Unknown command" is taken as version 1.5. Otherwise the text
        // after version= is parsed as a double, and a non-numeric value makes parseDouble throw.
        if (command.startsWith("Unknown command"))
            command = "1.5";
        else if (!command.startsWith("version="))
        {
            closeConnection(e.getChannel(), "protocolError=1");
            return;
        }
        else
        {
            command = command.substring(8, command.length());
            clientVersion = Double.parseDouble(command);
        }
        // Clients older than the server are refused: the server is flagged, the channel is closed
        // after appVersion< is sent, and the waiting thread is woken so it does not wait for a
        // handshake that will not finish.
        if (clientVersion < server.serverVersion)
        {
            server.appVersionIncompatible();
            closeConnection(e.getChannel(), "appVersion<");
            synchronized (server)
            {
                server.notify();
            }
        }
        else
        {
            // The raw version text is stored (for example "2.1" from version=2.1), and the edition
            // is requested as step 2.
            server.setClientVersion(command);
            e.getChannel().write(server.serverVersion + ":2:" + "edition=?");
            connectionState = CON_WAITINGFOREDITION;
        }
    }

    public void handleEditionState(ChannelHandlerContext ctx, MessageEvent e)
    {
        String command = (String) e.getMessage();
        // The prefix edition= must be followed by at least one character, which is parsed as a
        // short; edition=1 gives 1, and a non-numeric value throws.
        if ((command.length() >= 9) && (command.substring(0, 8).equals("edition=")))
        {
            command = command.substring(8, command.length());
            short edition = Short.parseShort(command);
            server.setClientEdition(edition);

            // Storage is initialised and the regular handler is added before this handshaker
            // removes itself, so later messages go to MLCServerHandler. setChannel and notify come
            // last, once the pipeline is ready.
            server.initServerStorage();

            ctx.getPipeline().addLast("handler", new MLCServerHandler(server));
            ctx.getPipeline().remove(this);

            server.setChannel(e.getChannel());

            synchronized (server)
            {
                server.notify();
            }
        }
        else
        {
            closeConnection(e.getChannel(), "protocolError=1");
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
    {
        // Any exception event reaching this handler closes the channel.
        e.getChannel().close();
    }

    // Sends the server name to a newly connected client, or rejects it
    // when another client is already connected
    protected class Greeter implements ChannelFutureListener
    {

        public void operationComplete(final ChannelFuture future) throws Exception
        {
            if (future.isSuccess())
            {
                // Even a surplus client receives the server name, followed by the rejection.
                future.getChannel().write("serverName='" + server.getServerName() + "'");

                if (connectionState == CON_NOCONNECTIONSAVAILABLE)
                    closeConnection(future.getChannel(), "availableConnections=0");
                else
                {
                    connectionState = CON_WAITINGFORCLIENTNAME;
                    // Only accepted channels are registered in allChannels.
                    server.allChannels.add(future.getChannel());
                }
            }
            else
            {
                future.getChannel().close();
            }
        }
    }

}
