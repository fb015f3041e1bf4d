/*
 * Reads a binary sprite resource into three short arrays: a flat table of four-value rectangles,
 * one record per frame, and one record per sequence. The constructor reads them in that fixed
 * order, and each frame or sequence record begins with its own length and counts so it can be
 * walked without other data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteData
{
	public short[] rects;

	public short[][] frames,
					 sequences;

	/**
	 * Bit value 2 of utype picks the format: clear loads .sp3 and reads stored x values, set loads
	 * .sp2 and writes 0 in their place.
	 */
	public SpriteData(String filename, int utype)
	{
		boolean isOldFormat = (utype & 2) == 0;
		try
		{
			StringBuffer sb;
			(sb = new StringBuffer()).append("/sprite/").append(filename).append(isOldFormat ? ".sp3" : ".sp2");
			InputStream is = getClass().getResourceAsStream(sb.toString());
			DataInputStream dis = new DataInputStream(is);
			// Skips an int and two bytes of header that are not kept.
			dis.readInt();
			dis.readByte();
			dis.readByte();
			int count = dis.readInt();
			// Rectangle i occupies indices 4i to 4i+3.
			rects = new short[count << 2];
			for(int i=0; i<count; ++i)
			{
				rects[i << 2] = dis.readShort();
				rects[(i << 2) + 1] = dis.readShort();
				rects[(i << 2) + 2] = dis.readShort();
				rects[(i << 2) + 3] = dis.readShort();
			}
			final byte[] REF_POSITIONS = { 0, 5, 3, 6, 2, 7, 1, 4 };
			int size = dis.readInt();
			frames = new short[size][];
			int i = 0;
			while(i < size)
			{
				int partCount = dis.readInt();
				int boxCount = dis.readInt();
				int pointCount = dis.readInt();
				// Eight header shorts, then four per part, five per box and three per point; 2
				// parts, 1 box and 1 point give 8 + 8 + 5 + 3 = 24.
				int len = 8 + (partCount << 2) + (boxCount * 5) + (pointCount * 3);
				int j = 0;
				int x, y, trans;

				frames[i] = new short[len];
				frames[i][j++] = (short) len;
				frames[i][j++] = (short) partCount;
				frames[i][j++] = (short) boxCount;
				frames[i][j++] = (short) pointCount;
				frames[i][j++] = dis.readShort();
				frames[i][j++] = dis.readShort();
				frames[i][j++] = dis.readShort();
				frames[i][j++] = dis.readShort();
				for (int k = 0; k < partCount; ++k) {
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
				}
				int line;
				int w, h;
				for (line = 0; line < boxCount; ++line) {
					if (isOldFormat) {
						x = dis.readShort();
						y = dis.readShort();
						trans = dis.readShort();
					} else {
						x = 0;
						y = dis.readShort();
						trans = dis.readShort();
					}
					w = dis.readShort();
					h = dis.readShort();
					frames[i][j++] = (short)x;
					frames[i][j++] = (short)y;
					frames[i][j++] = (short)trans;
					frames[i][j++] = (short)w;
					frames[i][j++] = (short)h;
				}
				for (line = 0; line < pointCount; ++line) {
					frames[i][j++] = isOldFormat ? dis.readShort() : (short) 0;
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
				}
				i++;
			}
			// The count is narrowed to a signed byte, keeping only its low eight bits.
			i = (byte) dis.readInt();
			sequences = new short[i][];
			for (int k = 0; k < i; k++)
			{
				int nBounds = dis.readInt();
				byte type = dis.readByte();
				// Length, bound count, type and an int narrowed to short, then one pair per bound;
				// 3 bounds give 10.
				int len = 4 + (nBounds << 1);

				sequences[k] = new short[len];
				int j = 0;
				sequences[k][j++] = (short) len;
				sequences[k][j++] = (short) nBounds;
				sequences[k][j++] = (short) type;
				sequences[k][j++] = (short) dis.readInt();
				for (int l = 0; l < nBounds; ++l)
				{
					sequences[k][j++] = dis.readShort();
					sequences[k][j++] = dis.readShort();
				}
			}
			dis.close();
		}
		catch(Exception ex)
		{
			// a missing or broken sprite file leaves the data partially filled
		}
	}
}
