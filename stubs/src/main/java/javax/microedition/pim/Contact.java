package javax.microedition.pim;

/** Stand-in for the JSR-75 contact (see PIM): the field ids of the standard. */
public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_GIVEN = 1;
}
