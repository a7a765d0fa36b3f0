/*
 * Lays out and draws multi-line text with the shared BitmapFont; '|' in a char array marks a line
 * break. Font setup is global because the font, glyph table and current mode are static, so every
 * entry point first calls setMode(fontMode) to switch the shared font before measuring. wrapText()
 * turns spaces into '|' to fit a width and caches its last result. blockHeight() and
 * widthToBreak() measure those lines, and drawChars() uses them to apply anchors and to skip lines
 * and characters outside the clip. In some modes letters are upper-cased before use.
 */
import javax.microedition.lcdui.Graphics;

class TextLayout {
    /**
     * Glyph frames given to the font in mode 2; the other modes pass null, so the font uses the
     * system font.
     */
    public static SpriteFrame[] glyphTable = null;
    /**
     * Advance for ' ' in pixels, set per mode; every other character is measured by the font.
     */
    int spaceWidth;
    int padding;
    int height;
    /**
     * Extra pixels added after every character, spaces included.
     */
    int charSpacing;
    int lineHeight;
    /**
     * Cache for wrapText(): the last input, its wrapped array and the width used. Callers receive
     * the cached array object itself.
     */
    String lastText;
    char[] lastChars;
    int lastWidth;
    public static BitmapFont font;
    /**
     * Mode last applied to the shared font; static, so all instances see one value.
     */
    public static int mode = 0;
    int fontMode;
    int fontHeight;

    public TextLayout( int charSpacing, int fontMode ) {
        this.charSpacing = charSpacing;
        this.fontMode = fontMode;
    }

    /**
     * Does nothing only when the shared mode already matches and this instance has been set up
     * once (lineHeight non-zero). Line height always equals font height. A value outside 1 to 9
     * changes neither the font nor mode but still reloads the heights.
     */
    public void setMode( int newMode ) {
        if( mode == newMode && this.lineHeight != 0 ) {
            return;
        }
        switch( newMode ) {
            case 2:
                font.setGlyphs( glyphTable );
                this.spaceWidth = 3;
                mode = 2;
            break;
            case 1:
                font.setGlyphs( null );
                this.spaceWidth = 1;
                mode = 1;
            break;
            case 3:
                font.setGlyphs( null );
                this.spaceWidth = 5;
                mode = 3;
            break;
            case 4:
                font.setGlyphs( null );
                this.spaceWidth = 5;
                mode = 4;
            break;
            case 5:
                font.setGlyphs( null );
                this.spaceWidth = 3;
                mode = 5;
            break;
            case 6:
                font.setGlyphs( null );
                this.spaceWidth = 3;
                mode = 6;
            break;
            case 7:
                font.setGlyphs( null );
                this.spaceWidth = 5;
                mode = 7;
            break;
            case 8:
                font.setGlyphs( null );
                this.spaceWidth = 1;
                mode = 8;
            break;
            case 9:
                font.setGlyphs( null );
                this.spaceWidth = 1;
                mode = 9;
            break;
        }
        this.fontHeight = font.getHeight();
        this.height = this.fontHeight;
        this.lineHeight = this.fontHeight;
        System.out.println(new StringBuffer("frameHeight=").append(fontHeight).toString());
    }

    void drawString( Graphics g, String text, int x, int y, int anchor ) {
        drawChars( g, text.toCharArray(), x, y, anchor );
    }

    void drawChar( Graphics g, char ch, int x, int y, int anchor ) {
        drawChars( g, new char[] { ch }, x, y, anchor );
    }

