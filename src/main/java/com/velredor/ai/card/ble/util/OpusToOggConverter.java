/*
 * Turns a file of fixed 88-byte records into an Ogg stream of Opus packets, keeping only the
 * 80-byte payload of each record. convertOpusFileToOgg checks the source and target, then hands an
 * OpusHead packet, an OpusTags packet and then every payload to an OggPageWriter. The writer
 * buffers packets and their lacing values and emits CRC-stamped pages when a limit is reached.
 * Each audio packet advances the granule position by 960. If any IOException occurs while writing,
 * the partial target is deleted and the exception is rethrown. The resolve helpers build file
 * names that end in .opus or .ogg.
 */
package com.velredor.ai.card.ble.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

public final class OpusToOggConverter {

    /**
     * The 8 leading bytes of each record are skipped and never reach the Ogg output.
     */
    private static final int FRAME_HEADER_SIZE = 8;
    private static final int OPUS_PAYLOAD_SIZE = 80;
    private static final int RAW_FRAME_SIZE = FRAME_HEADER_SIZE + OPUS_PAYLOAD_SIZE;
    /**
     * Granule positions are counted at 48 kHz even though OpusHead declares 16000 Hz as the input
     * rate, so each 20 ms packet adds 960.
     */
    private static final int FRAME_SAMPLES_AT_48K = 960; // 20ms -> 48000 * 0.02
    private static final int[] CRC_LOOKUP = buildCrcLookupTable();

    private OpusToOggConverter() {
    }

    /**
     * The extension check ignores case, so "rec.OPUS" comes back unchanged and "rec" becomes
     * "rec.opus".
     */
    public static File resolveOpusFile(File dir, String baseName) {
        return new File(dir, ensureExtension(baseName, ".opus"));
    }

    public static File resolveOggFile(File dir, String baseName) {
        return new File(dir, ensureExtension(baseName, ".ogg"));
    }

