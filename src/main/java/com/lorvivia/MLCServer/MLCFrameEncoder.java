/*
 * Wraps each outgoing String or byte[] message in the {n,data} frame that MLCFrameDecoder reads,
 * where n is the decimal byte count of the data. Strings are encoded with the configured charset,
 * byte arrays are wrapped, and any other message passes through unchanged. The result is a
 * composite of a header buffer, the body and a shared one-byte footer holding '}'.
 */
package com.lorvivia.MLCServer;

import java.nio.charset.Charset;

import org.jboss.netty.buffer.BigEndianHeapChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/*
 * Encodes a string into a ChannelBuffer for JBoss Netty
 */

public class MLCFrameEncoder extends OneToOneEncoder
{

    private final Charset charset;
	private final String frameStart = "{";
    private final String frameDivider = ",";
    private final String frameEnd = "}";
    /**
     * A single '}' buffer, built once in the constructor and reused for every frame.
     */
    HeapChannelBuffer footer;

    // Constructor with default Charset
    public MLCFrameEncoder()
    {
        this(Charset.defaultCharset());
    }

    // Constructor, charset is given
    public MLCFrameEncoder(Charset charset)
    {
        if (charset == null)
        {
            throw new NullPointerException("charset");
        }
        this.charset = charset;
        footer = new BigEndianHeapChannelBuffer(1);
        footer.writeBytes(frameEnd.getBytes());
    }

    @Override
    /**
     * Construct the "header" containing the length of the data
     * 
     * {n,data} 
     * header: {n,
     */
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception
    {

        ChannelBuffer body = null;
        
        if (msg instanceof String)
            body = ChannelBuffers.copiedBuffer((String) msg, charset);
        else if (msg instanceof byte[])
            body = ChannelBuffers.wrappedBuffer((byte[]) msg);
        else
            return msg;

		// The length counts encoded bytes, not characters; "abc", for example, gives the header
		// {3,.
		int length = body.readableBytes();
		String sHeader = frameStart + Integer.toString(length) + frameDivider;
		// The header is encoded with the platform default charset through getBytes(), regardless
		// of the configured charset.
		byte[] bHeader = sHeader.getBytes();
		ChannelBuffer header = channel.getConfig().getBufferFactory().getBuffer(bHeader, 0, bHeader.length);

        return ChannelBuffers.wrappedBuffer(header, body, footer);
    }

}
