// Stand-in for the Star printer SDK (StarIOSDK): turns a bitmap into one bit a dot, dark pixels
// printed, scaled down to the paper's width, as raster lines or as an ESC/POS raster image.
package com.StarMicronics.StarIOSDK;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import com.starmicronics.stario.StarIOPortException;

public class StarBitmap {

    final int _width;
    final int _height;
    final boolean[] _dots;

    /**
     * supportDithering is ignored in this stub, which thresholds each pixel; the Star SDK dithers
     * the image when it is true.
     */
    public StarBitmap(Bitmap bitmap, boolean supportDithering, int maxWidth) {
        Bitmap scaled = bitmap.getWidth() > maxWidth
                ? Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), false)
                : bitmap;
        _width = scaled.getWidth();
        _height = scaled.getHeight();
        _dots = new boolean[_width * _height];
        for (int y = 0; y < _height; y++) {
            for (int x = 0; x < _width; x++) {
                int pixel = scaled.getPixel(x, y);
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                _dots[y * _width + x] = Color.alpha(pixel) > 127 && luminance < 128;
            }
        }
    }

    byte[] line(int y) {
        byte[] line = new byte[(_width + 7) / 8];
        for (int x = 0; x < _width; x++) {
            if (_dots[y * _width + x]) {
                line[x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return line;
    }

    /**
     * ESC/POS "GS v 0": the image's size in bytes and dots, then its lines.
     */
    public byte[] getImageEscPosDataForPrinting(boolean compression, boolean pageMode) throws StarIOPortException {
        int bytesPerLine = (_width + 7) / 8;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(new byte[] { 0x1d, 'v', '0', 0, (byte) bytesPerLine, (byte) (bytesPerLine >> 8),
                (byte) _height, (byte) (_height >> 8) }, 0, 8);
        for (int y = 0; y < _height; y++) {
            data.write(line(y), 0, bytesPerLine);
        }
        return data.toByteArray();
    }

    /**
     * Star raster lines: "b", the line's length in two bytes, then its dots; with compression
     * trailing blank bytes are left out.
     */
    public byte[] getImageRasterDataForPrinting(boolean compression) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int y = 0; y < _height; y++) {
            byte[] line = line(y);
            int length = line.length;
            while (compression && length > 0 && line[length - 1] == 0) {
                length--;
            }
            data.write(new byte[] { 'b', (byte) length, (byte) (length >> 8) }, 0, 3);
            data.write(line, 0, length);
        }
        return data.toByteArray();
    }
}
