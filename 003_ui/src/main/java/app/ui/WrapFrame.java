/*
 * Pairs a trie node with the index of the child being visited; advance steps forward until the
 * last child.
 */
package app.ui;

public final class WrapFrame 
{
	public StringNode reader;
	public short index;

	public WrapFrame(TrieWalker walker, byte [] textSource, int textOffset)
	{
		reader = new StringNode(textSource, textOffset); 
		index = (short)((reader.hasChildren() || !reader.hasValue()) ? 0 : -1);
	}
	public final boolean advance()
	{
		if (index < reader.childCount-1) {index++;  return true;} return false;
	}
}
