/* Stand-in for Minecraft's NativeImage: an ARGB pixel buffer; read() decodes PNG for real with ImageIO. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * useCalloc is ignored and the array always starts zeroed, while Minecraft leaves the pixels
     * uninitialised when it is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return buf()[index(x, y)]; }

    public void setPixel(int x, int y, int argb) { buf()[index(x, y)] = argb; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Pixel " + x + "," + y + " outside " + width + "x" + height);
        return y * width + x;
    }

    private int[] buf() {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        return pixels;
    }

    @Override
    public void close() { pixels = null; }
}
