/*
 * Fixed set of keyboard languages. Each carries a numeric id used when persisting, a display name,
 * its letter and numeric layout names, and a font scale factor. forId maps stored ids back to
 * constants, and ids do not follow declaration order.
 */
package ru.rl.android.spkey.core;

public enum Language implements Charset {

   ARABIC(4, "Arabic (beta)", "arabic","numbers_arabic",0.9f), CYRYLIC(1, "Cyrillic", "russian", "numbers",1f), HEBREW(2, "Hebrew (beta)",
            "hebrew","numbers",1f), HINDY(3, "Hindi", "hindi","numbers_hindi",0.8f),
    GREEL(6, "Greek", "greek","numbers",1f), 
    LATIN(0, "Latin", "latin","numbers",1f);
    public int id;
    public String name;
    public String layoutName;
    public String numericLayoutName;
    public float fontSizeFactor;

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Defaults the numeric layout to "numbers" and the font factor to 1.
     */
    Language(int id, String name, String layoutName) {
        this(id, name, layoutName, "numbers", 1);
    }
    Language(int id, String name, String layoutName, String numericLayoutName, float fontSizeFactor) {
        this.id = id;
        this.name = name;
        this.layoutName = layoutName;
        this.numericLayoutName = numericLayoutName;
        this.fontSizeFactor = fontSizeFactor;
    }

    /**
     * Linear search; an unknown id returns null, which callers must handle.
     */
    public static Language forId(final int id) {
        for (final Language l : values()) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }
    
    public final static Language DEFAULT = LATIN;
    
    /**
     * e.g. HINDY with factor 0.8 scales 20 to 16.
     */
    public final float getFactoredFontSize(final float fontSize){
    	return this.fontSizeFactor * fontSize;
    }
}