    public static void convertOpusFileToOgg(File source, File target) throws IOException {
        if (source == null || !source.exists() || !source.isFile()) {
            throw new IOException("无法读取源文件");
        }
        // Integer division drops any partial trailing record. For example, a 1000-byte file gives
        // 11 frames, and its last 32 bytes are ignored. A file under 88 bytes gives 0 frames and
        // is rejected.
        long frameCount = source.length() / RAW_FRAME_SIZE;
        if (frameCount <= 0) {
            throw new IOException("输入数据为空");
        }
        File parent = target != null ? target.getParentFile() : null;
        // A target given as a bare name has a null parent, so no directory is created for it. A
        // null target fails here with the same message.
        if (target == null || parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建输出目录");
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("无法覆盖已有 Ogg 文件");
        }
        String sourceName = source.getName();
        long sourceSize = source.length();
        long estimatedDurationMs = frameCount * 20L; // 每帧约 20ms
        Log.i("OpusToOgg", "开始转换: " + sourceName
                + ", 大小=" + sourceSize
                + ", 帧数=" + frameCount
                + ", 预估时长=" + (estimatedDurationMs / 1000L) + "s");

        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(source));
             BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target, false))) {
            // Each conversion gets a random stream serial number, which the writer stamps on every
            // page.
            OggPageWriter writer = new OggPageWriter(output, ThreadLocalRandom.current().nextInt());
            // The head packet is flagged BOS, so it goes out alone on the first page. Its length
            // of 19 must match the array built in buildOpusHeadPacket. The tags packet then ends
            // the second page on its own with granule 0, so the audio starts on the third page.
            writer.writePacket(buildOpusHeadPacket(), 0, 19, 0, true, false);
            writer.writePacket(buildOpusTagsPacket(), 0, 16, 0, false, false);
            writer.flushPage(0, false);
            byte[] rawFrame = new byte[RAW_FRAME_SIZE];
            long granulePosition = 0;

            for (long frame = 0; frame < frameCount; frame++) {
                // frameCount was computed from the length before reading, so a file that shrinks
                // meanwhile makes readFully throw EOFException, and the catch block below then
                // deletes the partial output.
                readFully(input, rawFrame, 0, rawFrame.length);
                // The granule is raised before the write, so it counts samples up to and including
                // this packet. After the third frame it is 2880.
                granulePosition += FRAME_SAMPLES_AT_48K;
                writer.writePacket(rawFrame, FRAME_HEADER_SIZE, OPUS_PAYLOAD_SIZE, granulePosition, false, false);
            }
            // Emits whatever page is still buffered with the EOS flag set. The output stream is
            // flushed afterwards so the page reaches the file before the streams close.
            writer.flush();
            output.flush();
        } catch (IOException e) {
            // Only failures inside the try reach this point. The earlier checks throw before any
            // output file is opened.
            if (target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            throw e;
        }
        Log.i("OpusToOgg", "转换完成: " + target.getName()
                + ", 大小=" + target.length()
                + ", 预估时长=" + (estimatedDurationMs / 1000L) + "s");
    }

    /**
     * Loops because a single read may return fewer bytes than requested. Each pass writes just
     * after the bytes already filled in.
     */
    private static void readFully(BufferedInputStream input, byte[] buffer, int offset, int length) throws IOException {
        int remaining = length;
        while (remaining > 0) {
            int read = input.read(buffer, offset + (length - remaining), remaining);
            if (read < 0) {
                throw new EOFException("源文件提前结束");
            }
            remaining -= read;
        }
    }

    /**
     * The 19 bytes follow the OpusHead layout: magic, version 1, one channel, pre-skip 0, input
     * rate 16000, gain 0 and channel mapping family 0.
     */
    private static byte[] buildOpusHeadPacket() {
        byte[] packet = new byte[19];
        packet[0] = 'O';
        packet[1] = 'p';
        packet[2] = 'u';
        packet[3] = 's';
        packet[4] = 'H';
        packet[5] = 'e';
        packet[6] = 'a';
        packet[7] = 'd';
        packet[8] = 1;
        packet[9] = 1;
        writeLittleEndianShort(packet, 10, 0);
        writeLittleEndianInt(packet, 12, 16000);
        writeLittleEndianShort(packet, 16, 0);
        packet[18] = 0;
        return packet;
    }

    /**
     * A 16-byte OpusTags packet with a zero-length vendor string and zero user comments.
     */
    private static byte[] buildOpusTagsPacket() {
        byte[] packet = new byte[16];
        packet[0] = 'O';
        packet[1] = 'p';
        packet[2] = 'u';
        packet[3] = 's';
        packet[4] = 'T';
        packet[5] = 'a';
        packet[6] = 'g';
        packet[7] = 's';
        writeLittleEndianInt(packet, 8, 0);
        writeLittleEndianInt(packet, 12, 0);
        return packet;
    }

    /**
     * A null or empty name returns just the extension without its dot, for example "opus".
     */
    private static String ensureExtension(String baseName, String extension) {
        if (baseName == null || baseName.isEmpty()) {
            return extension.startsWith(".") ? extension.substring(1) : extension;
        }
        String lower = baseName.toLowerCase(Locale.ROOT);
        String ext = extension.toLowerCase(Locale.ROOT);
        if (lower.endsWith(ext)) {
            return baseName;
        }
        return baseName + extension;
    }

    /**
     * Builds a table for CRC-32 with polynomial 0x04C11DB7, processed most-significant bit first
     * with no bit reflection. Each entry is the CRC of one byte value placed in the top 8 bits.
     */
    private static int[] buildCrcLookupTable() {
        int[] table = new int[256];
        int polynomial = 0x04C11DB7;
        for (int i = 0; i < 256; i++) {
            int crc = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x80000000) != 0) {
                    crc = (crc << 1) ^ polynomial;
                } else {
                    crc <<= 1;
                }
            }
            table[i] = crc;
        }
        return table;
    }

    /**
     * Processes one byte per step. The table index is the current top CRC byte XORed with the data
     * byte, and there is no final XOR, so the returned value is written to the page as it is.
     */
    private static int updateCrc(int crc, byte[] data, int offset, int length) {
        for (int i = 0; i < length; i++) {
            int index = ((crc >>> 24) & 0xFF) ^ (data[offset + i] & 0xFF);
            crc = (crc << 8) ^ CRC_LOOKUP[index];
        }
        return crc;
    }

    private static void writeLittleEndianShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >>> 8) & 0xFF);
    }

    private static void writeLittleEndianInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >>> 24) & 0xFF);
    }

    private static void writeLittleEndianLong(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value & 0xFF);
        buffer[offset + 1] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset + 2] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset + 3] = (byte) ((value >>> 24) & 0xFF);
        buffer[offset + 4] = (byte) ((value >>> 32) & 0xFF);
        buffer[offset + 5] = (byte) ((value >>> 40) & 0xFF);
        buffer[offset + 6] = (byte) ((value >>> 48) & 0xFF);
        buffer[offset + 7] = (byte) ((value >>> 56) & 0xFF);
    }

    /**
     * Builds Ogg pages for a single logical stream. Packets are never split across pages: if the
     * current page cannot take a whole packet, the page is emitted first.
     */
    private static final class OggPageWriter {
        private static final int MAX_SEGMENTS_PER_PAGE = 255;
        /**
         * With 80-byte packets this cap is reached before the segment limit. 51 packets fill 4080
         * bytes, and a 52nd would make 4160, so audio pages hold 51 packets.
         */
        private static final int MAX_DATA_PER_PAGE = 4096;

        private final OutputStream output;
        private final int streamSerialNumber;
        /**
         * Holds copies of the packets for the page being built. segmentLengths holds their lacing
         * values in the same order.
         */
        private final ArrayList<byte[]> packetBuffer = new ArrayList<>();
        private final ArrayList<Integer> segmentLengths = new ArrayList<>();
        /**
         * The granule of the most recently added packet, which flushPage writes into the page
         * header.
         */
        private long currentPageGranulePos = 0;
        private int currentPageTotalData = 0;
        private int pageSequenceNumber = 0;
        private boolean currentPageHasBos = false;

        private OggPageWriter(OutputStream output, int streamSerialNumber) {
            this.output = output;
            this.streamSerialNumber = streamSerialNumber;
        }

        private void writePacket(byte[] data, int offset, int length, long granulePos, boolean isBos, boolean isEos) throws IOException {
            // Rejects empty packets and any length above 0xFFFF.
            if (length <= 0 || length > 0xFFFF) {
                throw new IOException("不支持的 Opus 包长度: " + length);
            }
            if (isBos) {
                // Any pending page is emitted first, so the BOS page starts empty.
                flush();
                currentPageHasBos = true;
            }

            // Ceiling of length / 255, for example 80 bytes needs 1 segment and 300 bytes needs 2
            // (255 and 45).
            int requiredSegments = (length + 254) / 255; // segment size limited by 255 bytes each
            // The packetBuffer check means a packet is always accepted onto an empty page. The
            // early flush uses the granule of the page's last packet, not this packet's granule.
            if (!packetBuffer.isEmpty()
                    && (segmentLengths.size() + requiredSegments > MAX_SEGMENTS_PER_PAGE
                    || currentPageTotalData + length > MAX_DATA_PER_PAGE)) {
                flushPage(currentPageGranulePos, false);
            }

            // A copy is needed because the caller reuses the same rawFrame array for every frame,
            // so a stored reference would be overwritten.
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            packetBuffer.add(copy);

            int remaining = length;
            while (remaining > 0) {
                int segment = Math.min(remaining, 255);
                segmentLengths.add(segment);
                remaining -= segment;
            }

            currentPageTotalData += length;
            currentPageGranulePos = granulePos;

            // The BOS packet gets a page of its own
            if (isBos || segmentLengths.size() >= MAX_SEGMENTS_PER_PAGE) {
                // Also closes the page once 255 lacing values are stored, because header byte 26
                // holds the segment count.
                flushPage(currentPageGranulePos, false);
            }
        }

        /**
         * Marks the pending page as end of stream. When nothing is buffered, no page is written.
         */
        private void flush() throws IOException {
            if (!packetBuffer.isEmpty()) {
                flushPage(currentPageGranulePos, true);
            }
        }

        private void flushPage(long granulePosition, boolean isEos) throws IOException {
            if (packetBuffer.isEmpty()) {
                return;
            }
            int segCount = segmentLengths.size();
            // The 27 fixed header bytes are followed by one lacing byte per segment. For 51
            // packets of 80 bytes, the header is 78 bytes.
            int headerSize = 27 + segCount;
            byte[] header = new byte[headerSize];

            header[0] = 'O';
            header[1] = 'g';
            header[2] = 'g';
            header[3] = 'S';
            header[4] = 0; // Version
            int flag = 0;
            if (currentPageHasBos) {
                flag |= 0x02;
            }
            if (isEos) {
                flag |= 0x04;
            }
            header[5] = (byte) flag;
            writeLittleEndianLong(header, 6, granulePosition);
            writeLittleEndianInt(header, 14, streamSerialNumber);
            // The post-increment numbers pages 0, 1, 2 and so on in the order they are written.
            writeLittleEndianInt(header, 18, pageSequenceNumber++);
            // The checksum field must be zero while the CRC is computed. The real value overwrites
            // it afterwards.
            writeLittleEndianInt(header, 22, 0); // CRC placeholder
            header[26] = (byte) segCount;
            for (int i = 0; i < segCount; i++) {
                header[27 + i] = (byte) segmentLengths.get(i).intValue();
            }

            // The CRC starts at 0 and covers the header first, then every packet body in order.
            int crc = updateCrc(0, header, 0, header.length);
            for (byte[] packet : packetBuffer) {
                crc = updateCrc(crc, packet, 0, packet.length);
            }
            writeLittleEndianInt(header, 22, crc);

            output.write(header);
            for (byte[] packet : packetBuffer) {
                output.write(packet);
            }

            // currentPageGranulePos is not reset, so it keeps the last packet's value until
            // another packet is added.
            packetBuffer.clear();
            segmentLengths.clear();
            currentPageTotalData = 0;
            // Clearing the flag means only the first page carries BOS.
            currentPageHasBos = false;
        }
    }
}
