/*
 * Feeds byte chunks through MLCFrameDecoder inside Netty's DecoderEmbedder and reads the decoded
 * frames back as UTF-8 strings. Whatever the decoder raises reaches the second handler, which
 * collects it in reported instead of letting it propagate. The corrupt-frame tests therefore check
 * the type of the first collected cause rather than expecting a throw.
 */
package com.lorvivia.MLCServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.junit.Test;

// The frame rules {<length>,<bytes>} of what the phone sends
public class MLCFrameDecoderTest
{
    /**
     * Exceptions reported while decoding, in order; the well-formed stream must leave this empty.
     */
    private final List<Throwable> reported = new ArrayList<Throwable>();
    private final DecoderEmbedder<ChannelBuffer> decoder = new DecoderEmbedder<ChannelBuffer>(new MLCFrameDecoder(),
            new SimpleChannelUpstreamHandler()
            {
                @Override
                public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
                {
                    reported.add(e.getCause());
                }
            });

    private void offer(String s)
    {
        decoder.offer(ChannelBuffers.wrappedBuffer(s.getBytes(StandardCharsets.UTF_8)));
    }

    private String poll()
    {
        ChannelBuffer frame = decoder.poll();
        return frame == null ? null : frame.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void framesAreCutFromTheStream()
    {
        // Only 8 of the 11 body bytes are here, so no frame comes out yet. The next chunk
        // completes response=ok and also holds the whole second frame, so one offer yields two
        // frames.
        offer("{11,response");
        assertNull(poll());
        offer("=ok}{4,Yep!}");
        assertEquals("response=ok", poll());
        assertEquals("Yep!", poll());
        assertNull(poll());
        // a frame that stops within its length waits for the rest
        String text = new String(new char[100]).replace('\0', 'x');
        // The header stops before its comma, so not even the length of 100 is known to be complete
        // until the next chunk.
        offer("{100");
        assertNull(poll());
        offer("," + text + "}");
        assertEquals(text, poll());
        assertTrue(reported.isEmpty());
    }

    @Test
    public void badHeaderIsACorruptFrame()
    {
        // The frame opens with [ instead of {.
        offer("[4,Yep!}");
        assertTrue(reported.get(0) instanceof CorruptedFrameException);
    }

    @Test
    public void tooLongLengthIsACorruptFrame()
    {
        // 11 digits exceed the largest int, 2147483647, which has 10.
        offer("{12345678901,x}");
        assertTrue(reported.get(0) instanceof CorruptedFrameException);
    }

    @Test
    public void missingEndIsACorruptFrame()
    {
        // The byte after the 4-byte body is ! instead of }.
        offer("{4,Yep!!");
        assertTrue(reported.get(0) instanceof CorruptedFrameException);
    }
}
