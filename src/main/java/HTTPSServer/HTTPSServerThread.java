/*
 * Accepts a single TLS 1.2 connection on port 9999 and identifies itself with the key and
 * certificate in the supplied KeyStore. Progress goes to the view's first text area. The outer
 * thread builds the context, listens, accepts one client, closes the listener and hands the socket
 * to the nested thread. That thread runs the handshake, logs session and local-certificate
 * details, appends each incoming line until a blank line or end of stream, then sends one fixed
 * reply line and closes. Errors replace the area's contents with the exception and stack trace.
 */
package HTTPSServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import view.SSLConnectionView;

/**
 *
 * SSL server
 */
public class HTTPSServerThread extends Thread {

    /**
     * Must equal the port the client thread connects to.
     */
    private int port = 9999;                                                                                          //server socket port
    private KeyStore keyStore;
    private SSLConnectionView sslConnectionView;
    /**
     * Unlocks the private key entries of keyStore; a wrong password makes KeyManagerFactory.init
     * throw, and that error is shown.
     */
    private String password;

    HTTPSServerThread() {
    }

    public HTTPSServerThread(KeyStore keystore, String password, SSLConnectionView sslConnectionView) {
        keyStore = keystore;
        this.password = password;
        this.sslConnectionView = sslConnectionView;
    }

    /**
     * Returns a TLS 1.2 context whose key managers come from keyStore. Null trust managers and
     * random source mean the provider defaults are used. On failure the error is written to the
     * first text area and null is returned.
     */
    private SSLContext createSSLContext() {
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");                         //return KeyManagerFactory instance that implements input algorithm
            keyManagerFactory.init(keyStore, password.toCharArray());                                                      //init KeyManagerFactory with keyStore

            KeyManager[] km = keyManagerFactory.getKeyManagers();                                             //get KeyManagers

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");                                        //return SSLContext instance that implements input protocol
            sslContext.init(km, null, null);                                                                        //init context with managers    //null param -> default
            return sslContext;
        } catch (Exception ex) {
            StringWriter stackTraceWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTraceWriter));
            sslConnectionView.getjTextArea1().setText(ex.toString() + "\n" + stackTraceWriter.toString());
        }
        return null;
    }

    @Override
    public void run() {
        // A null context means createSSLContext has already shown its error.
        SSLContext sslContext = this.createSSLContext();
        if (sslContext == null) {
            return;
        }
        try {
            SSLServerSocketFactory sslServerSocketFactory = sslContext.getServerSocketFactory();                //returns SSLServerSocketFactory based on the SSLContext
            // Binding throws if the port is still held, for example by another server instance
            // waiting in accept.
            SSLServerSocket sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port);       //create server SSLSocket

            sslConnectionView.getjTextArea1().setText("SSL server started");
            // Blocks this thread until a client connects; only one client is accepted per start.
            SSLSocket sslSocket = (SSLSocket) sslServerSocket.accept();                                  // wait for a connection
            // Closing the listener leaves the already accepted socket open.
            sslServerSocket.close();                                                                    //free the port for the next start
            // The new thread owns and closes the socket; this thread ends here.
            new ServerThread(sslSocket, sslConnectionView).start();                                                    //make thread for received SSLSocket
        } catch (Exception ex) {
            StringWriter stackTraceWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTraceWriter));
            sslConnectionView.getjTextArea1().setText(ex.toString() + "\n" + stackTraceWriter.toString());
        }
    }

    /**
     * Static, so it depends only on the socket and view passed to its constructor.
     */
    static class ServerThread extends Thread {

        private SSLSocket sslSocket = null;
        private SSLConnectionView sslConnectionView;

        ServerThread(SSLSocket sslSocket, SSLConnectionView sslConnectionView) {
            this.sslSocket = sslSocket;
            this.sslConnectionView = sslConnectionView;
        }

        @Override
        public void run() {
            try {
                // The server sends the certificate chain chosen by its key managers during this
                // handshake.
                sslSocket.startHandshake();                                    //handshake
                SSLSession sslSession = sslSocket.getSession();                 //get SSLSession

                sslConnectionView.getjTextArea1().setText(sslConnectionView.getjTextArea1().getText() + "\nSSLSession : " + sslSession.getId().toString());
                sslConnectionView.getjTextArea1().setText(sslConnectionView.getjTextArea1().getText() + "\n\tProtocol : " + sslSession.getProtocol());
                sslConnectionView.getjTextArea1().setText(sslConnectionView.getjTextArea1().getText() + "\n\tCipher suite : " + sslSession.getCipherSuite());
                // Arrays.toString prints each local certificate's own text form, or "null" if none
                // was sent.
                sslConnectionView.getjTextArea1().setText(sslConnectionView.getjTextArea1().getText() + "\n\tCerificates : " + Arrays.toString(sslSession.getLocalCertificates()));  //display local certificates

                InputStream inputStream = sslSocket.getInputStream();                  //get InputStream from SSLSocket
                OutputStream outputStream = sslSocket.getOutputStream();                  //get OutputStream from SSLSocket

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream));

                String line = null;
                // The client sends its request line and then an empty line, so the loop normally
                // stops on that blank line rather than at end of stream, logging one Input entry.
                while ((line = bufferedReader.readLine()) != null) {               //receive information from InputStream
                    if (line.trim().isEmpty()) {
                        break;
                    }
                    sslConnectionView.getjTextArea1().setText(sslConnectionView.getjTextArea1().getText() + "\nInput : " + line);
                }

                // The reply is sent only after the request has been fully read.
                printWriter.print("Konekcija zavrsena!");                                   //write data to the OutputStream
                // The line terminator lets the client's readLine return the reply as one line.
                printWriter.println();                                  //data end
                // Flushing before close ensures the buffered reply reaches the socket.
                printWriter.flush();

                // Closing makes the client's next readLine return null, ending its read loop.
                sslSocket.close();                                      //close SSLSocket
            } catch (Exception ex) {
                StringWriter stackTraceWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stackTraceWriter));
                // Replaces the whole area, so earlier session details are lost when an error
                // occurs.
                sslConnectionView.getjTextArea1().setText(ex.toString() + "\n" + stackTraceWriter.toString());
            }
        }
    }
}
