package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Converts sourceImage to a limited palette with optional modify-the-left-pixel encoding. It
 * writes a PNG preview and optionally an IFF ILBM file and HAM/error maps beside the source file.
 * Most settings are static, so all instances share them.
 */
public class HAM_convert implements Runnable{
    JFrame frame;
	JTextField pathField2;
	static String filePath;
	static String palettePath;
	boolean imageLoaded;
	boolean paletteLoaded;
	static boolean ciedeEnabled;
	static boolean customPalette;//load custom palette
	static boolean calculatePalette;
	static boolean ditherEnabled;
	static boolean ditherAll;
	static boolean errorDiffusion;
	static boolean errorDiffusion2;
	static boolean flagJ;
	static boolean flagK;
	static boolean batchRunning;
	static boolean fivePlanes;
	static boolean alphaMode;
	static boolean flagO;
	static boolean flagP;
	static boolean brightMode;
	static boolean batchMode;
	static boolean flagS;
	static boolean flagW;
	static boolean altDither;
	static boolean edgeAware;
	private static boolean diffuseErrors;
	private static boolean flagMM;
	short colorIndex;
	static boolean flagP2;
	static boolean flagQ2;
	static boolean flagR2;
	static boolean flagT2;
	static boolean flagU2;
	private int[] pixelBuffer = new int[121*40*3];
	static Image sourceImage;
	/**
	 * Filled by the RowRenderer threads with one error value per candidate color, then read after
	 * they finish.
	 */
	private static long[] rowCache;
	static boolean silent=false;
	/**
	 * Flat r,g,b triples, with entry i at 3i to 3i+2. During reduction a red value of 300 marks a
	 * removed entry.
	 */
	private static int[] palette;
    /**
     * These three arrays hold Lab components (from rgbToLabInt) whenever they are filled, not RGB.
     */
    private int[] paletteRed = new int[256];
    private int[] paletteGreen = new int[256];
    private int[] paletteBlue = new int[256];
    private final int[] grayPalette;
    private final int[] defaultPalette;
    static int paletteSize;
    private JLabel progressLabel;
	JComboBox modeCombo;
	JComboBox modeCombo2;
	JComboBox ditherCombo;
	private IlbmEncoder iffWriter;
	static JButton[] colorButtons;
	JCheckBox stretchCheckBox;
	JCheckBox diffuseCheckBox;
	JComboBox optimizeCombo;
	/**
	 * Runs the whole conversion: preprocessing, palette selection or reduction, per-pixel choice
	 * and diffusion, then file output. It reads its options from static flags and the combo boxes,
	 * and it changes paletteSize and palette as side effects.
	 */
	private void convert() {
		
		int width=sourceImage.getWidth(null);
		int height=sourceImage.getHeight(null);
		// The ditherCombo index picks the kernel: 0 Atkinson, 1 Floyd-Steinberg, 2 Stucki, 3
		// Sierra, 4 Burkes, 5 Jarvis-Judice-Ninke.
		int index=ditherCombo.getSelectedIndex();
		colorIndex=(short) modeCombo2.getSelectedIndex();
		flagMM=stretchCheckBox.isSelected();
		diffuseErrors=diffuseCheckBox.isSelected();
		if(flagW){
			modeCombo.setSelectedIndex(1);
		}
		// palettePath must be non-null. A failed loadPalette only prints a message and leaves the
		// current palette in place.
		if(palettePath.length()>0){
			if(customPalette && paletteLoaded){
				if(!calculatePalette){
					String paletteName=palettePath;
					try {
						loadPalette(paletteName);
					} catch (IOException e) {
						System.out.println("Palette file is invalid");
					}					
				}
			}
		}
		BufferedImage image= new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = image.createGraphics();
		BufferedImage outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		BufferedImage hamMap= new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[][] errorValues = new int[width][height];
		double maxError=0;
		int width2=width;
		// For example, a width of 100 gives 104, while 96 stays 96. The padding columns of index2
		// stay 0.
		if(width%8!=0){
			//byte align for bitplanes
			width2=width+(8-width%8);
		}
		int index2[][]=new int[width2][height];
		g2d.drawImage(sourceImage, 0, 0, null);
		
		if(flagMM){
			appendLog("Stretching contrast");
			// The minimum and maximum start from pixel (0,0) and are widened over the whole image.
			Color pixel=new Color(image.getRGB(0, 0));
			int minR=pixel.getRed();
			int maxR=minR;
			int minG=pixel.getGreen();
			int maxG=minG;
			int minB=pixel.getBlue();
			int maxB=minB;
			for(int j=0;j<image.getWidth();j++) {
				for(int k=0;k<image.getHeight();k++) {
					Color pixel2 = new Color(image.getRGB(j,k));
					int R = pixel2.getRed();
				    int G = pixel2.getGreen();
				    int B = pixel2.getBlue();
				    if(R<minR){
				    	minR=R;
				    }
				    if(R>maxR){
				    	maxR=R;
				    }
				    if(G<minG){
				    	minG=G;
				    }
				    if(G>maxG){
				    	maxG=G;
				    }
				    if(B<minB){
				    	minB=B;
				    }
				    if(B>maxB){
				    	maxB=B;
				    }
				}
			}
			for(int j=0;j<image.getWidth();j++) {
				for(int k=0;k<image.getHeight();k++) {
					Color pixel2 = new Color(image.getRGB(j,k));
					int Rc = pixel2.getRed();
				    int Gc = pixel2.getGreen();
				    int Bc = pixel2.getBlue();
				    // If any channel is flat, the stretch is skipped for all three, which avoids
				    // dividing by zero. For example, with min 20 and max 220, a value of 120 maps
				    // to 255*100/200 = 127 by integer division.
				    if( !(maxR==minR || maxG==minG || maxB==minB)){
				    Rc = 255 * (Rc - minR)/(maxR-minR);
				    Gc = 255 * (Gc - minG)/(maxG-minG);
				    Bc = 255  *(Bc - minB)/(maxB-minB);
				    }
				    Color pixel3 = new Color(Rc,Gc,Bc);
				    int rgb=pixel3.getRGB();
				    image.setRGB(j,k,rgb);
				}
			}
			
		}
		if(errorDiffusion && !customPalette && !errorDiffusion2){
			if(paletteSize<64 || flagS){
				//greyscale
				for(int j=0;j<image.getWidth();j++) {
					for(int k=0;k<image.getHeight();k++) {
						Color col=new Color(image.getRGB(j,k));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();
						// Luma weights 0.299/0.587/0.114. For example, pure red 255 gives 76.
						int grey=(int) (0.299*r + 0.587*g + 0.114*b);
						Color col2=new Color(grey,grey,grey);
						image.setRGB(j,k,col2.getRGB());
					}
				}
			}
		}
		// This pre-pass quantizes and diffuses before conversion, and only when diffuseErrors is
		// off. The errorDiffusion2 term in the main-loop diffusion needs diffuseErrors on.
		if(errorDiffusion && errorDiffusion2 && !diffuseErrors){
			//quantize image
			for(int j=0;j<image.getWidth();j++) {
				for(int k=0;k<image.getHeight();k++) {
					Color col=new Color(image.getRGB(j,k));
					int r=col.getRed();
					int g=col.getGreen();
					int b=col.getBlue();
					
					int r2=quantizeLevel(r);
					int g2=quantizeLevel(g);
					int b2=quantizeLevel(b);
					Color col2=new Color(r2,g2,b2);
					image.setRGB(j,k,col2.getRGB());
					
					if(errorDiffusion && index==1){
				    	//Floyd-Steinberg
				    	double d1 = 7.0/16;
				    	double d2 = 5.0/16;
				    	double d3 = 3.0/16;
				    	double d4 = 1.0/16;
				    	
				    	// The error is the original minus the quantized value, so a positive error
				    	// brightens the neighbours.
				    	double ch1=r-r2; //error
				    	double ch2=g-g2;
				    	double ch3=b-b2;
				    	if(j<width-1) {
					    	Color nextPixel = new Color(image.getRGB(j+1,k));
						    
						    int nr = nextPixel.getRed();
						    int ng = nextPixel.getGreen();
						    int nb = nextPixel.getBlue();
						    
						    nr = (int) (nr + ch1 * d1);
				            ng = (int) (ng + ch2 * d1);
				            nb = (int) (nb + ch3 * d1);
						    
				            if(nr<0){nr=0;}
						    if(nr>255){nr=255;}
						    if(ng<0){ng=0;}
						    if(ng>255){ng=255;}
						    if(nb<0){nb=0;}
						    if(nb>255){nb=255;}
						    
						    Color newC = new Color(nr,ng,nb);
						    image.setRGB(j+1, k, newC.getRGB());
				    	}
					    if(j>0 && k<height-1) {
					    	Color nextPixel2 = new Color(image.getRGB(j-1,k+1));
					    	int n2r = nextPixel2.getRed();
						    int n2g = nextPixel2.getGreen();
						    int n2b = nextPixel2.getBlue();
						    
						    n2r = (int) (n2r + ch1 * d3);
				            n2g = (int) (n2g + ch2 * d3);
				            n2b = (int) (n2b + ch3 * d3);
						    
				            if(n2r<0){n2r=0;}
						    if(n2r>255){n2r=255;}
						    if(n2g<0){n2g=0;}
						    if(n2g>255){n2g=255;}
						    if(n2b<0){n2b=0;}
						    if(n2b>255){n2b=255;}
						    
						    Color newC2 = new Color(n2r,n2g,n2b);
						    image.setRGB(j-1, k+1, newC2.getRGB());
					    }
					    if(k<height-1) {
					    	Color nextPixel3 = new Color(image.getRGB(j,k+1));
					    	int n3r = nextPixel3.getRed();
						    int n3g = nextPixel3.getGreen();
						    int n3b = nextPixel3.getBlue();
						    
						    n3r = (int) (n3r + ch1 * d2);
				            n3g = (int) (n3g + ch2 * d2);
				            n3b = (int) (n3b + ch3 * d2);
						    
				            if(n3r<0){n3r=0;}
						    if(n3r>255){n3r=255;}
						    if(n3g<0){n3g=0;}
						    if(n3g>255){n3g=255;}
						    if(n3b<0){n3b=0;}
						    if(n3b>255){n3b=255;}
						    
						    Color newC3 = new Color(n3r,n3g,n3b);
						    image.setRGB(j, k+1, newC3.getRGB());
					    }
					    if(j<width-1 && k<height-1) {
						    Color nextPixel4 = new Color(image.getRGB(j+1,k+1));
						    int n4r = nextPixel4.getRed();
						    int n4g = nextPixel4.getGreen();
						    int n4b = nextPixel4.getBlue();
						    
						    n4r = (int) (n4r + ch1 * d4);
				            n4g = (int) (n4g + ch2 * d4);
				            n4b = (int) (n4b + ch3 * d4);
						    
				            if(n4r<0){n4r=0;}
						    if(n4r>255){n4r=255;}
						    if(n4g<0){n4g=0;}
						    if(n4g>255){n4g=255;}
						    if(n4b<0){n4b=0;}
						    if(n4b>255){n4b=255;}
						    
						    Color newC4 = new Color(n4r,n4g,n4b);
						    image.setRGB(j+1, k+1, newC4.getRGB());
					    }			    
	                }
				    if(errorDiffusion && index==0){
	                    // Atkinson
	                    double d0 = 1.0 / 8;
	                    int j1 = (int) ((r - r2) * d0);
	                    int k1 = (int) ((g - g2) * d0);
	                    int l1 = (int) ((b - b2) * d0);
	                    
	                    if (j < width-1) {
	                        Color nextPixel = new Color(image.getRGB(j+1, k));
	                        int nr1 = nextPixel.getRed() + j1;
	                        int ng1 = nextPixel.getGreen() + k1;
	                        int nb1 = nextPixel.getBlue() + l1;
	                     
	                        if(nr1<0){nr1=0;}
	                	    if(nr1>255){nr1=255;}
	                	    if(ng1<0){ng1=0;}
	                	    if(ng1>255){ng1=255;}
	                	    if(nb1<0){nb1=0;}
	                	    if(nb1>255){nb1=255;}
	                	    
	                        Color newC = new Color(nr1, ng1, nb1);
	                        image.setRGB(j+1, k, newC.getRGB());
	                    }
	                    if (j > 0 && k < height-1) {
	                    	Color nextPixel2 = new Color(image.getRGB(j-1, k+1));
	                        int nr2 = nextPixel2.getRed() + j1;
	                        int ng2 = nextPixel2.getGreen() + k1;
	                        int nb2 = nextPixel2.getBlue() + l1;
	                     
	                        if(nr2<0){nr2=0;}
	                	    if(nr2>255){nr2=255;}
	                	    if(ng2<0){ng2=0;}
	                	    if(ng2>255){ng2=255;}
	                	    if(nb2<0){nb2=0;}
	                	    if(nb2>255){nb2=255;}
	                	    
	                        Color newC2 = new Color(nr2, ng2, nb2);
	                        image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if (k < height-1) {
	                    	Color nextPixel3 = new Color(image.getRGB(j, k+1));
	                        int nr3 = nextPixel3.getRed() + j1;
	                        int ng3 = nextPixel3.getGreen() + k1;
	                        int nb3 = nextPixel3.getBlue() + l1;
	                     
	                        if(nr3<0){nr3=0;}
	                	    if(nr3>255){nr3=255;}
	                	    if(ng3<0){ng3=0;}
	                	    if(ng3>255){ng3=255;}
	                	    if(nb3<0){nb3=0;}
	                	    if(nb3>255){nb3=255;}
	                	    
	                        Color newC3 = new Color(nr3, ng3, nb3);
	                        image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if (j < width-1 && k < height-1) {
	                    	Color nextPixel4 = new Color(image.getRGB(j+1, k+1));
	                        int nr4 = nextPixel4.getRed() + j1;
	                        int ng4 = nextPixel4.getGreen() + k1;
	                        int nb4 = nextPixel4.getBlue() + l1;
	                     
	                        if(nr4<0){nr4=0;}
	                	    if(nr4>255){nr4=255;}
	                	    if(ng4<0){ng4=0;}
	                	    if(ng4>255){ng4=255;}
	                	    if(nb4<0){nb4=0;}
	                	    if(nb4>255){nb4=255;}
	                	    
	                        Color newC4 = new Color(nr4, ng4, nb4);
	                        image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if (j < width-2) {
	                    	Color nextPixel5 = new Color(image.getRGB(j+2, k));
	                        int nr5 = nextPixel5.getRed() + j1;
	                        int ng5 = nextPixel5.getGreen() + k1;
	                        int nb5 = nextPixel5.getBlue() + l1;
	                     
	                        if(nr5<0){nr5=0;}
	                	    if(nr5>255){nr5=255;}
	                	    if(ng5<0){ng5=0;}
	                	    if(ng5>255){ng5=255;}
	                	    if(nb5<0){nb5=0;}
	                	    if(nb5>255){nb5=255;}
	                	    
	                        Color newC5 = new Color(nr5, ng5, nb5);
	                        image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if (k < height-2) {
	                    	Color nextPixel6 = new Color(image.getRGB(j, k+2));
	                        int nr6 = nextPixel6.getRed() + j1;
	                        int ng6 = nextPixel6.getGreen() + k1;
	                        int nb6 = nextPixel6.getBlue() + l1;
	                     
	                        if(nr6<0){nr6=0;}
	                	    if(nr6>255){nr6=255;}
	                	    if(ng6<0){ng6=0;}
	                	    if(ng6>255){ng6=255;}
	                	    if(nb6<0){nb6=0;}
	                	    if(nb6>255){nb6=255;}
	                	    
	                        Color newC6 = new Color(nr6, ng6, nb6);
	                        image.setRGB(j, k+2, newC6.getRGB());
	                    }
				    }
				    if(errorDiffusion && index==2){
	                    // Stucki
	                	int j1=r-r2;
	                	int k1=g-g2;
	                	int l1=b-b2;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		
	                		nr1=(int) (nr1+7.0*(j1/48.0));
                        	ng1=(int) (ng1+7.0*(k1/48.0));
                        	nb1=(int) (nb1+7.0*(l1/48.0));
                        	
                        	if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		
	                		nr2=(int) (nr2+5.0*(j1/48.0));
                        	ng2=(int) (ng2+5.0*(k1/48.0));
                        	nb2=(int) (nb2+5.0*(l1/48.0));
                        	
                        	if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		
	                		nr3=(int) (nr3+7.0*(j1/48.0));
                        	ng3=(int) (ng3+7.0*(k1/48.0));
                        	nb3=(int) (nb3+7.0*(l1/48.0));
                        	
                        	if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if(j<width-1 && k<height-1){
	                    	Color nextPixel4 =  new Color(image.getRGB(j+1, k+1));
	                    	int nr4=nextPixel4.getRed();
	                		int ng4=nextPixel4.getGreen();
	                		int nb4=nextPixel4.getBlue();
	                		
	                		nr4=(int) (nr4+5.0*(j1/48.0));
                        	ng4=(int) (ng4+5.0*(k1/48.0));
                        	nb4=(int) (nb4+5.0*(l1/48.0));
                        	
                        	if(nr4<0){nr4=0;}
                		    if(nr4>255){nr4=255;}
                		    if(ng4<0){ng4=0;}
                		    if(ng4>255){ng4=255;}
                		    if(nb4<0){nb4=0;}
                		    if(nb4>255){nb4=255;}
                		    Color newC4 = new Color(nr4,ng4,nb4);
                            image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if(j<width-2){
	                    	Color nextPixel5 =  new Color(image.getRGB(j+2, k));
	                    	int nr5=nextPixel5.getRed();
	                		int ng5=nextPixel5.getGreen();
	                		int nb5=nextPixel5.getBlue();
	                		
	                		nr5=(int) (nr5+5.0*(j1/48.0));
                        	ng5=(int) (ng5+5.0*(k1/48.0));
                        	nb5=(int) (nb5+5.0*(l1/48.0));
                        	
                        	if(nr5<0){nr5=0;}
                		    if(nr5>255){nr5=255;}
                		    if(ng5<0){ng5=0;}
                		    if(ng5>255){ng5=255;}
                		    if(nb5<0){nb5=0;}
                		    if(nb5>255){nb5=255;}
                		    Color newC5 = new Color(nr5,ng5,nb5);
                            image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if(j<width-2 && k<height-1){
	                    	Color nextPixel6 =  new Color(image.getRGB(j+2, k+1));
	                    	int nr6=nextPixel6.getRed();
	                		int ng6=nextPixel6.getGreen();
	                		int nb6=nextPixel6.getBlue();
	                		
	                		nr6=(int) (nr6+3.0*(j1/48.0));
                        	ng6=(int) (ng6+3.0*(k1/48.0));
                        	nb6=(int) (nb6+3.0*(l1/48.0));
                        	
                        	if(nr6<0){nr6=0;}
                		    if(nr6>255){nr6=255;}
                		    if(ng6<0){ng6=0;}
                		    if(ng6>255){ng6=255;}
                		    if(nb6<0){nb6=0;}
                		    if(nb6>255){nb6=255;}
                		    Color newC6 = new Color(nr6,ng6,nb6);
                            image.setRGB(j+2, k+1, newC6.getRGB());
	                    }
	                    if(j<width-1 && k<height-2){
	                    	Color nextPixel7 =  new Color(image.getRGB(j+1, k+2));
	                    	int nr7=nextPixel7.getRed();
	                		int ng7=nextPixel7.getGreen();
	                		int nb7=nextPixel7.getBlue();
	                		
	                		nr7=(int) (nr7+3.0*(j1/48.0));
                        	ng7=(int) (ng7+3.0*(k1/48.0));
                        	nb7=(int) (nb7+3.0*(l1/48.0));
                        	
                        	if(nr7<0){nr7=0;}
                		    if(nr7>255){nr7=255;}
                		    if(ng7<0){ng7=0;}
                		    if(ng7>255){ng7=255;}
                		    if(nb7<0){nb7=0;}
                		    if(nb7>255){nb7=255;}
                		    Color newC7 = new Color(nr7,ng7,nb7);
                            image.setRGB(j+1, k+2, newC7.getRGB());
	                    }
	                    if(k<height-2){
	                    	Color nextPixel8 =  new Color(image.getRGB(j, k+2));
	                    	int nr8=nextPixel8.getRed();
	                		int ng8=nextPixel8.getGreen();
	                		int nb8=nextPixel8.getBlue();
	                		
	                		nr8=(int) (nr8+5.0*(j1/48.0));
                        	ng8=(int) (ng8+5.0*(k1/48.0));
                        	nb8=(int) (nb8+5.0*(l1/48.0));
                        	
                        	if(nr8<0){nr8=0;}
                		    if(nr8>255){nr8=255;}
                		    if(ng8<0){ng8=0;}
                		    if(ng8>255){ng8=255;}
                		    if(nb8<0){nb8=0;}
                		    if(nb8>255){nb8=255;}
                		    Color newC8 = new Color(nr8,ng8,nb8);
                            image.setRGB(j, k+2, newC8.getRGB());
	                    }
	                    if(j>0 && k<height-2){
	                    	Color nextPixel9 =  new Color(image.getRGB(j-1, k+2));
	                    	int nr9=nextPixel9.getRed();
	                		int ng9=nextPixel9.getGreen();
	                		int nb9=nextPixel9.getBlue();
	                		
	                		nr9=(int) (nr9+3.0*(j1/48.0));
                        	ng9=(int) (ng9+3.0*(k1/48.0));
                        	nb9=(int) (nb9+3.0*(l1/48.0));
                        	
                        	if(nr9<0){nr9=0;}
                		    if(nr9>255){nr9=255;}
                		    if(ng9<0){ng9=0;}
                		    if(ng9>255){ng9=255;}
                		    if(nb9<0){nb9=0;}
                		    if(nb9>255){nb9=255;}
                		    Color newC9 = new Color(nr9,ng9,nb9);
                            image.setRGB(j-1, k+2, newC9.getRGB());
	                    }
	                    if(j>1 && k<height-1){
	                    	Color nextPixel10 =  new Color(image.getRGB(j-2, k+1));
	                    	int nr10=nextPixel10.getRed();
	                		int ng10=nextPixel10.getGreen();
	                		int nb10=nextPixel10.getBlue();
	                		
	                		nr10=(int) (nr10+3.0*(j1/48.0));
                        	ng10=(int) (ng10+3.0*(k1/48.0));
                        	nb10=(int) (nb10+3.0*(l1/48.0));
                        	
                        	if(nr10<0){nr10=0;}
                		    if(nr10>255){nr10=255;}
                		    if(ng10<0){ng10=0;}
                		    if(ng10>255){ng10=255;}
                		    if(nb10<0){nb10=0;}
                		    if(nb10>255){nb10=255;}
                		    Color newC10 = new Color(nr10,ng10,nb10);
                            image.setRGB(j-2, k+1, newC10.getRGB());
	                    }
	                    if(j>1 && k<height-2){
	                    	Color nextPixel11 =  new Color(image.getRGB(j-2, k+2));
	                    	int nr11=nextPixel11.getRed();
	                		int ng11=nextPixel11.getGreen();
	                		int nb11=nextPixel11.getBlue();
	                		
	                		nr11=(int) (nr11+j1/48.0);
                        	ng11=(int) (ng11+k1/48.0);
                        	nb11=(int) (nb11+l1/48.0);
                        	
                        	if(nr11<0){nr11=0;}
                		    if(nr11>255){nr11=255;}
                		    if(ng11<0){ng11=0;}
                		    if(ng11>255){ng11=255;}
                		    if(nb11<0){nb11=0;}
                		    if(nb11>255){nb11=255;}
                		    Color newC11 = new Color(nr11,ng11,nb11);
                            image.setRGB(j-2, k+2, newC11.getRGB());
	                    }
	                    if(j<width-2 && k<height-2){
	                    	Color nextPixel12 =  new Color(image.getRGB(j+2, k+2));
	                    	int nr12=nextPixel12.getRed();
	                		int ng12=nextPixel12.getGreen();
	                		int nb12=nextPixel12.getBlue();
	                		
	                		nr12=(int) (nr12+j1/48.0);
                        	ng12=(int) (ng12+k1/48.0);
                        	nb12=(int) (nb12+l1/48.0);
                        	
                        	if(nr12<0){nr12=0;}
                		    if(nr12>255){nr12=255;}
                		    if(ng12<0){ng12=0;}
                		    if(ng12>255){ng12=255;}
                		    if(nb12<0){nb12=0;}
                		    if(nb12>255){nb12=255;}
                		    Color newC12 = new Color(nr12,ng12,nb12);
                            image.setRGB(j+2, k+2, newC12.getRGB());
	                    }
				    }
				    if(errorDiffusion && index==5){
	                    //Jarvis, Judice and Ninke 
	                	double j1=(r-r2)*1/32.0;
	                	double k1=(g-g2)*1/32.0;
	                	double l1=(b-b2)*1/32.0;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		nr1=(int) (nr1+j1*5);
	                		ng1=(int) (ng1+k1*5);
	                		nb1=(int) (nb1+l1*5);
	                		
	                		if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		nr2=(int) (nr2+j1*4);
	                		ng2=(int) (ng2+k1*4);
	                		nb2=(int) (nb2+l1*4);
	                		
	                		if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		nr3=(int) (nr3+j1*5);
	                		ng3=(int) (ng3+k1*5);
	                		nb3=(int) (nb3+l1*5);
	                		
	                		if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if(j<width-1 && k<height-1){
	                    	Color nextPixel4 =  new Color(image.getRGB(j+1, k+1));
	                    	int nr4=nextPixel4.getRed();
	                		int ng4=nextPixel4.getGreen();
	                		int nb4=nextPixel4.getBlue();
	                		nr4=(int) (nr4+j1*4);
	                		ng4=(int) (ng4+k1*4);
	                		nb4=(int) (nb4+l1*4);
	                		
	                		if(nr4<0){nr4=0;}
                		    if(nr4>255){nr4=255;}
                		    if(ng4<0){ng4=0;}
                		    if(ng4>255){ng4=255;}
                		    if(nb4<0){nb4=0;}
                		    if(nb4>255){nb4=255;}
                		    Color newC4 = new Color(nr4,ng4,nb4);
                            image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if(j<width-2){
	                    	Color nextPixel5 =  new Color(image.getRGB(j+2, k));
	                    	int nr5=nextPixel5.getRed();
	                		int ng5=nextPixel5.getGreen();
	                		int nb5=nextPixel5.getBlue();
	                		nr5=(int) (nr5+j1*3);
	                		ng5=(int) (ng5+k1*3);
	                		nb5=(int) (nb5+l1*3);
	                		
	                		if(nr5<0){nr5=0;}
                		    if(nr5>255){nr5=255;}
                		    if(ng5<0){ng5=0;}
                		    if(ng5>255){ng5=255;}
                		    if(nb5<0){nb5=0;}
                		    if(nb5>255){nb5=255;}
                		    Color newC5 = new Color(nr5,ng5,nb5);
                            image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if(j<width-2 && k<height-1){
	                    	Color nextPixel6 =  new Color(image.getRGB(j+2, k+1));
	                    	int nr6=nextPixel6.getRed();
	                		int ng6=nextPixel6.getGreen();
	                		int nb6=nextPixel6.getBlue();
	                		nr6=(int) (nr6+j1*2);
	                		ng6=(int) (ng6+k1*2);
	                		nb6=(int) (nb6+l1*2);
	                		
	                		if(nr6<0){nr6=0;}
                		    if(nr6>255){nr6=255;}
                		    if(ng6<0){ng6=0;}
                		    if(ng6>255){ng6=255;}
                		    if(nb6<0){nb6=0;}
                		    if(nb6>255){nb6=255;}
                		    Color newC6 = new Color(nr6,ng6,nb6);
                            image.setRGB(j+2, k+1, newC6.getRGB());
	                    }
	                    if(j<width-1 && k<height-2){
	                    	Color nextPixel7 =  new Color(image.getRGB(j+1, k+2));
	                    	int nr7=nextPixel7.getRed();
	                		int ng7=nextPixel7.getGreen();
	                		int nb7=nextPixel7.getBlue();
	                		nr7=(int) (nr7+j1*2);
	                		ng7=(int) (ng7+k1*2);
	                		nb7=(int) (nb7+l1*2);
	                		
	                		if(nr7<0){nr7=0;}
                		    if(nr7>255){nr7=255;}
                		    if(ng7<0){ng7=0;}
                		    if(ng7>255){ng7=255;}
                		    if(nb7<0){nb7=0;}
                		    if(nb7>255){nb7=255;}
                		    Color newC7 = new Color(nr7,ng7,nb7);
                            image.setRGB(j+1, k+2, newC7.getRGB());
	                    }
	                    if(k<height-2){
	                    	Color nextPixel8 =  new Color(image.getRGB(j, k+2));
	                    	int nr8=nextPixel8.getRed();
	                		int ng8=nextPixel8.getGreen();
	                		int nb8=nextPixel8.getBlue();
	                		nr8=(int) (nr8+j1*3);
	                		ng8=(int) (ng8+k1*3);
	                		nb8=(int) (nb8+l1*3);
	                		
	                		if(nr8<0){nr8=0;}
                		    if(nr8>255){nr8=255;}
                		    if(ng8<0){ng8=0;}
                		    if(ng8>255){ng8=255;}
                		    if(nb8<0){nb8=0;}
                		    if(nb8>255){nb8=255;}
                		    Color newC8 = new Color(nr8,ng8,nb8);
                            image.setRGB(j, k+2, newC8.getRGB());
	                    }
	                    if(j>0 && k<height-2){
	                    	Color nextPixel9 =  new Color(image.getRGB(j-1, k+2));
	                    	int nr9=nextPixel9.getRed();
	                		int ng9=nextPixel9.getGreen();
	                		int nb9=nextPixel9.getBlue();
	                		nr9=(int) (nr9+j1*2);
	                		ng9=(int) (ng9+k1*2);
	                		nb9=(int) (nb9+l1*2);
	                		
	                		if(nr9<0){nr9=0;}
                		    if(nr9>255){nr9=255;}
                		    if(ng9<0){ng9=0;}
                		    if(ng9>255){ng9=255;}
                		    if(nb9<0){nb9=0;}
                		    if(nb9>255){nb9=255;}
                		    Color newC9 = new Color(nr9,ng9,nb9);
                            image.setRGB(j-1, k+2, newC9.getRGB());
	                    }
	                    if(j>1 && k<height-1){
	                    	Color nextPixel10 =  new Color(image.getRGB(j-2, k+1));
	                    	int nr0=nextPixel10.getRed();
	                		int ng0=nextPixel10.getGreen();
	                		int nb0=nextPixel10.getBlue();
	                		nr0=(int) (nr0+j1*2);
	                		ng0=(int) (ng0+k1*2);
	                		nb0=(int) (nb0+l1*2);
	                		
	                		if(nr0<0){nr0=0;}
                		    if(nr0>255){nr0=255;}
                		    if(ng0<0){ng0=0;}
                		    if(ng0>255){ng0=255;}
                		    if(nb0<0){nb0=0;}
                		    if(nb0>255){nb0=255;}
                		    Color newC0 = new Color(nr0,ng0,nb0);
                            image.setRGB(j-2, k+1, newC0.getRGB());
	                    }
				    }
				    if(errorDiffusion && index==4){
	                    //Burkes
	                	double j1=(r-r2)*1/16.0;
	                	double k1=(g-g2)*1/16.0;
	                	double l1=(b-b2)*1/16.0;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		nr1=(int) (nr1+j1*4);
	                		ng1=(int) (ng1+k1*4);
	                		nb1=(int) (nb1+l1*4);
	                		
	                		if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		nr2=(int) (nr2+j1*2);
	                		ng2=(int) (ng2+k1*2);
	                		nb2=(int) (nb2+l1*2);
	                		
	                		if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		nr3=(int) (nr3+j1*3);
	                		ng3=(int) (ng3+k1*3);
	                		nb3=(int) (nb3+l1*3);
	                		
	                		if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
	                    if(j<width-1 && k<height-1){
	                    	Color nextPixel4 =  new Color(image.getRGB(j+1, k+1));
	                    	int nr4=nextPixel4.getRed();
	                		int ng4=nextPixel4.getGreen();
	                		int nb4=nextPixel4.getBlue();
	                		nr4=(int) (nr4+j1*2);
	                		ng4=(int) (ng4+k1*2);
	                		nb4=(int) (nb4+l1*2);
	                		
	                		if(nr4<0){nr4=0;}
                		    if(nr4>255){nr4=255;}
                		    if(ng4<0){ng4=0;}
                		    if(ng4>255){ng4=255;}
                		    if(nb4<0){nb4=0;}
                		    if(nb4>255){nb4=255;}
                		    Color newC4 = new Color(nr4,ng4,nb4);
                            image.setRGB(j+1, k+1, newC4.getRGB());
	                    }
	                    if(j<width-2){
	                    	Color nextPixel5 =  new Color(image.getRGB(j+2, k));
	                    	int nr5=nextPixel5.getRed();
	                		int ng5=nextPixel5.getGreen();
	                		int nb5=nextPixel5.getBlue();
	                		nr5=(int) (nr5+j1*3);
	                		ng5=(int) (ng5+k1*3);
	                		nb5=(int) (nb5+l1*3);
	                		
	                		if(nr5<0){nr5=0;}
                		    if(nr5>255){nr5=255;}
                		    if(ng5<0){ng5=0;}
                		    if(ng5>255){ng5=255;}
                		    if(nb5<0){nb5=0;}
                		    if(nb5>255){nb5=255;}
                		    Color newC5 = new Color(nr5,ng5,nb5);
                            image.setRGB(j+2, k, newC5.getRGB());
	                    }
	                    if(j<width-2 && k<height-1){
	                    	Color nextPixel6 =  new Color(image.getRGB(j+2, k+1));
	                    	int nr6=nextPixel6.getRed();
	                		int ng6=nextPixel6.getGreen();
	                		int nb6=nextPixel6.getBlue();
	                		nr6=(int) (nr6+j1*1);
	                		ng6=(int) (ng6+k1*1);
	                		nb6=(int) (nb6+l1*1);
	                		
	                		if(nr6<0){nr6=0;}
                		    if(nr6>255){nr6=255;}
                		    if(ng6<0){ng6=0;}
                		    if(ng6>255){ng6=255;}
                		    if(nb6<0){nb6=0;}
                		    if(nb6>255){nb6=255;}
                		    Color newC6 = new Color(nr6,ng6,nb6);
                            image.setRGB(j+2, k+1, newC6.getRGB());
	                    }
	                    if(j>1 && k<height-1){
	                    	Color nextPixel7 =  new Color(image.getRGB(j-2, k+1));
	                    	int nr7=nextPixel7.getRed();
	                		int ng7=nextPixel7.getGreen();
	                		int nb7=nextPixel7.getBlue();
	                		nr7=(int) (nr7+j1*1);
	                		ng7=(int) (ng7+k1*1);
	                		nb7=(int) (nb7+l1*1);
	                		
	                		if(nr7<0){nr7=0;}
                		    if(nr7>255){nr7=255;}
                		    if(ng7<0){ng7=0;}
                		    if(ng7>255){ng7=255;}
                		    if(nb7<0){nb7=0;}
                		    if(nb7>255){nb7=255;}
                		    Color newC7 = new Color(nr7,ng7,nb7);
                            image.setRGB(j-2, k+1, newC7.getRGB());
	                    }
				    }
				    if(errorDiffusion && index==3){
	                    //Sierra
	                	double j1=(r-r2);
	                	double k1=(g-g2);
	                	double l1=(b-b2);
	                	j1/=4.0;
	                	k1/=4.0;
	                	l1/=4.0;
	                	
	                	if(j<width-1){
	                		Color nextPixel = new Color(image.getRGB(j+1, k));
	                		int nr1=nextPixel.getRed();
	                		int ng1=nextPixel.getGreen();
	                		int nb1=nextPixel.getBlue();
	                		nr1=(int) (nr1+j1*2);
	                		ng1=(int) (ng1+k1*2);
	                		nb1=(int) (nb1+l1*2);
	                		
	                		if(nr1<0){nr1=0;}
                		    if(nr1>255){nr1=255;}
                		    if(ng1<0){ng1=0;}
                		    if(ng1>255){ng1=255;}
                		    if(nb1<0){nb1=0;}
                		    if(nb1>255){nb1=255;}
                		    Color newC = new Color(nr1,ng1,nb1);
                            image.setRGB(j+1, k, newC.getRGB());
	                	}
	                    if(j>0 && k<height-1){
	                    	Color nextPixel2 =  new Color(image.getRGB(j-1, k+1));
	                    	int nr2=nextPixel2.getRed();
	                		int ng2=nextPixel2.getGreen();
	                		int nb2=nextPixel2.getBlue();
	                		nr2=(int) (nr2+j1*1);
	                		ng2=(int) (ng2+k1*1);
	                		nb2=(int) (nb2+l1*1);
	                		
	                		if(nr2<0){nr2=0;}
                		    if(nr2>255){nr2=255;}
                		    if(ng2<0){ng2=0;}
                		    if(ng2>255){ng2=255;}
                		    if(nb2<0){nb2=0;}
                		    if(nb2>255){nb2=255;}
                		    Color newC2 = new Color(nr2,ng2,nb2);
                            image.setRGB(j-1, k+1, newC2.getRGB());
	                    }
	                    if(k<height-1){
	                    	Color nextPixel3 =  new Color(image.getRGB(j, k+1));
	                    	int nr3=nextPixel3.getRed();
	                		int ng3=nextPixel3.getGreen();
	                		int nb3=nextPixel3.getBlue();
	                		nr3=(int) (nr3+j1*1);
	                		ng3=(int) (ng3+k1*1);
	                		nb3=(int) (nb3+l1*1);
	                		
	                		if(nr3<0){nr3=0;}
                		    if(nr3>255){nr3=255;}
                		    if(ng3<0){ng3=0;}
                		    if(ng3>255){ng3=255;}
                		    if(nb3<0){nb3=0;}
                		    if(nb3>255){nb3=255;}
                		    Color newC3 = new Color(nr3,ng3,nb3);
                            image.setRGB(j, k+1, newC3.getRGB());
	                    }
				    }
	                
	            }  	        
			}
		}
		// The grayscale table fills 256 entries (768 ints) and the rest is zeroed, so palette
		// needs at least 768 ints.
		if((alphaMode||flagO||batchRunning||fivePlanes||flagS||errorDiffusion2) && !calculatePalette && !customPalette){
			System.arraycopy(grayPalette, 0, palette, 0, 768);
			for(int r=768;r<palette.length;r++){
				palette[r]=0;
			}
			System.out.println("4-bit grayscale loaded\n"+"Use custom palette: "+customPalette);
		}
		//default palette
		if(!calculatePalette && !customPalette){
			if(!alphaMode && !flagO && !batchRunning && !fivePlanes && !flagS && !errorDiffusion2){
				// The default table is 64 entries (192 ints).
				System.arraycopy(defaultPalette, 0, palette, 0, 192);
				for(int r=192;r<palette.length;r++){
					palette[r]=0;
				}
			}
		}
		BufferedImage image2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
		if(calculatePalette){
			
			appendLog("Palette calculation");
			//generate palette
			image2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
			// Below 64 colors the image is quantized before extraction. Otherwise it is copied as
			// is into the BGR image.
			if(paletteSize<64){
				//quantize image
				for(int j=0;j<image.getWidth();j++){
					for(int k=0;k<image.getHeight();k++) {
						Color col=new Color(image.getRGB(j,k));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();
				
						int r2=quantizeLevel(r);
						int g2=quantizeLevel(g);
						int b2=quantizeLevel(b);
						Color col2=new Color(r2,g2,b2);
						image2.setRGB(j,k,col2.getRGB());
					}
				}
			}else{
				Graphics2D g2d2 = image2.createGraphics();
				g2d2.drawImage(image, 0, 0, null);
			}
			int[] palette2;
			int paletteSize2=paletteSize;
			// With flagS, 64 colors are extracted as the base set for the half-bright reduction.
			if(flagS && calculatePalette){
				paletteSize2=64;
			}
				
			palette2=extractPalette(image2, paletteSize2,2);
			for(int k=0;k<palette2.length;k++){
				if(paletteSize<64){
					palette[k]=quantizeLevel(palette2[k]);
				}else{
					palette[k]=palette2[k];
				}
			}
			if(flagS && calculatePalette){
				for(int r=palette2.length;r<palette.length;r++){
					// Slots past the extracted colors repeat entry 0, since r%3 picks entry 0's
					// red, green or blue for each position. For example, index 100 gives 100%3 =
					// 1, the green of entry 0.
					palette[r]=palette[r%3];
				}
			}else{
				for(int r=palette2.length;r<palette.length;r++){
					palette[r]=0;
				}
			}
			//HAM
			int duplicates=0;
			// With colorIndex 0 in these modes, each exact duplicate is replaced by the
			// half-bright value of its color.
			if((errorDiffusion2||alphaMode||flagO||batchRunning||fivePlanes) && !flagS && colorIndex==0){
				progressLabel.setText("Source palette size: "+paletteSize);
				appendLog("Source palette size: "+paletteSize);
				for(int j=0;j<paletteSize;j++){
					//compare duplicates
					int r=palette[3*j];
					int g=palette[3*j+1];
					int b=palette[3*j+2];
					for(int z=0;z<paletteSize;z++){
						if(z!=j){
							if(r==palette[3*z] && g==palette[3*z+1] && b==palette[3*z+2]){
								duplicates+=1;
								int r2=r;
								int g2=g;
								int b2=b;
							
								int r3=r2&15;
								// Half-bright of a channel: the low nibble is halved and copied
								// into both nibbles. For example, 238 (0xEE) gives 7, which gives
								// 0x77 = 119; 17 gives 0. Only the low nibble counts, so 0x1E also
								// gives 0x77. A duplicate entry z is replaced by this darker
								// value.
								r3=(r3>>1)|((r3>>1)<<4);
								int g3=g2&15;
								g3=(g3>>1)|((g3>>1)<<4);
								int b3=b2&15;
								b3=(b3>>1)|((b3>>1)<<4);
						
								int r4=r3;
								int g4=g3;
								int b4=b3;
								palette[3*z]=r4;
								palette[3*z+1]=g4;
								palette[3*z+2]=b4;
							}
						}
					}
				}
				System.out.println("duplicates:"+duplicates);
			}
		
		}
		if(!ditherEnabled && calculatePalette && colorIndex==8 && !flagS){
			if(alphaMode||flagO||batchRunning||fivePlanes||errorDiffusion2){
				if(!flagW){
					int reduce=0;
					// Target size is 16 by default and 32 with fivePlanes. alphaMode then gives 4
					// and flagO gives 8. A later test overrides an earlier one, so flagO wins over
					// alphaMode.
					if(fivePlanes) reduce=32;
					else reduce=16;
					if(alphaMode){
						reduce=4;
					}
					if(flagO){
						reduce=8;
					}
					// Four times as many colors as needed are extracted (reduce 16 gives 64) so
					// the closest pairs can be merged away. paletteSize is static and keeps the
					// reduced value after this method.
					paletteSize=reduce*4;
					int[] palette2=extractPalette(image2, paletteSize,2);
					for(int k=0;k<palette2.length;k++){
						palette[k]=quantizeLevel(palette2[k]);
					}
					for(int r=palette2.length;r<palette.length;r++){
						palette[r]=palette[r%3];
					}
					//calculate distance between all colors, remove the closest ones
					for(int i=0;i<paletteSize;i++){
						int rgb[]=new int[3];
						// paletteRed/Green/Blue receive Lab components here, not RGB, and
						// deltaE2000 compares those.
						rgbToLabInt(palette[3*i],palette[3*i+1],palette[3*i+2],rgb);
						paletteRed[i]=rgb[0];
						paletteGreen[i]=rgb[1];
						paletteBlue[i]=rgb[2];
					}
					double[][] distance=new double[paletteSize][paletteSize];
					double[] LAB0={0,0,0};			
					double[] LAB1={0,0,0};
					for(int j=0;j<paletteSize;j++){
						LAB0[0]=paletteRed[j];
						LAB0[1]=paletteGreen[j];
						LAB0[2]=paletteBlue[j];
						for(int k=0;k<paletteSize;k++){
							if(j<k){
								LAB1[0]=paletteRed[k];
								LAB1[1]=paletteGreen[k];
								LAB1[2]=paletteBlue[k];
								distance[j][k]=deltaE2000(LAB0, LAB1);						
							}else{
								// Only the upper triangle j<k holds real distances. The sentinel
								// below the triangle and on the diagonal means those cells never
								// win the minimum search.
								distance[j][k]=1999999999;
							}											
						}					
					}
					boolean flag=true;
					int counter2=paletteSize;					
					while(flag){
						// Starting at (0,0) works because distance[0][0] holds the sentinel, so
						// any real pair beats it.
						int index1=0,index2b=0;
						for(int j=0;j<paletteSize;j++){
							for(int k=0;k<paletteSize;k++){
								if(j<k && distance[j][k]<distance[index1][index2b]){
									index1=j;
									index2b=k;
								}
							}					
						}
						
						//300 marks a removed palette entry
						if(!(palette[3*index1]==300 && palette[3*index2b]==300)){
							System.out.println(index1+"-"+index2b+"  "+palette[3*index1]+","+palette[3*index1+1]+","+palette[3*index1+2]+"  "+palette[3*index2b]+","+palette[3*index2b+1]+","+palette[3*index2b+2]+"  "+distance[index1][index2b]);
							//delete
							if(!(palette[3*index2b]==300)){
								// Only the red slot is tested against 300 elsewhere, but all three
								// are set together. 300 lies outside 0..255, so no real color can
								// match it.
								palette[3*index2b]=300;
								palette[3*index2b+1]=300;
								palette[3*index2b+2]=300;
							}else{
								palette[3*index1]=300;
								palette[3*index1+1]=300;
								palette[3*index1+2]=300;
							}
							counter2--;
						}
						// Retiring this pair's distance lets the next pass find the next-closest
						// pair, including when the pair was skipped.
						distance[index1][index2b]=1999999999;
						// counter2 counts surviving entries. Once it reaches reduce (for example
						// 64 candidates down to 16), the survivors are compacted to the front.
						if(counter2<=reduce){
							flag=false;
							

							int palCounter=0;
							int[] tmpPal=new int[reduce*3];
							// Survivors are copied in palette order into the first reduce slots.
							// Pushing i past the end stops the scan once reduce have been found.
							for(int i=0;i<paletteSize;i++){
								if(!(palette[3*i]==300)){
									tmpPal[3*palCounter]=palette[3*i];
									tmpPal[3*palCounter+1]=palette[3*i+1];
									tmpPal[3*palCounter+2]=palette[3*i+2];
									palCounter++;
									if(palCounter==reduce){
										i=paletteSize;
									}
								}
							}
							for(int r=0;r<reduce*3;r++){
								palette[r]=tmpPal[r];
							}
							paletteSize=reduce;					
						}
					}
				}
			}
		}
		//custom palette ehb
		if(!ditherEnabled && colorIndex!=0 && colorIndex!=8 && !flagS){
			if(alphaMode||flagO||batchRunning||fivePlanes||errorDiffusion2){
				if(!flagW){
					int reduce=0;
					if(fivePlanes) reduce=32;
					else reduce=16;
					if(alphaMode){
						reduce=4;
					}
					if(flagO){
						reduce=8;
					}
				
					//calculate palette
					colorIndex=(short) modeCombo2.getSelectedIndex();
					// colorIndex 5 or 7 extracts four times the target, the others twice. target
					// then becomes the number of entries to remove. For example, reduce 16 with
					// colorIndex 2 gives 32 candidates and 16 removals.
					if(colorIndex==5 || colorIndex==7){
						paletteSize=reduce*4;
					}else{
						paletteSize=reduce*2;
					}
					int target=paletteSize;//target number of colors
					target=paletteSize-reduce;
					if(calculatePalette){
						int[] palette2=extractPalette(image2, paletteSize,2);
						for(int k=0;k<palette2.length;k++){ 
							palette[k]=quantizeLevel(palette2[k]);
						}
						for(int r=palette2.length;r<palette.length;r++){
							palette[r]=palette[r%3];
						}
						int counter=0;
						int dupli=0;
						int size2=paletteSize;
						int targetNumberOfColors=size2;
						progressLabel.setText("Source palette size: "+targetNumberOfColors);
						appendLog("Source palette size: "+targetNumberOfColors);
						while(counter==0){
							//find duplicates
							dupli=0;
							int matches=0;
							// A new Boolean[] holds nulls, and unboxing null in !compareValues[j2]
							// throws, so every slot is set to false first.
							Boolean compareValues[]=new Boolean[paletteSize];
							for(int i=0;i<paletteSize;i++){
								compareValues[i]=false;
							}
							for(int i=0;i<paletteSize;i++){
								int EHBr=palette[3*i];
								if(!(EHBr==300)){
									int EHBg=palette[3*i+1];
									int EHBb=palette[3*i+2];
									for(int j2=0;j2<paletteSize;j2++){
										if(!(palette[3*j2]==300)){
											if(j2!=i){
												if(EHBr==palette[3*j2] && EHBg==palette[3*j2+1] && EHBb==palette[3*j2+2]){
													palette[3*j2]=300;
													palette[3*j2+1]=300;
													palette[3*j2+2]=300;
													dupli++;
												}
											}
										}
									}
								}
							}
							// colorIndex 1 removes exact duplicates only. The others add
							// near-match tolerance: 2 allows ±17 on blue for red >= 128, else on
							// red; 3 allows red and blue; 4 and 5 allow all three; 6 and 7 widen
							// one channel to 34.
							if(colorIndex!=1){
							if(dupli<target){
							for(int i=0;i<paletteSize;i++){
								int EHBr=palette[3*i];
								if(!(EHBr==300)){
									int EHBg=palette[3*i+1];
									int EHBb=palette[3*i+2];
									for(int j2=0;j2<paletteSize;j2++){
										if(colorIndex==2){
											if(EHBr>=128){
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(EHBr==palette[3*j2] && EHBg==palette[3*j2+1] && Math.abs(EHBb-palette[3*j2+2])<=17){
																palette[3*j2]=300;
																// 300 in red marks the entry removed, as for a
																// duplicate. The 400s in green and blue tell a
																// near-match removal apart from an exact duplicate
																// (300,300,300). Only red is ever tested, so both
																// count as removed.
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																// compareValues[i] marks an entry that has absorbed
																// a neighbour. Such an entry is skipped as a removal
																// target later, so a kept color is never dropped in
																// turn.
																compareValues[i]=true;
				
																matches++;
																// Once enough entries are gone, both loops are left
																// by pushing their indices past the end.
																if(dupli+matches>=target){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}else{
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(Math.abs(EHBr-palette[3*j2])<=17 && EHBg==palette[3*j2+1] && EHBb==palette[3*j2+2]){
																palette[3*j2]=300;
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																compareValues[i]=true;
				
																matches++;
																if(dupli+matches>=target){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}
										}else if(colorIndex==3){
											if(!compareValues[j2]){
												if(!(palette[3*j2]==300)){
													if(j2!=i){
														if(Math.abs(EHBr-palette[3*j2])<=17 && EHBg==palette[3*j2+1] && Math.abs(EHBb-palette[3*j2+2])<=17){
															palette[3*j2]=300;
															palette[3*j2+1]=400;
															palette[3*j2+2]=400;
															compareValues[i]=true;
				
															matches++;
															if(dupli+matches>=target){
																j2=paletteSize;
																i=paletteSize;
															}
														}
													}
												}
											}
										}else if(colorIndex==4 || colorIndex==5){
											if(!compareValues[j2]){
												if(!(palette[3*j2]==300)){
													if(j2!=i){
														if(Math.abs(EHBr-palette[3*j2])<=17 && Math.abs(EHBg-palette[3*j2+1])<=17 && Math.abs(EHBb-palette[3*j2+2])<=17){
															palette[3*j2]=300;
															palette[3*j2+1]=400;
															palette[3*j2+2]=400;
															compareValues[i]=true;
				
															matches++;
															if(dupli+matches>=target){
																j2=paletteSize;
																i=paletteSize;
															}
														}
													}
												}
											}
										}else if(colorIndex==6 || colorIndex==7){
											if(EHBr>=128){
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(Math.abs(EHBr-palette[3*j2])<=17 && Math.abs(EHBg-palette[3*j2+1])<=17 && Math.abs(EHBb-palette[3*j2+2])<=34){
																palette[3*j2]=300;
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																compareValues[i]=true;
				
																matches++;
																if(dupli+matches>=target){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}else{
												if(!compareValues[j2]){
													if(!(palette[3*j2]==300)){
														if(j2!=i){
															if(Math.abs(EHBr-palette[3*j2])<=34 && Math.abs(EHBg-palette[3*j2+1])<=17 && Math.abs(EHBb-palette[3*j2+2])<=17){
																palette[3*j2]=300;
																palette[3*j2+1]=400;
																palette[3*j2+2]=400;
																compareValues[i]=true;
				
																matches++;
																if(dupli+matches>=target){
																	j2=paletteSize;
																	i=paletteSize;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
							}
							}
							// Too few entries could be removed, so the palette is re-extracted
							// with one color fewer and the loop tries again. The loop ends only
							// when dupli+matches reaches target.
							if((dupli+matches)<target){
								size2--;
								System.out.println("TARGET NUMBER OF COLORS:"+size2);
								progressLabel.setText("Source palette size: "+size2);
								appendLog("Source palette size: "+size2);
								palette2=extractPalette(image2, size2,2);
								for(int k=0;k<palette2.length;k++){
									palette[k]=quantizeLevel(palette2[k]);
								}
								for(int r=palette2.length;r<palette.length;r++){
									palette[r]=palette[r%3];
								}
							}
							if((dupli+matches)>=target){
								int palCounter=0;
								// Survivors are compacted into the first reduce slots in palette
								// order.
								int[] tmpPal=new int[reduce*3];
								for(int i=0;i<paletteSize;i++){
									if(!(palette[3*i]==300)){
										tmpPal[3*palCounter]=palette[3*i];
										tmpPal[3*palCounter+1]=palette[3*i+1];
										tmpPal[3*palCounter+2]=palette[3*i+2];
										palCounter++;
										if(palCounter==reduce){
											i=paletteSize;
										}
									}
								}
								for(int r=0;r<reduce*3;r++){
									palette[r]=tmpPal[r];
								}
								System.out.println("duplicates: "+dupli);
								System.out.println("matches: "+matches);
								counter=1;
							}
						}
					}
					// Only reduce entries are kept and everything past them is zeroed.
					paletteSize=reduce;
					for(int q=3*paletteSize;q<palette.length;q++){
						palette[q]=0;
					}
				}
			}
			
		}
		
		if(!ditherEnabled && flagS && !flagW){
			// The palette has 64 entries: 32 chosen colors plus their 32 half-bright counterparts,
			// written at the end of this block.
			paletteSize=64;
			if(calculatePalette){
				//quantize palette first
				for(int l=0;l<64;l++){
					int r=palette[3*l];
					int g=palette[3*l+1];
					int b=palette[3*l+2];
		    		int r2=quantizeLevel(r);
					int g2=quantizeLevel(g);
					int b2=quantizeLevel(b);
					palette[3*l]=r2;
					palette[3*l+1]=g2;
					palette[3*l+2]=b2;
		    	}
				int dupli=0;
				int matches=0;
				int size2=paletteSize;
				int targetNumberOfColors=size2;
				progressLabel.setText("Source palette size: "+targetNumberOfColors);
				appendLog("Source palette size: "+targetNumberOfColors);
				do{					
					dupli=0;
					matches=0;
					// Explicit false, because a null Boolean throws when unboxed.
					Boolean compareValues[]=new Boolean[64];
					for(int i=0;i<64;i++){
						compareValues[i]=false;
					}
					for(int i=0;i<64;i++){
						int EHBr=palette[3*i];
						if(!(EHBr==300)){
							int EHBg=palette[3*i+1];
							int EHBb=palette[3*i+2];
							for(int j2=0;j2<64;j2++){
								if(!(palette[3*j2]==300)){
									if(j2!=i){
										if(EHBr==palette[3*j2] && EHBg==palette[3*j2+1] && EHBb==palette[3*j2+2]){
											palette[3*j2]=300;
											palette[3*j2+1]=300;
											palette[3*j2+2]=300;
											dupli++;
										}
									}
								}
							}
						}
					}
					
					// Removal widens in three passes until 32 entries are gone. The first pass
					// allows blue within 17 of an entry's half-bright, the next red and blue, and
					// the last all three channels.
					if(dupli<32){
					for(int i=0;i<64;i++){
						int EHBr=palette[3*i];
						if(!(EHBr==300)){
							int EHBg=palette[3*i+1];
							int EHBb=palette[3*i+2];
							//half-bright counterpart of this entry
							int EHBr2=EHBr&15;
							// This is the half-bright counterpart of entry i, by the same nibble
							// formula. Any other entry close to it is dropped, because slots 32-63
							// are later filled with exactly these counterparts.
							EHBr2=(EHBr2>>1)|((EHBr2>>1)<<4);
							int EHBg2=EHBg&15;
							EHBg2=(EHBg2>>1)|((EHBg2>>1)<<4);
							int EHBb2=EHBb&15;
							EHBb2=(EHBb2>>1)|((EHBb2>>1)<<4);
							for(int j2=0;j2<64;j2++){
								if(!compareValues[j2]){
									if(!(palette[3*j2]==300)){
										if(j2!=i){
											if(EHBr2==palette[3*j2] && EHBg2==palette[3*j2+1] && Math.abs(EHBb2-palette[3*j2+2])<=17){
												palette[3*j2]=300;
												palette[3*j2+1]=400;
												palette[3*j2+2]=400;
												compareValues[i]=true;

												matches++;
												if(dupli+matches>=32){
													j2=64;
													i=64;
												}
											}
										}
									}
								}
							}
						}
					}
					}	
					// Second pass: red and blue within 17, green exact.
					if((dupli+matches)<32){
						for(int i=0;i<64;i++){
							int EHBr=palette[3*i];
							if(!(EHBr==300)){
								int EHBg=palette[3*i+1];
								int EHBb=palette[3*i+2];
								int EHBr2=EHBr&15;
								EHBr2=(EHBr2>>1)|((EHBr2>>1)<<4);
								int EHBg2=EHBg&15;
								EHBg2=(EHBg2>>1)|((EHBg2>>1)<<4);
								int EHBb2=EHBb&15;
								EHBb2=(EHBb2>>1)|((EHBb2>>1)<<4);
								for(int j2=0;j2<64;j2++){
									if(!compareValues[j2]){
										if(!(palette[3*j2]==300)){
											if(j2!=i){
												if(Math.abs(EHBr2-palette[3*j2])<=17 && EHBg2==palette[3*j2+1] && Math.abs(EHBb2-palette[3*j2+2])<=17){
													palette[3*j2]=300;
													palette[3*j2+1]=400;
													palette[3*j2+2]=400;
													compareValues[i]=true;
	
													matches++;
													if(dupli+matches>=32){
														j2=64;
														i=64;
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Third pass: all three channels within 17.
					if((dupli+matches)<32){
						for(int i=0;i<64;i++){
							int EHBr=palette[3*i];
							if(!(EHBr==300)){
								int EHBg=palette[3*i+1];
								int EHBb=palette[3*i+2];
								int EHBr2=EHBr&15;
								EHBr2=(EHBr2>>1)|((EHBr2>>1)<<4);
								int EHBg2=EHBg&15;
								EHBg2=(EHBg2>>1)|((EHBg2>>1)<<4);
								int EHBb2=EHBb&15;
								EHBb2=(EHBb2>>1)|((EHBb2>>1)<<4);
								for(int j2=0;j2<64;j2++){
									if(!compareValues[j2]){
										if(!(palette[3*j2]==300)){
											if(j2!=i){
												if(Math.abs(EHBr2-palette[3*j2])<=17 && Math.abs(EHBg2-palette[3*j2+1])<=17 && Math.abs(EHBb2-palette[3*j2+2])<=17){
													palette[3*j2]=300;
													palette[3*j2+1]=400;
													palette[3*j2+2]=400;
													compareValues[i]=true;
	
													matches++;
													if(dupli+matches>=32){
														j2=64;
														i=64;
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Still short of 32 removals, so the palette is re-extracted with one color
					// fewer and retried.
					if((dupli+matches)<32){
						size2--;
						System.out.println("TARGET NUMBER OF COLORS:"+size2);
						progressLabel.setText("Source palette size: "+size2);
						appendLog("Source palette size: "+size2);
						int[] palette2=extractPalette(image2, size2,2);
						for(int k=0;k<palette2.length;k++){
							palette[k]=quantizeLevel(palette2[k]);
						}
						for(int r=palette2.length;r<palette.length;r++){
							palette[r]=palette[r%3];
						}
					}
				}while((dupli+matches)<32 && size2>=32);
				int palCounter=0;
				int[] tmpPal=new int[96]; //32*3
				for(int i=0;i<64;i++){
					if(!(palette[3*i]==300)){
						tmpPal[3*palCounter]=palette[3*i];
						tmpPal[3*palCounter+1]=palette[3*i+1];
						tmpPal[3*palCounter+2]=palette[3*i+2];
						palCounter++;
						if(palCounter==32){
							i=64;
						}
					}
				}
				for(int r=0;r<96;r++){
					palette[r]=tmpPal[r];
				}
				System.out.println("duplicates: "+dupli);
				System.out.println("matches: "+matches);
				if(matches>0){
					progressLabel.setText("Matches: "+matches);
				}
			}
			//create ehb
			for(int q=0;q<32;q++){
				int r=palette[3*q];
				int g=palette[3*q+1];
				int b=palette[3*q+2];
	
				int r2=quantizeLevel(r);
				int g2=quantizeLevel(g);
				int b2=quantizeLevel(b);
				
				int r3=r2&15;
				r3=(r3>>1)|((r3>>1)<<4);
				int g3=g2&15;
				g3=(g3>>1)|((g3>>1)<<4);
				int b3=b2&15;
				b3=(b3>>1)|((b3>>1)<<4);
				palette[3*(q+32)]=r3;
				palette[3*(q+32)+1]=g3;
				palette[3*(q+32)+2]=b3;
			}
			// 192 ints = 64 entries × 3; everything after them is cleared.
			for(int q=192;q<palette.length;q++){
				palette[q]=0;
			}
		}
		if(errorDiffusion2 && calculatePalette && !flagW){
			if(!ditherEnabled){
				if(flagT2){
					appendLog("Initializing HAM6 palette optimization...");
					int cores=Runtime.getRuntime().availableProcessors();
					System.out.println("cores: "+cores);
					Boolean flag0=false;
					// optimizeCombo indices above 4 set flag0, and the index modulo 5 picks the
					// pass limit 1, 2, 4, 8 or 16. For example, index 7 sets flag0 with limit 4.
					if(optimizeCombo.getSelectedIndex()>4) flag0=true;
					int limit=0;
					if(optimizeCombo.getSelectedIndex()%5==0) limit=1;
					else if(optimizeCombo.getSelectedIndex()%5==1) limit=2;
					else if(optimizeCombo.getSelectedIndex()%5==2) limit=4;
					else if(optimizeCombo.getSelectedIndex()%5==3) limit=8;
					else limit=16;
					System.out.println("optimization limit: "+limit);
					
					int[] bestPal=new int[3*16];
					for(int i=0;i<3*16;i++){
						bestPal[i]=palette[i];
					}
					int[] tmpPal=null;
					int count2=0;
					if(!flagU2) {
						//collect the distinct colors of the image
						int q=0;
						// 4096 = 16×16×16 slots. Each pixel is checked by a linear scan over the
						// colors seen so far.
						int[] uniqueColors=new int[16*16*16];
						for(int i=0;i<image2.getWidth(null);i++){
							for(int j=0;j<image2.getHeight(null);j++){
								int EHBr=image2.getRGB(i, j);
								Boolean flag=false;
								if(q==0){
									uniqueColors[q]=EHBr;
									q++;
								}else{
									for(int j2=0;j2<q;j2++){
										if(image2.getRGB(i, j)==uniqueColors[j2]){
											flag=true;
											j2=q;
										}
									}
									if(flag==false){
										uniqueColors[q]=EHBr;
										q++;
									}
								}
							}
						}
						// The count is rounded up to a multiple of cores so the thread ranges
						// (count2/cores)*j cover every candidate. For example, 1000 colors on 6
						// cores gives 1002. The padding reads unfilled uniqueColors slots, which
						// are 0 (black).
						if(q%cores!=0){
							q=q-(q%cores)+cores;
						}
						tmpPal=new int[3*q];
						for(int i=0;i<q;i++){
							tmpPal[3*i]=(new Color(uniqueColors[i])).getRed();
							tmpPal[3*i+1]=(new Color(uniqueColors[i])).getGreen();
							tmpPal[3*i+2]=(new Color(uniqueColors[i])).getBlue();
						}
						count2=q;
						System.out.println("Source image in rgb444 contains "+count2+" colors.");
						appendLog("Source image in rgb444 contains "+count2+" colors.");
	
					}else{
						int count=256;
						count2=count;
						tmpPal=extractPalette(image2, count,2);
						for(int k=0;k<tmpPal.length;k++){
							tmpPal[k]=quantizeLevel(tmpPal[k]);	
						}
						// Duplicates among the 256 extracted colors are replaced by their
						// half-bright value, using the same nibble formula.
						for(int l=0;l<count;l++){
							int r=tmpPal[3*l];
							int g=tmpPal[3*l+1];
							int b=tmpPal[3*l+2];
							for(int l2=0;l2<count;l2++){
								if(l2!=l){
									if(r==tmpPal[3*l2] && g==tmpPal[3*l2+1] && b==tmpPal[3*l2+2]){
					
										int r2=r;
										int g2=g;
										int b2=b;
									
										int r3=r2&15;
										r3=(r3>>1)|((r3>>1)<<4);
										int g3=g2&15;
										g3=(g3>>1)|((g3>>1)<<4);
										int b3=b2&15;
										b3=(b3>>1)|((b3>>1)<<4);
								
										int r4=r3;
										int g4=g3;
										int b4=b3;
										tmpPal[3*l2]=r4;
										tmpPal[3*l2+1]=g4;
										tmpPal[3*l2+2]=b4;
									}
								}
							}	
						}
					}
					
					int tmpBest1=-2;
					long tmpBest0=-2;
					int j3=0;
					// Each iteration drops the entry whose loss costs least and refills its slot
					// with the candidate giving the lowest error. A pass runs at most 32
					// iterations, and i is reset to -1 whenever an entry settles.
					for(int i=0;i<32;i++){
							int[] tmpPal2=new int[3*16];
							int minn=j3;
							long[] difference=new long[16];
							// Entries below j3 are settled and are not tried again.
							for(int j=j3;j<16;j++){
									for(int k=0;k<16;k++){
										tmpPal2[3*k]=bestPal[3*k];
										tmpPal2[3*k+1]=bestPal[3*k+1];
										tmpPal2[3*k+2]=bestPal[3*k+2];
									}
									int swapP=j;
									// The tested entry is overwritten by its predecessor, or by
									// entry 1 when it is entry 0, giving the palette without that
									// color.
									if(j>0) swapP=swapP-1;
									else swapP=swapP+1;
									//neighbouring entry replaces the selected one
									tmpPal2[3*j]=tmpPal2[3*swapP];
									tmpPal2[3*j+1]=tmpPal2[3*swapP+1];
									tmpPal2[3*j+2]=tmpPal2[3*swapP+2];
									// difference is freshly allocated for each iteration, so this
									// adds to zero.
									difference[j]=(long) (difference[j]+quantizeImage(image, tmpPal2, flag0));
							}
									// minn starts at j3, and on ties the lower index is kept.
									for(int q=j3;q<16;q++){
										if(difference[q]<difference[minn]){
											minn=q;
										}
									}
										
									System.out.println(i+": "+minn+" removed");
									appendLog(i+": "+minn+" removed: "+bestPal[3*minn]+","+bestPal[3*minn+1]+","+bestPal[3*minn+2]);
									difference=new long[count2];
									int minn2=0;
									
											// rowCache is static and shared. Each RowRenderer
											// writes only its own index range, and it is read only
											// after every thread has ended.
											rowCache=new long[count2];
											// Each thread gets its own copy of bestPal, so no
											// palette array is shared between threads.
											int[][] allPal=new int[cores][16*3];
											for(int j=0;j<cores;j++){
												for(int k=0;k<16;k++){
													allPal[j][3*k]=bestPal[3*k];
													allPal[j][3*k+1]=bestPal[3*k+1];
													allPal[j][3*k+2]=bestPal[3*k+2];
												}
											}
											RowRenderer[] renderers=new RowRenderer[cores];
											Thread[] threads=new Thread[cores];
											for(int j=0;j<cores;j++){
												renderers[j]=new RowRenderer(allPal[j], tmpPal, minn, image, (count2/cores)*j, (count2/cores)*(j+1),flag0);
												threads[j]=new Thread(renderers[j]);	
												threads[j].start();
											}
											// The threads are polled every 100 ms. An interrupt is
											// only logged, and polling goes on.
											while(anyThreadAlive(threads)){
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													System.out.println("Thread error");
												}
											}
											for(int j=0;j<count2;j++){
												difference[j]=rowCache[j];
											}
									
									
									for(int q=0;q<count2;q++){
										if(difference[q]<difference[minn2]){
											minn2=q;
										}
									}
									// tmpBest0 remembers the previous best error. A rise is only
									// printed and does not undo the step.
									if(tmpBest0!=-2){
										if(difference[minn2]>tmpBest0){
											System.out.println("DUPA DUPA: "+difference[minn2]+"|"+tmpBest0);
										}
										tmpBest0=difference[minn2];
									}else{
										tmpBest0=difference[minn2];
									}
									System.out.println(i+": "+minn2+" inserted");
									appendLog(i+": "+minn2+" inserted: "+tmpPal[3*minn2]+","+tmpPal[3*minn2+1]+","+tmpPal[3*minn2+2]);
									
									// A candidate chosen twice running for its slot settles it: it
									// is swapped to position j3, j3 advances and the iteration
									// count restarts. Once limit entries are settled the
									// optimization ends.
									if(minn2==tmpBest1){	
										bestPal[3*minn]=tmpPal[3*minn2];
										bestPal[3*minn+1]=tmpPal[3*minn2+1];
										bestPal[3*minn+2]=tmpPal[3*minn2+2];
										//move the settled entry to the front of the unsettled ones
										if(minn!=j3){
											int tmp1=bestPal[3*j3];
											int tmp2=bestPal[3*j3+1];
											int tmp3=bestPal[3*j3+2];
											bestPal[3*j3]=bestPal[3*minn];
											bestPal[3*j3+1]=bestPal[3*minn+1];
											bestPal[3*j3+2]=bestPal[3*minn+2];
											bestPal[3*minn]=tmp1;
											bestPal[3*minn+1]=tmp2;
											bestPal[3*minn+2]=tmp3;
										}
										j3++;
										tmpBest1=-1;
										i=-1;
										System.out.println("Pass "+j3+" completed");
										appendLog("Pass "+j3+" completed");
										if(j3==limit){
											i=32;
										}
									}else{
										// Otherwise the candidate is placed tentatively and
										// remembered for the next comparison.
										tmpBest1=minn2;
										bestPal[3*minn]=tmpPal[3*minn2];
										bestPal[3*minn+1]=tmpPal[3*minn2+1];
										bestPal[3*minn+2]=tmpPal[3*minn2+2];
									}
							for(int j=0;j<16;j++){
								// The buttons are refreshed on every iteration so the palette
								// shows progress.
								colorButtons[j].setBackground(new Color(bestPal[3*j],bestPal[3*j+1],bestPal[3*j+2]));
								colorButtons[j].setContentAreaFilled(false);
							}
					}
					for(int i=0;i<16*3;i++){
						palette[i]=bestPal[i];
					}
				}
			}
		}
		//pick darkest color as first color
		if(!ditherEnabled && calculatePalette){
			int index3=0;
			int count3=0;
			if(flagS){
				// With flagS only the 32 base entries compete.
				count3=32;
			}else{
				count3=paletteSize;
			}
			for(int q=0;q<count3;q++){
				//weighted 3R+4G+2B
				if(3*palette[3*q]+4*palette[3*q+1]+2*palette[3*q+2]<3*palette[3*index3]+4*palette[3*index3+1]+2*palette[3*index3+2]){
					index3=q;
				}
			}
			int r=palette[3*index3];
			int g=palette[3*index3+1];
			int b=palette[3*index3+2];
			palette[3*index3]=palette[0];
			palette[3*index3+1]=palette[1];
			palette[3*index3+2]=palette[2];
			palette[0]=r;
			palette[1]=g;
			palette[2]=b;
			// With flagS the half-bright twin at 32+index3 is swapped with slot 32 (ints 96-98),
			// so each base entry stays paired with its own half-bright copy.
			if(flagS){
				r=palette[3*(index3+32)];
				g=palette[3*(index3+32)+1];
				b=palette[3*(index3+32)+2];
				palette[3*(index3+32)]=palette[96];
				palette[3*(index3+32)+1]=palette[97];
				palette[3*(index3+32)+2]=palette[98];
				palette[96]=r;
				palette[97]=g;
				palette[98]=b;	
			}
		}
		
		
		// With ditherEnabled the palette is read back from the color buttons.
		if(ditherEnabled){
			for(int q=0;q<paletteSize;q++){
				Color c=colorButtons[q].getBackground();
				int r=c.getRed();
				int g=c.getGreen();
				int b=c.getBlue();
				
				//quantize palette
				if(isAnyOptionSet()){
					r=quantizeLevel(r);
		    		g=quantizeLevel(g);
					b=quantizeLevel(b);
				}
				
				palette[3*q]=r;
				palette[3*q+1]=g;
				palette[3*q+2]=b;
			}
			// The half-bright bank is rebuilt from the button colors of the first 32 entries.
			if(flagS){
				for(int q=0;q<32;q++){
					int r=palette[3*q];
					int g=palette[3*q+1];
					int b=palette[3*q+2];
		
					int r2=quantizeLevel(r);
					int g2=quantizeLevel(g);
					int b2=quantizeLevel(b);
					
					int r3=r2&15;
					r3=(r3>>1)|((r3>>1)<<4);
					int g3=g2&15;
					g3=(g3>>1)|((g3>>1)<<4);
					int b3=b2&15;
					b3=(b3>>1)|((b3>>1)<<4);
					palette[3*(q+32)]=r3;
					palette[3*(q+32)+1]=g3;
					palette[3*(q+32)+2]=b3;
				}	
				paletteSize=64;
			}
			for(int q=0;q<(flagS?64:paletteSize);q++){
				colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
				colorButtons[q].setContentAreaFilled(false);
			}
			// colorButtons must hold 256 buttons. The unused tail is zeroed and shown black.
			for(int q=flagS?64:paletteSize;q<256;q++){
				palette[3*q]=0;
				palette[3*q+1]=0;
				palette[3*q+2]=0;
				colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
				colorButtons[q].setContentAreaFilled(false);
			}
		}else{
			if(!flagW){
				for(int q=0;q<paletteSize;q++){
					colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
					colorButtons[q].setContentAreaFilled(false);
				}
				for(int q=paletteSize;q<256;q++){
					palette[3*q]=0;
					palette[3*q+1]=0;
					palette[3*q+2]=0;
					colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
					colorButtons[q].setContentAreaFilled(false);
				}
			}
		}
		
		if(isAnyOptionSet()){
			//quantize palette
			for(int q=0;q<(flagS?64:paletteSize);q++){
				palette[3*q]=quantizeLevel(palette[3*q]);
		    	palette[3*q+1]=quantizeLevel(palette[3*q+1]);
				palette[3*q+2]=quantizeLevel(palette[3*q+2]);
			}
		}
		
		appendLog("\nPalette:");
		
		for(int q=0;q<(flagS?32:paletteSize);q++){
			appendLog(palette[3*q]+" "+palette[3*q+1]+" "+palette[3*q+2]);
		}
		
		if(ciedeEnabled && !errorDiffusion2 && !flagJ && !flagK){
			// Lab values are converted once here, into paletteRed/Green/Blue, for the CIEDE
			// lookups.
			for(int i=0;i<(flagS?64:paletteSize);i++){
				int rgb[]=new int[3];
				rgbToLabInt(palette[3*i],palette[3*i+1],palette[3*i+2],rgb);
				paletteRed[i]=rgb[0];
				paletteGreen[i]=rgb[1];
				paletteBlue[i]=rgb[2];
			}
		}
		
		appendLog("\nImage conversion");		
		for(int y=0;y<height;y++) {

			int percV=(y*100)/height;
			progressLabel.setText(percV+"%");
			
			// With flagW a palette is computed per row: the row is repeated 256 times into
			// image2_2nd, which is then passed to extractPalette.
			if(flagW){
				
				if(flagS){
					// The previous row's half-bright step left paletteSize at 64, so it is set
					// back to 32 on every row.
					paletteSize=32;
				}
				BufferedImage image2_2nd = new BufferedImage(image.getWidth(null), 256, BufferedImage.TYPE_3BYTE_BGR);
				if(paletteSize<64){
					//quantize image
					for(int j=0;j<image.getWidth();j++){
						Color col=new Color(image.getRGB(j,y));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();

						int r2=quantizeLevel(r);
						int g2=quantizeLevel(g);
						int b2=quantizeLevel(b);
						for(int k=0;k<256;k++){
							Color col2=new Color(r2,g2,b2);
							image2_2nd.setRGB(j, k, col2.getRGB());
						}
					}
				}else{
					for(int j=0;j<image.getWidth();j++){
						Color col=new Color(image.getRGB(j,y));
						int r=col.getRed();
						int g=col.getGreen();
						int b=col.getBlue();
						
						for(int k=0;k<256;k++){
							Color col2=new Color(r,g,b);
							image2_2nd.setRGB(j, k, col2.getRGB());
						}
					}
				}
				int palette2[]=extractPalette(image2_2nd, paletteSize,2);
				
				
				for(int k=0;k<palette2.length;k++){
					if(paletteSize<64){
							//quantize palette
						palette[k]=quantizeLevel(palette2[k]);
					}else{
						palette[k]=palette2[k];
					}
				}
				for(int r=palette2.length;r<palette.length;r++){
					palette[r]=0;
				}
				
				
				if(flagS){
					for(int q=0;q<32;q++){
						int r=palette[3*q];
						int g=palette[3*q+1];
						int b=palette[3*q+2];
			    	
						int r2=quantizeLevel(r);
						int g2=quantizeLevel(g);
						int b2=quantizeLevel(b);
						// Here the half-bright copy is quantizeLevel of half the value, not the
						// nibble formula used elsewhere.
						int r3=quantizeLevel(r2/2);
						int g3=quantizeLevel(g2/2);
						int b3=quantizeLevel(b2/2);
						palette[3*(q+32)]=r3;
						palette[3*(q+32)+1]=g3;
						palette[3*(q+32)+2]=b3;
					}	
					paletteSize=64;
				}else if(paletteSize<64){
					// Exact duplicates within the row palette get the nibble half-bright value.
					for(int q=0;q<paletteSize;q++){
						int r=palette[3*q];
						int g=palette[3*q+1];
						int b=palette[3*q+2];
						for(int z=0;z<paletteSize;z++){
							if(z!=q){
								if(r==palette[3*z] && g==palette[3*z+1] && b==palette[3*z+2]){
									int r2=r;
									int g2=g;
									int b2=b;
								
									int r3=r2&15;
									r3=(r3>>1)|((r3>>1)<<4);
									int g3=g2&15;
									g3=(g3>>1)|((g3>>1)<<4);
									int b3=b2&15;
									b3=(b3>>1)|((b3>>1)<<4);
							
									int r4=r3;
									int g4=g3;
									int b4=b3;
									palette[3*z]=r4;
									palette[3*z+1]=g4;
									palette[3*z+2]=b4;
								}
							}
						}
					}
				}
				for(int q=0;q<paletteSize;q++){
					int rgb[]=new int[3];
					rgbToLabInt(palette[3*q],palette[3*q+1],palette[3*q+2],rgb);
					paletteRed[q]=rgb[0];
					paletteGreen[q]=rgb[1];
					paletteBlue[q]=rgb[2];
				}
				
				// The buttons are updated only after the last row, so they show that row's
				// palette.
				if(y==height-1){
					for(int q=0;q<paletteSize;q++){
						colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
						colorButtons[q].setContentAreaFilled(false);
					}
					for(int q=paletteSize;q<256;q++){
						palette[3*q]=0;
						palette[3*q+1]=0;
						palette[3*q+2]=0;
						colorButtons[q].setBackground(new Color(palette[3*q],palette[3*q+1],palette[3*q+2]));
						colorButtons[q].setContentAreaFilled(false);
					}
				}				
			}
			
			for(int x=0;x<width;x++) {
				int pixel = image.getRGB(x,y);
				Color col=new Color(pixel);
				int r=col.getRed();
				int g=col.getGreen();
				int b=col.getBlue();
	    		// leftRGB comes from outputImage, i.e. the color already emitted for x-1, not from
	    		// the source. At x = 0 it is black.
	    		int leftRGB = 0;
	    		if(x > 0) leftRGB = outputImage.getRGB(x - 1, y);
	    		Color col_left = new Color(leftRGB);
	    		int rl = col_left.getRed();
	    		int gl = col_left.getGreen();
	    		int bl = col_left.getBlue();
	    		int ro=0,go=0,bo=0;
	    		int idx=0;
	    		if(customPalette==false && calculatePalette==false){
	    			// The CIEDE lookup is used only under this combination of flags. Otherwise
	    			// nearestPaletteIndex searches the RGB palette array directly.
	    			if(ciedeEnabled && !batchMode && !errorDiffusion2 && !flagJ && !flagK && (!errorDiffusion||alphaMode||flagO||batchRunning||fivePlanes||flagS)){
	    				idx=nearestPaletteEntry(r,g,b);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}else{
	    				idx=nearestPaletteIndex(r,g,b,palette);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}
	    		}else{
	    			//get matching palette blend
	    			if(ciedeEnabled && !batchMode && !errorDiffusion2 && !flagJ && !flagK && (!errorDiffusion||alphaMode||flagO||batchRunning||fivePlanes||flagS)){
	    				idx=nearestPaletteEntry(r,g,b);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}else{
	    				idx=nearestPaletteIndex(r,g,b,palette);
	    				ro=palette[idx*3];
	    				go=palette[idx*3+1];
	    				bo=palette[idx*3+2];
	    			}
					// In these modes the matched color is re-quantized, so a custom palette with
					// finer values is stored coarser.
					if(errorDiffusion2 || alphaMode||flagO||batchRunning||fivePlanes){
						ro=quantizeLevel(ro);
						go=quantizeLevel(go);
						bo=quantizeLevel(bo);
					}
	    		}
				//diffuse errors to image
	    		if(errorDiffusion && index==1 && (errorDiffusion2&&diffuseErrors||ditherAll||alphaMode||flagO||batchRunning||fivePlanes||flagP||brightMode)){
				    //Floyd-Steinberg
				    double d1 = 7.0/16;
				    double d2 = 5.0/16;
				    double d3 = 3.0/16;
				    double d4 = 1.0/16;
				    
				    double ch1=r-ro; //error to diffuse
				    double ch2=g-go;
				    double ch3=b-bo;
				    if(x<width-1) {
				    	Color nextPixel = new Color(image.getRGB(x+1,y));
					    
					    int nr = nextPixel.getRed();
					    int ng = nextPixel.getGreen();
					    int nb = nextPixel.getBlue();
					    
					    nr = (int) (nr + ch1 * d1);
			            ng = (int) (ng + ch2 * d1);
			            nb = (int) (nb + ch3 * d1);
					    
			            if(nr<0){nr=0;}
					    if(nr>255){nr=255;}
					    if(ng<0){ng=0;}
					    if(ng>255){ng=255;}
					    if(nb<0){nb=0;}
					    if(nb>255){nb=255;}
					    
					    Color newC = new Color(nr,ng,nb);
					    image.setRGB(x+1, y, newC.getRGB());
					    
			    	}
				    if(x>0 && y<height-1) {				    	
				    	Color nextPixel2 = new Color(image.getRGB(x-1,y+1));
				    	int n2r = nextPixel2.getRed();
					    int n2g = nextPixel2.getGreen();
					    int n2b = nextPixel2.getBlue();
					    
					    n2r = (int) (n2r + ch1 * d3);
			            n2g = (int) (n2g + ch2 * d3);
			            n2b = (int) (n2b + ch3 * d3);
					    
			            if(n2r<0){n2r=0;}
					    if(n2r>255){n2r=255;}
					    if(n2g<0){n2g=0;}
					    if(n2g>255){n2g=255;}
					    if(n2b<0){n2b=0;}
					    if(n2b>255){n2b=255;}
					    
					    Color newC2 = new Color(n2r,n2g,n2b);
					    image.setRGB(x-1, y+1, newC2.getRGB());
					    
				    }
				    if(y<height-1) {
				    	Color nextPixel3 = new Color(image.getRGB(x,y+1));
				    	int n3r = nextPixel3.getRed();
					    int n3g = nextPixel3.getGreen();
					    int n3b = nextPixel3.getBlue();
					    
					    n3r = (int) (n3r + ch1 * d2);
			            n3g = (int) (n3g + ch2 * d2);
			            n3b = (int) (n3b + ch3 * d2);
					    
			            if(n3r<0){n3r=0;}
					    if(n3r>255){n3r=255;}
					    if(n3g<0){n3g=0;}
					    if(n3g>255){n3g=255;}
					    if(n3b<0){n3b=0;}
					    if(n3b>255){n3b=255;}
					    
					    Color newC3 = new Color(n3r,n3g,n3b);
					    image.setRGB(x, y+1, newC3.getRGB());
					    
				    }
				    if(x<width-1 && y<height-1) {
					    Color nextPixel4 = new Color(image.getRGB(x+1,y+1));
					    int n4r = nextPixel4.getRed();
					    int n4g = nextPixel4.getGreen();
					    int n4b = nextPixel4.getBlue();
					    
					    n4r = (int) (n4r + ch1 * d4);
			            n4g = (int) (n4g + ch2 * d4);
			            n4b = (int) (n4b + ch3 * d4);
					    
			            if(n4r<0){n4r=0;}
					    if(n4r>255){n4r=255;}
					    if(n4g<0){n4g=0;}
					    if(n4g>255){n4g=255;}
					    if(n4b<0){n4b=0;}
					    if(n4b>255){n4b=255;}
					    
					    Color newC4 = new Color(n4r,n4g,n4b);
					    image.setRGB(x+1, y+1, newC4.getRGB());
					    
				    }			    	
				}
				if(errorDiffusion && index==0 && (errorDiffusion2&&diffuseErrors||ditherAll||alphaMode||flagO||batchRunning||fivePlanes||flagP||brightMode)){
                    // Atkinson
                    double d0 = 1.0 / 8;
                    // Atkinson gives six neighbours error/8 each, truncated toward zero first, so
                    // at most 6/8 is passed on. For example, an error of 20 gives 2 each, 12 in
                    // total.
                    int j1 = (int) ((r - ro) * d0);
                    int k1 = (int) ((g - go) * d0);
                    int l1 = (int) ((b - bo) * d0);
                    
                    if (x < width-1) {
                        Color nextPixel = new Color(image.getRGB(x+1, y));
                        int nr1 = nextPixel.getRed() + j1;
                        int ng1 = nextPixel.getGreen() + k1;
                        int nb1 = nextPixel.getBlue() + l1;
                     
                        if(nr1<0){nr1=0;}
                	    if(nr1>255){nr1=255;}
                	    if(ng1<0){ng1=0;}
                	    if(ng1>255){ng1=255;}
                	    if(nb1<0){nb1=0;}
                	    if(nb1>255){nb1=255;}
                	    
                        Color newC = new Color(nr1, ng1, nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                    }
                    if (x > 0 && y < height-1) {
                    	Color nextPixel2 = new Color(image.getRGB(x-1, y+1));
                        int nr2 = nextPixel2.getRed() + j1;
                        int ng2 = nextPixel2.getGreen() + k1;
                        int nb2 = nextPixel2.getBlue() + l1;
                     
                        if(nr2<0){nr2=0;}
                	    if(nr2>255){nr2=255;}
                	    if(ng2<0){ng2=0;}
                	    if(ng2>255){ng2=255;}
                	    if(nb2<0){nb2=0;}
                	    if(nb2>255){nb2=255;}
                	    
                        Color newC2 = new Color(nr2, ng2, nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if (y < height-1) {
                    	Color nextPixel3 = new Color(image.getRGB(x, y+1));
                        int nr3 = nextPixel3.getRed() + j1;
                        int ng3 = nextPixel3.getGreen() + k1;
                        int nb3 = nextPixel3.getBlue() + l1;
                     
                        if(nr3<0){nr3=0;}
                	    if(nr3>255){nr3=255;}
                	    if(ng3<0){ng3=0;}
                	    if(ng3>255){ng3=255;}
                	    if(nb3<0){nb3=0;}
                	    if(nb3>255){nb3=255;}
                	    
                        Color newC3 = new Color(nr3, ng3, nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if (x < width-1 && y < height-1) {
                    	Color nextPixel4 = new Color(image.getRGB(x+1, y+1));
                        int nr4 = nextPixel4.getRed() + j1;
                        int ng4 = nextPixel4.getGreen() + k1;
                        int nb4 = nextPixel4.getBlue() + l1;
                     
                        if(nr4<0){nr4=0;}
                	    if(nr4>255){nr4=255;}
                	    if(ng4<0){ng4=0;}
                	    if(ng4>255){ng4=255;}
                	    if(nb4<0){nb4=0;}
                	    if(nb4>255){nb4=255;}
                	    
                        Color newC4 = new Color(nr4, ng4, nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if (x < width-2) {
                    	Color nextPixel5 = new Color(image.getRGB(x+2, y));
                        int nr5 = nextPixel5.getRed() + j1;
                        int ng5 = nextPixel5.getGreen() + k1;
                        int nb5 = nextPixel5.getBlue() + l1;
                     
                        if(nr5<0){nr5=0;}
                	    if(nr5>255){nr5=255;}
                	    if(ng5<0){ng5=0;}
                	    if(ng5>255){ng5=255;}
                	    if(nb5<0){nb5=0;}
                	    if(nb5>255){nb5=255;}
                	    
                        Color newC5 = new Color(nr5, ng5, nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if (y < height-2) {
                    	Color nextPixel6 = new Color(image.getRGB(x, y+2));
                        int nr6 = nextPixel6.getRed() + j1;
                        int ng6 = nextPixel6.getGreen() + k1;
                        int nb6 = nextPixel6.getBlue() + l1;
                     
                        if(nr6<0){nr6=0;}
                	    if(nr6>255){nr6=255;}
                	    if(ng6<0){ng6=0;}
                	    if(ng6>255){ng6=255;}
                	    if(nb6<0){nb6=0;}
                	    if(nb6>255){nb6=255;}
                	    
                        Color newC6 = new Color(nr6, ng6, nb6);
                        image.setRGB(x, y+2, newC6.getRGB());
                    }
				}
				
				if(errorDiffusion && index==2 && (errorDiffusion2&&diffuseErrors||ditherAll||alphaMode||flagO||batchRunning||fivePlanes||flagP||brightMode)){
                    // Stucki
                	int j1=r-ro;
                	int k1=g-go;
                	int l1=b-bo;                	
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+7.0*(j1/48.0));
                    	ng1=(int) (ng1+7.0*(k1/48.0));
                    	nb1=(int) (nb1+7.0*(l1/48.0));
                    	
                    	if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		
                		nr2=(int) (nr2+5.0*(j1/48.0));
                    	ng2=(int) (ng2+5.0*(k1/48.0));
                    	nb2=(int) (nb2+5.0*(l1/48.0));
                    	
                    	if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		
                		nr3=(int) (nr3+7.0*(j1/48.0));
                    	ng3=(int) (ng3+7.0*(k1/48.0));
                    	nb3=(int) (nb3+7.0*(l1/48.0));
                    	
                    	if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if(x<width-1 && y<height-1){
                    	Color nextPixel4 =  new Color(image.getRGB(x+1, y+1));
                    	int nr4=nextPixel4.getRed();
                		int ng4=nextPixel4.getGreen();
                		int nb4=nextPixel4.getBlue();
                		
                		nr4=(int) (nr4+5.0*(j1/48.0));
                    	ng4=(int) (ng4+5.0*(k1/48.0));
                    	nb4=(int) (nb4+5.0*(l1/48.0));
                    	
                    	if(nr4<0){nr4=0;}
            		    if(nr4>255){nr4=255;}
            		    if(ng4<0){ng4=0;}
            		    if(ng4>255){ng4=255;}
            		    if(nb4<0){nb4=0;}
            		    if(nb4>255){nb4=255;}
            		    Color newC4 = new Color(nr4,ng4,nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if(x<width-2){
                    	Color nextPixel5 =  new Color(image.getRGB(x+2, y));
                    	int nr5=nextPixel5.getRed();
                		int ng5=nextPixel5.getGreen();
                		int nb5=nextPixel5.getBlue();
                		
                		nr5=(int) (nr5+5.0*(j1/48.0));
                    	ng5=(int) (ng5+5.0*(k1/48.0));
                    	nb5=(int) (nb5+5.0*(l1/48.0));
                    	
                    	if(nr5<0){nr5=0;}
            		    if(nr5>255){nr5=255;}
            		    if(ng5<0){ng5=0;}
            		    if(ng5>255){ng5=255;}
            		    if(nb5<0){nb5=0;}
            		    if(nb5>255){nb5=255;}
            		    Color newC5 = new Color(nr5,ng5,nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if(x<width-2 && y<height-1){
                    	Color nextPixel6 =  new Color(image.getRGB(x+2, y+1));
                    	int nr6=nextPixel6.getRed();
                		int ng6=nextPixel6.getGreen();
                		int nb6=nextPixel6.getBlue();
                		
                		nr6=(int) (nr6+3.0*(j1/48.0));
                    	ng6=(int) (ng6+3.0*(k1/48.0));
                    	nb6=(int) (nb6+3.0*(l1/48.0));
                    	
                    	if(nr6<0){nr6=0;}
            		    if(nr6>255){nr6=255;}
            		    if(ng6<0){ng6=0;}
            		    if(ng6>255){ng6=255;}
            		    if(nb6<0){nb6=0;}
            		    if(nb6>255){nb6=255;}
            		    Color newC6 = new Color(nr6,ng6,nb6);
                        image.setRGB(x+2, y+1, newC6.getRGB());
                    }
                    if(x<width-1 && y<height-2){
                    	Color nextPixel7 =  new Color(image.getRGB(x+1, y+2));
                    	int nr7=nextPixel7.getRed();
                		int ng7=nextPixel7.getGreen();
                		int nb7=nextPixel7.getBlue();
                		
                		nr7=(int) (nr7+3.0*(j1/48.0));
                    	ng7=(int) (ng7+3.0*(k1/48.0));
                    	nb7=(int) (nb7+3.0*(l1/48.0));
                    	
                    	if(nr7<0){nr7=0;}
            		    if(nr7>255){nr7=255;}
            		    if(ng7<0){ng7=0;}
            		    if(ng7>255){ng7=255;}
            		    if(nb7<0){nb7=0;}
            		    if(nb7>255){nb7=255;}
            		    Color newC7 = new Color(nr7,ng7,nb7);
                        image.setRGB(x+1, y+2, newC7.getRGB());
                    }
                    if(y<height-2){
                    	Color nextPixel8 =  new Color(image.getRGB(x, y+2));
                    	int nr8=nextPixel8.getRed();
                		int ng8=nextPixel8.getGreen();
                		int nb8=nextPixel8.getBlue();
                		
                		nr8=(int) (nr8+5.0*(j1/48.0));
                    	ng8=(int) (ng8+5.0*(k1/48.0));
                    	nb8=(int) (nb8+5.0*(l1/48.0));
                    	
                    	if(nr8<0){nr8=0;}
            		    if(nr8>255){nr8=255;}
            		    if(ng8<0){ng8=0;}
            		    if(ng8>255){ng8=255;}
            		    if(nb8<0){nb8=0;}
            		    if(nb8>255){nb8=255;}
            		    Color newC8 = new Color(nr8,ng8,nb8);
                        image.setRGB(x, y+2, newC8.getRGB());
                    }
                    if(x>0 && y<height-2){
                    	Color nextPixel9 =  new Color(image.getRGB(x-1, y+2));
                    	int nr9=nextPixel9.getRed();
                		int ng9=nextPixel9.getGreen();
                		int nb9=nextPixel9.getBlue();
                		
                		nr9=(int) (nr9+3.0*(j1/48.0));
                    	ng9=(int) (ng9+3.0*(k1/48.0));
                    	nb9=(int) (nb9+3.0*(l1/48.0));
                    	
                    	if(nr9<0){nr9=0;}
            		    if(nr9>255){nr9=255;}
            		    if(ng9<0){ng9=0;}
            		    if(ng9>255){ng9=255;}
            		    if(nb9<0){nb9=0;}
            		    if(nb9>255){nb9=255;}
            		    Color newC9 = new Color(nr9,ng9,nb9);
                        image.setRGB(x-1, y+2, newC9.getRGB());
                    }
                    if(x>1 && y<height-1){
                    	Color nextPixel10 =  new Color(image.getRGB(x-2, y+1));
                    	int nr10=nextPixel10.getRed();
                		int ng10=nextPixel10.getGreen();
                		int nb10=nextPixel10.getBlue();
                		
                		nr10=(int) (nr10+3.0*(j1/48.0));
                    	ng10=(int) (ng10+3.0*(k1/48.0));
                    	nb10=(int) (nb10+3.0*(l1/48.0));
                    	
                    	if(nr10<0){nr10=0;}
            		    if(nr10>255){nr10=255;}
            		    if(ng10<0){ng10=0;}
            		    if(ng10>255){ng10=255;}
            		    if(nb10<0){nb10=0;}
            		    if(nb10>255){nb10=255;}
            		    Color newC10 = new Color(nr10,ng10,nb10);
                        image.setRGB(x-2, y+1, newC10.getRGB());
                    }
                    if(x>1 && y<height-2){
                    	Color nextPixel11 =  new Color(image.getRGB(x-2, y+2));
                    	int nr11=nextPixel11.getRed();
                		int ng11=nextPixel11.getGreen();
                		int nb11=nextPixel11.getBlue();
                		
                		nr11=(int) (nr11+j1/48.0);
                    	ng11=(int) (ng11+k1/48.0);
                    	nb11=(int) (nb11+l1/48.0);
                    	
                    	if(nr11<0){nr11=0;}
            		    if(nr11>255){nr11=255;}
            		    if(ng11<0){ng11=0;}
            		    if(ng11>255){ng11=255;}
            		    if(nb11<0){nb11=0;}
            		    if(nb11>255){nb11=255;}
            		    Color newC11 = new Color(nr11,ng11,nb11);
                        image.setRGB(x-2, y+2, newC11.getRGB());
                    }
                    if(x<width-2 && y<height-2){
                    	Color nextPixel12 =  new Color(image.getRGB(x+2, y+2));
                    	int nr12=nextPixel12.getRed();
                		int ng12=nextPixel12.getGreen();
                		int nb12=nextPixel12.getBlue();
                		
                		nr12=(int) (nr12+j1/48.0);
                    	ng12=(int) (ng12+k1/48.0);
                    	nb12=(int) (nb12+l1/48.0);
                    	
                    	if(nr12<0){nr12=0;}
            		    if(nr12>255){nr12=255;}
            		    if(ng12<0){ng12=0;}
            		    if(ng12>255){ng12=255;}
            		    if(nb12<0){nb12=0;}
            		    if(nb12>255){nb12=255;}
            		    Color newC12 = new Color(nr12,ng12,nb12);
                        image.setRGB(x+2, y+2, newC12.getRGB());
                    }
				}
				
				if(errorDiffusion && index==5 && (errorDiffusion2&&diffuseErrors||ditherAll||alphaMode||flagO||batchRunning||fivePlanes||flagP||brightMode)){
                    //Jarvis, Judice and Ninke 
                	double j1=(r-ro)*1/32.0;
                	double k1=(g-go)*1/32.0;
                	double l1=(b-bo)*1/32.0;
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+j1*5);
                		ng1=(int) (ng1+k1*5);
                		nb1=(int) (nb1+l1*5);
                		
                		if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		nr2=(int) (nr2+j1*4);
                		ng2=(int) (ng2+k1*4);
                		nb2=(int) (nb2+l1*4);
                		
                		if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		nr3=(int) (nr3+j1*5);
                		ng3=(int) (ng3+k1*5);
                		nb3=(int) (nb3+l1*5);
                		
                		if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if(x<width-1 && y<height-1){
                    	Color nextPixel4 =  new Color(image.getRGB(x+1, y+1));
                    	int nr4=nextPixel4.getRed();
                		int ng4=nextPixel4.getGreen();
                		int nb4=nextPixel4.getBlue();
                		nr4=(int) (nr4+j1*4);
                		ng4=(int) (ng4+k1*4);
                		nb4=(int) (nb4+l1*4);
                		
                		if(nr4<0){nr4=0;}
            		    if(nr4>255){nr4=255;}
            		    if(ng4<0){ng4=0;}
            		    if(ng4>255){ng4=255;}
            		    if(nb4<0){nb4=0;}
            		    if(nb4>255){nb4=255;}
            		    Color newC4 = new Color(nr4,ng4,nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if(x<width-2){
                    	Color nextPixel5 =  new Color(image.getRGB(x+2, y));
                    	int nr5=nextPixel5.getRed();
                		int ng5=nextPixel5.getGreen();
                		int nb5=nextPixel5.getBlue();
                		nr5=(int) (nr5+j1*3);
                		ng5=(int) (ng5+k1*3);
                		nb5=(int) (nb5+l1*3);
                		
                		if(nr5<0){nr5=0;}
            		    if(nr5>255){nr5=255;}
            		    if(ng5<0){ng5=0;}
            		    if(ng5>255){ng5=255;}
            		    if(nb5<0){nb5=0;}
            		    if(nb5>255){nb5=255;}
            		    Color newC5 = new Color(nr5,ng5,nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if(x<width-2 && y<height-1){
                    	Color nextPixel6 =  new Color(image.getRGB(x+2, y+1));
                    	int nr6=nextPixel6.getRed();
                		int ng6=nextPixel6.getGreen();
                		int nb6=nextPixel6.getBlue();
                		nr6=(int) (nr6+j1*2);
                		ng6=(int) (ng6+k1*2);
                		nb6=(int) (nb6+l1*2);
                		
                		if(nr6<0){nr6=0;}
            		    if(nr6>255){nr6=255;}
            		    if(ng6<0){ng6=0;}
            		    if(ng6>255){ng6=255;}
            		    if(nb6<0){nb6=0;}
            		    if(nb6>255){nb6=255;}
            		    Color newC6 = new Color(nr6,ng6,nb6);
                        image.setRGB(x+2, y+1, newC6.getRGB());
                    }
                    if(x<width-1 && y<height-2){
                    	Color nextPixel7 =  new Color(image.getRGB(x+1, y+2));
                    	int nr7=nextPixel7.getRed();
                		int ng7=nextPixel7.getGreen();
                		int nb7=nextPixel7.getBlue();
                		nr7=(int) (nr7+j1*2);
                		ng7=(int) (ng7+k1*2);
                		nb7=(int) (nb7+l1*2);
                		
                		if(nr7<0){nr7=0;}
            		    if(nr7>255){nr7=255;}
            		    if(ng7<0){ng7=0;}
            		    if(ng7>255){ng7=255;}
            		    if(nb7<0){nb7=0;}
            		    if(nb7>255){nb7=255;}
            		    Color newC7 = new Color(nr7,ng7,nb7);
                        image.setRGB(x+1, y+2, newC7.getRGB());
                    }
                    if(y<height-2){
                    	Color nextPixel8 =  new Color(image.getRGB(x, y+2));
                    	int nr8=nextPixel8.getRed();
                		int ng8=nextPixel8.getGreen();
                		int nb8=nextPixel8.getBlue();
                		nr8=(int) (nr8+j1*3);
                		ng8=(int) (ng8+k1*3);
                		nb8=(int) (nb8+l1*3);
                		
                		if(nr8<0){nr8=0;}
            		    if(nr8>255){nr8=255;}
            		    if(ng8<0){ng8=0;}
            		    if(ng8>255){ng8=255;}
            		    if(nb8<0){nb8=0;}
            		    if(nb8>255){nb8=255;}
            		    Color newC8 = new Color(nr8,ng8,nb8);
                        image.setRGB(x, y+2, newC8.getRGB());
                    }
                    if(x>0 && y<height-2){
                    	Color nextPixel9 =  new Color(image.getRGB(x-1, y+2));
                    	int nr9=nextPixel9.getRed();
                		int ng9=nextPixel9.getGreen();
                		int nb9=nextPixel9.getBlue();
                		nr9=(int) (nr9+j1*2);
                		ng9=(int) (ng9+k1*2);
                		nb9=(int) (nb9+l1*2);
                		
                		if(nr9<0){nr9=0;}
            		    if(nr9>255){nr9=255;}
            		    if(ng9<0){ng9=0;}
            		    if(ng9>255){ng9=255;}
            		    if(nb9<0){nb9=0;}
            		    if(nb9>255){nb9=255;}
            		    Color newC9 = new Color(nr9,ng9,nb9);
                        image.setRGB(x-1, y+2, newC9.getRGB());
                    }
                    if(x>1 && y<height-1){
                    	Color nextPixel10 =  new Color(image.getRGB(x-2, y+1));
                    	int nr10=nextPixel10.getRed();
                		int ng10=nextPixel10.getGreen();
                		int nb10=nextPixel10.getBlue();
                		nr10=(int) (nr10+j1*2);
                		ng10=(int) (ng10+k1*2);
                		nb10=(int) (nb10+l1*2);
                		
                		if(nr10<0){nr10=0;}
            		    if(nr10>255){nr10=255;}
            		    if(ng10<0){ng10=0;}
            		    if(ng10>255){ng10=255;}
            		    if(nb10<0){nb10=0;}
            		    if(nb10>255){nb10=255;}
            		    Color newC10 = new Color(nr10,ng10,nb10);
                        image.setRGB(x-2, y+1, newC10.getRGB());
                    }			    
				}
				
				if(errorDiffusion && index==4 && (errorDiffusion2&&diffuseErrors||ditherAll||alphaMode||flagO||batchRunning||fivePlanes||flagP||brightMode)){
                    //Burkes
                	double j1=(r-ro)*1/16.0;
                	double k1=(g-go)*1/16.0;
                	double l1=(b-bo)*1/16.0;
                	
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+j1*4);
                		ng1=(int) (ng1+k1*4);
                		nb1=(int) (nb1+l1*4);
                		
                		if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		nr2=(int) (nr2+j1*2);
                		ng2=(int) (ng2+k1*2);
                		nb2=(int) (nb2+l1*2);
                		
                		if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		nr3=(int) (nr3+j1*3);
                		ng3=(int) (ng3+k1*3);
                		nb3=(int) (nb3+l1*3);
                		
                		if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }
                    if(x<width-1 && y<height-1){
                    	Color nextPixel4 =  new Color(image.getRGB(x+1, y+1));
                    	int nr4=nextPixel4.getRed();
                		int ng4=nextPixel4.getGreen();
                		int nb4=nextPixel4.getBlue();
                		nr4=(int) (nr4+j1*2);
                		ng4=(int) (ng4+k1*2);
                		nb4=(int) (nb4+l1*2);
                		
                		if(nr4<0){nr4=0;}
            		    if(nr4>255){nr4=255;}
            		    if(ng4<0){ng4=0;}
            		    if(ng4>255){ng4=255;}
            		    if(nb4<0){nb4=0;}
            		    if(nb4>255){nb4=255;}
            		    Color newC4 = new Color(nr4,ng4,nb4);
                        image.setRGB(x+1, y+1, newC4.getRGB());
                    }
                    if(x<width-2){
                    	Color nextPixel5 =  new Color(image.getRGB(x+2, y));
                    	int nr5=nextPixel5.getRed();
                		int ng5=nextPixel5.getGreen();
                		int nb5=nextPixel5.getBlue();
                		nr5=(int) (nr5+j1*3);
                		ng5=(int) (ng5+k1*3);
                		nb5=(int) (nb5+l1*3);
                		
                		if(nr5<0){nr5=0;}
            		    if(nr5>255){nr5=255;}
            		    if(ng5<0){ng5=0;}
            		    if(ng5>255){ng5=255;}
            		    if(nb5<0){nb5=0;}
            		    if(nb5>255){nb5=255;}
            		    Color newC5 = new Color(nr5,ng5,nb5);
                        image.setRGB(x+2, y, newC5.getRGB());
                    }
                    if(x<width-2 && y<height-1){
                    	Color nextPixel6 =  new Color(image.getRGB(x+2, y+1));
                    	int nr6=nextPixel6.getRed();
                		int ng6=nextPixel6.getGreen();
                		int nb6=nextPixel6.getBlue();
                		nr6=(int) (nr6+j1*1);
                		ng6=(int) (ng6+k1*1);
                		nb6=(int) (nb6+l1*1);
                		
                		if(nr6<0){nr6=0;}
            		    if(nr6>255){nr6=255;}
            		    if(ng6<0){ng6=0;}
            		    if(ng6>255){ng6=255;}
            		    if(nb6<0){nb6=0;}
            		    if(nb6>255){nb6=255;}
            		    Color newC6 = new Color(nr6,ng6,nb6);
                        image.setRGB(x+2, y+1, newC6.getRGB());
                    }
                    if(x>1 && y<height-1){
                    	Color nextPixel7 =  new Color(image.getRGB(x-2, y+1));
                    	int nr7=nextPixel7.getRed();
                		int ng7=nextPixel7.getGreen();
                		int nb7=nextPixel7.getBlue();
                		nr7=(int) (nr7+j1*1);
                		ng7=(int) (ng7+k1*1);
                		nb7=(int) (nb7+l1*1);
                		
                		if(nr7<0){nr7=0;}
            		    if(nr7>255){nr7=255;}
            		    if(ng7<0){ng7=0;}
            		    if(ng7>255){ng7=255;}
            		    if(nb7<0){nb7=0;}
            		    if(nb7>255){nb7=255;}
            		    Color newC7 = new Color(nr7,ng7,nb7);
                        image.setRGB(x-2, y+1, newC7.getRGB());
                    }
				}
				
				if(errorDiffusion && index==3 && (errorDiffusion2&&diffuseErrors||ditherAll||alphaMode||flagO||batchRunning||fivePlanes||flagP||brightMode)){
                    //Sierra
                	double j1=(r-ro);
                	double k1=(g-go);
                	double l1=(b-bo);
                	// Three weights (2,1,1) over 4 add to 4/4.
                	j1/=4.0;
                	k1/=4.0;
                	l1/=4.0;
                	
                	if(x<width-1){
                		Color nextPixel = new Color(image.getRGB(x+1, y));
                		int nr1=nextPixel.getRed();
                		int ng1=nextPixel.getGreen();
                		int nb1=nextPixel.getBlue();
                		
                		nr1=(int) (nr1+j1*2);
                		ng1=(int) (ng1+k1*2);
                		nb1=(int) (nb1+l1*2);
                		
                		if(nr1<0){nr1=0;}
            		    if(nr1>255){nr1=255;}
            		    if(ng1<0){ng1=0;}
            		    if(ng1>255){ng1=255;}
            		    if(nb1<0){nb1=0;}
            		    if(nb1>255){nb1=255;}
            		    Color newC = new Color(nr1,ng1,nb1);
                        image.setRGB(x+1, y, newC.getRGB());
                	}
                    if(x>0 && y<height-1){
                    	Color nextPixel2 =  new Color(image.getRGB(x-1, y+1));
                    	int nr2=nextPixel2.getRed();
                		int ng2=nextPixel2.getGreen();
                		int nb2=nextPixel2.getBlue();
                		nr2=(int) (nr2+j1*1);
                		ng2=(int) (ng2+k1*1);
                		nb2=(int) (nb2+l1*1);
                		
                		if(nr2<0){nr2=0;}
            		    if(nr2>255){nr2=255;}
            		    if(ng2<0){ng2=0;}
            		    if(ng2>255){ng2=255;}
            		    if(nb2<0){nb2=0;}
            		    if(nb2>255){nb2=255;}
            		    Color newC2 = new Color(nr2,ng2,nb2);
                        image.setRGB(x-1, y+1, newC2.getRGB());
                    }
                    if(y<height-1){
                    	Color nextPixel3 =  new Color(image.getRGB(x, y+1));
                    	int nr3=nextPixel3.getRed();
                		int ng3=nextPixel3.getGreen();
                		int nb3=nextPixel3.getBlue();
                		nr3=(int) (nr3+j1*1);
                		ng3=(int) (ng3+k1*1);
                		nb3=(int) (nb3+l1*1);
                		
                		if(nr3<0){nr3=0;}
            		    if(nr3>255){nr3=255;}
            		    if(ng3<0){ng3=0;}
            		    if(ng3>255){ng3=255;}
            		    if(nb3<0){nb3=0;}
            		    if(nb3>255){nb3=255;}
            		    Color newC3 = new Color(nr3,ng3,nb3);
                        image.setRGB(x, y+1, newC3.getRGB());
                    }			    
				}
	    		if(errorDiffusion2||flagJ||flagK){
					int ro2=r;
					int go2=g;
					int bo2=b;
					if(!flagK){
						if(!errorDiffusion2){
							// Outside errorDiffusion2, a modified channel takes its top six bits
							// from the source and its low two bits from the left output pixel, so
							// only the upper six bits can change. For example, r = 171 (0xAB) and
							// rl = 0x12 give 0xA8 + 0x2 = 170.
							ro2=(ro2&0xfc)+(rl&0x3);
							go2=(go2&0xfc)+(gl&0x3);
							bo2=(bo2&0xfc)+(bl&0x3);
						}else{
							ro2=quantizeLevel(ro2);
							go2=quantizeLevel(go2);
							bo2=quantizeLevel(bo2);
						}
					}
					
					// The 96 slots are laid out as follows: 0-3 are the base candidates (palette,
					// modify red, green, blue); 4-15 repeat them with a look at the right pixel;
					// 16-47 are the ±17 variants; 48-95 are three slots for each of 16 palette
					// entries.
					double colorDifference[]=new double[96];
					if(ciedeEnabled && edgeAware){
						double LAB0[]=new double[3];
						rgbToLab(r,g,b,LAB0);
						double LAB1[]=new double[3];
						// LAB1 is built from the channels in swapped order (b,g,r). It is compared
						// only against candidates passed in the same swapped order, in the branch
						// taken for pixels with r > g > b and r - g > 32.
						rgbToLab(b,g,r,LAB1);
						int rr,gr,br;
						if(x<image.getWidth()-1){
							Color col2=new Color(image.getRGB(x+1,y));
							rr=col2.getRed();
							gr=col2.getGreen();
							br=col2.getBlue();
						}else{
							rr=r;
							gr=g;
							br=b;
						}
						double LABr[]=new double[3];
						rgbToLab(rr,gr,br,LABr);
						int rrq=rr;
						int grq=gr;
						int brq=br;
						if(errorDiffusion2){
							rrq=quantizeLevel(rr);
							grq=quantizeLevel(gr);
							brq=quantizeLevel(br);
						}
						// The right-hand source pixel and its nearest palette entry estimate what
						// the next pixel can reach. At the last column the pixel's own color
						// stands in for it.
						int idx2=nearestPaletteEntry(rr,gr,br);
						int rrp=palette[3*idx2];
						int grp=palette[3*idx2+1];
						int brp=palette[3*idx2+2];
						//consider previous right pixel accuracy
						double add=0;
						// add is the same for candidates 0-3, so it does not change which of them
						// is smallest. It only raises the value stored in errorValues and
						// maxError, unless the swapped-channel branch below replaces those four
						// slots without it.
						if(errorDiffusion2){
							add=ciede2000Rgb(LABr, rrp, grp, brp);
						}
						
						colorDifference[0]=deltaE2000FromRgb(LAB0, ro, go, bo)+add;
						colorDifference[1]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+add;			
						colorDifference[2]=deltaE2000FromRgb(LAB0, rl, go2, bl)+add;
						colorDifference[3]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+add;
						if(edgeAware && r>g && g>b && Math.abs(r-g)>32){
							colorDifference[0]=ciede2000Rgb(LAB1, bo, go, ro);
							colorDifference[1]=ciede2000Rgb(LAB1, bl, gl, ro2);		
							colorDifference[2]=ciede2000Rgb(LAB1, bl, go2, rl);
							colorDifference[3]=ciede2000Rgb(LAB1, bo2, gl, rl);
						}
						if(errorDiffusion2){
							colorDifference[4]=deltaE2000FromRgb(LAB0, ro, go, bo)+ciede2000Rgb(LABr, rrq, go, bo);
							colorDifference[5]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+ciede2000Rgb(LABr, rrq, gl, bl);
							colorDifference[6]=deltaE2000FromRgb(LAB0, rl, go2, bl)+ciede2000Rgb(LABr, rrq, go2, bl);
							colorDifference[7]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+ciede2000Rgb(LABr, rrq, gl, bo2);
			
							colorDifference[8]=deltaE2000FromRgb(LAB0, ro, go, bo)+ciede2000Rgb(LABr, ro, grq, bo);
							colorDifference[9]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+ciede2000Rgb(LABr, ro2, grq, bl);
							colorDifference[10]=deltaE2000FromRgb(LAB0, rl, go2, bl)+ciede2000Rgb(LABr, rl, grq, bl);
							colorDifference[11]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+ciede2000Rgb(LABr, rl, grq, bo2);
			
							colorDifference[12]=deltaE2000FromRgb(LAB0, ro, go, bo)+ciede2000Rgb(LABr, ro, go, brq);
							colorDifference[13]=deltaE2000FromRgb(LAB0, ro2, gl, bl)+ciede2000Rgb(LABr, ro2, gl, brq);
							colorDifference[14]=deltaE2000FromRgb(LAB0, rl, go2, bl)+ciede2000Rgb(LABr, rl, go2, brq);
							colorDifference[15]=deltaE2000FromRgb(LAB0, rl, gl, bo2)+ciede2000Rgb(LABr, rl, gl, brq);
							//luma check
							if(edgeAware && !(r>g && g>b && Math.abs(r-g)>32)){
								// Raised variant: 17 is added to the channel only if the result
								// stays within 255. For example, 238 becomes 255, and 240 is left
								// unchanged.
								int ro3=ro2<=238?ro2+17:ro2;
								int go3=go2<=238?go2+17:go2;
								int bo3=bo2<=238?bo2+17:bo2;
		
								colorDifference[16]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[17]=ciede2000Rgb(LAB0, ro3, gl, bl);			
								colorDifference[18]=ciede2000Rgb(LAB0, rl, go3, bl);
								colorDifference[19]=ciede2000Rgb(LAB0, rl, gl, bo3);
		
								colorDifference[20]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[21]=ciede2000Rgb(LAB0, ro3, gl, bl);			
								colorDifference[22]=ciede2000Rgb(LAB0, rl, go3, bl);
								colorDifference[23]=ciede2000Rgb(LAB0, rl, gl, bo3);
		
								colorDifference[24]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[25]=ciede2000Rgb(LAB0, ro3, gl, bl);			
								colorDifference[26]=ciede2000Rgb(LAB0, rl, go3, bl);
								colorDifference[27]=ciede2000Rgb(LAB0, rl, gl, bo3);
		
								colorDifference[28]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[29]=ciede2000Rgb(LAB0, ro3, gl, bl);			
								colorDifference[30]=ciede2000Rgb(LAB0, rl, go3, bl);
								colorDifference[31]=ciede2000Rgb(LAB0, rl, gl, bo3);
								
								// Lowered variant: 17 is subtracted only if the result stays at or
								// above 0. For example, 17 becomes 0, and 10 is left unchanged.
								int ro4=ro2>=17?ro2-17:ro2;
								int go4=go2>=17?go2-17:go2;
								int bo4=bo2>=17?bo2-17:bo2;
		
								colorDifference[32]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[33]=ciede2000Rgb(LAB0, ro4, gl, bl);			
								colorDifference[34]=ciede2000Rgb(LAB0, rl, go4, bl);
								colorDifference[35]=ciede2000Rgb(LAB0, rl, gl, bo4);
		
								colorDifference[36]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[37]=ciede2000Rgb(LAB0, ro4, gl, bl);			
								colorDifference[38]=ciede2000Rgb(LAB0, rl, go4, bl);
								colorDifference[39]=ciede2000Rgb(LAB0, rl, gl, bo4);
		
								colorDifference[40]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[41]=ciede2000Rgb(LAB0, ro4, gl, bl);			
								colorDifference[42]=ciede2000Rgb(LAB0, rl, go4, bl);
								colorDifference[43]=ciede2000Rgb(LAB0, rl, gl, bo4);
		
								colorDifference[44]=ciede2000Rgb(LAB0, ro, go, bo);
								colorDifference[45]=ciede2000Rgb(LAB0, ro4, gl, bl);			
								colorDifference[46]=ciede2000Rgb(LAB0, rl, go4, bl);
								colorDifference[47]=ciede2000Rgb(LAB0, rl, gl, bo4);
							}else if(edgeAware){
								int ro3=ro2<=238?ro2+17:ro2;
								int go3=go2<=238?go2+17:go2;
								int bo3=bo2<=238?bo2+17:bo2;
		
								colorDifference[16]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[17]=ciede2000RgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[18]=ciede2000RgbReversed(LAB0, rl, go3, bl);
								colorDifference[19]=ciede2000RgbReversed(LAB0, rl, gl, bo3);
		
								colorDifference[20]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[21]=ciede2000RgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[22]=ciede2000RgbReversed(LAB0, rl, go3, bl);
								colorDifference[23]=ciede2000RgbReversed(LAB0, rl, gl, bo3);
		
								colorDifference[24]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[25]=ciede2000RgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[26]=ciede2000RgbReversed(LAB0, rl, go3, bl);
								colorDifference[27]=ciede2000RgbReversed(LAB0, rl, gl, bo3);
		
								colorDifference[28]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[29]=ciede2000RgbReversed(LAB0, ro3, gl, bl);			
								colorDifference[30]=ciede2000RgbReversed(LAB0, rl, go3, bl);
								colorDifference[31]=ciede2000RgbReversed(LAB0, rl, gl, bo3);
								
								int ro4=ro2>=17?ro2-17:ro2;
								int go4=go2>=17?go2-17:go2;
								int bo4=bo2>=17?bo2-17:bo2;
		
								colorDifference[32]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[33]=ciede2000RgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[34]=ciede2000RgbReversed(LAB0, rl, go4, bl);
								colorDifference[35]=ciede2000RgbReversed(LAB0, rl, gl, bo4);
		
								colorDifference[36]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[37]=ciede2000RgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[38]=ciede2000RgbReversed(LAB0, rl, go4, bl);
								colorDifference[39]=ciede2000RgbReversed(LAB0, rl, gl, bo4);
		
								colorDifference[40]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[41]=ciede2000RgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[42]=ciede2000RgbReversed(LAB0, rl, go4, bl);
								colorDifference[43]=ciede2000RgbReversed(LAB0, rl, gl, bo4);
		
								colorDifference[44]=ciede2000RgbReversed(LAB0, ro, go, bo);
								colorDifference[45]=ciede2000RgbReversed(LAB0, ro4, gl, bl);			
								colorDifference[46]=ciede2000RgbReversed(LAB0, rl, go4, bl);
								colorDifference[47]=ciede2000RgbReversed(LAB0, rl, gl, bo4);
							}
							for(int z=0;z<16;z++){
								//check palette entry here and the right pixel modified from it
								int rp=palette[3*z];
								int gp=palette[3*z+1];
								int bp=palette[3*z+2];
								double paletteDiff=deltaE2000FromRgb(LAB0, rp, gp, bp);
								colorDifference[48+3*z]=paletteDiff+ciede2000Rgb(LABr, rrq, gp, bp);
								colorDifference[49+3*z]=paletteDiff+ciede2000Rgb(LABr, rp, grq, bp);
								colorDifference[50+3*z]=paletteDiff+ciede2000Rgb(LABr, rp, gp, brq);
							}
						}
					}else{
						// Without CIEDE and edgeAware only slots 0-3 are filled, and the rest of
						// the array stays 0.
						colorDifference[0]=colorDifference(r,g,b,ro,go,bo);
						colorDifference[1]=colorDifference(r,g,b,ro2,gl,bl);			
						colorDifference[2]=colorDifference(r,g,b,rl,go2,bl);
						colorDifference[3]=colorDifference(r,g,b,rl,gl,bo2);
					}
					//first pixel of a row always uses the palette
					if(x==0){
						colorDifference[0]=0;
						for(int j=1;j<4;j++){
							colorDifference[j]=999999999;
						}
					}
					int min0=0;
					// The search covers slots 0-3 only, and ties keep the lower slot, so the
					// palette candidate wins a tie.
					for(int j=0;j<4;j++){
						if(colorDifference[j]<colorDifference[min0]){
							min0=j;
						}
					}
					if(colorDifference[min0]>maxError){
						maxError=colorDifference[min0];
					}
					// The value is truncated to int here. The error map divides it by the
					// untruncated maxError.
					errorValues[x][y]=(int) colorDifference[min0];
					int min=min0;
					
					// Slots 4-47 come in groups of four. min%4 names the same candidate as slots
					// 0-3. Slots 16-31 use the +17 channel and slots 32-47 use the -17 channel, so
					// ro2/go2/bo2 are adjusted to match before the reduction.
					if(min>3 && min<48){
						if(min>=16 && min<=31){
							ro2=(ro2<=238?ro2+17:ro2);
							go2=(go2<=238?go2+17:go2);
							bo2=(bo2<=238?bo2+17:bo2);
						}
						if(min>=32){
							ro2=(ro2>=17?ro2-17:ro2);
							go2=(go2>=17?go2-17:go2);
							bo2=(bo2>=17?bo2-17:bo2);
						}
						min=min%4;
					}
					// Slots from 48 up come in groups of three per palette entry z (48+3z to
					// 50+3z), so (min-48)/3 recovers z. For example, min 53 gives 5-2 = 3, and 3/3
					// = 1. The chosen entry then becomes a plain palette pixel.
					if(min>=48){
						min-=48;
						min=min-(min%3);
						min=min/3;
						ro=palette[3*min];
						go=palette[3*min+1];
						bo=palette[3*min+2];
						idx=min;
						min=0;
					}
					// min 0 is a palette pixel; 1, 2 and 3 modify red, green and blue of the left
					// pixel. hamMap records the choice as black, red, green or blue.
					if(min==0){	
						Color col2=new Color(ro,go,bo);
						// pixel is replaced by the chosen color. Once written to outputImage it
						// becomes leftRGB for x+1.
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.BLACK.getRGB());
						if(errorDiffusion2||flagJ){
							// Palette pixels store the bare palette index. With the
							// errorDiffusion2 layout an index below 16 leaves bits 4-5 at zero,
							// which is the control code for "take from palette".
							index2[x][y]=idx;
						}
					}else if(min==1){
						Color col2=new Color(ro2, gl, bl);
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.RED.getRGB());
						if(errorDiffusion2){
							// In the errorDiffusion2 layout a modify pixel keeps the channel's low
							// nibble in bits 0-3 and the HAM control code in bits 4-5: 1 means
							// blue, 2 red and 3 green. For example, ro2 = 0xAA gives 0xA | 0x20 =
							// 0x2A.
							index2[x][y]=(ro2&0xf)|(2<<4);
						}else if(flagJ){
							// In the flagJ layout the top six bits of the channel go into bits 0-5
							// and the control code into bits 6-7: 0x40 blue, 0x80 red, 0xC0 green.
							// For example, ro2 = 170 gives 42 | 0x80 = 170.
							index2[x][y]=(ro2>>>2)|0x80;
						}
					}else if(min==2){
						Color col2=new Color(rl, go2, bl);
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.GREEN.getRGB());	
						if(errorDiffusion2){
							index2[x][y]=(go2&0xf)|(3<<4);
						}else if(flagJ){
							// Same flagJ encoding for green. For example, go2 = 200 gives 50 |
							// 0xC0 = 242.
							index2[x][y]=(go2>>>2)|0xc0;
						}
					}else if(min==3){
						Color col2=new Color(rl, gl, bo2);
						pixel=col2.getRGB();
						hamMap.setRGB(x, y, Color.BLUE.getRGB());
						if(errorDiffusion2){
							index2[x][y]=(bo2&0xf)|(1<<4);
						}else if(flagJ){
							index2[x][y]=(bo2>>>2)|0x40;
						}
					}
					
	    		}else{
	    			Color col2=new Color(ro,go,bo);
					pixel=col2.getRGB();
					// Without the modify modes only palette indices are stored.
					index2[x][y]=idx;
	    		}
	    		outputImage.setRGB(x, y, pixel);
	    	}
		}

		// filePath must contain a dot. Without one, lastIndexOf returns -1 and substring throws.
		// The output lands beside the source as _output.png.
		int lio=filePath.lastIndexOf(".");
		String fileName="";
		String fileName3=filePath.substring(0,lio);
		fileName=fileName3+"_output.png";
		
		File file1 = new File(fileName);

		try {
			ImageIO.write(outputImage, "png", file1);
		} catch (IOException e1) {
		}
		System.out.println("max error: "+maxError);
		
		if(!flagK && flagQ2){
			appendLog("Saving iff...");
			// This is the BMHD plane count. Each later test overrides an earlier one, so with
			// several flags set the last matching one wins (brightMode over all).
			byte ham=(byte) (errorDiffusion2?6:8);
			if(alphaMode){
				ham=(byte) 2;
			}
			if(flagO){
				ham=(byte) 3;
			}
			if(batchRunning){
				ham=(byte) 4;
			}
			if(fivePlanes){
				ham=(byte) 5;
			}
			if(flagS){
				ham=(byte) 6;
			}
			if(flagP){
				ham=(byte) 6;
			}
			if(brightMode){
				ham=(byte) 7;
			}
			// Width and height go in big-endian as two bytes each, so values above 65535 lose
			// their upper bits.
			byte xLow=(byte) width; 
			byte xHigh=(byte) ((width>>8)&0xff);
			byte yLow=(byte) height;
			byte yHigh=(byte) ((height>>8)&0xff);
			// The 20-byte BMHD holds width and height, origin 0,0, plane count, masking 0,
			// compression (1 when flagR2), pad, transparent color 0, aspect 10:11, then page width
			// and height equal to the image.
			Byte[] BMHD={xHigh, xLow, yHigh, yLow, 
					(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
					ham , (byte)0x00, (byte)(flagR2?1:0), (byte)0x00, 
					(byte)0x00, (byte)0x00, (byte)0x0a, (byte)0x0b, 
					xHigh, xLow, yHigh, yLow};
			
			try {
				
				byte[] tmpBMHD=iffWriter.buildChunk("BMHD", 20L, BMHD);
				
				Byte[] CAMG = null;
				// CAMG view flags: 0x800 marks HAM for errorDiffusion2 or flagJ, 0x80 marks extra
				// half-brite for flagS, otherwise none.
				if(!errorDiffusion2 && !flagJ){
					if(flagS){
						CAMG=new Byte[] {
								(byte)0x00, (byte)0x00, (byte)0x00, (byte)-0x80
						};
					}else{
						CAMG=new Byte[] {
								(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
						};
					}
				}else{
					CAMG=new Byte[] {
							(byte)0x00, (byte)0x00, (byte)0x08, (byte)0x00
					};
				}
				byte[] tmpCAMG=iffWriter.buildChunk("CAMG", 4L, CAMG);
				int colors;
				// CMAP size in bytes, three per color: 48 is 16 colors, 12 is 4, 24 is 8, 96 is
				// 32, 192 is 64, 384 is 128 and 768 is 256. The first matching test wins.
				if(errorDiffusion2){
					colors=48;
				}else if(flagJ || flagP){
					colors=64*3;
				}else if(batchRunning){
					colors=48;
				}else if(alphaMode){
					colors=12;
				}else if(flagO){
					colors=24;
				}else if(brightMode){
					colors=128*3;
				}else{
					if(fivePlanes || flagS){
						colors=32*3;
					}else{
						colors=256*3;
					}
				}
				Byte[] tmpCMAP0= toByteArray(colors);
	
				byte[] tmpCMAP=iffWriter.buildChunk("CMAP", tmpCMAP0.length, tmpCMAP0);			
							
				// index2 spans width2 columns, so every row handed to the bitplane encoder is a
				// whole number of bytes.
				Byte[] tmpBODY0=iffWriter.encodeBitplanes(index2, ham, flagR2);
				Byte[] tmpFORM0=IlbmEncoder.buildIlbmForm(tmpBMHD, tmpCAMG, tmpCMAP, iffWriter.buildChunk("BODY", tmpBODY0.length, tmpBODY0));
				
				byte[] tmpFORM=iffWriter.buildChunk("FORM", tmpFORM0.length, tmpFORM0);
				
				int lio2=filePath.lastIndexOf(".");
				String fileName2="";
				fileName3=filePath.substring(0,lio2);
				fileName2=fileName3+"_output.iff";
				
				IlbmEncoder.writeFile(tmpFORM, fileName2);
			} catch (UnsupportedEncodingException e1) {
			}
		}
	
		//ham map
		if(flagP2 && !ditherAll && !fivePlanes && !batchRunning && !alphaMode && !flagO && !flagS && !flagP && !brightMode){
			appendLog("Saving ham map...");
			lio=filePath.lastIndexOf(".");
			fileName3=filePath.substring(0,lio);
			String fileName2=fileName3+"_hammap.png";
			File file2 = new File(fileName2);
	
			try {
				ImageIO.write(hamMap, "png", file2);
			} catch (IOException e1) {
			}
		}
		//error map
		if(flagP2 && !ditherAll && !fivePlanes && !batchRunning && !alphaMode && !flagO && !flagS && !flagP && !brightMode){
			// The error map is drawn into hamMap, overwriting the HAM map, so the HAM map must be
			// saved before this step.
			for(int j=0;j<width;j++){
				for(int k=0;k<height;k++){
					// The scale maps maxError to 255. For example, with maxError 40 an error of 10
					// gives 63. With maxError 0 the division yields NaN, which casts to 0, so the
					// map is black.
					int errorValue=(int)(255.0*errorValues[j][k]/(float)maxError);
					hamMap.setRGB(j, k, new Color(errorValue,errorValue,errorValue).getRGB());
				}
			}
		}
		if(flagP2 && !ditherAll && !fivePlanes && !batchRunning && !alphaMode && !flagO && !flagS && !flagP && !brightMode){
			appendLog("Saving error map...");
			lio=filePath.lastIndexOf(".");
			fileName3=filePath.substring(0,lio);
			String fileName2=fileName3+"_errormap.png";
			File file2 = new File(fileName2);
	
			try {
				ImageIO.write(hamMap, "png", file2);
			} catch (IOException e1) {
			}
		}

		System.out.println("File '"+fileName +"' written.");
		// silent suppresses the completion dialog.
		if(silent==false){
			JOptionPane.showMessageDialog(frame,"Conversion completed");
		}
		// paletteSize is static. With flagS it was raised to 64 during conversion and is set back
		// to 32 for the next run.
		if(flagS){
			paletteSize=32;
		}
	}
}
