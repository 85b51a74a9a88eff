/*
 * Renders depth-buffered triangles in software into int pixel arrays on an AWT Canvas; the
 * triangles can be textured, colour-shaded and blended. The canvas also produces the image that
 * shows each finished frame. A frame runs beginScene, which sizes and clears the colour and depth
 * buffers, then setRenderState and drawFace for each triangle, then endScene, which applies fog
 * and a filter, sends the pixels to the consumer and repaints. drawFace clips each triangle
 * against the near plane and the screen edges using pooled vertices. rasterizeEdges then walks
 * both edge chains row by row through shared edge fields, and a span routine chosen from the
 * render state fills each row, dividing for perspective every 16 pixels. Vertices are 17-float
 * arrays: camera x, y, z at 0–2, screen x, y at 3–4, a reciprocal-depth value at 5, colour at 6–8,
 * raw u, v at 9–10, and u, v premultiplied by [5] at 11–12.
 */
package a3dAPI;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * Serves as the producer for its own bufferImage. startProduction keeps the one consumer it is
 * given, addConsumer, removeConsumer and the resend request do nothing, and endScene pushes each
 * finished frame with setPixels.
 */
final public class a3dSWH extends Canvas implements a3dRender, ImageProducer {
    protected final String            tag                          = decodeString("");
    /**
     * Factor applied to every vertex's reciprocal-depth value [5], in drawFace and in near-plane
     * clipping; applyFog divides by it again to turn fog distances into depth-buffer units.
     */
    private float                     eyepoint                     = 0.100f;
    /**
     * Set only by setKeyCode; while it is false, paint draws the logo image near the lower left of
     * the canvas.
     */
    private boolean                   keyValid                     = false;

    /**
     * 0 renders at canvas size. 1 and 2 render at half size: mode 1 expands the frame in endScene
     * with an alternating interlace, and mode 2 stretches it when painting. 3 renders at double
     * size and averages 2x2 blocks in endScene.
     */
    private int                       mode                         = 0;

    /**
     * Buffer size factor that the constructor picks from the mode. When mode is not 0, drawFace
     * scales screen x, y and [5] by it, and setPerspective folds it into perspectiveScale.
     */
    private float                     scale                        = 1.000f;
    private Image                     logo;
    /**
     * Stays equal to textures.length: the array grows by one only in createTexture, where this
     * counter increments, and resetDevice resets both together.
     */
    private int                       textureCount                 = 0;
    /**
     * Each entry is {header, texels}. header[0] is the transparency flag, [1] the size minus one,
     * [2] the mask for integer texel bits of a 16.16 coordinate, [3] the row shift and [4] the
     * per-texture bilinear flag. A null entry is a free slot.
     */
    protected int[][][]               textures;

    /**
     * Frame that the span routines and fog write into. drawPixels is this same array when
     * filterMode is 0, and a separate output array for filters 1 and 2.
     */
    private int[]                     screenPixels;
    private int[]                     drawPixels;
    /**
     * Holds one depth per pixel, computed as 65536 divided by the interpolated [5]. Smaller values
     * are nearer, and beginScene resets every entry to Integer.MAX_VALUE.
     */
    private int[]                     zBuffer;
    /**
     * Render buffer size, which is the canvas size times scale when mode is not 0. It is -1 until
     * the first beginScene on a canvas with non-zero size.
     */
    private int                       bufferWidth                  = -1, bufferHeight = -1;
    private int                       pixelCount;
    /**
     * Projection centre in buffer pixels, half the buffer size; near-plane clipping adds it when
     * it reprojects new vertices.
     */
    float                             centerX, centerY;
    /**
     * Canvas size at the last buffer allocation; beginScene compares the current size against it
     * to decide whether to reallocate.
     */
    private int                       sceneWidth, sceneHeight;

    /**
     * Image built on this producer; the setPixels call in endScene fills it and paint copies it.
     */
    private Image                     bufferImage;

    /**
     * Canvas-sized back buffer that paint composes into before one copy to the screen.
     */
    private Image                     offscreenImage;
    private Graphics                  offscreenGraphics;

    private ImageConsumer             consumer;
    private ColorModel                colorModel;

    /**
     * Canvas-size output for modes 1 and 3, which resample the render buffer into it before
     * calling setPixels.
     */
    private int[]                     scanlineBuffer;
    /**
     * Flips on every mode-1 frame to choose which diagonal pair of each 2x2 output block is
     * refreshed.
     */
    private boolean                   interlaceFlag;

    /**
     * Screen-space x and y derivatives of [5], u*w, v*w and the three colour channels, set by
     * computeGradients for the current polygon. The *16 copies step across a whole 16-pixel block.
     */
    private float                     gradZdx;
    private float                     gradZdy;
    private float                     gradUdx;
    private float                     gradUdy;
    private float                     gradVdx;
    private float                     gradVdy;
    private float                     gradRdx;
    private float                     gradRdy;
    private float                     gradGdx;
    private float                     gradGdy;
    private float                     gradBdx;
    private float                     gradBdy;
    private float                     gradZdx16;
    private float                     gradUdx16;
    private float                     gradVdx16;

    /**
     * Left-edge DDA state. leftX plus leftXFrac/leftDenom is the exact first covered column. Each
     * row adds leftXStep and leftXFracStep, carrying one column when the fraction reaches
     * leftDenom. leftRowBase is the buffer offset of the current row, and leftRows counts the rows
     * remaining.
     */
    private int                       leftX;
    private int                       leftXFrac;
    private int                       leftXStep;
    private int                       leftXFracStep;
    private int                       leftDenom;
    private int                       leftRowBase;
    private int                       leftRows;
    /**
     * Attribute values at the current left pixel and their per-row change for a floored x step.
     * rightZ, rightTexU and rightTexV are the matching values at the right end, used to close each
     * span's last partial block.
     */
    private float                     leftZ;
    private float                     leftZStep;
    private float                     rightZ;
    private float                     rightZStep;
    private float                     leftTexU;
    private float                     leftTexUStep;
    private float                     leftTexV;
    private float                     leftTexVStep;
    private float                     rightTexU;
    private float                     rightTexUStep;
    private float                     rightTexV;
    private float                     rightTexVStep;
    private float                     leftR;
    private float                     leftRStep;
    private float                     leftG;
    private float                     leftGStep;
    private float                     leftB;
    private float                     leftBStep;

    /**
     * Right-edge DDA state, kept the same way as the left edge but only for x and the row count;
     * the right-end attributes above are all the spans read from this side.
     */
    private int                       rightX;
    private int                       rightXFrac;
    private int                       rightXStep;
    private int                       rightXFracStep;
    private int                       rightDenom;
    private int                       rightRows;

    /**
     * Holds 1/n for n up to 16. Spans read entries 1 to 15 to split a last partial block's change
     * evenly. Entry 0 is infinity, but a zero remainder returns before any lookup.
     */
    private static float[]            reciprocals                  = new float[17];

    /**
     * Next free entry of clipPool; drawFace resets it to 0 for every face.
     */
    private int                       clipCount;

    /**
     * Preallocated vertices for the intersection points the clippers create, 17 floats each like
     * input vertices, so clipping allocates nothing.
     */
    private float[][]                 clipPool                     = new float[20][17];
    /**
     * Two vertex lists that the clip stages swap between. The 20 slots leave room for
     * rasterizeEdges to append a second copy of up to 10 vertices.
     */
    private float[][]                 clipSrc                      = new float[20][];
    private float[][]                 clipDst                      = new float[20][];
    /**
     * Whether the current state interpolates texture coordinates and colours. The clippers, edge
     * setup, gradients and row stepping skip those attributes when the flag is false.
     */
    private boolean                   hasUv                        = false;
    private boolean                   hasColors                    = false;
    /**
     * blendWeight is alpha * 256, the share kept of the existing pixel; blendInverse is the share
     * of the new colour. noBlend is set when blendWeight comes out as 0.
     */
    private int                       blendWeight;
    private int                       blendInverse;
    /**
     * Copied from the selected texture's header by setRenderState, so the span loops read plain
     * fields instead of the texture table.
     */
    private int[]                     textureData;
    private float                     textureScale;
    private int                       textureShift;
    private int                       textureMask;
    private boolean                   textureOpaque;
    private boolean                   noBlend;
    /**
     * focalLength times scale, that is, buffer pixels per unit of x/z. Near clipping uses it to
     * reproject vertices, and fog uses it to convert distances.
     */
    private float                     perspectiveScale;
    /**
     * Near-plane distance: near clipping keeps a vertex when its camera z is at most
     * -clipDistance.
     */
    private float                     clipDistance;
    private float                     cameraOffset;

    /**
     * Packed RGB fill colour, used when no background image is set.
     */
    private int                       backgroundColor              = 0;
    private int[]                     backgroundPixels             = null;
    private int                       backgroundWidth;
    private int                       backgroundHeight;
    /**
     * backgroundPixels resampled to the buffer size. beginScene builds it lazily, and it is
     * dropped whenever the buffer size or the image changes.
     */
    private int[]                     backgroundScaled             = null;
    /**
     * bilinearOn is the effective flag for the current texture: the texture's own header flag ORed
     * with the global request made through setBilinear.
     */
    private boolean                   bilinearOn                   = false;
    private boolean                   bilinearRequested            = false;
    /**
     * 0 means no filter, 1 a blur, 2 averaging with the previous frame; applyFilter reads it at
     * endScene.
     */
    private int                       filterMode                   = 0;
    /**
     * Fog settings that applyFog reads at endScene, which also converts start and end into
     * depth-buffer units.
     */
    protected boolean                 fogEnabled                   = false;
    protected int                     fogMode                      = 0;
    protected float                   fogStart                     = 0.000f;
    protected float                   fogEnd                       = 1000.000f;
    protected float                   fogR                         = 0.000f;
    protected float                   fogG                         = 0.000f;
    protected float                   fogB                         = 0.000f;
    /**
     * Component that paint draws over every frame; extSetPaint sets it.
     */
    private Component                 overlayComponent             = null;

    static {
        // Fills the reciprocal table. 1.0f / 0 in float arithmetic yields infinity rather than
        // throwing.
        int idx = 0;
        do {
            reciprocals[idx] = 1.000f / idx;
        } while (++idx < 17);
    }

    /**
     * Stores the projection constants that near clipping and fog read. focalLength is multiplied
     * by scale so that reprojected vertices land in the scaled buffer.
     */
    public void setPerspective(float fieldOfView, float focalLength, float nearPlane, float farPlane) {
        perspectiveScale = focalLength * scale;
        clipDistance = nearPlane;
        cameraOffset = farPlane;
    }

    /**
     * Drops every texture. Texture ids handed out earlier are no longer valid until createTexture
     * returns them again.
     */
    public void resetDevice() {
        textureCount = 0;
        textures = new int[0][][];
        System.gc();
    }

