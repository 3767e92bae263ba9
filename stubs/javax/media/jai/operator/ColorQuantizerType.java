/*
 * Stand-in for JAI's ColorQuantizerType (JAI is not served by a package registry): names one of
 * the quantization algorithms that ColorQuantizerDescriptor offers.
 */
package javax.media.jai.operator;

/**
 * Unlike JAI's class, this stub holds only a name, with no integer value.
 */
public final class ColorQuantizerType {

	private final String name;

	ColorQuantizerType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
