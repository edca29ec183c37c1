// Host stand-in, a Robolectric shadow: a video encoder's input images (MediaCodec.getInputImage).
package com.quavevo.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a video encoder's input images (MediaCodec.getInputImage): a planar YUV 4:2:0 image
 * over the input buffer, whose buffers hold frames up to 1280 x 1280. The rest is Robolectric's
 * pass-through codec, so each queued frame comes out as written, raw, into the muxer.
 */
@Implements(MediaCodec.class)
public class ShadowMediaCodec extends org.robolectric.shadows.ShadowMediaCodec {

    private static final int FRAME_BYTES = 1280 * 1280 * 3 / 2;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && encoder)
            addEncoder(name, new CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        MediaFormat f = getInputFormat();
        return new Yuv(getBuffer(input, index), f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** Y plane, then U, then V, each row after row with no padding. */
    private static final class Yuv extends Image {
        private final int width, height;
        private final Plane[] planes;

        Yuv(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            int y = width * height, c = y / 4;
            planes = new Plane[] {plane(buffer, 0, y, width), plane(buffer, y, c, width / 2), plane(buffer, y + c, c, width / 2)};
        }

        private static Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
            ByteBuffer b = buffer.duplicate();
            b.clear().position(offset).limit(offset + size);
            ByteBuffer slice = b.slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return slice; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }
}
