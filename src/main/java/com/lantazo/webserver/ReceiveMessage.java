/*
 * Decodes client frames through one reusable 8192-byte buffer and turns each completed frame into
 * a callback. read loops while the response stays open: it reads bytes, parses the header once
 * enough bytes are present, unmasks the payload into a growing array, then acts on the opcode and
 * shifts any bytes of the following frame to the buffer start. The counters and parse flags
 * persist across reads, so one frame may span many reads and one read may carry several frames.
 */
package com.lantazo.webserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/* Reads masked WebSocket frames from the input stream
 * and passes each unmasked data payload to WebSocket.onMessage;
 * a close frame closes the connection, ping and pong are skipped
 */
public class ReceiveMessage {

    private final InputStream _inputStream;
    private WebSocket _webSocket;
    private HTTPServer.Request request;

    public ReceiveMessage(HTTPServer.Request request, WebSocket webSocket, InputStream inputStream) {
        this.request = request;
        _inputStream = inputStream;
        _webSocket = webSocket;
    }

    public void read(HTTPServer.WebSocketServerResponse response) {
        // After each read this becomes the end index of valid data in buffer; -1 is the
        // end-of-stream signal.
        int length = -1;
        int byteCount = 0;
        byte[] buffer = new byte[8192];
        byte[] data = null;
        boolean maskedData = false;
        byte payloadLenIdentifier;
        boolean headerParseStatus = false;
        byte[] mask = null;
        // i counts payload bytes unmasked for the current frame and survives across reads; j is
        // the next buffer position to unmask.
        int i = 0;
        int j = 0;
        long payloadLength = 0;
        int opcode = 0;
        // Set when bytes of a next frame were shifted to the buffer start, so the next pass parses
        // them without blocking on a read.
        boolean nextFrameRead = false;
        while (response.isOpen()) {
            /* until its header is parsed, a frame's bytes gather at the start of the buffer */
            int offset = headerParseStatus ? 0 : byteCount;
            try {
                // A 0-byte read keeps byteCount unchanged and lets length be rebuilt from offset
                // below.
                length = nextFrameRead ? 0 : _inputStream.read(buffer, offset, buffer.length - offset);
            } catch (IOException e) {
                break;
            }
            if (length == -1) {
                break;
            }
            nextFrameRead = false;
            byteCount = byteCount + length;
            // Example: 4 kept bytes plus a 7-byte read give byteCount 11 and length 11.
            length = length + offset;

            if (byteCount >= 2 && !headerParseStatus) {
                opcode = buffer[0] & 0x0F;
                payloadLenIdentifier = buffer[1];
                // A negative byte means the top (mask) bit is set; clearing it leaves the 7-bit
                // length code.
                if (payloadLenIdentifier < 0) {
                    maskedData = true;
                    payloadLenIdentifier = (byte) (payloadLenIdentifier & 0x7F);  // 0x7F = 0b01111111
                }

                // Codes up to 125 are the length itself; 126 and 127 announce a 16- or 64-bit
                // length after byte 1, followed by the 4-byte mask. Example: bytes 0x81 0x85 give
                // a 5-byte payload, mask at 2 to 5, payload from 6. With too few bytes, continue
                // keeps accumulating.
                if (payloadLenIdentifier <= 125) {
                    if (byteCount >= 6) {
                        payloadLength = payloadLenIdentifier;
                        data = new byte[(int) payloadLength];
                        mask = getMask(buffer, 2);
                        headerParseStatus = true;
                        j = 6;
                    } else {
                        continue;
                    }
                } else if (payloadLenIdentifier == 126) {
                    if (byteCount >= 8) {
                        payloadLength = getIntFrom2ByteArray(buffer);
                        data = new byte[(int) payloadLength];
                        mask = getMask(buffer, 4);
                        headerParseStatus = true;
                        j = 8;
                    } else {
                        continue;
                    }
                } else {
                    if (byteCount >= 14) {
                        payloadLength = getIntFrom8ByteArray(buffer);
                        // Reading stops here, and onClose still runs after the loop.
                        if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE) {
                            break;
                        }
                        // Large payloads start with at most a buffer-sized array, grown below as
                        // bytes arrive.
                        data = new byte[(int) Math.min(payloadLength, buffer.length)];
                        mask = getMask(buffer, 10);
                        headerParseStatus = true;
                        j = 14;
                    } else {
                        continue;
                    }
                }

            } else {
                // Once the header is known, every later read writes from index 0, so unmasking
                // restarts there.
                j = 0;
            }
            if (headerParseStatus) {
                // The i == payloadLength arm lets a zero-length frame be dispatched even though no
                // payload bytes follow.
                while (j < length || i == payloadLength) {
                    if (i < payloadLength) {
                        if (i == data.length) {
                            // Doubles capacity, capped at the declared length: for 20000 bytes,
                            // 8192 grows to 16384, then to 20000.
                            data = Arrays.copyOf(data, (int) Math.min(payloadLength, (long) data.length * 2));
                        }
                        // Indexing the mask by i rather than j keeps the 4-byte key cycle aligned
                        // when a payload spans reads.
                        data[i] = (byte) (buffer[j] ^ mask[i % 4]);
                        i++;
                        j++;
                    }
                    if (i == payloadLength) {
                        // Refreshes the session timestamp so SessionClearTask measures idle time
                        // from this frame.
                        if (request.getSession() != null) {
                            request.getSession().setLastModified();
                        }
                        // Opcodes 0 to 7 hand the whole payload to onMessage; codes above 8 fall
                        // through with no action.
                        if (opcode == 0x8) {
                            response.close();
                        } else if (opcode < 0x8) {
                            _webSocket.onMessage(data);
                        }

                        /* reset variables for next messages,
                         * keeping the bytes of the next frame read with this one
                         */
                        byteCount = length - j;
                        // Example: a 22-byte read holding two 11-byte frames leaves j at 11, so 11
                        // bytes move to index 0.
                        System.arraycopy(buffer, j, buffer, 0, byteCount);
                        nextFrameRead = byteCount > 0;
                        length = 0;
                        payloadLength = 0;
                        data = null;
                        headerParseStatus = false;
                        maskedData = false;
                        i = 0;
                        j = 0;
                        break;
                    }
                }

            }
        }
        // Reached on end of stream, a read error, an out-of-range length or a closed response.
        _webSocket.onClose();

    }

    /**
     * Copies the 4 mask bytes that start at maskIndex.
     */
    private byte[] getMask(byte[] buffer, int maskIndex) {
        byte[] temp = new byte[4];
        System.arraycopy(buffer, maskIndex, temp, 0, 4);
        return temp;
    }

    /**
     * Zero-padding the top two bytes makes bytes 2 and 3 an unsigned big-endian value, e.g. 0x01
     * 0x2C gives 300.
     */
    private int getIntFrom2ByteArray(byte[] buffer) {
        byte[] temp = new byte[4];
        temp[0] = 0;
        temp[1] = 0;
        temp[2] = buffer[2];
        temp[3] = buffer[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(temp);
        return byteBuffer.getInt();
    }

    /**
     * Bytes 2 to 9 as a big-endian signed long; a set top bit gives a negative value, which the
     * caller rejects.
     */
    private long getIntFrom8ByteArray(byte[] buffer) {
        byte[] temp = new byte[8];
        temp[0] = buffer[2];
        temp[1] = buffer[3];
        temp[2] = buffer[4];
        temp[3] = buffer[5];
        temp[4] = buffer[6];
        temp[5] = buffer[7];
        temp[6] = buffer[8];
        temp[7] = buffer[9];
        ByteBuffer byteBuffer = ByteBuffer.wrap(temp);
        return byteBuffer.getLong();
    }
}
