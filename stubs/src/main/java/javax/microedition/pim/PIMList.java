package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in for the JSR-75 PIM list (see PIM). */
public interface PIMList {
    int getFieldDataType(int field);

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int field, int element);

    int stringArraySize(int field);

    int[] getSupportedFields();

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
