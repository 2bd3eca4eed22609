package javax.microedition.pim;

/** Stand-in for the JSR-75 PIM item (see PIM): fields of values, each a string or string array. */
public interface PIMItem {
    int STRING = 3;
    int STRING_ARRAY = 5;
    int ATTR_NONE = 0;

    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    void addString(int field, int attributes, String value);

    void setString(int field, int index, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit() throws PIMException;
}
