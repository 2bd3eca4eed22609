/*
 * Builds, sizes, draws and drives the items of a MenuScreen, one class for many kinds of item,
 * chosen by the kind code set in each factory. Each factory fills only the fields its kind reads,
 * and getPreferredHeight, paint and handleKey switch on kind to use them. The owner screen, stored
 * in the inherited owner field at construction or by attach, is the shared state. Setters that
 * change size call relayoutOwner so the owner re-lays out and repaints, and key handling reports
 * changes through the owner's itemChanged or popupChanged. Editing a field hands the display to a
 * phone TextBox whose commands come back here before control returns to the owner.
 */
package emailapp.ui2;

import emailapp.util.MailUtils;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The general item of a MenuScreen, made by the static factories: icon, spacer, wrapped text,
 * list row (icons and labels), radio/check group, popup choice, text field, header and
 * separator. The StringItem factories live here too, since StringItem's constructor is
 * package-private.
 */
public class ScreenItem extends FormItem implements CommandListener {
    /**
     * Kind codes read by the switches in getPreferredHeight and paint and by the checks in
     * handleKey. IMAGE and the other values outside the listed cases fall to the default branches.
     */
    private static final int ICON = 0;
    private static final int SPACER = 1;
    private static final int LABEL = 2;
    private static final int ROW = 3;
    private static final int CHOICE = 4;
    private static final int POPUP = 5;
    private static final int FIELD = 6;
    private static final int HEADER = 7;
    private static final int SEPARATOR = 8;
    private static final int IMAGE = 9;
    /** Text field flag: shown but not editable. */
    private static final int READ_ONLY = 0x2000000;

    /**
     * Checked by handleKey before a field's editor opens. No other shown code reads it.
     */
    public boolean enabled = true;
    private final int kind;
    private String label;
    private String value = "";
    private String[] labels;
    private String[] choices;
    private String[] values;
    private int[] icons;
    private int[] layout;
    private boolean[] checked;
    /**
     * Index of the focused row in a choice group, moved by up/down in handleKey and drawn
     * highlighted in paint. setIndex also sets it.
     */
    private int row;
    private int choiceType;
    private int constraints;
    private int maxSize;
    private int lines = 1;
    /**
     * -1 means no own color, so paint falls back to MenuScreen.borderColor.
     */
    private int color = -1;
    private Font font = MenuScreen.defaultFont;
    private boolean centered;
    private boolean expanded;
    private boolean marked;
    private String suffix;
    private String hint;
    private int labelWidth;
    /**
     * -1 until newPopupChoice sets it to 0. Only popup code reads it: getSelectedIndex, paint and
     * handleKey.
     */
    private short selectedIndex = -1;
    /** Percent of the running request (update), drawn under a header; 0 draws nothing. */
    private int progress;
    private TextBox editor;

    protected ScreenItem(MenuScreen screen, int kind) {
        this.kind = kind;
        this.owner = screen;
        // Only rows, groups, popups and fields take focus by default. newLabel and one
        // newTextField overload replace this with their own flag afterwards.
        this.focusable = kind == ROW || kind == CHOICE || kind == POPUP || kind == FIELD;
    }

    // ---- factories

    public static ScreenItem newIcon(MenuScreen screen, int icon, String text, boolean centered) {
        ScreenItem item = new ScreenItem(screen, ICON);
        // The single icon is read as icons[0] by both getPreferredHeight and paint.
        item.icons = new int[] { icon };
        item.label = text;
        item.centered = centered;
        return item;
    }

    public static ScreenItem newSpacer(MenuScreen screen, int height, boolean fixed) {
        ScreenItem item = new ScreenItem(screen, SPACER);
        // The height is kept in maxSize, and getPreferredHeight returns it unchanged for a spacer.
        item.maxSize = height;
        return item;
    }

