/*
 * Shows a Swing window that starts an SSL server thread and an SSL client thread against one key
 * store loaded at startup. main loads the store from the path in its first argument, or
 * keystore.jks, then builds the window on the event dispatch thread. Each button press creates and
 * starts a fresh thread and hands it the shared key store and this window. The server thread also
 * gets whatever password is in the field at that moment.
 */
package view;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import HTTPSClient.HTTPSClientThread;
import HTTPSServer.HTTPSServerThread;

/**
 *
 * Main window: server output on the left, client output on the right
 */
public class SSLConnectionView extends javax.swing.JFrame {

    private KeyStore keyStore;          //server's key store and client's trust store

    public SSLConnectionView(KeyStore keyStore) {
        this.keyStore = keyStore;
        initComponents();
    }

    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jPasswordField1 = new javax.swing.JPasswordField(12);
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea(25, 50);
        jScrollPane2 = new javax.swing.JScrollPane();
        jTextArea2 = new javax.swing.JTextArea(25, 50);

        // Closing the window ends the whole JVM, not just this frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SSL connection");

        jLabel1.setText("Key password :");
        jPanel1.add(jLabel1);
        jPanel1.add(jPasswordField1);

        jButton1.setText("Start server");
        jButton1.addActionListener(evt -> jButton1ActionPerformed(evt));
        jPanel1.add(jButton1);

        jButton2.setText("Start client");
        jButton2.addActionListener(evt -> jButton2ActionPerformed(evt));
        jPanel1.add(jButton2);

        getContentPane().add(jPanel1, java.awt.BorderLayout.NORTH);

        // One row of two equal columns: the server area is added first so it sits on the left, and
        // the client area sits on the right.
        jPanel2.setLayout(new java.awt.GridLayout(1, 2));
        jTextArea1.setEditable(false);
        jScrollPane1.setViewportView(jTextArea1);
        jScrollPane1.setBorder(javax.swing.BorderFactory.createTitledBorder("Server"));
        jPanel2.add(jScrollPane1);
        jTextArea2.setEditable(false);
        jScrollPane2.setViewportView(jTextArea2);
        jScrollPane2.setBorder(javax.swing.BorderFactory.createTitledBorder("Client"));
        jPanel2.add(jScrollPane2);

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        // Sizes the frame from the top panel and the 25 by 50 text areas; without it the frame
        // would open with zero size.
        pack();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
        // The password is read when the button is pressed, so each start uses the current field
        // contents, and pressing again starts another server thread.
        new HTTPSServerThread(keyStore, new String(jPasswordField1.getPassword()), this).start();          //start SSL server
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // The client gets only the key store, with no password.
        new HTTPSClientThread(keyStore, this).start();                                                     //start SSL client
    }

    /**
     * Gives access to the left, server-side area; the test reads the server's output from it.
     */
    public javax.swing.JTextArea getjTextArea1() {
        return jTextArea1;
    }

    public javax.swing.JTextArea getjTextArea2() {
        return jTextArea2;
    }

    /**
     * @param args the keystore file, keystore.jks in the working directory by default
     */
    public static void main(String args[]) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // No store password: the key password typed in the window is the one that unlocks the key.
        try (InputStream inputStream = new FileInputStream(args.length > 0 ? args[0] : "keystore.jks")) {
            keyStore.load(inputStream, null);
        }
        // main returns as soon as the window is scheduled, before it is shown, so callers that
        // need the frame must wait for it.
        java.awt.EventQueue.invokeLater(() -> new SSLConnectionView(keyStore).setVisible(true));
    }

    // Variables declaration
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPasswordField jPasswordField1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextArea jTextArea2;
    // End of variables declaration
}
