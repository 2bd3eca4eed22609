/*
 * Bit flags held in a trie node's first byte, tested by StringNode.
 */
package app.ui;

public final class Constants {
	
	// Document node flags.
	public static final int NODE_FLAGS_VALUE=1;
	public static final int NODE_FLAGS_LENGTH=2;
	public static final int NODE_FLAGS_CHILDREN=4;
}
