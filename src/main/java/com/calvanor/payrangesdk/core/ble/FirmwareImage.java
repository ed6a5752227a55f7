package com.calvanor.payrangesdk.core.ble;

/**
 * A firmware image cut into the chunks the key asks for one by one. An image made without data
 * has no chunks.
 */
public class FirmwareImage {
    private static final int CHUNK_SIZE = 128;

    private final byte[] data;
    private final int version;

    public FirmwareImage(byte[] data, int version) {
        this.data = data;
        this.version = version;
    }

    public FirmwareImage(int version) {
        this(null, version);
    }

    public int getChunkCount() {
        return data == null ? 0 : (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    /**
     * Returns null for a chunk number outside the image.
     */
    public byte[] getChunk(int index) {
        if (index < 0 || index >= getChunkCount()) {
            return null;
        }
        int start = index * CHUNK_SIZE;
        int end = Math.min(start + CHUNK_SIZE, data.length);
        byte[] chunk = new byte[end - start];
        System.arraycopy(data, start, chunk, 0, chunk.length);
        return chunk;
    }

    public int getVersion() {
        return version;
    }
}
