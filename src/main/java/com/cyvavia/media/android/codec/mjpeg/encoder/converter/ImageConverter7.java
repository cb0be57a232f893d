/*
 * Copies a three-plane 4:2:0 android.media.Image into one byte array holding the full luma plane
 * followed by chroma rows whose bytes alternate V then U, the layout known as NV21. Luma rows are
 * copied in one bulk read when unpadded and row by row otherwise. Chroma is read one row at a time
 * from planes 1 and 2 into scratch arrays and then scattered into alternating slots of the output.
 */
package com.cyvavia.media.android.codec.mjpeg.encoder.converter;

import android.media.Image;

import java.nio.ByteBuffer;

public class ImageConverter7 {

    public static byte[] yuvImageToByteArray(Image image) {

        int nWidth = image.getWidth();
        int nHeight = image.getHeight();

        Image.Plane[] arPlanes = image.getPlanes();

        int nYSize = nWidth * nHeight;
        // Chroma is subsampled 2x2, so both chroma planes together add half the luma size; for
        // 640x480, 307200 luma bytes plus 153600 chroma bytes give 460800.
        int nUVSize = (nWidth * nHeight) / 2;

        byte[] bytes = new byte[nYSize + nUVSize];

        int nOffset = 0;
        ByteBuffer byteBuffer = null;
        int nRowStride = arPlanes[0].getRowStride();

        // Processing Y

        if (nRowStride == nWidth) {

            byteBuffer = arPlanes[0].getBuffer();
            byteBuffer.get(bytes, 0, nYSize);
        }
        else {

            // Row stride exceeds width when rows are padded, so each row is read from its own
            // stride-aligned position and only nWidth bytes of it are kept.
            for (int nHeightIndex = 0; nHeightIndex < nHeight; nHeightIndex++) {

                byteBuffer = arPlanes[0].getBuffer();
                byteBuffer.position( nHeightIndex * nRowStride );
                byteBuffer.get(bytes, nOffset, nWidth);
                nOffset += nWidth;
            }
        }

        nRowStride = arPlanes[1].getRowStride();

        // Processing U & V, written interleaved as V then U

        byte[] uTemp = new byte[nRowStride];
        byte[] vTemp = new byte[nRowStride];

        for (int nHeightIndex = 0; nHeightIndex < nHeight / 2; nHeightIndex++) {

            // Each output chroma row holds nWidth/2 V-U pairs, that is nWidth bytes, so chroma row
            // h starts nWidth*h bytes past the luma block.
            nOffset = nYSize + (nHeightIndex * nWidth);

            byteBuffer = arPlanes[1].getBuffer();
            byteBuffer.position( nHeightIndex * nRowStride );

            byteBuffer.get(uTemp, 0, nWidth / 2);

            byteBuffer = arPlanes[2].getBuffer();
            byteBuffer.position( nHeightIndex * nRowStride );

            // U bytes fill the odd slots of the row; V bytes fill the even slots below, giving V
            // first in each pair.
            for (int nWidthIndex = 0; nWidthIndex < nWidth / 2; nWidthIndex++)
                bytes[ nOffset + nWidthIndex * 2 + 1 ] = uTemp[ nWidthIndex ];

            byteBuffer.get(vTemp, 0, nWidth / 2);

            for (int nWidthIndex = 0; nWidthIndex < nWidth / 2; nWidthIndex++)
                bytes[ nOffset + nWidthIndex * 2 ] = vTemp[ nWidthIndex ];
        }

        return bytes;
    }
}
