/*
 * A focusable text entry widget: a FlowPanel whose only child is a MultiTapTextField created by
 * load. It draws a closed or open frame from resource images around the editor and, while focused,
 * shows dictionary suggestions in an ItemList that is rebuilt as the text changes. handleKey
 * passes each key first to the visible suggestion list, then to its own accept and dismiss rules,
 * then to the editor. FIRE submits by opening the action of the nearest FormItem ancestor.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputField extends FlowPanel implements Listener {
	public MultiTapTextField editor;
	public CallbackTask repeatTimer;
	public int pressCount = 0;
	public ItemList suggestionList;
	public boolean suggestionsHidden = true;

	public InputField(BrowserCanvas owner, CompositeWidget parent) {
		super(owner, parent);
		focusable = true;
		suggestionList = new ItemList(owner, parent);
		suggestionList.style = TileDef.pitItem;
		suggestionList.setItemStyles(TileDef.voidItem, TileDef.exitItem);
		suggestionList.childCount = 1;
	}

	public final int render(Graphics g, int ox, int oy) {
		// Draws nothing and returns 0 when a frame image is missing, or when the widget is focused
		// and the open image is missing. Otherwise it returns the height of the frame it drew.
		Image top = ResourceManager.getImageById(40);
		Image bottom = ResourceManager.getImageById(41);
		if (top != null && bottom != null) {
			int offset = 0;
			int topSize = top.getHeight();
			int bottomSize = bottom.getHeight();
			Image open = null;
			if (focused) {
				open = ResourceManager.getImageById(39);
				if (open == null)
					return 0;
			}
			int cy = oy;
			int topAnchor;
			if (focused) {
				// When focused, the open image is anchored by its bottom at the lower edge of the
				// closed frame, so it reaches upward. cy is its top, and the editor's y is
				// measured from there.
				oy += topSize + bottomSize;
				cy = oy - open.getHeight();
				topAnchor = Graphics.BOTTOM | Graphics.LEFT;
			} else {
				topAnchor = Graphics.TOP | Graphics.LEFT;
			}
			if (focused && pressCount > 0) {
				offset = ((1 - pressCount) * (open.getHeight() - (topSize + bottomSize))) / 1;
			}
			if (focused) {
				g.drawImage(open, ox, oy - offset, topAnchor);
				oy = open.getHeight();
			} else {
				g.drawImage(top, ox, oy, topAnchor);
				g.drawImage(bottom, ox, oy + topSize, topAnchor);
				oy = topSize + bottomSize;
			}
			int index;
			if (focused) {
				index = 3;
				int value = ResourceManager.getPageValue(2);
				editor.tileMode = cy + value - offset;
			} else {
				index = 9;
				int value = ResourceManager.getPageValue(4);
				editor.tileMode = cy + value;
			}
			editor.orientation = ox + ResourceManager.getPageValue(index);
			editor.render(g, editor.orientation, editor.tileMode);

			// The image chosen by editor.predictive is right-aligned 5 pixels inside the editor's
			// inner width and centred on its height.
			g.drawImage(
					ResourceManager.getImageById((editor.predictive) ? 21 : 22),
					editor.orientation + editor.innerWidth - 5,
					editor.tileMode + (editor.height / 2),
					Graphics.VCENTER | Graphics.RIGHT);
			// Any frame in which the list is not shown also hides and unfocuses it, so losing
			// focus dismisses the suggestions.
			if (focused && suggestionList.items.size() > 0 && !suggestionsHidden) {
				suggestionList.render(g, owner.width - editor.width - 10, editor.tileMode + 15);
			} else {
				suggestionsHidden = true;
				suggestionList.unfocus();
			}
			return oy;
		}
		return 0;
	}


	/**
	 * Ignores w: the editor always takes page value 1, and the list matches the editor's width.
	 */
	public final void layoutWidth(int w) {
		super.layoutWidth(-2);
		editor.layoutWidth(ResourceManager.getPageValue(1));
		suggestionList.layoutWidth(editor.width);
	}

	/**
	 * Height is always the two closed-frame images, whatever h is. The suggestion list adds
	 * nothing to it.
	 */
	public final void layoutHeight(int h) {
		int height = 0;
		Image bottom = ResourceManager.getImageById(41);
		height = bottom.getHeight();
		Image top = ResourceManager.getImageById(40);
		areaHeight = this.height = height + top.getHeight();
		editor.layoutHeight(-1);
		suggestionList.layoutHeight(ResourceManager.getPageValue(55));
	}

	public final boolean handleKey(int keyCode, int gameAction) {


		if (!focused) {
			return false;
		}
		// A visible list gets the key first. If it uses the key, the editor is unfocused while the
		// list navigates.
		if (focused && !suggestionsHidden && suggestionList.handleKey(keyCode, gameAction)) {
			if (editor.focused) {
				editor.unfocus();
			}
			return true;
		}
		editor.focus();
		// FIRE is always consumed. With a selected suggestion it copies that text in and submits;
		// otherwise it submits only if the text is non-empty.
		if (gameAction == Canvas.FIRE) {
			// Submit
			if (suggestionList.focused && suggestionList.items.size() > 0 && suggestionList.selected != -1) {
				suggestionsHidden = true;
				suggestionList.unfocus();
				String s = suggestionList.getSelectedText();
				if (s != null) {
					editor.setTextAndFlag(s);
					suggestionList.resetItems(false);
					owner.repaint();
					notifyHost();
					return true;
				}
			}
			if (editor.text.length() > 0) {
				// Call host
				notifyHost();
			}
			return true;
		}
		// LEFT, UP on the first item, and RIGHT each close the list and return to the editor. Only
		// RIGHT copies the selected suggestion.
		if (gameAction == Canvas.LEFT && !suggestionsHidden && suggestionList.selected != -1) {
			suggestionsHidden = true;
			suggestionList.unfocus();
			editor.setText(editor.text);
			editor.focus();
			return true;
		}
		if (gameAction == Canvas.UP && !suggestionsHidden && suggestionList.selected == 0) {
			suggestionsHidden = true;
			suggestionList.unfocus();
			editor.focus();
			return true;
		}
		if (gameAction == Canvas.RIGHT && !suggestionsHidden && suggestionList.selected != -1) {
			suggestionsHidden = true;
			editor.setTextAndFlag(suggestionList.getSelectedText());
			suggestionList.unfocus();
			editor.focus();
			return true;
		}
		// Comparing the text length before and after the editor's handling tells cursor moves and
		// deletions apart from typing.
		int len = editor.text.length();
		if (editor.handleKey(keyCode, gameAction)) {
			int len2 = editor.text.length();
			if (gameAction == Canvas.LEFT && len == len2 || !suggestionsHidden && len2 < len && suggestionList.selected != -1) {
				// Hide the suggestions
				suggestionsHidden = true;
				suggestionList.unfocus();
				return true;
			}
			if (gameAction == Canvas.RIGHT && len == len2) {
				// Don't update the list yet
			} else {
				if (len2 < 1) {
					suggestionsHidden = true;
					suggestionList.resetItems(false);
					suggestionList.unfocus();
				} else {
					suggestionList.resetItems(false);
					// Rebuilds the list for the new prefix: select starts the lookup and values
					// are taken while isReady holds. The list takes focus only when something
					// matched.
					final TextLoader loader = ResourceManager.getInstance().getDictionary();
					loader.select(editor.text);
					while (loader.isReady()) {
						suggestionList.addItem(loader.getValue(), null);
					}
					suggestionList.selected = -1; // No item selected
					if (suggestionList.items.size() > 0) {
						suggestionsHidden = false;
						suggestionList.focus();
					} else {
						suggestionsHidden = true;
					}
					layout();
				}
			}

			owner.repaint();
			return true;
		}
		if (gameAction == Canvas.RIGHT && !suggestionsHidden && suggestionList.selected != -1) {
			suggestionsHidden = true;
			suggestionList.unfocus();
			String s = suggestionList.getSelectedText();
			if (s != null) {
				editor.setTextAndFlag(s);
				suggestionList.resetItems(false);
				owner.repaint();
				return true;
			}
			return false;
		}
		return false;
	}

	public final int focusableCount() {
		return 1;
	}

	/**
	 * Only this widget is offered for focus, never the inner editor.
	 */
	public final int collectFocusable(Widget buffer[], int index) {
		buffer[index] = this;
		return index + 1;
	}

	public final Widget findFocused() {
		if (selectable)
			return this;
		else
			return null;
	}

	public final void focus() {
		super.focus();
		editor.focus();
		parent.layout();
	}

	public final void unfocus() {
		super.unfocus();
		editor.unfocus();
		parent.layout();
	}

	public final void onClear() {
		editor.reset3();
	}

	/**
	 * After FlowPanel's fields, the stream holds the editor's initial text as a UTF string. Any
	 * children read earlier are replaced by the single editor.
	 */
	public final void load(MmlDocument doc, BrowserCanvas owner, DataInputStream dis) throws IOException {
		super.load(doc, owner, dis);
		children = new Widget[1];
		children[0] = editor = new MultiTapTextField(owner, parent);
		editor.normalStyle = TileDef.stairItem;
		editor.style = editor.normalStyle;
		editor.focusStyle = editor.normalStyle;
		editor.setText(dis.readUTF());
	}

	/**
	 * Walks up to the nearest FormItem ancestor and opens its action, and does nothing if there is
	 * none. The flag bits are 1 always, 2 with setProgrammatically and 4 when offline, so extended and
	 * offline gives "sbf=0x7".
	 */
	private void notifyHost() {
		FormItem form;
		Widget provider;
		String flagsValue;
		StringBuffer query;
		for (provider = this; provider != null; provider = provider.parent) {
			if (provider instanceof FormItem) {
				// Host defined
				form = (FormItem) provider;
				int mask = 1;
				if (editor.setProgrammatically)
					mask = 3;
				if (owner.isOffline())
					mask |= 4;
				flagsValue = Integer.toHexString(mask);
				StringBuffer flagsQuery = new StringBuffer();
				flagsQuery.append("sbf=0x").append(flagsValue);
				query = new StringBuffer();
				// flagsQuery goes to appendQuery and is also passed to openLink as its own string.
				form.appendQuery(query, flagsQuery);
				String params = query.toString();
				owner.openLink(form.action, params, flagsQuery.toString());
				break;
			}
		}
	}

	/**
	 * Every event raises pressCount, but only event 5 acts. From a count of 1 up, it cancels any
	 * pending repeatTimer, clears the count and repaints. A count below 1 would instead schedule
	 * event 5 again after 500 ms.
	 */
	public final void onEvent(int event, Object obj) {
		pressCount++;
		if (event == 5) {
			if (pressCount < 1) {
				repeatTimer = CallbackTask.schedule(500L, this, 5, null);
			} else {
				if (repeatTimer != null) {
					repeatTimer.cancel();
					repeatTimer = null;
				}

				pressCount = 0;
			}

			owner.repaint();
		}
	}

}
