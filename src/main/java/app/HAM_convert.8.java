package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Reduces sourceImage to a given number of bits per RGB channel, with optional ordered or
 * error-diffusion dithering. The result is written as a PNG beside filePath.
 */
public class HAM_convert implements Runnable {

    JFrame frame;

    JTextField pathField, pathField2;
    static String filePath;

    /**
     * These settings are static, so all instances share them, and convertColorspace uses whatever
     * values they hold when it runs. With error diffusion on and orderedDither off, flagY selects
     * Jarvis-Judice-Ninke instead of Floyd-Steinberg.
     */
    static boolean errorDiffusion, orderedDither, flagY;
    static Image sourceImage;
    static boolean silent = false;

    /**
     * Read as an 8x8 table, so it needs at least 64 entries.
     */
    private int[] bayerMatrix;

    /**
     * Indexed with x % 4 and y % 4, so it needs at least 4 rows of 4.
     */
    private int[][] ditherMatrix;

    //--------------------------------------------------
    // Convert source image to target colorspace
    // and save an image
    //--------------------------------------------------
    private void convertColorspace(int r, int g, int b) {

        // r, g and b are bits per channel. sourceImage must be fully loaded: getWidth(null) and
        // getHeight(null) return -1 while the size is unknown, and the BufferedImage constructor
        // rejects sizes below 1. TYPE_INT_RGB has no alpha, so any transparency in the source is
        // flattened onto the buffer's initial black.
        BufferedImage bi = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.drawImage(sourceImage, 0, 0, null);

        // The bit counts are joined without separators, so r = 3, g = 3, b = 2 logs "RGB332".
        appendLog("Target colorspace: RGB" + r + g + b);

        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                
                Color color = new Color(bi.getRGB(x, y));
                int red = color.getRed();
                int green = color.getGreen();
                int blue = color.getBlue();

                int redBase, greenBase, blueBase;
                // One quantisation step per channel is 255 / (2^bits - 1), truncated. Example: 3
                // bits give 255 / 7 = 36.43, stored as 36. With 0 bits the divisor is 0, the
                // double result is Infinity and the cast yields Integer.MAX_VALUE. These values
                // only feed the branches for more than 2 bits.
                redBase = (int)(255.0d / ((Math.pow(2.0d, r)) - 1.0d));
                greenBase = (int)(255.0d / ((Math.pow(2.0d, g)) - 1.0d));
                blueBase = (int)(255.0d / ((Math.pow(2.0d, b)) - 1.0d));

                // Ordered dithering runs only when both flags are set. The error-diffusion passes
                // below need orderedDither false, so the two never combine. With errorDiffusion
                // false no dithering is done and each channel is only rounded by nearestGrayLevel.
                if (errorDiffusion && orderedDither) {
                    if (r > 2) {
                        // bayerMatrix is read as eight rows of eight, with row x & 7 and column y
                        // & 7, so it must hold at least 64 entries and the pattern repeats every 8
                        // pixels both ways. The entry is scaled by one quantisation step over 65.
                        // Example: 3 bits give a step of 36, so each matrix unit adds about 0.55.
                        // The sum is not clamped before nearestGrayLevel.
                        red = (int) (red + (redBase / 65.0d) * bayerMatrix[((x & 7) << 3) + (y & 7)]);
                    } else if (r == 2) {
                        // With 2 bits the levels are 0, 85, 170 and 255, and 1.3076923... is 85 /
                        // 65. The channel's offset inside its 85-wide band is tested against the
                        // scaled matrix entry to pick the lower or upper level of that band.
                        // Example: red 100 sits 15 into the middle band and becomes 170 only if 15
                        // >= 1.3077 times the entry, otherwise 85.
                        if (red < 85) {
                            red = red >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 85 : 0;
                        } else if (red >= 85 && red < 170) {
                            red = (red - 85) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 170 : 85;
                        } else {
                            red = (red - 170) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 255 : 170;
                        }
                    } else {
                        // With 1 bit or fewer the channel is thresholded straight to 0 or 255
                        // against a 4x4 pattern that repeats every 4 pixels, so ditherMatrix must
                        // be at least 4 by 4.
                        red = red >= 15.0d * ditherMatrix[x % 4][y % 4] ? 255 : 0;
                    }
                    if (g > 2) {
                        green = (int) (green + (greenBase / 65.0d) * bayerMatrix[((x & 7) << 3) + (y & 7)]);
                    } else if (g == 2) {
                        if (green < 85) {
                            green = green >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 85 : 0;
                        } else if (green >= 85 && green < 170) {
                            green = (green - 85) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 170 : 85;
                        } else {
                            green = (green - 170) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 255 : 170;
                        }
                    } else {
                        green = green >= 15.0d * ditherMatrix[x % 4][y % 4] ? 255 : 0;
                    }
                    if (b > 2) {
                        blue = (int) (blue + (blueBase / 65.0d) * bayerMatrix[((x & 7) << 3) + (y & 7)]);                        
                    } else if (b == 2) {
                        if (blue < 85) {
                            blue = blue >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 85 : 0;
                        } else if (blue >= 85 && blue < 170) {
                            blue = (blue - 85) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 170 : 85;
                        } else {
                            blue = (blue - 170) >= 1.3076923076923077d * bayerMatrix[((x & 7) << 3) + (y & 7)] ? 255 : 170;
                        }
                    } else {
                        blue = blue >= 15.0d * ditherMatrix[x % 4][y % 4] ? 255 : 0;
                    }
                }

                int newR, newG, newB;
                // The second argument is the level count 2^bits, for example 8 for 3 bits. The
                // result goes straight into the Color constructor, so it must lie in 0..255.
                newR = nearestGrayLevel(red, (int)Math.pow(2, r));
                newG = nearestGrayLevel(green, (int)Math.pow(2, g));
                newB = nearestGrayLevel(blue, (int)Math.pow(2, b));

                Color newColor = new Color(newR, newG, newB);
                bi.setRGB(x, y, newColor.getRGB());

                // Floyd Steinberg dithering
                if (flagY == false && orderedDither == false && errorDiffusion) {

                    // The image is read and written in place, so the value quantised here already
                    // holds error pushed in from earlier pixels. Because rows run in the outer
                    // loop and columns in the inner, error only ever lands on pixels not yet
                    // visited: the right neighbour and the row below.
                    int errorR = red - newR;
                    int errorG = green - newG;
                    int errorB = blue - newB;

                    // sourceImage has the same size as bi, since bi was created from it, so these
                    // checks keep every write inside the buffer.
                    if ((x < sourceImage.getWidth(null) - 1)) {
                        Color nc = new Color(bi.getRGB(x + 1, y));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        // The Floyd-Steinberg weights 7, 3, 5 and 1 over 16 sum to 16, so the
                        // whole error is passed on unless a neighbour is off the image or clipped.
                        // Example: an error of 32 adds 14 here, 6 below-left, 10 below and 2
                        // below-right. The cast truncates toward zero.
                        nr = (int) (nr + 7.0d * (errorR / 16.0d));
                        ng = (int) (ng + 7.0d * (errorG / 16.0d));
                        nb = (int) (nb + 7.0d * (errorB / 16.0d));
                        // Clamping keeps each channel in 0..255, which the Color constructor
                        // requires; it throws IllegalArgumentException otherwise. Any error beyond
                        // the range is dropped.
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y, enc.getRGB());
                    }
                    // The below-left neighbour needs x > 0, so at the left edge its 3/16 share of
                    // the error is dropped.
                    if (x > 0 && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x - 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 16.0d));
                        ng = (int) (ng + 3.0d * (errorG / 16.0d));
                        nb = (int) (nb + 3.0d * (errorB / 16.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 1, y + 1, enc.getRGB());
                    }
                    if (y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 16.0d));
                        ng = (int) (ng + 5.0d * (errorG / 16.0d));
                        nb = (int) (nb + 5.0d * (errorB / 16.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 1) && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x + 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 1.0d* (errorR / 16.0d));
                        ng = (int) (ng + 1.0d* (errorG / 16.0d));
                        nb = (int) (nb + 1.0d* (errorB / 16.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y + 1, enc.getRGB());
                    }
                }

                // Jarvis Judice Ninke dithering
                if (flagY && orderedDither == false && errorDiffusion) {

                    // Jarvis-Judice-Ninke spreads the error over twelve pixels up to two columns
                    // and two rows away, all over 48. The weights are 7 one step right and one
                    // step down; 5 two right, one step diagonally below on either side, and two
                    // down; 3 at two across and one down and at one across and two down; 1 at two
                    // across and two down. They sum to 48. Each neighbour is guarded on its own,
                    // so near the edges part of the error is lost.
                    int errorR = red - newR;
                    int errorG = green - newG;
                    int errorB = blue - newB;

                    if ((x < sourceImage.getWidth(null) - 1)) {
                        Color nc = new Color(bi.getRGB(x + 1, y));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 7.0d * (errorR / 48.0d));
                        ng = (int) (ng + 7.0d * (errorG / 48.0d));
                        nb = (int) (nb + 7.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y, enc.getRGB());
                    }
                    if (x > 0 && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x - 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 1, y + 1, enc.getRGB());
                    }
                    if (y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 7.0d * (errorR / 48.0d));
                        ng = (int) (ng + 7.0d * (errorG / 48.0d));
                        nb = (int) (nb + 7.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 1) && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x + 1, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 2)) {
                        Color nc = new Color(bi.getRGB(x + 2, y));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 2, y, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 2) && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x + 2, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d* (errorG / 48.0d));
                        nb = (int) (nb + 3.0d* (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 2, y + 1, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 1) && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x + 1, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d * (errorG / 48.0d));
                        nb = (int) (nb + 3.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 1, y + 2, enc.getRGB());
                    }
                    if (y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 5.0d * (errorR / 48.0d));
                        ng = (int) (ng + 5.0d * (errorG / 48.0d));
                        nb = (int) (nb + 5.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x, y + 2, enc.getRGB());
                    }
                    if (x > 0 && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x - 1, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d * (errorG / 48.0d));
                        nb = (int) (nb + 3.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 1, y + 2, enc.getRGB());
                    }
                    if (x > 1 && y < sourceImage.getHeight(null) - 1) {
                        Color nc = new Color(bi.getRGB(x - 2, y + 1));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 3.0d * (errorR / 48.0d));
                        ng = (int) (ng + 3.0d * (errorG / 48.0d));
                        nb = (int) (nb + 3.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 2, y + 1, enc.getRGB());
                    }
                    if (x > 1 && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x - 2, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 1.0d * (errorR / 48.0d));
                        ng = (int) (ng + 1.0d * (errorG / 48.0d));
                        nb = (int) (nb + 1.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x - 2, y + 2, enc.getRGB());
                    }
                    if ((x < sourceImage.getWidth(null) - 2) && y < sourceImage.getHeight(null) - 2) {
                        Color nc = new Color(bi.getRGB(x + 2, y + 2));
                        int nr = nc.getRed();
                        int ng = nc.getGreen();
                        int nb = nc.getBlue();
                        nr = (int) (nr + 1.0d * (errorR / 48.0d));
                        ng = (int) (ng + 1.0d * (errorG / 48.0d));
                        nb = (int) (nb + 1.0d * (errorB / 48.0d));
                        if (nr < 0) {
                            nr = 0;
                        }
                        if (nr > 255) {
                            nr = 255;
                        }
                        if (ng < 0) {
                            ng = 0;
                        }
                        if (ng > 255) {
                            ng = 255;
                        }
                        if (nb < 0) {
                            nb = 0;
                        }
                        if (nb > 255) {
                            nb = 255;
                        }
                        Color enc = new Color(nr, ng, nb);
                        bi.setRGB(x + 2, y + 2, enc.getRGB());
                    }

                }
            } // end x loop
        } // end y loop

        // filePath must contain a dot. Otherwise lastIndexOf returns -1 and substring(0, -1)
        // throws StringIndexOutOfBoundsException. Everything from the last dot on is replaced, so
        // "scan.jpg" becomes "scan_output.png". A path whose only dot is in a directory name is
        // cut at that dot.
        int fileExtStart = (filePath.lastIndexOf("."));
        String outputFile = filePath.substring(0, fileExtStart);
        outputFile += "_output.png";

        File outFile = new File(outputFile);
        try {
            // The output is always PNG whatever the input format, and an existing file of that
            // name is replaced.
            ImageIO.write(bi, "png", outFile);
        } catch (IOException e) {
        }
        System.out.println("File '" + outputFile + "' written.");
        
        // When silent is set the dialog is skipped. The console line above is printed either way.
        if (silent == false)
            JOptionPane.showMessageDialog(frame, "Conversion completed");
    }

}