    /**
     * Clips a polygon against screen x = 0, keeping vertices whose [3] is 0 or more. For each edge
     * from the previous vertex to the current one, a sign change emits an intersection vertex
     * taken from clipPool, then the current vertex is copied if it is inside. Returns the output
     * count; fewer than 3 leaves nothing to draw. Example: previous x = -2 and current x = 6 give
     * t = 0.25, so the new vertex sits a quarter of the way from previous.
     */
    private final int clipAgainstLeft(float[][] input, float[][] output, int count) {
        float[] previous = input[count - 1];
        float previousDistance = previous[3];
        boolean previousInside = (previousDistance >= 0.000f);
        int index = 0;
        int outCount = 0;
        for (; index < count; index++) {
            float[] current = input[index];
            float distance = current[3];
            boolean inside = (distance >= 0.000f);
            if (previousInside != inside) {
                // Fraction along previous→current at which the distance reaches zero. The sign
                // change guarantees the denominator is not zero.
                float t = previousDistance / (previousDistance - distance);
                float[] clipped = clipPool[clipCount++];
                // [4], [5], [11], [12] and the colours all vary linearly in screen space, so the
                // screen-space t is exact for them. Camera coordinates and raw u, v are not
                // updated because later stages do not read them.
                clipped[3] = 0.000f;
                clipped[4] = (current[4] - previous[4]) * t + previous[4];
                clipped[5] = (current[5] - previous[5]) * t + previous[5];
                if (hasUv) {
                    clipped[11] = (current[11] - previous[11]) * t + previous[11];
                    clipped[12] = (current[12] - previous[12]) * t + previous[12];
                }
                if (hasColors) {
                    clipped[6] = (current[6] - previous[6]) * t + previous[6];
                    clipped[7] = (current[7] - previous[7]) * t + previous[7];
                    clipped[8] = (current[8] - previous[8]) * t + previous[8];
                }
                output[outCount++] = clipped;
            }
            // Inside vertices pass through by reference, so the output list can mix caller arrays
            // with pool entries.
            if (inside) {
                output[outCount++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
        }
        return outCount;
    }

    /**
     * Keeps the image by reference; the next beginScene rescales it to the buffer.
     */
    public final void setBackgroundImage(int[] pixels, int width, int height) {
        backgroundPixels = pixels;
        backgroundWidth = width;
        backgroundHeight = height;
        backgroundScaled = null;
    }

    /**
     * Resamples the image into a square power-of-two texture 32 to 512 texels on a side. The size
     * is the smallest one covering the longer side, capped at 512; for example, 100x40 becomes
     * 128x128. The method then fills the slot's header, so the slot must come from createTexture,
     * which creates that header.
     */
    public final void setTextureImage(int texture, int[] pixels, int width, int height) {
        int texHeight;
        int texWidth;
        int largest = Math.max(width, height);
        if (largest > 256) {
            texHeight = 512;
            texWidth = 512;
        } else if (largest > 128) {
            texHeight = 256;
            texWidth = 256;
        } else if (largest > 64) {
            texHeight = 128;
            texWidth = 128;
        } else if (largest > 32) {
            texHeight = 64;
            texWidth = 64;
        } else {
            texHeight = 32;
            texWidth = 32;
        }
        int[] scaled = new int[texWidth * texHeight];
        scaleImage(pixels, width, height, scaled, texWidth, texHeight);
        // ANDs all texels together; the alpha byte stays 0xff only if every texel is fully opaque.
        int alphaAnd = -1;
        int index = texWidth * texHeight;
        while (--index >= 0) {
            alphaAnd &= scaled[index];
        }
        // flag 1 means the texture has transparent texels
        if ((alphaAnd & 0xff000000) != 0xff000000) {
            // Flag 0 lets the spans take their opaque path, which writes every texel without an
            // alpha test.
            textures[texture][0][0] = 1;
        } else {
            textures[texture][0][0] = 0;
        }
        textures[texture][1] = scaled;
        // mask keeps the integer texel bits of a 16.16 coordinate; for 256 it is 0xFF0000, giving
        // columns 0–255. shift moves those bits of v down to row * size; for 256, >> 8 gives row
        // << 8.
        int mask = 0;
        int shift = 0;
        int sizeMask = texWidth - 1;
        switch (texWidth) {
            case 32  :
                mask = 2031616;
                shift = 11;
                break;
            case 64  :
                mask = 4128768;
                shift = 10;
                break;
            case 128 :
                mask = 8323072;
                shift = 9;
                break;
            case 256 :
                mask = 16711680;
                shift = 8;
                break;
            case 512 :
                mask = 33488896;
                shift = 7;
                break;
        }
        // The size minus one doubles as textureScale, which maps u from 0..1 onto texel columns
        // 0..size-1.
        textures[texture][0][1] = sizeMask;
        textures[texture][0][2] = mask;
        textures[texture][0][3] = shift;
    }

    /**
     * Nearest-neighbour resample using 16.16 steps; equal sizes are copied directly. Example: 100
     * source columns into 128 give stepX = (100 << 16) / 128 = 51200, about 0.78 source pixels per
     * target pixel, so target column 127 reads source column 99.
     */
    private void scaleImage(int[] source, int sourceWidth, int sourceHeight, int[] target, int targetWidth, int targetHeight) {
        if (sourceWidth == targetWidth && sourceHeight == targetHeight) {
            System.arraycopy(source, 0, target, 0, sourceWidth * sourceHeight);
            return;
        }
        int stepX = (sourceWidth << 16) / targetWidth;
        int stepY = (sourceHeight << 16) / targetHeight;
        int sourceY = 0;
        int targetIndex = 0;
        int row = targetHeight;
        while (--row >= 0) {
            int sourceX = 0;
            int rowOffset = (sourceY >> 16) * sourceWidth;
            sourceY += stepY;
            int column = targetWidth;
            while (--column >= 0) {
                target[targetIndex++] = source[(sourceX >> 16) + rowOffset];
                sourceX += stepX;
            }
        }
    }

    /**
     * Prepares the left edge from start to end for row stepping. Coordinates are converted to 28.4
     * fixed point (times 16). firstRow is the first pixel row at or below the start, rounded up,
     * and leftRows counts the rows up to the end's rounded-up row. Example: y0 = 2.3 px and y1 =
     * 7.0 px become 36 and 112, giving firstRow 3 and leftRows 4 (rows 3–6). A horizontal edge
     * yields 0 rows and skips the division.
     */
    private final void setupLeftEdge(float[] start, float[] end) {
        int x0 = (int) (start[3] * 16.000f);
        int y0 = (int) (start[4] * 16.000f);
        int x1 = (int) (end[3] * 16.000f);
        int y1 = (int) (end[4] * 16.000f);
        int firstRow = y0 + 15 >> 4;
        leftRowBase = firstRow * bufferWidth;
        leftRows = (y1 + 15 >> 4) - firstRow;
        if (leftRows != 0) {
            int dy = y1 - y0;
            int denom = dy << 4;
            int dx = x1 - x0;
            int dxScaled = dx << 4;
            // Numerator of the rounded-up x at row firstRow, in pixels: x0*dy + dx*(16*firstRow -
            // y0) over 16*dy. Adding denom - 1 makes the division round up.
            int numerator = dxScaled * firstRow - dx * y0 + dy * x0 - 1 + denom;
            leftX = numerator / denom;
            leftXFrac = numerator - leftX * denom;
            // Java division truncates toward zero; this adjustment turns it into floor division so
            // the remainder stays within 0..denom-1.
            if (numerator < 0 && leftXFrac != 0) {
                leftX--;
                leftXFrac = denom + leftXFrac;
            }
            // Whole columns per row, dx/dy floored; the remainder goes into leftXFracStep for
            // stepSpanState to carry.
            leftXStep = dxScaled / denom;
            leftXFracStep = dxScaled - leftXStep * denom;
            if (dxScaled < 0 && leftXFracStep != 0) {
                leftXStep--;
                leftXFracStep = denom + leftXFracStep;
            }
            leftDenom = denom;
            // Sub-pixel distances from the start vertex to the first sampled row and column, used
            // to prestep each attribute along its gradients.
            float subY = ((firstRow << 4) - y0) * 0.062500f;
            float subX = ((leftX << 4) - x0) * 0.062500f;
            leftZ = start[5] + subY * gradZdy + subX * gradZdx;
            // Per-row change when x moves by the floored step; stepSpanState adds one more x
            // gradient whenever the fraction carries.
            leftZStep = leftXStep * gradZdx + gradZdy;
            if (hasUv) {
                leftTexU = start[11] + subY * gradUdy + subX * gradUdx;
                leftTexUStep = leftXStep * gradUdx + gradUdy;
                leftTexV = start[12] + subY * gradVdy + subX * gradVdx;
                leftTexVStep = leftXStep * gradVdx + gradVdy;
            }
            if (hasColors) {
                leftR = start[6] + subY * gradRdy + subX * gradRdx;
                leftRStep = leftXStep * gradRdx + gradRdy;
                leftG = start[7] + subY * gradGdy + subX * gradGdx;
                leftGStep = leftXStep * gradGdx + gradGdy;
                leftB = start[8] + subY * gradBdy + subX * gradBdx;
                leftBStep = leftXStep * gradBdx + gradBdy;
            }
        }
    }

    /**
     * Fills one row from leftX to rightX with point-sampled, depth-tested texels. z, u and v are
     * computed exactly at every 16th pixel and stepped linearly in 16.16 in between. Example: a
     * width of 37 gives two 16-pixel blocks and a 5-pixel tail whose steps use reciprocals[5]; a
     * width of 32 ends after its second block. Opaque textures write every texel that passes the
     * depth test; other textures skip texels with zero alpha and leave the depth buffer unchanged
     * there.
     */
    private final void drawTexturedSpan(int[] pixels, int[] depths, int[] texels) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float nextU = leftTexU + gradUdx16;
        float nextV = leftTexV + gradVdx16;
        // Turns the interpolated [5] back into depth. Multiplying u*w by that depth recovers u in
        // 16.16 texel units, because drawFace premultiplied the coordinates by textureScale.
        float depth = 65536.000f / leftZ;
        float texU = leftTexU * depth;
        float texV = leftTexV * depth;
        int blocks = width >> 4;
        int remainder = width & 15;
        int mask = textureMask;
        int shift = textureShift;
        boolean opaque = textureOpaque;
        boolean more = true;
        // exact perspective divide every 16 pixels, linear steps in between
        do {
            int z = (int) depth;
            // Keeping the low 25 bits clears the sign, so negative coordinates still wrap into the
            // texture through mask.
            int u = (int) texU & 33554431;
            int v = (int) texV & 33554431;
            int zStep;
            int uStep;
            int vStep;
            int end;
            // Full blocks run first; once the count reaches zero, the tail branch runs once and
            // ends the loop.
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                float blockU = nextU * blockDepth;
                float blockV = nextV * blockDepth;
                // The cast comes first, then >> 4 floors the block's change divided by 16.
                zStep = (int) (blockDepth - depth) >> 4;
                uStep = (int) (blockU - texU) >> 4;
                vStep = (int) (blockV - texV) >> 4;
                depth = blockDepth;
                texU = blockU;
                texV = blockV;
                nextZ += gradZdx16;
                nextU += gradUdx16;
                nextV += gradVdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                // The tail ends at the right-edge values instead of taking another block step, so
                // the last pixel lands on the edge's exact attributes.
                nextZ = rightZ;
                float blockDepth = 65536.000f / nextZ;
                float blockU = blockDepth * rightTexU;
                float blockV = blockDepth * rightTexV;
                float reciprocal = reciprocals[remainder];
                zStep = (int) ((blockDepth - depth) * reciprocal);
                uStep = (int) ((blockU - texU) * reciprocal);
                vStep = (int) ((blockV - texV) * reciprocal);
                end = offset + remainder;
                more = false;
            }
            if (opaque) {
                while (offset < end) {
                    if (z < depths[offset]) {
                        // The column comes from the integer bits of u, and the row offset from v
                        // shifted to row * size. The OR is exact because the two parts occupy
                        // separate bits.
                        pixels[offset] = texels[((v & mask) >> shift) | ((u & mask) >> 16)];
                        depths[offset] = z;
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                }
            } else {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int texel = texels[((v & mask) >> shift) | ((u & mask) >> 16)];
                        // Any non-zero alpha draws the texel fully; only alpha 0 is skipped.
                        if ((texel & 0xff000000) != 0) {
                            pixels[offset] = texel;
                            depths[offset] = z;
                        }
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                }
            }
        } while (more);
    }

