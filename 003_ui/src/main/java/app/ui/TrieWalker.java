/*
 * Walks a packed trie depth first and returns each stored string with the constructor's text as
 * its prefix. A stack of frames holds the path from the start node, and one buffer holds that
 * path's text, growing on push and shrinking on pop; nextWord returns null once the stack is
 * empty.
 */
package app.ui;

import java.util.Stack;

public final class TrieWalker 
{
	private byte [] data;
	private Stack frames;
	private StringBuffer buffer;
	public int value;

	public TrieWalker(byte [] data, int textOffset, String text)
	{
		this.data = data; value = -1; frames = new Stack(); 
		if (data != null)
		{
			buffer = new StringBuffer(text);
			pushFrame(textOffset);
		}
	}
	public final boolean hasMore()
	{
		if (frames.size() > 0) return true;
		
		return false;
	}
	public final String nextWord()
	{
		if (frames.size() > 0)
		{
			WrapFrame frame = (WrapFrame)frames.peek(); String s = buffer.toString(); 
			// Value of the node whose text is about to be returned, kept for callers.
			value = frame.reader.getValue();
			// move to the next sibling, unwinding finished frames
			while (!frames.empty())
			{
				// Moves to the next child of the top frame, or pops that frame and retries with
				// its parent.
				if (frame.advance())
				{
					StringNode sr = frame.reader;
					int nextOffset = sr.childOffset(frame.index);
					buffer.append(sr.charAt(frame.index));
					pushFrame(nextOffset); break;
				} else
				{
					popFrame(frame);
					if (!frames.empty())
					frame = (WrapFrame)frames.peek();
				}
			}
			return s;
		}
		
		return null;
	}
	private final void pushFrame(int textOffset)
	{
		// Follows child 0 while a node reports neither hasChildren nor hasValue, appending its
		// text and edge character, so each push stops at a node that does one or the other.
		for (;;)
		{
			WrapFrame frame = new WrapFrame(this, data, textOffset);
			buffer.append(frame.reader.getText()); frames.push(frame);
			if (frame.reader.hasChildren()) break;
			if (frame.reader.hasValue()) break;
			buffer.append(frame.reader.charAt(0));
			textOffset = frame.reader.childOffset(0);
		}
	}
	private final void popFrame(WrapFrame frame)
	{
		int length = frame.reader.getText().length();
		// Drops the node's text plus one edge character from the buffer.
		frames.pop(); buffer.setLength(buffer.length() - 1 - length);
	}
}
