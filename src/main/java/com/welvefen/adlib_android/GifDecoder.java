/*
 * Decodes a GIF stream into a list of full-canvas RGB_565 bitmaps, one per image in the stream.
 * read resets state, reads the header, screen descriptor and global palette, then walks the
 * blocks: a graphic control extension sets disposal, transparency and delay for the next image,
 * and each image descriptor is LZW-decoded into indexedPixels. getPixels then composites that
 * image onto the previous canvas, and setPixels stores it and resets the per-frame fields. Every
 * reader sets status to 1 on failure, and the loops stop as soon as it is nonzero. getFrame and
 * nextFrame are meant for use after read.
 */
package com.welvefen.adlib_android;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public final class GifDecoder {
	/**
	 * 0 means no error, 1 a malformed or truncated stream, 2 a null stream.
	 */
	private int status;
	private InputStream input;
	private Vector<Frame> frames;
	private int frameCount;

	private int width;
	private int height;
	private boolean hasGlobalTable;
	private int globalTableSize;
	private int[] globalColors;
	private int[] localColors;
	private int[] activeColors;
	/**
	 * bgColor is only set from the global table, and is forced to 0 when a frame without a local
	 * table uses the transparent index as its background.
	 */
	private int bgIndex, bgColor, previousBgColor;

	/**
	 * Cursor for nextFrame, which advances before returning, so with 3 frames successive calls
	 * give indices 1, 2, 0.
	 */
	private int frameIndex = 0;
	private boolean hasLocalTable;
	private boolean interlaced;
	private int localTableSize;
	private int frameX, frameY, frameWidth, frameHeight;
	private int lastFrameX, lastFrameY, lastFrameWidth, lastFrameHeight;
	/**
	 * blockBuffer holds one data sub-block; its length byte limits it to 255 bytes.
	 */
	private byte[] indexedPixels, suffix, blockBuffer = new byte[256];
	private short[] prefix;
	private int blockSize = 0;
	private int transparentIndex, lastDisposal, disposal = 0;
	private boolean hasTransparency = false;
	private int delay = 0;
	private Bitmap currentImage, previousImage;

	public final int getFrameCount() {
		return frameCount;
	}

	public final Bitmap getFrame(int idx) {
		if ((idx >= 0) && (idx < frameCount)) {
			return frames.elementAt(idx).image;
		}
		return null;
	}

	/**
	 * Wraps to index 0 after the last stored frame.
	 */
	public final Bitmap nextFrame() {
		frameIndex++;
		if (frameIndex > frames.size() - 1) {
			frameIndex = 0;
		}
		return frames.elementAt(frameIndex).image;
	}

	public final int read(InputStream is) {
		status = 0;
		frameCount = 0;
		frames = new Vector<Frame>();
		globalColors = null;
		localColors = null;
		if (is != null) {
			input = is;
			readHeader();
			if (!hasError()) {
				readFrames();
				if (frameCount < 0) {
					status = 1;
				}
			}
		} else {
			status = 2;
		}
		try {
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	private boolean hasError() {
		return status != 0;
	}

	/**
	 * At end of stream this returns -1 without setting status; the caller decides whether that is
	 * an error.
	 */
	private int readByte() {
		int curByte = 0;
		try {
			curByte = input.read();
		} catch (Exception ex) {
			status = 1;
		}
		return curByte;
	}

	/**
	 * Loops because read may deliver fewer bytes than asked. A size byte of 0 (block terminator)
	 * or -1 (end of stream) reads nothing and returns 0.
	 */
	private int readBlock() {
		blockSize = readByte();
		int n = 0;
		if (blockSize > 0) {
			int count = 0;
			try {
				while (n < blockSize && (count = input.read(blockBuffer, n, blockSize - n)) != -1) {
					n += count;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (n < blockSize) {
				status = 1;
			}
		}
		return n;
	}

	/**
	 * Always 256 entries, so any 8-bit pixel index is in bounds. Every color gets alpha 0xFF, so 0
	 * appears only where a transparent slot is blanked. Reads until all 3 * ncolors bytes are in,
	 * as a stream may deliver them in parts; fewer marks the stream corrupt.
	 */
	private int[] readColorTable(int ncolors) {
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		int count = 0;
		try {
			while (n < nbytes && (count = input.read(c, n, nbytes - n)) != -1) {
				n += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (n < nbytes) {
			status = 1;
		} else {
			tab = new int[256];
			int i = 0;
			int j = 0;
			while (i < ncolors) {
				int r = c[(j++)] & 0xFF;
				int g = c[(j++)] & 0xFF;
				int b = c[(j++)] & 0xFF;
				tab[(i++)] = (0xFF000000 | r << 16 | g << 8 | b);
			}
		}
		return tab;
	}

	private void readFrames() {
		boolean done = false;
		while ((!done) && (!hasError())) {
			switch (readByte()) {
			case 44:
				readFrame();
				break;
			case 33:
				switch (readByte()) {
				// The size byte is skipped, then packed flags, delay, transparent index and the
				// terminator are read. An unspecified disposal (0) is treated as 1. The delay is
				// in hundredths of a second, so 5 becomes 50 ms.
				case 249:
					readByte();

					int packed = readByte();

					disposal = ((packed & 0x1C) >> 2);
					if (disposal == 0) {
						disposal = 1;
					}
					hasTransparency = ((packed & 0x1) != 0);

					delay = readShort() * 10;

					transparentIndex = readByte();

					readByte();
					break;
				case 255:
					// The first sub-block holds the 11-byte application identifier; the loop
					// sub-blocks that follow are read and discarded.
					readBlock();
					String app = "";
					for (int i = 0; i < 11; i++) {
						app = app + (char) blockBuffer[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						readLoopExtension();
					} else
						skipBlocks();
					break;
				default:
					skipBlocks();
				}
				break;
			case 59:
				done = true;
				break;
			case 0:
				break;
			// Any other byte, including -1 at end of stream, ends decoding with an error.
			default:
				status = 1;
			}

		}
	}

	private void readFrame() {
		frameX = readShort();
		frameY = readShort();
		frameWidth = readShort();
		frameHeight = readShort();

		int packed = readByte();

		hasLocalTable = ((packed & 0x80) != 0);
		interlaced = ((packed & 0x40) != 0);

		// A size field of 0 gives 2 entries, 7 gives 256.
		localTableSize = (2 << (packed & 0x7));
		if (hasLocalTable) {
			localColors = readColorTable(localTableSize);
			activeColors = localColors;
		} else {
			activeColors = globalColors;
			if (bgIndex == transparentIndex) {
				bgColor = 0;
			}
		}
		// Checked before the palette is touched, so getPixels gets a nonempty canvas and the
		// transparent slot is inside the 256-entry table.
		if (activeColors == null || width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE
				|| frameX < 0 || frameY < 0
				|| (hasTransparency && (transparentIndex < 0 || transparentIndex >= activeColors.length))) {
			status = 1;
		}
		if (hasError()) {
			return;
		}
		int save = 0;
		// Zeroing this entry makes getPixels skip transparent pixels, since no real color is 0;
		// setPixels restores it.
		if (hasTransparency) {
			save = activeColors[transparentIndex];
			activeColors[transparentIndex] = 0;
		}
		decodeImageData();
		// Skips any sub-blocks left after the LZW data, through the terminator.
		skipBlocks();
		if (hasError()) {
			return;
		}
		frameCount += 1;

		currentImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		int[] act = getPixels();

		setPixels(act, save);
	}

	// LZW-decodes the color indices of the current frame into indexedPixels
	private void decodeImageData() {
		int i = 0;

		int f_w = frameWidth;

		int f_h = frameHeight;

		int npix = f_w * f_h;

		int clear = 0;
		int avail = 0;
		int code_mask = 0;

		int bi = 0;

		if (f_w < 0 || f_h < 0 || (long) f_w * f_h > Integer.MAX_VALUE) {
			status = 1;
			return;
		}

		if ((indexedPixels == null) || (indexedPixels.length < npix)) {
			indexedPixels = new byte[npix];
		}
		if (prefix == null) {
			prefix = new short[4096];
		}
		if (suffix == null) {
			suffix = new byte[4096];
		}
		if (pixelStack == null) {
			pixelStack = new byte[4097];
		}

		int data_size = readByte();
		// A limit of 11 keeps the clear code at 2048 at most, so codes and the next free entry fit
		// the 4096-entry tables.
		if (data_size < 0 || data_size > 11) {
			status = 1;
			return;
		}
		// For data_size 8: clear is 256, end of information 257, first free code 258, starting
		// code size 9 bits.
		clear = 1 << data_size;
		int end_of_information = clear + 1;
		avail = clear + 2;
		int old_code = -1;
		int code_size = data_size + 1;
		code_mask = (1 << code_size) - 1;
		for (int code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = ((byte) code);
		}

		int datum = 0;
		int bits = 0;

		int count = 0;

		int first = 0;

		int top = 0;

		int pi = 0;
		for (i = 0; i < npix;) {
			if (top == 0) {
				if (bits < code_size) {
					if (count == 0) {
						count = readBlock();
						if (count <= 0) {
							break;
						}
						bi = 0;
					}

					// Bytes enter the accumulator least significant bit first.
					datum += ((blockBuffer[bi] & 0xFF) << bits);
					bits += 8;

					bi++;
					count--;
				} else {
					int code = datum & code_mask;
					datum >>= code_size;
					bits -= code_size;
					// A code above the next free entry cannot be decoded, so the frame stops here.
					if ((code > avail) || (code == end_of_information)) {
						break;
					}
					if (code == clear) {
						code_size = data_size + 1;
						code_mask = (1 << code_size) - 1;
						avail = clear + 2;
						old_code = -1;
					} else if (old_code == -1) {
						pixelStack[(top++)] = suffix[code];
						old_code = code;
						first = code;
					} else {
						int in_code = code;
						// A code equal to avail is not yet in the table; its string is the
						// previous string plus that string's first pixel.
						if (code == avail) {
							pixelStack[(top++)] = ((byte) first);
							code = old_code;
						}
						while (code > clear) {
							pixelStack[(top++)] = suffix[code];
							code = prefix[code];
						}
						first = suffix[code] & 0xFF;

						// A full table ends decoding of this frame.
						if (avail >= 4096) {
							break;
						}
						pixelStack[(top++)] = ((byte) first);
						prefix[avail] = ((short) old_code);
						suffix[avail] = ((byte) first);
						avail++;
						// When avail reaches the mask's limit the width grows: at 9 bits, mask
						// 511, avail 512 makes code_size 10 and mask 1023.
						if (((avail & code_mask) == 0) && (avail < 4096)) {
							code_size++;
							code_mask += avail;
						}
						old_code = in_code;
					}
				}
			} else {
				top--;
				indexedPixels[(pi++)] = pixelStack[top];
				i++;
			}
		}

		// If the data ends early, the remaining pixels get index 0.
		for (i = pi; i < npix; i++)
			indexedPixels[i] = 0;
	}

	private void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id = id + (char) readByte();
		}
		// Only the "GIF" prefix of the 6 signature bytes is checked.
		if (!id.startsWith("GIF")) {
			status = 1;
			return;
		}
		readLSD();
		if ((hasGlobalTable) && (!hasError())) {
			globalColors = readColorTable(globalTableSize);
			if (globalColors != null && bgIndex >= 0 && bgIndex < globalColors.length) {
				bgColor = globalColors[bgIndex];
			}
		}
	}

	private void readLSD() {
		width = readShort();
		height = readShort();

		int packed = readByte();
		hasGlobalTable = ((packed & 0x80) != 0);

		globalTableSize = (2 << (packed & 0x7));
		bgIndex = readByte();

		readByte();
	}

	private void readLoopExtension() {
		do {
			readBlock();
		} while ((blockSize > 0) && (!hasError()));
	}

	/**
	 * Little-endian: bytes 0x40, 0x01 give 320.
	 */
	private int readShort() {
		return readByte() | readByte() << 8;
	}

	private void skipBlocks() {
		do {
			readBlock();
		} while ((blockSize > 0) && (!hasError()));
	}

	private byte[] pixelStack;

	/**
	 * frameCount already counts the current frame, so for disposal 3 getFrame(frameCount - 3) is
	 * the frame before the previous one; with frameCount 3 that is frame 0, and with fewer frames
	 * the canvas starts blank.
	 */
	private int[] getPixels() {
		int[] pixels = new int[width * height];
		int pass = 1;
		int inc = 8;
		int iline = 0;
		if (lastDisposal > 0) {
			if (lastDisposal == 3) {
				int n = frameCount - 2;
				if (n > 0) {
					previousImage = getFrame(n - 1);
				} else {
					previousImage = null;
				}
			}
			if (previousImage != null) {
				previousImage.getPixels(pixels, 0, width, 0, 0, width, height);

				// Disposal 2 fills the previous frame's rectangle with the previous background, or
				// with 0 when this frame has transparency. Rows past the canvas stop the fill, and
				// columns are clipped to the row end.
				if (lastDisposal == 2) {
					int c = 0;
					if (!hasTransparency) {
						c = previousBgColor;
					}
					for (int i = 0; i < lastFrameHeight; i++) {
						int line = lastFrameY + i;
						if (line < 0 || line >= height) {
							break;
						}
						int n1 = line * width + lastFrameX;
						int n2 = n1 + lastFrameWidth;
						if (line * width + width < n2) {
							n2 = line * width + width;
						}
						for (int k = n1; k < n2; k++)
							pixels[k] = c;
					}
				}
			}
		}
		for (int i = 0; i < frameHeight; i++) {
			int line = i;

			// Interlaced rows go in passes of every 8th from 0, every 8th from 4, every 4th from
			// 2, every 2nd from 1; for height 10 the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
			if (interlaced) {
				if (iline >= frameHeight) {
					pass++;
					switch (pass) {
					case 2:
						iline = 4;
						break;
					case 3:
						iline = 2;
						inc = 4;
						break;
					case 4:
						iline = 1;
						inc = 2;
					}
				}
				line = iline;
				iline += inc;
			}

			line += frameY;
			if (line < height) {
				int k = line * width;
				int dx = k + frameX;
				int dlim = dx + frameWidth;
				if (k + width < dlim) {
					dlim = k + width;
				}
				// Reading starts at the frame row's offset, even when its right side is clipped on
				// the canvas.
				int sx = i * frameWidth;
				while (dx < dlim) {
					int index = indexedPixels[(sx++)] & 0xFF;
					int c = activeColors[index];
					// Zero marks the transparent slot, so the pixel below shows through.
					if (c != 0) {
						pixels[dx] = c;
					}
					dx++;
				}
			}
		}
		return pixels;
	}

	/**
	 * Saves this frame's disposal and rectangle for the next getPixels, then resets the graphic
	 * control values so a frame without its own extension gets defaults.
	 */
	private void setPixels(int[] dest, int save) {
		currentImage = Bitmap.createBitmap(dest, width, height, Bitmap.Config.RGB_565);
		frames.addElement(new Frame(currentImage, delay));

		if (hasTransparency) {
			activeColors[transparentIndex] = save;
		}
		lastDisposal = disposal;
		lastFrameX = frameX;
		lastFrameY = frameY;
		lastFrameWidth = frameWidth;
		lastFrameHeight = frameHeight;

		previousImage = currentImage;

		previousBgColor = bgColor;

		disposal = 0;
		hasTransparency = false;
		delay = 0;
		localColors = null;
	}

	static final class Frame {
		public Frame(Bitmap im, int del) {
			image = im;
		}

		public Bitmap image;
	}
}