    /**
     * Same DDA setup as setupLeftEdge, applied to the right edge. It keeps no row base and no
     * colours, since spans start from the left edge and read only z, u and v at the right end.
     */
    private final void setupRightEdge(float[] start, float[] end) {
        int x0 = (int) (start[3] * 16.000f);
        int y0 = (int) (start[4] * 16.000f);
        int x1 = (int) (end[3] * 16.000f);
        int y1 = (int) (end[4] * 16.000f);
        int firstRow = y0 + 15 >> 4;
        rightRows = (y1 + 15 >> 4) - firstRow;
        if (rightRows != 0) {
            int dy = y1 - y0;
            int denom = dy << 4;
            int dx = x1 - x0;
            int dxScaled = dx << 4;
            int numerator = dxScaled * firstRow - dx * y0 + dy * x0 - 1 + denom;
            rightX = numerator / denom;
            rightXFrac = numerator - rightX * denom;
            if (numerator < 0 && rightXFrac != 0) {
                rightX--;
                rightXFrac = denom + rightXFrac;
            }
            rightXStep = dxScaled / denom;
            rightXFracStep = dxScaled - rightXStep * denom;
            if (dxScaled < 0 && rightXFracStep != 0) {
                rightXStep--;
                rightXFracStep = denom + rightXFracStep;
            }
            rightDenom = denom;
            float subY = ((firstRow << 4) - y0) * 0.062500f;
            float subX = ((rightX << 4) - x0) * 0.062500f;
            rightZ = start[5] + subY * gradZdy + subX * gradZdx;
            rightZStep = rightXStep * gradZdx + gradZdy;
            if (hasUv) {
                rightTexU = start[11] + subY * gradUdy + subX * gradUdx;
                rightTexUStep = rightXStep * gradUdx + gradUdy;
                rightTexV = start[12] + subY * gradVdy + subX * gradVdx;
                rightTexVStep = rightXStep * gradVdx + gradVdy;
            }
        }
    }

