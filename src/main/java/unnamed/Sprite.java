/*
 * Loads an animated sprite's sequence, frame and region tables and its images, steps through a
 * sequence with advance, and draws the current frame part by part. A sequence keeps its frame
 * count at index 1 and (frame id, duration) pairs from index 4. A frame row keeps part, box and
 * point counts at 1, 2 and 3, and its parts from index 8, four shorts each: region, x, y,
 * transform. Regions take four shorts each: source x, y, width, height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image[] frames;
    private boolean multiImage;
    public short currentFrame;
    public short currentSequence;
    private short frameTimer;
    public String spriteName;
    private short repeatLimit;
	private short repeatCount;
	public boolean finished;
	public boolean visible = true;
	private String imagePath;


	public short posX;


	public short posY;
	
	private short[] regionData;
    public short[][] frameData;
	private short[][] sequenceData;

	/**
	 * Releases the shared data and image under the names that load stored, so load must have run
	 * first.
	 */
	public final void release() {
		ImageLoader.releaseSpriteData(this.spriteName);

		this.sequenceData = null;
		this.frameData = null;
		this.regionData = null;
		ImageLoader.releaseImage(this.imagePath);

		this.frames = null;
	}

	public final boolean load(String spriteId) {
		this.spriteName = spriteId;
		Object image;

		SpriteData data;
		int number = Integer.parseInt(spriteId);

		// ids between 500 and 1000 come from a sprite bundle
		if (number > 500 && number < 1000) number = 0;
		else number = 1;

		// number is reused as a flag here, and 0 selects the bundle loader.
		if (number != 0) {
			data = ImageLoader.loadSpriteData(spriteId);
		} else {
			data = ImageLoader.loadSpriteBundle(spriteId);
		}
		this.sequenceData = data.sequences;
		this.regionData = data.rects;
		this.frameData = data.frames;
		number = Integer.parseInt(this.spriteName);

		// Sprites listed after element 0 of a spriteIdTable row share the image named by element
		// 0. break leaves only the inner loop, so a later row that also lists the id wins.
		// Unlisted sprites use their own id as the image name.
		short[][] s = GameUtils.spriteIdTable;
		this.imagePath = null;
		if (s != null) {
		for (short i = 0; i < s.length; i++) {
			for (int j = 1; j < s[i].length; j++) {
				if (s[i][j] == number) {
					this.imagePath = Integer.toString(s[i][0]);
					break;
				}
				}
			}
		}
		if (this.imagePath == null) {
			this.imagePath = spriteId;
		}
		this.imagePath = ("sprite/" + this.imagePath);
		image = ImageLoader.loadFrames(this.imagePath, true);
		// loadFrames returns either one Image or an Image array; an array means one image per
		// region.
		this.multiImage = !(image instanceof Image);
		if (this.multiImage) {
			this.frames = (Image[])image;
		} else {
			this.frames = new Image[1];
			this.frames[0] = (Image)image;
		}

        return true;
	}

	public final int getPointCount() {
		short frameId = getSequenceFrame(this.currentSequence, this.currentFrame);
		return this.frameData[frameId][3];
	}

	public final short getFrameId() {
		return getSequenceFrame(this.currentSequence, this.currentFrame);
	}

	public final boolean setSequence(int id) {
		if (id >= 0 && id < this.sequenceData.length) {
			this.currentSequence = (byte)id;
			this.resetFrame();
			this.setRepeat(-1);
			return true;
		}
		
		return false;
	}
	
	public final void resetFrame() {
        this.currentFrame = 0;
        this.frameTimer = 0;
	}

	/**
	 * -1 loops forever; a positive limit plays the sequence that many times.
	 */
	public final void setRepeat(int limit) {
        this.repeatCount = 0;
        this.repeatLimit = (short)limit;
        this.finished = false;
	}

	/**
	 * Counts ticks until the current frame's duration is reached, then moves to the next frame,
	 * returning true only on such ticks. With limit 2, the first wrap goes back to frame 0. The
	 * second wrap keeps the last frame and sets finished, after which advance does nothing until
	 * setRepeat.
	 */
	public final boolean advance() {
		if (!this.finished && ++this.frameTimer >= this.getFrameDuration(this.currentSequence, this.currentFrame)) {
			this.frameTimer = 0;
			if (++this.currentFrame >= this.getFrameCount(this.currentSequence)) {

				if (this.repeatLimit != -1 && this.repeatCount < this.repeatLimit) {
					this.repeatCount++;
					if (this.repeatCount >= this.repeatLimit) {
						this.currentFrame--;
						this.finished = true;
					} else {
						this.currentFrame = 0;
					}
				} else {
					this.currentFrame = 0;
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * Draws each part of frame row panelId at its stored offset plus offsetX and offsetY, skipping
	 * parts that fall outside the current clip.
	 */
	public final void drawFrame(Graphics g, int panelId, int offsetX, int offsetY) {
		short offset = 8;
		short srcWidth = 0;
		short srcHeight = 0;
		short transform = 0;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int partCount = this.frameData[panelId][1];
		int part = 0;
		while (part < partCount) {
			int region = this.frameData[panelId][offset];
			int x = this.frameData[panelId][offset + 1] + offsetX;
			int y = this.frameData[panelId][offset + 2] + offsetY;
			srcWidth = this.regionData[(region << 2) + 2];
			srcHeight = this.regionData[(region << 2) + 3];
			transform = this.frameData[panelId][offset + 3];
			int width = srcWidth;
			int height = srcHeight;
			// rotated transforms swap width and height
			if ((4 & transform) != 0) {
				width = srcHeight;
				height = srcWidth;
			}
			if (GameUtils.rectOverlaps(x, y, width, height, clipX, clipY, clipW, clipH)) {


					// With one image per region, the whole image is the source. Otherwise the
					// region's x and y cut from the single sheet, clipped to the part, and the
					// saved clip is restored afterwards.
					if (this.multiImage) {
						Sprite.drawRegion(g, this.frames[region], 0, 0, srcWidth, srcHeight, transform, x, y);
					} else {
						g.clipRect(x, y, width, height);
						Sprite.drawRegion(g, this.frames[0], this.regionData[region << 2], this.regionData[(region << 2) + 1], srcWidth, srcHeight, transform, x, y);
						g.setClip(clipX, clipY, clipW, clipH);
					}
			}
			part++;
			offset += 4;
		}
	}

	public final void draw(Graphics g) {
		drawAt(g, this.posX, this.posY);
	}

	public final void drawAt(Graphics graphics, int x, int y) {
		if(!visible) return;
		int frameId = this.getSequenceFrame(this.currentSequence, this.currentFrame);
		this.drawFrame(graphics, frameId, x, y);
	}

	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
       g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.LEFT | Graphics.TOP);
    }

	public final short getFrameDuration(int index, int e) {
		return this.sequenceData[index][4 + (e << 1) + 1];
	}

	public final short getSequenceFrame(int index, int frame) {
		return this.sequenceData[index][4 + (frame << 1)];
	}

	public final short getFrameCount(int index) {
		return this.sequenceData[index][1];
	}
	
	/**
	 * The width is element 5 minus element 4 of the frame row.
	 */
	public final short getFrameWidth(int frame) {
		return (short)(this.frameData[frame][5] - this.frameData[frame][4]);
	}
	
	public final short getBoxCount(int frame) {
		return this.frameData[frame][2];
	}

	public final short getPartData(int panel, int part, int etc) {
		// Point entries, three shorts each, follow the parts (four shorts each) and the boxes
		// (five each).
		return this.frameData[panel][8 + (this.frameData[panel][1] << 2) + this.frameData[panel][2] * 5 + part * 3 + etc];
	}
	
	/**
	 * Indexes the five-short entries that follow the parts; loadLoadingAssets reads entry 0 of
	 * frame 0 to build its effect.
	 */
	public final short getPartOffset(int panel, int part, int etc) {
		return this.frameData[panel][8 + (this.frameData[panel][1] << 2) + part * 5 + etc];
	}

}
