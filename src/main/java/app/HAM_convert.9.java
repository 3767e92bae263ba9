package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import javax.media.jai.operator.ColorQuantizerType;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;

public class HAM_convert implements Runnable
{
	JFrame frame;
	JTextField pathField2;
	static String filePath;
	boolean imageLoaded;
	/**
	 * The dither kernel is chosen by these flags: none without errorDiffusion, four points by
	 * default, six points with orderedDither, and twelve points with flagY.
	 */
	static boolean errorDiffusion, orderedDither;
	static boolean flagY;
	
	static Image sourceImage;
	static boolean silent=false; // suppresses the completion dialog

	private static int[] palette;
	/**
	 * These arrays are fixed at 256 entries, which caps the usable palette size.
	 */
	private int [] paletteRed = new int[256];
	private int [] paletteGreen = new int[256];
	private int [] paletteBlue = new int[256];
	static int paletteSize;
	
	JSpinner colorLimitSpinner;
	JComboBox algorithmBox;	
	JComboBox colorCountBox;
	private JComboBox modeCombo3;
	
	// Splits the image into two half-height images of its even and odd lines
	private void splitFields()
	{
		int i;
		int j;
		
		int encodeWidth;
		int encodeHeight;

		// sourceImage must be fully loaded. getWidth(null) returns -1 while it is not, and
		// BufferedImage rejects a non-positive size. Drawing into TYPE_INT_RGB also drops any
		// alpha.
		BufferedImage sourceImage2 = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = sourceImage2.createGraphics();
		
		BufferedImage outImage1 = new BufferedImage(sourceImage2.getWidth(null), sourceImage2.getHeight(null)/2,BufferedImage.TYPE_INT_RGB);
		BufferedImage outImage2 = new BufferedImage(sourceImage2.getWidth(null), sourceImage2.getHeight(null)/2,BufferedImage.TYPE_INT_RGB);
		
		g2.drawImage(sourceImage, 0, 0, null);
		
		// An odd last line is dropped, because each output has height/2 lines (rounded down) and
		// that line would fall outside them. For example, height 481 becomes 480 lines, 240 per
		// output.
		encodeHeight=sourceImage2.getHeight()-(sourceImage2.getHeight()%2);
		encodeWidth=sourceImage2.getWidth();
		
		for (j=0;j<encodeWidth;j++)
		{
			for (i=0;i<encodeHeight;i++)
			{
				int bg =sourceImage2.getRGB(j,i);
				// Even source lines go to the first output and odd ones to the second. Line i
				// lands on line i/2, so lines 4 and 5 both land on line 2.
				if ((i%2)==0)
				{
					outImage1.setRGB(j, (int)(i/2), bg);
				}
				else
				{
					outImage2.setRGB(j, (int)(i/2), bg);
				}						
			}
		}
		
		String outputFilename1;
		String outputFilename2;
		
		// filePath must contain a dot, or substring(0, -1) throws.
		outputFilename1 = filePath.substring(0, filePath.lastIndexOf("."))+"_output1"+".png"; // filename+_output1+.png
		outputFilename2 = filePath.substring(0, filePath.lastIndexOf("."))+"_output2"+".png"; // filename+_output2+.png

		
		File file1 = new File(outputFilename1);
		File file2 = new File(outputFilename2);
		
		// Each write failure is caught and ignored on its own, so the message below is printed
		// even if a file was not written.
		try 
		{
			ImageIO.write(outImage1, "png", file1);
		} 
		catch (IOException e) 
		{
		}
		try 
		{
			ImageIO.write(outImage2, "png", file2);
		} 
		catch (IOException e) 
		{
		}
		
		
		System.out.println("Files '"+outputFilename1 + "' and '" + outputFilename2 + "' written.");
		if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");		
		
	}	
	
