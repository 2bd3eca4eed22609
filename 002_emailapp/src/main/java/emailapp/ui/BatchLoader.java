package emailapp.ui;

import emailapp.mail.ItemList;
import emailapp.ui2.ScreenItem;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenManager;

import java.util.Vector;

/**
 * Appends the menu items after the first ten in a background thread.
 *
 */
final class BatchLoader extends Thread {
    private MenuScreen screen;
    private ScreenItem current;
    private Object source;
    
    /**
     * Constructor.
     * @param screen MenuScreen the batch items should be added into.
     * @param current ScreenItem item that is replaced by each created item.
     * @param source a String[][] or a Vector containing the elements to add
     */
    BatchLoader(MenuScreen screen, ScreenItem current, Object source) {
        this.screen = screen;
        this.current = current;
        this.source = source;
    }
    /**
     * Adds the remaining items while the screen is still the current one.
     */
    public final void run() {
        // Only String[][] and Vector sources are handled. Any other source ends the thread without
        // adding items.
        int size = 0;
        if (source instanceof String[][]) {
            size = ((String[][])source).length;
        } else {
            if (source instanceof Vector) {
                size = ((Vector)source).size();
            } else {
                return;
            }
        }
        Object value = null, key = null, element = null;
        // The first ten items are already on the screen, so appending starts at index 10. With ten
        // or fewer there is nothing to add.
        if (size <= 10) return;
        // The loop stops as soon as another screen becomes current, so nothing is appended to a
        // screen that has been left.
        for (int i = 10; 
	        (ScreenManager.getCurrent() == screen) && (i < size); 
	        i++) {
		    // For a row, the value becomes the shown text and the key becomes both the item text
		    // and its label.
		    if (source instanceof String[][]) {
		        value = ((String[][])source)[i][ItemList.VALUE_INDEX];
		        key = ((String[][])source)[i][ItemList.KEY_INDEX];
		        current = ScreenItem.newOption(screen, 
		                    new String[] {(String)value},
		                    new int[] {1120512},
                            new int[] {2, 0},
                            true, false, (short) 4);
		        current.setText((String)key);
                current.setChoices(new String[] {(String)key});
                current.setChoiceFlags(true, false);
                screen.appendItem(current);
		    } else {
		        // Elements that are not AccountInfo are skipped. For account items the text holds
		        // the element's index i, for example "12", and the label holds the address.
		        if (source instanceof Vector) {
		            element = ((Vector)source).elementAt(i);
		            if (element instanceof AccountInfo) {
		                AccountInfo ai = (AccountInfo)element;
		                String displayName = ai.displayName,
		                       mailbox = ai.address;
		                current = ScreenItem.newOption(screen, 
		                        new String[] {displayName},
                                new int[] {1120512},
                                new int[] {2, 0},
                                true, false, (short) 4);
                        current.setText(String.valueOf(i));
                        current.setChoices(new String[] {mailbox});
                        current.setChoiceFlags(true, false);
                        screen.appendItem(current);
		            }
		        }
		    }
	    }
    }
}