    /**
     * Anchor bits: 1 centres horizontally, 8 right-aligns, 2 centres vertically, 0x20 puts the
     * bottom at y, and 64 puts the last line's top at y. Each glyph is drawn with 0x14, MIDP
     * TOP|LEFT. The array is upper-cased in place first, so the caller's array can change.
     */
    void drawChars( Graphics g, char[] chars, int x, int y, int anchor ) {
        setMode( this.fontMode );
        chars = uppercase( chars );
        int textLen = chars.length;
        int drawY = y, drawX = x;
        int charWidth = 0;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int clipRight = clipX + clipW, clipBottom = clipY + clipH;

        // Vertical anchors shift the whole block: three 20-pixel lines with anchor 2 start 30
        // pixels above y.
        if( ( anchor & 2 ) != 0 ) {
            drawY -= blockHeight( chars ) >> 1;
        } else if( ( anchor & 0x20 ) != 0 ) {
            drawY -= blockHeight( chars );
        } else if( ( anchor & 64 ) != 0 ) {
            drawY -= blockHeight( chars ) - ( this.height - 0 );
        }
        // Skips whole lines above the clip, moving down one line at each '|' passed. With height
        // 20, clipY 50, y 0 and text AB|CD|EF, y is 40 after two breaks and drawing starts at E.
        int firstVisible = 0;
        while( drawY + this.height < clipY && firstVisible < textLen ) {
            if( chars[firstVisible] == '|' ) {
                drawY += this.lineHeight;
            }
            firstVisible++;
        }
        // Horizontal anchors use only the width of the current line, recomputed after every break.
        if( ( anchor & 1 ) != 0 ) {
            drawX -= widthToBreak( chars, firstVisible ) >> 1;
        } else if( ( anchor & 8 ) != 0 ) {
            drawX -= widthToBreak( chars, firstVisible );
        }
        for( int i = firstVisible; i < textLen; i++ ) {
            char c = chars[i];
            // '|' marks a line break
            if( c == '|' ) {
                drawX = x;
                drawY += this.lineHeight;
                // A line starting below the clip ends drawing.
                if( drawY > clipBottom ) {
                    break;
                }
                if( ( anchor & 1 ) != 0 ) {
                    drawX -= widthToBreak( chars, i + 1 ) >> 1;
                } else if( ( anchor & 8 ) != 0 ) {
                    drawX -= widthToBreak( chars, i + 1 );
                }
                continue;
            }
            if( c != ' ' ) {
                // A glyph is drawn only if it overlaps the clip horizontally. Once x reaches the
                // right clip edge, the rest of the line is skipped; the skip stops before the '|'
                // so the loop still handles the break.
                if( drawX < clipRight ) {
                    int visibleStart = 0;
                    if( visibleStart >= 0 ) {
                        charWidth = font.charWidth( c );
                        if( drawX > -charWidth && drawX + charWidth > clipX ) {
                            font.drawChar( g, c, drawX, drawY, 0x14 );
                        }
                    }
                } else {
                    // past the right clip edge: skip to the end of this line
                    while( i + 1 < textLen && chars[i + 1] != '|' ) {
                        i++;
                    }
                }
            } else {
                charWidth = this.spaceWidth;
            }
            drawX += charWidth + this.charSpacing;
        }
        g.setClip( clipX, clipY, clipW, clipH );
    }

    /**
     * Works on a fresh copy of the string's chars. Modes 1, 2, 5, 6, 8 and 9 upper-case every
     * letter except ß; other modes leave case unchanged.
     */
    char[] uppercaseOf( String text ) {
        char[] chars = text.toCharArray();
        if( mode == 2 || mode == 6 || mode == 5 || mode == 1 || mode == 9 || mode == 8 ) {
            for( int i = chars.length - 1; i >= 0; i-- ) {
                if( chars[i] != '\u00df' ) {
                    chars[i] = Character.toUpperCase( chars[i] );
                }
            }
        }
        return chars;
    }

    /**
     * Same rule as uppercaseOf(), but changes the given array in place and returns that same
     * array.
     */
    char[] uppercase( char[] text ) {
        int len = text.length;
        char[] result = text;
        if( mode == 2 || mode == 6 || mode == 5 || mode == 1 || mode == 9 || mode == 8 ) {
            for( int i = len - 1; i >= 0; i-- ) {
                if( result[i] != '\u00df' ) {
                    result[i] = Character.toUpperCase( result[i] );
                }
            }
        }
        return result;
    }

