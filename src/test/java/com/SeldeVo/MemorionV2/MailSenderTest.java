/*
 * Checks that the send task delivers a bug report over SMTP, that it holds back login when the
 * server offers no STARTTLS, and that the feedback text carries the manifest version. Each SMTP
 * test opens a one-connection server socket on the loopback interface. It then runs a small
 * scripted SMTP responder on another thread that records every client line, and hands both to
 * sendBugReport. That helper points the mail.smtp host and port properties at the socket, starts
 * the task and waits for the recorded dialogue. It then drains the main looper before clearing the
 * properties and closing the socket.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** A bug report mail goes out through MailSender to the SMTP server that the setting names (here, on this machine). */
@RunWith(RobolectricTestRunner.class)
public class MailSenderTest {
    @Test
    public void theSendTaskDeliversTheMailToTheSmtpServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough because only one
        // client connection is accepted.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The responder runs on the common pool so this thread can go on to start the send task,
        // and the future completes with the client lines it recorded.
        CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
            StringBuilder dialogue = new StringBuilder();
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = s.getOutputStream();
                // An SMTP client waits for the server greeting before it sends EHLO, so the
                // greeting is written before any read.
                out.write("220 test\r\n".getBytes());
                boolean data = false;
                for (String line; (line = in.readLine()) != null; ) {
                    dialogue.append(line).append('\n');
                    // Inside the message body, lines are only recorded; a lone dot ends the body
                    // and gets the 250 the client needs before it sends QUIT.
                    if (data) {
                        if (line.equals(".")) { data = false; out.write("250 queued\r\n".getBytes()); }
                        continue;
                    }
                    // Outside the body, DATA gets 354, QUIT gets 221 and every other command gets
                    // 250, so EHLO, MAIL FROM and RCPT TO all succeed.
                    out.write((line.startsWith("DATA") ? "354 go on\r\n" : line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n").getBytes());
                    data = line.startsWith("DATA");
                    // Leaving on QUIT closes the socket through try-with-resources and lets the
                    // future complete.
                    if (line.startsWith("QUIT")) break;
                }
            } catch (Exception e) {
                // An I/O error is appended to the dialogue so that a failed assertion shows it in
                // its message.
                dialogue.append(e);
            }
            return dialogue.toString();
        });
        String dialogue = sendBugReport(server, received, "line 1\nline 2");
        // The recipient shows up as an envelope command, while the subject appears as a header
        // line inside the DATA body.
        assertTrue(dialogue, dialogue.contains("RCPT TO:<helpdesk@mail.example>"));
        assertTrue(dialogue, dialogue.contains("Subject: Bug Report"));
    }

    /** The send task mails a bug report to the server on this machine; gives what the server received. */
    static String sendBugReport(ServerSocket server, CompletableFuture<String> received, String text) throws Exception {
        // The test directs the send task to the local socket through these properties, and the
        // finally block clears them so later tests see none left over.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
        try {
            new Tools.SendEmailTask().start(RuntimeEnvironment.getApplication(), "Bug Report", text,
                    "user@mail.example", "user@mail.example", "", "helpdesk@mail.example");
            // Twenty seconds bounds the wait if the task never connects or never sends QUIT; get
            // then throws TimeoutException and the test fails.
            String dialogue = received.get(20, TimeUnit.SECONDS);
            // Work the task posted to the main looper runs here, before the helper returns.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            return dialogue;
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            server.close();
        }
    }

    @Test
    public void theBugReportTextNamesTheVersionOfTheManifest() {
        // For argument 1 the feedback text must hold a line with the version name, 1.0, as the
        // test manifest gives it.
        assertTrue(Alerts.genFeedbackText(RuntimeEnvironment.getApplication(), 1).contains("\nMemorion: 1.0\n"));
    }

    @Test
    public void thePasswordIsNotSentOverAnUnsecuredConnection() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
            StringBuilder dialogue = new StringBuilder();
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = s.getOutputStream();
                out.write("220 test\r\n".getBytes());
                // The loop stops on DATA or QUIT without recording them, so the dialogue holds
                // only the commands sent before either.
                for (String line; (line = in.readLine()) != null && !line.startsWith("DATA") && !line.startsWith("QUIT"); ) {
                    dialogue.append(line).append('\n');
                    // The server offers login, but no STARTTLS.
                    out.write((line.startsWith("EHLO") ? "250-test\r\n250 AUTH LOGIN\r\n" : line.startsWith("AUTH") ? "334 go on\r\n" : "250 ok\r\n").getBytes());
                }
            } catch (Exception e) {
                dialogue.append(e);
            }
            return dialogue.toString();
        });
        String dialogue = sendBugReport(server, received, "line 1");
        // The dialogue holds only client lines, so a missing AUTH LOGIN means the client never
        // tried to log in even though the EHLO reply offered it.
        assertTrue(dialogue, dialogue.startsWith("EHLO"));
        assertTrue(dialogue, !dialogue.contains("AUTH LOGIN"));
    }
}
