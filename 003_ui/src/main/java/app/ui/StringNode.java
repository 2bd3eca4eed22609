/*
 * Reads a trie node in place from a byte array. parse records the start, child count, optional
 * text and header end that childOffset, getValue and match rely on, so it runs first. match
 * consumes the node text and then one child character, returning a child offset for the next
 * node's parse.
 */
package app.ui;

/*
	Trie node read from a byte array: flags byte, child count, child characters, optional text and optional value.
*/
public final class StringNode {
	public StringNode() {

	}

	public StringNode (byte[] data, int stringPos) {
		parse(data,stringPos);
	}

	public final void parse (byte[] data, int stringPos) {
		this.data=data;
		offset=stringPos++;
		childCount=(hasChildren())?(byte)0:this.data[stringPos++];
		int next=stringPos+childCount;
		if ((getFlags()&Constants.NODE_FLAGS_LENGTH)!=0) {
			// bits[0] is the length, bits[1] its encoded size.
			int[] bits=VarIntCodec.decodeVarInt(data,next);
			int len=bits[0];
			stringPos=next+bits[1];
			this.text=new String(data,stringPos,len);
			stringPos+=len;
		}
		else {
			this.text=null;
		}
		if ((getFlags()&Constants.NODE_FLAGS_VALUE)!=0) {
			stringPos+=VarIntCodec.readVarIntLength(this.data,stringPos);
		}
		end=stringPos;
	}

	private int end;
	public int offset;


	/**
	 * Recounts the header: flags byte, count byte plus characters if any, then text with its
	 * length prefix; -1 without the value flag.
	 */
	public final int getValue() {
		if ((getFlags()&Constants.NODE_FLAGS_VALUE)!=0) {		
			int next=offset+1+((childCount>0)?childCount+1:0)+((text!=null)?text.length()+VarIntCodec.varIntSize(text.length()):0);
			return VarIntCodec.readVarInt(this.data,next);
		}
		return -1;
	}

	private String text;

	// Matches the node text against steps from argPos, then picks the child for the next character.
 	public final Match match (String steps, int argPos) {
 		int nodePos=offset;
		int stepIdx=0;
		int side=argPos;
		int maxLength=0;
		boolean stepsValid=true;

		if (text!=null) {
			// Compare no further than the shorter of text and remaining input.
			int nameLen=text.length();
			maxLength=Math.min(steps.length()-side,nameLen);
			while (stepsValid && stepIdx<maxLength) {
				if (steps.charAt(side)!=text.charAt(stepIdx)) {
					stepsValid=false;
					break;
				}
				stepIdx++;
				side++;
			}
		}
		// A child is sought only if all compared text matched and input remains; text "ab" with
		// steps "abc" from 0 gives position 3 and prefixLength 2.
		if (stepsValid && side<steps.length()) {
			char progressName=steps.charAt(side);
			int childPos;
			for (childPos=0;childPos<childCount;childPos++) {
				if (progressName==charAt(childPos)) {
					nodePos=childOffset(childPos);
					side++;
					break;
				}
			}
			if (childPos==childCount) {
				// No child for this character.
				stepsValid=false;
			}
		}
		// If input ends inside the text, matched stays true with a short prefixLength and this
		// node's own offset.
		final int resultOffset=nodePos;
		final int resultPosition=side;
		final boolean matchedEmpty=stepsValid;
		final int resultLength=stepIdx;
		return new Match(matchedEmpty,resultOffset,resultPosition,resultLength);
	}

	// Result of match.
	public static final class Match {
		public boolean matched;
		public int nodeOffset;
		public int position;
		public int prefixLength;

		public Match (boolean matched, int nodeOffset, int position, int prefixLength) {
			this.matched=matched;
			this.nodeOffset=nodeOffset;
			this.position=position;
			this.prefixLength=prefixLength;
		}
	}

	public final boolean hasChildren() {
		return (getFlags()&Constants.NODE_FLAGS_CHILDREN)!=0;
	}

	public final boolean hasValue() {
		return (getFlags()&Constants.NODE_FLAGS_VALUE)!=0;
	}

	private byte[] data;

	public final byte getFlags() {
		return data[offset];
	}
	
	public byte childCount;
 
	/**
	 * Offsets are running sums of deltas stored after end: deltas 5 and 3 put child 0 at end+5 and
	 * child 1 at end+8.
	 */
	public final int childOffset (int index) {
		int node=end;
		int next=end;
		int pos=0;
		while (pos<=index) {
			int[] bits=VarIntCodec.decodeVarInt(data,node);
			next+=bits[0];
			node+=bits[1];
			pos++;
		}
		return next;
	}
	
	/**
	 * Characters start after the flags and count bytes.
	 */
	public final char charAt (int index) {
		return (char)data[offset+2+index];
	}
	
	public final String getText() {
		return (text!=null)?text:"";
	}
}
