package emailapp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oz.mobile.email.application.MobileClient;
import emailapp.controller.MailController;
import emailapp.mail.MailUtils;
import emailapp.ui2.FormItem;
import emailapp.ui2.FormItem2;
import emailapp.ui2.MenuScreen;
import emailapp.ui2.ScreenManager;
import emailapp.ui2.StringItem;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import stub.gateway.MailGateway;

// The login's error paths at the gateway stand-in, on an Email MIDlet in a windowless MicroEmulator:
// the gateway already holds carl@mail.test (slot 1, password "secret") for another phone.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewaySessionTest {
    static MailGateway gateway;

    @BeforeClass
    public static void start() throws Exception {
        gateway = new MailGateway(0, 0, 0);
        gateway.start();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.httpPort() + "/cpg/cpg").openConnection();
        http.setDoOutput(true);
        OutputStream body = http.getOutputStream();
        body.write(("<?xml version=\"1.0\"?><ProvisioningRequest><Header><Command>EmailAccountAdd</Command></Header><Data>"
                + "<SlotNumber>1</SlotNumber><EmailAccountAddress>carl@mail.test</EmailAccountAddress>"
                + "<EmailAccountPassword>secret</EmailAccountPassword><AcceptTOU>1</AcceptTOU></Data></ProvisioningRequest>").getBytes("UTF-8"));
        body.close();
        assertEquals(200, http.getResponseCode());
        String jad = new String(Files.readAllBytes(new File("suite/suite.jad").toPath()), "UTF-8")
                .replace("Gateway-Port-80: 8481", "Gateway-Port-80: " + gateway.httpPort())
                .replace("Gateway-Port-143: 8143", "Gateway-Port-143: " + gateway.imapPort())
                .replace("Gateway-Port-25: 8025", "Gateway-Port-25: " + gateway.smtpPort());
        File file = File.createTempFile("email", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad);
        out.close();
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return GatewaySessionTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List args = new ArrayList();
        args.add("--rms"); args.add("memory");
        args.add("--appclassloader"); args.add("system");
        args.add("--propertiesjad"); args.add(file.getAbsolutePath());
        args.add(MobileClient.class.getName());
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        for (int i = 0; i < 200 && (MailController.instance == null || !MailController.instance.isRunning()); i++) Thread.sleep(50);
        waitForText("Gateway mail");
        MailUtils.setSetting((short) 5, 1); // the terms of provider 0 accepted
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
        ScreenManager.shutdown();
    }

    static String waitForText(String text) throws Exception {
        String shown = "";
        for (int i = 0; i < 300; i++) {
            shown = "";
            if (ScreenManager.getCurrent() instanceof MenuScreen) {
                for (FormItem item = ((MenuScreen) ScreenManager.getCurrent()).getFirstItem(); item != null; item = item.getParent()) {
                    if (item instanceof FormItem2) shown += ((FormItem2) item).getTitle() + "|";
                    if (item instanceof StringItem) shown += ((StringItem) item).getText2() + " ";
                }
            }
            if (shown.indexOf(text) >= 0) return shown;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen with " + text + ", showing " + shown);
    }

    /** The setup form's OK for a new account (the controller's save of the form). */
    static void setUp(String user, String password) {
        MailController.instance.saveMessageDraft(MailUtils.getItemCount(), null, null, user, "@mail.test", password, true, null, 0, false, true);
    }

    @Test
    public void a1SlotHeldByAnotherAccountIsTakenFromTheReply() throws Exception {
        // the client's first free slot, 1, is carl's at the gateway: it takes the slot the 8053
        // reply names and logs in
        setUp("dora", "pw");
        waitForText("Inbox");
        String[] dora = MailUtils.getAccount(0);
        assertEquals("dora@mail.test", dora[9]);
        assertEquals("2", dora[13]);
        assertEquals("1", dora[18]);
        assertTrue(MailController.instance.screen.currentMailbox().isOnline());
    }

    @Test
    public void b1WrongPasswordShowsTheLoginError() throws Exception {
        emailapp.core.Navigator.instance.processArgs(emailapp.core.Navigator.mainArgs()); // back to the accounts
        waitForText("dora");
        setUp("carl", "wrong");
        waitForText("Login failed.");
    }
}
