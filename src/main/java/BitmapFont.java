/**
 * Draws text from one strip image of glyphs, or from one image per glyph when useFrameIndex is
 * set. The constructor turns the advances into strip offsets by a running sum, so advances {5, 3,
 * 6} give offsets {0, 5, 8}. It also maps each character code below 255 to its first position in
 * chars, and to -1 when absent. drawChars skips unmapped characters and moves x by each glyph's
 * advance minus spacing; drawAligned measures first to centre or right-align, and wrapText cuts a
 * char array into lines that fit a width.
 */
public final class BitmapFont {
   private byte[] advances;
   private short[] offsets;
   private byte charHeight;
   private short baseFrame;
   private int spacing;
   private int[] charIndex = new int[255];
   private boolean useFrameIndex;

   public BitmapFont(short baseFrame, byte[] advances, byte charHeight, char[] chars) {
      this.baseFrame = baseFrame;
      this.advances = advances;
      this.charHeight = charHeight;
      this.offsets = new short[advances.length];

      int index;
      for(index = 1; index < advances.length; ++index) {
         this.offsets[index] += this.offsets[index - 1] + advances[index - 1];
      }

      for(index = 0; index < this.charIndex.length; ++index) {
         // Codes of 255 and above are never mapped, and for a duplicated character the first
         // position wins.
         this.charIndex[index] = -1;

         for(int charPos = 0; charPos < chars.length; ++charPos) {
            if (index == chars[charPos]) {
               this.charIndex[index] = charPos;
               break;
            }
         }
      }

   }

   public final void draw(Graphics2 renderer, int x, int y, String text) {
      this.drawChars(renderer, x, y, text.toCharArray(), 0, text.length());
   }

   public final void draw(Graphics2 renderer, int x, int y, char[] chars) {
      this.drawChars(renderer, x, y, chars, 0, chars.length);
   }

   public final void drawChars(Graphics2 renderer, int x, int y, char[] chars, int start, int end) {
      renderer.resetClip();

      for(int index = start; index < end; ++index) {
         if (chars[index] < this.charIndex.length && this.charIndex[chars[index]] != -1) {
            if (this.useFrameIndex) {
               renderer.drawImage(this.baseFrame + this.charIndex[chars[index]], x, y);
            } else {
               // The region is one advance wide and the full line tall, taken from the strip
               // shifted left by that glyph's offset.
               renderer.drawRegion(this.baseFrame, x, y, this.advances[this.charIndex[chars[index]]], this.charHeight, -this.offsets[this.charIndex[chars[index]]], 0);
            }

            // Spacing is subtracted after every glyph, so a positive value packs glyphs tighter.
            x += this.advances[this.charIndex[chars[index]]] - this.spacing;
         }
      }

      renderer.resetClip();
   }

   public final void drawAligned(Graphics2 renderer, int x, int y, String text, byte align) {
      this.drawAlignedChars(renderer, x, y, text.toCharArray(), 0, text.length(), align);
   }

   public final void drawAligned(Graphics2 renderer, int x, int y, char[] chars, byte align) {
      this.drawAlignedChars(renderer, x, y, chars, 0, chars.length, align);
   }

   // align: 1 centers the text on x, 2 right-aligns it to x.
   private void drawAlignedChars(Graphics2 renderer, int x, int y, char[] chars, int start, int end, byte align) {
      switch(align) {
      case 1:
         x -= this.measureRange(chars, start, end) / 2;
         break;
      case 2:
         x -= this.measureRange(chars, start, end);
      }

      this.drawChars(renderer, x, y, chars, start, end);
   }

   private int advanceOf(char ch) {
      return ch < this.charIndex.length && this.charIndex[ch] != -1 ? this.advances[this.charIndex[ch]] : 0;
   }

   private int measure(char[] chars) {
      return this.measureRange(chars, 0, chars.length);
   }

   private int measureRange(char[] chars, int start, int length) {
      int width = 0;

      for(int index = start; index < length + start; ++index) {
         int advance;
         if ((advance = this.advanceOf(chars[index])) != -1) {
            width += advance;
         }
      }

      if (chars.length > 0) {
         // Spacing is removed once per gap between characters: a five-character array with spacing
         // 1 loses 4.
         width -= (chars.length - 1) * this.spacing;
      }

      return width;
   }

   public final int measureString(String text) {
      return this.measure(text.toCharArray());
   }

   public final int getLineHeight() {
      return this.charHeight;
   }

   public final String[] wrapText(char[] chars, int maxWidth) {
      int[] breaks = new int[chars.length];
      int count = 0;

      int lineStart;
      for(lineStart = 0; lineStart < chars.length;) {
         int lineWidth = 0;
         int lastSpace = 0;

         int pos;
         for(pos = lineStart; pos < chars.length; ++pos) {
            if (chars[pos] == '\n') {
               // A newline ends the line just after itself and is overwritten with a space in the
               // caller's array, so that line keeps a trailing space.
               chars[pos] = ' ';
               breaks[count++] = pos + 1;
               lineStart = pos + 1;
               break;
            }

            if ((lineWidth += this.advanceOf(chars[pos]) - this.spacing) > maxWidth) {
               // When the line gets too wide, it breaks just after the last space past the line
               // start, or else mid-word at the current character, which then starts the next
               // line.
               if (lastSpace > lineStart) {
                  breaks[count++] = lastSpace + 1;
                  lineStart = lastSpace + 1;
               } else {
                  breaks[count++] = pos;
                  lineStart = pos;
               }
               break;
            }

            if (chars[pos] == ' ') {
               lastSpace = pos;
            }
         }

         if (pos == chars.length) {
            break;
         }
      }

      // Adds the last line unless the text ended exactly at a break; an empty array yields no
      // lines.
      if (lineStart != chars.length) {
         breaks[count++] = chars.length;
      }

      String[] lines = new String[count];
      int from = 0;

      for(int index = 0; index < count; ++index) {
         int end = breaks[index];
         lines[index] = new String(chars, from, end - from);
         from = end;
      }

      return lines;
   }

   public final void setSpacing(int spacing) {
      this.spacing = spacing;
   }
}
