package app;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes IFF ILBM data: chunk framing, the ILBM form body, bitplane rows with optional run-length
 * packing, and file output.
 */
public final class IlbmEncoder {
	/**
	 * Frames data as an IFF chunk: 4-byte ID, 4-byte big-endian size, the data, then one zero pad
	 * byte when data is odd-length. The size comes from chunkSize, not data.length. chunkName
	 * needs at least 4 ASCII characters; only the first 4 are used.
	 */
	public final byte[] buildChunk(String chunkName, long chunkSize, Byte[] data) throws UnsupportedEncodingException {
		long length = chunkSize;

		System.out.println(length);

		byte[] idBytes = chunkName.getBytes("US-ASCII");

		// convert chunk size to byte array
		ArrayList<Byte> sizeBytes = new ArrayList<Byte>();

		// Size bytes come out least significant first: 300 gives {44, 1}. A size of 0 gives no
		// bytes and leaves the size field all zero.
		while (length != 0) {
			
			sizeBytes.add((byte) (length % 256));
			
			length >>= 8;

		}

		byte[] lengthBytes = new byte[sizeBytes.size()];

		for (int i = 0, j = sizeBytes.size() - 1; j >= 0; i++, j--) {

			lengthBytes[i] = sizeBytes.get(j);

		}

		for (int i = 0; i < lengthBytes.length; i++) {

			System.out.println(i + ":" + lengthBytes[i]);

		}

		// right-align the size bytes in a 4-byte big-endian field
		
		byte[] chunkSizeBytes = new byte[4];

		// Sizes needing more than 4 bytes index below 0 and throw. 300 ends as {0, 0, 1, 44}.
		for (int i = 0; i < lengthBytes.length; i++) {

			chunkSizeBytes[4 - i - 1] = lengthBytes[lengthBytes.length - i - 1];

		}

		for (int i = 0; i < 4; i++) {

			System.out.println(i + ":" + chunkSizeBytes[i]);

		}

		// prepare data byte array
		byte[] outputData = new byte[data.length + 8 + (data.length % 2)];

		for (int i = 0; i < 4; i++) {

			outputData[i] = idBytes[i];
			outputData[i + 4] = chunkSizeBytes[i];

		}

		for (int i = 0; i < data.length; i++) {

			outputData[i + 8] = data[i];

		}

		return outputData;

	}

	/**
	 * Returns "ILBM" followed by the four chunks in BMHD, CAMG, CMAP, BODY order. Each argument
	 * must already be a framed chunk. No FORM header is added here.
	 */
	public static Byte[] buildIlbmForm(byte[] bmhd, byte[] camg, byte[] cmap, byte[] body)
			throws UnsupportedEncodingException {
		byte[] ilbmBytes = "ILBM".getBytes("US-ASCII");

		Byte[] formData = new Byte[ilbmBytes.length + bmhd.length + camg.length + cmap.length + body.length];

		for (int i = 0; i < ilbmBytes.length; i++) {

			formData[i] = ilbmBytes[i];
		}

		for (int i = 0; i < bmhd.length; i++) {

			formData[i + 4] = bmhd[i];

		}

		for (int i = 0; i < camg.length; i++) {

			formData[i + 4 + bmhd.length] = camg[i];

		}

		for (int i = 0; i < cmap.length; i++) {

			formData[i + 4 + bmhd.length + camg.length] = cmap[i];

		}

		for (int i = 0; i < body.length; i++) {

			formData[i + 4 + bmhd.length + camg.length + cmap.length] = body[i];

		}

		return formData;

	}

