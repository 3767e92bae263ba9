package app;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class HAM_convert implements Runnable {
	static Image sourceImage;
	private static int[] palette;
	Thread worker;
	
	
	/**
	 * The palette holds three ints per colour: r, g and b at 3*i, 3*i+1 and 3*i+2. Returns the
	 * summed error of the chosen colours, squared per pixel when squareDistance is true. A null
	 * squareDistance throws on unboxing.
	 */
	public static double quantizeImage(BufferedImage src, int palette[],Boolean squareDistance)
    {
        double mse = 0.0;	
    	
    	// Width and height come from the static sourceImage, not from src. src must be at least
    	// that large, or getRGB throws.
    	int w = sourceImage.getWidth(null);
		int h = sourceImage.getHeight(null);
		BufferedImage bufImg_dst=new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    	 
        for (int y = 0; y < h; y++)
        {
        for (int x = 0; x < w; x++)
        {
            // current source pixel
            int dwBackRgb = src.getRGB(x, y);
            Color dwBack = new Color(dwBackRgb);
            int r = dwBack.getRed(), g = dwBack.getGreen(), b = dwBack.getBlue();

            // previously written pixel to the left (black at the start of a line)
            int dwDstRgb = 0;
            // The left neighbour is read back from the output, not from the source, so pixels must
            // be processed left to right. Each choice depends on the colour actually written
            // before it.
            if(x > 0) dwDstRgb = bufImg_dst.getRGB(x-1, y);
            Color dwDst = new Color(dwDstRgb);
            int rdest = dwDst.getRed();
            int gdest = dwDst.getGreen();
            int bdest = dwDst.getBlue();

            // find index of the closest palette colour
            int index = nearestPaletteIndex(r,g,b,palette);

            // closest color
            int ridx = palette[3*index];
            int gidx = palette[3*index + 1];
            int bidx = palette[3*index + 2];

            int rwest = r;
            int gwest = g;
            int bwest = b;

    	   // Each channel is snapped by quantizeLevel and then joined with the other two channels
    	   // of the left pixel. Only one channel changes per pixel.
    	   rwest = quantizeLevel(rwest);
           gwest = quantizeLevel(gwest);
           bwest = quantizeLevel(bwest);
    	
           
            // calculate color distances: palette colour, or the left pixel with red, green or blue modified
            double errs[] = new double[4];
            errs[0] = colorDistance(r,g,b,ridx,gidx,bidx);
            errs[1] = colorDistance(r,g,b,rwest,gdest,bdest);
            errs[2] = colorDistance(r,g,b,rdest,gwest,bdest);
            errs[3] = colorDistance(r,g,b,rdest,gdest,bwest);

            // find minimum
            int flag = 0;
            // Strict less-than keeps the lowest index on ties, so the palette colour wins any tie
            // with a modified neighbour.
            for (int i=0;i<4;++i)
            if (errs[i] < errs[flag]) flag=i;

            // Column 0 has no real left neighbour; it would be black. It must take the palette
            // colour, because the minimum search alone could pick a modified black.
            if (x==0) flag=0;

            if(squareDistance)
            	mse += (errs[flag]*errs[flag]);
            else
            	mse += errs[flag];

            // store pixel
            switch(flag)
            {
                case 0:	dwBackRgb = new Color(ridx,gidx,bidx).getRGB(); break;
                case 1: dwBackRgb = new Color(rwest,gdest,bdest).getRGB(); break;
                case 2: dwBackRgb = new Color(rdest,gwest,bdest).getRGB(); break;
                case 3: dwBackRgb = new Color(rdest,gdest,bwest).getRGB(); break;
            }
            bufImg_dst.setRGB(x, y, dwBackRgb);
        }
        }
        
        return mse;
    }
	
	boolean imageLoaded;

	private void loadPalette(String fileName) throws IOException {
		try{
			FileInputStream fstream = new FileInputStream(fileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			String strLine;
			int currentColor=0;
			String header1,header2,header3;
			header1=br.readLine();
			header2=br.readLine();
			header3=br.readLine();
			// A file with fewer than three lines gives a null header, which throws here.
			if(header1.equals("JASC-PAL") && header2.equals("0100") && (header3.equals("256") || header3.equals("16")))
			{

				// Clears the previous palette so entries past 256 colours from an earlier load
				// cannot survive.
				for (int index=0;index<palette.length;index++)
					palette[index]=0;

				//convert palette
				while (currentColor < paletteSize && (strLine = br.readLine()) != null)   {

					// Each line must hold three integers separated by spaces; green is everything
					// between the first and last space. A line without a space makes substring
					// throw, and a non-number throws NumberFormatException out of this method.
					int firstWhite = strLine.indexOf(" ");
					int lastWhite = strLine.lastIndexOf(" ");
					String r = strLine.substring(0, firstWhite);
					String g = strLine.substring(firstWhite+1, lastWhite);
					String b = strLine.substring(lastWhite+1);
					System.out.println(strLine+"|"+r+"|"+g+"|"+b);

					palette[3*currentColor ] = Integer.parseInt(r);
					palette[3*currentColor+1] = Integer.parseInt(g);
					palette[3*currentColor+2] = Integer.parseInt(b);
					currentColor++;
				}
				if(currentColor<256)
				{
					// Unused slots up to 256 repeat colour 0. A search over all 256 entries still
					// lands on a colour from the file. The palette must hold at least 768 ints.
					for (int index=currentColor;index<256;index++)
					{
						palette[3*index ] = palette[0];
						palette[3*index+1] = palette[1];
						palette[3*index+2] = palette[2];
					}
				}

				System.out.println(currentColor);
				paletteLoaded=true;
				System.out.println("Palette loaded");  
			}
			else paletteLoaded=false;
			
			fstream.close();
			}catch(FileNotFoundException e){}
	}
	
	static boolean ciedeEnabled;
	static boolean customPalette;
	static boolean calculatePalette;
	static boolean ditherEnabled,ditherAll;
	static boolean errorDiffusion,errorDiffusion2;
	static boolean ditherMode;
	static boolean edgeAware;
	static boolean paletteMode;
	static boolean colorspaceMode;
	static boolean quantizeMode;
	static boolean splitMode;
	boolean paletteLoaded;
	static String filePath;
	JComboBox ditherCombo;
	private JComboBox modeCombo3;
	static DefaultListModel fileListModel;
	JTextField pathField,pathField2;
	JSpinner firstSpinner,greenLevelSpinner,blueLevelSpinner;
	JFrame frame;
	static int paletteSize;
	private JLabel progressLabel;
	private JTextArea logArea;
	JButton convertButton,batchButton,addButton,loadButton,addFileButton;
	static boolean silent=false;
	JList batchList;
	
	@Override
    public void run() {
		
		
		batchButton.setEnabled(false);
		batchButton.setText("Wait...");
		convertButton.setEnabled(false);
		convertButton.setText("Working...");
		addFileButton.setEnabled(false);
		loadButton.setEnabled(false);
		addButton.setEnabled(false);

		
		// Batch (silent) mode loops over the file list. Otherwise a single pass runs on the image
		// already loaded.
		int fileCount = (silent)?fileListModel.getSize():1;
		for (int i=0;i<fileCount;i++){
		if (silent) {
			
			batchList.setSelectedIndex(i);
			filePath=(String) fileListModel.getElementAt(i);
			if (filePath.length()>0)
			{
				sourceImage = Toolkit.getDefaultToolkit().getImage(filePath);
				MediaTracker tracker = new MediaTracker(frame);
				tracker.addImage(sourceImage, 1);
				try {
					tracker.waitForAll();
				} catch (Exception e) {
					logMessage("Read error.");
					System.out.println("Read error.");
					imageLoaded = false;
				}
				// MediaTracker reports a failed load through the image rather than an exception. A
				// width of -1 means the image could not be decoded.
				if(sourceImage.getWidth(null)== -1)
				{
					logMessage("Unsupported or corrupted file.");
					System.out.println("Unsupported or corrupted file.");
					imageLoaded = false;
				}
				else imageLoaded = true;
			}
		}
		
		
		
		logMessage("=======================");
		if (imageLoaded){
			logMessage("Image path: "+filePath);
			logMessage("Image dimensions: "+ sourceImage.getWidth(null)+"x"+ sourceImage.getHeight(null)+ " pixels");
		}
		
		logMessage("Mode: "+modeCombo3.getSelectedItem().toString());
		
		if (!imageLoaded&&!silent)
			logMessage("No input file selected or unsupported");
		if 	(!imageLoaded&&silent)
			logMessage("Unable to convert "+filePath);

		// These conditions exclude one another, so at most one conversion runs per file. splitMode
		// overrides quantizeMode, which overrides paletteMode, and so on down the list.
		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&!edgeAware&&!ditherMode)
		if (imageLoaded&&(!customPalette||(calculatePalette||paletteLoaded))) convert();
			
		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&!edgeAware&&!ditherMode)
		if (imageLoaded&&(customPalette&&(!calculatePalette&&!paletteLoaded))) logMessage("No palette file selected or unsupported");

		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&!edgeAware&&ditherMode)
			if (imageLoaded) 
				{
				// errorDiffusion selects convertImage instead of ditherImage.
				if (!errorDiffusion)
				ditherImage();
				else convertImage();
			}
	    
	    if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&!paletteMode&&edgeAware)
	    	if (imageLoaded)
    		if (ditherCombo.getSelectedIndex()==0) {
    			logMessage("1x1 variant");
    			convertQuantized();
    		}
	    		else {
	    			logMessage("1x3 variant");
	    			convertAveraged();
	    		}
	
		if (!splitMode&&!quantizeMode&&!paletteMode&&!colorspaceMode&&paletteMode)
    		if (imageLoaded)
    		convertToPalette();

	    if (!splitMode&&!quantizeMode&&!paletteMode&&colorspaceMode&&!paletteMode&&!edgeAware)
    		if (imageLoaded)
	    	convertColorspace((int)firstSpinner.getValue(),(int)greenLevelSpinner.getValue(),(int)blueLevelSpinner.getValue());
	    
	    if (!splitMode&&!quantizeMode&&paletteMode)
    		if (imageLoaded)
    		convertToPalette();
		
		if (!splitMode&&quantizeMode)
    		if (imageLoaded)
	    	quantizeAndDither((int)firstSpinner.getValue(),(int)greenLevelSpinner.getValue(),(int)blueLevelSpinner.getValue());
	    
	    if (splitMode)
	    	if (imageLoaded)
	    	splitFields();
	    
		}
		
		if (silent)
		{
			JOptionPane.showMessageDialog(frame,"Bath conversion completed");
			imageLoaded=false;
			pathField.setText("");
		}
		
		
		batchButton.setEnabled(true);
		batchButton.setText("Start Batch");
		convertButton.setEnabled(true);
		addFileButton.setEnabled(true);
		loadButton.setEnabled(true);
		addButton.setEnabled(true);
		
		convertButton.setText("Convert");
		progressLabel.setText("<html><a href=\"http://author.example\">(c) 2016 author</a></html>");
	}

	/**
	 * Only creates the thread; run executes once worker.start() is called.
	 */
	public final void startWorker() {
        worker = new Thread(this);
    }
	

	/**
	 * sRGB to CIE Lab against a D50 white; the divisors for x and z are that white point. L is
	 * scaled by 2.55 to 0..255, while a and b keep their own units. Example: white gives y = 1, L
	 * = 100, lab[0] = 255.
	 */
	private static void 
	rgbToLabInt(int R, int G, int B, int[] lab)
	{
		
		float L, a ,bb ;
		float rn = R/255.0f;
		float gn = G/255.0f;
		float bn = B/255.0f;
		
		rn = rn <= 0.04045 ? rn / 12.0f : (float) Math.pow(((rn + 0.055)/1.055),2.4);
		gn = gn <= 0.04045 ? gn / 12.0f : (float) Math.pow(((gn + 0.055)/1.055),2.4);
		bn = bn <= 0.04045 ? bn / 12.0f : (float) Math.pow(((bn + 0.055)/1.055),2.4);
		float x = (0.43605202f * rn) + (0.3850816f * gn) + (0.14308742f * bn);
		float y = (0.22249159f * rn) + (0.71688604f * gn) + (0.060621485f * bn);
		float z = (0.013929122f * rn) + (0.097097f * gn) + (0.7141855f * bn);
		
		x = x/0.964221f;
	    z = z/0.825211f;
		
	    x=x>0.008856452f?(float)Math.pow(x,1/3.0):(float) (((903.2963f*x)+16.0)/116.0);
	    y=y>0.008856452f?(float)Math.pow(y,1/3.0):(float) (((903.2963f*y)+16.0)/116.0);
	    z=z>0.008856452f?(float)Math.pow(z,1/3.0):(float) (((903.2963f*z)+16.0)/116.0);
	    
	    
	    L = 116.0f *y - 16.0f;
	    a = 500.0f*(x-y);
	    bb = 200.0f*(y-z);
	    lab[0]=(int)((2.55*L)+0.5);
	    // Adding 0.5 and casting truncates toward zero, so negatives round differently. For
	    // example, a = -3.7 becomes -3.2 and is stored as -3.
	    lab[1]=(int)(a+0.5);
	    lab[2]=(int)(bb+0.5);
	      
	}
	
	/**
	 * Same conversion as rgbToLabInt but unrounded. The 0.5 offsets stay in and cancel in
	 * differences of L, a and b.
	 */
	private static void 
	rgbToLab(int R, int G, int B, double[] lab)
	{
		
		float L, a ,bb ;
		float rn = R/255.0f;
		float gn = G/255.0f;
		float bn = B/255.0f;
		
		rn = rn <= 0.04045 ? rn / 12.0f : (float) Math.pow(((rn + 0.055)/1.055),2.4);
		gn = gn <= 0.04045 ? gn / 12.0f : (float) Math.pow(((gn + 0.055)/1.055),2.4);
		bn = bn <= 0.04045 ? bn / 12.0f : (float) Math.pow(((bn + 0.055)/1.055),2.4);
		float x = (0.43605202f * rn) + (0.3850816f * gn) + (0.14308742f * bn);
		float y = (0.22249159f * rn) + (0.71688604f * gn) + (0.060621485f * bn);
		float z = (0.013929122f * rn) + (0.097097f * gn) + (0.7141855f * bn);
		
		x = x/0.964221f;
	    z = z/0.825211f;
		
	    x=x>0.008856452f?(float)Math.pow(x,1/3.0):(float) (((903.2963f*x)+16.0)/116.0);
	    y=y>0.008856452f?(float)Math.pow(y,1/3.0):(float) (((903.2963f*y)+16.0)/116.0);
	    z=z>0.008856452f?(float)Math.pow(z,1/3.0):(float) (((903.2963f*z)+16.0)/116.0);
	    
	    
	    L = 116.0f *y - 16.0f;
	    a = 500.0f*(x-y);
	    bb = 200.0f*(y-z);
	    lab[0]=(2.55*L)+0.5;
	    lab[1]=a+0.5;
	    lab[2]=bb+0.5;
	      
	}

