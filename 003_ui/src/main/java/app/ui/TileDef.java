/*
 * Holds the layout and drawing attributes of one tile type, together with a set of static
 * templates that initTemplates builds once from page values and built-in fonts. A tile gets its
 * own values from load, which reads tagged records from a stream. copyFrom then fills the fields
 * still unset from a template, and fillDefaults derives the rest from partner fields on the same
 * tile. Unset means -1 for the fields the constructor sets to -1, and 0 or null for the others.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileDef
{
	/** Default TileDef templates. */
	public static TileDef emptyItem, smallItem, blankItem, slotItem, tileItem, fillItem, wallItem, doorItem, 
					stairItem, altarItem, chestItem, pitItem, voidItem, exitItem;

	/**
	 * Set by copyFrom, so any later copyFrom call leaves this tile unchanged.
	 */
	public boolean merged;

	/**
	 * originX, originY, shiftY, blend, defaultState, state, mask and group use -1 as unset; the
	 * remaining fields treat 0 as unset.
	 */
	public int originX = -1, originY = -1, color, padLeft, padTop, padRight, padBottom, 
		shiftX, shiftY = -1;

	public byte opacity, extra, blend = -1, stretchX, stretchY, wrapX, wrapY, 
		defaultState = -1, state = -1, flags;

	public BitmapFont font, focusFont;

	public short scaleX, scaleY, scaleZ, group = -1;

	/**
	 * Filled either from page values by setFrames or directly from a frame-list record in load.
	 */
	public int [] frames;

	public int mask = -1;

	/** Initializes static resources for TileDef, such as templates. */
	public static final void initTemplates()
	{
		// Reads page values and built-in font slots, so both must be ready before this is called.
		int defaultOriginY = ResourceManager.getPageValue(13);
		int fallbackResource = ResourceManager.getPageValue(49);

		emptyItem = new TileDef();
		emptyItem.originY = defaultOriginY;
		emptyItem.font = ResourceTable.resources[0];

		smallItem = new TileDef();
		smallItem.originY = defaultOriginY;
		smallItem.font = ResourceTable.resources[5];

		blankItem = new TileDef();
		blankItem.font = ResourceTable.resources[1];

		slotItem = new TileDef();
		slotItem.originX = ResourceManager.getPageValue(14);
		slotItem.mask = ResourceManager.getPageValue(15);
		slotItem.scaleX = 90;
		slotItem.opacity = 15;
		slotItem.wrapY = slotItem.wrapX = 2;
		slotItem.stretchY = slotItem.stretchX = 2;
		slotItem.font = ResourceTable.resources[0];
		slotItem.focusFont = ResourceTable.resources[0];

		tileItem = new TileDef();
		tileItem.originY = defaultOriginY;
		tileItem.opacity = 1;
		tileItem.stretchY = tileItem.stretchX = 1;
		tileItem.wrapY = tileItem.wrapX = 2;
		tileItem.font = ResourceTable.resources[0];
		// The focus font slot comes from a page value rather than a fixed index.
		tileItem.focusFont = ResourceTable.resources[fallbackResource];

		doorItem = new TileDef();
		doorItem.wrapY = doorItem.wrapX = 1;
		doorItem.stretchY = doorItem.stretchX = 1;
		doorItem.originY = ResourceManager.getPageValue(16);
		doorItem.font = ResourceTable.resources[0];
		doorItem.focusFont = ResourceTable.resources[fallbackResource];
		
		pitItem = new TileDef();
		pitItem.originX = ResourceManager.getPageValue(17);
		pitItem.originY = ResourceManager.getPageValue(18);
		pitItem.stretchY = pitItem.stretchX = 3;
		pitItem.wrapY = pitItem.wrapX = 3;

		stairItem = new TileDef();
		// stairItem's shiftX and shiftY are assigned further down, together with altarItem's.
		stairItem.originY = stairItem.originX = -6;
		stairItem.font = ResourceTable.resources[7];
		stairItem.opacity = 15;
		stairItem.stretchY = stairItem.stretchX = 3;
		stairItem.wrapY = stairItem.wrapX = 2;
		stairItem.padBottom = 2;
		stairItem.stretchY += ResourceManager.getImageById(21).getWidth() + 2;
		// The entries are page value positions that setFrames turns into values; the last pair is
		// the down variant.
		stairItem.setFrames(new int [] {19,20, /*down*/ 35,36});

		chestItem = new TileDef();
		chestItem.originX = ResourceManager.getPageValue(37);
		chestItem.originY = ResourceManager.getPageValue(38);
		chestItem.font = ResourceTable.resources[7];

		altarItem = new TileDef();
		altarItem.originX = ResourceManager.getPageValue(21);
		altarItem.originY = ResourceManager.getPageValue(22);
		altarItem.font = ResourceTable.resources[11];
		altarItem.padRight = 4;
		altarItem.shiftX = stairItem.shiftX = ResourceManager.getPageValue(23);
		altarItem.shiftY = stairItem.shiftY = ResourceManager.getPageValue(24);

		new TileDef();

		wallItem = new TileDef();
		wallItem.originX = ResourceManager.getPageValue(25);
		wallItem.mask = ResourceManager.getPageValue(50);
		wallItem.scaleX = 90;
		wallItem.originY = ResourceManager.getPageValue(26);
		wallItem.opacity = 15;
		wallItem.wrapX = 2;
		wallItem.stretchX = 2;
		wallItem.wrapY = 2;
		wallItem.stretchY = 2;
		wallItem.font = ResourceTable.resources[0];
		wallItem.focusFont = ResourceTable.resources[0];

		voidItem = new TileDef();
		voidItem.originY = voidItem.originX = -1;
		voidItem.font = ResourceTable.resources[0];
		voidItem.focusFont = ResourceTable.resources[0];
		voidItem.opacity = 0;
		voidItem.stretchX = 4;
		voidItem.stretchY = 4;
		voidItem.wrapX = 2;
		voidItem.wrapY = 2;

		exitItem = new TileDef();
		exitItem.originY = exitItem.originX = ResourceManager.getPageValue(51);
		exitItem.mask = ResourceManager.getPageValue(52);
		exitItem.scaleX = 90;
		exitItem.font = ResourceTable.resources[10];
		exitItem.focusFont = ResourceTable.resources[10];
		exitItem.opacity = 15;
		exitItem.shiftY = exitItem.shiftX = ResourceManager.getPageValue(53);
		exitItem.stretchX = 4;
		exitItem.stretchY = 4;
		exitItem.wrapX = 2;
		exitItem.wrapY = 2;

		fillItem = new TileDef();
		// originY is left unset, so fillDefaults later copies this value into it.
		fillItem.originX = 255 << 8;
		fillItem.stretchY = fillItem.stretchX = 1;
		fillItem.wrapY = fillItem.wrapX = 2;
	}
	/**
	 * Marks the fields that use -1 as unset; every other field starts at 0 or null, which copyFrom
	 * also treats as unset.
	 */
	public TileDef () {originY = -1; originX = -1; shiftY = -1; blend = -1; mask = -1; group = -1;}

	/**
	 * Each unset field takes its partner on the same tile, so originY -1 with originX 40 becomes
	 * 40. Once this has run, a later copyFrom can no longer fill these fields from a template, so
	 * the template must be copied first.
	 */
	public final void fillDefaults()
	{
		if (originY == -1) originY = originX;
		if (shiftY == -1) shiftY = shiftX;
		if (blend == -1) blend = opacity;
		if (focusFont == null) focusFont = font;
		if (state == -1) state = defaultState;
	}
	public final void copyFrom(TileDef source)
	{
		// Runs at most once per tile and never copies from itself; only fields still holding their
		// unset marker take the source's value.
		if (merged || this == source) return;
		if (originX == -1) originX = source.originX;
		if (originY == -1) originY = source.originY;
		// Zero counts as unset here, so a color of 0 is replaced by the source's color.
		if (color == 0) color = source.color;
		if (font == null) font = source.font;
		if (focusFont == null) focusFont = source.focusFont;
		if (opacity == 0) opacity = source.opacity;
		if (shiftX == 0) shiftX = source.shiftX;
		if (padLeft == 0) padLeft = source.padLeft;
		if (padTop == 0) padTop = source.padTop;
		if (padRight == 0) padRight = source.padRight;
		if (padBottom == 0) padBottom = source.padBottom;
		if (stretchX == 0) stretchX = source.stretchX;
		if (wrapX == 0) wrapX = source.wrapX;
		if (blend == -1) blend = source.blend;
		if (shiftY == -1) shiftY = source.shiftY;
		if (stretchY == 0) stretchY = source.stretchY;
		if (wrapY == 0) wrapY = source.wrapY;
		if (defaultState == -1) defaultState = source.defaultState;
		if (state == -1) state = source.state;
		if (flags == 0) flags = source.flags;
		if (extra == 0) extra = source.extra;
		if (mask == -1) mask = source.mask;
		if (scaleX == 0) scaleX = source.scaleX;
		if (scaleY == 0) scaleY = source.scaleY;
		if (scaleZ == 0) scaleZ = source.scaleZ;
		if (group == -1) group = source.group;
		merged = true;
	}
	private final void setFrames(int [] indices)
	{
		frames = new int [indices.length];
		// Each entry is a page value position; frames holds the looked-up values, not the
		// positions.
		for (int i = 0; i < indices.length; ++i) frames[i] = ResourceManager.getPageValue(indices[i]);
	}
	public final void load(MmlDocument mmlDocument, DataInputStream din) throws IOException
	{
		// 0xFF000000 marks that no color record has been read, so resolveFont leaves fonts
		// untinted. Records apply in stream order, so a color record tints only the images that
		// follow it.
		byte controlCharacter; color = -16777216;
		// Reads records until the 255 terminator. Each record is a one-byte tag followed by its
		// payload, and a later record for the same field overwrites an earlier one; unknown tags
		// read no payload.
		do
			switch (controlCharacter = din.readByte())
			{
				case 1: originX = din.readInt(); break;
				case 2: originY = din.readInt(); break;
				case 3: color = din.readInt(); break;
				case 4: font = resolveFont(mmlDocument, din.readByte()); break;
				case 5: focusFont = resolveFont(mmlDocument, din.readByte()); break;
				case 6: opacity = din.readByte(); break;
				case 7: shiftX = din.readInt(); break;
				case 8: padLeft = din.readByte(); padTop = din.readByte(); padRight = din.readByte(); padBottom = din.readByte(); break;
				// Tag 9 sets both stretches from one byte and both wraps from the next; tag 12
				// reads wrapX, stretchY, wrapY and stretchX in that order.
				case 9: stretchY = stretchX = din.readByte(); wrapX = wrapY = din.readByte(); break;
				case 10: blend = din.readByte(); break;
				case 11: shiftY = din.readInt(); break;
				case 12: wrapX = din.readByte(); stretchY = din.readByte(); wrapY = din.readByte(); stretchX = din.readByte(); break;
				case 13: defaultState = din.readByte(); break;
				case 14: state = din.readByte(); break;
				case 15: flags = din.readByte(); break;
				case 16: extra = din.readByte(); break;
				case 17: mask = din.readInt(); break;
				case 18: scaleX = din.readShort(); break;
				case 19: scaleY = din.readShort(); break;
				case 20: scaleZ = din.readShort(); break;
				case 21: group = din.readShort(); break;
				// A count byte followed by that many int frame values.
				case 22: byte n = din.readByte(); frames = new int [n];
					for (byte index = 0; index < n ; ++index) frames[index] = din.readInt(); break;
			}
		while (controlCharacter != (byte)255);
		// Without a color record the marker becomes 0. A missing font falls back to the first
		// built-in resource.
		if (color == -16777216) color = 0; if (font == null) font = ResourceTable.resources[0];
	}

	// negative indices select built-in fonts (tinted when a color is set), others the document's own fonts
	private final BitmapFont resolveFont(MmlDocument mmlDocument, int paletteIndex)
	{
		int idx;
		
		// Index -1 selects slot 0, -2 selects slot 1, and so on; an index out of range with either
		// sign falls back to slot 0.
		if (paletteIndex < 0)
		{
			if ((idx = -paletteIndex-1) < ResourceTable.resources.length)
			{
				// The built-in font is reused as it is when no color is set or the color equals
				// the low 24 bits of its palette entry. Otherwise loadColorBundle is asked for a
				// font built from the entry's top byte and the current color.
				return ((color == -16777216) || (color == (ResourceTable.palette[idx] & 0xffffff))) ?
					ResourceTable.resources[idx] : ResourceManager.loadColorBundle(null, 
						(ResourceTable.palette[idx] >>> 24), color);
			}
		} 
		else if (paletteIndex < mmlDocument.resources.length) return mmlDocument.resources[paletteIndex].resource;
		return ResourceTable.resources[0];
	}
}
