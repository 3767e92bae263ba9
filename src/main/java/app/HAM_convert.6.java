package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Converts the loaded image to a PNG in which each block of pixels uses only one pair or triple of
 * palette colours, chosen per block for the lowest weighted error.
 */
public class HAM_convert implements Runnable {
	JFrame frame;
	JTextField textField;
	static String filePath;
	static boolean calculatePalette;
	static boolean errorDiffusion,singleRowBlocks,doubleRowBlocks,orderedDither,dimPalette;
	static boolean alternatePalette,sixteenColourPairs,tripleColourMode,extendedPairMode,extendedTripleMode;
	static boolean altStep,altDither;
	/**
	 * 7260 pairs with q1<q2, 2 ints each.
	 */
	private int[] tempScanline = new int[14520];		// Index pairs of the 121-colour palette
	/**
	 * 280840 triples drawn from entries 1..120, 3 ints each.
	 */
	private int[] compressed = new int[842520];		// Index triples of the 121-colour palette
	/**
	 * 1365 ints hold 455 triples.
	 */
	private int[] combinationTable = new int[1365];	// Index triples of the 16-colour palette
    static Image img;						// Loaded source image
    static boolean silent=false;
    static int pSize;								// Palette size
    private JLabel lblTextLabel;
    private int[][] threshold_matrix;
    /**
     * Picks a colour combination for every block of mCount by nCount working pixels, then renders
     * the blocks into imgout and writes <name>_output.png beside the source.
     */
    private void imgAnalyze() {
        int horizontalFactor=1;
        if(tripleColourMode||extendedTripleMode) {
        	horizontalFactor=2;
        }
        BufferedImage buffimage;		// Scaled working copy of the source, altered by error diffusion
        // Width and height are cut to multiples of 8, and triple modes halve the width again. A
        // 325x203 source gives 320x200, or 160x200 in triple modes.
        buffimage = new BufferedImage((img.getWidth(null)-(img.getWidth(null)%8))/horizontalFactor,img.getHeight(null)-(img.getHeight(null)%8), BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = buffimage.createGraphics();
        BufferedImage originalImage;	// Unaltered scaled copy of the source
        originalImage = new BufferedImage((img.getWidth(null)-(img.getWidth(null)%8))/horizontalFactor,img.getHeight(null)-(img.getHeight(null)%8), BufferedImage.TYPE_INT_RGB);
        Graphics2D gr2 = originalImage.createGraphics();
        // imgout has the full trimmed width; in triple modes each working pixel is written twice.
        BufferedImage imgout = new BufferedImage(buffimage.getWidth(null)*horizontalFactor,buffimage.getHeight(null),BufferedImage.TYPE_INT_RGB);
        gr.drawImage(img,0,0,(img.getWidth(null)-(img.getWidth(null)%8))/horizontalFactor,img.getHeight(null)-(img.getHeight(null)%8),0,0,img.getWidth(null)-(img.getWidth(null)%8),img.getHeight(null)-(img.getHeight(null)%8), null);
        gr2.drawImage(img,0,0,(img.getWidth(null)-(img.getWidth(null)%8))/horizontalFactor,img.getHeight(null)-(img.getHeight(null)%8),0,0,img.getWidth(null)-(img.getWidth(null)%8),img.getHeight(null)-(img.getHeight(null)%8), null);
        int bankA[]={0,0,0, 0,0,255, 255,0,0, 255,0,255, 0,255,0, 0,255,255, 255,255,0, 255,255,255,
        		0,0,0, 0,0,255, 255,0,0, 255,0,255, 0,255,0, 0,255,255, 255,255,0, 255,255,255};
        int bankb[]={0,0,0, 0,0,192, 192,0,0, 192,0,192, 0,192,0, 0,192,192, 192,192,0, 192,192,192,
        		0,0,0, 0,0,192, 192,0,0, 192,0,192, 0,192,0, 0,192,192, 192,192,0, 192,192,192};
        int bankC[]={0,0,0, 0,0,255, 255,0,0, 255,0,255, 0,255,0, 0,255,255, 255,255,0, 255,255,255,
        		0,0,0, 0,0,192, 192,0,0, 192,0,192, 0,192,0, 0,192,192, 192,192,0, 192,192,192};
        // 56 pairs, each inside entries 0..7 or inside 8..15, so no pair mixes the two halves.
        int pals[]={0,1,0,2,0,3,0,4,0,5,0,6,0,7,
        		1,2,1,3,1,4,1,5,1,6,1,7,2,3,2,4,2,5,2,6,2,7,3,4,3,5,3,6,3,7,4,5,4,6,4,7,5,6,5,7,6,7,
        		8,9,8,10,8,11,8,12,8,13,8,14,8,15,9,10,9,11,9,12,9,13,9,14,9,15,
        		10,11,10,12,10,13,10,14,10,15,11,12,11,13,11,14,11,15,12,13,12,14,12,15,13,14,13,15,14,15};
        // All 120 pairs of the 16 entries.
        int paltest[]={0,1,0,2,0,3,0,4,0,5,0,6,0,7,0,8,0,9,0,10,0,11,0,12,0,13,0,14,0,15,
        		1,2,1,3,1,4,1,5,1,6,1,7,1,8,1,9,1,10,1,11,1,12,1,13,1,14,1,15,
        		2,3,2,4,2,5,2,6,2,7,2,8,2,9,2,10,2,11,2,12,2,13,2,14,2,15,
        		3,4,3,5,3,6,3,7,3,8,3,9,3,10,3,11,3,12,3,13,3,14,3,15,
        		4,5,4,6,4,7,4,8,4,9,4,10,4,11,4,12,4,13,4,14,4,15,
        		5,6,5,7,5,8,5,9,5,10,5,11,5,12,5,13,5,14,5,15,
        		6,7,6,8,6,9,6,10,6,11,6,12,6,13,6,14,6,15,
        		7,8,7,9,7,10,7,11,7,12,7,13,7,14,7,15,
        		8,9,8,10,8,11,8,12,8,13,8,14,8,15,
        		9,10,9,11,9,12,9,13,9,14,9,15,
        		10,11,10,12,10,13,10,14,10,15,
        		11,12,11,13,11,14,11,15,
        		12,13,12,14,12,15,
        		13,14,13,15,
        		14,15};
        int pal[]={144,95,37, 172,234,136, 187,119,109, 122,191,199, 140,62,52, 62,49,162, 124,112,218, 128,128,128,
        		141,71,179, 104,169,65, 171,171,171, 87,66,0, 84,84,84, 208,220,113, 255,255,255, 0,0,0};
        int palb[]={0,0,0, 62,184,73, 116,208,125, 89,85,224, 128,118,241, 185,94,81, 101,219,239, 219,101,89,
        		255,137,125, 204,195,94, 222,208,135, 58,162,65, 183,102,181, 204,204,204, 255,255,255, 0,0,0};
        // 121 colours: 16 on the first two rows, then 15 on each following pair of rows.
        int palf[]={0,0,0, 32,32,32, 93,8,0, 0,55,70, 93,0,109, 0,78,0, 32,17,109, 32,47,0,
        		93,16,0, 62,31,0, 1,62,0, 93,1,32, 0,63,32, 0,48,109, 62,1,109, 0,70,0,
        		64,64,64, 125,40,25, 3,87,102, 125,18,141, 3,110,0, 64,49,141, 64,79,0, 125,48,0,
        		94,63,0, 33,94,0, 125,33,64, 3,95,64, 3,80,141, 94,33,141, 3,102,25,
        		96,96,96, 156,72,57, 35,119,134, 156,50,172, 35,142,19, 96,81,172, 96,111,19, 156,80,19,
        		126,95,19, 65,126,19, 156,65,96, 35,127,96, 35,112,172, 126,65,172, 35,134,57,
        		128,128,128, 188,104,89, 67,151,166, 188,82,204, 67,173,51, 128,113,204, 128,142,51, 188,111,51,
        		158,127,51, 97,158,51, 188,97,128, 67,158,128, 67,144,204, 158,97,204, 67,166,89,
        		159,159,159, 220,136,121, 99,183,198, 220,113,236, 99,205,83, 159,144,236, 159,174,83, 220,143,83,
        		190,159,83, 129,190,83, 220,128,159, 99,190,159, 99,175,236, 190,129,236, 99,198,121,
        		191,191,191, 252,168,153, 130,215,230, 252,145,255, 130,237,114, 191,176,255, 191,206,114, 252,175,114,
        		222,191,114, 161,222,114, 252,160,191, 130,222,191, 130,207,255, 222,161,255, 130,230,153,
        		223,223,223, 255,200,185, 162,247,255, 255,177,255, 162,255,146, 223,208,255, 223,238,146, 255,207,146,
        		254,223,146, 193,254,146, 255,192,223, 162,254,223, 162,239,255, 254,193,255, 162,255,185,
        		255,255,255, 255,232,217, 194,255,255, 255,209,255, 194,255,178, 255,240,255, 255,255,178, 255,239,178,
        		255,254,178, 225,255,178, 255,224,255, 194,255,255, 194,255,255, 255,225,255, 194,255,217};
        // bankC is the default. dimPalette alone picks bankb and alternatePalette alone picks
        // bankA, while both together stay on bankC. The mode blocks below override this, and the
        // later one wins if several are set.
        int[] act_pal=bankC,use_colors=pals;
        if(dimPalette&&!alternatePalette) {
        	act_pal=bankb;
        }
        if(!dimPalette&&alternatePalette) {
        	act_pal=bankA;
        }
        if(sixteenColourPairs) {
        	use_colors=paltest;
        	if(!altDither) {
        		act_pal=pal;
        	}
        	else {
        		act_pal=palb;
        	}
        }
        if(tripleColourMode) {
        	use_colors=combinationTable;
        	act_pal=pal;
        }
        if(extendedPairMode) {
        	// 121*120/2 = 7260 pairs fill tempScanline exactly.
        	int cntt=0;
        	for(int q1=0;q1<121;q1++) {
        		for(int q2=0;q2<121;q2++) {
        			if(q2>q1) {
        				tempScanline[cntt]=q1;
        				cntt++;
        				tempScanline[cntt]=q2;
        				cntt++;
        			}
        		}	
        	}
        	use_colors=tempScanline;
        	act_pal=palf;
        }
        if(extendedTripleMode) {
        	int cntt=0;
        	for(int q1=0;q1<121;q1++) {
        		for(int q2=0;q2<121;q2++) {
        			for(int q3=0;q3<121;q3++) {
        				// Leaving out entry 0 gives 120*119*118/6 = 280840 triples, which fill
        				// compressed exactly.
        				if(q2>q1&&q3>q2&&q1!=0&&q2!=0&&q3!=0) {
	        				compressed[cntt]=q1;
	        				cntt++;
	        				compressed[cntt]=q2;
	        				cntt++;
	        				compressed[cntt]=q3;
	        				cntt++;
	        				System.out.println(q1+" "+q2+" "+q3);
        				}
        			}
        		}	
        	}
        	use_colors=compressed;
        	act_pal=palf;
        }

		if(tripleColourMode||extendedTripleMode) {
        	// Find the most frequent colour and move it to palette entry 7 as the background
	        HAM_convert.pSize=16;
	        if(extendedTripleMode) {
	        	HAM_convert.pSize=121;
	        }
	        int[] addcount=new int[HAM_convert.pSize];
	        	
	        for(int x=0;x<buffimage.getWidth();x++) {
	        	for(int y=0;y<buffimage.getHeight();y++) {
					int tempColor = buffimage.getRGB(x,y);
					Color ccl;
					ccl = new Color(tempColor);
					int r = ccl.getRed();
					int g = ccl.getGreen();
					int b = ccl.getBlue();
					int col = getNearestColor(r, g, b, act_pal);
					addcount[col]++;
	        	}
	        }
	        int maxnum=0;
	        for(int c=0;c<(HAM_convert.pSize);c++) {
	        	if(addcount[c]>addcount[maxnum]) {
	        		maxnum=c;
	        	}
	        }
	        
	        System.out.println("background color: "+act_pal[maxnum*3]+","+act_pal[maxnum*3+1]+","+act_pal[maxnum*3+2]);
	        appendLog("Background color: "+act_pal[maxnum*3]+","+act_pal[maxnum*3+1]+","+act_pal[maxnum*3+2]);
	        // Entry 7 (ints 21..23) is the background slot. Swapping rather than overwriting keeps
	        // every colour in the palette; if maxnum is 7 nothing changes. act_pal is a literal
	        // built in this call, so the swap does not outlive it.
	        int ts1=act_pal[21];
	        int ts2=act_pal[22];
	        int ts3=act_pal[23];
	        act_pal[21]=act_pal[maxnum*3];
	        act_pal[22]=act_pal[maxnum*3+1];
	        act_pal[23]=act_pal[maxnum*3+2];
	        act_pal[maxnum*3]=ts1;
	        act_pal[maxnum*3+1]=ts2;
	        act_pal[maxnum*3+2]=ts3;
        }
        
        // Ints per candidate in use_colors: 3 for triples, 2 for pairs.
        int altIndex=3;
        if(!tripleColourMode&&!extendedTripleMode) {
        	altIndex=2;
        }
        
        
        int nCount;
		// Block height is 1 row, 2 rows (doubleRowBlocks or altStep), or 8.
		if(singleRowBlocks||doubleRowBlocks||altStep) {
			if(singleRowBlocks) {
				nCount=1;
			}
			else {
				nCount=2;
			}
		}
		else {
			nCount=8;
		}
		int mCount=8;
		// The 4 working pixels become 8 once the output doubles them.
		if(tripleColourMode||extendedTripleMode) {
			mCount=4;
		}
		
        // Holds one chosen candidate index per block. Both sizes divide evenly: the height is a
        // multiple of 8 and the width a multiple of mCount.
        int[][] areas = new int[buffimage.getWidth()/mCount][buffimage.getHeight()/nCount];
        System.out.println(act_pal.length+" "+act_pal.length/3);
        // From here pSize equals the colour count of each candidate's cols: 2 for pairs, 4 for a
        // triple plus background. The per-block count below switches it to 16 or 121 and restores
        // it.
        HAM_convert.pSize=2;
        if(tripleColourMode||extendedTripleMode) {
        	HAM_convert.pSize=4;
        }
        System.out.println(use_colors.length/2);
        for(int y=0;y<buffimage.getHeight();y+=nCount) {
        	System.out.println(y+"/"+buffimage.getHeight());
        	// Progress by row: y=100 of 200 shows 50%.
        	int perc=(y*100)/buffimage.getHeight();
        	lblTextLabel.setText(perc+"%");
        	for(int x=0;x<buffimage.getWidth();x+=mCount) {
        		// The block's most frequent palette colour; candidates lacking it are skipped.
        		// Other modes use -1, which disables the skip.
        		int start_color=0;
        		if(tripleColourMode||extendedPairMode||extendedTripleMode) {
	        		int storedPSize=HAM_convert.pSize;
	        		HAM_convert.pSize=16;
	        		if(extendedPairMode||extendedTripleMode) {
	        			HAM_convert.pSize=121;
	        		}
	        		int[] addcount=new int[HAM_convert.pSize];
	        		for(int u=0;u<nCount;u++) {
	        			for(int v=0;v<mCount;v++) {
	        				int tempColor = buffimage.getRGB(x+v,y+u);
							Color ccl;
							ccl = new Color(tempColor);
							int r = ccl.getRed();
							int g = ccl.getGreen();
							int b = ccl.getBlue();
							int col = getNearestColor(r, g, b, act_pal);
							addcount[col]++;
	        			}
	        		}
	        		if(tripleColourMode||extendedTripleMode) {
	        			// Entry 7 holds the background, which every triple already gets as its
	        			// fourth colour, so it may not be the start colour.
	        			addcount[7]=0;
	        		}
	        		int maxnum=0;
	        		for(int c=0;c<(HAM_convert.pSize);c++) {
	        			if(addcount[c]>addcount[maxnum]) {
	        				maxnum=c;
	        			}
	        		}
	        		start_color=maxnum;
	        		HAM_convert.pSize=storedPSize;
        		}
        		else {
        			start_color=-1;
        		}
				int[] storeCol=new int[use_colors.length/altIndex];
				for(int g=0;g<storeCol.length;g++) {
					storeCol[g]=0;
				}
				for(int q=0;q<use_colors.length/altIndex;q++) {
					int altSize=2;
					if(tripleColourMode||extendedTripleMode) {
						altSize=3;
					}
					// Only extendedPairMode can make this test true. A skipped candidate gets a
					// cost no scored block reaches, so it is never chosen over a scored one.
					if((tripleColourMode||extendedPairMode||extendedTripleMode)&&(!(tripleColourMode||extendedTripleMode)&&!(use_colors[altSize*q]==start_color||use_colors[altSize*q+1]==start_color))) {
						storeCol[q]=999999999;
					}
					else if((tripleColourMode||extendedTripleMode)&&!(use_colors[altSize*q]==start_color||use_colors[altSize*q+1]==start_color||use_colors[altSize*q+2]==start_color)) {
						storeCol[q]=999999999;
					}
					else {
						int[] cols;
						if(!tripleColourMode&&!extendedTripleMode) {
							cols=new int[] {act_pal[3*use_colors[2*q]],act_pal[3*use_colors[2*q]+1],act_pal[3*use_colors[2*q]+2],act_pal[3*use_colors[2*q+1]],act_pal[3*use_colors[2*q+1]+1],act_pal[3*use_colors[2*q+1]+2]};
						}
						else {
							cols=new int[] {act_pal[3*use_colors[3*q]],act_pal[3*use_colors[3*q]+1],act_pal[3*use_colors[3*q]+2],act_pal[3*use_colors[3*q+1]],act_pal[3*use_colors[3*q+1]+1],act_pal[3*use_colors[3*q+1]+2],act_pal[3*use_colors[3*q+2]],act_pal[3*use_colors[3*q+2]+1],act_pal[3*use_colors[3*q+2]+2],act_pal[21],act_pal[22],act_pal[23]};
						}
						for(int u=0;u<nCount;u++) {
							for(int v=0;v<mCount;v++) {
								int tempColor = buffimage.getRGB(x+v,y+u);
								Color ccl;
								ccl = new Color(tempColor);
								int r = ccl.getRed();
								int g = ccl.getGreen();
								int b = ccl.getBlue();
								if(errorDiffusion&&orderedDither) {
									// Ordered dithering with the 4x4 threshold matrix
									int increment=(int) (3.764705882352941*threshold_matrix[(x+v)%4][(u+y)%4]);
									r+=increment;
									g+=increment;
									b+=increment;
								}

								int col = getNearestColor(r, g, b, cols);
								int corrR = cols[3*col];
								int corrG = cols[3*col+1];
								int corrB = cols[3*col+2];
								// Weighted cost of 3R+4G+2B on absolute errors; an error of
								// (10,-5,4) adds 30+20+8=58. The lowest total over the block wins.
								storeCol[q]+=3*Math.abs(r-corrR)+4*Math.abs(g-corrG)+2*Math.abs(b-corrB);
								int xxx=(x+v);
								int yyy=(y+u);
								// Diffusion here stays inside the block because of the v and u
								// bounds, so the restore below returns buffimage to its original
								// pixels and every candidate is scored from the same start.
								if(errorDiffusion&&!orderedDither) {
									// Floyd-Steinberg error diffusion within the block
									double l11=1.0*(r-corrR);
									double l22=1.0*(g-corrG);
									double l33=1.0*(b-corrB);
									if(v<mCount-1) {
										int tempColor2 = buffimage.getRGB(xxx+1,yyy);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+7.0*(l11/16));
										int corrG2 = (int) (g2+7.0*(l22/16));
										int corrB2 = (int) (b2i+7.0*(l33/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(xxx+1,yyy,ccl2.getRGB());
									}
									if(v>0&&u<nCount-1) {
										int tempColor2 = buffimage.getRGB(xxx-1,yyy+1);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+3.0*(l11/16));
										int corrG2 = (int) (g2+3.0*(l22/16));
										int corrB2 = (int) (b2i+3.0*(l33/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(xxx-1,yyy+1,ccl2.getRGB());
									}
									if(u<nCount-1) {
										int tempColor2 = buffimage.getRGB(xxx,yyy+1);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+5.0*(l11/16));
										int corrG2 = (int) (g2+5.0*(l22/16));
										int corrB2 = (int) (b2i+5.0*(l33/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(xxx,yyy+1,ccl2.getRGB());
									}
									if(v<mCount-1&&u<nCount-1) {
										int tempColor2 = buffimage.getRGB(xxx+1,yyy+1);
										Color ccl2 = new Color(tempColor2);
										int r2 = ccl2.getRed();
										int g2 = ccl2.getGreen();
										int b2i = ccl2.getBlue();
										int corrR2 = (int) (r2+(l11/16));
										int corrG2 = (int) (g2+(l22/16));
										int corrB2 = (int) (b2i+(l33/16));
										if(corrR2<0) {
											corrR2=0;
										}
										if(corrR2>255) {
											corrR2=255;
										}
										if(corrG2<0) {
											corrG2=0;
										}
										if(corrG2>255) {
											corrG2=255;
										}
										if(corrB2<0) {
											corrB2=0;
										}
										if(corrB2>255) {
											corrB2=255;
										}
										ccl2 = new Color(corrR2,corrG2,corrB2);
										buffimage.setRGB(xxx+1,yyy+1,ccl2.getRGB());
									}
								}
							}
						}
						// Restore the block from the unaltered copy before the next candidate
						gr.drawImage(originalImage,x,y,x+mCount,y+nCount,x,y,x+mCount,y+nCount,null);
				}
			}
				// Ties keep the earlier candidate. If every candidate was skipped, candidate 0 is
				// used.
				int choice=0;
				for(int i=0;i<storeCol.length;i++) {
					if(storeCol[i]<storeCol[choice]) {
						choice=i;
					}
				}
				areas[x/mCount][y/nCount]=choice;			
    		}
        }
        
        int cc1;
        int cc2;

        // The search pass left buffimage equal to originalImage, so this pass starts from
        // unaltered pixels and diffuses error again while writing imgout.
        for(int y2=0;y2<buffimage.getHeight();y2+=nCount) {
        	System.out.println(y2+"/"+buffimage.getHeight());
        	for(int z=0;z<buffimage.getWidth();z+=mCount) {
        		cc1=use_colors[(areas[z/mCount][y2/nCount])*altIndex];
        		cc2=use_colors[(areas[z/mCount][y2/nCount])*altIndex+1];
        		int[] cols=new int[] {act_pal[3*cc1],act_pal[3*cc1+1],act_pal[3*cc1+2],act_pal[3*cc2],act_pal[3*cc2+1],act_pal[3*cc2+2]};
				if(tripleColourMode||extendedTripleMode) {
					// cc2 is kept from above, and the fourth colour is always the background in
					// entry 7.
					cc1=use_colors[(areas[z/mCount][y2/nCount])*altIndex];
					int cc3=use_colors[(areas[z/mCount][y2/nCount])*altIndex+2];
					cols=new int[] {act_pal[3*cc1],act_pal[3*cc1+1],act_pal[3*cc1+2],act_pal[3*cc2],act_pal[3*cc2+1],act_pal[3*cc2+2],act_pal[3*cc3],act_pal[3*cc3+1],act_pal[3*cc3+2],act_pal[21],act_pal[22],act_pal[23]};
				}
        		for(int b=0;b<nCount;b++) {
					for(int a=0;a<mCount;a++) {
						int tempColor = buffimage.getRGB(z+a,y2+b);
						Color cclo = new Color(tempColor);
						int r = cclo.getRed(); 
						int g = cclo.getGreen();
						int bo = cclo.getBlue();
						if(errorDiffusion&&orderedDither) {
							int increment=(int) (3.764705882352941*threshold_matrix[(z+a)%4][(b+y2)%4]);
							r+=increment;
							g+=increment;
							bo+=increment;
						}
						int col = getNearestColor(r, g, bo, cols);
						int corrR = cols[3*col];
						int corrG = cols[3*col+1];
						int corrB = cols[3*col+2];
						cclo = new Color(corrR,corrG,corrB);
						int ty=cclo.getRGB();

						if(mCount==8) {
							imgout.setRGB(z+a,y2+b,ty);
						}
						else {
							// Working x=5 fills output columns 10 and 11.
							imgout.setRGB(((z+a)<<1),(y2+b),ty);
							imgout.setRGB(((z+a)<<1)+1,(y2+b),ty);
						}
						int xxx=(z+a);
						int yyy=(y2+b);
						if(errorDiffusion&&!orderedDither) {
							// Error may cross into a neighbouring block that uses the same colours
							double l11=1.0*(r-corrR);
							double l22=1.0*(g-corrG);
							double l33=1.0*(bo-corrB);
							int col2=-1;
							int col3=-1,col4=-1,col5=-1;
							if((z/mCount+1<buffimage.getWidth()/mCount)) {
								col2=(areas[(z/mCount+1)][(y2/nCount)]);
							}
							if((z/mCount-1>=0)&&(y2/nCount+1<buffimage.getHeight()/nCount)) {
								col3=(areas[(z/mCount-1)][(y2/nCount+1)]);
							}
							if((y2/nCount+1<buffimage.getHeight()/nCount)) {
								col4=(areas[(z/mCount)][(y2/nCount+1)]);
							}
							if((z/mCount+1<buffimage.getWidth()/mCount)&&((y2/nCount+1<buffimage.getHeight()/nCount))) {
								col5=(areas[(z/mCount+1)][(y2/nCount+1)]);
							}
							// Error crosses a block edge only into a neighbour that chose the same
							// candidate; a neighbour outside the image leaves col2..col5 at -1,
							// which never equals a chosen index.
							if(a<mCount-1||col2==areas[z/mCount][y2/nCount]) {
								int tempColor2 = buffimage.getRGB(xxx+1,yyy);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+7.0*(l11/16));
								int corrG2 = (int) (g2+7.0*(l22/16));
								int corrB2 = (int) (b2i+7.0*(l33/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(xxx+1,yyy,ccl2.getRGB());
							}
							if((a>0&&b<nCount-1)||col3==areas[z/mCount][y2/nCount]) {
								int tempColor2 = buffimage.getRGB(xxx-1,yyy+1);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+3.0*(l11/16));
								int corrG2 = (int) (g2+3.0*(l22/16));
								int corrB2 = (int) (b2i+3.0*(l33/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(xxx-1,yyy+1,ccl2.getRGB());
							}
							if(b<nCount-1||col4==areas[z/mCount][y2/nCount]) {
								int tempColor2 = buffimage.getRGB(xxx,yyy+1);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+5.0*(l11/16));
								int corrG2 = (int) (g2+5.0*(l22/16));
								int corrB2 = (int) (b2i+5.0*(l33/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(xxx,yyy+1,ccl2.getRGB());
							}
							if((a<mCount-1&&b<nCount-1)||col5==areas[z/mCount][y2/nCount]) {
								int tempColor2 = buffimage.getRGB(xxx+1,yyy+1);
								Color ccl2 = new Color(tempColor2);
								int r2 = ccl2.getRed();
								int g2 = ccl2.getGreen();
								int b2i = ccl2.getBlue();
								int corrR2 = (int) (r2+(l11/16));
								int corrG2 = (int) (g2+(l22/16));
								int corrB2 = (int) (b2i+(l33/16));
								if(corrR2<0) {
									corrR2=0;
								}
								if(corrR2>255) {
									corrR2=255;
								}
								if(corrG2<0) {
									corrG2=0;
								}
								if(corrG2>255) {
									corrG2=255;
								}
								if(corrB2<0) {
									corrB2=0;
								}
								if(corrB2>255) {
									corrB2=255;
								}
								ccl2 = new Color(corrR2,corrG2,corrB2);
								buffimage.setRGB(xxx+1,yyy+1,ccl2.getRGB());
							}
						}
					}
				}
        	}
        }
        // The path needs a dot: photo.jpg becomes photo_output.png. Without one, lastIndexOf gives
        // -1 and substring throws.
        int commaPos=filePath.lastIndexOf(".");
        String s1=filePath.substring(0,commaPos);
        String s2=s1+"_output"+".png";
        File fl=new File(s2);
        
		try {
			javax.imageio.ImageIO.write(imgout, "png", fl);
		} catch (IOException e) {
		}
		System.out.println("File '"+s2+"' written.");
		if(!silent) {
        	JOptionPane.showMessageDialog(frame, "Conversion completed");
        }
    }	
}
