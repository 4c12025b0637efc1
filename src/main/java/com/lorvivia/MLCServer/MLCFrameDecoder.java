/*
 * Splits an incoming Netty byte stream into frames of the form {length,data}, where length is
 * written in decimal ASCII and data is exactly that many bytes. FrameDecoder calls decode as bytes
 * accumulate. decode returns null to wait for more input, or a new buffer holding just the data
 * after moving the reader index past the closing brace. A bad header or a missing closing brace is
 * reported by firing an exception event on the channel rather than by throwing. The commandLength
 * array is scratch space that is overwritten on each call.
 */
package com.lorvivia.MLCServer;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public class MLCFrameDecoder extends FrameDecoder
{

    /**
     * Defines the maximum number of digits of the frame length field.
     */
    public static final int MAX_COMMAND_LENGTH_SIZE = 10;

    /**
     * Holds the ASCII digits of the length field, at most MAX_COMMAND_LENGTH_SIZE of them.
     */
    private byte[] commandLength;

    private static final int footerLength = 1;
    private static final int dividerLength = 1;
    private static final int headerLength = 1;

    /**
     * Creates a new instance.
     */
    public MLCFrameDecoder()
    {
        super();
        commandLength = new byte[MAX_COMMAND_LENGTH_SIZE];

    }

    /**
     * Decodes received ChannelBuffer
     * 
     * Frame format: {length,data}
     */
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception
    {

        int length = 0;
        int numOfLengthBytes = 0;

        int index = buffer.readerIndex();
        int numOfReceivedBytes = buffer.readableBytes();

        // The smallest possible frame is '{', one digit, ',' and '}', which is four bytes, as in
        // {0,}. Anything shorter waits for more input.
        if (numOfReceivedBytes < headerLength + dividerLength + footerLength + 1)
        {
            return null;
        }

        index = buffer.readerIndex();
        byte cHeader = buffer.getByte(index);

        if (cHeader == '{')
        {
            index++;
            byte cLengthEntry = buffer.getByte(index);
            // n counts length digits. The loop stops at ',', after MAX_COMMAND_LENGTH_SIZE digits,
            // or before running past the received bytes; for {12,... it stores '1' and '2' and
            // ends on the comma.
            int n = 0;

            /*
             * Read byte by byte, until divider occurs
             */
            while ((cLengthEntry != ',') && (n < MAX_COMMAND_LENGTH_SIZE) && (n < numOfReceivedBytes - 2))
            {
                commandLength[n] = cLengthEntry;
                n++;
                index++;
                cLengthEntry = buffer.getByte(index);
            }

            /*
             * There was no divider detected after trying to read
             * MAX_COMMAND_LENGTH_SIZE bytes
             */
            if (cLengthEntry != ',')
            {
                // Ten digits without a comma is treated as corrupt. With fewer digits the comma
                // may simply not have arrived yet, so decoding waits.
                if (n >= MAX_COMMAND_LENGTH_SIZE)
                {
                    throwCorruptFrame(ctx);
                }
                return null;
            }

            /*
             * Number of bytes of the frame length param were read
             */
            numOfLengthBytes = n;

            /*
             * The command length can be read
             */
            for (int i = 0; i < numOfLengthBytes; i++)
            {
                // The digits are accumulated left to right; '1','2' gives 1*10+2 = 12.
                length *= 10;
                length += commandLength[i] - (byte) '0';
            }
        }
        else
        {
            // A first byte other than '{' is reported as a corrupt frame.
            throwCorruptFrame(ctx);
        }

        // This is the frame's full size on the wire: {12,hello world!} is 1+2+1+12+1 = 17 bytes.
        // If fewer bytes are buffered, nothing is consumed and decode waits.
        int packetLength = headerLength + numOfLengthBytes + dividerLength + length + footerLength;

        if (buffer.readableBytes() < packetLength)
        {
            return null;
        }

        // Skip Header and Length Bytes
        buffer.skipBytes(headerLength + numOfLengthBytes + dividerLength);

        // After the header is skipped, beg is the first data byte and end is where the closing
        // brace must sit, length bytes later.
        int beg = buffer.readerIndex();

        int end = beg + length + footerLength - 1;

        if (buffer.getByte(end) != '}')
        {
            throwCorruptFrame(ctx);
        }

        ChannelBuffer frame = extractFrame(buffer, beg, length);
        // Moving the reader index past the data and the brace makes the next call start at the
        // following frame.
        buffer.readerIndex(beg + length + footerLength);
        return frame;
    }

    /**
     * Create a frame out of the {@link ChannelBuffer} and return it.
     * 
     * 
     */
    protected ChannelBuffer extractFrame(ChannelBuffer buffer, int index, int length)
    {
        // The bytes are copied into a fresh buffer from the same factory, so the frame keeps no
        // link to the cumulative input buffer.
        ChannelBuffer frame = buffer.factory().getBuffer(length);
        frame.writeBytes(buffer, index, length);
        return frame;
    }

    private void throwCorruptFrame(ChannelHandlerContext ctx)
    {
        // The exception is fired up the pipeline instead of thrown, so decode carries on after
        // this call returns.
        Channels.fireExceptionCaught(ctx.getChannel(), new CorruptedFrameException("Frame corrupted!!"));
    }
}
