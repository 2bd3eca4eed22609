import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

// The rules the menus rest on: ObjectList growth and bounds, ImageRow wrapping and alignment,
// the values of the Entity family.
public class GameRulesTest {

	@Test
	public void objectListGrowsKeepingOrderAndChecksItsBounds() {
		ObjectList list = new ObjectList(1, 10);
		for (int i = 0; i < 25; i++) {
			list.add(new Integer(i));
		}
		assertEquals(25, list.size());
		Object[] out = list.toArray(new Object[25]);
		for (int i = 0; i < 25; i++) {
			assertEquals(new Integer(i), out[i]);
			assertSame(out[i], list.get(i));
		}
		int[] bad = { -1, 25 };
		for (int i = 0; i < bad.length; i++) {
			try {
				list.get(bad[i]);
				fail("get(" + bad[i] + ")");
			} catch (IndexOutOfBoundsException expected) {
			}
		}
		try {
			list.add(null);
			fail("add(null)");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(25, list.size());
	}

	@Test
	public void imageRowPlacesWrapsAndAlignsItsImage() throws Exception {
		Emulator.init();
		Font font = Font.getDefaultFont();
		Image image = Image.createImage(20, 10);
		Entity bounds = new TextLabel("a"); // base 5, offset 0, span 11 - 5
		int layout = ImageItem.LAYOUT_DEFAULT;

		// fits on the line: from x + base, the next piece after it
		ImageRow row = new ImageRow(null, image, 10, 100, 30, font, layout, false, 0, bounds, false, false, 0, 2, 4);
		assertEquals(10 + 5 + 20 + 2, row.getRight());
		assertEquals(30, row.getBottom());

		// past maxRight - base - span: back to the base on the next line
		row = new ImageRow(null, image, 70, 100, 30, font, layout, false, 0, bounds, false, false, 0, 2, 4);
		assertEquals(30 + font.getHeight(), row.getBottom());
		assertEquals(5 + 20, row.getRight());

		// inline: same line, a gap of 3 before it; a new line puts the bottom under the text
		row = new ImageRow(null, image, 10, 100, 30, font, layout, false, 0, bounds, true, true, 0, 2, 4);
		assertEquals(10 + 5 + 3 + 20 + 3 + 2, row.getRight());
		assertEquals(30 + font.getHeight() + 4, row.getBottom());

		// right-aligned: left of the position, or at the right edge of the next line when no room is left
		row = new ImageRow(null, image, 40, 100, 30, font, layout, true, 0, bounds, false, false, 0, 2, 4);
		assertEquals(40 + 5 - 20 - 2, row.getRight());
		assertEquals(30, row.getBottom());
		row = new ImageRow(null, image, 0, 100, 30, font, layout, true, 0, bounds, false, false, 0, 2, 4);
		assertEquals(100 - 5 - 20 - 2, row.getRight());
		assertEquals(30 + font.getHeight(), row.getBottom());
	}

	@Test
	public void entityValuesAddEachKindsExtraToTheBase() throws Exception {
		Emulator.init();
		TextLabel label = new TextLabel("abcd efg");
		assertEquals(5 + 13 + (4 - 1) * 3, label.getValue());
		assertEquals(5 + 13, new TextLabel("ab").getValue());
		assertEquals(5 + 7, new RangeEntity("r", 7).getValue());
		assertEquals(6, new RangeEntity("r", 7).getSpan());
		assertEquals(7 + 11, new RangeEntity("r", 7).getRange());
		FontText text = new FontText("t", 1, "wide", false);
		assertEquals(5 + text.font.stringWidth("wide"), text.getValue());
		assertEquals(5 + 9, new FontText("t", 1, 9, true).getValue());
		assertEquals(5 + 4, new LabelWidget(null, 4).getValue());
		assertEquals(0, new LabelWidget(null, 4, true).getValue());
		assertEquals(0, new AnimatedImage(null, 3, true).getValue());
		assertEquals(5 + 3, new AnimatedImage(null, 3, false).getValue());
		assertEquals("", new LabelWidget(null, 4).describe());
	}
}
