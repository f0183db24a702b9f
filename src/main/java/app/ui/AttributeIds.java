/*
 * Holds four public static int arrays whose entries are fixed constants. Code that reads them by
 * index depends on the exact order of the entries.
 */
package app.ui;

/**
 * The class is abstract and has only static members, so it cannot be instantiated and is used only
 * through its fields.
 */
public abstract class AttributeIds
{
    public static final int[] TEXT_APPEARANCE = new int[] {
        2130968576,
        2130968577,
        2130968578,
        2130968579,
        2130968580
    };

    public static final int[] THEME = new int[] {
            16842927,
            2130968678,
            2130968738,
            2130968775,
            2130968815,
            2130968973,
            2130969130,
            2130969145,
            2130969146
    };

    public static final int[] dropDownStyleable = new int[] {
            16842931,
            2130968840,
            2130968897,
            2130968901,
            2130968903,
            2130968904
    };

    public static final int[] actionBarStyleable = new int[] {
            2130968615,
            2130968690,
            2130968960,
            2130968963
    };
}