	private void quantizeAndDither(int rBits, int gBits, int bBits){

		int i, j;
		Color pixelColor;
		int colorR;
		int colorG;
		int colorB;
		
		BufferedImage sourceImage2 = new BufferedImage(sourceImage.getWidth(null), sourceImage.getHeight(null),BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = sourceImage2.createGraphics();
		
		BufferedImage outImage = new BufferedImage(sourceImage2.getWidth(null), sourceImage2.getHeight(null),BufferedImage.TYPE_3BYTE_BGR);

		g2.drawImage(sourceImage, 0, 0, null);
		
		// The spinner must hold an integer. The value must not exceed 256, because the loop below
		// writes paletteRed, paletteGreen and paletteBlue up to this index and they have 256
		// slots.
		paletteSize= Integer.parseInt(colorLimitSpinner.getValue().toString());

		int[] newPalette;
		int algorithm;
		algorithm = algorithmBox.getSelectedIndex();
			
		// First, quantize to fill all display channels' depth
		int color;
		// This pass writes only to outImage, which is used only to build the palette. sourceImage2
		// keeps the original colours for the mapping pass.
		for (i=0;i<sourceImage2.getHeight();i++)
		{
			for (j=0;j<sourceImage2.getWidth();j++)
			{
				color = sourceImage2.getRGB(j,i);
				pixelColor = new Color(color);
				colorR=pixelColor.getRed();
				colorG=pixelColor.getGreen();
				colorB=pixelColor.getBlue();

				// The level count is 2 to the power of the channel bits; for example, 4 bits gives
				// 16 levels and 5 bits gives 32.
				colorR = nearestGrayLevel(colorR, (int) Math.pow(2, rBits));
				colorG = nearestGrayLevel(colorG, (int) Math.pow(2, gBits));
				colorB = nearestGrayLevel(colorB, (int) Math.pow(2, bBits));
				Color colorOld = new Color(colorR, colorG, colorB);
				outImage.setRGB(j, i, colorOld.getRGB());

			}			
		}
		
		// Then, extract optimized palette
		newPalette = extractPalette(outImage, paletteSize, algorithm);
		
		for (int l=0;l<paletteSize;l++)
		{
			// Round palette entries to the channel depth, too
			newPalette[l*3]=nearestGrayLevel(newPalette[l*3], (int) Math.pow(2, rBits));
			newPalette[l*3+1]=nearestGrayLevel(newPalette[l*3+1], (int) Math.pow(2, gBits));						
			newPalette[l*3+2]=nearestGrayLevel(newPalette[l*3+2], (int) Math.pow(2, bBits));
		}
		
		// Deal with duplicate colours in the palette.
		int duplicates=0;
		// Every entry is compared with every other one, so a pair is found from both sides. The
		// second hit no longer matches, because the first hit has already replaced that entry. For
		// example, a repeated (200,100,50) becomes (100,50,25) rounded to the channel depth. A
		// replaced colour is not checked again against entries already passed.
		for (int l=0;l<paletteSize;l++)
		{
			int compR = newPalette[l*3];
			int compG = newPalette[l*3+1];
			int compB = newPalette[l*3+2];
			for (int m=0;m<paletteSize;m++)
			{
				if ((m!=l)&&(compR==newPalette[m*3])&&(compG==newPalette[m*3+1])&&(compB==newPalette[m*3+2]))
				{
					duplicates++;
						// Replace the duplicate by the halved colour, rounded to the channel depth
						newPalette[m*3]=nearestGrayLevel(compR/2, (int) Math.pow(2, rBits));
						newPalette[m*3+1]=nearestGrayLevel(compG/2, (int) Math.pow(2, gBits));						
						newPalette[m*3+2]=nearestGrayLevel(compB/2, (int) Math.pow(2, bBits));
				}
			}
			
		}
		System.out.println("duplicates:"+duplicates);		
		
		// One buffer is reused for every entry; its values are copied out before the next call.
		int[] test = new int[3];

		// These arrays hold the three values rgbToLabInt writes for each entry, whatever their
		// names say. newPalette still holds the RGB values used for output.
		for (int l=0;l<paletteSize;l++)
		{
			rgbToLabInt(newPalette[l*3], newPalette[l*3+1], newPalette[l*3+2], test);
			paletteRed[l] = test[0];
			paletteGreen[l] = test[1];
			paletteBlue[l] = test[2];
		}



		
		// Map every pixel to the palette in place; diffused errors go into the pixels still to come
		for (i=0;i<sourceImage2.getHeight();i++)
		{
			for (j=0;j<sourceImage2.getWidth();j++)
			{
				color = sourceImage2.getRGB(j,i);
				pixelColor = new Color(color);
				colorR=pixelColor.getRed();
				colorG=pixelColor.getGreen();
				colorB=pixelColor.getBlue();

				int nearest;
				// The index is used directly into newPalette, so both lookups must return a value
				// from 0 to paletteSize-1.
				if (errorDiffusion) nearest = nearestPaletteIndex(colorR, colorG, colorB, newPalette);
				else 
				{
					nearest = nearestPaletteEntry(colorR,colorG,colorB);
				}
				// sourceImage2 is TYPE_INT_RGB, so reading the pixel back returns exactly the
				// palette colour just stored.
				sourceImage2.setRGB(j, i, (new Color(newPalette[nearest*3],newPalette[nearest*3+1],newPalette[nearest*3+2])).getRGB());
				int tColor = sourceImage2.getRGB(j, i);
				Color tempColor = new Color(tColor);
				
				 
				// pixelColor was read after earlier pixels diffused into this one, so the error
				// includes error carried in from neighbours, not just this pixel's own rounding.
				int errorR = pixelColor.getRed()-tempColor.getRed();
				int errorG = pixelColor.getGreen()-tempColor.getGreen();
				int errorB = pixelColor.getBlue()-tempColor.getBlue();
				 
				int pixelR;
				int pixelG;
				int pixelB;
				
				Color pixelDithered;
				
				// Only one kernel runs, chosen by flagY and orderedDither, and only when
				// errorDiffusion is set. Otherwise every pixel is mapped on its own and no error
				// moves.
				if (!flagY && !orderedDither && errorDiffusion) 
				{
					// Dither right neighbour (7/16)
					if (j<sourceImage.getWidth(null)-1)
					{
						tColor = sourceImage2.getRGB(j+1, i);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						// The (int) cast truncates toward zero, so small errors vanish. An error
						// of 5 adds 2 here (2.1875) and 0 to the lower right neighbour (0.3125);
						// an error of -5 adds -2 here.
						pixelR = (int)(pixelR+(7*(errorR/16.0)));
						pixelG = (int)(pixelG+(7*(errorG/16.0)));
						pixelB = (int)(pixelB+(7*(errorB/16.0)));
						 
						// The Color constructor throws IllegalArgumentException outside 0 to 255,
						// so every sum is clamped before it is rebuilt. Error pushed past the
						// limit is lost.
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);
						sourceImage2.setRGB(j+1, i, pixelDithered.getRGB());
					}
					// /Dither right neighbour
					
					
					// Dither lower left neighbour (3/16)
			 		if ((j>0)&&(i<sourceImage.getHeight(null)-1))
					{
			 			 
						tColor = sourceImage2.getRGB(j-1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/16.0)));
						pixelG = (int)(pixelG+(3*(errorG/16.0)));
						pixelB = (int)(pixelB+(3*(errorB/16.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower left neighbour
					
					// Dither lower neighbour (5/16)
					if (i<sourceImage.getHeight(null)-1)
					{
						tColor = sourceImage2.getRGB(j, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/16.0)));
						pixelG = (int)(pixelG+(5*(errorG/16.0)));
						pixelB = (int)(pixelB+(5*(errorB/16.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);					
						sourceImage2.setRGB(j, i+1, pixelDithered.getRGB());
					}
					// /Dither lower neighbour
					
					// Dither lower right neighbour (1/16)
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(errorR/16.0));
						pixelG = (int)(pixelG+(errorG/16.0));
						pixelB = (int)(pixelB+(errorB/16.0));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower right neighbour
					
				}
				else
				if (!flagY && orderedDither && errorDiffusion) 
				{

					// Dither 6 points (1/8)
					int addR = (int)(errorR/8.0);
					int addG = (int)(errorG/8.0);
					int addB = (int)(errorB/8.0);
					
					if (j<sourceImage.getWidth(null)-1)
					{
						tColor = sourceImage2.getRGB(j+1, i);
						tempColor = new Color(tColor);						
						pixelR = tempColor.getRed();
						pixelG = tempColor.getGreen();
						pixelB = tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i, pixelDithered.getRGB());
					}
					
			 		if ((j>0)&&(i<sourceImage.getHeight(null)-1))
					{
			 			 					
						tColor = sourceImage2.getRGB(j-1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+1, pixelDithered.getRGB());
					}
					
					if (i<sourceImage.getHeight(null)-1)
					{

						tColor = sourceImage2.getRGB(j, i+1);
						tempColor = new Color(tColor);
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j, i+1, pixelDithered.getRGB());
					}
					
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+1, i+1);
						tempColor = new Color(tColor);		
						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+1, pixelDithered.getRGB());
					}
					