    /** The downloaded attachment of that id, drawn as a picture (MailUtils.drawImage). */
    public static ScreenItem newImage(MenuScreen screen, String id) {
        ScreenItem item = new ScreenItem(screen, IMAGE);
        // The id doubles as the label. MailUtils.loadImage uses it for the height and
        // MailUtils.drawImage uses it to paint.
        item.label = id;
        return item;
    }

    /** A paragraph wrapped to the screen width. */
    public static ScreenItem newLabel(MenuScreen screen, String text, boolean interactive, boolean bold, int color, boolean centered, int indent, boolean underlined) {
        ScreenItem item = new ScreenItem(screen, LABEL);
        // A null text becomes "", so wrap and the height calculation always get a string.
        item.label = text == null ? "" : text;
        item.focusable = interactive;
        // The font decides the wrapped line count and lineHeight, so bold text can take more and
        // taller lines.
        item.font = bold ? MenuScreen.boldFont : MenuScreen.defaultFont;
        item.color = color;
        item.centered = centered;
        return item;
    }

    public static StringItem newStringItem(MenuScreen screen, String text, boolean interactive, boolean isLabel, int color, boolean bold, boolean underlined) {
        StringItem item = new StringItem(text == null ? "" : text, interactive, isLabel);
        // -1 leaves the StringItem's own color in place, matching the "no color" meaning used by
        // ScreenItem.color.
        if (color != -1) {
            item.color = color;
        }
        if (bold) {
            item.font = MenuScreen.boldFont;
        }
        item.underlined = underlined;
        return item;
    }

    /** A link: type 10 URL, 11 phone number, 12 e-mail address, 21 attachment. */
    public static StringItem newLinkItem(MenuScreen screen, String text, int type, boolean interactive, boolean isLabel, int color, boolean bold, boolean underlined) {
        StringItem item = newStringItem(screen, text, interactive, isLabel, color, bold, underlined);
        item.commandType = (short) type;
        // A link takes focus even when interactive is false, so it can always be reached.
        item.focusable = true;
        return item;
    }

    /**
     * Adds text to items as StringItems no wider than width, each piece a link when marker is
     * a link mark (e-mail, URL, phone); the last piece ends the line when isLabel is set.
     */
    public static void appendWrapped(MenuScreen screen, Vector items, Font font, String text, boolean interactive, int color, boolean isLabel, boolean bold, boolean underlined, int indent, boolean spaced, int width, char marker, boolean continued) {
        int type = marker == '\uE001' ? 12 : (marker == '\uE002' ? 10 : (marker == '\uE005' ? 11 : 0));
        Font f = font == null ? MenuScreen.defaultFont : font;
        String rest = text == null ? "" : text;
        while (rest.length() > 0) {
            int n = rest.length();
            // Pieces are cut by characters, not words. n shrinks from the whole rest until the
            // prefix fits the width. It stops at 1, so every pass consumes at least one character
            // and the loop ends even when one character is wider than the width. For example, with
            // 6-pixel characters, width 40 and "abcdefghij" (60 px), n drops to 6: the piece is
            // "abcdef" and "ghij" remains.
            while (n > 1 && f.stringWidth(rest.substring(0, n)) > width) {
                n--;
            }
            String piece = rest.substring(0, n);
            rest = rest.substring(n);
            // rest is already cut, so an empty rest marks the last piece. Only that piece gets
            // isLabel.
            StringItem item = type == 0 ? newStringItem(screen, piece, interactive, isLabel && rest.length() == 0, color, bold, underlined)
                    : newLinkItem(screen, piece, type, true, isLabel && rest.length() == 0, color, bold, underlined);
            // The piece gets the same font that was used to measure it, so it is drawn at the
            // width it was fitted to.
            item.font = f;
            if (type != 0) {
                item.setText(text);
            }
            items.addElement(item);
        }
    }

    public static int measureWidth(StringItem item, Object unused) {
        // The width is the StringItem's own preferred width.
        return item.getPreferredWidth();
    }

