package emailapp.core;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

// The new-mail push payload as MailController.handleNotification reads it: numbers in pairs of
// slot and count, whatever separates them; an odd last number is dropped.
public class PushPayloadTest {
    static String pairs(Vector v) {
        String s = "";
        for (int i = 0; i < v.size(); i++) s += ((int[]) v.elementAt(i))[0] + "=" + ((int[]) v.elementAt(i))[1] + ";";
        return s;
    }

    @Test
    public void numbersArePairedInOrderAndAnOddLastOneIsDropped() {
        assertEquals("3=2;", pairs(ErrorClassifier.parse("3 2")));
        assertEquals("1=12;4=0;", pairs(ErrorClassifier.parse("slot1:12,slot4:0")));
        assertEquals("7=1;", pairs(ErrorClassifier.parse("7 1 9")));
        assertEquals("", pairs(ErrorClassifier.parse("no numbers")));
    }
}
