// Stand-in for the phone's Nokia UI API, which no registry serves: draws ARGB 4444 pixels (format
// 4444) with the flips the game passes, through MIDP's drawRGB.
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * The format is ignored, so every pixel is read as ARGB 4444, and only the two flips are
     * honoured. Nokia's DirectGraphics also takes other formats and rotations.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Only the part inside the clip is drawn: the host's drawRGB does not clip.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int[] argb = new int[(right - left) * (bottom - top)];
        int i = 0;
        for (int row = top - y; row < bottom - y; row++) {
            int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
            for (int col = left - x; col < right - x; col++) {
                int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
                int p = pixels[offset + srcRow * scanlength + srcCol] & 0xFFFF;
                // Each 4-bit channel is repeated to fill 8 bits: 0xF80C gives 0xFF8800CC.
                int c = 0;
                for (int shift = 12; shift >= 0; shift -= 4) {
                    c = c << 8 | ((p >> shift) & 15) * 17;
                }
                argb[i++] = c;
            }
        }
        graphics.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, transparency);
    }

    /** MIDP colours have no alpha: on the host's own Graphics the alpha is set underneath. */
    public void setARGBColor(int argbColor) {
        graphics.setColor(argbColor & 0xFFFFFF);
        if (graphics instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argbColor, true));
        }
    }
}
