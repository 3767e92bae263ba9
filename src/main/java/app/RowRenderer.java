package app;

import java.awt.image.BufferedImage;

public final class RowRenderer implements Runnable {

	private int[] colorBuffer = new int[48];

	private int[] data;
	private int index;
	private BufferedImage img;
	private int startRow;
	private int endRow;

	private Boolean bright;
	private long result;

	/**
	 * Creates a renderer with a 48-entry color buffer, a 1x1 image and a range
	 * covering the whole buffer.
	 */
	public RowRenderer() {

		img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		startRow = 0;
		endRow = colorBuffer.length;
		bright = false;

	}

	public RowRenderer(int[] colorBuffer, int[] data, int index, BufferedImage img, int startRow, int endRow,
			Boolean bright) {

		// The caller's array is kept by reference. Writes in run are seen by the caller and by any
		// renderer given the same array.
		this.colorBuffer = colorBuffer;
		this.data = data;
		this.index = index;
		this.img = img;
		this.startRow = startRow;
		this.endRow = endRow;
		this.bright = bright;
	}

	@Override
	public final void run() {

		System.out.println(startRow + "-" + endRow);

		// For each row, one palette slot is replaced with that row's RGB triple and the whole
		// image is quantized again. data needs 3 * endRow entries, and colorBuffer needs 3 * index
		// + 3.
		for (int i = startRow; i < endRow; i++) {

			// fill down the color buffer
			colorBuffer[3 * index] = data[3 * i]; // R's
			colorBuffer[3 * index + 1] = data[3 * i + 1]; // G's
			colorBuffer[3 * index + 2] = data[3 * i + 2]; // B's

			result = (long) HAM_convert.quantizeImage(img, colorBuffer, bright);
			HAM_convert.setRowValue(i, result);

			System.out.println(i + ":" + result);

		}

	}

}
