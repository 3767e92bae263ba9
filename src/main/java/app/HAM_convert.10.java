package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Converts sourceImage to a 16-colour palette whose slots can change from row to row, with
 * optional ordered and error-diffusion dithering, and writes a PNG beside the input file.
 */
public class HAM_convert implements Runnable {
	JFrame frame;
	JTextField pathField2;
	static String filePath;
  static boolean errorDiffusion; 
  static boolean errorDiffusion2; 
  static boolean orderedDither; 
  static Image sourceImage;
  static boolean silent=false;
  private static int[] palette;
  static int paletteSize;
  private JLabel progressLabel;
  private int[] bayerMatrix;
  
  JComboBox ditherCombo;
  JComboBox colorCountBox;

	/**
	 * For each row: extract candidate colours, swap up to colorsPerPixelLine palette slots for the
	 * candidates that most lower the row's error, then map each pixel to its nearest palette
	 * colour and spread the error according to the selected dither index.
	 */
	private void convertToPalette() {
	  // Amiga HAM mode
    Boolean hamMode = false;
    
    int imageWidth = sourceImage.getWidth(null);
	  // hamMode is false here, so w is the image width, each block is a whole row and paletteSize
	  // is 16.
	  int w = (hamMode) ? 320 / 10 : sourceImage.getWidth(null);// cut the image down in x times lines, so that lines can change colors
    int h = sourceImage.getHeight(null);
    if (hamMode) {
      paletteSize = 8;
    } else {
      paletteSize = 16;
    }
    
    double diffusionWeight = 1;
    // Indexes 5 and 6 still use the Floyd-Steinberg branch below, only with the error scaled to
    // 75% or 85%.
    if (ditherCombo.getSelectedIndex() == 5) {
      diffusionWeight = 0.75;
    }
    if (ditherCombo.getSelectedIndex() == 6) {
      diffusionWeight = 0.85;
    }
    
    // Example: selected index 0 gives 14 palette slots replaced per row, and index 4 gives 10.
    int colorsPerPixelLine = (w == imageWidth) ? 15 - 1 - colorCountBox.getSelectedIndex() : 1;
    
    appendLog(colorsPerPixelLine + " new color(s) every line (16-color palette)");
    
    int[] currentPalette = new int[paletteSize * 3];
    BufferedImage img = new BufferedImage(imageWidth, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = (Graphics2D) img.createGraphics();
    BufferedImage img2 = new BufferedImage(imageWidth, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2s = (Graphics2D) img2.createGraphics();
    BufferedImage paletteImg = new BufferedImage(w, 256, BufferedImage.TYPE_3BYTE_BGR);
    int[] errorVectorR = new int[imageWidth];
    int[] errorVectorG = new int[imageWidth];
    int[] errorVectorB = new int[imageWidth];
    int[] errorVectorDiffRed = new int[imageWidth];
    int[] errorVectorDiffGreen = new int[imageWidth];
    int[] errorVectorDiffBlue = new int[imageWidth];
    // The ordered offset is applied only when both flags are set.
    boolean errorDiffEnabled = (errorDiffusion && orderedDither) ? true : false ;
    
    g2d.drawImage(sourceImage, 0, 0, null);
    g2s.drawImage(sourceImage, 0, 0, null);
 
    int k, colorCount, maxImageCount;
    int[] newPalette;
	  for (int y=0; y < img.getHeight(); y++) {

	    // in this loop, each block is processed separately
      for (int x = 0; x<img.getWidth(); x = x  + w) {
        
        int firstOfLine = x;
        // This clamps the last block when the width is not a multiple of w.
        int lastOfLine = (x + w < img.getWidth()) ? x + w : img.getWidth();

        BufferedImage subImage = new BufferedImage(w, 256, BufferedImage.TYPE_3BYTE_BGR);
        // This is true for every block when w equals the image width, so each row then gets
        // colorsPerPixelLine steps.
        boolean newImageGeoBlock =  ((w != imageWidth) && (firstOfLine == 0)) || (w == imageWidth);
        
        // error vector for next pixel line
        if (x == 0) {
          // The next-row errors gathered on the previous row become this row's carry, and the
          // accumulators are cleared. On row 0 both are still zero.
          for (k=firstOfLine; k<lastOfLine; k++) {
            errorVectorR[k] = errorVectorDiffRed[k];
            errorVectorG[k] = errorVectorDiffGreen[k];
            errorVectorB[k] = errorVectorDiffBlue[k];
            errorVectorDiffRed[k] = 0;
            errorVectorDiffGreen[k] = 0;
            errorVectorDiffBlue[k] = 0;
          }
        }

        for (k=firstOfLine; k<lastOfLine; k++) {
          Color c = new Color(img.getRGB(k, y));
          int modifyColor = 0;
          if (errorDiffEnabled) {
            // bayerMatrix needs at least 64 entries. The index is (k mod 8)*8 + (y mod 8), so k=9,
            // y=3 gives 11. An entry of 10 adds (int)2.6 = 2 to each channel.
            modifyColor = (int)((double)bayerMatrix[((k&7)<<3) + (y&7)]*0.26153846153846155);
          }
          int r2 = c.getRed() + modifyColor;
          int g2 = c.getGreen() + modifyColor;
          int b2 = c.getBlue() + modifyColor;
          r2 = quantizeLevel(r2);
          g2 = quantizeLevel(g2);
          b2 = quantizeLevel(b2);
          Color newcolor = new Color(r2,g2,b2);
          // Each quantized pixel fills a whole 256-pixel column of subImage, so extraction sees
          // every pixel of the block 256 times.
          for (int l=0; l<256; l++) {
            subImage.setRGB(k-firstOfLine, l, newcolor.getRGB());
          }
        }

        // Row 0 takes its whole palette from extraction. Later rows draw up to 256 candidates to
        // swap into the running palette.
        if (y == 0) maxImageCount = paletteSize; else maxImageCount = 256;
        
        newPalette = extractPalette(subImage, maxImageCount, 2);
        
        // quantize each color
        for (k=0; k < newPalette.length; k++) {
          // This is applied to each component, since the palette is a flat r,g,b array.
          newPalette[k] = quantizeLevel(newPalette[k]);
        }
 
        if (y > 0) {
          int lastInserted = -2;
          // FIRST MODIFICATION: REMOVE OLD COLORS IN THE MIDDLE THAT ARE MAYBE NOT NEEDED ANYMORE
        
          int toRemove;

          if (newImageGeoBlock) {
            colorCount = colorsPerPixelLine;
          } else {
            colorCount = 1;
          }
          
          for (int colorStep = 0; colorStep < colorCount; colorStep++) {
          
            int[] tmpPalette = new int[paletteSize*3];
            
            // try to remove each old color
            toRemove = 0;
            double[] removeError = new double[paletteSize];
            // Each slot in turn is overwritten by its neighbour (slot 0 takes slot 1, so
            // paletteSize must be at least 2). The row's total nearest-colour distance is then
            // summed, and the slot whose loss costs least is the one freed.
            for (int m=0; m < paletteSize; m++) {
              for (k=0; k < currentPalette.length; k++) {
                tmpPalette[k] = currentPalette[k];
              }
              // replace the old color with its neighbouring palette entry
              int otherIndex;
              if (m > 0) {
                otherIndex = m - 1;
              } else {
                otherIndex = m + 1;
              }
              tmpPalette[m * 3 + 0] = tmpPalette[otherIndex * 3 + 0];
              tmpPalette[m * 3 + 1] = tmpPalette[otherIndex * 3 + 1];
              tmpPalette[m * 3 + 2] = tmpPalette[otherIndex * 3 + 2];
              // loop through the passed pixel row and sum up the error of the nearest colors
              for (int l=firstOfLine; l < lastOfLine; l++) {
                int rgb = img.getRGB(l, y);
                int r3 = (rgb >> 16)&255;
                int g3 = (rgb >> 8)&255;
                int b3 = rgb & 255;
                int nearestIndex3 = nearestPaletteIndex(r3, g3, b3, tmpPalette);
                removeError[m] += colorDistance(r3,g3,b3, tmpPalette[nearestIndex3*3+0], tmpPalette[nearestIndex3*3+1], tmpPalette[nearestIndex3*3+2]);
              }
           
            }
            // find the remove error minimum, this is the one we'll remove
            for (int m=0; m < paletteSize; m++) {
              // Strict comparison keeps the lowest index when errors are equal.
              if (removeError[m] < removeError[toRemove]) {
                toRemove = m;
              }
            }
            // Progress output is printed every 32 rows.
            if (y % 32 == 0) System.out.println(y + "## " + colorStep + ": " + toRemove + " removed");

            // SECOND MODIFICATION: INSERT NEW COLOR
            // try to insert each of the new colors in the freed slot
           
            double[] insertError = new double[maxImageCount];
            int bestInsert = 0;
            // This relies on extractPalette returning at least maxImageCount colours
            // (maxImageCount*3 values), since every candidate index is read.
            for (int m=0; m < maxImageCount; m++) {
              currentPalette[toRemove*3+0] = newPalette[m*3+0];
              currentPalette[toRemove*3+1] = newPalette[m*3+1];
              currentPalette[toRemove*3+2] = newPalette[m*3+2];
              
              for (int l=firstOfLine; l < lastOfLine; l++) {
                int rgb = img.getRGB(l, y);
                int r3 = (rgb >> 16)&255;
                int g3 = (rgb >> 8)&255;
                int b3 = rgb & 255;
                int nearestIndex3 = nearestPaletteIndex(r3, g3, b3, currentPalette);
                insertError[m] += colorDistance(r3,g3,b3, currentPalette[nearestIndex3*3+0], currentPalette[nearestIndex3*3+1], currentPalette[nearestIndex3*3+2]);
              }
            }
            
            //select the best appending color
            for (int m=0; m < maxImageCount; m++) {
              if (insertError[m] < insertError[bestInsert]) {
                bestInsert = m;
              }
            }
            
            if (y % 32 == 0) System.out.println(y + "## " + colorStep + ": " + bestInsert + " inserted");

            // If this step picks the same candidate as the previous step, the row's steps end
            // early. lastInserted starts at -2, so the first step never matches.
            if (bestInsert == lastInserted) colorStep = colorCount; else lastInserted = bestInsert;
            
            // The trial loop above leaves the last candidate in the freed slot, so the winning
            // candidate has to be written back here.
            currentPalette[toRemove*3+0] = newPalette[bestInsert*3+0];
            currentPalette[toRemove*3+1] = newPalette[bestInsert*3+1];
            currentPalette[toRemove*3+2] = newPalette[bestInsert*3+2];
            

          }
          
          // The palette is rebuilt from currentPalette so the copy below always writes exactly
          // paletteSize*3 values.
          newPalette = new int[paletteSize*3];
          for (int m=0; m < newPalette.length; m++) {
            newPalette[m] = currentPalette[m];
          }

        }
 
        // replace the beginning of the palette
        for (k=0; k < newPalette.length; k++) {
          // On row 0, newPalette comes straight from extraction, so its length must not exceed the
          // paletteSize*3 values of currentPalette.
          palette[k] = newPalette[k];
          currentPalette[k] = newPalette[k];
        }
        // fill up the rest of the palette with black
        for (k=newPalette.length; k < palette.length; k++) {
          // Entries past the active colours are set to 0 so no earlier values remain.
          palette[k] = 0;
        }
           
        // Integer percentage of rows started; row 50 of 200 shows 25%.
        progressLabel.setText(y*100/img.getHeight() + "%");
        for (k=firstOfLine; k<lastOfLine; k++) {
          Color c = new Color(img.getRGB(k, y));
          int modifyColor = 0;
          if (errorDiffEnabled) {
            modifyColor = (int)((double)bayerMatrix[((k&7)<<3) + (y&7)]*0.26153846153846155);
          }
          
          int r2 = c.getRed() + modifyColor + errorVectorR[k];
          int g2 = c.getGreen() + modifyColor + errorVectorG[k];
          int b2 = c.getBlue() + modifyColor + errorVectorB[k];
          
          // Clamping happens before the lookup, and the error is taken from the clamped value, so
          // any excess beyond 0..255 is not passed on.
          if (r2>255) r2 = 255;
          if (r2<0) r2 = 0;
          if (g2>255) g2 = 255;
          if (g2<0) g2 = 0;
          if (b2>255) b2 = 255;
          if (b2<0) b2 = 0;
          
          int nearestIndex2 = nearestPaletteIndex(r2, g2, b2, palette);
          
          // replace the color with the palette color
          img.setRGB(k, y, new Color(palette[nearestIndex2*3+0], palette[nearestIndex2*3+1], palette[nearestIndex2*3+2]).getRGB());
          
          
          // Example: clamped red 200, chosen palette red 180 and weight 0.75 give an error of 15.
          double errorDiffR = (r2 - (palette[nearestIndex2*3+0]))*diffusionWeight;
          double errorDiffG = (g2 - (palette[nearestIndex2*3+1]))*diffusionWeight;
          double errorDiffB = (b2 - (palette[nearestIndex2*3+2]))*diffusionWeight;

          int rgb, r3, g3, b3;

      // Floyd-Steinberg
          /*
            - 7
          3 5 1

          */
          
          if (errorDiffusion && ((ditherCombo.getSelectedIndex() == 1) || (ditherCombo.getSelectedIndex() == 5) || (ditherCombo.getSelectedIndex() == 6))) {
            if (k<imageWidth-1)  {
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              // The right neighbour's share goes straight into img, clamped, so it is already in
              // place when that pixel is read later on this same row. Shares for the row below go
              // into the carry arrays.
              r3 = (int)(r3 + (errorDiffR/16)*7);
              g3 = (int)(g3 + (errorDiffG/16)*7);
              b3 = (int)(b3 + (errorDiffB/16)*7);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k>0) && (y<h-1)) {
              rgb = img.getRGB(k-1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              // The error arrays hold ints, so each compound += narrows the double share toward
              // zero. An error of 10 adds (10/16)*3 = 1.875, which is stored as 1, and any share
              // smaller than 1 in magnitude is lost.
              errorVectorDiffRed[k-1] += (errorDiffR/16)*3;
              errorVectorDiffGreen[k-1] += (errorDiffG/16)*3;
              errorVectorDiffBlue[k-1] += (errorDiffB/16)*3;
            }
            
            if (y < h-1)  {
              rgb = img.getRGB(k, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              errorVectorDiffRed[k] += (errorDiffR/16)*5;
              errorVectorDiffGreen[k] += (errorDiffG/16)*5;
              errorVectorDiffBlue[k] += (errorDiffB/16)*5;

            }
            
            if ((k<imageWidth-1) && (y<h-1)) {
              rgb = img.getRGB(k+1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              errorVectorDiffRed[k+1] += (errorDiffR/16);
              errorVectorDiffGreen[k+1] += (errorDiffG/16);
              errorVectorDiffBlue[k+1] += (errorDiffB/16);
            }

          }

          // twelve-neighbour kernel, weights out of 48
          if (errorDiffusion && (ditherCombo.getSelectedIndex() == 2)) {
            // This kernel writes every share straight into img, clamped per neighbour. Its weights
            // 7,5,7,5,5,3,3,5,3,3,1,1 sum to 48.
            if (k<imageWidth-1)  {
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*7);
              g3 = (int)(g3 + (errorDiffG/48)*7);
              b3 = (int)(b3 + (errorDiffB/48)*7);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k>0) && (y<h-1)) {
              rgb = img.getRGB(k-1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-1, y+1, new Color(r3,g3,b3).getRGB());
            }
           
            if (y < h-1)  {
              rgb = img.getRGB(k, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*7);
              g3 = (int)(g3 + (errorDiffG/48)*7);
              b3 = (int)(b3 + (errorDiffB/48)*7);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;

              img.setRGB(k, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-1) && (y<h-1)) {
              rgb = img.getRGB(k+1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if (k<imageWidth-2)  {
              rgb = img.getRGB(k+2, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k<imageWidth-2) && (y<h-1)) {
              rgb = img.getRGB(k+2, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-1) && (y<h-2)) {
              rgb = img.getRGB(k+1, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y+2, new Color(r3,g3,b3).getRGB());
            }

            if (y<h-2)  {
              rgb = img.getRGB(k, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*5);
              g3 = (int)(g3 + (errorDiffG/48)*5);
              b3 = (int)(b3 + (errorDiffB/48)*5);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k, y+2, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k>0) && (y<h-2)) {
              rgb = img.getRGB(k-1, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-1, y+2, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k>1) && (y<h-1)) {
              rgb = img.getRGB(k-2, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*3);
              g3 = (int)(g3 + (errorDiffG/48)*3);
              b3 = (int)(b3 + (errorDiffB/48)*3);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-2, y+1, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k>1) && (y<h-2)) {
              rgb = img.getRGB(k-2, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48)*1);
              g3 = (int)(g3 + (errorDiffG/48)*1);
              b3 = (int)(b3 + (errorDiffB/48)*1);
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k-2, y+2, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-2) && (y<h-2))  {
              rgb = img.getRGB(k+2, y+2);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR/48));
              g3 = (int)(g3 + (errorDiffG/48));
              b3 = (int)(b3 + (errorDiffB/48));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y+2, new Color(r3,g3,b3).getRGB());
            }

            
          }
          
          
          // half of the error to the right, a quarter each below-left and below
          if (errorDiffusion && (ditherCombo.getSelectedIndex() == 3)) {
            // The shares are 1/2, 1/4 and 1/4, which together make the whole error. The two lower
            // shares go to the carry arrays.
            if (k<imageWidth-1)  {
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR*0.5));
              g3 = (int)(g3 + (errorDiffG*0.5));
              b3 = (int)(b3 + (errorDiffB*0.5));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            if ((k>0) && (y<h-1)) {
              rgb = img.getRGB(k-1, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              errorVectorDiffRed[k-1] += errorDiffR/4;
              errorVectorDiffGreen[k-1] += errorDiffG/4;
              errorVectorDiffBlue[k-1] += errorDiffB/4;
            }
            
            if (y < h-1)  {
              rgb = img.getRGB(k, y+1);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              errorVectorDiffRed[k] += errorDiffR/4;
              errorVectorDiffGreen[k] += errorDiffG/4;
              errorVectorDiffBlue[k] += errorDiffB/4;

            }

          }
          
          // horizontal-only diffusion to the next two pixels
          if (errorDiffusion && (ditherCombo.getSelectedIndex() == 4)) {
            // Equal k/w keeps the share inside the current block; with w=32, pixel 31 does not
            // pass error to pixel 32. The 0.6 and 0.4 shares sum to the full error.
            if ((k<imageWidth-1) && ((k / w) == (k+1)/w))  {
              // avoid error diffusion from block to block
              rgb = img.getRGB(k+1, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR*0.6));
              g3 = (int)(g3 + (errorDiffG*0.6));
              b3 = (int)(b3 + (errorDiffB*0.6));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+1, y, new Color(r3,g3,b3).getRGB());
            }
            
