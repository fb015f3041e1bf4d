package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteData
{
	public short[] rects;

	public short[][] frames,
					 bounds;

	public SpriteData(String filename, int utype)
	{
		boolean isOldFormat = (utype & 2) == 0;
		try
		{
			StringBuffer sb;
			(sb = new StringBuffer()).append("/sprite/").append(filename).append(isOldFormat ? ".sp3" : ".sp2");
			InputStream is = getClass().getResourceAsStream(sb.toString());
			DataInputStream dis = new DataInputStream(is);
			dis.readInt();
			dis.readByte();
			dis.readByte();
			int count = dis.readInt();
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
				int slen = dis.readInt();
				int lineCount = dis.readInt();
				int frameCount = dis.readInt();
				int len = 8 + (slen << 2) + (lineCount * 5) + (frameCount * 3);
				int j = 0;
				int x, y, trans;

				frames[i] = new short[len];
				frames[i][j++] = (short) len;
				frames[i][j++] = (short) slen;
				frames[i][j++] = (short) lineCount;
				frames[i][j++] = (short) frameCount;
				frames[i][j++] = dis.readShort();
				frames[i][j++] = dis.readShort();
				frames[i][j++] = dis.readShort();
				frames[i][j++] = dis.readShort();
				for (int k = 0; k < slen; ++k) {
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
				}
				int line;
				int w, h;
				for (line = 0; line < lineCount; ++line) {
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
				for (line = 0; line < frameCount; ++line) {
					frames[i][j++] = isOldFormat ? dis.readShort() : (short) 0;
					frames[i][j++] = dis.readShort();
					frames[i][j++] = dis.readShort();
				}
				i++;
			}
			i = (byte) dis.readInt();
			bounds = new short[i][];
			for (int k = 0; k < i; k++)
			{
				int nBounds = dis.readInt();
				byte type = dis.readByte();
				int len = 4 + (nBounds << 1);

				bounds[k] = new short[len];
				int j = 0;
				bounds[k][j++] = (short) len;
				bounds[k][j++] = (short) nBounds;
				bounds[k][j++] = (short) type;
				bounds[k][j++] = (short) dis.readInt();
				for (int l = 0; l < nBounds; ++l)
				{
					bounds[k][j++] = dis.readShort();
					bounds[k][j++] = dis.readShort();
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
