/*
 * Connects to a TLS server at a fixed host and port and trusts only the server chains that the
 * supplied KeyStore vouches for. Progress goes to the view's second text area. The outer thread
 * builds a TLS 1.2 context and opens the socket, then hands the socket to the nested thread. The
 * nested thread runs the handshake, logs session and peer-certificate details, sends one request
 * line plus a blank line, and appends each reply line until a blank line or end of stream. On any
 * exception the text area is replaced with the exception and its stack trace.
 */
package HTTPSClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import view.SSLConnectionView;

/**
 *
 * SSL client
 */
public class HTTPSClientThread extends Thread {

    /**
     * Must equal the port the server thread listens on; both use 9999 here.
     */
    private int port = 9999;
    private String host = "127.0.0.1";
    /**
     * Static, so every instance sends the same text; ClientThread reads it directly as the whole
     * request.
     */
    private static String request = "Konekcija uspesna!";

    /**
     * Used only as trust material: its certificates decide which server chains the handshake
     * accepts.
     */
    private KeyStore keyStore;          //KeyStore for client trustManagers

    private SSLConnectionView sslConnectionView;
    private String password;

    HTTPSClientThread() {
    }

    /**
     * No key password is taken because the client presents no certificate of its own.
     */
    public HTTPSClientThread(KeyStore keystore, SSLConnectionView sslConnectionView) {
        this.keyStore = keystore;
        this.sslConnectionView = sslConnectionView;
    }

    /**
     * Returns a TLS 1.2 context whose only customised part is trust. Key managers and the random
     * source are null, so no client certificate is offered and the provider's default SecureRandom
     * is used. On failure the error is shown and null is returned.
     */
    private SSLContext createSSLContext() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");                   // X509 trust management algorithm
            trustManagerFactory.init(keyStore);                                                                     //init TMFactory with local KeyStore

            TrustManager[] tm = trustManagerFactory.getTrustManagers();                                             //get trustManagers
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");                                              //TLS 1.2
            sslContext.init(null, tm, null);                                   //init SSL Context
            return sslContext;
        } catch (Exception ex) {
            StringWriter stackTraceWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTraceWriter));
            // setText replaces the whole area, so any earlier status lines are lost once an error
            // is shown.
            sslConnectionView.getjTextArea2().setText(ex.toString() + "\n" + stackTraceWriter.toString());
        }
        // Reached only after a failure that has already been written to the view.
        return null;
    }

    @Override
    public void run() {
        SSLContext sslContext = this.createSSLContext();
        try {
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();                                  //SSLSocketFactory is used to create SSLSocket

            // createSocket connects the TCP socket only; the TLS handshake itself runs later in
            // ClientThread.
            SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);                              //create SSlSocket instance, establish connection with server
            // Starts a fresh log in the area, which ClientThread then extends.
            sslConnectionView.getjTextArea2().setText("SSL client started");
            // Ownership of the socket passes to the new thread, which closes it; this thread
            // finishes right after starting it.
            new ClientThread(sslSocket, sslConnectionView).start();                                             //make thread for client SSLSocket
        } catch (Exception ex) {
            StringWriter stackTraceWriter = new StringWriter();
            ex.printStackTrace(new PrintWriter(stackTraceWriter));
            sslConnectionView.getjTextArea2().setText(ex.toString() + "\n" + stackTraceWriter.toString());
        }
    }

    /**
     * Static, so it holds no link to the outer instance; everything it needs comes through the
     * constructor.
     */
    static class ClientThread extends Thread {

        private SSLSocket sslSocket = null;                                                                   //SSLSocket for communication with the server
        private SSLConnectionView sslConnectionView;

        ClientThread(SSLSocket sslSocket, SSLConnectionView sslConnectionView) {
            this.sslSocket = sslSocket;
            this.sslConnectionView = sslConnectionView;
        }

        @Override
        public void run() {
            try {
                // Handshaking explicitly makes the session details available before any data
                // moves; an untrusted server chain makes this throw.
                sslSocket.startHandshake();                                     //handshake
                SSLSession sslSession = sslSocket.getSession();                 //get SSLSession

                // Each log step reads the current text and writes it back with a suffix, which is
                // how the log grows.
                sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\nSSLSession : " + sslSession.getId().toString());
                sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\n\tProtocol : " + sslSession.getProtocol());
                sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\n\tCipher suite : " + sslSession.getCipherSuite());

                sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\n\tCerificate chain : ");
                // The chain starts with the server's own certificate, followed by its issuers.
                Certificate[] peerCertificates = sslSession.getPeerCertificates();
                for (int i = 0; i < peerCertificates.length; i++) {                                      //display authenticated certificate chain
                    sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\n\t\tCerificate : ");
                    sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\n\t\tIssuer name : " + ((X509Certificate) peerCertificates[i]).getIssuerDN());
                    sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\n\t\tSubject name : " + ((X509Certificate) peerCertificates[i]).getSubjectDN());
                    sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\n\t\tPublic key : " + ((X509Certificate) peerCertificates[i]).getPublicKey());
                }

                InputStream inputStream = sslSocket.getInputStream();                  //get InputStream from SSLSocket
                OutputStream outputStream = sslSocket.getOutputStream();                  //get OutputStream from SSLSocket

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(outputStream));
                printWriter.println(HTTPSClientThread.request);
                // The empty line marks the end of the request; the server's read loop stops on it
                // and only then replies.
                printWriter.println();
                // Without the flush the request could stay buffered, leaving both sides waiting on
                // reads.
                printWriter.flush();

                String line = null;                                //data
                // Ends on end of stream or on the first line that is blank after trimming.
                // Example: the server writes one line and closes, so this appends one Input entry
                // and then readLine returns null.
                while ((line = bufferedReader.readLine()) != null) {               //receive information from InputStream
                    if (line.trim().isEmpty()) {
                        break;
                    }
                    sslConnectionView.getjTextArea2().setText(sslConnectionView.getjTextArea2().getText() + "\nInput : " + line);
                }

                sslSocket.close();                  //close SSLSocket
            } catch (Exception ex) {
                StringWriter stackTraceWriter = new StringWriter();
                ex.printStackTrace(new PrintWriter(stackTraceWriter));
                // Replaces rather than appends, so the handshake details logged so far are lost.
                sslConnectionView.getjTextArea2().setText(ex.toString() + "\n" + stackTraceWriter.toString());
            }
        }
    }
}