    /** A line of plain text. */
    public static StringItem newText(MenuScreen screen, String text, boolean interactive, boolean isLabel) {
        return newStringItem(screen, text, interactive, isLabel, -1, false, false);
    }

    public static StringItem newText(MenuScreen screen, String text, boolean interactive, boolean isLabel, int color, Font font) {
        StringItem item = newText(screen, text, interactive, isLabel);
        // Color and font are set after newText, replacing its defaults, so -1 and null are stored
        // as given.
        item.color = color;
        item.font = font;
        return item;
    }

    /**
     * A list row: the icons (-1 = none) and then the labels; layout and the two flags are kept
     * as given.
     */
    public static ScreenItem newOption(MenuScreen screen, String[] labels, int[] icons, int[] layout, boolean twoLines, boolean checked, short kind) {
        ScreenItem item = new ScreenItem(screen, ROW);
        // The arrays are kept, not copied. paint draws labels[0] after the icons, and an icon of
        // -1 takes no space.
        item.labels = labels;
        item.icons = icons;
        item.layout = layout;
        item.choiceType = kind;
        return item;
    }

    public static ScreenItem newOption(MenuScreen screen, String[] labels, int[] icons, int[] layout, boolean twoLines, boolean checked, short kind, int color) {
        ScreenItem item = newOption(screen, labels, icons, layout, twoLines, checked, kind);
        item.color = color;
        return item;
    }

    /** A radio (type 1) or check (type 2) group; icons are {unselected, selected}. */
    public static ScreenItem newChoice(MenuScreen screen, String title, int type, String[] labels, int[] icons) {
        ScreenItem item = new ScreenItem(screen, CHOICE);
        item.label = title;
        item.choiceType = type;
        item.labels = labels;
        item.icons = icons;
        // All rows start unchecked, and the array length fixes the valid range for setSelected and
        // isChecked.
        item.checked = new boolean[labels.length];
        return item;
    }

    /** One of keys, changed with left/right; iconLeft/iconRight are the arrows. */
    public static ScreenItem newPopupChoice(MenuScreen screen, String[] keys, int iconLeft, int iconRight) {
        ScreenItem item = new ScreenItem(screen, POPUP);
        item.labels = keys;
        // paint draws icons[0] at the left edge and icons[1] right-aligned at the item width.
        item.icons = new int[] { iconLeft, iconRight };
        item.selectedIndex = 0;
        return item;
    }

    /** constraints are TextField constraints, plus READ_ONLY and other high flags. */
    public static ScreenItem newTextField(MenuScreen screen, String label, String value, int constraints, int max) {
        return newTextField(screen, label, value, constraints, max, 1);
    }

    public static ScreenItem newTextField(MenuScreen screen, String label, String value, int constraints, int max, int rows) {
        ScreenItem item = new ScreenItem(screen, FIELD);
        item.label = label;
        item.value = value == null ? "" : value;
        item.constraints = constraints;
        item.maxSize = max;
        // Zero or negative row counts become one box line.
        item.lines = Math.max(1, rows);
        return item;
    }

    /** A field that the focus skips unless focusable. */
    public static ScreenItem newTextField(MenuScreen screen, String label, String value, int constraints, int max, boolean focusable) {
        ScreenItem item = newTextField(screen, label, value, constraints, max, 1);
        item.focusable = focusable;
        return item;
    }

    /** A numeric field of length digits. */
    public static ScreenItem newCodeField(MenuScreen screen, String label, String value, int length) {
        // The length becomes maxSize, so the editor accepts that many digits, or more if the
        // current value is already longer.
        return newTextField(screen, label, value, TextField.NUMERIC, length);
    }

    /** A title or status line. */
    public static ScreenItem newHeader(MenuScreen screen, short style, String text) {
        ScreenItem item = new ScreenItem(screen, HEADER);
        item.label = text;
        // Headers are always bold, and that font sets their lineHeight.
        item.font = MenuScreen.boldFont;
        return item;
    }

