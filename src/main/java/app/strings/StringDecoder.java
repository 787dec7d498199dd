package app.strings;

public class StringDecoder {
	private static final String[] symbols = {""};
	private static final String[] indexMap = {""};
	private static final String[] blockTable = {""};

	public static String decodeString(int index) {
		// Calculate string positions
		int blockIndex = index / 4096;
		int blockOffset = index % 4096;
		int nextBlockIndex = (index + 1) / 4096;
		int nextBlockOffset = (index + 1) % 4096;

		// Get block strings
		String startBlock = blockTable[blockIndex];
		String endBlock = blockTable[nextBlockIndex];

		// Read offsets
		int startOffset = ((startBlock.charAt(blockOffset*2) & 0xFFFF) | ((startBlock.charAt(blockOffset*2+1) & 0xFFFF) << 16));
		int endOffset = ((endBlock.charAt(nextBlockOffset*2) & 0xFFFF) | ((endBlock.charAt(nextBlockOffset*2+1) & 0xFFFF) << 16));

		// Build characters
		int length = endOffset - startOffset;
		char[] codepoints = new char[length];
		for (int i = 0; i < length; i++) {
			int indexPos = startOffset + i;
			int indexBlock = indexPos / 8192;
			int indexBlockPos = indexPos % 8192;
			int symbolIndex = indexMap[indexBlock].charAt(indexBlockPos) & 0xFFFF;
			int symbolBlock = symbolIndex / 8192;
			int symbolBlockPos = symbolIndex % 8192;
			codepoints[i] = symbols[symbolBlock].charAt(symbolBlockPos);
		}

		return new String(codepoints);
	}
}