            if ((k<imageWidth-2) && ((k / w) == (k+2)/w))  {
              rgb = img.getRGB(k+2, y);
              c = new Color(rgb);
              r3 = c.getRed();
              g3 = c.getGreen();
              b3 = c.getBlue();
              
              r3 = (int)(r3 + (errorDiffR*0.4));
              g3 = (int)(g3 + (errorDiffG*0.4));
              b3 = (int)(b3 + (errorDiffB*0.4));
              
              if (r3<0) r3 = 0;
              if (r3>255) r3 = 255;
              if (g3<0) g3 = 0;
              if (g3>255) g3 = 255;
              if (b3<0) b3 = 0;
              if (b3>255) b3 = 255;
              
              img.setRGB(k+2, y, new Color(r3,g3,b3).getRGB());
            }
          }
          
    
       }
       
      }
      
    } 
    
    // filePath must contain a dot; otherwise lastIndexOf gives -1 and substring throws.
    // "photo.jpg" is written as "photo_output.png".
    String f2 = filePath.substring(0, filePath.lastIndexOf("."));
    File out = new File(f2+"_output.png");
      
    try {
      ImageIO.write(img, "png", out);
    } catch (IOException e) {

    }

    System.out.println("File '" + f2 +"_output.png' written.");

    if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");


	}

}