    /** A line drawn across the screen. */
    public static ScreenItem newSeparator(MenuScreen screen, String text) {
        ScreenItem item = new ScreenItem(screen, SEPARATOR);
        item.label = text;
        return item;
    }

    // ---- value and selection

    public String getValue() {
        // A field returns the text being edited. Other kinds return their first label when they
        // have one, otherwise the single label.
        if (this.kind == FIELD) {
            return this.value;
        }
        return this.labels != null && this.labels.length > 0 ? this.labels[0] : this.label;
    }

    public void setValue(String text) {
        this.value = text == null ? "" : text;
        // setValue re-lays out the owner because a new value can change the item's drawn content.
        this.relayoutOwner();
    }

    public String getTitle() {
        return this.kind == FIELD || this.labels == null ? this.label : this.labels[0];
    }

    public void requestFocus() {
        if (this.owner != null) {
            this.owner.setFocusedItem(this);
        }
    }

    public void refresh() {
        this.relayoutOwner();
    }

    public void setEnabled(boolean state) {
        this.enabled = state;
    }

    /** The popup's index; for a group the first selected row, or -1. */
    public short getSelectedIndex() {
        // A popup reports its stored index. Groups scan checked for the first set row. Kinds
        // without a checked array fall through to -1.
        if (this.kind == POPUP) {
            return this.selectedIndex;
        }
        for (int i = 0; this.checked != null && i < this.checked.length; i++) {
            if (this.checked[i]) {
                return (short) i;
            }
        }
        return -1;
    }

    public void setSelectedIndex(short index) {
        // The stored index is read only for popups. Only a repaint is requested, because a popup's
        // height does not depend on its selection.
        this.selectedIndex = index;
        if (this.owner != null) {
            this.owner.requestRepaint();
        }
    }

    /** A radio group keeps one row selected. */
    public void setSelected(int index, boolean state) {
        // Out-of-range indexes are ignored rather than thrown.
        if (index < 0 || index >= this.checked.length) {
            return;
        }
        // Selecting in a radio group (type 1) clears every row first, so one stays selected.
        // Clearing a radio row leaves none selected. Check groups (type 2) change only the given
        // row.
        if (this.choiceType == 1 && state) {
            for (int i = 0; i < this.checked.length; i++) {
                this.checked[i] = false;
            }
        }
        this.checked[index] = state;
    }

    public boolean isChecked(int index) {
        return this.checked != null && index >= 0 && index < this.checked.length && this.checked[index];
    }

    /** Puts the item on another screen. */
    public void attach(MenuScreen screen) {
        this.owner = screen;
    }

    // ---- row extras

    public void setChoices(String[] texts) {
        this.choices = texts;
    }

    public void setChoiceFlags(boolean twoLines, boolean checked) {
        this.expanded = twoLines;
    }

    public String[] getChoices() {
        return this.choices;
    }

    public void setStyle(int style) {
        this.constraints = style;
    }

    public void setStyle(int flags, boolean state) {
        // Sets or clears just the given bits. For example, setStyle(READ_ONLY, true) makes a
        // field's FIRE key stop opening the editor.
        this.constraints = state ? this.constraints | flags : this.constraints & ~flags;
    }

    public void setIndex(int index) {
        this.row = index;
    }

    public void setColor(int rgb) {
        this.color = rgb;
    }

    public void setFont(Font f) {
        this.font = f;
    }

    public void setExpanded(boolean state) {
        this.expanded = state;
    }

    /** The lines under the label of an expanded row. */
    public void setValues(String[] texts) {
        this.values = texts;
    }

    public boolean isMarked() {
        return this.marked;
    }

    /** A status header starts its progress again (reset) or keeps it. */
    public void setProgress(boolean reset) {
        if (reset) {
            // Without reset the percent is kept. Either way refresh re-lays out and repaints the
            // owner.
            this.progress = 0;
        }
        this.refresh();
    }

