package com.lantazo.webserver.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class GZipConversion {

    /**
     * Compresses the given bytes with GZIP.
     *
     * @param data bytes to compress
     * @return the compressed bytes, or null if compression failed
     */
    public static byte[] makeGZIPData(byte[] data) {
        byte[] returnData = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(data, 0, data.length);
            gZIPOutputStream.close();
            returnData = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
        }
        return returnData;
    }

}
