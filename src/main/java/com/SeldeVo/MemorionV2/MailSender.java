package com.SeldeVo.MemorionV2;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends an HTML mail over SMTP from the account given to the constructor. The server is the one
 * the system property mail.smtp.host names, on port mail.smtp.port (default 25); without it the
 * server is "smtp." followed by the domain of the account. The account logs in with AUTH LOGIN
 * when the server offers AUTH, over a connection secured with STARTTLS.
 */
public class MailSender {
    private static final int TIMEOUT_MS = 30000;

    private final String mUser;
    private final String mPassword;
    private BufferedReader mIn;
    private OutputStream mOut;

    public MailSender(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    /**
     * Sends one mail with the HTML body to the recipients in target (separated by commas,
     * semicolons or spaces). The From header is from, or sender when from is empty; Reply-To is
     * left out when replyTo is empty. Throws when the server refuses any step.
     */
    public synchronized void sendMail(Context context, String subject, String body, String sender,
                                      String from, String replyTo, String target) throws IOException {
        String[] recipients = target.trim().split("[,;\\s]+");
        String host = System.getProperty("mail.smtp.host",
                "smtp." + mUser.substring(mUser.indexOf('@') + 1));
        int port = Integer.getInteger("mail.smtp.port", 25);

        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            mIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            mOut = socket.getOutputStream();

            expect(null, 220);
            String features = command("EHLO localhost");
            if (!features.startsWith("250")) {
                features = "";
                expect("HELO localhost", 250);
            }
            if (features.contains("STARTTLS")) {
                expect("STARTTLS", 220);
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                socket = ssl;
                ssl.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession()))
                    throw new IOException("SMTP: certificate does not match " + host);
                mIn = new BufferedReader(new InputStreamReader(ssl.getInputStream(), StandardCharsets.US_ASCII));
                mOut = ssl.getOutputStream();
                features = command("EHLO localhost");
                if (!features.startsWith("250"))
                    throw new IOException("SMTP: " + features.trim());
            }
            if (features.contains("AUTH") && mPassword != null && !mPassword.isEmpty()) {
                if (!(socket instanceof SSLSocket))
                    throw new IOException("SMTP: server offers no STARTTLS for login");
                expect("AUTH LOGIN", 334);
                expect(base64(mUser), 334);
                expect(base64(mPassword), 235);
            }
            expect("MAIL FROM:<" + mUser + ">", 250);
            for (String recipient : recipients)
                if (!recipient.isEmpty())
                    expect("RCPT TO:<" + recipient + ">", 250, 251);
            expect("DATA", 354);

            StringBuilder mail = new StringBuilder();
            mail.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                    .format(new Date())).append("\r\n");
            mail.append("From: ").append(from == null || from.isEmpty() ? sender : from).append("\r\n");
            mail.append("Sender: ").append(sender).append("\r\n");
            if (replyTo != null && !replyTo.isEmpty())
                mail.append("Reply-To: ").append(replyTo).append("\r\n");
            mail.append("To: ").append(String.join(", ", recipients)).append("\r\n");
            mail.append("Subject: ").append(encodeHeader(subject)).append("\r\n");
            mail.append("MIME-Version: 1.0\r\n");
            mail.append("Content-Type: text/html; charset=UTF-8\r\n");
            mail.append("Content-Transfer-Encoding: base64\r\n\r\n");
            // Base64 lines never start with a dot, so the body needs no dot-stuffing. The encoding
            // ends with a line break, so the closing dot stands on its own line.
            mail.append(Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.CRLF));
            mail.append(".");
            expect(mail.toString(), 250);
            command("QUIT");
        } finally {
            socket.close();
        }
    }

    private static String base64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * A subject with other than printable ASCII goes as an RFC 2047 encoded word.
     */
    private static String encodeHeader(String s) {
        if (s.matches("[\\x20-\\x7e]*"))
            return s;
        return "=?UTF-8?B?" + base64(s) + "?=";
    }

    /**
     * Sends the line (none for null) and throws unless the reply has one of the codes.
     */
    private void expect(String line, int... codes) throws IOException {
        String reply = command(line);
        int code = Integer.parseInt(reply.substring(0, 3));
        for (int c : codes)
            if (c == code)
                return;
        throw new IOException("SMTP: " + reply.trim());
    }

    /**
     * Sends the line (none for null) and returns the whole reply, all lines of a multi-line reply
     * joined by newlines.
     */
    private String command(String line) throws IOException {
        if (line != null) {
            mOut.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            mOut.flush();
        }
        StringBuilder reply = new StringBuilder();
        String l;
        do {
            l = mIn.readLine();
            if (l == null || l.length() < 3)
                throw new IOException("SMTP server closed the connection: " + reply);
            reply.append(l).append('\n');
        } while (l.length() > 3 && l.charAt(3) == '-');
        return reply.toString();
    }
}