					if (j<sourceImage.getWidth(null)-2)
					{
						tColor = sourceImage2.getRGB(j+2, i);
						tempColor = new Color(tColor);
						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i, pixelDithered.getRGB());
					}
					
					if (i<sourceImage.getHeight(null)-2)
					{
						tColor = sourceImage2.getRGB(j, i+2);
						tempColor = new Color(tColor);
						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = pixelR+addR;
						pixelG = pixelG+addG;
						pixelB = pixelB+addB;
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j, i+2, pixelDithered.getRGB());
					}
					// /Dither 6 points
				}
				else
				if (flagY && !orderedDither && errorDiffusion) 
				{
					// Dither right neighbour (7/48)
					if (j<sourceImage.getWidth(null)-1)
					{
						tColor = sourceImage2.getRGB(j+1, i);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(7*(errorR/48.0)));
						pixelG = (int)(pixelG+(7*(errorG/48.0)));
						pixelB = (int)(pixelB+(7*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i, pixelDithered.getRGB());
					}
					// /Dither right neighbour
					
					
					// Dither lower left neighbour (5/48)
			 		if ((j>0)&&(i<sourceImage.getHeight(null)-1))
					{
			 			 					
						tColor = sourceImage2.getRGB(j-1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));
						pixelG = (int)(pixelG+(5*(errorG/48.0)));
						pixelB = (int)(pixelB+(5*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower left neighbour
					
					// Dither lower neighbour (7/48)
					if (i<sourceImage.getHeight(null)-1)
					{
						tColor = sourceImage2.getRGB(j, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(7*(errorR/48.0)));
						pixelG = (int)(pixelG+(7*(errorG/48.0)));
						pixelB = (int)(pixelB+(7*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);					
						sourceImage2.setRGB(j, i+1, pixelDithered.getRGB());
					}
					// /Dither lower neighbour
					
					// Dither lower right neighbour (5/48)
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+1, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));
						pixelG = (int)(pixelG+(5*(errorG/48.0)));
						pixelB = (int)(pixelB+(5*(errorB/48.0)));
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+1, pixelDithered.getRGB());
					}
					// /Dither lower right neighbour
					
					
					if ((j<sourceImage.getWidth(null)-2))
					{
						tColor = sourceImage2.getRGB(j+2, i);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));  
						pixelG = (int)(pixelG+(5*(errorG/48.0))); 
						pixelB = (int)(pixelB+(5*(errorB/48.0))); 
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i, pixelDithered.getRGB());
					}
					if ((j<sourceImage.getWidth(null)-2)&& (i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j+2, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0)));  
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i+1, pixelDithered.getRGB());
					}					
					if ((j<sourceImage.getWidth(null)-1)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j+1, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0)));  
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+1, i+2, pixelDithered.getRGB());
					}					
					
					if (i<sourceImage.getHeight(null)-2)
					{					
						tColor = sourceImage2.getRGB(j, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(5*(errorR/48.0)));  
						pixelG = (int)(pixelG+(5*(errorG/48.0))); 
						pixelB = (int)(pixelB+(5*(errorB/48.0))); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j, i+2, pixelDithered.getRGB());
					}
					if ((j>0)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j-1, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0))); 
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-1, i+2, pixelDithered.getRGB());
					}
					// j>1 is needed because this target and the one below are two columns to the
					// left.
					if ((j>1)&&(i<sourceImage.getHeight(null)-1))
					{
						tColor = sourceImage2.getRGB(j-2, i+1);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(3*(errorR/48.0))); 
						pixelG = (int)(pixelG+(3*(errorG/48.0))); 
						pixelB = (int)(pixelB+(3*(errorB/48.0))); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-2, i+1, pixelDithered.getRGB());
					}
					if ((j>1)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j-2, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(errorR/48.0)); 
						pixelG = (int)(pixelG+(errorG/48.0)); 
						pixelB = (int)(pixelB+(errorB/48.0)); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j-2, i+2, pixelDithered.getRGB());
					}
					if ((j<sourceImage.getWidth(null)-2)&&(i<sourceImage.getHeight(null)-2))
					{
						tColor = sourceImage2.getRGB(j+2, i+2);
						tempColor = new Color(tColor);						
						pixelR= tempColor.getRed();
						pixelG= tempColor.getGreen();
						pixelB= tempColor.getBlue();
						pixelR = (int)(pixelR+(errorR/48.0)); 
						pixelG = (int)(pixelG+(errorG/48.0)); 
						pixelB = (int)(pixelB+(errorB/48.0)); 						
						
						if (pixelR < 0) pixelR = 0;
						if (pixelR > 255) pixelR = 255;
						if (pixelG < 0) pixelG = 0;
						if (pixelG > 255) pixelG = 255;
						if (pixelB < 0) pixelB = 0;
						if (pixelB > 255) pixelB = 255;
					
						pixelDithered = new Color(pixelR, pixelG, pixelB);						
						sourceImage2.setRGB(j+2, i+2, pixelDithered.getRGB());
					}					
				}
			}
		}
		
		String outputFilename;
		// filePath must contain a dot. Otherwise lastIndexOf returns -1 and substring throws.
		// Everything from the last dot onward is replaced, even a dot in a directory name.
		outputFilename = filePath.substring(0, filePath.lastIndexOf("."))+"_output"+".png"; // filename+_output+.png
		File file = new File(outputFilename);
		// A failed write is caught and ignored, so the message and dialog below still appear.
		try 
		{
			// The dithered image is written, not outImage, which only fed the palette.
			ImageIO.write(sourceImage2, "png", file);
		} 
		catch (IOException e) 
		{

		}	
		
		System.out.println("File '"+outputFilename + "' written.");		
		if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");		
		
	}
	
	private int[] extractPalette(BufferedImage img, int paletteSize, int algorithm) {

		// This parameter hides the static paletteSize field of the same name.
		int colourDepth = paletteSize;
		int[] newPalette = new int[colourDepth*3];
		
		// Copy into a 3-byte BGR image for the quantizer
		BufferedImage convertedImage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = convertedImage.createGraphics();
		g.drawImage(img, 0, 0, null);
		

		// colorSteps is passed only to NEUQUANT, where it is the number of training cycles. The
		// other algorithms get null and use their defaults.
		int colorSteps=100;
		if (colorCountBox.getSelectedIndex()==1) colorSteps=200;
		if (colorCountBox.getSelectedIndex()==2) colorSteps=300;
		// This check comes last, so mode 24 always gets 300 whatever colorCountBox shows.
		if (modeCombo3.getSelectedIndex()==24) colorSteps=300;

		ColorQuantizerType cqd;
		// Index 0 selects octree, 1 median cut, and any other value NeuQuant.
		if (algorithm==0) cqd=ColorQuantizerDescriptor.OCTTREE;else
		if (algorithm==1) cqd=ColorQuantizerDescriptor.MEDIANCUT;else
		cqd=ColorQuantizerDescriptor.NEUQUANT;
		
		
		RenderedOp paletteFilter;
		
		if (algorithm == 2) paletteFilter = ColorQuantizerDescriptor.create(convertedImage, cqd, new Integer(colourDepth),colorSteps, null, null, null, null);
		else
		paletteFilter = ColorQuantizerDescriptor.create(convertedImage, cqd, new Integer(colourDepth), 
				 null,null,null,null,null);		
		
		// Entries 0 to colourDepth-1 are read from the result's colour model and flattened as R,
		// G, B triples, so entry j sits at j*3.
		BufferedImage bitmap = paletteFilter.getAsBufferedImage(null, paletteFilter.getColorModel());
		ColorModel colorModel = bitmap.getColorModel();
		for (int j=0;j<colourDepth;++j) {
			newPalette[j*3]=colorModel.getRed(j);
			newPalette[j*3+1]=colorModel.getGreen(j);
			newPalette[j*3+2]=colorModel.getBlue(j);
		}
		return newPalette;
	}

	/**
	 * palette must hold at least count entries. The cast keeps only the low 8 bits, so 200 becomes
	 * -56.
	 */
	private static Byte[] toByteArray(int count){
		Byte[] out = new Byte[count];
		for(int j=0;j<count;j++)
			out[j]=(byte)palette[j];

		return out;
	}

	
}
