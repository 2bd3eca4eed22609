/*
 * Loads a proportional bitmap font from a stream and draws text by clipping, for each character,
 * one strip of a single glyph image. load must run before anything else, because it builds the
 * per-glyph x offsets and widths and decodes the image whose height becomes the line height.
 * Measuring, drawing and ellipsizing all count a one-pixel gap between characters and none after
 * the last, so the widths they compute agree.
 */
package app.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private Image glyphImage;

	public int lineHeight;

	private int baseline;
	private int spaceWidth;
	public int maxWidth;
	
	private short [] charX;
	private byte [] charWidths;
	
	private char charset;
	
	/**
	 * Stream layout: four magic bytes, then baseline, space width, a short patch offset, a patch
	 * byte count, the charset byte and four skipped bytes. After that come one width byte per
	 * glyph, a short image length and the image bytes.
	 */
	public final void load(DataInputStream in, int imageId) throws Exception
	{
		char F=(char)in.read(), O=(char)in.read(), N=(char)in.read(), T=(char)in.read();
		if (F!='F'||O!='O'||N!='N'||T!='T') throw new RuntimeException ("Invalid .f file");

		baseline = in.read(); spaceWidth = in.read();
		maxWidth = spaceWidth;
		short crcOffset = in.readShort();
		int numPatchBytes = in.read();
		charset = (char)in.read(); in.read(); in.read(); in.read(); in.read();
		
		// charset 1 adds the euro sign and the Latin-1 range to the ASCII glyphs
		int charsLength=(charset==1?191:94);

		// Glyphs sit side by side in the image, so each x offset is the sum of the widths before
		// it; for example, widths 3, 5 and 4 give offsets 0, 3 and 8.
		short xpos = 0;
		charX = new short [charsLength];
		charWidths = new byte [charsLength];
		for (int i = 0; i < charsLength; i++)
		{
			charX[i] = xpos; charWidths[i] = (byte)in.read();
			xpos = (short)(xpos+charWidths[i]);
			if (charWidths[i]>maxWidth) maxWidth=charWidths[i];
		}
		
		byte [] imageBytes = new byte [in.readShort()];
		in.readFully(imageBytes);
		if (numPatchBytes > 0) Crc32.patchPngChunk(imageBytes, crcOffset, numPatchBytes, imageId);
		glyphImage = Image.createImage(imageBytes, 0, imageBytes.length);
		lineHeight = glyphImage.getHeight();
	}
	
	public final int measureText(CharBuffer text) {return measureChars(text.chars, 0, text.chars.length);}
	public final int measureRange(CharBuffer text, int offset, int count) {return measureChars(text.chars, offset, count);}
	public final int measureChars(char [] text, int offset, int length)
	{
		int totalWidth = 0;
		if (length == 0) return 0;
		// Each character adds its advance plus a one-pixel gap, and the last gap is removed: "ab"
		// with widths 3 and 4 measures 3+1+4+1-1 = 8.
		for (int i = offset; i < offset+length; i++) totalWidth += charAdvance(text[i])+1;
		return totalWidth - 1;
	}
	public final int charAdvance(char c)
	{
		if (c == ' ') return spaceWidth;
		return charWidths[glyphIndex(c)];
	}
	public final int lineHeightOf(CharBuffer text) {return lineHeightChars(text.chars, 0, text.chars.length);}
	public final int lineHeightChars(char [] text, int offset, int length)
	{
		// Text containing any of these descender characters needs the full image height; otherwise
		// it ends one pixel below the baseline.
		for (int i = offset; i < offset+length; i++)
			if ("gjpqy,;_|".indexOf(text[i]) != -1) return lineHeight;
		return baseline+1;
	}
	public final int drawText(Graphics graphics, CharBuffer text, int drawX, int drawY, int anchor) {return drawChars(graphics, text.chars, 0, text.chars.length, drawX, drawY, anchor);}

	public final int drawLines(Graphics graphics, TextWrapper textWrapper, int drawX, int drawY, int clipBottom, int anchor)
	{
		return drawLinesIndented(graphics, textWrapper, drawX, drawY, clipBottom, anchor, 0);
	}
	public final int drawLinesIndented(Graphics graphics, TextWrapper textWrapper, int drawX, int drawY, int clipBottom, int anchor, int indent)
	{
		int currentY = drawY, lineSpacing = this.lineHeight + 1;
		CharBuffer [] cs = textWrapper.lines;
		for (int linesIndex = 0; linesIndex < cs.length; linesIndex++)
		{
			// Lines wholly above zero or starting below clipBottom are not drawn but still advance
			// y, so the returned height covers every line.
			if (((currentY + lineSpacing) < 0) || (currentY > clipBottom)) {currentY+=lineSpacing;continue;}
			char [] chars = cs[linesIndex].chars; int lineDrawX = drawX; if (linesIndex == 0) lineDrawX += indent;
			drawChars (graphics, chars, 0, chars.length, lineDrawX, currentY, anchor); currentY+=lineSpacing;
		}
		return currentY - drawY;
	}
	public final int drawTextAt(Graphics graphics, CharBuffer text, int offset, int length, int drawX, int drawY, int anchor)
	{
		return drawChars (graphics, text.chars, offset, length, drawX, drawY, anchor);
	}

	public final int drawChars(Graphics graphics, char [] chars, int charOffset, int charLength, int drawX, int drawY, int anchor)
	{
		if (charLength == 0) return 0;

		//save clip region
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		if ((anchor & 1) != 0)
			//center the text around the x pos
			drawX -= measureChars(chars, charOffset, charLength) / 2;
		else if ((anchor & 8) != 0)
			//right-align the text to the x pos
			drawX -= measureChars(chars, charOffset, charLength);
		if ((anchor & 0x20) != 0)
			//position the bottom of the text at the y pos
			drawY -= lineHeightChars(chars, charOffset, charLength);
		else if ((anchor & 0x40) != 0)
			//position the baseline of the text at the y pos
			drawY -= baseline;

		int charsDrawn = 0;
		for (int i = charOffset; i < charOffset+charLength; i++)
		{
			char c = chars[i]; int advance = charAdvance(c);
			if (c != ' ')
			{
				// Clipping to one glyph's width lets the whole glyph image be drawn, shifted left
				// by that glyph's x offset, so that only its strip shows.
				graphics.clipRect(drawX, drawY, advance, lineHeight);
				graphics.drawImage(glyphImage, drawX - charX[glyphIndex(c)], drawY, Graphics.LEFT | Graphics.TOP);
				//restore clip region
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			drawX += advance+1; charsDrawn += advance+1;
		}
		// Spaces draw nothing but still advance; the result is the drawn width without the
		// trailing gap.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight); return charsDrawn - 1;
	}

	public final CharBuffer ellipsize(String text, int width)
	{
		// Starts from the width of the suffix and keeps adding characters, each with its one-pixel
		// gap, until the next one would exceed width.
		int suffixWidth = measureText(new CharBuffer(". . ."));
		int currentWidth = suffixWidth, charsPrinted;
		for (charsPrinted = 0; charsPrinted < text.length(); charsPrinted++)
		{
			int newWidth = currentWidth + charAdvance(text.charAt(charsPrinted)) + 1;
			if (newWidth > width) break;
			currentWidth = newWidth;
		}
		text=new StringBuffer().append((charsPrinted>0?text.substring(0,charsPrinted-1):"")).append(". . .").toString();
		return new CharBuffer(text);
	}
	
	private final int glyphIndex(char c)
	{
		// Printable ASCII after the space maps from index 0 for '!', so 'A' (65) gives 32;
		// characters with no mapping use the fixed fallback index.
		if ((c > ' ') && (c < 127)) return c - 33;
		
		if (charset == 1)
		{
			if (c == '\u20ac') return 94; else if ((c >= 127) && (c <= 255)) return c - 160 + 95;
		}
		
		return 30;
	}
}
