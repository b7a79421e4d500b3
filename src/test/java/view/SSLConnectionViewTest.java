/*
 * Drives the window end to end through its real controls. Each test calls main to open a window,
 * sets the password field and presses buttons on the event dispatch thread. It then polls the text
 * areas until an expected line appears. One test gives the server a different key store so that
 * the client rejects its certificate. A per-test list of frames lets open pick out the window it
 * just created, and every frame is disposed after each test.
 */
package view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the window that main opens through its password field and buttons.
 */
public class SSLConnectionViewTest {

    /**
     * JUnit builds a new instance for each test, so this list starts with the frames that existed
     * before that test. open adds each window it returns, so a second open in the same test finds
     * the next window.
     */
    private final List<Frame> before = new ArrayList<>(Arrays.asList(Frame.getFrames()));

    @After
    public void closeWindows() {
        // dispose does not fire the window-closing action, so EXIT_ON_CLOSE never ends the test
        // JVM.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    @Test
    public void serverAndClientExchangeAndServerStartsAgain() throws Exception {
        SSLConnectionView view = open();
        type(view, "security");
        // The second round checks that, after a client has finished, a new server can be started
        // and reached again.
        for (int round = 1; round <= 2; round++) {
            click(view, "Start server");
            waitFor(view.getjTextArea1(), "SSL server started");
            click(view, "Start client");
            waitFor(view.getjTextArea2(), "Input : Konekcija zavrsena!");
            String client = view.getjTextArea2().getText();
            assertTrue(client, client.startsWith("SSL client started"));
            assertTrue(client, client.contains("Protocol : TLSv1.2"));
            assertTrue(client, client.contains("Subject name : CN=localhost"));
            assertTrue(client, client.contains("Public key : Sun RSA public key"));
            waitFor(view.getjTextArea1(), "Input : Konekcija uspesna!");
            assertTrue(view.getjTextArea1().getText().contains("Protocol : TLSv1.2"));
        }
        // The server served its one client, so nothing listens any more.
        click(view, "Start client");
        waitFor(view.getjTextArea2(), "java.net.ConnectException: Connection refused");
    }

    @Test
    public void wrongPasswordShowsTheServersStackTrace() throws Exception {
        SSLConnectionView view = open();
        type(view, "wrong");
        click(view, "Start server");
        waitFor(view.getjTextArea1(), "\tat HTTPSServer.HTTPSServerThread.run");
        assertFalse(view.getjTextArea1().getText().contains("SSL server started"));
    }

    @Test
    public void clientDoesNotTrustAnotherServerCertificate() throws Exception {
        // This server window loads its own key store, while the client window below loads the
        // default one, which the test expects not to trust this server's certificate.
        SSLConnectionView server = open("src/test/resources/untrusted.jks");
        type(server, "security");
        click(server, "Start server");
        waitFor(server.getjTextArea1(), "SSL server started");
        SSLConnectionView client = open();
        click(client, "Start client");
        waitFor(client.getjTextArea2(), "javax.net.ssl.SSLHandshakeException");
        assertFalse(client.getjTextArea2().getText().contains("Konekcija zavrsena!"));
    }

    private SSLConnectionView open(String... args) throws Exception {
        SSLConnectionView.main(args);
        // Polls up to 100 times at 100 ms each, about 10 seconds, because main only schedules the
        // window on the event dispatch thread.
        for (int i = 0; i < 100; i++) {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof SSLConnectionView && frame.isShowing() && !before.contains(frame)) {
                    before.add(frame);
                    return (SSLConnectionView) frame;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window");
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            // When text is given, the component is cast to AbstractButton, so a text search only
            // works for button types. A null text matches the first component of the type,
            // searching depth first.
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void type(SSLConnectionView view, String password) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(view, JPasswordField.class, null).setText(password));
    }

    private static void click(SSLConnectionView view, String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            (button.equals("Start server") ? view.getjTextArea1() : view.getjTextArea2()).setText("");
            find(view, AbstractButton.class, button).doClick();
        });
    }

    private static void waitFor(JTextArea area, String text) throws InterruptedException {
        // Gives up after about 10 seconds, and the assertion then fails with the area's full text
        // as its message.
        for (int i = 0; i < 100 && !area.getText().contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(area.getText(), area.getText().contains(text));
    }
}
