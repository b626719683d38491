// Setup of the device stand-ins for Robolectric runs: H.264 codecs in the codec list and the media library with the photos and videos it holds.
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shadows to list in {@code @Config(shadows = …)}: CodecShadow, DemuxerShadow, EglShadow, EglShadow.Presentation,
 * MediaScannerShadow, TextureLimitShadow, VideoDecoderShadow.
 */
public final class Device {
    /** Frames per second of the videos that the library, the demuxer and the codecs serve. */
    static final int FRAME_MS = 100;
    /** The codecs' largest frame, a usual 4K device's. */
    static final int MAX_WIDTH = 3840;
    static final int MAX_HEIGHT = 2160;
    /** One encoded video frame as the library videos, the demuxer and the encoder stand-in give it. */
    static final byte[] VIDEO_SAMPLE = {0, 0, 0, 2, 0x65, (byte) 0x88};

    /** A photo or video in the media library, keyed by its MediaStore id. */
    public static final class Media {
        public final String id;
        public final String path;
        public final boolean isVideo;
        public final long durationMs;
        public final int width;
        public final int height;
        public final int rotation;
        public final boolean hasAudio;

        Media(final String id, final String path, final boolean isVideo, final long durationMs, final int width,
              final int height, final int rotation, final boolean hasAudio) {
            this.id = id;
            this.path = path;
            this.isVideo = isVideo;
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.hasAudio = hasAudio;
        }
    }

    static final Map<String, Media> library = new ConcurrentHashMap<>();

    private Device() {
    }

