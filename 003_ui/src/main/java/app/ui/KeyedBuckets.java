package app.ui;

import java.util.Vector;

/*
	Groups words by their key and hands them out bucket by bucket, largest key first.
*/
public final class KeyedBuckets {
	
	/**
	 * This drains the walker fully. Words with the same value share one bucket in reading
	 * order.
	 */
	public KeyedBuckets (TrieWalker data) {
		String line;
		int key;
		while (data.hasMore()) {
			line=data.nextWord();
			key=data.value;
			int i;
			for (i=0;i<keys.size();i++) {
				if (((Integer)keys.elementAt(i)).intValue()==key) {
					((Vector)buckets.elementAt(i)).addElement(line);
					break;
				}
			}
			if (i==keys.size()) {
				keys.addElement(new Integer(key));
				Vector k;
				(k=new Vector()).addElement(line);
				buckets.addElement(k);
			}
		}
	}
	
	public final boolean hasNext() {
		// hasNext must be called before next. It moves to the next bucket once the current one is
		// used up.
		if (current==null || index>=current.size()) {
			refill();
		}
		return (current!=null);
	}
	
	public final String next() {
		return (String)current.elementAt(index++);
	}
		
	private Vector keys=new Vector();
	private Vector buckets=new Vector();
	private Vector current;
	private int index;
	
	// Takes the bucket with the largest key and removes it.
	private final void refill() {
		index=0;
		current=null;
		// Only keys above -1 are picked, so buckets with negative keys are never handed out.
		Integer largest=new Integer(-1);
		int found=-1;
		for (int i=0;i<keys.size();i++) {
			Integer entry;
			if ((entry=(Integer)keys.elementAt(i)).intValue()>largest.intValue()) {
				largest=entry;
				found=i;
			}
		}
		if (found>=0) {
			// Taken buckets are removed, so the lines can be read only once.
			keys.removeElementAt(found);
			current=(Vector)buckets.elementAt(found);
			buckets.removeElementAt(found);
		}
	}
	
}
