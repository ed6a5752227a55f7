package com.calvanor.payrangesdk.core.ble;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The key's message format. Each message is one ASCII line: comma-separated fields, then
 * optionally ':' and a binary body in hex, then '\n'. Bodies exchanged with the server are Base64
 * strings; the key gets and gives their bytes.
 */
public class BluKeyMessageEncoder {

    /** Server string to the bytes for the key. */
    public static byte[] decodeMessageToBK(String message) {
        return Base64.decode(message, Base64.DEFAULT);
    }

    /** Bytes from the key to the server string. */
    public static String encodeMessageFromBK(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] getSubmitAuthMessage(byte[] authorization) {
        return message("submitAuth", authorization);
    }

    public static byte[] getTransactionCompleteMessage(byte[] body) {
        return message("tc", body);
    }

    public static byte[] getCancelVendMessage() {
        return message("can", null);
    }

    public static byte[] getTLItemMessage(String itemId) {
        return message("item," + itemId, null);
    }

    public static byte[] getTLKeysMessage(String keys) {
        return message("keys," + keys, null);
    }

    public static byte[] getWiFiUpdateMessage(byte[] body) {
        return message("wifiConfig", body);
    }

    public static byte[] getFWUpdateMessage(byte[] body) {
        return message("fwUpd", body);
    }

    public static byte[] getFWChunkMessage(int chunkNumber, byte[] chunk) {
        return message("fwChunk," + chunkNumber, chunk);
    }

    public static byte[] getDebugAckMessage() {
        return message("dbgACK", null);
    }

    public static byte[] getLaundryConfigMessage(byte[] body) {
        return message("laundryConfig", body);
    }

    /** The fields of a received line, without its body. */
    static ArrayList<String> getFields(String line) {
        int colon = line.indexOf(':');
        return new ArrayList<>(Arrays.asList((colon < 0 ? line : line.substring(0, colon)).split(",")));
    }

    /** The body of a received line; empty when it has none. */
    static byte[] getBody(String line) {
        int colon = line.indexOf(':');
        String hex = colon < 0 ? "" : line.substring(colon + 1);
        byte[] body = new byte[hex.length() / 2];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return body;
    }

    private static byte[] message(String fields, byte[] body) {
        StringBuilder sb = new StringBuilder(fields);
        if (body != null) {
            sb.append(':');
            for (byte b : body) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        }
        return sb.append('\n').toString().getBytes(StandardCharsets.US_ASCII);
    }
}