    /**
     * Returns the cached array when both text and width match the previous call. Otherwise accum
     * tracks the current line width, and at each space the following word is measured; if line,
     * word, space and spacing together exceed maxWidth, the space becomes '|'. Words are never
     * split, so a word wider than maxWidth still overflows.
     */
    char[] wrapText( String text, int maxWidth ) {
        setMode( this.fontMode );
        if( text.equals( lastText ) && lastWidth == maxWidth ) {
            return lastChars;
        }
        int textLen = text.length();
        int accum = 0, spaceCount = 0;
        char[] chars = uppercaseOf( text );
        for( int i = 0; i < textLen; i++ ) {
            if( chars[i] == ' ' ) {
                int wordScanIdx = i + 1;
                int wordWidth = 0;
                if( wordScanIdx < textLen ) {
                    // The scan stops once the running total exceeds the limit, which is already
                    // enough to force a break.
                    while( chars[wordScanIdx] != ' ' && chars[wordScanIdx] != '|' && accum + wordWidth <= maxWidth ) {
                        wordWidth += font.charWidth( chars[wordScanIdx] ) + this.charSpacing;
                        if( ++wordScanIdx >= textLen ) {
                            break;
                        }
                    }
                }
                // turn the space into a line break when the next word would not fit
                if( accum + wordWidth + this.spaceWidth + this.charSpacing > maxWidth ) {
                    // With maxWidth 100, accum 80, next word 20, spaceWidth 3 and spacing 1, the
                    // sum is 104 > 100, so the space breaks and the word starts a new line.
                    chars[i] = '|';
                } else {
                    accum += this.spaceWidth + this.charSpacing;
                }
            }
            // A '|' from the input or one just inserted restarts the count at 0; spaces were
            // already counted above.
            if( chars[i] == '|' || chars[i] == ' ' ) {
                if( chars[i] == '|' ) {
                    accum = 0;
                }
            } else {
                accum += font.charWidth( chars[i] ) + this.charSpacing;
            }
        }
        lastText = text;
        lastChars = chars;
        lastWidth = maxWidth;
        return chars;
    }

    /**
     * Adds each char's advance plus charSpacing from startIndex to the next '|' or the end, so two
     * 6-pixel letters with spacing 1 give 14. The array is upper-cased in place.
     */
    int widthToBreak( char[] text, int startIndex ) {
        setMode( this.fontMode );
        text = uppercase( text );
        int totalWidth = 0, dummy = 0;
        for( int i = startIndex; i < text.length; i++ ) {
            char c = text[i];
            int charWidth = 0;
            if( c == ' ' ) {
                charWidth = this.spaceWidth;
            } else if( c == '|' ) {
                break;
            } else {
                charWidth = font.charWidth( c );
            }
            totalWidth += charWidth + this.charSpacing;
        }
        return totalWidth;
    }

    /**
     * Returns the widest '|'-separated line by measuring the first line and then the line after
     * each break; empty text gives 0.
     */
    public int maxLineWidth( String text ) {
        setMode( this.fontMode );
        char[] ch = uppercaseOf( text );
        text = new String( ch );
        int maxWidth = 0, firstBreak = -1;
        maxWidth = widthToBreak( text.toCharArray(), 0 );
        int breakIdx = text.indexOf( '|' );
        while( breakIdx >= 0 && breakIdx < text.length() ) {
            maxWidth = Math.max( maxWidth, widthToBreak( text.toCharArray(), breakIdx + 1 ) );
            breakIdx = text.indexOf( '|', breakIdx + 1 );
        }
        return maxWidth;
    }

    /**
     * One lineHeight for each '|' plus one; two breaks at height 20 give 60.
     */
    int blockHeight( char[] text ) {
        setMode( this.fontMode );
        int len = text.length;
        int totalHeight = this.lineHeight;
        for( int i = 0; i < len; i++ ) {
            if( text[i] == '|' ) {
                totalHeight += this.lineHeight;
            }
        }
        return totalHeight;
    }
}