    /** The request's progress (15 queued ... 80 parsed) under the status header. */
    public void update(short percent, String requestId) {
        // paint caps the bar at 100 percent and draws nothing at 0, so this value can be stored
        // unclamped.
        this.progress = percent;
        this.refresh();
    }

    public void setMarked(boolean state, boolean repaint) {
        this.marked = state;
        if (repaint) {
            // Without repaint the flag changes silently and shows at the next repaint.
            this.relayoutOwner();
        }
    }

    public void setLines(int count) {
        this.lines = count;
    }

    /** Text shown after the value of a field, such as "@domain". */
    public void setSuffix(String text) {
        this.suffix = text;
    }

    /** An input hint for the field's editor (the composer gives its text fields 4); not drawn as text. */
    public void setHint(String text) {
        this.hint = text;
    }

    public void setLabelWidth(int pixels) {
        this.labelWidth = pixels;
    }

    // ---- text field

    public int getMaxSize() {
        return this.maxSize;
    }

    public void insert(String text, int position) {
        // The position is clamped into 0..length. With value "abc", position 10 gives "abcX" and
        // -3 gives "Xabc".
        int at = Math.max(0, Math.min(position, this.value.length()));
        this.setValue(this.value.substring(0, at) + text + this.value.substring(at));
    }

    public int size() {
        return this.value.length();
    }

    /** Opens the phone's text editor on the field's value. */
    private void edit() {
        // The low 16 bits hold the TextField input type. Higher bits such as READ_ONLY and
        // 0x800000 are app flags.
        int type = this.constraints & 0xffff;
        // the composer's address fields (8388610: flag 0x800000 with 2) hold addresses, not digits
        if ((this.constraints & 0x800000) != 0 && type == TextField.NUMERIC) {
            type = TextField.EMAILADDR;
        }
        // Only these four modifier flags are passed on to the TextBox, and every other bit is
        // dropped.
        int flags = this.constraints & (TextField.PASSWORD | TextField.NON_PREDICTIVE | TextField.INITIAL_CAPS_WORD | TextField.INITIAL_CAPS_SENTENCE);
        // TextBox rejects text longer than its maximum, so the maximum is raised to the value's
        // length when needed. A maxSize of 0 or less means a limit of 1000.
        int max = this.maxSize > 0 ? Math.max(this.maxSize, this.value.length()) : 1000;
        try {
            // Types above DECIMAL are not plain input types, so they become ANY while the kept
            // flags still apply.
            this.editor = new TextBox(this.label, this.value, max, (type <= TextField.DECIMAL ? type : TextField.ANY) | flags);
        } catch (IllegalArgumentException e) {
            // If the phone rejects the constraints, for example because the value does not fit a
            // NUMERIC field, the editor opens again as ANY with no flags.
            this.editor = new TextBox(this.label, this.value, max, TextField.ANY);
        }
        this.editor.addCommand(MenuScreen.closeCommand);
        this.editor.addCommand(MenuScreen.cancelCommand);
        // This item receives the editor's commands in commandAction, which needs editor to still
        // be set.
        this.editor.setCommandListener(this);
        ScreenManager.setCurrent(new DisplayScreen(this.editor));
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the close command keeps the edit. The text is read from the editor before editor is
        // cleared below. Any other command, such as cancel, discards it.
        if (command == MenuScreen.closeCommand) {
            this.setValue(this.editor.getString());
            if (this.owner != null) {
                this.owner.itemChanged(this);
            }
        }
        this.editor = null;
        // Control always returns to the owner screen, even after a cancel.
        ScreenManager.setCurrent(this.owner);
    }

    // ---- drawing and keys

    private void relayoutOwner() {
        if (this.owner != null) {
            // Relayout comes first so the repaint uses the new sizes. Without an owner nothing
            // happens.
            this.owner.relayout();
            this.owner.requestRepaint();
        }
    }

