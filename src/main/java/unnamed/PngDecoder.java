/*
 * Rebuilds a set of PNG images from one packed resource whose frames share a single palette and
 * transparency block. loadImages reads the whole resource into the static data buffer and decodes
 * a small header through readByte and readInt. For each frame it then builds a standalone PNG in a
 * fresh array: a signature, the frame's IHDR, the shared PLTE and tRNS chunks, the frame's other
 * chunks and a closing chunk. It hands that array to Image.createImage. The static data and
 * position fields are shared by every helper and reset on each call, so calls must not overlap.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngDecoder {

    private static byte[] pngSignature;
    private static byte[] iendChunk;
    private static byte[] data;
    private static int position;

    /**
     * Reads one XOR-decoded byte
     */
    private static int readByte() {
        // Only header fields pass through this XOR; chunk bytes inside frames are copied as stored
        // and read with readIntAt.
        return data[position++] ^ 77;
    }

    /**
     * Reads four decoded bytes as a big endian int
     */
    private static int readInt() {
        // Advances position by four; each byte is masked before shifting so its sign does not
        // spill into the higher bits.
        return ((readByte() & 0xFF) << 24)
             + ((readByte() & 0xFF) << 16)
             + ((readByte() & 0xFF) << 8)
             + (readByte() & 0xFF);
    }

    /**
     * Big endian version
     */
    private static void writeInt(byte[] data, int position, int i) {
        // Writes a plain big-endian length into the rebuilt PNG, since the lengths taken from the
        // header were XOR-decoded.
        data[position++] = (byte) (i >> 24);
        data[position++] = (byte) (i >> 16);
        data[position++] = (byte) (i >> 8);
        data[position  ] = (byte) i;
    }

    private static void writeString(byte[] data, int position, String string) {
        // Each char is cut to one byte, which is enough for the ASCII chunk type names passed
        // here.
        for (int i = 0; i < string.length(); i++) {
            data[position++] = (byte) string.charAt(i);
        }
    }

    private static int readIntAt(byte[] data, int position) {
        // Reads raw, undecoded bytes, as used for chunk lengths inside frame data; position is not
        // moved.
        return ((data[position] & 0xFF) << 24)
             | ((data[position + 1] & 0xFF) << 16)
             | ((data[position + 2] & 0xFF) << 8)
             |  (data[position + 3] & 0xFF);
    }

    static {
        pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    }

    public static Image[] loadImages(String resource) {
        Image[] images = null;
        InputStream inputStream;

        // Get the stream
        Class cls = new Object().getClass();
        inputStream = cls.getResourceAsStream(resource);

        // Not there!
        if (inputStream == null) {
            return null;
        }

        // Load the data
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            inputStream.close();
            data = bytes.toByteArray();
        } catch (Exception exception) {
            return null;
        }

        position = 0;
        int paletteOffset = 0;
        int paletteLength = 0;
        int transparencyOffset = 0;
        int transparencyLength = 0;

        // Number of frames
        short numberOfFrames = (short) (((readByte() & 0xFF) << 8) + (readByte() & 0xFF));
        // The header begins with a two-byte big-endian frame count, then a flags byte: bit 0 marks
        // a shared palette and bit 1 shared transparency.
        byte bitMask = (byte) readByte();
        boolean hasPalette = (bitMask & 1) != 0;
        boolean hasTransparency = (bitMask & 2) != 0;

        // Size of palette
        if (hasPalette) {
            paletteLength = readInt();
            paletteOffset = position;
            // Skips the data plus four trailing bytes, which are copied along later as the chunk
            // checksum.
            position += paletteLength + 4;
        }

        // Size of transparency
        if (hasTransparency) {
            transparencyLength = readInt();
            transparencyOffset = position;
            position += transparencyLength + 4;
        }

        // Start of the frame offset table
        int offset = position;
        // The frame table follows, eight bytes per frame: an offset and then a length, both
        // counted from the start of data.
        images = new Image[numberOfFrames];

        for (int i = 0; i < numberOfFrames; i++) {
            // For example, frame 2's entry starts at offset + 16.
            position = offset + (i << 3);
            int imageOffset = readInt();
            int imageLength = readInt();
            position = imageOffset;

            // Allocate buffer
            int bufferLength = imageLength + 20 + 24;

            // Length, type, data and checksum
            if (hasPalette) {
                bufferLength += 4 + 4 + paletteLength + 4;
            }

            // Length, type, data and checksum
            if (hasTransparency) {
                bufferLength += 4 + 4 + transparencyLength + 4;
            }

            byte[] buffer = new byte[bufferLength + 1];
            int bufferOffset = 0;
            System.arraycopy(pngSignature, 0, buffer, bufferOffset, 8);
            bufferOffset += 8;

            // IHDR chunk
            int ihdrLength = readIntAt(data, imageOffset) + 12;
            // The IHDR length plus 12 covers its length, type and checksum fields, so the chunk is
            // copied whole.
            System.arraycopy(data, imageOffset, buffer, bufferOffset, ihdrLength);
            imageOffset += ihdrLength;
            bufferOffset += ihdrLength;
            // remaining counts the frame's bytes after IHDR and is used up chunk by chunk in the
            // loop below.
            int remaining = imageLength - ihdrLength;

            // Write PLTE chunk
            if (hasPalette) {
                // The shared palette is placed directly after IHDR; its type name is written here
                // because the packed data does not store it.
                writeInt(buffer, bufferOffset, paletteLength);
                bufferOffset += 4;
                writeString(buffer, bufferOffset, "PLTE");
                bufferOffset += 4;
                System.arraycopy(data, paletteOffset, buffer, bufferOffset, paletteLength + 4);
                bufferOffset += paletteLength + 4;
            }

            // Write tRNS chunk
            if (hasTransparency) {
                writeInt(buffer, bufferOffset, transparencyLength);
                bufferOffset += 4;
                writeString(buffer, bufferOffset, "tRNS");
                bufferOffset += 4;
                System.arraycopy(data, transparencyOffset, buffer, bufferOffset, transparencyLength + 4);
                bufferOffset += transparencyLength + 4;
            }

            // Copy the remaining chunks
            while (remaining > 0) {
                // Each chunk takes its data length plus 12 bytes; the loop ends once remaining
                // reaches zero or less.
                int chunkLength = readIntAt(data, imageOffset);
                System.arraycopy(data, imageOffset, buffer, bufferOffset, chunkLength + 12);
                bufferOffset += chunkLength + 12;
                remaining -= chunkLength + 12;
                imageOffset += chunkLength + 12;
            }

            // Write IEND chunk
            System.arraycopy(iendChunk, 0, buffer, bufferOffset, 12);

            // Create image
            images[i] = Image.createImage(buffer, 0, bufferLength);
        }
        
        // Releases the packed bytes once every frame has been built.
        data = null;
        return images;
    }

}
