import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a font, which may either be a custom sprite-based bitmap font or a
 * standard system font, depending on if glyph data was set.
 */
public class BitmapFont {

    /** Buffer for character string operations. */
    private static char[] charBuffer;
    /** Fallback system font (system face, plain, medium size). */
    private Font systemFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    private int fontSize = 1;
    /** Custom glyph sprite frames; null means use system font. */
    private SpriteFrame[] glyphs;

    /**
     * Sets the glyph sprite data. If glyph 3 still carries the marker value 255, the frame data is
     * converted once into the lookup layout used by this class.
     *
     * @param fontGlyphs {@link SpriteFrame} array representing the glyphs for the font, or {@code null} to use the
     *                   system font.
     */
    public void setGlyphs( final SpriteFrame[] fontGlyphs ) {
        glyphs = fontGlyphs;

        // Glyph 3 carrying 255 marks frame data not yet converted. Resetting it to 0 makes the
        // conversion run only once per array, even when the same array is passed in again. Indices
        // 0 to 6 are read as metadata elsewhere, so the array needs at least seven entries.
        if( glyphs != null && glyphs[ 3 ].bonusWord == 255 ) {
            glyphs[ 3 ].bonusWord = 0;

            //Transform frame data
            short charCode = 0;
            for( int i = 0; i < glyphs.length; ++i ) {
                final SpriteFrame frame = glyphs[ i ];
                // Character codes are stored as deltas: offsetX is the high byte and offsetY is
                // the unsigned low byte. For example, offsets (0,65) then (0,1) give codes 65 and
                // 66. The running sum is kept in a short, and codes must come out ascending for
                // findGlyph.
                charCode += ( frame.offsetX << 8 ) + ( frame.offsetY & 0xFF );
                // offsetX and offsetY are read above before they are overwritten here. After this
                // step the fields hold frameIndex, frameCount and the character code.
                frame.offsetX = frame.frameIndex;
                frame.offsetY = frame.frameCount;
                frame.frameIndex = charCode;
            }
        }
    }

    /**
     * Finds the corresponding {@link SpriteFrame} glyph for a given character. Uses a binary search on the frame
     * indices.
     *
     * @param ch The character to search for.
     * @return The corresponding glyph, or null if none is found.
     */
    public SpriteFrame findGlyph( final char ch ) {
        SpriteFrame result = null;
        if( glyphs != null ) {
            // Note: Glyph dictionary must be sorted by frameIndex (character code).
            int lo = 0, hi = glyphs.length - 1;
            while( lo <= hi ) {
                final int mid = ( lo + hi ) >> 1;
                // frameIndex holds the character code written by setGlyphs. The char cast makes
                // the comparison unsigned.
                final char midChar = ( char ) glyphs[ mid ].frameIndex;
                if( midChar < ch ) {
                    lo = mid + 1;
                } else if( midChar > ch ) {
                    hi = mid - 1;
                } else {
                    return glyphs[ mid ];
                }
            }
        }
        return result;
    }

    /**
     * Gets the baseline position (distance from top to text baseline).
     *
     * @return The baseline position in pixels.
     */
    public int getBaselinePosition() {
        int position = 0;
        if( glyphs != null ) {
            // Glyph 1's bonusWord holds the baseline, glyph 0's the height, and glyph 2's the
            // advance used for characters with no glyph.
            position = glyphs[ 1 ].bonusWord;
        } else if( systemFont != null ) {
            position = systemFont.getBaselinePosition();
        }
        return position;
    }

    /**
     * Checks whether the metadata value read by {@link #getLeading()} is non-zero.
     *
     * @return {@code true} if that value is non-zero, otherwise {@code false}.
     */
    public boolean hasGlyphs()
    {
        // This is always false when no glyphs are set, because getLeading then returns 0.
        return getLeading() != 0;
    }

    /**
     * Reads the metadata value stored in glyph 6.
     *
     * @return The stored value, or 0 when no glyphs are set.
     */
    private int getLeading() {
        short leading = 0;
        if( glyphs != null ) {
            leading = glyphs[ 6 ].bonusWord;
        }
        return leading;
    }

    /**
     * Gets the font height, either from embedded glyphs or system font.
     *
     * @return The height in pixels.
     */
    public int getHeight() {
        int height = 0;
        if( glyphs != null ) {
            height = glyphs[ 0 ].bonusWord;
        } else if( systemFont != null ) {
            height = systemFont.getHeight();
        }
        return height;
    }

    /**
     * Gets the width of one character, useful for layout and wrapping.
     *
     * @param ch Character to measure.
     * @return Width in pixels.
     */
    public int charWidth( final char ch ) {
        // Reuses one static buffer so that measuring a single character does not allocate.
        ensureBuffer( 1 );
        charBuffer[ 0 ] = ch;
        return stringWidth( charBuffer, 0, 1 );
    }

