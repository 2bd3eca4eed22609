package app.ui;

import java.util.Stack;

/**
 * Walks a tree of StringNode records depth first. The buffer holds the text along the current
 * path, and each frame on the stack is one node on that path.
 */
public final class TextWrapper2 
{
	private byte [] data;
	private Stack frames;
	private StringBuffer buffer;
	public int nextBreak;

	public TextWrapper2(byte [] data, int textOffset, String text)
	{
		// With null data nothing is pushed, so hasMore is false at once.
		this.data = data; nextBreak = -1; frames = new Stack(); 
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
	public final String nextLine()
	{
		if (frames.size() > 0)
		{
			WrapFrame wrapFrame = (WrapFrame)frames.peek(); String s = buffer.toString(); 
			// Offset of the node whose text is about to be returned, kept for callers.
			nextBreak = wrapFrame.reader.getNextOffset();
			// move to the next sibling, unwinding finished frames
			while (!frames.empty())
			{
				if (wrapFrame.advance())
				{
					StringNode sr = wrapFrame.reader;
					int nextOffset = sr.childOffset(wrapFrame.index);
					buffer.append(sr.charAt(wrapFrame.index));
					pushFrame(nextOffset); break;
				} else
				{
					popFrame(wrapFrame);
					if (!frames.empty())
					wrapFrame = (WrapFrame)frames.peek();
				}
			}
			return s;
		}
		
		return null;
	}
	private final void pushFrame(int textOffset)
	{
		// Descends through child 0 until it reaches a node with children or a value.
		for (;;)
		{
			WrapFrame wrapFrame = new WrapFrame(this, data, textOffset);
			buffer.append(wrapFrame.reader.getText()); frames.push(wrapFrame);
			if (wrapFrame.reader.hasChildren()) break;
			if (wrapFrame.reader.hasValue()) break;
			buffer.append(wrapFrame.reader.charAt(0));
			textOffset = wrapFrame.reader.childOffset(0);
		}
	}
	private final void popFrame(WrapFrame wrapFrame)
	{
		int length = wrapFrame.reader.getText().length();
		// Drops the node's own text plus the one character its parent appended for it.
		frames.pop(); buffer.setLength(buffer.length() - 1 - length);
	}
}
