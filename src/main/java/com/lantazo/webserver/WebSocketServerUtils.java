/*
 * Builds one server-to-client frame in memory, header first and payload after, and writes it in a
 * single call followed by flush. The width of the length field is chosen from the payload size,
 * and no mask bytes are added.
 */
package com.lantazo.webserver;

import java.io.IOException;
import java.io.PrintStream;

/* Writes an unmasked, final WebSocket frame (text or binary)
 * with a 7, 16 or 64 bit payload length
 */
public class WebSocketServerUtils {

    public WebSocketServerUtils() {
    }

    public void sendData(byte[] byteMessage, PrintStream out, boolean textType) throws IOException {
        int payloadLength = byteMessage.length;
        int headerLength;

        byte[] header = new byte[10];
        // 129 is FIN plus opcode 1 (text); 130 is FIN plus opcode 2 (binary).
        if (textType) {
            header[0] = (byte) 129;
        } else {
            header[0] = (byte) (128 + 2);
        }

        if (payloadLength <= 125) {
            header[1] = (byte) payloadLength;
            headerLength = 2;
        } else if (payloadLength >= 126 && payloadLength <= 65535) {
            header[1] = (byte) 126;
            header[2] = (byte) (payloadLength >> 8);
            header[3] = (byte) payloadLength;
            headerLength = 4;
        } else {
            // Sizes of 65536 and up use 8 big-endian bytes; because payloadLength is a
            // non-negative int, the top four bytes are always zero.
            header[1] = (byte) 127;
            long length = payloadLength;
            header[2] = (byte) (length >> 56);
            header[3] = (byte) (length >> 48);
            header[4] = (byte) (length >> 40);
            header[5] = (byte) (length >> 32);
            header[6] = (byte) (length >> 24);
            header[7] = (byte) (length >> 16);
            header[8] = (byte) (length >> 8);
            header[9] = (byte) length;
            headerLength = 10;
        }

        int totalLength = headerLength + payloadLength;

        byte[] finalMessage = new byte[totalLength];
        System.arraycopy(header, 0, finalMessage, 0, headerLength);
        System.arraycopy(byteMessage, 0, finalMessage, headerLength, payloadLength);

        out.write(finalMessage);
        out.flush();
    }
}