    /**
     * Empties the media library and registers it for authority "media", and lists an H.264 encoder and decoder
     * in MediaCodecList; call it before the first MediaCodecList use.
     */
    public static void setUp() {
        library.clear();
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_WIDTH, MAX_HEIGHT);
        final CodecProfileLevel[] levels = {
                profileLevel(CodecProfileLevel.AVCProfileBaseline),
                profileLevel(CodecProfileLevel.AVCProfileMain),
                profileLevel(CodecProfileLevel.AVCProfileHigh)
        };
        for (final boolean encoder : new boolean[]{true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName(encoder ? "c2.android.avc.encoder" : "c2.android.avc.decoder")
                    .setIsEncoder(encoder)
                    .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format)
                            .setIsEncoder(encoder)
                            .setProfileLevels(levels)
                            .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatSurface,
                                    CodecCapabilities.COLOR_FormatYUV420Flexible})
                            .build())
                    .build());
        }
    }

    private static CodecProfileLevel profileLevel(final int profile) {
        final CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = CodecProfileLevel.AVCLevel51;
        return profileLevel;
    }

    /** Adds a photo; with a size (width > 0) a plain JPEG of that size is written at the file first. */
    public static void addPhoto(final String id, final File file, final int width, final int height) throws IOException {
        if (width > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(90, 140, 200));
            try (OutputStream out = create(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        library.put(id, new Media(id, file.getAbsolutePath(), false, 0, width, height, 0, false));
    }

    /** Adds a video and writes it at the file as an MP4 with one H.264 track of the size and duration. */
    public static void addVideo(final String id, final File file, final long durationMs, final int width,
                                final int height, final int rotation, final boolean hasAudio) throws IOException {
        try (OutputStream out = create(file)) {
            out.write(mp4(durationMs, width, height));
        }
        library.put(id, new Media(id, file.getAbsolutePath(), true, durationMs, width, height, rotation, hasAudio));
    }

    /** The library video stored at the path, or null. */
    static Media video(final String path) {
        for (final Media media : library.values()) {
            if (media.isVideo && media.path.equals(path)) return media;
        }
        return null;
    }

    private static OutputStream create(final File file) throws IOException {
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }

    /** ftyp, moov (mvhd, trak with tkhd and mdia: mdhd, hdlr, minf/stbl) and mdat with one sample per frame. */
    public static byte[] mp4(final long durationMs, final int width, final int height) {
        final int count = (int) Math.max(1, durationMs / FRAME_MS);
        final byte[] ftyp = box("ftyp", ascii("isom"), i32(512), ascii("isomiso2avc1mp41"));
        final byte[] moov = moov(0, count, VIDEO_SAMPLE.length, (int) durationMs, width, height);
        final ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) samples.writeBytes(VIDEO_SAMPLE);
        return join(ftyp, moov(ftyp.length + moov.length + 8, count, VIDEO_SAMPLE.length, (int) durationMs, width, height),
                box("mdat", samples.toByteArray()));
    }

    private static byte[] moov(final int dataOffset, final int count, final int sampleSize, final int duration,
                               final int width, final int height) {
        final byte[] matrix = i32(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        final byte[] sps = sps(width, height);
        final byte[] pps = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        final byte[] avcC = box("avcC", i8(1, sps[1], sps[2], sps[3], 0xFF, 0xE1), i16(sps.length), sps,
                i8(1), i16(pps.length), pps);
        final byte[] avc1 = box("avc1", new byte[6], i16(1, 0, 0), new byte[12], i16(width, height),
                i32(0x480000, 0x480000, 0), i16(1), new byte[32], i16(0x18, 0xFFFF), avcC);
        final int[] syncSamples = new int[count + 2];
        syncSamples[1] = count;
        for (int i = 1; i <= count; i++) syncSamples[i + 1] = i;
        final byte[] stbl = box("stbl", box("stsd", i32(0, 1), avc1), box("stts", i32(0, 1, count, FRAME_MS)),
                box("stsc", i32(0, 1, 1, count, 1)), box("stsz", i32(0, sampleSize, count)),
                box("stco", i32(0, 1, dataOffset)), box("stss", i32(syncSamples)));
        final byte[] mdia = box("mdia", box("mdhd", i32(0, 0, 0, 1000, duration), i16(0x55C4, 0)),
                box("hdlr", i32(0, 0), ascii("vide"), i32(0, 0, 0), ascii("VideoHandler\0")),
                box("minf", stbl));
        final byte[] tkhd = box("tkhd", i32(3, 0, 0, 1, 0, duration, 0, 0), i16(0, 0, 0, 0), matrix,
                i32(width << 16, height << 16));
        return box("moov", box("mvhd", i32(0, 0, 0, 1000, duration, 0x10000), i16(0x100, 0), i32(0, 0), matrix,
                i32(0, 0, 0, 0, 0, 0, 2)), box("trak", tkhd, mdia));
    }

    /** A Baseline-profile sequence parameter set for the size (frame cropping for sizes off the 16 px grid). */
    private static byte[] sps(final int width, final int height) {
        final int mbWidth = (width + 15) / 16;
        final int mbHeight = (height + 15) / 16;
        final int cropRight = (mbWidth * 16 - width) / 2;
        final int cropBottom = (mbHeight * 16 - height) / 2;
        final String crop = cropRight + cropBottom > 0 ? "1" + ue(0) + ue(cropRight) + ue(0) + ue(cropBottom) : "0";
        String bits = bits(0x67, 8) + bits(66, 8) + bits(0xC0, 8) + bits(30, 8) + ue(0) + ue(0) + ue(2) + ue(1)
                + "0" + ue(mbWidth - 1) + ue(mbHeight - 1) + "11" + crop + "0" + "1";
        bits += "0".repeat((8 - bits.length() % 8) % 8);
        final byte[] out = new byte[bits.length() / 8];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
        return out;
    }

    private static String ue(final int value) {
        final String bits = Integer.toBinaryString(value + 1);
        return "0".repeat(bits.length() - 1) + bits;
    }

    private static String bits(final int value, final int length) {
        final String bits = Integer.toBinaryString(value);
        return "0".repeat(length - bits.length()) + bits;
    }

    private static byte[] box(final String type, final byte[]... parts) {
        final byte[] content = join(parts);
        return join(i32(content.length + 8), ascii(type), content);
    }

    private static byte[] join(final byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] ascii(final String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] i32(final int... values) {
        final ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (final int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] i16(final int... values) {
        final ByteBuffer buffer = ByteBuffer.allocate(2 * values.length);
        for (final int value : values) buffer.putShort((short) value);
        return buffer.array();
    }

    private static byte[] i8(final int... values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }
}
