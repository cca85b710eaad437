package com.lantazo.webserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/* Reads masked WebSocket frames from the input stream
 * and passes each unmasked payload to WebSocket.onMessage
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
        int length = -1;
        int byteCount = 0;
        byte[] buffer = new byte[8192];
        byte[] data = null;
        boolean maskedData = false;
        byte payloadLenIdentifier;
        boolean headerParseStatus = false;
        byte[] mask = null;
        int i = 0;
        int j = 0;
        long payloadLength = 0;
        while (response.isOpen()) {
            try {
                length = _inputStream.read(buffer);
            } catch (IOException e) {
                break;
            }
            if (length == -1) {
                break;
            }
            byteCount = byteCount + length;

            if (byteCount >= 2 && !headerParseStatus) {
                payloadLenIdentifier = buffer[1];
                if (payloadLenIdentifier < 0) {
                    maskedData = true;
                    payloadLenIdentifier = (byte) (payloadLenIdentifier & (byte) 0x7F);  // 0x7F = 0b01111111
                }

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
                        if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE) {
                            break;
                        }
                        data = new byte[(int) Math.min(payloadLength, buffer.length)];
                        mask = getMask(buffer, 10);
                        headerParseStatus = true;
                        j = 14;
                    } else {
                        continue;
                    }
                }

            } else {
                j = 0;
            }
            if (headerParseStatus) {
                while (j < length) {
                    if (i == data.length && i < payloadLength) {
                        data = Arrays.copyOf(data, (int) Math.min(payloadLength, (long) data.length * 2));
                    }
                    data[i] = (byte) (buffer[j] ^ mask[i % 4]);
                    i++;
                    j++;
                    if (i == payloadLength) {
                        if (request.getSession() != null) {
                            request.getSession().setLastModified();
                        }
                        _webSocket.onMessage(data);

                        /* reset variables
                         * for next messages
                         */
                        length = 0;
                        byteCount = 0;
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
        _webSocket.onClose();

    }

    private byte[] getMask(byte[] buffer, int maskIndex) {
        byte[] temp = new byte[4];
        System.arraycopy(buffer, maskIndex, temp, 0, 4);
        return temp;
    }

    private int getIntFrom2ByteArray(byte[] buffer) {
        byte[] temp = new byte[4];
        temp[0] = 0;
        temp[1] = 0;
        temp[2] = buffer[2];
        temp[3] = buffer[3];
        ByteBuffer byteBuffer = ByteBuffer.wrap(temp);
        return byteBuffer.getInt();
    }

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
