/*
 * Constructing the writer opens the output channel, sets up a muxer with one H.264 video track,
 * and allocates a reusable canvas plus RGB and YUV pictures at the rounded-even size. Each
 * addFrame call draws the image onto that shared canvas, copies it into the RGB picture, converts
 * it to YUV, encodes it into a lazily sized buffer and appends a packet timed by the running frame
 * count over the frame rate. close finishes the muxer and then releases the channel; frames added
 * after close are rejected, and a second close does nothing.
 */
package org.almelin.dicom.viewer2d.video;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * Writes slice images to an MP4 (or QuickTime) H.264 video using JCodec. Every frame is drawn onto a fixed-size,
 * even-dimensioned RGB canvas (aspect preserved, padded with black) so heterogeneous slice sizes encode cleanly. One
 * video frame is written per added slice (frame rate = slices/second).
 */
public final class VideoWriter implements Closeable {

    public static final int MAX_FPS = 60;
    private static final int KEY_INTERVAL = 25;

    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final MuxerTrack track;
    private final H264Encoder encoder;
    private final Transform toYuv;

    private final int width;
    private final int height;
    private final int fps;

    private final BufferedImage canvas;
    private final Picture rgb;
    private final Picture yuv;
    private ByteBuffer buffer;

    private int frames;
    private boolean closed;

    public VideoWriter(Path file, VideoFormat format, int fps, int width, int height) throws IOException {
        // Limits are checked before rounding, so a width of 3 passes and becomes 2, while 1 is
        // refused because it would round to 0.
        if (fps < 1 || fps > MAX_FPS || width < 2 || height < 2) {
            throw new IllegalArgumentException("Invalid video size or frame rate");
        }
        this.width = even(width);
        this.height = even(height);
        this.fps = fps;

        this.channel = NIOUtils.writableChannel(file.toFile());
        // If muxer or track setup fails, the channel opened above is closed before rethrowing,
        // because the caller never receives an object it could close.
        try {
            Brand brand = format == VideoFormat.MOV ? Brand.MOV : Brand.MP4;
            this.muxer = MP4Muxer.createMP4Muxer(channel, brand);
            this.track = muxer.addVideoTrack(Codec.H264,
                VideoCodecMeta.createSimpleVideoCodecMeta(new Size(this.width, this.height), ColorSpace.YUV420J));
        } catch (IOException | RuntimeException e) {
            NIOUtils.closeQuietly(channel);
            throw e;
        }
        this.encoder = H264Encoder.createH264Encoder();
        this.encoder.setKeyInterval(KEY_INTERVAL);
        this.toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);

        this.canvas = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
        this.rgb = Picture.create(this.width, this.height, ColorSpace.RGB);
        this.yuv = Picture.create(this.width, this.height, ColorSpace.YUV420J);
    }

    /**
     * Clears the lowest bit to round down to even, e.g. 513 becomes 512 and 512 stays 512, since
     * 4:2:0 chroma planes are half the luma size in each direction.
     */
    static int even(int n) {
        return n & ~1;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int frameCount() {
        return frames;
    }

    public void addFrame(BufferedImage image) throws IOException {
        if (closed) {
            throw new IllegalStateException("Video already closed");
        }
        drawFitted(image);
        toPicture(canvas, rgb);
        toYuv.transform(rgb, yuv);

        // Sized once from the first frame's estimate; every later frame uses the same picture
        // dimensions, so the buffer is reused.
        if (buffer == null) {
            buffer = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
        }
        buffer.clear();
        VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(yuv, buffer);
        // Timestamp is the frame index in a timescale of fps with duration 1, so frame 30 at 30
        // fps lands at one second; the key/inter flag comes from the encoder's own result.
        track.addFrame(Packet.createPacket(encoded.getData(), frames, fps, 1, frames,
            encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        frames++;
    }

    private void drawFitted(BufferedImage image) {
        Graphics2D g = canvas.createGraphics();
        try {
            // An exact-size image covers the whole canvas, so the black fill is skipped.
            if (image.getWidth() == width && image.getHeight() == height) {
                g.drawImage(image, 0, 0, null);
                return;
            }
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, width, height);
            // The tighter axis decides the scale: a 300x100 slice on a 512x512 canvas gets
            // min(1.707, 5.12), is drawn 512x171, and is offset (512-171)/2 = 170 pixels down.
            double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
            int w = (int) Math.round(image.getWidth() * scale);
            int h = (int) Math.round(image.getHeight() * scale);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
        } finally {
            g.dispose();
        }
    }

    /** Fills the interleaved RGB picture from the canvas, shifting each sample by -128 into JCodec's signed range. */
    private static void toPicture(BufferedImage image, Picture dst) {
        byte[] data = dst.getPlaneData(0);
        int w = image.getWidth();
        int h = image.getHeight();
        // One scanline buffer is reused per row; samples are written interleaved R, G, B, so i
        // ends at 3*w*h, matching the picture allocated with the canvas size.
        int[] row = new int[w];
        int i = 0;
        for (int y = 0; y < h; y++) {
            image.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                // For example, a channel value of 255 is stored as 127 and 0 as -128.
                data[i++] = (byte) (((p >> 16) & 0xFF) - 128);
                data[i++] = (byte) (((p >> 8) & 0xFF) - 128);
                data[i++] = (byte) ((p & 0xFF) - 128);
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Marked closed before finishing so a failing finish is not retried by a later close; the
        // channel is still closed in finally if finish throws.
        closed = true;
        try {
            muxer.finish();
        } finally {
            NIOUtils.closeQuietly(channel);
        }
    }
}