// Squared CIE94-style difference, weighted by the chroma of the given Lab colour
private double deltaE94FromRgb(double[] lab0, int r, int g, int b)
{
	double[] labArr = new double[3];
	rgbToLab(r, g, b, labArr);

	double deltaL = lab0[0] - labArr[0];
	double deltaA = lab0[1] - labArr[1];
	double deltaB = lab0[2] - labArr[2];
	double c1 = Math.sqrt(Math.pow(lab0[1], 2.0) + Math.pow(lab0[2], 2.0));
	double deltaC = c1 - Math.sqrt(Math.pow(labArr[1], 2.0) + Math.pow(labArr[2], 2.0));
	double deltaHSq = Math.pow(deltaA, 2.0) + Math.pow(deltaB, 2.0) - Math.pow(deltaC, 2.0);
	double deltaH = deltaHSq < 0.0 ? 0.0 : Math.sqrt(deltaHSq);

	double kC = 1.0;
	double kH = 1.0;
	double sC = 1.0 + c1 * 0.045;
	double sH = 1.0 + c1 * 0.015;

	// The result is squared, with no square root, and lightness has no weight. Compare it only
	// with other squared distances.
	double deltaE = Math.pow(deltaL, 2.0) + Math.pow(deltaC / (sC * kC), 2.0) + Math.pow(deltaH / (sH * kH), 2.0);
	return deltaE < 0.0 ? 0.0 : deltaE;
}