    private static int iconWidth(int id) {
        // An id of -1 or an icon that is not found gives 0, so layout math never sees a null
        // image.
        Image image = id == -1 ? null : MailUtils.getIcon(id);
        return image == null ? 0 : image.getWidth();
    }

    private static int iconHeight(int id) {
        Image image = id == -1 ? null : MailUtils.getIcon(id);
        return image == null ? 0 : image.getHeight();
    }

    private int lineHeight() {
        // Two pixels of leading per line: a 12-pixel font gives 14-pixel rows.
        return this.font.getHeight() + 2;
    }

    private int textWidth() {
        // The owner's getBottomInset() minus a 4-pixel margin. Without an owner the width is 96.
        return (this.owner != null ? this.owner.getBottomInset() : 100) - 4;
    }

    /** The label split into lines that fit the width; a line break in the text starts a new line. */
    private Vector wrap(String text) {
        Vector out = new Vector();
        // Each row between line breaks is wrapped on its own. If split returns null, the loop
        // still runs once and adds one empty line.
        String[] rows = MailUtils.split(text == null ? "" : text, '\n', false);
        for (int r = 0; r < (rows == null ? 1 : rows.length); r++) {
            String[] words = rows == null ? null : MailUtils.split(rows[r], ' ', false);
            StringBuffer line = new StringBuffer();
            for (int i = 0; words != null && i < words.length; i++) {
                String next = line.length() == 0 ? words[i] : line + " " + words[i];
                // Greedy word fill: a word moves to a new line only when the line already has
                // text. A single word wider than the width therefore stays whole on its own line.
                if (line.length() > 0 && this.font.stringWidth(next) > this.textWidth()) {
                    out.addElement(line.toString());
                    line.setLength(0);
                    line.append(words[i]);
                } else {
                    line.setLength(0);
                    line.append(next);
                }
            }
            // Each row adds its last line even when empty, so a blank line in the text keeps its
            // height.
            out.addElement(line.toString());
        }
        return out;
    }

    public int getPreferredWidth() {
        return this.textWidth();
    }

    public int getMinHeight() {
        return this.getPreferredHeight();
    }

    public int getPreferredHeight() {
        switch (this.kind) {
        case ICON:
            // The height is the icon's height plus 2. A missing icon gives 2.
            return iconHeight(this.icons[0]) + 2;
        case SPACER:
            return this.maxSize;
        case LABEL:
            // The label is wrapped here and again in paint, so both use the same line count.
            return this.wrap(this.label).size() * this.lineHeight();
        case ROW:
            int h = this.lineHeight();
            for (int i = 0; this.icons != null && i < this.icons.length; i++) {
                h = Math.max(h, iconHeight(this.icons[i]) + 2);
            }
            // Value lines count only when expanded, and choice lines always count. For example,
            // with lh 14, a 16-pixel icon, 2 values and 1 choice: h = max(14, 18) = 18, plus 3 ×
            // 14 = 60.
            int extra = (this.expanded && this.values != null ? this.values.length : 0) + (this.choices != null ? this.choices.length : 0);
            return h + extra * this.lineHeight();
        case CHOICE:
            // An optional title line plus one line per label, each as tall as the larger of lh and
            // the unselected icon plus 2. With a title, 3 labels, lh 14 and a 10-pixel icon, that
            // is 4 × 14 = 56.
            return ((this.label != null ? 1 : 0) + this.labels.length) * Math.max(this.lineHeight(), iconHeight(this.icons[0]) + 2);
        case FIELD:
            // One label line above a box of lines rows, plus 2. With lh 14 and one line that is
            // 30.
            return (1 + this.lines) * this.lineHeight() + 2;
        case SEPARATOR:
            return 5;
        case IMAGE:
            // The image's own height plus a 2-pixel margin.
            return MailUtils.loadImage(this.label).getHeight() + 2;
        default:
            return this.lineHeight();
        }
    }

