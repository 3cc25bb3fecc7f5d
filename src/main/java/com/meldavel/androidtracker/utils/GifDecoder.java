/*
 * Parses a GIF stream block by block into a list of ARGB_8888 bitmaps. read resets the per-stream
 * state and calls readHeader for the signature, screen size and optional global colour table.
 * readContents then loops over the blocks: a graphic control extension sets dispose and
 * transparency for the next image only. Each image goes through readImage, which LZW-decodes its
 * indices, applies the previous image's disposal to the shared canvas, paints the new rectangle
 * and adds a bitmap of the whole canvas. status carries any error, and the block loops stop once
 * it is set.
 */
package com.meldavel.androidtracker.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF (87a/89a) into one full-size bitmap per frame: LZW image data, global and local
 * colour tables, interlacing, transparency and the frame disposal methods of the graphic control
 * extension.
 */
public class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * LZW codes are at most 12 bits wide, so the string table holds at most 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private InputStream in;
    /**
     * Once a helper sets an error it stays set; readContents and skip stop looping on it.
     */
    private int status;
    private int width;
    private int height;
    private int[] gct;          // global colour table
    /**
     * One width*height canvas is reused across images, so each image is drawn over the pixels the
     * earlier ones left.
     */
    private int[] image;        // the canvas frames are drawn onto
    private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();

    // graphic control of the next image
    private int dispose = 0;
    private boolean transparency = false;
    private int transIndex;

    // the previous image's rectangle and disposal
    private int lastDispose = 0;
    /**
     * The previous image's rectangle, cleared before the next image when that image's disposal was
     * 2.
     */
    private int lrx, lry, lrw, lrh;
    /**
     * The canvas as it was before an image with disposal 3 was drawn; it is copied back before the
     * next image.
     */
    private int[] savedImage;

    /**
     * A sub-block's size byte is at most 255, so 256 bytes hold any sub-block.
     */
    private final byte[] block = new byte[256];
    private int blockSize = 0;

    /**
     * Reads the whole GIF from the stream. Returns STATUS_OK, STATUS_FORMAT_ERROR (the frames read
     * so far are kept) or STATUS_OPEN_ERROR for a null stream.
     */
    public int read(InputStream is) {
        // Resets the per-stream state so the same decoder can read another GIF; frames from an
        // earlier call are dropped.
        frames.clear();
        status = STATUS_OK;
        dispose = 0;
        lastDispose = 0;
        transparency = false;
        if (is == null) {
            status = STATUS_OPEN_ERROR;
            return status;
        }
        in = is;
        readHeader();
        // The contents are read only when the signature, size and any global table came through
        // and the canvas exists.
        if (status == STATUS_OK)
            readContents();
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int n) {
        // An out-of-range n gives null rather than throwing.
        if (n < 0 || n >= frames.size())
            return null;
        return frames.get(n);
    }

    private void readHeader() {
        StringBuilder id = new StringBuilder();
        // Six bytes: the three-letter signature and a version, which is not checked.
        for (int i = 0; i < 6; i++)
            id.append((char) read());
        if (!id.toString().startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        // logical screen descriptor
        width = readShort();
        height = readShort();
        int packed = read();
        boolean gctFlag = (packed & 0x80) != 0;
        // The low three bits n give 2^(n+1) colours: 7 gives 256, 0 gives 2.
        int gctSize = 2 << (packed & 7);
        read(); // background colour index
        read(); // pixel aspect ratio
        if (gctFlag && status == STATUS_OK)
            gct = readColorTable(gctSize);
        // A zero-size screen is rejected here, so readImage never runs without a canvas.
        if (width <= 0 || height <= 0)
            status = STATUS_FORMAT_ERROR;
        else
            image = new int[width * height];
    }

    private void readContents() {
        while (status == STATUS_OK) {
            int code = read();
            // 0x2C starts an image descriptor and 0x21 an extension; stray 0x00 bytes between
            // blocks are passed over.
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                // Only the graphic control label 0xF9 is used; other extensions are skipped one
                // sub-block at a time.
                if (read() == 0xF9)
                    readGraphicControl();
                else
                    skip();
            } else if (code == 0x3B) {
                return; // trailer
            } else if (code != 0x00) {
                // Any other byte stops decoding with a format error, and the frames already added
                // are kept.
                status = STATUS_FORMAT_ERROR;
            }
        }
    }

    private void readGraphicControl() {
        read(); // block size
        int packed = read();
        // Bits 2 to 4 give the disposal; for example, packed byte 0x09 gives dispose 2 with
        // transparency on.
        dispose = (packed & 0x1c) >> 2;
        transparency = (packed & 1) != 0;
        // The delay is read and discarded, so frames carry no timing.
        readShort(); // delay
        transIndex = read();
        read(); // block terminator
    }

    private void readImage() {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = read();
        boolean lctFlag = (packed & 0x80) != 0;
        boolean interlace = (packed & 0x40) != 0;
        // A local table, when present, is used for this image only; an image with neither table is
        // a format error.
        int[] act = lctFlag ? readColorTable(2 << (packed & 7)) : gct;
        if (act == null || status != STATUS_OK) {
            status = STATUS_FORMAT_ERROR;
            return;
        }

        // One index byte is decoded per pixel of the image rectangle, so a 10x4 image gives 40.
        byte[] pixels = decodeImageData(iw * ih);
        // Reads on to the zero-size terminator, so the next read starts at the following block.
        skip();
        if (status != STATUS_OK)
            return;

        // dispose of the previous frame: 2 clears its rectangle, 3 restores what was under it
        if (lastDispose == 2) {
            // The clear is clipped to the canvas, and cleared pixels become 0, fully transparent.
            for (int y = lry; y < lry + lrh && y < height; y++)
                for (int x = lrx; x < lrx + lrw && x < width; x++)
                    image[y * width + x] = 0;
        } else if (lastDispose == 3 && savedImage != null) {
            System.arraycopy(savedImage, 0, image, 0, image.length);
        }
        // The snapshot is taken after the previous disposal and before drawing, so disposal 3
        // brings the canvas back to this state.
        if (dispose == 3)
            savedImage = image.clone();

        int pass = 1;
        int inc = 8;
        int line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                // rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1
                while (line >= ih && pass < 4) {
                    pass++;
                    if (pass == 2) { line = 4; }
                    else if (pass == 3) { line = 2; inc = 4; }
                    else if (pass == 4) { line = 1; inc = 2; }
                }
                // row is the target row, while i still counts decoded rows, so the pixel data is
                // read in order. With ih=10 the rows are 0, 8, then 4, then 2, 6, then 1, 3, 5, 7,
                // 9.
                row = line;
                line += inc;
            }
            int y = iy + row;
            // Rows below the canvas are skipped, and columns past its right edge end the row.
            if (y >= height)
                continue;
            for (int j = 0; j < iw; j++) {
                int x = ix + j;
                if (x >= width)
                    break;
                // & 0xff turns the signed byte back into an index from 0 to 255.
                int index = pixels[i * iw + j] & 0xff;
                if (transparency && index == transIndex)
                    continue;
                // An index beyond a small colour table leaves the canvas pixel as it was.
                if (index < act.length)
                    image[y * width + x] = act[index];
            }
        }
        // Each frame is the whole canvas, not just this image's rectangle.
        frames.add(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888));

        // Saved for the next image, which applies this disposal to this rectangle before drawing.
        lastDispose = dispose;
        lrx = ix;
        lry = iy;
        lrw = iw;
        lrh = ih;
        // a graphic control extension applies to the one image after it
        dispose = 0;
        transparency = false;
    }

    /**
     * LZW-decodes npix colour indices from the image's data sub-blocks.
     */
    private byte[] decodeImageData(int npix) {
        // Zero-filled, so pixels left over when the data runs out stay at index 0.
        byte[] pixels = new byte[npix];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // A code's string is pushed last byte first, then popped one byte per output pixel.
        byte[] pixelStack = new byte[MAX_CODES + 1];

        int dataSize = read();
        // The code size must be 1 to 11, so the starting width of dataSize + 1 is at most 12 bits.
        if (dataSize < 1 || dataSize > 11) {
            status = STATUS_FORMAT_ERROR;
            return pixels;
        }
        // With dataSize 8: clear is 256, end of information 257, the first free code 258, and
        // codes start 9 bits wide with mask 0x1FF.
        int clear = 1 << dataSize;
        int endOfInfo = clear + 1;
        int available = clear + 2;
        int oldCode = -1;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        for (int code = 0; code < clear; code++)
            suffix[code] = (byte) code;

        // datum holds the unread bits low-first and bits counts them; count and bi track the
        // current sub-block; top is the stack depth; pi is the output position.
        int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
        while (pi < npix) {
            // A new code is taken only once the previous string's bytes have all been popped.
            if (top == 0) {
                if (bits < codeSize) {
                    // load another byte of codes
                    if (count == 0) {
                        count = readBlock();
                        // When the data runs out, the remaining pixels stay 0.
                        if (count <= 0)
                            break;
                        bi = 0;
                    }
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;

                // A code past the next free slot cannot be decoded, so it ends the image like end
                // of information.
                if (code == endOfInfo || code > available)
                    break;
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a literal; it is output directly and starts the
                // chain.
                if (oldCode == -1) {
                    pixelStack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // The code is the one about to be defined, so its string is the previous string
                // plus that string's own first byte.
                if (code == available) {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }
                // Follows the prefix links, pushing suffixes, until only a literal code is left.
                while (code > clear) {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                pixelStack[top++] = (byte) first;

                // add the new string to the table, widening the codes when it fills
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // When the free slot reaches the next power of two, codes widen by one bit: at
                    // 9 bits, available 512 gives width 10 and mask 0x3FF.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            // Pops one byte per pass of the loop, so a code's string is output over several
            // iterations.
            top--;
            pixels[pi++] = pixelStack[top];
        }
        return pixels;
    }

    private int[] readColorTable(int ncolors) {
        byte[] c = new byte[3 * ncolors];
        if (readFully(c) < c.length) {
            status = STATUS_FORMAT_ERROR;
            return null;
        }
        int[] tab = new int[ncolors];
        for (int i = 0, j = 0; i < ncolors; i++, j += 3)
            tab[i] = 0xff000000 | ((c[j] & 0xff) << 16) | ((c[j + 1] & 0xff) << 8) | (c[j + 2] & 0xff);
        return tab;
    }

    /**
     * Reads the next data sub-block into block; returns its size (0 ends a run of sub-blocks).
     */
    private int readBlock() {
        // A size byte of 0 ends the run; blockSize is kept in the field for skip.
        blockSize = read();
        if (blockSize > 0) {
            byte[] buf = new byte[blockSize];
            if (readFully(buf) < blockSize)
                status = STATUS_FORMAT_ERROR;
            System.arraycopy(buf, 0, block, 0, blockSize);
        }
        return blockSize;
    }

    // skips data sub-blocks up to the terminator
    private void skip() {
        do {
            readBlock();
        } while (blockSize > 0 && status == STATUS_OK);
    }

    private int readFully(byte[] buf) {
        int n = 0;
        try {
            while (n < buf.length) {
                // InputStream.read may return fewer bytes than asked, so it loops until the buffer
                // is full or the stream ends.
                int count = in.read(buf, n, buf.length - n);
                if (count == -1)
                    break;
                n += count;
            }
        } catch (IOException e) {
            status = STATUS_FORMAT_ERROR;
        }
        return n;
    }

    private int read() {
        int b = 0;
        try {
            b = in.read();
        } catch (IOException e) {
            status = STATUS_FORMAT_ERROR;
        }
        // End of stream reads as 0 and sets a format error, so callers go on without special cases
        // while the loops stop on status.
        if (b == -1) {
            status = STATUS_FORMAT_ERROR;
            b = 0;
        }
        return b;
    }

    private int readShort() {
        // Little-endian, low byte first: bytes 0x40 0x01 give 320.
        return read() | (read() << 8);
    }
}