// Squared CIE94-style difference, weighted by the chroma of the RGB colour
private double deltaE94FromRgbReversed(double[] lab0, int r, int g, int b)
{
	double[] labArr = new double[3];
	rgbToLab(r, g, b, labArr);

	double deltaL = labArr[0] - lab0[0];
	double deltaA = labArr[1] - lab0[1];
	double deltaB = labArr[2] - lab0[2];
	// Chroma weighting comes from the RGB colour here and from lab0 in deltaE94FromRgb. Swapping
	// the two colours changes the result.
	double c1 = Math.sqrt(Math.pow(labArr[1], 2.0) + Math.pow(labArr[2], 2.0));
	double deltaC = c1 - Math.sqrt(Math.pow(lab0[1], 2.0) + Math.pow(lab0[2], 2.0));
	double deltaHSq = Math.pow(deltaA, 2.0) + Math.pow(deltaB, 2.0) - Math.pow(deltaC, 2.0);
	double deltaH = deltaHSq < 0.0 ? 0.0 : Math.sqrt(deltaHSq);

	double kC = 1.0;
	double kH = 1.0;
	double sC = 1.0 + c1 * 0.045;
	double sH = 1.0 + c1 * 0.015;

	double deltaE = Math.pow(deltaL, 2.0) + Math.pow(deltaC / (sC * kC), 2.0) + Math.pow(deltaH / (sH * kH), 2.0);
	return deltaE < 0.0 ? 0.0 : deltaE;
}