    protected void paint(Graphics g, boolean focused, boolean enabled) {
        int w = this.width;
        int lh = this.lineHeight();
        // The text color is the item's own color, or borderColor when color is -1.
        int text = this.color != -1 ? this.color : MenuScreen.borderColor;
        // Most focused items fill their whole area and switch to secondaryTextColor. A group
        // instead highlights only its focused row below.
        if (focused && this.kind != CHOICE) {
            g.setColor(MenuScreen.scrollbarColor);
            g.fillRect(0, 0, w, this.height);
            text = MenuScreen.secondaryTextColor;
        }
        g.setFont(this.font);
        g.setColor(text);
        switch (this.kind) {
        case ICON:
            Image image = MailUtils.getIcon(this.icons[0]);
            if (image != null) {
                // Centered icons are anchored at w / 2 with HCENTER, otherwise at the left edge.
                g.drawImage(image, this.centered ? w / 2 : 0, 1, (this.centered ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
            break;
        case IMAGE:
            MailUtils.drawImage(this.label, g, 1, 0, 1);
            break;
        case LABEL:
            Vector rows = this.wrap(this.label);
            for (int i = 0; i < rows.size(); i++) {
                // Each wrapped line sits lh lower than the one before, with a 1-pixel top margin,
                // matching the height from getPreferredHeight.
                g.drawString((String) rows.elementAt(i), this.centered ? w / 2 : 0, i * lh + 1, (this.centered ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
            break;
        case ROW:
            int x = 0;
            for (int i = 0; this.icons != null && i < this.icons.length; i++) {
                if (this.icons[i] != -1) {
                    Image icon = MailUtils.getIcon(this.icons[i]);
                    if (icon != null) {
                        g.drawImage(icon, x, 1, Graphics.LEFT | Graphics.TOP);
                        // Each drawn icon moves the text right by its width plus 2. Icons of -1 or
                        // not found take no space.
                        x += icon.getWidth() + 2;
                    }
                }
            }
            g.drawString(this.labels[0] + (this.marked ? " *" : ""), x, 1, Graphics.LEFT | Graphics.TOP);
            // Expanded values and then choices start on the second line, one lh apart, in the
            // order getPreferredHeight counted them.
            int y = lh;
            for (int i = 0; this.expanded && this.values != null && i < this.values.length; i++, y += lh) {
                g.drawString(this.values[i] == null ? "" : this.values[i], x, y, Graphics.LEFT | Graphics.TOP);
            }
            for (int i = 0; this.choices != null && i < this.choices.length; i++, y += lh) {
                g.drawString(this.choices[i], x, y, Graphics.LEFT | Graphics.TOP);
            }
            break;
        case CHOICE:
            // Row height uses the same formula as getPreferredHeight, so rows line up with the
            // reserved space.
            int rh = Math.max(lh, iconHeight(this.icons[0]) + 2);
            int top = 0;
            if (this.label != null) {
                g.drawString(this.label, 0, 1, Graphics.LEFT | Graphics.TOP);
                top = rh;
            }
            for (int i = 0; i < this.labels.length; i++) {
                int ry = top + i * rh;
                int color = text;
                // Only the focused row is filled, and only while the group has focus.
                if (focused && i == this.row) {
                    g.setColor(MenuScreen.scrollbarColor);
                    g.fillRect(0, ry, w, rh);
                    color = MenuScreen.secondaryTextColor;
                }
                // The checked state picks icons[1] for a set row and icons[0] for a clear one.
                // Without an icon the label starts at x 0.
                Image box = MailUtils.getIcon(this.icons[this.checked[i] ? 1 : 0]);
                int bx = 0;
                if (box != null) {
                    g.drawImage(box, 0, ry + 1, Graphics.LEFT | Graphics.TOP);
                    bx = box.getWidth() + 2;
                }
                g.setColor(color);
                g.drawString(this.labels[i], bx, ry + 1, Graphics.LEFT | Graphics.TOP);
            }
            break;
        case POPUP:
            // An index outside the labels draws an empty key between the arrows.
            String key = this.labels != null && this.selectedIndex >= 0 && this.selectedIndex < this.labels.length ? this.labels[this.selectedIndex] : "";
            Image left = MailUtils.getIcon(this.icons[0]);
            Image right = MailUtils.getIcon(this.icons[1]);
            if (left != null) {
                g.drawImage(left, 0, 1, Graphics.LEFT | Graphics.TOP);
            }
            if (right != null) {
                g.drawImage(right, w, 1, Graphics.RIGHT | Graphics.TOP);
            }
            g.drawString(key, w / 2, 1, Graphics.HCENTER | Graphics.TOP);
            break;
        case FIELD:
            g.drawString(this.label == null ? "" : this.label, 0, 1, Graphics.LEFT | Graphics.TOP);
            // The box starts at labelWidth, one line below the label, and is lines × lh tall,
            // which fits inside the height from getPreferredHeight.
            g.drawRect(this.labelWidth, lh, w - 1 - this.labelWidth, this.lines * lh);
            String shown = this.value;
            // Password fields draw one '*' per character.
            if ((this.constraints & TextField.PASSWORD) != 0) {
                StringBuffer stars = new StringBuffer();
                for (int i = 0; i < shown.length(); i++) {
                    stars.append('*');
                }
                shown = stars.toString();
            }
            // The suffix is added after masking, so it always shows in clear text.
            if (this.suffix != null) {
                shown = shown + this.suffix;
            }
            // The whole value is drawn on the box's first line and is not wrapped.
            g.drawString(shown, this.labelWidth + 2, lh + 1, Graphics.LEFT | Graphics.TOP);
            break;
        case HEADER:
            g.drawString(this.label == null ? "" : this.label, 0, 1, Graphics.LEFT | Graphics.TOP);
            if (this.progress > 0) {
                // The bar is 2 pixels tall at the bottom of the line, w × percent / 100 wide. With
                // w 200 and progress 40 it is 80 pixels.
                g.fillRect(0, lh - 2, w * Math.min(this.progress, 100) / 100, 2);
            }
            break;
        case SEPARATOR:
            g.drawLine(0, 2, w, 2);
            break;
        default:
            break;
        }
    }

    /**
     * A group moves between its rows with up/down and selects with the select key; a popup
     * changes with left/right; the select key opens a field's editor.
     */
    protected boolean handleKey(int keyCode) {
        // Key codes are mapped to game actions by the current canvas, so the phone's own arrow and
        // select keys are used.
        int action = ScreenManager.getCanvas().getGameAction(keyCode);
        if (this.kind == CHOICE) {
            // At the first or last row, up or down is not handled and the method returns false.
            if (action == Canvas.UP && this.row > 0) {
                this.row--;
                return true;
            }
            if (action == Canvas.DOWN && this.row < this.labels.length - 1) {
                this.row++;
                return true;
            }
            if (action == Canvas.FIRE) {
                // The select key always selects in a radio group and toggles the row in a check
                // group. Either way the owner is told.
                this.setSelected(this.row, this.choiceType == 1 || !this.checked[this.row]);
                this.owner.itemChanged(this);
                return true;
            }
        } else if (this.kind == POPUP && (action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.FIRE) && this.labels.length > 0) {
            // Left adds length - 1, which is the same as stepping back by one modulo length while
            // keeping the sum non-negative. With 3 keys at index 0, left gives (0 + 2) % 3 = 2.
            // Select steps forward like right.
            int step = action == Canvas.LEFT ? this.labels.length - 1 : 1;
            this.selectedIndex = (short) ((this.selectedIndex + step) % this.labels.length);
            this.owner.popupChanged(this);
            return true;
        } else if (this.kind == FIELD && action == Canvas.FIRE && (this.constraints & READ_ONLY) == 0 && this.enabled) {
            this.edit();
            return true;
        }
        return false;
    }

    protected void setSelected(boolean state) {
    }
}
