/*
 * Lays out and draws rich text on a game canvas. layoutText walks a string with embedded control
 * codes and writes word spans, font and colour codes, image entries, line start offsets and marked
 * regions into shared static arrays. drawLines later replays those arrays to draw the window of
 * text that starts at a chosen line. setupTextBox wraps layout with padding, page counting and box
 * alignment; stepScroll and moveCursor then adjust the scroll line and the box origin, and
 * showDialog runs a blocking frame loop until it is told to stop. Smaller helpers draw
 * table-driven bitmap glyphs, fill vertical gradients and group decimal digits. All state is
 * static, so only one layout is live at a time and layoutText must run before drawLines.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameView extends GameCanvas implements Runnable {
   private static int[] glyphPixels;
   private static int glyphPixelsCount;
   private static int pcxOffset;
   private static byte[] pcxMarker = "IEND".getBytes();
   private static byte[] inflateScratch = new byte[4096];
   private static byte[] activeBuffer = new byte[78674];
   private static int activeBufferLen;
   private static int dataCursor;
   private static int guiModeId = 0;
   private static int imageBufSize = 0;
   private static VolumeControl volumeControl;

   private static Font font2 = Font.getFont(64, 1, 8);
   private static Font smallFont = Font.getFont(0, 0, 8);

   private static int currentTime;
   private static byte[] fontMetrics;
   private static short[] fontTable;
   private static boolean textDirty;
   private static boolean frameDone;

   private static Graphics g;
   private static boolean pausedFlag;
   private static boolean filterMatch;
   private static boolean loading;
   public static boolean mapLoading;
   private static boolean resetDoorCooldowns;
   public static Thread updateFrame;
   private static GameView canvas;
   private static int[] currentMap = new int[5];
   private static int currentMapIndex;
   private static String xStart;
   // six shorts per text run: start, length, x, y, width, height;
   // a negative entry is a font or color code
   private static short[] lineSpans;
   // y offset at which each laid-out line starts
   private static short[] lineBreaks;
   // four shorts per image: id, x, y, height
   private static short[] runSpans;
   // three shorts per marked region: first line, y, height
   private static short[] chainDelays;
   /**
    * Number of shorts used in lineSpans by the last layout, counting the one-short code entries.
    */
   private static int spanCount;
   private static int runCount;
   /**
    * Index of the first line from which the rest of the text fits within the layout height;
    * setupTextBox turns it into maxScroll.
    */
   private static int scrollLineCount;
   private static int chainCount;
   private static int lineCount;
   /**
    * Height of the visible text window given to layoutText; drawLines draws only spans and images
    * that fall inside it.
    */
   private static int zoom;
   /**
    * Total laid-out text height in pixels, including any extra lines added so a floating image is
    * fully covered.
    */
   private static int totalScroll;
   private static int layoutId;
   private static int perfScore;
   private static int animFrame;
   private static int totalLines;
   private static int comboCount;
   private static int maxScroll;
   private static int numAnchors;
   private static int savedWidth;
   private static int savedHeight;
   private static String savedText;
   private static boolean redrawGate;
   private static int savedBoxX;
   private static int savedBoxY;
   private static int savedBoxWidth;
   private static int savedBoxHeight;
   private static int savedTextX;
   private static int savedTextY;
   private static int xInput;
   private static int yInput;
   private static int maxChars;
   private static int maxLines;
   private static int textX;
   private static int textY;
   private static int maxWidth;
   private static int lineOffset;
   /**
    * Reused for two things: setupTextBox uses it as the first line of the current page while
    * counting pages, then resets it to 0 as the scroll line that stepScroll moves.
    */
   private static int cursorX;
   /**
    * Set only when layoutText finishes, so drawLines draws nothing while a layout is missing or
    * still in progress.
    */
   private static boolean animMode;
   private static String initFontWidths;
   private static int MIDP;
   private static boolean bgLoaded;
   private static int charToSpacingLO;
   private static int previousCursorChar;
   private static int fastSprites;
   private static int currentMenuCol;
   private static byte[] bgBuffer;
   private static byte[] animScroll;
   private static boolean blocksCollected;

   private static Random randomSource;

   private static int animId;
   private static int guiTabId;
   private static boolean hasShadow;

   static {
      // These sizes bound a layout: 210 six-short spans (code entries use part of that room), 210
      // line offsets, four images and 70 marked regions; writing past them throws
      // ArrayIndexOutOfBoundsException.
      lineSpans = new short[1260];
      lineBreaks = new short[210];
      runSpans = new short[16];
      chainDelays = new short[210];
   }

   /**
    * Single pass over the text that breaks it into lines no wider than width. Each word run
    * becomes a span, each control code becomes an entry, and each line end appends its y offset to
    * lineBreaks. When save is set, the arguments are copied to the saved fields so the same layout
    * can be rebuilt later.
    */
   private static void layoutText(int id, int font, String text, int width, int height, boolean save, boolean centered) {
      cursorX = 0;
      lineCount = 0;
      int lastTick = (int) System.currentTimeMillis();
      animMode = false;
      if (save) {
         perfScore = id;
         numAnchors = font;
         savedWidth = width;
         savedHeight = height;
         savedText = text;
         redrawGate = centered;
      }

      layoutId = id;
      xStart = null;
      xStart = text;
      zoom = height;
      spanCount = 0;
      scrollLineCount = 0;
      maxWidth = 0;
      int spanPos = 0;
      int pos = 0;
      int itemX = 0;
      int lineY = 0;
      int fontHeight = getFontHeight(font);
      int spaceWidth = bgTable(font, " ");
      int lineHeight = 0;
      // Alignment 0 is left, 1 is right and 2 is centred; the shift applied at 415 to 417 shows
      // this.
      int align = centered ? 2 : 0;
      lineBreaks[0] = 0;
      int breakPos = 1;
      int penX = 0;
      int rightEdge = width;
      int runPos = 0;
      int leftMargin = 0;
      int rightMargin = width;
      // Bottom y of the floating image currently pushing in the margins, or -1 when there is none.
      int floatBottom = -1;
      int runVAlignPos = 0;
      int runHAlignPos = 0;
      int wordWidth = 0;
      int spanVAlignPos = 0;
      int alignChanged = 0;
      int spanHAlignPos = 0;
      int segmentStart = 0;
      int segmentEnd = 0;
      int nextAlign = align;
      int length = text.length();
      chainCount = 0;
      int inChain = 0;
      short chainLine = 0;
      short chainY = 0;

      while (pos < length) {
         // periodic callback at most every 250 ms while laying out
         if ((!filterMatch || !loading && filterMatch) && (int) (System.currentTimeMillis() - lastTick) > 250) {
            periodicUpdate();
            lastTick = (int) System.currentTimeMillis();
         }

         char ch = text.charAt(pos);
         pos++;
         int lineDone = 0;
         int forcedBreak = 0;
         switch (ch) {
            case '\n':
               // When a float reaches below this line, lineY is raised so that adding lineHeight
               // lands exactly on floatBottom, and the text continues under the image.
               if (lineY < floatBottom - lineHeight) {
                  lineY = floatBottom - lineHeight;
               }

               floatBottom = -1;
               lineDone = 1;
               forcedBreak = 1;
               break;
            case '\u0013':
            case '\u0019':
            case '\u001b':
            case '\u001c': {
               // control code followed by a decimal argument and ':'
               int codeStart = pos - 1;
               int arg = 0;
               // The argument is read as decimal digits up to ':'; for example "12:" gives arg 12.
               // Text with no ':' runs off the end and throws.
               for (; text.charAt(pos) != ':'; pos++) {
                  arg = arg * 10 + (text.charAt(pos) - 48);
               }

               pos++;
               if (ch != '\u0019' && ch != '\u001c') {
                  if (ch == '\u001b') {
                     // Colour codes are offset by 16383 so drawLines can tell them from font
                     // codes. Arg 2 is stored as -16386, and drawLines decodes it as 16385 - 16383
                     // = 2.
                     lineSpans[spanPos++] = (short) -(arg + 1 + 16383);
                     break;
                  }

                  // Font codes are stored as -(arg+1), so arg 0 becomes -1 and restores the base
                  // font in drawLines.
                  lineSpans[spanPos++] = (short) -(arg + 1);
                  font = spacingFor(arg);
                  spaceWidth = bgTable(font, " ");
                  fontHeight = getFontHeight(font);
                  // A font change at the start of a segment resets lineHeight to the new font, so
                  // a smaller font can produce a shorter line.
                  if (penX == segmentStart) {
                     lineHeight = fontHeight;
                  }
                  break;
               }

               // colorFor packs the image size as width in the high 16 bits and height in the low
               // 16 bits.
               int size = colorFor(arg);
               int imageWidth = size >> 16 & 0xffff;
               int imageHeight = size & 0xffff;
               if (ch == '\u0019') {
                  // inline image
                  itemX = penX;
                  // If an inline image runs past the edge but could fit on an empty line, pos is
                  // rewound to the code so the image starts the next line. An image wider than the
                  // full width is placed anyway.
                  if ((penX += imageWidth) > rightEdge && width >= imageWidth) {
                     pos = codeStart;
                     lineDone = 1;
                     break;
                  }

                  runSpans[runPos++] = (short) arg;
                  runSpans[runPos++] = (short) itemX;
                  runSpans[runPos++] = (short) lineY;
                  runSpans[runPos++] = (short) imageHeight;
                  if (lineHeight < imageHeight) {
                     lineHeight = imageHeight;
                  }

                  segmentEnd = penX;
                  if (pos == length) {
                     lineDone = 1;
                  }
                  break;
               }

               // floating image, placed only at the start of a line
               if (penX == 0) {
                  // A floating image at line start either reserves the left margin (align 0),
                  // shrinks the right edge (align 1), or takes its own centred line (align 2).
                  switch (align) {
                     case 0:
                        itemX = 0;
                        leftMargin = imageWidth;
                        penX = imageWidth;
                        break;
                     case 1: {
                        int edge = width - imageWidth;
                        itemX = edge;
                        rightMargin = edge;
                        rightEdge = edge;
                        break;
                     }
                     case 2:
                        itemX = (width - imageWidth) / 2;
                        lineHeight = imageHeight;
                        lineDone = 1;
                        forcedBreak = 1;
                        // A centred float gets extra line offsets every fontHeight inside its
                        // height, so line-by-line scrolling steps through it. With fontHeight 10
                        // and image height 35, offsets +10, +20 and +30 are added.
                        for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
                           lineBreaks[breakPos] = (short) (lineY + offset);
                           breakPos++;
                        }
                        break;
                     default:
                        break;
                  }

                  segmentStart = penX;
                  // The margins set above stay in force until lineY passes this bottom; the +2
                  // leaves a gap under the image.
                  floatBottom = lineY + imageHeight + 2;
                  runSpans[runPos++] = (short) arg;
                  runSpans[runPos++] = (short) itemX;
                  runSpans[runPos++] = (short) lineY;
                  runSpans[runPos++] = (short) imageHeight;
                  // Moving the alignment markers past the float keeps the later alignment and
                  // centring passes from moving it.
                  runVAlignPos = runPos;
                  runHAlignPos = runPos;
                  break;
               }

               // A float code found after text on the line ends the line and is read again at the
               // start of the next one.
               lineDone = 1;
               forcedBreak = 1;
               pos = codeStart;
               break;
            }
            case '\u0014':
            case '\u0015':
            case '\u0016':
               alignChanged = 1;
               // Codes 0x14, 0x15 and 0x16 map to alignment 0, 1 and 2. The change takes effect
               // when the current segment is aligned, and some changes also end the line.
               nextAlign = ch - 20;
               if (centered && align == 1 && nextAlign == 0 && penX > segmentStart) {
                  lineDone = 1;
               }

               if (align == 2 && nextAlign != 2 && penX > segmentStart) {
                  lineDone = 1;
               }
               break;
            case '\u0018':
               // 0x18 codes come in pairs. The first records the current line index and y. The
               // second stores the region as first line, y and height, where the height spans to
               // the bottom of the current line plus 2.
               if (inChain != 0) {
                  chainDelays[chainCount++] = chainLine;
                  chainDelays[chainCount++] = chainY;
                  chainDelays[chainCount++] = (short) (lineY - chainY + lineHeight + 2);
                  inChain = 0;
                  break;
               }

               chainLine = (short) (breakPos - 1);
               chainY = (short) lineY;
               inChain = 1;
               break;
            case ' ':
               // Spaces add width only after some content in the segment, so leading spaces are
               // dropped, and a run of spaces counts as one.
               if (penX > segmentStart) {
                  penX += spaceWidth;
               }

               for (; pos < length && text.charAt(pos) == ' '; pos++) {
               }
               break;
            default: {
               // a word: find how much of it fits on the current line
               pos--;
               // Scans delimiter to delimiter. While the text fits and the delimiter is a space,
               // the scan keeps going, so one span can hold several words and their spaces.
               int wordStart = pos;
               // Position of the last delimiter at which the measured text still fitted, or -1 if
               // none has fitted yet.
               int lastFit = -1;
               int available = rightEdge - penX;
               // Set when the text after the last fitting point would fit on a full line, so the
               // line ends after this span and that text starts fresh.
               int breakAfter = 0;
               // Width of a full line between the current margins, used to decide whether wrapping
               // helps or the word must be cut.
               int fullWidth = rightMargin - leftMargin;
               for (; pos <= length; pos++) {
                  int next;
                  if ((next = pos == length ? -1 : (int) text.charAt(pos)) == 32 || next == 10 || next == 9
                        || next >= 19 && next <= 28 || next == -1) {
                     int partWidth;
                     // bgTable's result is used as the pixel width of the text in this font
                     // throughout the layout.
                     if ((partWidth = bgTable(font, text.substring(wordStart, pos))) > available) {
                        if (lastFit >= 0) {
                           pos = lastFit;
                           if (next == 32 && partWidth - wordWidth < fullWidth) {
                              breakAfter = 1;
                           }
                           break;
                        }

                        // A word that does not fit here but would fit on a fresh full line ends
                        // the line, and the word is retried there.
                        if (available < fullWidth && partWidth < fullWidth) {
                           pos = wordStart;
                           lineDone = 1;
                           break;
                        }

                        // word is wider than a line: split it
                        pos = wordStart + 1;
                        int cutWidth;
                        int fitWidth = cutWidth = bgTable(font, text.substring(wordStart, pos));
                        // Grows the piece one character at a time until it reaches the available
                        // width, then keeps one character fewer. With 8-pixel characters and 30
                        // pixels free, widths 8, 16, 24 and 32 are tried, and 3 characters (24
                        // pixels) are kept.
                        for (; cutWidth < available; cutWidth = bgTable(font, text.substring(wordStart, pos))) {
                           pos++;
                           fitWidth = cutWidth;
                        }

                        wordWidth = fitWidth;
                        // When not even one character fits, the line ends if that character would
                        // fit on a full line. Otherwise one character is taken anyway so the
                        // layout always moves forward.
                        if (wordStart == --pos) {
                           if (cutWidth < fullWidth) {
                              lineDone = 1;
                              break;
                           }

                           pos++;
                           wordWidth = bgTable(font, text.substring(wordStart, pos));
                        }
                        break;
                     }

                     lastFit = pos;
                     wordWidth = partWidth;
                     // Before a non-space delimiter, trailing spaces are trimmed and the width is
                     // measured again so they do not count toward the line.
                     if (next != 32) {
                        for (; text.charAt(pos - 1) == ' '; pos--) {
                        }

                        int trimmedWidth = 0;
                        if (pos > wordStart) {
                           trimmedWidth = bgTable(font, text.substring(wordStart, pos));
                        }

                        wordWidth = trimmedWidth;
                        break;
                     }
                  }
               }

               if (lineDone == 0) {
                  itemX = penX;
                  segmentEnd = penX += wordWidth;
                  // A span stores start, length, x, y, width and font height; y is corrected later
                  // by vertical centring.
                  lineSpans[spanPos++] = (short) wordStart;
                  lineSpans[spanPos++] = (short) (pos - wordStart);
                  lineSpans[spanPos++] = (short) itemX;
                  lineSpans[spanPos++] = (short) lineY;
                  lineSpans[spanPos++] = (short) wordWidth;
                  lineSpans[spanPos++] = (short) fontHeight;
                  if (breakAfter != 0) {
                     lineDone = 1;
                  }

                  if (lineHeight < fontHeight) {
                     lineHeight = fontHeight;
                  }
               }
               break;
            }
         }

         // Reaching the end of the text always closes the last line.
         if (pos == length) {
            lineDone = 1;
         }

         // horizontal alignment of the finished segment
         if (alignChanged != 0 || lineDone != 0) {
            if (maxWidth < penX) {
               maxWidth = penX;
            }

            // Shifts every span and image added since the last aligned position by the spare room.
            // Right alignment uses all of it and centring uses half rounded up: with rightEdge 100
            // and segmentEnd 60, a centred segment moves 20.
            if (align != 0) {
               int shift = rightEdge - segmentEnd;
               if (align == 2) {
                  shift = (shift + 1) / 2;
               }

               while (spanHAlignPos < spanPos) {
                  // Negative entries are one-short codes and are skipped by one; text spans are
                  // skipped by six.
                  if (lineSpans[spanHAlignPos] >= 0) {
                     lineSpans[spanHAlignPos + 2] += shift;
                     spanHAlignPos += 6;
                     continue;
                  }

                  spanHAlignPos++;
               }

               for (; runHAlignPos < runPos; runHAlignPos += 4) {
                  runSpans[runHAlignPos + 1] += shift;
               }

               // After a right-aligned segment, the room left of it becomes the new right edge so
               // later text cannot overlap it.
               if (align == 1) {
                  maxWidth = rightEdge;
                  penX = segmentStart;
                  rightEdge = segmentStart + shift;
               } else if (nextAlign == 1) {
                  penX = segmentEnd;
               } else {
                  penX = segmentStart;
                  rightEdge -= segmentEnd;
               }
            } else {
               // Left-aligned content needs no shift, so the markers just move past it.
               spanHAlignPos = spanPos;
               runHAlignPos = runPos;
            }

            segmentStart = penX;
            alignChanged = 0;
            align = nextAlign;
         }

         // vertical centering of the finished line, then start a new one
         if (lineDone != 0) {
            // Centres each span and image vertically within the final line height. A 10-pixel font
            // on a 16-pixel line moves down 3.
            while (spanVAlignPos < spanPos) {
               if (lineSpans[spanVAlignPos] >= 0) {
                  lineSpans[spanVAlignPos + 3] += (lineHeight - lineSpans[spanVAlignPos + 5]) / 2;
                  spanVAlignPos += 6;
                  continue;
               }

               spanVAlignPos++;
            }

            for (; runVAlignPos < runPos; runVAlignPos += 4) {
               runSpans[runVAlignPos + 2] += (lineHeight - runSpans[runVAlignPos + 3]) / 2;
            }

            lineY += lineHeight;
            lineHeight = fontHeight;
            // Margins set by a float are kept only while the new line still starts above that
            // float's bottom.
            if (lineY > floatBottom) {
               penX = 0;
               rightEdge = width;
               leftMargin = 0;
               rightMargin = width;
            } else {
               penX = leftMargin;
               rightEdge = rightMargin;
            }

            segmentStart = penX;
            segmentEnd = penX;
            // Every finished line appends the y where the next line starts, so lineBreaks[i] is
            // the top of line i.
            lineBreaks[breakPos] = (short) lineY;
            breakPos++;
         }
      }

      // Adds font-height lines until the text reaches past a float that ends below it.
      while (lineY <= floatBottom) {
         lineY += fontHeight;
         lineBreaks[breakPos] = (short) lineY;
         breakPos++;
      }

      totalScroll = lineY;
      spanCount = spanPos;
      runCount = runPos;
      lineCount = breakPos;
      // Walks back from the last line to find the first line index whose distance to the bottom
      // fits in height. With offsets 0, 10, 20, 30, 40 and height 25, the result is 3, so the top
      // line can scroll to index 2 at most.
      while (breakPos > 1) {
         breakPos--;
         if (lineBreaks[lineCount - 1] - lineBreaks[breakPos - 1] > height) {
            breakPos++;
            break;
         }
      }

      scrollLineCount = breakPos;
      // Layout is now complete and drawable, and the text no longer needs a new layout.
      animMode = true;
      textDirty = false;
   }

   /**
    * Draws the spans and images of the last layout with the window starting at
    * lineBreaks[firstLine], offset by x and y. Code entries are replayed even for hidden spans, so
    * font and colour stay correct; the caller's colour is restored at the end.
    */
   private static void drawLines(int font, int x, int y, int firstLine) {
      if (!animMode) {
         return;
      }

      int color = g.getColor();
      int baseFont = font;
      int pos = 0;
      short top = lineBreaks[firstLine];
      while (pos < spanCount) {
         if (lineSpans[pos] >= 0) {
            int relY;
            // A span is drawn only if it lies fully inside the window. The first span found below
            // the window ends the loop, because spans are stored top to bottom.
            if ((relY = lineSpans[pos + 3] - top) >= 0 && relY <= zoom - lineSpans[pos + 5]) {
               int drawY = relY + y;
               int drawX = x + lineSpans[pos + 2];
               short start = lineSpans[pos];
               drawText(font, xStart.substring(start, start + lineSpans[pos + 1]), drawX, drawY, 20);
            } else if (relY >= 0) {
               break;
            }

            pos += 6;
            continue;
         }

         int code;
         if ((code = -lineSpans[pos] - 1) < 16383) {
            // Code 0 goes back to the font passed in; other codes pick a font through spacingFor.
            font = code == 0 ? baseFont : spacingFor(code);
         } else {
            // Colour code 0 restores the colour that was current on entry; the other codes choose
            // fixed colours.
            code -= 16383;
            g.setColor(code == 0 ? color : code == 2 ? 5499391 : 16777215);
         }

         pos++;
      }

      for (int run = 0; run < runCount; run += 4) {
         int relY;
         // Images are drawn when any part of them overlaps the window, unlike text, which must fit
         // completely.
         if ((relY = runSpans[run + 2] - top) >= -runSpans[run + 3] && relY < zoom) {
            int imageX = x + runSpans[run + 1];
            short imageId = runSpans[run];
            int imageY = relY + y;
            // Drawing is clipped to the text box, and the clip is reset to the full 240 by 320
            // screen after the map-dependent drawing.
            setClipRect(xInput, yInput, maxChars, maxLines);
            if (imageId == 10) {
               drawTileOverlay(33 + animId - 1, imageX, imageY);
            }

            if (currentMap[currentMapIndex] == 7) {
               if (imageId == 1) {
                  drawFrame(22, imageX, imageY, 20, 0);
               } else {
                  drawFrame(23, imageX, imageY, 20, 0);
               }

               setClipRect(0, 0, 240, 320);
            } else {
               if (guiTabId == 28 || guiTabId == 28 || currentMap[currentMapIndex] == 8 || hasShadow && guiTabId == 3) {
                  if (comboCount > 0 && (hasShadow && guiTabId == 3 || guiTabId == 28)) {
                     setClipRect(xInput, yInput + 18 + 14, maxChars, maxLines - 36 - 28);
                  }

                  drawTileOverlay(imageId + 33, imageX, imageY);
               }

               setClipRect(0, 0, 240, 320);
            }
         } else if (relY >= 0) {
            break;
         }
      }

      g.setColor(color);
   }

   /**
    * Lays the text out inside the padded box, always in font 3 with centring, then counts pages
    * and fits the box around the text. padX and padY are taken from both sides. The align bits are
    * 1 and 2 for horizontal and 4 and 8 for vertical.
    */
   private static void setupTextBox(int id, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean save) {
      int innerHeight = height - (padY << 1);
      int innerWidth = width - (padX << 1);
      int font = 3;
      layoutText(-1, font, text, innerWidth - 2, innerHeight, save, true);
      // Number of whole font-3 lines that fit in the inner height, at least 1.
      if ((animFrame = innerHeight / getFontHeight(font)) < 1) {
         animFrame = 1;
      }

      totalLines = lineCount;
      comboCount = 1;
      // count pages
      for (int line = 1; line < lineCount; line++) {
         if (lineBreaks[line] - lineBreaks[cursorX] >= zoom) {
            cursorX = line - 1;
            comboCount++;
         }
      }

      // The last valid scroll line, where the remaining text still fits in the window.
      maxScroll = scrollLineCount - 1;
      xInput = x + padX;
      yInput = y + padY;
      maxChars = width - (padX << 1);
      maxLines = height - (padY << 1);
      textX = xInput;
      textY = yInput;
      int textHeight;
      // Text shorter than the inner height is centred vertically; the shift is half the spare
      // height.
      if ((textHeight = totalScroll) < maxLines) {
         textY += maxLines - textHeight >> 1;
      }

      // align bits: 1 and 2 horizontal, 4 and 8 vertical
      if (align != 0) {
         // Vertical fitting applies only to single-page text: both bits centre the box, bit 4
         // alone puts it at the bottom, and bit 8 alone puts it at the top, each sized to the
         // text.
         if (comboCount == 1) {
            int spare = height - (padY << 1) - textHeight;
            if ((align & 4) != 0 && (align & 8) != 0) {
               yInput += spare >> 1;
               maxLines -= spare;
            } else if ((align & 4) != 0) {
               yInput = textY = yInput + maxLines - textHeight;
               maxLines = textHeight;
            } else if ((align & 8) != 0) {
               textY = yInput;
               maxLines = textHeight;
            }
         }

         // Spare width is the inner width minus the widest laid-out line. Both bits centre and
         // shrink the box, bit 1 moves it by half and shrinks it by half, and bit 2 only shrinks
         // it by half.
         int spare = width - (padX << 1) - maxWidth;
         if ((align & 1) != 0 && (align & 2) != 0) {
            xInput += spare >> 1;
            maxChars -= spare;
         } else if ((align & 1) != 0) {
            xInput += spare >> 1;
            maxChars -= spare >> 1;
         } else if ((align & 2) != 0) {
            maxChars -= spare >> 1;
         }
      }

      // Adds the padding back so xInput, yInput, maxChars and maxLines describe the outer box.
      xInput -= padX;
      yInput -= padY;
      maxChars += padX << 1;
      maxLines += padY << 1;
      lineOffset = 3;
      cursorX = 0;
      if (save) {
         savedBoxX = xInput;
         savedBoxY = yInput;
         savedBoxWidth = maxChars;
         savedBoxHeight = maxLines;
         savedTextX = textX;
         savedTextY = textY;
      }
   }

   /**
    * Delta 2 moves down one line and delta 4 moves up one. It returns false when the move would
    * pass 0 or maxScroll, with the position clamped; any other delta leaves the position unchanged
    * and returns true.
    */
   private static boolean stepScroll(int delta) {
      if (delta == 2 && ++cursorX > maxScroll) {
         cursorX = maxScroll;
         return false;
      }

      if (delta == 4 && --cursorX < 0) {
         cursorX = 0;
         return false;
      }

      return true;
   }

   /**
    * Moves the text origin to the new point and moves the box by the same amount, so their
    * relative offset is kept.
    */
   private static void moveCursor(int newX, int newY) {
      int dx = newX - textX;
      int dy = newY - textY;
      textX = newX;
      textY = newY;
      xInput += dx;
      yInput += dy;
   }

   /**
    * Blocking loop that runs frames until blocksCollected is set or updateFrame is cleared, then
    * returns initFontWidths. That field starts as defaultText, or "" when it is null.
    */
   private static String showDialog(String text, String defaultText, int showScrollbar, int charLimit) {
      MIDP = 101;
      animScroll = loadChunk(0, 0, 51, null);
      bgBuffer = loadChunk(0, 51, 11, null);
      charToSpacingLO = 8;
      if (defaultText == null) {
         initFontWidths = "";
      } else {
         initFontWidths = defaultText;
      }

      currentMenuCol = 0;
      bgLoaded = true;
      blocksCollected = false;
      previousCursorChar = -1;
      fastSprites = currentTime;
      // loading is cleared for the loop so the periodic update inside layoutText can run, and it
      // is restored on exit.
      boolean savedLoading = loading;
      loading = false;
      resetKeys();
      resetDoorCooldowns = true;

      while (!blocksCollected && updateFrame != null) {
         // While a map is loading, the loop polls every 100 ms. It leaves early if the update
         // thread is cleared.
         while (mapLoading) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (updateFrame == null) {
               break;
            }
         }

         updateFrameTimer();
         processKeyEvents();
         if (updateFrame == null) {
            break;
         }

         canvas.requestRepaint();

         // Yields until pausedFlag is set and frameDone is still false after being cleared, which
         // paces each iteration to the frame cycle.
         do {
            frameDone = false;
            try {
               Thread.yield();
            } catch (Exception e) {
            }
         } while (!pausedFlag || frameDone);

         resetDoorCooldowns = false;
      }

      // Releases the loaded chunks and clears bgLoaded so nothing keeps using the dialog buffers.
      animScroll = null;
      bgBuffer = null;
      bgLoaded = false;
      loading = savedLoading;
      return initFontWidths;
   }

   /**
    * Returns the position of ch within the glyph range of font fontId, where fonts are numbered
    * from 3. The range runs from fontTable[45+fontId-3] to the next font's start, and the
    * characters are stored from fontTable index 50. Characters that are not found map to glyph 0.
    */
   private static int glyphIndex(int fontId, char ch) {
      for (int i = 0; i < fontTable[45 + (fontId + 1 - 3)] - fontTable[45 + (fontId - 3)]; i++) {
         if (fontTable[50 + (fontTable[45 + (fontId - 3)] + i)] == ch) {
            return i;
         }
      }

      return 0;
   }

   private static void drawGlyphs(int fontId, String text, int x, int y) {
      for (int i = 0; i < text.length(); i++) {
         int glyph = glyphIndex(fontId, text.charAt(i));
         short frame;
         // A frame value of 0 means the glyph has no image and only advances the pen; other values
         // are drawn as frame-1.
         if ((frame = fontTable[2057 + (fontTable[2052 + (fontId - 3)] + glyph)]) > 0) {
            // Per-glyph x and y offsets come from signed bytes in fontMetrics, in blocks that the
            // per-font tables at fontTable index 35 and 40 point into.
            drawFrame(frame - 1, x + fontMetrics[1032 + (fontTable[35 + (fontId - 3)] + glyph)],
                  y + fontMetrics[2064 + (fontTable[40 + (fontId - 3)] + glyph)], 20, 0);
         }

         // The pen always advances by the glyph's width from fontMetrics, whether or not an image
         // was drawn.
         x += fontMetrics[fontTable[30 + (fontId - 3)] + glyph];
      }
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
    */
   private static int absValue(int value) {
      if (value < 0) {
         return -value;
      }

      return value;
   }

   private static int nextRandom() {
      if (randomSource == null) {
         randomSource = new Random();
      }

      // Clearing the sign bit gives a value from 0 to 2^31-1; the generator is created on first
      // use.
      return randomSource.nextInt() & 0x7fffffff;
   }

   /**
    * Fills full-width bands from topColor toward bottomColor in the given number of steps, using
    * 8.8 fixed point for band position and colour. steps must not be 0, because both divisions
    * would throw. Drawing is skipped when the area lies entirely below 320, ends above 0, or has
    * negative height.
    */
   private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
      if (y < 320 && y + height >= 0 && height >= 0) {
         // 8.8 fixed point band height and color steps
         int step;
         // With height 100 and 8 steps, step is 3200, which is 12.5 pixels; bands are 13 pixels
         // tall so rounding leaves no gaps.
         int bandHeight = ((step = (height << 8) / steps) >> 8) + 1;
         int red = topColor >> 16 & 0xff;
         int green = topColor >> 8 & 0xff;
         int blue = topColor & 0xff;
         // Each channel changes by its difference over steps, in 8.8 form. Going from 0 to 255 in
         // 8 steps adds 8160, about 31.9, per band.
         int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / steps;
         int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / steps;
         int blueStep = ((bottomColor & 0xff) - blue << 8) / steps;
         int redAcc = red << 8;
         int greenAcc = green << 8;
         int blueAcc = blue << 8;
         for (int pos = y << 8; pos < (y + height) << 8; pos += step) {
            // Bands that start below the 320-pixel screen end the fill early.
            if (pos >> 8 >= 320) {
               return;
            }

            // The integer part of each 8.8 accumulator is placed into its RGB byte.
            g.setColor(redAcc << 8 & 0xff0000 | greenAcc & 0xff00 | blueAcc >> 8 & 0xff);
            g.fillRect(0, pos >> 8, 240, bandHeight);
            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
         }
         return;
      }
   }

   /**
    * Splits digits into groups of three from the right and joins them with separator; "1234567"
    * with "," gives "1,234,567".
    */
   private static String groupWithSeparator(String digits, String separator) {
      StringBuffer buf = new StringBuffer();
      int len = digits.length();
      // The leading short group has len % 3 digits and is empty when the length is a multiple of
      // 3.
      int firstGroupSize = len % 3;
      buf.append(digits.substring(0, firstGroupSize));
      for (int i = firstGroupSize; i < len; i += 3) {
         // No separator is written before the first group when the leading group is empty, so
         // "123456" gives "123,456".
         if (i > 0) {
            buf.append(separator);
         }
         buf.append(digits.substring(i, i + 3));
      }
      return buf.toString();
   }

   /**
    * Formats value in decimal, then groups its digits with separator.
    */
   private static String formatGrouped(int value, String separator) {
      return groupWithSeparator(new StringBuffer().append(value).toString(), separator);
   }

}
