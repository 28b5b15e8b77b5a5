public final class PackedIntReader {
	// Each int is stored as two chars: high 16 bits, then low 16 bits
	public static int readInt(String str, int index) {
		// Index i uses chars 2i and 2i+1, so chars 1 and 2 give 65538.
		return (str.charAt(index << 1) << 16)
				| str.charAt((index << 1) + 1);
	}

}