	/**
	 * Packs pixel values into bitplane rows, one row per plane for each second index (an image
	 * row), with planes in ascending order. Each run of 8 entries along the first index becomes
	 * one byte, so data.length must be a multiple of 8. Rows are padded to an even byte count: 24
	 * entries give 3 bytes, stored as 4.
	 */
	public final Byte[] encodeBitplanes(int[][] data, int planes, Boolean compress) {

		int width = data.length;
		int height = data[0].length;

		// byte rows are padded to an even count for 2-byte alignment
		int[][] imgData = new int[width / 8 + (width / 8 % 2)][height * planes];
		
		System.out.println(data.length + " " + data[0].length);
		
		for (int i = 0; i < height * planes; i++) {
			int row = i / planes;
			int bplane = i % planes;

			// Mask for this plane's bit; plane 2 gives 4.
			int bit = (byte) Math.pow(2, bplane);
			

			for (int j = 0; j < width; j += 8) {
				
				// pack this plane's bit of 8 adjacent pixels into one byte, first pixel in the MSB
				
				imgData[j / 8][i] = (byte) ( (((data[j + 7][row] & bit) >>> bplane)) | 
											( (((data[j + 6][row] & bit) >>> bplane)) << 1) | 
											( (((data[j + 5][row] & bit) >>> bplane)) << 2) | 
											( (((data[j + 4][row] & bit) >>> bplane)) << 3) | 
											( (((data[j + 3][row] & bit) >>> bplane)) << 4) | 
											( (((data[j + 2][row] & bit) >>> bplane)) << 5) | 
											( (((data[j + 1][row] & bit) >>> bplane)) << 6) | 
											( (((data[j][row] & bit) >>> bplane)) << 7) );				

			}

		}
		Byte[] body = new Byte[(width / 8 + (width / 8 % 2)) * height * planes];
		List<Byte> dataList = new ArrayList<Byte>();
		
		// Rows are stored one after another: row i starts at rowBytes * i.
		if(!compress){

			for (int i = 0; i < height * planes; i++) {

				for (int j = 0; j < (width / 8 + (width / 8 % 2)); j++) {

					body[(width / 8 + (width / 8 % 2)) * i + j] = (byte) imgData[j][i];
					

				}

			}			
			
		} else {			
			
			byte[] plainRow = new byte[width/8 + (width/8 % 2)];
			// Twice the row length, which covers the packer's worst case of one header byte per
			// literal run of up to 128 bytes.
			byte[] packedRow = new byte[(width/8 + (width/8 % 2)) * 2];			
			
			for (int i = 0; i< height * planes; i++){
				int compressedLength;
				
				for (int j = 0; j < (width / 8 + (width / 8 % 2)); j++) {					
					plainRow[j] = (byte) imgData[j][i];
				}
				
				// If packing grows the row by 2 or more bytes, the row is written as one literal
				// run with header plainRow.length - 1. A literal header counts at most 128 bytes,
				// hence the length limit.
				if ( ((compressedLength = compressRle(plainRow, plainRow.length, packedRow)) - plainRow.length >= 2) && (plainRow.length <=128) ){
					
					dataList.add((byte) (plainRow.length-1));
					for (int j = 0; j < plainRow.length; j++) {
						dataList.add(plainRow[j]);
					}
					
				} else {					
					for(int j = 0; j < compressedLength; j++){
						dataList.add(packedRow[j]);
					}
				}	
				
			}
			// The packed body is padded to an even byte count.
			if(dataList.size() % 2 == 1) dataList.add((byte)0);
			
			body = dataList.toArray(new Byte[dataList.size()]);
		}
		
		
		return body;
	}

	/**
	 * The stream is closed even when the write fails. Errors are printed, not thrown.
	 * FileNotFoundException must stay before IOException because it is a subclass of it.
	 */
	public static void writeFile(byte[] outputData, String filename) {
		System.out.println("Writing " + filename);

		OutputStream out = null;

		try {
			try {
				out = new BufferedOutputStream(new FileOutputStream(filename));
				out.write(outputData);

			} finally {
				if (out != null) {
					out.close();
				}
			}

		} catch (FileNotFoundException e) {
			System.out.println("File not found.");

		} catch (IOException err) {

			System.out.println(err);

		}

	}

	/**
	 * Implements an encoder for RLE (run-length encoding). The encoder operates
	 * on byte streams, both input and output byte arrays are passed as
	 * parameters. Returns the length of the packed data in the output array.
	 * Runs of 2 bytes are encoded inline
	 * 
	 * @param input
	 *            the byte stream to be encoded
	 * @param length
	 *            the length of the input data
	 * @param output
	 *            the output byte array
	 * @return Returns a number of bytes written to the output array
	 */
	private static int compressRle(byte[] input, int length, byte[] output) {
		int inPos = 0;
		int outPos = 0;

		// Header n from 0 to 127 precedes n + 1 literal bytes. Header -n precedes one byte that
		// repeats n + 1 times.
		while (inPos < length) {

			// A repeat run starts only at three equal bytes.
			if ((inPos < length - 2) && (input[inPos] == input[inPos + 1] && input[inPos] == input[inPos + 2])) {

				int run = 0;

				// run counts positions that begin a triple, and the run covers run + 2 bytes. The
				// cap keeps the header at -127 or above. Five equal bytes give run 3, header -4
				// and 5 copies.
				while ((inPos + run < length - 2 && (input[inPos + run] == input[inPos + run + 1] && input[inPos + run] == input[inPos + run + 2]))
						&& (run < 126))
					run++;

				output[outPos] = (byte) (-(1 + run));
				outPos++;
				output[outPos] = input[inPos + run];
				outPos++;

				inPos += run + 2;

			} else {

				int run = 0;

				while (((inPos + run < length - 2) && !(input[inPos + run] == input[inPos + run + 1] && input[inPos + run] == input[inPos + run + 2]))
						&& (run < 128))
					run++;

				// Take the last one or two bytes into this literal, since no triple can start
				// there.
				if ((inPos + run == length - 2) && (run < 128))
					run++;
				if ((inPos + run == length - 1) && (run < 128))
					run++;

				output[outPos] = (byte) (run - 1);

				outPos++;
				for (int k = 0; k < run; k++) {
					output[outPos] = input[inPos + k];
					outPos++;
				}
				inPos += run;

			}

		}

		return outPos;

	}

}
