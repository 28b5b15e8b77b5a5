import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
	private Font font;
	private int color;
	private Sprite glyphSprite;
	public int lineHeight;
	private int yOffset;
	private int spacing;
	private int glyphCount;
	private int[] charCodes;
	private int[] glyphIndex;
	private short[] glyphX;
	private short[] glyphY;
	private byte[] glyphAdvance;
	private byte[] glyphHeight;
	private byte[] glyphLeft;
	private byte[] glyphTop;
	private byte[] glyphFlags;
	private byte[] extraOffset;
	private byte[] extraAdvance;
	
	
	public BitmapFont(Font f, int color, int dy) {
		font = f;
		this.color = color;
		yOffset = dy;
		lineHeight = font.getHeight();
		font.getBaselinePosition();
	}	
	
	public BitmapFont(int gid, int did) {
		int extraCount = 0;		
		try {
			glyphSprite = SpriteLoader.loadSprite(gid);			
			DataInputStream dis = new DataInputStream(ResourceCache.openStream(did));
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();
			dis.readUnsignedByte();
		
			lineHeight = dis.readUnsignedByte();
			spacing = dis.readByte();
			dis.readByte();
		
			int builtInGlyphCount = dis.readUnsignedShort();
			extraCount = dis.readUnsignedShort();
			glyphCount = builtInGlyphCount + extraCount;
			charCodes = new int[glyphCount];
			glyphIndex = new int[glyphCount];
			char[] builtInCharCodes = new char[builtInGlyphCount];
			glyphX = new short[builtInGlyphCount];
			glyphY = new short[builtInGlyphCount];
			glyphAdvance = new byte[builtInGlyphCount];
			glyphHeight = new byte[builtInGlyphCount];
			glyphLeft = new byte[builtInGlyphCount];
			glyphTop = new byte[builtInGlyphCount];
			glyphFlags = new byte[builtInGlyphCount];
			char[] extraCharCodes = new char[extraCount];
			extraOffset = new byte[extraCount];
			extraAdvance = new byte[extraCount];
								
			for (int i = 0; i < builtInGlyphCount; ++i) {
				builtInCharCodes[i] = dis.readChar();
				glyphX[i] = dis.readShort();
				glyphY[i] = dis.readShort();
				glyphAdvance[i] = dis.readByte();
				glyphHeight[i] = dis.readByte();
				glyphLeft[i] = dis.readByte();
				glyphTop[i] = dis.readByte();
				glyphFlags[i] = dis.readByte();
				dis.readByte();
			}
			
			for (int i = 0; i < extraCount; ++i) {
				extraCharCodes[i] = dis.readChar();
				extraOffset[i] = dis.readByte();
				extraAdvance[i] = dis.readByte();
			}
						
			int builtIn = 0;
			int extra = 0;
			
			// merge both glyph lists into one table sorted by char code;
			// positive entries index built-in glyphs, negative ones extra glyphs
			for (int merged = 0; merged < glyphCount; ) {
				if (extra == extraCount || builtIn < builtInGlyphCount && builtInCharCodes[builtIn] < extraCharCodes[extra]) {
					glyphIndex[merged] = 1 + builtIn;
					charCodes[merged++] = builtInCharCodes[builtIn++];
				} else {
					glyphIndex[merged] = -(1 + extra);
					charCodes[merged++] = extraCharCodes[extra++];
				}
			}
			dis.close();
		} catch (Exception e) {
		}
	}	
	
	private int glyphFor(char c) {
		int i = Util.binarySearch(charCodes, c, -1, glyphCount-1);
		if (i >= 0) {
			return glyphIndex[i];
		}		
		return 0;
	}

	public final int stringWidth(String text) {
		return measureRange(text, 0, text.length());
	}
	
	private int measureRange(String text, int offset, int len) {	
		if (font != null) {
			return font.substringWidth(text, offset, len);
		}		
		int w = 0;
		if (text != null) {
			int end = offset + len;
			for (int i = offset; i < end; ++i) {
				w += charWidth(text.charAt(i));
			}
		}
		return w;
	}
	
	public final int charWidth(char c) {
		if (font != null) {
			return font.charWidth(c);
		}	
		
		int w = glyphFor(c);
		int width = 0;
		if (w > 0) {
			width = glyphAdvance[-1+w] + spacing;
		} else if (w < 0) {
			int tempOffset = extraAdvance[-(1 + w)];
			width = tempOffset;
		}
		return width;
	}
	
	private int measureChars(char[] chars, int offset, int len) {
		int w = 0;
		int end = offset + len;
		for (int i = offset; i < end; ++i) {
			w += charWidth(chars[i]);
		}
		return w;
	}
	
	public final void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawChars(g, text.toCharArray(), 0, text.length(), x, y,
				g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
	}
	
	public final void drawStringAt(Graphics g, String text, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		drawChars(g, text.toCharArray(), 0, text.length(), x, y, clipX, clipY, clipW, clipH, (Graphics.TOP|Graphics.LEFT));
	}
	
	public final void drawChars(Graphics g, char[] chars, int offset, int len, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
		y += yOffset;
		
		if (font != null) {
			g.setFont(font);
			g.setColor(color);
			g.drawChars(chars, offset, len, x, y, anchor);
		} else {		
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= measureChars(chars, offset, len)/2;
			}			
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= measureChars(chars, offset, len);
			}			
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= lineHeight;
			}

			int end = offset + len;
			for (int i = offset; i < end; ++i) {
				char ch = chars[i];
				int w = glyphFor(ch);
				if (w <= 0) {
					if (w < 0) {
						int useChar = -(1 + w);
						int temp = extraAdvance[useChar];
						x += temp;
					}
				} else {
					w--;
					int adv = glyphAdvance[w];
					int gh = glyphHeight[w];
					int gl = glyphLeft[w];
					int gt = glyphTop[w];
					int gx = x + gl;
					int gy = y + gt;
					int cx = Math.max(gx, clipX);
					int cy = Math.max(gy, clipY);
					// a negative clip size means unbounded in that direction
					int cw = (clipW < 0 ? gx + adv : Math.min(gx + adv, clipX + clipW)) - cx;
					int ch2 = (clipH < 0 ? gy + gh : Math.min(gy + gh, clipY + clipH)) - cy;
					if (cw > 0 && ch2 > 0) {
						g.setClip(cx, cy, cw, ch2);
						glyphSprite.drawAnchored(g, x + gl - glyphX[w], y + gt - glyphY[w], Graphics.TOP | Graphics.LEFT);
					}					
					x += adv + spacing;
				}
			}
			
			g.setClip(clipX, clipY, clipW, clipH);
		}	
	}

	public final char[][] wrapText(String text, int width) {
		int i = 0;
		int w = 0;
		int lineStart = 0;
		int brk = 0;
		int n = text.length();
		StringBuffer lines = new StringBuffer(200);
		StringBuffer lens = new StringBuffer(200);
		StringBuffer widths = new StringBuffer(200);
		char[] chars = text.toCharArray();
		while (i < n) {
			boolean done = true;
			char ch = chars[i];
			switch (ch) {
			case '\n':
				lines.append((char) lineStart);
				lens.append((char) (i - lineStart));
				widths.append((char) w);
				w = 0;
				lineStart = brk = ++i;
				done = false;
				break;
			case '\u000b':
			case '\f':
				if (w == 0) {
					++i;
					done = false;
					break;
				}
				brk = i;
				break;
			case ' ':
				brk = i;
				break;
			}
			if (done) {
				int charWidth = charWidth(ch);
				int oldX = w;
				w += charWidth;
				if (w >= width) {
					lines.append((char) lineStart);
					widths.append((char) (lineStart == brk ? oldX : measureChars(chars, lineStart, brk - lineStart)));
					if (lineStart == brk) {
						lens.append((char) (i - lineStart));
						brk = i;
						w = charWidth(ch);
					} else {
						lens.append((char) (brk - lineStart));
						if (chars[brk] != ' ') {
							w = measureChars(chars, brk, 1 + i - brk);
						} else {
							++brk;
							w = measureChars(chars, brk, 1 + i - brk);
						}
					}
					lineStart = brk;
				}
				++i;
			}
		}
		if (n - lineStart > 0) {
			lines.append((char) lineStart);
			lens.append((char) (n - lineStart));
			widths.append((char) measureChars(chars, lineStart, n - lineStart));
		}
		return new char[][] { chars, lines.toString().toCharArray(), lens.toString().toCharArray(),
				widths.toString().toCharArray() };
	}
}
