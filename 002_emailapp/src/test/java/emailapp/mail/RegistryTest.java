package emailapp.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emailapp.EmailDevice;
import org.junit.BeforeClass;
import org.junit.Test;

// The account registry the setup and login rest on: gateway addresses from the JAD, accounts and
// settings kept over a restart, terms of use per provider, duplicate accounts.
public class RegistryTest {

    @BeforeClass
    public static void device() throws Exception {
        EmailDevice.start();
    }

    @Test
    public void gatewayAddressesComeFromTheJad() {
        assertEquals("socket://127.0.0.1:8143", MailUtils.pickServer(new String[] { "socket://imap.gateway.example:143" }));
        assertEquals("http://127.0.0.1:8481/cpg/cpg", MailUtils.pickServer(new String[] { "http://http.gateway.example:80/cpg/cpg" }));
        // a port the JAD does not name stays as it is
        assertEquals("socket://127.0.0.1:993", MailUtils.pickServer(new String[] { "socket://imap.gateway.example:993" }));
    }

    @Test
    public void accountsSettingsAndTermsSurviveARestart() {
        MailUtils.init();
        MailUtils.load();
        int before = MailUtils.getItemCount();
        String[] account = new String[34];
        account[0] = "3";
        account[5] = "carol";
        account[17] = "@family.test";
        int index = MailUtils.addAccount(account, "pw");
        assertEquals("0", MailUtils.getAccountField(index, 11));
        assertTrue(MailUtils.needsConsent(3, true));
        MailUtils.setSetting((short) 5, MailUtils.getSetting((short) 5) | 1 << 3);
        MailUtils.save();

        MailUtils.init();
        MailUtils.load();
        assertEquals(before + 1, MailUtils.getItemCount());
        assertEquals("pw", MailUtils.getPassword(MailUtils.getAccount(index)));
        assertEquals(index, MailUtils.currentAccount());
        assertFalse(MailUtils.needsConsent(3, true));
        assertTrue(MailUtils.needsConsent(4, true));
        // the same user of the same provider and domain is another account only at its own index
        assertTrue(MailUtils.isDuplicate("carol", 3, -1, "@family.test"));
        assertFalse(MailUtils.isDuplicate("carol", 3, index, "@family.test"));
        assertFalse(MailUtils.isDuplicate("carol", 4, -1, "@family.test"));
    }
}
