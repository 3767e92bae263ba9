/*
 * Stand-in for JAI's ColorQuantizerDescriptor (JAI is not served by a package registry). The
 * palette is computed from the image by the served com.squareup:gifencoder quantizers:
 * OCTTREE and MEDIANCUT by its MedianCutQuantizer, NEUQUANT (a learning quantizer) by its
 * KMeansQuantizer; an image with no more distinct colours than asked for keeps them as they
 * are. upperBound, roi, the periods and the hints are not used.
 */
package javax.media.jai.operator;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.ColorQuantizer;
import com.squareup.gifencoder.HashMultiset;
import com.squareup.gifencoder.KMeansQuantizer;
import com.squareup.gifencoder.MedianCutQuantizer;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.util.Set;
import javax.media.jai.RenderedOp;

public final class ColorQuantizerDescriptor {

	public static final ColorQuantizerType OCTTREE = new ColorQuantizerType("OCTTREE");
	public static final ColorQuantizerType MEDIANCUT = new ColorQuantizerType("MEDIANCUT");
	public static final ColorQuantizerType NEUQUANT = new ColorQuantizerType("NEUQUANT");

	private ColorQuantizerDescriptor() {
	}

	public static RenderedOp create(RenderedImage source0, ColorQuantizerType algorithm, Integer maxColorNum,
			Integer upperBound, Object roi, Integer xPeriod, Integer yPeriod, RenderingHints hints) {
		// Only a BufferedImage source is read in this stub, unlike JAI, whose operator takes any
		// RenderedImage; another kind throws ClassCastException here.
		BufferedImage img = (BufferedImage) source0;
		HashMultiset<Color> colors = new HashMultiset<>();
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				colors.add(Color.fromRgbInt(img.getRGB(x, y) & 0xffffff));
		ColorQuantizer quantizer = algorithm == NEUQUANT ? KMeansQuantizer.INSTANCE : MedianCutQuantizer.INSTANCE;
		int n = maxColorNum;
		byte[] r = new byte[n], g = new byte[n], b = new byte[n];
		// With no more distinct colours than asked for, they are the palette as they are.
		Set<Color> found = colors.getDistinctElements().size() <= n ? colors.getDistinctElements() : quantizer.quantize(colors, n);
		int i = 0;
		for (Color c : found) {
			int rgb = c.getRgbInt();
			r[i] = (byte) (rgb >> 16);
			g[i] = (byte) (rgb >> 8);
			b[i] = (byte) rgb;
			i++;
		}
		return new RenderedOp(source0, new IndexColorModel(8, n, r, g, b));
	}
}