// Squared CIEDE2000 difference between a Lab colour and an RGB colour
private double deltaE2000FromRgb(double[] lab0, int r, int g, int b)
{
	double r1 = lab0[0], a1 = lab0[1], b1 = lab0[2];
	double[] labArr = new double[3];
	rgbToLab(r, g, b, labArr);

	double r2 = labArr[0], a2 = labArr[1], b2 = labArr[2];

	double kL = 1.0;
	double kC = 1.0;
	double kH = 1.0;

	double deltaLPrime = r2 - r1;

	double lBar = (r1 + r2) / 2.0;
	double cStar1 = Math.sqrt(a1 * a1 + b1 * b1);
	double cStar2 = Math.sqrt(a2 * a2 + b2 * b2);
	double cBar = (cStar1 + cStar2) / 2.0;
	double cBar3 = cBar * cBar * cBar;
	double cBar7 = cBar3 * (cBar3 * cBar);
	// 6103515625 is 25^7, the CIEDE2000 chroma constant.
	double gFactor = (1.0 - (Math.sqrt(cBar7 / (cBar7 + 6103515625.0)))) / 2.0;
	double a1Prime = (1.0 + gFactor) * a1;
	double a2Prime = (1.0 + gFactor) * a2;
	double cPrime1 = Math.sqrt(a1Prime * a1Prime + b1 * b1);
	double cPrime2 = Math.sqrt(a2Prime * a2Prime + b2 * b2);
	double cBarPrime = (cPrime1 + cPrime2) / 2.0;
	double deltaCPrime = cPrime2 - cPrime1;

	// Hue angles are in degrees, shifted into 0..360.
	double hPrime1 = (((180.0 * Math.atan2(b1, a1Prime)) / Math.PI) + 360.0) % 360.0;
	double hPrime2 = (((180.0 * Math.atan2(b2, a2Prime)) / Math.PI) + 360.0) % 360.0;
	double deltahPrime = hPrime1 - hPrime2;
	double hBarPrime;
	// With zero chroma on either side the hue is undefined, so the mean hue and the hue difference
	// are taken as 0.
	if ((cPrime1 * cPrime2) == 0)
	{
		hBarPrime = 0;
	}
	else if (Math.abs(deltahPrime) <= 180.0)
	{
		hBarPrime = (hPrime1 + hPrime2) / 2.0;
	}
	else
	{
		if ((hPrime1 + hPrime2) < 360.0)
		{
			hBarPrime = (hPrime1 + hPrime2 + 360.0) / 2.0;
		}
		else
		{
			hBarPrime = (hPrime1 + hPrime2 - 360.0) / 2.0;
		}
	}

	double DeltahPrime = 0;
	if ((cPrime1 * cPrime2) == 0)
	{
		DeltahPrime = 0;

	}
	else
	{
		if (Math.abs(deltahPrime) <= 180.0)
		{
			DeltahPrime = hPrime2 - hPrime1;
		}
		else
		{
			// deltahPrime is h1 - h2. Above 180 means h2 - h1 is below -180 and needs +360 to go
			// the shorter way round.
			if (deltahPrime > 180.0 && hPrime2 <= hPrime1)
			{
				DeltahPrime = hPrime2 - hPrime1 + 360.0;
			}
			else
			{
				DeltahPrime = hPrime2 - hPrime1 - 360.0;
			}
		}
	}
	// Dividing by 360 rather than 180 halves the angle. A hue difference of 90 gives sin(45
	// degrees), about 0.707.
	double deltaHPrime = 2.0 * Math.sqrt(cPrime1 * cPrime2) * Math.sin(DeltahPrime * Math.PI / 360.0);

	double T = 1.0 - (0.17 * Math.cos(toRadians(hBarPrime - 30.0)))
		+ (0.24 * Math.cos(toRadians(2.0 * hBarPrime)))
		+ (0.32 * Math.cos(toRadians(3.0 * hBarPrime + 6.0)))
		- (0.2 * Math.cos(toRadians(4.0 * hBarPrime - 63.0)));

	double lBarOffsetSq = (lBar - 50.0) * (lBar - 50.0);
	double sL = 1.0 + ((lBarOffsetSq * 0.015) / Math.sqrt(lBarOffsetSq + 20.0));
	double sC = 1.0 + (0.045 * cBarPrime);
	double sH = 1.0 + (T * 0.015 * cBarPrime);

	double gammaS = 30.0 * Math.exp(-((hBarPrime - 275.0) / 25.0) * ((hBarPrime - 275.0) / 25.0));
	double cBarPrime3 = cBarPrime * cBarPrime * cBarPrime;
	double cBarPrime7 = cBarPrime3 * (cBarPrime3 * cBarPrime);
	double RC = 2.0 * Math.sqrt(cBarPrime7 / (cBarPrime7 + 6103515625.0));
	double RT = -1.0 * Math.sin(toRadians(2.0 * gammaS)) * RC;

	double deltaL = ((deltaLPrime / (kL * sL)));
	double deltaC = ((deltaCPrime / (kC * sC)));
	double deltaH = ((deltaHPrime / (kH * sH)));

	// This is the squared distance; its square root gives the usual CIEDE2000 scale.
	double deltaE = deltaL * deltaL + deltaC * deltaC + deltaH * deltaH + RT * deltaC * deltaH;
	return deltaE;
}