    /**
     * Gouraud-shaded span. Depth is perspective-corrected per 16-pixel block as in the textured
     * spans, while colours step linearly per pixel in 16.16 with 255 as full intensity. Without
     * blending, each pixel that passes the depth test gets its colour and depth written. With
     * blending, the colour is mixed with the existing pixel and the depth buffer is left
     * unchanged.
     */
    private final void drawShadedSpan(int[] pixels, int[] depths) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float depth = 65536.000f / leftZ;
        // 1.671168e+07 is 255 * 65536, so a colour of 1.0 becomes 255 in 16.16. Example: 0.5 gives
        // 0x7F8000, which is red 127.
        int lightR = (int) (leftR * 1.671168e+07f);
        int lightRStep = (int) (gradRdx * 1.671168e+07f);
        int lightG = (int) (leftG * 1.671168e+07f);
        int lightGStep = (int) (gradGdx * 1.671168e+07f);
        int lightB = (int) (leftB * 1.671168e+07f);
        int lightBStep = (int) (gradBdx * 1.671168e+07f);
        // Negative start values are clamped to 0; the per-pixel steps are not clamped.
        if (lightR < 0) {
            lightR = 0;
        }
        if (lightG < 0) {
            lightG = 0;
        }
        if (lightB < 0) {
            lightB = 0;
        }
        int blocks = width >> 4;
        int remainder = width & 15;
        int more = 1;
        do {
            int z = (int) depth;
            int zStep;
            int end;
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                zStep = (int) (blockDepth - depth) >> 4;
                depth = blockDepth;
                nextZ += gradZdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                nextZ = rightZ;
                zStep = (int) ((65536.000f / nextZ - depth) * reciprocals[remainder]);
                end = offset + remainder;
                more = 0;
            }
            if (noBlend) {
                while (offset < end) {
                    if (z < depths[offset]) {
                        // Masking the 16.16 value leaves the integer part in bits 16–23, where red
                        // belongs. Green shifts down 8 and blue 16 to reach their bytes, and each
                        // channel is capped at 255.
                        int red = lightR & 0xffff0000;
                        if (red > 16711680) {
                            red = 16711680;
                        }
                        int green = (lightG & 0xffff0000) >> 8;
                        if (green > 65280) {
                            green = 65280;
                        }
                        int redGreen = red | green;
                        int blue = (lightB & 0xffff0000) >> 16;
                        if (blue > 255) {
                            blue = 255;
                        }
                        pixels[offset] = redGreen | blue;
                        depths[offset] = z;
                    }
                    offset++;
                    z += zStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            } else {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int existing = pixels[offset];
                        // Example: alpha 0.25 gives blendWeight 64 and blendInverse 192, which
                        // keep 75% of the shaded colour and 25% of the existing pixel; the
                        // products total 256 parts before the shift.
                        int red = ((lightR & 0xffff0000) >> 8) * blendInverse + ((existing & 0xff0000) >> 8) * blendWeight & 0xffff0000;
                        if (red > 16711680) {
                            red = 16711680;
                        }
                        int green = ((lightG & 0xffff0000) >> 8) * blendInverse + (existing & 0xff00) * blendWeight >> 8 & 0xffff00;
                        if (green > 65280) {
                            green = 65280;
                        }
                        int redGreen = red + green;
                        int blue = ((lightB & 0xffff0000) >> 16) * blendInverse + (existing & 0xff) * blendWeight >> 8;
                        if (blue > 255) {
                            blue = 255;
                        }
                        pixels[offset] = redGreen + blue;
                    }
                    offset++;
                    z += zStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            }
        } while (more != 0);
    }

    /**
     * Starts a frame. It reallocates the buffers when the canvas size has changed, rebuilds the
     * scaled background if needed, then clears colour and depth. A canvas with zero width or
     * height keeps the previous buffers.
     */
    public final void beginScene() {
        Dimension size = getSize();
        int width = size.width;
        int height = size.height;
        if (width > 0 && height > 0 && (width != sceneWidth || height != sceneHeight)) {
            bufferWidth = size.width;
            bufferHeight = size.height;
            // Modes 1–3 render at the scaled size: a 640x480 canvas renders 320x240 in modes 1 and
            // 2, and 1280x960 in mode 3.
            if (mode != 0) {
                bufferWidth = (int) (bufferWidth * scale);
                bufferHeight = (int) (bufferHeight * scale);
            }
            sceneWidth = size.width;
            sceneHeight = size.height;
            centerX = bufferWidth >> 1;
            centerY = bufferHeight >> 1;
            pixelCount = bufferWidth * bufferHeight;
            backgroundScaled = null;
            drawPixels = screenPixels = new int[pixelCount];
            zBuffer = new int[pixelCount];
            // Only modes 1 and 3 resample into a separate canvas-size array; mode 2 stretches at
            // paint time instead.
            if (mode == 1 || mode == 3) {
                scanlineBuffer = new int[sceneWidth * sceneHeight];
            }
            // Reapplies the filter so that a separate drawPixels used by filters 1 and 2 matches
            // the new pixel count.
            setFilter(filterMode);
            // 24-bit RGB with no alpha, matching the packed ints the spans write.
            colorModel = new DirectColorModel(24, 16711680, 65280, 255);
            // Builds the image on this producer. prepareImage starts production, which is how
            // startProduction receives the consumer that endScene writes to; until then, endScene
            // sends nothing.
            bufferImage = createImage(this);
            offscreenImage = createImage(width, height);
            if (offscreenImage != null) {
                offscreenGraphics = offscreenImage.getGraphics();
                prepareImage(bufferImage, null);
            }
            System.gc();
        }
        // The background is resampled once per size or image change and then cached; a resize sets
        // backgroundScaled to null to force a rebuild.
        if (backgroundPixels != null && backgroundScaled == null) {
            int[] scaled = new int[bufferWidth * bufferHeight];
            scaleImage(backgroundPixels, backgroundWidth, backgroundHeight, scaled, bufferWidth, bufferHeight);
            backgroundScaled = scaled;
        }
        int[] pixels = screenPixels;
        if (backgroundScaled == null) {
            int color = backgroundColor;
            int index = pixelCount;
            while (--index >= 0) {
                pixels[index] = color;
            }
        } else {
            System.arraycopy(backgroundScaled, 0, pixels, 0, pixels.length);
        }
        int[] depths = zBuffer;
        int index = pixelCount;
        while (--index >= 0) {
            // Every depth starts farther than any drawable value, so the first fragment at each
            // pixel passes the z < depth test.
            depths[index] = Integer.MAX_VALUE;
        }
    }

    public final void requestTopDownLeftRightResend(ImageConsumer imageConsumer) {
    }

    /**
     * Packs floats in 0..1 into RGB; for example, (1, 0.5, 0) gives 0xFF7F00, since 127.5
     * truncates to 127. Also clears any background image.
     */
    public final void setBackgroundColor(float red, float green, float blue) {
        backgroundColor = ((int) (red * 255.000f) << 16) + ((int) (green * 255.000f) << 8) + ((int) (blue * 255.000f));
        backgroundPixels = null;
        backgroundScaled = null;
    }

    /**
     * Goes straight to paint, without the default background clear; paint covers the whole canvas
     * from the back buffer.
     */
    public final void update(Graphics graphics) {
        paint(graphics);
    }

    /**
     * Frees the slot for reuse by createTexture. The id must not be selected again until it is
     * reissued, because setRenderState reads the slot's header.
     */
    public void deleteTexture(int texture) {
        textures[texture] = null;
    }

    public void setFogActive(boolean active) {
        fogEnabled = active;
    }

    /**
     * Works like drawTexturedSpan but blends the four texels around each sample, weighted by the
     * top 8 fraction bits of u and v. Red and blue are interpolated together in one int (mask
     * 0xff00ff) and green separately, so one multiply serves two channels with no carry between
     * them. Neighbour indices wrap through wrapMask, so the last row and column blend with the
     * first.
     */
    private final void drawBilinearSpan(int[] pixels, int[] depths, int[] texels) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float nextU = leftTexU + gradUdx16;
        float nextV = leftTexV + gradVdx16;
        float depth = 65536.000f / leftZ;
        float texU = leftTexU * depth;
        float texV = leftTexV * depth;
        int blocks = width >> 4;
        int remainder = width & 15;
        int mask = textureMask;
        int shift = textureShift;
        boolean opaque = textureOpaque;
        // The texture size is (mask >> 16) + 1; for example, 0xFF0000 gives 256. Adding it to an
        // index moves one row down.
        int rowStride = (mask >> 16) + 1;
        int diagonalStride = rowStride + 1;
        // size*size - 1. (16 - shift) * 2 is the log2 of the texel count; shift 8 gives 16 bits,
        // so 65535 for 256x256.
        int wrapMask = (1 << (16 - shift << 1)) - 1;
        boolean more = true;
        do {
            int z = (int) depth;
            int u = (int) texU & 33554431;
            int v = (int) texV & 33554431;
            int zStep;
            int uStep;
            int vStep;
            int end;
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                float blockU = nextU * blockDepth;
                float blockV = nextV * blockDepth;
                zStep = (int) (blockDepth - depth) >> 4;
                uStep = (int) (blockU - texU) >> 4;
                vStep = (int) (blockV - texV) >> 4;
                depth = blockDepth;
                texU = blockU;
                texV = blockV;
                nextZ += gradZdx16;
                nextU += gradUdx16;
                nextV += gradVdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                nextZ = rightZ;
                float blockDepth = 65536.000f / nextZ;
                float blockU = blockDepth * rightTexU;
                float blockV = blockDepth * rightTexV;
                float reciprocal = reciprocals[remainder];
                zStep = (int) ((blockDepth - depth) * reciprocal);
                uStep = (int) ((blockU - texU) * reciprocal);
                vStep = (int) ((blockV - texV) * reciprocal);
                end = offset + remainder;
                more = false;
            }
            if (opaque) {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int index = (v & mask) >> shift | (u & mask) >> 16;
                        // The top 8 fraction bits of each 16.16 coordinate, 0–255, serve as blend
                        // weights.
                        int fracU = u >> 8 & 0xff;
                        int fracV = v >> 8 & 0xff;
                        int texel = texels[index];
                        int green = texel & 0xff00;
                        int redBlue = texel & 0xff00ff;
                        int below = texels[index + rowStride & wrapMask];
                        // Interpolates along v on the left column first, then the right column the
                        // same way, then blends the two along u.
                        int mixedRedBlue = redBlue + (fracV * ((below & 0xff00ff) - redBlue) >>> 8) & 0xff00ff;
                        int mixedGreen = green + (fracV * ((below & 0xff00) - green) >>> 8) & 0xff00;
                        int right = texels[index + 1 & wrapMask];
                        int rightGreen = right & 0xff00;
                        int rightRedBlue = right & 0xff00ff;
                        int belowRight = texels[index + diagonalStride & wrapMask];
                        pixels[offset] = mixedRedBlue + (fracU * ((rightRedBlue + (fracV * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - mixedRedBlue) >> 8)
                                & 0xff00ff | mixedGreen
                                + (fracU * ((rightGreen + (fracV * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - mixedGreen) >> 8) & 0xff00;
                        depths[offset] = z;
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                }
            } else {
                while (offset < end) {
                    // Only the top-left texel's alpha decides whether the pixel is drawn; the
                    // blended colour itself ignores alpha.
                    if (z < depths[offset] && (texels[(v & mask) >> shift | (u & mask) >> 16] & 0xff000000) != 0) {
                        int index = (v & mask) >> shift | (u & mask) >> 16;
                        int fracU = u >> 8 & 0xff;
                        int fracV = v >> 8 & 0xff;
                        int texel = texels[index];
                        int green = texel & 0xff00;
                        int redBlue = texel & 0xff00ff;
                        int below = texels[index + rowStride & wrapMask];
                        int mixedRedBlue = redBlue + (fracV * ((below & 0xff00ff) - redBlue) >>> 8) & 0xff00ff;
                        int mixedGreen = green + (fracV * ((below & 0xff00) - green) >>> 8) & 0xff00;
                        int right = texels[index + 1 & wrapMask];
                        int rightGreen = right & 0xff00;
                        int rightRedBlue = right & 0xff00ff;
                        int belowRight = texels[index + diagonalStride & wrapMask];
                        pixels[offset] = mixedRedBlue + (fracU * ((rightRedBlue + (fracV * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - mixedRedBlue) >> 8)
                                & 0xff00ff | mixedGreen
                                + (fracU * ((rightGreen + (fracV * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - mixedGreen) >> 8) & 0xff00;
                        depths[offset] = z;
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                }
            }
        } while (more);
    }

    /**
     * Same scheme as clipAgainstLeft, applied to y = 0: [4] is the signed distance, and x is
     * interpolated in its place.
     */
    private final int clipAgainstTop(float[][] input, float[][] output, int count) {
        float[] previous = input[count - 1];
        float previousDistance = previous[4];
        boolean previousInside = (previousDistance >= 0.000f);
        int index = 0;
        int outCount = 0;
        for (; index < count; index++) {
            float[] current = input[index];
            float distance = current[4];
            boolean inside = (distance >= 0.000f);
            if (previousInside != inside) {
                float t = previousDistance / (previousDistance - distance);
                float[] clipped = clipPool[clipCount++];
                clipped[4] = 0.000f;
                clipped[3] = (current[3] - previous[3]) * t + previous[3];
                clipped[5] = (current[5] - previous[5]) * t + previous[5];
                if (hasUv) {
                    clipped[11] = (current[11] - previous[11]) * t + previous[11];
                    clipped[12] = (current[12] - previous[12]) * t + previous[12];
                }
                if (hasColors) {
                    clipped[6] = (current[6] - previous[6]) * t + previous[6];
                    clipped[7] = (current[7] - previous[7]) * t + previous[7];
                    clipped[8] = (current[8] - previous[8]) * t + previous[8];
                }
                output[outCount++] = clipped;
            }
            if (inside) {
                output[outCount++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
        }
        return outCount;
    }

    /**
     * Takes a bilinear sample as in drawBilinearSpan, modulates it by the interpolated colour,
     * then mixes it with the existing pixel by blendWeight. Blended pixels must pass the depth
     * test but do not write depth, so later surfaces behind them can still draw over them.
     */
    private final void drawBlendedLitBilinearSpan(int[] pixels, int[] depths, int[] texels) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float nextU = leftTexU + gradUdx16;
        float nextV = leftTexV + gradVdx16;
        float depth = 65536.000f / leftZ;
        float texU = leftTexU * depth;
        float texV = leftTexV * depth;
        int lightR = (int) (leftR * 1.671168e+07f);
        int lightRStep = (int) (gradRdx * 1.671168e+07f);
        int lightG = (int) (leftG * 1.671168e+07f);
        int lightGStep = (int) (gradGdx * 1.671168e+07f);
        int lightB = (int) (leftB * 1.671168e+07f);
        int lightBStep = (int) (gradBdx * 1.671168e+07f);
        if (lightR < 0) {
            lightR = 0;
        }
        if (lightG < 0) {
            lightG = 0;
        }
        if (lightB < 0) {
            lightB = 0;
        }
        int blocks = width >> 4;
        int remainder = width & 15;
        int mask = textureMask;
        int shift = textureShift;
        boolean opaque = textureOpaque;
        int rowStride = (mask >> 16) + 1;
        int diagonalStride = rowStride + 1;
        int wrapMask = (1 << (16 - shift << 1)) - 1;
        boolean more = true;
        do {
            int z = (int) depth;
            int u = (int) texU & 33554431;
            int v = (int) texV & 33554431;
            int zStep;
            int uStep;
            int vStep;
            int end;
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                float blockU = nextU * blockDepth;
                float blockV = nextV * blockDepth;
                zStep = (int) (blockDepth - depth) >> 4;
                uStep = (int) (blockU - texU) >> 4;
                vStep = (int) (blockV - texV) >> 4;
                depth = blockDepth;
                texU = blockU;
                texV = blockV;
                nextZ += gradZdx16;
                nextU += gradUdx16;
                nextV += gradVdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                nextZ = rightZ;
                float blockDepth = 65536.000f / nextZ;
                float blockU = blockDepth * rightTexU;
                float blockV = blockDepth * rightTexV;
                float reciprocal = reciprocals[remainder];
                zStep = (int) ((blockDepth - depth) * reciprocal);
                uStep = (int) ((blockU - texU) * reciprocal);
                vStep = (int) ((blockV - texV) * reciprocal);
                end = offset + remainder;
                more = false;
            }
            if (opaque) {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int index = (v & mask) >> shift | (u & mask) >> 16;
                        int fracU = u >> 8 & 0xff;
                        int fracV = v >> 8 & 0xff;
                        int texel = texels[index];
                        int green = texel & 0xff00;
                        int redBlue = texel & 0xff00ff;
                        int below = texels[index + rowStride & wrapMask];
                        int mixedRedBlue = redBlue + (fracV * ((below & 0xff00ff) - redBlue) >>> 8) & 0xff00ff;
                        int mixedGreen = green + (fracV * ((below & 0xff00) - green) >>> 8) & 0xff00;
                        int right = texels[index + 1 & wrapMask];
                        int rightGreen = right & 0xff00;
                        int rightRedBlue = right & 0xff00ff;
                        int belowRight = texels[index + diagonalStride & wrapMask];
                        int filtered = mixedRedBlue + (fracU * ((rightRedBlue + (fracV * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - mixedRedBlue) >> 8)
                                & 0xff00ff | mixedGreen
                                + (fracU * ((rightGreen + (fracV * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - mixedGreen) >> 8) & 0xff00;
                        // Multiplies each filtered channel by the light's integer part (0–255) and
                        // divides by 256. The unsigned shift keeps the product usable even when it
                        // passes 2^31. Example: red 255 under light 255 gives 0xFF0000 * 255 >>> 8
                        // = 0xFE0100, masked to 0xFE0000, which is red 254. Blue multiplies by the
                        // full 16.16 light and shifts by 24, also giving 254.
                        int shadedR = (filtered & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                        int shadedG = (filtered & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                        int shadedB = (filtered & 0xff) * lightB >>> 24;
                        int existing = pixels[offset];
                        // Applies the same alpha mix as the blended shaded span, channel by
                        // channel.
                        int outR = (shadedR >> 8) * blendInverse + ((existing & 0xff0000) >> 8) * blendWeight & 0xffff0000;
                        int outG = shadedG * blendInverse + (existing & 0xff00) * blendWeight >> 8 & 0xffff00;
                        int outB = shadedB * blendInverse + (existing & 0xff) * blendWeight >> 8;
                        if (outR > 16711680) {
                            outR = 16711680;
                        }
                        if (outG > 65280) {
                            outR = 65280;
                        }
                        if (outB > 255) {
                            outR = 255;
                        }
                        pixels[offset] = outR | outG | outB;
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            } else {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int texel = texels[(v & mask) >> shift | (u & mask) >> 16];
                        if ((texel & 0xff000000) != 0) {
                            int index = (v & mask) >> shift | (u & mask) >> 16;
                            int fracU = u >> 8 & 0xff;
                            int fracV = v >> 8 & 0xff;
                            int green = texel & 0xff00;
                            int redBlue = texel & 0xff00ff;
                            int below = texels[index + rowStride & wrapMask];
                            int mixedRedBlue = redBlue + (fracV * ((below & 0xff00ff) - redBlue) >>> 8) & 0xff00ff;
                            int mixedGreen = green + (fracV * ((below & 0xff00) - green) >>> 8) & 0xff00;
                            int right = texels[index + 1 & wrapMask];
                            int rightGreen = right & 0xff00;
                            int rightRedBlue = right & 0xff00ff;
                            int belowRight = texels[index + diagonalStride & wrapMask];
                            int filtered = mixedRedBlue
                                    + (fracU * ((rightRedBlue + (fracV * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - mixedRedBlue) >> 8)
                                    & 0xff00ff | mixedGreen
                                    + (fracU * ((rightGreen + (fracV * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - mixedGreen) >> 8) & 0xff00;
                            int shadedR = (filtered & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                            int shadedG = (filtered & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                            int shadedB = (filtered & 0xff) * lightB >>> 24;
                            int existing = pixels[offset];
                            int outR = (shadedR >> 8) * blendInverse + ((existing & 0xff0000) >> 8) * blendWeight & 0xffff0000;
                            int outG = shadedG * blendInverse + (existing & 0xff00) * blendWeight >> 8 & 0xffff00;
                            int outB = shadedB * blendInverse + (existing & 0xff) * blendWeight >> 8;
                            if (outR > 16711680) {
                                outR = 16711680;
                            }
                            if (outG > 65280) {
                                outR = 65280;
                            }
                            if (outB > 255) {
                                outR = 255;
                            }
                            pixels[offset] = outR | outG | outB;
                        }
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            }
        } while (more);
    }

    /**
     * Does nothing; the only consumer kept is the one passed to startProduction.
     */
    public final void addConsumer(ImageConsumer imageConsumer) {
    }

    /**
     * Clips against y = bufferHeight with distance bufferHeight - [4]. New vertices land exactly
     * on that line, and vertices on it are kept.
     */
    private int clipAgainstBottom(float[][] input, float[][] output, int count) {
        float[] previous = input[count - 1];
        float previousDistance = bufferHeight - previous[4];
        boolean previousInside = (previousDistance >= 0.000f);
        int index = 0;
        int outCount = 0;
        for (; index < count; index++) {
            float[] current = input[index];
            float distance = bufferHeight - current[4];
            boolean inside = (distance >= 0.000f);
            if (previousInside != inside) {
                float t = previousDistance / (previousDistance - distance);
                float[] clipped = clipPool[clipCount++];
                clipped[4] = bufferHeight;
                clipped[3] = (current[3] - previous[3]) * t + previous[3];
                clipped[5] = (current[5] - previous[5]) * t + previous[5];
                if (hasUv) {
                    clipped[11] = (current[11] - previous[11]) * t + previous[11];
                    clipped[12] = (current[12] - previous[12]) * t + previous[12];
                }
                if (hasColors) {
                    clipped[6] = (current[6] - previous[6]) * t + previous[6];
                    clipped[7] = (current[7] - previous[7]) * t + previous[7];
                    clipped[8] = (current[8] - previous[8]) * t + previous[8];
                }
                output[outCount++] = clipped;
            }
            if (inside) {
                output[outCount++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
        }
        return outCount;
    }

    /**
     * Moves both edges down one row after a span: first the floored x steps with their per-row
     * attribute steps, then a DDA carry. When a fraction reaches its denominator, x gains a column
     * and the attributes gain one x gradient, keeping them on the attribute plane at the new
     * pixel. Only the left side tracks colour and the row base, because spans read those from the
     * left end only.
     */
    private final void stepSpanState() {
        leftX += leftXStep;
        leftRowBase += bufferWidth;
        leftRows--;
        leftZ += leftZStep;
        rightX += rightXStep;
        rightRows--;
        rightZ += rightZStep;
        if (hasUv) {
            leftTexU += leftTexUStep;
            leftTexV += leftTexVStep;
            rightTexU += rightTexUStep;
            rightTexV += rightTexVStep;
        }
        if (hasColors) {
            leftR += leftRStep;
            leftG += leftGStep;
            leftB += leftBStep;
        }
        leftXFrac += leftXFracStep;
        // Example: with leftDenom 48 and leftXFracStep 20, the fraction runs 20, 40, 60→12, 32,
        // 52→4, so it carries an extra column on every second or third row, 20/48 of a column per
        // row on average.
        if (leftXFrac >= leftDenom) {
            leftX++;
            leftXFrac -= leftDenom;
            leftZ += gradZdx;
            if (hasUv) {
                leftTexU += gradUdx;
                leftTexV += gradVdx;
            }
            if (hasColors) {
                leftR += gradRdx;
                leftG += gradGdx;
                leftB += gradBdx;
            }
        }
        rightXFrac += rightXFracStep;
        if (rightXFrac >= rightDenom) {
            rightX++;
            rightXFrac -= rightDenom;
            rightZ += gradZdx;
            if (hasUv) {
                rightTexU += gradUdx;
                rightTexV += gradVdx;
            }
        }
    }

    /**
     * Takes a bilinear sample, modulates it by the interpolated colour, and writes colour and
     * depth for each pixel that passes the depth test. Transparent textures skip samples whose
     * top-left texel has zero alpha.
     */
    private final void drawLitBilinearSpan(int[] pixels, int[] depths, int[] texels) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float nextU = leftTexU + gradUdx16;
        float nextV = leftTexV + gradVdx16;
        float depth = 65536.000f / leftZ;
        float texU = leftTexU * depth;
        float texV = leftTexV * depth;
        int lightR = (int) (leftR * 1.671168e+07f);
        int lightRStep = (int) (gradRdx * 1.671168e+07f);
        int lightG = (int) (leftG * 1.671168e+07f);
        int lightGStep = (int) (gradGdx * 1.671168e+07f);
        int lightB = (int) (leftB * 1.671168e+07f);
        int lightBStep = (int) (gradBdx * 1.671168e+07f);
        if (lightR < 0) {
            lightR = 0;
        }
        if (lightG < 0) {
            lightG = 0;
        }
        if (lightB < 0) {
            lightB = 0;
        }
        int blocks = width >> 4;
        int remainder = width & 15;
        int mask = textureMask;
        int shift = textureShift;
        boolean opaque = textureOpaque;
        int rowStride = (mask >> 16) + 1;
        int diagonalStride = rowStride + 1;
        int wrapMask = (1 << (16 - shift << 1)) - 1;
        boolean more = true;
        do {
            int z = (int) depth;
            int u = (int) texU & 33554431;
            int v = (int) texV & 33554431;
            int zStep;
            int uStep;
            int vStep;
            int end;
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                float blockU = nextU * blockDepth;
                float blockV = nextV * blockDepth;
                zStep = (int) (blockDepth - depth) >> 4;
                uStep = (int) (blockU - texU) >> 4;
                vStep = (int) (blockV - texV) >> 4;
                depth = blockDepth;
                texU = blockU;
                texV = blockV;
                nextZ += gradZdx16;
                nextU += gradUdx16;
                nextV += gradVdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                nextZ = rightZ;
                float blockDepth = 65536.000f / nextZ;
                float blockU = blockDepth * rightTexU;
                float blockV = blockDepth * rightTexV;
                float reciprocal = reciprocals[remainder];
                zStep = (int) ((blockDepth - depth) * reciprocal);
                uStep = (int) ((blockU - texU) * reciprocal);
                vStep = (int) ((blockV - texV) * reciprocal);
                end = offset + remainder;
                more = false;
            }
            if (opaque) {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int index = (v & mask) >> shift | (u & mask) >> 16;
                        int fracU = u >> 8 & 0xff;
                        int fracV = v >> 8 & 0xff;
                        int texel = texels[index];
                        int green = texel & 0xff00;
                        int redBlue = texel & 0xff00ff;
                        int below = texels[index + rowStride & wrapMask];
                        int mixedRedBlue = redBlue + (fracV * ((below & 0xff00ff) - redBlue) >>> 8) & 0xff00ff;
                        int mixedGreen = green + (fracV * ((below & 0xff00) - green) >>> 8) & 0xff00;
                        int right = texels[index + 1 & wrapMask];
                        int rightGreen = right & 0xff00;
                        int rightRedBlue = right & 0xff00ff;
                        int belowRight = texels[index + diagonalStride & wrapMask];
                        int filtered = mixedRedBlue + (fracU * ((rightRedBlue + (fracV * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - mixedRedBlue) >> 8)
                                & 0xff00ff | mixedGreen
                                + (fracU * ((rightGreen + (fracV * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - mixedGreen) >> 8) & 0xff00;
                        int shadedR = (filtered & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                        int shadedG = (filtered & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                        int shadedB = (filtered & 0xff) * lightB >>> 24;
                        if (shadedR > 16711680) {
                            shadedR = 16711680;
                        }
                        if (shadedG > 65280) {
                            shadedR = 65280;
                        }
                        if (shadedB > 255) {
                            shadedR = 255;
                        }
                        pixels[offset] = shadedR | shadedG | shadedB;
                        depths[offset] = z;
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            } else {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int texel = texels[(v & mask) >> shift | (u & mask) >> 16];
                        if ((texel & 0xff000000) != 0) {
                            int index = (v & mask) >> shift | (u & mask) >> 16;
                            int fracU = u >> 8 & 0xff;
                            int fracV = v >> 8 & 0xff;
                            int green = texel & 0xff00;
                            int redBlue = texel & 0xff00ff;
                            int below = texels[index + rowStride & wrapMask];
                            int mixedRedBlue = redBlue + (fracV * ((below & 0xff00ff) - redBlue) >>> 8) & 0xff00ff;
                            int mixedGreen = green + (fracV * ((below & 0xff00) - green) >>> 8) & 0xff00;
                            int right = texels[index + 1 & wrapMask];
                            int rightGreen = right & 0xff00;
                            int rightRedBlue = right & 0xff00ff;
                            int belowRight = texels[index + diagonalStride & wrapMask];
                            int filtered = mixedRedBlue
                                    + (fracU * ((rightRedBlue + (fracV * ((belowRight & 0xff00ff) - rightRedBlue) >> 8) & 0xff00ff) - mixedRedBlue) >> 8)
                                    & 0xff00ff | mixedGreen
                                    + (fracU * ((rightGreen + (fracV * ((belowRight & 0xff00) - rightGreen) >> 8) & 0xff00) - mixedGreen) >> 8) & 0xff00;
                            int shadedR = (filtered & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                            int shadedG = (filtered & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                            int shadedB = (filtered & 0xff) * lightB >>> 24;
                            if (shadedR > 16711680) {
                                shadedR = 16711680;
                            }
                            if (shadedG > 65280) {
                                shadedR = 65280;
                            }
                            if (shadedB > 255) {
                                shadedR = 255;
                            }
                            pixels[offset] = shadedR | shadedG | shadedB;
                            depths[offset] = z;
                        }
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            }
        } while (more);
    }

    /**
     * Modulates a point-sampled texel by the interpolated colour and mixes it with the existing
     * pixel. Depth is tested but not written.
     */
    private final void drawBlendedLitTexturedSpan(int[] pixels, int[] depths, int[] texels) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float nextU = leftTexU + gradUdx16;
        float nextV = leftTexV + gradVdx16;
        float depth = 65536.000f / leftZ;
        float texU = leftTexU * depth;
        float texV = leftTexV * depth;
        int lightR = (int) (leftR * 1.671168e+07f);
        int lightRStep = (int) (gradRdx * 1.671168e+07f);
        int lightG = (int) (leftG * 1.671168e+07f);
        int lightGStep = (int) (gradGdx * 1.671168e+07f);
        int lightB = (int) (leftB * 1.671168e+07f);
        int lightBStep = (int) (gradBdx * 1.671168e+07f);
        if (lightR < 0) {
            lightR = 0;
        }
        if (lightG < 0) {
            lightG = 0;
        }
        if (lightB < 0) {
            lightB = 0;
        }
        int blocks = width >> 4;
        int remainder = width & 15;
        int mask = textureMask;
        int shift = textureShift;
        boolean opaque = textureOpaque;
        boolean more = true;
        do {
            int z = (int) depth;
            int u = (int) texU & 33554431;
            int v = (int) texV & 33554431;
            int zStep;
            int uStep;
            int vStep;
            int end;
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                float blockU = nextU * blockDepth;
                float blockV = nextV * blockDepth;
                zStep = (int) (blockDepth - depth) >> 4;
                uStep = (int) (blockU - texU) >> 4;
                vStep = (int) (blockV - texV) >> 4;
                depth = blockDepth;
                texU = blockU;
                texV = blockV;
                nextZ += gradZdx16;
                nextU += gradUdx16;
                nextV += gradVdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                nextZ = rightZ;
                float blockDepth = 65536.000f / nextZ;
                float blockU = blockDepth * rightTexU;
                float blockV = blockDepth * rightTexV;
                float reciprocal = reciprocals[remainder];
                zStep = (int) ((blockDepth - depth) * reciprocal);
                uStep = (int) ((blockU - texU) * reciprocal);
                vStep = (int) ((blockV - texV) * reciprocal);
                end = offset + remainder;
                more = false;
            }
            if (opaque) {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int texel = texels[(v & mask) >> shift | (u & mask) >> 16];
                        int shadedR = (texel & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                        int shadedG = (texel & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                        int shadedB = (texel & 0xff) * lightB >>> 24;
                        int existing = pixels[offset];
                        int outR = (shadedR >> 8) * blendInverse + ((existing & 0xff0000) >> 8) * blendWeight & 0xffff0000;
                        int outG = shadedG * blendInverse + (existing & 0xff00) * blendWeight >> 8 & 0xffff00;
                        int outB = shadedB * blendInverse + (existing & 0xff) * blendWeight >> 8;
                        if (outR > 16711680) {
                            outR = 16711680;
                        }
                        if (outG > 65280) {
                            outR = 65280;
                        }
                        if (outB > 255) {
                            outR = 255;
                        }
                        pixels[offset] = outR | outG | outB;
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            } else {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int texel = texels[(v & mask) >> shift | (u & mask) >> 16];
                        if ((texel & 0xff000000) != 0) {
                            int shadedR = (texel & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                            int shadedG = (texel & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                            int shadedB = (texel & 0xff) * lightB >>> 24;
                            int existing = pixels[offset];
                            int outR = (shadedR >> 8) * blendInverse + ((existing & 0xff0000) >> 8) * blendWeight & 0xffff0000;
                            int outG = shadedG * blendInverse + (existing & 0xff00) * blendWeight >> 8 & 0xffff00;
                            int outB = shadedB * blendInverse + (existing & 0xff) * blendWeight >> 8;
                            if (outR > 16711680) {
                                outR = 16711680;
                            }
                            if (outG > 65280) {
                                outR = 65280;
                            }
                            if (outB > 255) {
                                outR = 255;
                            }
                            pixels[offset] = outR | outG | outB;
                        }
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            }
        } while (more);
    }

    /**
     * Clips against x = bufferWidth with distance bufferWidth - [3], so vertices exactly on the
     * edge are kept and new ones land on it.
     */
    private final int clipAgainstRight(float[][] input, float[][] output, int count) {
        float[] previous = input[count - 1];
        float previousDistance = bufferWidth - previous[3];
        boolean previousInside = (previousDistance >= 0.000f);
        int index = 0;
        int outCount = 0;
        for (; index < count; index++) {
            float[] current = input[index];
            float distance = bufferWidth - current[3];
            boolean inside = (distance >= 0.000f);
            if (previousInside != inside) {
                float t = previousDistance / (previousDistance - distance);
                float[] clipped = clipPool[clipCount++];
                clipped[3] = bufferWidth;
                clipped[4] = (current[4] - previous[4]) * t + previous[4];
                clipped[5] = (current[5] - previous[5]) * t + previous[5];
                if (hasUv) {
                    clipped[11] = (current[11] - previous[11]) * t + previous[11];
                    clipped[12] = (current[12] - previous[12]) * t + previous[12];
                }
                if (hasColors) {
                    clipped[6] = (current[6] - previous[6]) * t + previous[6];
                    clipped[7] = (current[7] - previous[7]) * t + previous[7];
                    clipped[8] = (current[8] - previous[8]) * t + previous[8];
                }
                output[outCount++] = clipped;
            }
            if (inside) {
                output[outCount++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
        }
        return outCount;
    }

    /**
     * Draws an untextured, unshaded span in white (0xFFFFFF), with the same 16-pixel
     * perspective-corrected depth as the other spans.
     */
    private final void drawFlatSpan(int[] pixels, int[] depths) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float depth = 65536.000f / leftZ;
        int color = 16777215;
        int blocks = width >> 4;
        int remainder = width & 15;
        boolean more = true;
        do {
            int z = (int) depth;
            int zStep;
            int end;
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                zStep = (int) (blockDepth - depth) >> 4;
                depth = blockDepth;
                nextZ += gradZdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                nextZ = rightZ;
                zStep = (int) ((65536.000f / nextZ - depth) * reciprocals[remainder]);
                end = offset + remainder;
                more = false;
            }
            while (offset < end) {
                if (z < depths[offset]) {
                    pixels[offset] = color;
                    depths[offset] = z;
                }
                offset++;
                z += zStep;
            }
        } while (more);
    }

    /**
     * Reports the canvas width from getSize, not the render buffer width, which differs in modes
     * 1–3.
     */
    public int getWidth() {
        return getSize().width;
    }

    /**
     * Sets header[4]; setRenderState ORs it with the global setBilinear flag the next time this
     * texture is selected.
     */
    public void setTextureBilinear(int texture, boolean enabled) {
        textures[texture][0][4] = enabled ? 1 : 0;
    }

    /**
     * Multiplies a point-sampled texel by the interpolated colour, scaling each channel by the
     * light as in drawBlendedLitBilinearSpan, and writes colour and depth. Transparent textures
     * skip texels with zero alpha.
     */
    private final void drawLitTexturedSpan(int[] pixels, int[] depths, int[] texels) {
        int width = rightX - leftX;
        if (width <= 0) {
            return;
        }
        int offset = leftRowBase + leftX;
        float nextZ = leftZ + gradZdx16;
        float nextU = leftTexU + gradUdx16;
        float nextV = leftTexV + gradVdx16;
        float depth = 65536.000f / leftZ;
        float texU = leftTexU * depth;
        float texV = leftTexV * depth;
        int lightR = (int) (leftR * 1.671168e+07f);
        int lightRStep = (int) (gradRdx * 1.671168e+07f);
        int lightG = (int) (leftG * 1.671168e+07f);
        int lightGStep = (int) (gradGdx * 1.671168e+07f);
        int lightB = (int) (leftB * 1.671168e+07f);
        int lightBStep = (int) (gradBdx * 1.671168e+07f);
        if (lightR < 0) {
            lightR = 0;
        }
        if (lightG < 0) {
            lightG = 0;
        }
        if (lightB < 0) {
            lightB = 0;
        }
        int blocks = width >> 4;
        int remainder = width & 15;
        int mask = textureMask;
        int shift = textureShift;
        boolean opaque = textureOpaque;
        boolean more = true;
        do {
            int z = (int) depth;
            int u = (int) texU & 33554431;
            int v = (int) texV & 33554431;
            int zStep;
            int uStep;
            int vStep;
            int end;
            if (blocks-- > 0) {
                float blockDepth = 65536.000f / nextZ;
                float blockU = nextU * blockDepth;
                float blockV = nextV * blockDepth;
                zStep = (int) (blockDepth - depth) >> 4;
                uStep = (int) (blockU - texU) >> 4;
                vStep = (int) (blockV - texV) >> 4;
                depth = blockDepth;
                texU = blockU;
                texV = blockV;
                nextZ += gradZdx16;
                nextU += gradUdx16;
                nextV += gradVdx16;
                end = offset + 16;
            } else {
                if (remainder == 0) {
                    return;
                }
                nextZ = rightZ;
                float blockDepth = 65536.000f / nextZ;
                float blockU = blockDepth * rightTexU;
                float blockV = blockDepth * rightTexV;
                float reciprocal = reciprocals[remainder];
                zStep = (int) ((blockDepth - depth) * reciprocal);
                uStep = (int) ((blockU - texU) * reciprocal);
                vStep = (int) ((blockV - texV) * reciprocal);
                end = offset + remainder;
                more = false;
            }
            if (opaque) {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int texel = texels[(v & mask) >> shift | (u & mask) >> 16];
                        int shadedR = (texel & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                        int shadedG = (texel & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                        int shadedB = (texel & 0xff) * lightB >>> 24;
                        if (shadedR > 16711680) {
                            shadedR = 16711680;
                        }
                        if (shadedG > 65280) {
                            shadedR = 65280;
                        }
                        if (shadedB > 255) {
                            shadedR = 255;
                        }
                        pixels[offset] = shadedR | shadedG | shadedB;
                        depths[offset] = z;
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            } else {
                while (offset < end) {
                    if (z < depths[offset]) {
                        int texel = texels[(v & mask) >> shift | (u & mask) >> 16];
                        if ((texel & 0xff000000) != 0) {
                            int shadedR = (texel & 0xff0000) * (lightR >>> 16) >>> 8 & 0xff0000;
                            int shadedG = (texel & 0xff00) * (lightG >>> 16) >>> 8 & 0xff00;
                            int shadedB = (texel & 0xff) * lightB >>> 24;
                            if (shadedR > 16711680) {
                                shadedR = 16711680;
                            }
                            if (shadedG > 65280) {
                                shadedR = 65280;
                            }
                            if (shadedB > 255) {
                                shadedR = 255;
                            }
                            pixels[offset] = shadedR | shadedG | shadedB;
                            depths[offset] = z;
                        }
                    }
                    offset++;
                    z += zStep;
                    u += uStep;
                    v += vStep;
                    lightR += lightRStep;
                    lightG += lightGStep;
                    lightB += lightBStep;
                }
            }
        } while (more);
    }

    /**
     * Selects the state for the drawFace calls that follow: a texture id, or -1 for none; whether
     * vertex colours are used; and alpha as the weight of the existing pixel. Example: alpha 0.25
     * gives blendWeight 64 and blendInverse 192. A texture without an image yet leaves hasUv
     * false, so it draws untextured.
     */
    public void setRenderState(int texture, boolean shaded, float alpha) {
        // -1 turns texturing off but leaves the previous texture fields and bilinearOn as they
        // were.
        if (texture == -1) {
            hasUv = false;
        } else {
            int[][] entry = textures[texture];
            textureOpaque = (entry[0][0] == 0);
            textureScale = entry[0][1];
            textureMask = entry[0][2];
            textureShift = entry[0][3];
            textureData = entry[1];
            hasUv = (textureData != null);
            // Bilinear filtering applies when either the texture's own flag or the global request
            // is set.
            bilinearOn = (entry[0][4] == 1) | bilinearRequested;
        }
        hasColors = shaded;
        blendWeight = (int) (alpha * 256.000f);
        blendInverse = 256 - blendWeight;
        noBlend = (blendWeight == 0);
    }

    /**
     * Returns the first free slot, or appends a new one by growing the table. The new header is
     * zero except [3] = -1, with no texels, until setTextureImage fills it.
     */
    public int createTexture() {
        int slot = -1;
        for (int index = 0; index < textures.length; index++) {
            if (textures[index] == null) {
                slot = index;
                break;
            }
        }
        if (slot == -1) {
            slot = textureCount++;
            textures = grow(textures);
        }
        textures[slot] = new int[2][];
        textures[slot][0] = new int[5];
        textures[slot][1] = null;
        textures[slot][0][3] = -1;
        textures[slot][0][4] = 0;
        return slot;
    }

    /**
     * Stores the result of a3dCORE.verifyLicense; paint draws the logo while that result is false.
     */
    public final void setKeyCode(String key) {
        keyValid = a3dCORE.verifyLicense(key);
    }

    /**
     * Picks the resolution scale from the render mode, loads the logo image and starts with an
     * empty texture table. beginScene allocates the buffers later.
     */
    protected a3dSWH(int renderMode) {
        mode = renderMode;
        if (mode == 1 || mode == 2) {
            scale = 0.500f;
        } else if (mode == 3) {
            scale = 2.000f;
        } else {
            scale = 1.000f;
        }
        loadLogo();
        resetDevice();
    }

    /**
     * Composes the last produced frame, the overlay component and, without a valid key, the logo
     * into the back buffer, then copies it to the screen with one drawImage. Before the first
     * beginScene on a canvas with non-zero size, the offscreen image is null and nothing is
     * painted.
     */
    public final void paint(Graphics graphics) {
        if (offscreenImage != null) {
            if (bufferImage != null) {
                if (mode == 2) {
                    // Mode 2 renders at half size, so the image is stretched to the canvas size
                    // here.
                    offscreenGraphics.drawImage(bufferImage, 0, 0, sceneWidth, sceneHeight, null);
                } else {
                    offscreenGraphics.drawImage(bufferImage, 0, 0, null);
                }
            }
            if (overlayComponent != null) {
                overlayComponent.paint(offscreenGraphics);
            }
            if (!keyValid) {
                offscreenGraphics.drawImage(logo, 4, sceneHeight * 3 / 4, null);
            }
            graphics.drawImage(offscreenImage, 0, 0, null);
        }
    }

    /**
     * Filter 0 writes the output in place. Filters 1 and 2 need a separate output array, because
     * applyFilter reads neighbours or the previous frame while it writes. Other values leave
     * drawPixels unchanged.
     */
    public final void setFilter(int filter) {
        filterMode = filter;
        if (screenPixels != null) {
            switch (filterMode) {
                case 0  :
                    drawPixels = screenPixels;
                    break;
                case 1  :
                case 2  :
                    drawPixels = new int[screenPixels.length];
                    break;
            }
        }
    }

    /**
     * Blends the frame toward the fog colour by depth. Start and end are converted with the same
     * 65536 / (perspectiveScale * eyepoint) factor that links a near-clipped vertex's [5] to the
     * depth buffer, so nearDepth is the depth such a vertex would get at camera z = fogStart.
     * Pixels nearer than nearDepth keep their colour. Pixels at or beyond farDepth become the fog
     * colour, including untouched background at Integer.MAX_VALUE.
     */
    private void applyFog() {
        int nearDepth = (int) (-fogStart * 65536.000f / (perspectiveScale * eyepoint));
        int farDepth = (int) (-fogEnd * 65536.000f / (perspectiveScale * eyepoint));
        int red = (int) (fogR * 255.000f);
        int green = (int) (fogG * 255.000f);
        int blue = (int) (fogB * 255.000f);
        int range = farDepth - nearDepth;
        int fogColor = red << 16 | green << 8 | blue;
        int index;
        int depth;
        if (fogMode == 0) {
            index = screenPixels.length;
            while (--index >= 0) {
                depth = zBuffer[index];
                if (depth >= nearDepth) {
                    if (depth >= farDepth) {
                        screenPixels[index] = fogColor;
                    } else {
                        // weight is the share of scene colour kept. Example: nearDepth 1000,
                        // farDepth 3000 and depth 2500 give 256*500/2000 = 64, so the result is
                        // 25% scene and 75% fog.
                        int weight = 256 * (farDepth - depth) / range;
                        int pixel = screenPixels[index];
                        int inverse = 256 - weight;
                        screenPixels[index] = ((red * inverse) + weight * ((pixel >> 16) & 255) >> 8) << 16 | ((green * inverse) + weight * ((pixel >> 8) & 255) >> 8) << 8 | ((blue * inverse) + weight * (pixel & 255) >> 8);
                    }
                }
            }
        } else {
            index = screenPixels.length;
            while (--index >= 0) {
                depth = zBuffer[index];
                if (depth >= nearDepth) {
                    if (depth >= farDepth) {
                        screenPixels[index] = fogColor;
                    } else {
                        // Any fogMode other than 0 uses weight = 256 * exp((nearDepth - depth) /
                        // (farDepth - depth)), which falls from 256 at nearDepth toward 0 as depth
                        // nears farDepth.
                        int weight = (int) (256.0 * Math.exp((float) (nearDepth - depth) / (farDepth - depth)));
                        int pixel = screenPixels[index];
                        int inverse = 256 - weight;
                        screenPixels[index] = ((red * inverse) + weight * ((pixel >> 16) & 255) >> 8) << 16 | ((green * inverse) + weight * ((pixel >> 8) & 255) >> 8) << 8 | ((blue * inverse) + weight * (pixel & 255) >> 8);
                    }
                }
            }
        }
    }

    public final boolean isConsumer(ImageConsumer imageConsumer) {
        return false;
    }

    public final void removeConsumer(ImageConsumer imageConsumer) {
    }

    /**
     * Scan-converts a convex polygon that has already been clipped to the buffer. Gradients come
     * from its first three vertices. Both edge chains start at the topmost vertex: the left chain
     * walks forward through the list and the right chain backward. Each row draws one span chosen
     * by spanMode, then stepSpanState advances. Whenever a chain runs out of rows, its next edge
     * is set up, until all count edges are used.
     */
    private final void rasterizeEdges(float[][] polygon, int count, int spanMode) {
        computeGradients(polygon);
        // duplicate the vertex list so edges can be walked past the end
        System.arraycopy(polygon, 0, polygon, count, count);
        // The copy fills slots count to 2*count-1, so the arrays need room for twice the vertex
        // count; 20 slots cover 10 vertices. The top vertex is the one with the smallest screen y.
        int top = 0;
        for (int index = 1; index < count; index++) {
            if (polygon[index][4] < polygon[top][4]) {
                top = index;
            }
        }
        // Forward order must run down the left side. If it runs down the right, every span width
        // is zero or negative and nothing is drawn.
        int leftIndex = top;
        // Starting at top + count lets the backward chain step down without wrapping below zero.
        int rightIndex = top + count;
        setupLeftEdge(polygon[leftIndex++], polygon[leftIndex]);
        setupRightEdge(polygon[rightIndex--], polygon[rightIndex]);
        int edgesLeft = count - 1;
        while (true) {
            // A chain with no rows left, such as one on a horizontal edge, is replaced before any
            // span is drawn.
            if (leftRows <= 0 || rightRows <= 0) {
                if (leftRows == 0) {
                    if (--edgesLeft == 0) {
                        return;
                    }
                    setupLeftEdge(polygon[leftIndex++], polygon[leftIndex]);
                }
                // The right chain advances only when it too has no rows, and it uses the same
                // countdown.
                if (rightRows != 0) {
                    continue;
                }
                if (--edgesLeft == 0) {
                    return;
                }
                setupRightEdge(polygon[rightIndex--], polygon[rightIndex]);
                continue;
            }
            int rowBase = leftRowBase;
            // Stops once the rows reach past the end of the buffer.
            if (rowBase >= pixelCount) {
                return;
            }
            // spanMode bits: 1 colour, 2 texture, 4 blending, 8 bilinear. Untextured modes route
            // by the colour bit alone, and drawShadedSpan reads noBlend itself; modes 2, 6, 10 and
            // 14 draw unlit textures.
            switch (spanMode) {
                case 0  :
                case 4  :
                case 8  :
                case 12 :
                    drawFlatSpan(screenPixels, zBuffer);
                    break;
                case 1  :
                case 5  :
                case 9  :
                case 13 :
                    drawShadedSpan(screenPixels, zBuffer);
                    break;
                case 2  :
                case 6  :
                    drawTexturedSpan(screenPixels, zBuffer, textureData);
                    break;
                case 10 :
                case 14 :
                    drawBilinearSpan(screenPixels, zBuffer, textureData);
                    break;
                case 11 :
                    drawLitBilinearSpan(screenPixels, zBuffer, textureData);
                    break;
                case 3  :
                    drawLitTexturedSpan(screenPixels, zBuffer, textureData);
                    break;
                case 7  :
                    drawBlendedLitTexturedSpan(screenPixels, zBuffer, textureData);
                    break;
                case 15 :
                    drawBlendedLitBilinearSpan(screenPixels, zBuffer, textureData);
                    break;
            }
            stepSpanState();
        }
    }

    public final void destroyDevice() {
    }

    /**
     * Reports the canvas height, not the render buffer height.
     */
    public int getHeight() {
        return getSize().height;
    }

    /**
     * Global override: when it is true, every texture samples bilinearly from its next
     * setRenderState onward.
     */
    public final void setBilinear(boolean enabled) {
        bilinearRequested = enabled;
    }

    /**
     * Selects linear fog and turns fog on; start and end go through the depth conversion in
     * applyFog.
     */
    public void setFogLinear(float start, float end, float red, float green, float blue) {
        fogMode = 0;
        fogStart = start;
        fogEnd = end;
        fogR = red;
        fogG = green;
        fogB = blue;
        fogEnabled = true;
    }

    /**
     * Records the consumer and announces the size it will receive. Modes 1 and 3 resample to the
     * canvas size in endScene; the other modes send the render buffer size, and mode 2 is
     * stretched in paint.
     */
    public final void startProduction(ImageConsumer imageConsumer) {
        consumer = imageConsumer;
        if (mode == 1 || mode == 3) {
            consumer.setDimensions(sceneWidth, sceneHeight);
        } else {
            consumer.setDimensions(bufferWidth, bufferHeight);
        }
        consumer.setColorModel(colorModel);
    }

    /**
     * Returns a copy one slot longer; the new last slot is null.
     */
    public int[][][] grow(int[][][] array) {
        int[][][] grown = new int[array.length + 1][][];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    /**
     * Finishes a frame: fog first, then the filter into drawPixels, then the pixels go to the
     * consumer and the canvas repaints at once. Nothing is sent until there is a consumer.
     * setHints(14) is TOPDOWNLEFTRIGHT | COMPLETESCANLINES | SINGLEPASS, and imageComplete(2) is
     * SINGLEFRAMEDONE, which tells the consumer more frames may follow.
     */
    public final void endScene() {
        if (offscreenImage != null) {
            if (fogEnabled) {
                applyFog();
            }
            applyFilter();
            if (consumer != null) {
                consumer.setHints(14);
                if (mode == 1) {
                    // half-size buffer: each pixel is doubled horizontally and written to alternating lines
                    int source = 0;
                    int target = 0;
                    int lineOffset = 0;
                    int[] pixels = drawPixels;
                    int[] output = scanlineBuffer;
                    // With the flag set, each source pixel fills the top-left and bottom-right of
                    // its 2x2 block; otherwise it fills the top-right and bottom-left. The other
                    // two positions keep the previous frame, so the diagonals alternate. Rows line
                    // up when sceneWidth is exactly twice bufferWidth, since target advances
                    // 2*bufferWidth plus sceneWidth per source row.
                    if (interlaceFlag) {
                        target = 0;
                        lineOffset = sceneWidth + 1;
                    } else {
                        target = 1;
                        lineOffset = sceneWidth - 1;
                    }
                    interlaceFlag = !interlaceFlag;
                    int row = 0;
                    while (row < bufferHeight) {
                        int column = 0;
                        while (column < bufferWidth) {
                            int pixel = pixels[source++];
                            output[target + lineOffset] = pixel;
                            output[target] = pixel;
                            target += 2;
                            ++column;
                        }
                        target += sceneWidth;
                        ++row;
                    }
                    consumer.setPixels(0, 0, sceneWidth, sceneHeight, colorModel, scanlineBuffer, 0, sceneWidth);
                } else if (mode == 3) {
                    // double-size buffer: average each 2x2 block
                    int[] pixels = drawPixels;
                    int[] output = scanlineBuffer;
                    int source = 0;
                    int target = 0;
                    int stride = bufferWidth;
                    int row = 0;
                    while (row < sceneHeight) {
                        int column = 0;
                        while (column < sceneWidth) {
                            int topLeft = pixels[source];
                            int topRight = pixels[source + 1];
                            int bottomLeft = pixels[source + stride];
                            int bottomRight = pixels[source + stride + 1];
                            // Each channel is summed in its own masked lane, so the four values
                            // cannot mix channels. After >> 2, the mask keeps the averaged byte
                            // and drops bits that spilled from the channel below.
                            output[target++] = ((((topLeft & 16711680) + (topRight & 16711680) + (bottomLeft & 16711680) + (bottomRight & 16711680)) >> 2) & 16711680) + ((((topLeft & 65280) + (topRight & 65280) + (bottomLeft & 65280) + (bottomRight & 65280)) >> 2) & 65280) + ((((topLeft & 255) + (topRight & 255) + (bottomLeft & 255) + (bottomRight & 255)) >> 2) & 255);
                            source += 2;
                            ++column;
                        }
                        // Skips the odd source row, which was already read through stride.
                        source += stride;
                        ++row;
                    }
                    consumer.setPixels(0, 0, sceneWidth, sceneHeight, colorModel, scanlineBuffer, 0, sceneWidth);
                } else {
                    // Modes 0 and 2 send the render buffer as it is.
                    consumer.setPixels(0, 0, bufferWidth, bufferHeight, colorModel, drawPixels, 0, bufferWidth);
                }
                consumer.imageComplete(2);
                // Repaints at once rather than waiting for the AWT repaint cycle.
                Graphics graphics = getGraphics();
                if (graphics != null) {
                    paint(graphics);
                    graphics.dispose();
                }
            }
        }
    }

    /**
     * Unpacks 83 ints from a3dCORE.hashTable into 332 bytes, most significant byte first, and lets
     * the toolkit decode them as an image, waiting until it has loaded. Any exception is ignored,
     * which leaves logo null.
     */
    private void loadLogo() {
        try {
            byte[] bytes = new byte[332];
            int byteIndex = 0;
            int wordIndex = 0;
            do {
                int word = a3dCORE.hashTable[wordIndex];
                bytes[byteIndex++] = (byte) (word >>> 24 & 255);
                bytes[byteIndex++] = (byte) (word >>> 16 & 255);
                bytes[byteIndex++] = (byte) (word >>> 8 & 255);
                bytes[byteIndex++] = (byte) (word & 255);
            } while (++wordIndex < 83);
            logo = getToolkit().createImage(bytes);
            a3dUTIL.imgWait(logo, this);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps layout managers from shrinking the canvas below 32x32.
     */
    public final Dimension getMinimumSize() {
        return new Dimension(32, 32);
    }

    /**
     * Clips in camera space against z = -clipDistance, keeping vertices at or beyond it ([2] +
     * clipDistance <= 0). A new vertex gets fresh camera coordinates, so it is projected here. Its
     * raw u, v ([9], [10]) are interpolated and then premultiplied, as drawFace does for input
     * vertices. Example: clipDistance 1 and perspectiveScale 200 give a projection of 200, so
     * camera (0.5, 0.25) lands 100 pixels right of and 50 above the centre.
     */
    private final int clipAgainstNear(float[][] input, float[][] output, int count) {
        float[] previous = input[count - 1];
        float previousDistance = previous[2] + clipDistance;
        boolean previousInside = (previousDistance <= 0.000f);
        int index = 0;
        int outCount = 0;
        for (; index < count; index++) {
            float[] current = input[index];
            float distance = current[2] + clipDistance;
            boolean inside = (distance <= 0.000f);
            if (previousInside != inside) {
                float t = previousDistance / (previousDistance - distance);
                float[] clipped = clipPool[clipCount++];
                clipped[2] = -clipDistance;
                clipped[0] = (current[0] - previous[0]) * t + previous[0];
                clipped[1] = (current[1] - previous[1]) * t + previous[1];
                float projection = perspectiveScale / -clipDistance;
                clipped[3] = clipped[0] * projection + centerX;
                clipped[4] = -clipped[1] * projection + centerY;
                // [11] and [12] below become u and v times [5] times textureScale, the same form
                // drawFace builds for input vertices.
                projection *= eyepoint;
                clipped[5] = projection;
                if (hasUv) {
                    clipped[11] = (clipped[9] = (current[9] - previous[9]) * t + previous[9]) * projection * textureScale;
                    clipped[12] = (clipped[10] = (current[10] - previous[10]) * t + previous[10]) * projection * textureScale;
                }
                if (hasColors) {
                    clipped[6] = (current[6] - previous[6]) * t + previous[6];
                    clipped[7] = (current[7] - previous[7]) * t + previous[7];
                    clipped[8] = (current[8] - previous[8]) * t + previous[8];
                }
                output[outCount++] = clipped;
            }
            if (inside) {
                output[outCount++] = current;
            }
            previousInside = inside;
            previous = current;
            previousDistance = distance;
        }
        return outCount;
    }

    /**
     * Returns the live colour array, not a copy; beginScene replaces it when the canvas size
     * changes.
     */
    public final int[] extGetScreen() {
        return screenPixels;
    }

    /**
     * Returns the live depth array, which beginScene also replaces on a resize.
     */
    public final int[] extGetZBuffer() {
        return zBuffer;
    }

    /**
     * Sets the component whose paint method draws over each frame; null turns the overlay off.
     */
    public final void extSetPaint(Component component) {
        overlayComponent = component;
    }

    /**
     * Draws one triangle with the state from setRenderState. The vertex arrays are modified in
     * place: in modes 1–3, screen coordinates and [5] are scaled; [5] gains the eyepoint factor;
     * and [11] and [12] are overwritten. Each call therefore needs freshly filled arrays.
     * clipFlags selects the clip stages: 32 near plane, 2 left, 4 right, 8 top, 16 bottom.
     */
    public final void drawFace(float[] first, float[] second, float[] third, int clipFlags) {
        if (mode != 0) {
            first[3] *= scale;
            first[4] *= scale;
            first[5] *= scale;
            second[3] *= scale;
            second[4] *= scale;
            second[5] *= scale;
            third[3] *= scale;
            third[4] *= scale;
            third[5] *= scale;
        }
        clipCount = 0;
        // Bit 1 colour, 2 texture, 4 blending, 8 bilinear; a lit, textured, bilinear triangle with
        // alpha 0 gives 11.
        int spanMode = (hasColors ? 1 : 0) | (hasUv ? 2 : 0) | (noBlend ? 0 : 4) | (bilinearOn ? 8 : 0);
        first[5] *= eyepoint;
        second[5] *= eyepoint;
        third[5] *= eyepoint;
        // [11] and [12] hold u and v premultiplied by [5] and textureScale, so they interpolate
        // linearly in screen space; the spans divide by [5] again.
        float firstScale = first[5] * textureScale;
        float secondScale = second[5] * textureScale;
        float thirdScale = third[5] * textureScale;
        first[11] = first[9] * firstScale;
        first[12] = first[10] * firstScale;
        second[11] = second[9] * secondScale;
        second[12] = second[10] * secondScale;
        third[11] = third[9] * thirdScale;
        third[12] = third[10] * thirdScale;
        int count = 3;
        float[][] source = clipSrc;
        float[][] target = clipDst;
        target[0] = first;
        target[1] = second;
        target[2] = third;
        float[][] swap;
        // Each stage swaps the lists so that the last output becomes the next input. target always
        // holds the current polygon, even when no stage runs.
        if ((clipFlags & 32) != 0) {
            swap = source;
            source = target;
            target = swap;
            if ((count = clipAgainstNear(source, target, count)) < 3) {
                return;
            }
            // Near clipping creates newly projected vertices that may lie anywhere on screen, so
            // every screen-edge stage is forced on.
            clipFlags |= 126;
        }
        if ((clipFlags & 2) != 0) {
            swap = source;
            source = target;
            target = swap;
            // Fewer than 3 vertices leave no area to draw.
            if ((count = clipAgainstLeft(source, target, count)) < 3) {
                return;
            }
        }
        if ((clipFlags & 4) != 0) {
            swap = source;
            source = target;
            target = swap;
            if ((count = clipAgainstRight(source, target, count)) < 3) {
                return;
            }
        }
        if ((clipFlags & 8) != 0) {
            swap = source;
            source = target;
            target = swap;
            if ((count = clipAgainstTop(source, target, count)) < 3) {
                return;
            }
        }
        if ((clipFlags & 16) != 0) {
            swap = source;
            source = target;
            target = swap;
            if ((count = clipAgainstBottom(source, target, count)) < 3) {
                return;
            }
        }
        rasterizeEdges(target, count, spanMode);
    }

    /**
     * Returns a copy of the input with each character XORed once with a key chosen by its position
     * modulo 5 from a fixed five-entry table.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        boolean pending = (length != 1);
        while (true) {
            while (true) {
                if (pending) {
                    if (index >= length) {
                        return new String(chars);
                    }
                    pending = false;
                } else {
                    char[] buffer = chars;
                    int position = index;
                    while (true) {
                        char current = buffer[position];
                        int key;
                        switch (index % 5) {
                            case 0  :
                                key = 19;
                                break;
                            case 1  :
                                key = 63;
                                break;
                            case 2  :
                                key = 103;
                                break;
                            case 3  :
                                key = 6;
                                break;
                            default  :
                                key = 90;
                                break;
                        }
                        buffer[position] = (char) (current ^ key);
                        ++index;
                        if (length != 0) {
                            pending = true;
                            break;
                        }
                        buffer = chars;
                        position = length;
                    }
                }
            }
        }
    }

    /**
     * Finds the screen-space x and y derivatives of [5], u*w, v*w and colour by solving for the
     * attribute plane through the first three vertices. inverseArea is one over twice the signed
     * area. Any three vertices of a clipped polygon give the same plane, because the clippers
     * interpolate linearly. All later edge and span stepping reads these fields.
     */
    private void computeGradients(float[][] triangle) {
        float[] first = triangle[0];
        float[] second = triangle[1];
        float[] third = triangle[2];
        float dx21 = second[3] - third[3];
        float dy10 = first[4] - third[4];
        float dx10 = first[3] - third[3];
        float dy21 = second[4] - third[4];
        float inverseArea = 1.000f / (dx21 * dy10 - dx10 * dy21);
        float negInverseArea = -inverseArea;
        float deltaSecond = second[5] - third[5];
        float deltaFirst = first[5] - third[5];
        // Example: third (0,0) with value 0, first (1,0) with value 1 and second (0,1) with value
        // 0 give a denominator of -1, so gradZdx = 1 and gradZdy = 0.
        gradZdx = inverseArea * (deltaSecond * dy10 - deltaFirst * dy21);
        gradZdy = negInverseArea * (deltaSecond * dx10 - deltaFirst * dx21);
        // The gradients times 16 step the spans' 16-pixel blocks.
        gradZdx16 = gradZdx * 16.000f;
        if (hasUv) {
            deltaSecond = second[11] - third[11];
            deltaFirst = first[11] - third[11];
            gradUdx = inverseArea * (deltaSecond * dy10 - deltaFirst * dy21);
            gradUdy = negInverseArea * (deltaSecond * dx10 - deltaFirst * dx21);
            deltaSecond = second[12] - third[12];
            deltaFirst = first[12] - third[12];
            gradVdx = inverseArea * (deltaSecond * dy10 - deltaFirst * dy21);
            gradVdy = negInverseArea * (deltaSecond * dx10 - deltaFirst * dx21);
            gradUdx16 = gradUdx * 16.000f;
            gradVdx16 = gradVdx * 16.000f;
        }
        if (hasColors) {
            deltaSecond = second[6] - third[6];
            deltaFirst = first[6] - third[6];
            gradRdx = inverseArea * (deltaSecond * dy10 - deltaFirst * dy21);
            gradRdy = negInverseArea * (deltaSecond * dx10 - deltaFirst * dx21);
            deltaSecond = second[7] - third[7];
            deltaFirst = first[7] - third[7];
            gradGdx = inverseArea * (deltaSecond * dy10 - deltaFirst * dy21);
            gradGdy = negInverseArea * (deltaSecond * dx10 - deltaFirst * dx21);
            deltaSecond = second[8] - third[8];
            deltaFirst = first[8] - third[8];
            gradBdx = inverseArea * (deltaSecond * dy10 - deltaFirst * dy21);
            gradBdy = negInverseArea * (deltaSecond * dx10 - deltaFirst * dx21);
        }
    }

    /**
     * Post-processes screenPixels into drawPixels; filter 0 needs no work, since both names refer
     * to the same array.
     */
    private void applyFilter() {
        switch (filterMode) {
            case 1 :
                // blur: centre pixel weighted 1/2, four neighbours 1/8 each
                System.arraycopy(screenPixels, 0, drawPixels, 0, bufferWidth);
                System.arraycopy(screenPixels, pixelCount - bufferWidth, drawPixels, pixelCount - bufferWidth, bufferWidth);
                // The top and bottom rows were copied unchanged because they lack a row above or
                // below. The first and last pixels of each inner row take their horizontal
                // neighbour from the adjacent row.
                int rowStart = bufferWidth;
                int[] target = drawPixels;
                int[] source = screenPixels;
                int row = 1;
                while (row < bufferHeight - 1) {
                    int index = rowStart;
                    while (index < rowStart + bufferWidth) {
                        // The masks clear each channel's low bits before the shift, so nothing
                        // spills into the next channel. A flat grey of 200 stays 200: four
                        // neighbours at 25 each plus 100 from the centre.
                        target[index] = ((source[index + 1] & 0xf8f8f8) >>> 3) + ((source[index - 1] & 0xf8f8f8) >>> 3) + ((source[index + bufferWidth] & 0xf8f8f8) >>> 3) + ((source[index - bufferWidth] & 0xf8f8f8) >>> 3) + ((source[index] & 0xfefefe) >>> 1);
                        ++index;
                    }
                    rowStart += bufferWidth;
                    ++row;
                }
                break;
            case 2 :
                // motion blur: average with the previous frame
                int[] previous = drawPixels;
                int[] current = screenPixels;
                int position = 0;
                while (position < pixelCount) {
                    // drawPixels still holds the last frame's output, so each frame becomes half
                    // the new image plus half the previous result; a freshly allocated array
                    // starts from black.
                    previous[position] = ((current[position] & 0xfefefe) >> 1) + ((previous[position] & 0xfefefe) >> 1);
                    ++position;
                }
                break;
        }
    }

}
