/*
 * Stand-in for the part of Java Advanced Imaging (JAI) that HAM_convert calls; JAI is not
 * served by a package registry. It holds the result of a colour quantization: the palette
 * computed from the source image and the image mapped onto it.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

public class RenderedOp {

	private final RenderedImage source;
	private final IndexColorModel colorModel;

	public RenderedOp(RenderedImage source, IndexColorModel colorModel) {
		this.source = source;
		this.colorModel = colorModel;
	}

	public ColorModel getColorModel() {
		return colorModel;
	}

	/** The source mapped onto the palette; the whole image when bounds is null. */
	public BufferedImage getAsBufferedImage(Rectangle bounds, ColorModel cm) {
		Rectangle r = bounds != null ? bounds : new Rectangle(0, 0, source.getWidth(), source.getHeight());
		BufferedImage out = new BufferedImage(r.width, r.height, BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel) cm);
		// The source must be a BufferedImage in this stub, unlike JAI's RenderedOp, which works
		// from any RenderedImage; another kind throws here.
		BufferedImage in = (BufferedImage) source;
		for (int y = 0; y < r.height; y++)
			for (int x = 0; x < r.width; x++)
				out.setRGB(x, y, in.getRGB(r.x + x, r.y + y));
		return out;
	}
}