// Squared CIEDE2000 difference between two Lab colours
private double deltaE2000(double[] lab0, double[] lab1)
{
	double r1 = lab0[0], a1 = lab0[1], b1 = lab0[2];
	double r2 = lab1[0], a2 = lab1[1], b2 = lab1[2];

	double kL = 1.0;
	double kC = 1.0;
	double kH = 1.0;

	double deltaLPrime = r2 - r1;

	double lBar = (r1 + r2) / 2.0;
	double cStar1 = Math.sqrt(a1 * a1 + b1 * b1);
	double cStar2 = Math.sqrt(a2 * a2 + b2 * b2);
	double cBar = (cStar1 + cStar2) / 2.0;
	double cBar3 = cBar * cBar * cBar;
	double cBar7 = cBar3 * (cBar3 * cBar);
	double g = (1.0 - (Math.sqrt(cBar7 / (cBar7 + 6103515625.0)))) / 2.0;
	double a1Prime = (1.0 + g) * a1;
	double a2Prime = (1.0 + g) * a2;
	double cPrime1 = Math.sqrt(a1Prime * a1Prime + b1 * b1);
	double cPrime2 = Math.sqrt(a2Prime * a2Prime + b2 * b2);
	double cBarPrime = (cPrime1 + cPrime2) / 2.0;
	double deltaCPrime = cPrime2 - cPrime1;

	double hPrime1 = (((180.0 * Math.atan2(b1, a1Prime)) / Math.PI) + 360.0) % 360.0;
	double hPrime2 = (((180.0 * Math.atan2(b2, a2Prime)) / Math.PI) + 360.0) % 360.0;
	double deltahPrime = hPrime1 - hPrime2;
	double hBarPrime;
	if ((cPrime1 * cPrime2) == 0)
	{
		hBarPrime = 0;
	}
	else if (Math.abs(deltahPrime) <= 180.0)
	{
		hBarPrime = (hPrime1 + hPrime2) / 2.0;
	}
	else
	{
		if ((hPrime1 + hPrime2) < 360.0)
		{
			hBarPrime = (hPrime1 + hPrime2 + 360.0) / 2.0;
		}
		else
		{
			hBarPrime = (hPrime1 + hPrime2 - 360.0) / 2.0;
		}
	}

	double deltahPrime2 = 0;
	if ((cPrime1 * cPrime2) == 0)
	{
		deltahPrime2 = 0;
	}
	else
	{
		if (Math.abs(deltahPrime) <= 180.0)
		{
			deltahPrime2 = hPrime2 - hPrime1;
		}
		else
		{
			if (deltahPrime > 180.0 && hPrime2 <= hPrime1)
			{
				deltahPrime2 = hPrime2 - hPrime1 + 360.0;
			}
			else
			{
				deltahPrime2 = hPrime2 - hPrime1 - 360.0;
			}
		}
	}
	double deltaHPrime = 2.0 * Math.sqrt(cPrime1 * cPrime2) * Math.sin(deltahPrime2 * Math.PI / 360.0);

	double T = 1.0 - (0.17 * Math.cos(toRadians(hBarPrime - 30.0)))
		+ (0.24 * Math.cos(toRadians(2.0 * hBarPrime)))
		+ (0.32 * Math.cos(toRadians(3.0 * hBarPrime + 6.0)))
		- (0.2 * Math.cos(toRadians(4.0 * hBarPrime - 63.0)));

	double lBarOffsetSq = (lBar - 50.0) * (lBar - 50.0);
	double sL = 1.0 + ((lBarOffsetSq * 0.015) / Math.sqrt(lBarOffsetSq + 20.0));
	double sC = 1.0 + (0.045 * cBarPrime);
	double sH = 1.0 + (T * 0.015 * cBarPrime);

	double gammaS = 30.0 * Math.exp(-((hBarPrime - 275.0) / 25.0) * ((hBarPrime - 275.0) / 25.0));
	double cBarPrime3 = cBarPrime * cBarPrime * cBarPrime;
	double cBarPrime7 = cBarPrime3 * (cBarPrime3 * cBarPrime);
	double RC = 2.0 * Math.sqrt(cBarPrime7 / (cBarPrime7 + 6103515625.0));
	double RT = -1.0 * Math.sin(toRadians(2.0 * gammaS)) * RC;

	double deltaL = ((deltaLPrime / (kL * sL)));
	double deltaC = ((deltaCPrime / (kC * sC)));
	double deltaH = ((deltaHPrime / (kH * sH)));

	double deltaE = deltaL * deltaL + deltaC * deltaC + deltaH * deltaH + RT * deltaC * deltaH;
	return deltaE;
}

/**
 * Degrees to radians; 180 gives pi.
 */
static private double toRadians(double f) {
    return f * 3.14159265358979323846 / 180.0;
}

final void logMessage(String message){
	// Rebuilds the whole text on every call and starts each message with a newline, so the log
	// begins with an empty line.
	logArea.setText(logArea.getText()+"\n"+message);
}	
	
}
