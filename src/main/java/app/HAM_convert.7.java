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

@SuppressWarnings("static-access")
public class HAM_convert implements Runnable {
	
	JFrame frame;
	static String filePath; 
	static boolean ditherEnabled, ditherAll;
	static Image labelImage;
	static boolean silent = false;
	
	
	// Each column is cut into blocks of 3 rows; the block's averaged color is split
	// into one red, one green and one blue row, rotated by the column index.
	private void convertAveraged() {
        Image image = labelImage;
        // Drawing into a TYPE_INT_RGB buffer drops alpha, and all edits go to this copy rather
        // than labelImage.
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(image, 0, 0, null);
        
        for (int i = 0; i < bimage.getWidth(); i++) {
			for (int j = 0; j < bimage.getHeight(); j+=3) {
				// All three rows are read before any write in this block, and the next block
				// starts at j+3, so averages always use source pixels.
				int rgb1 = bimage.getRGB(i, j);
				// At the bottom edge a short block repeats its last real row, so the sum still
				// divides by 3: with height 10, the block at j=9 uses row 9 three times.
				int rgb2 = j+1 < bimage.getHeight() ? bimage.getRGB(i, j+1) : rgb1;
				int rgb3 = j+2 < bimage.getHeight() ? bimage.getRGB(i, j+2) : rgb2;
				
				Color row1 = new Color (rgb1);
				Color row2 = new Color (rgb2);
				Color row3 = new Color (rgb3);
				
				// Integer division truncates: (10+11+11)/3 gives 10.
				int r = (row1.getRed() + row2.getRed() + row3.getRed()) / 3;
				int g = (row1.getGreen() + row2.getGreen() + row3.getGreen()) / 3;
				int b = (row1.getBlue() + row2.getBlue() + row3.getBlue()) / 3;
				
				r = nearestGrayLevel(r, 64);
	        	g = nearestGrayLevel(g, 64);
	        	b = nearestGrayLevel(b, 64);
	        	
	        	// Column i puts red at offset i%3, green at (i+1)%3 and blue at (i+2)%3. Column 4
	        	// gives red at j+1, green at j+2 and blue at j. The three offsets always differ,
	        	// so each row gets one channel. The bounds checks drop rows that fall past the
	        	// image.
	        	if (j + (i % 3) < bimage.getHeight()) {
		        	Color outputColor = new Color(r, 0, 0);
		        	bimage.setRGB(i, j + (i % 3), outputColor.getRGB());
	        	}
	        	if (j + ((i+1) % 3) < bimage.getHeight()) {
	        		Color outputColor = new Color(0, g, 0);
	        		bimage.setRGB(i, j + ((i+1) % 3), outputColor.getRGB());
	        	}
	        	if (j + ((i+2) % 3) < bimage.getHeight()) {
	        		Color outputColor = new Color(0, 0, b);
	        		bimage.setRGB(i, j + ((i+2) % 3), outputColor.getRGB());
	        	}
			}
		}

		// For "photo.jpg" the output is "photo_output.png". filePath must contain a '.'.
		int pointpos = filePath.lastIndexOf(".");
		String baseFile = filePath.substring(0,pointpos);
		String outputPath = baseFile + "_output.png";
        File output = new File(outputPath);
        try {
			ImageIO.write(bimage, "png", output);
		} catch (IOException e) {
		}
        System.out.println("File '" + outputPath + "' written.");
        if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");
	}

	// Same row layout as convertAveraged, but each row keeps its own pixel's
	// quantized channel instead of the block average.
	private void convertQuantized() {
        Image image = labelImage;
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D bGr = bimage.createGraphics();
        bGr.drawImage(image, 0, 0, null);
        
        for (int i = 0; i < bimage.getWidth(); i++) {
			for (int j = 0; j < bimage.getHeight(); j+=3) {
				int rgb1 = bimage.getRGB(i, j);
				int rgb2 = j+1 < bimage.getHeight() ? bimage.getRGB(i, j+1) : rgb1;
				int rgb3 = j+2 < bimage.getHeight() ? bimage.getRGB(i, j+2) : rgb2;
				
				Color row1 = new Color (rgb1);
				Color row2 = new Color (rgb2);
				Color row3 = new Color (rgb3);
				
				int r = (row1.getRed() + row2.getRed() + row3.getRed()) / 3;
				int g = (row1.getGreen() + row2.getGreen() + row3.getGreen()) / 3;
				int b = (row1.getBlue() + row2.getBlue() + row3.getBlue()) / 3;
				
				nearestGrayLevel(r, 64);
	        	nearestGrayLevel(g, 64);
	        	nearestGrayLevel(b, 64);
	        	
			    if (j + (i % 3) < bimage.getHeight()) {
		        	// This row is read before its own write. The earlier branches in this block
		        	// wrote only other rows, so its original color is still there.
		        	Color oldColor = new Color(bimage.getRGB(i, j + (i % 3)));
		        	r = nearestGrayLevel(oldColor.getRed(), 64);
		        	
		        	Color outputColor = new Color(r, 0, 0);
		        	bimage.setRGB(i, j + (i % 3), outputColor.getRGB());
	        	}

	        	if (j + ((i+1) % 3) < bimage.getHeight()) {
	        		Color oldColor = new Color(bimage.getRGB(i, j + ((i+1) % 3)));
		        	g = nearestGrayLevel(oldColor.getGreen(), 64);
		        	
		        	Color outputColor = new Color(0, g, 0);
	        		bimage.setRGB(i, j + ((i+1) % 3), outputColor.getRGB());
	        	}
	        	
	        	if (j + ((i+2) % 3) < bimage.getHeight()) {
	        		Color oldColor = new Color(bimage.getRGB(i, j + ((i+2) % 3)));
		        	b = nearestGrayLevel(oldColor.getBlue(), 64);
		        	
		        	Color outputColor = new Color(0, 0, b);
		        	bimage.setRGB(i, j + ((i+2) % 3), outputColor.getRGB());
	        	}
			}
		}

		int pointpos = filePath.lastIndexOf(".");
		String baseFile = filePath.substring(0,pointpos);
		String outputPath = baseFile + "_output.png";
        File output = new File(outputPath);
        try {
			ImageIO.write(bimage, "png", output);
		} catch (IOException e) {
		}
        System.out.println("File '" + outputPath + "' written.");
        if (!silent) JOptionPane.showMessageDialog(frame, "Conversion completed");
		
	}
	
}
