package com.obvemex.wallpaper.free.util;

/**
 * Decoder for the encoded billing key parts. This build has no decoder, so every part fails and
 * the key stays empty.
 */
public class ByteDecoder {

    public static byte[] decode(byte[] data) throws AppException {
        throw new AppException("No key decoder in this build");
    }
}