    /**
     * Sums advance widths. Characters with no glyph advance by glyph 2's bonusWord. With the
     * system font, a zero length returns 0 without calling the font.
     */
    public int stringWidth( final char[] str, int offset, final int len ) {
        int totalWidth = 0;
        if( glyphs != null ) {
            final int end = offset + len;
            while( offset < end ) {
                final SpriteFrame frame = findGlyph( str[ offset++ ] );
                totalWidth += ( frame == null ) ? glyphs[ 2 ].bonusWord : frame.advanceWidth;
            }
        } else if( len != 0 && systemFont != null ) {
            totalWidth = systemFont.charsWidth( str, offset, len );
        }
        return totalWidth;
    }

    /**
     * Gets the horizontal offset of the glyph at the given position.
     *
     * @param str String containing the characters to measure.
     * @param offset Position of the character.
     * @return The glyph's offset, or 0 if there is no glyph.
     */
    private int kerningAt( final char[] str, final int offset ) {
        short kerning = 0;
        if( glyphs != null ) {
            // An offset past the end of the array yields 0.
            if( offset < str.length ) {
                final SpriteFrame g = findGlyph( str[ offset ] );
                if( g != null ) {
                    kerning = g.offsetX;
                }
            }
        }
        return kerning;
    }

    /**
     * Measures a series of characters up to the right edge of the last drawn glyph.
     *
     * @param str String containing the characters to measure.
     * @param offset Where the characters to measure begin.
     * @param len Number of characters to measure.
     * @param kernAtCodePoint Offset of the first glyph; a negative value widens the result.
     * @return Width of the string to measure.
     */
    private int stringWidthAligned( final char[] str, int offset, final int len, final int kernAtCodePoint ) {
        if( glyphs != null ) {
            int width = 0, inset = 0;
            final int end = offset + len;
            while( offset < end ) {
                final SpriteFrame frame = findGlyph( str[ offset++ ] );
                if( frame != null ) {
                    // Width is the right edge of the last glyph found. A character with no glyph
                    // advances the inset but leaves width unchanged. Example: glyph A (offsetX 1,
                    // width 5, advance 7) then B (offsetX 0, width 6) gives 7+0+6=13.
                    width = inset + frame.offsetX + frame.width;
                    inset += frame.advanceWidth;
                } else {
                    inset += glyphs[ 2 ].bonusWord;
                }
            }
            // A negative offset on the first glyph pushes it left, so its magnitude is added to
            // the width.
            if( kernAtCodePoint < 0 ) {
                width -= kernAtCodePoint;
            }
            return width;
        } else {
            return stringWidth( str, offset, len );
        }
    }

    public void drawChar( final Graphics g, final char ch, final int x, final int y, final int anchor ) {
        ensureBuffer( 1 );
        charBuffer[ 0 ] = ch;
        drawString( g, charBuffer, 0, 1, x, y, anchor );
    }

    /**
     * Renders a string at the given position, using either glyph sprites or the system font.
     *
     * @param g Graphics context.
     * @param str Text to draw.
     * @param offset Offset of the first string character.
     * @param length String length.
     * @param x X position.
     * @param y Y position.
     * @param anchor Anchor point (see {@link Graphics} anchor flags).
     */
    public void drawString( final Graphics g, final char[] str, final int offset, final int length, int x, int y, final int anchor ) {
        // BASELINE is tested before BOTTOM; any other vertical anchor leaves y unchanged.
        if( ( anchor & Graphics.BASELINE ) != 0 ) {
            y -= getBaselinePosition();
        } else if( ( anchor & Graphics.BOTTOM ) != 0 ) {
            y -= getHeight();
        }

        if( ( anchor & ( Graphics.RIGHT | Graphics.HCENTER ) ) != 0 ) {
            final int kern = kerningAt( str, offset );
            final int w = ( hasGlyphs() ? stringWidth( str, offset, length ) : stringWidthAligned( str, offset, length, kern ) );
            // The shift is 1 for HCENTER, which halves the width, and 0 for RIGHT, which uses the
            // full width. If both bits are set, the width is halved.
            x -= ( w >> ( anchor & Graphics.HCENTER ) );
        }

        if( glyphs != null ) {
            // Use custom glyph rendering
            int i = offset, end = i + length;
            while( i < end ) {
                final SpriteFrame frame = findGlyph( str[ i++ ] );
                if( frame != null ) {
                    frame.draw( g, x, y, 0 );
                    x += frame.advanceWidth;
                } else {
                    // Fallback for missing glyphs
                    x += glyphs[ 2 ].bonusWord;
                }
            }
        } else if( length != 0 && systemFont != null ) {
            // Use system font as a fallback
            if( g.getFont() != systemFont ) {
                // The font is set only when it differs from the current one.
                g.setFont( systemFont );
            }

            // Draw upper left-anchored, in the glyphs' white whatever colour is set
            final int color = g.getColor();
            // Draws in white, then restores the caller's colour.
            g.setColor( 0xFFFFFF );
            g.drawChars( str, offset, length, x, y, Graphics.TOP | Graphics.LEFT );
            g.setColor( color );
        }
    }

    /** Ensures that the character buffer has the required size. */
    private void ensureBuffer( final int size ) {
        // The buffer only grows and is never shrunk.
        if( charBuffer == null || charBuffer.length < size ) {
            charBuffer = new char[ size ];
        }
    }

}
