/*
 * Runs the library's signed requests against a small socket server that answers every connection
 * with the reply the current test has set, and checks signature checks, refused statuses and the
 * headers of each auth type. answer writes the raw HTTP response into the volatile reply field,
 * which the server thread reads. post then sends one SignedPostRequest through AsyncHttpRequest
 * and returns the first outcome its callbacks report. The header test instead sends a ticket sync
 * to the shared shop and reads the headers the shop recorded.
 */
package de.rendavia.mticket.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.bundle.AnonymousTickets;
import de.rendavia.mticket.request.ticket2.AnonymousTicketRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.DeviceIdHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules every signed exchange rests on: the response signature, the refused statuses, and the
 * headers of each auth type. Answers the stand-in never gives (a bad signature, 403, 500) come from
 * a one-reply server of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class SignedExchangeRulesTest {
    // Sent in the X-Eos-Date header and folded into the signature input, so both the reply and the
    // hmac call must use the same string.
    private static final String DATE = "Sun, 13 Dec 2026 07:00:00 GMT";
    private static final String JSON = "application/json; charset=utf-8";
    private final Context context = ShopHost.app();
    private ServerSocket server;
    // Written on the test thread and read on the server thread, hence volatile.
    private volatile String reply;

    @Before
    public void start() throws Exception {
        ShopHost.logout();
        TickeosLibraryFacade.initialize(context);
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local to
        // this machine.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    int length = 0;
                    // Reads request headers up to the blank line and keeps only Content-Length, so
                    // the body can be read before the reply is written.
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("content-length:")) {
                            // 15 is the length of "content-length:", so the rest of the line is
                            // the number.
                            length = Integer.parseInt(line.substring(15).trim());
                        }
                    }
                    in.read(new char[length]);
                    // Every connection gets the same reply until answer changes it.
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // closed at the end of the test
                }
            }
        });
        // A daemon thread does not keep the JVM running after the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() throws Exception {
        // Closing the socket makes accept throw, and the loop then exits at its isClosed check.
        server.close();
        ShopHost.logout();
    }

    @Test
    public void aResponseWithoutItsRightSignatureIsRefused() throws Exception {
        // signed over the body without its line break, as the client reads it
        answer(200, "{\"ticket\":\n\"T-1\"}", hmac(hmac("{\"ticket\":\"T-1\"}") + "|" + DATE + "|" + JSON));
        // With the right signature onSuccess reports the body, and the line break is missing from
        // the result as well.
        assertEquals("ok {\"ticket\":\"T-1\"}", post());
        // the signature of another body
        answer(200, "{\"ticket\":\"T-2\"}", hmac(hmac("{\"ticket\":\"T-1\"}") + "|" + DATE + "|" + JSON));
        // A signature over a different body goes to the error listener with the INVALID_SIGNATURE
        // status and a ServiceException, not with the server's message.
        assertEquals(HttpResponseStatus.INVALID_SIGNATURE + " ServiceException", post());
        // With no signature header at all the request is refused in the same way.
        answer(200, "{\"ticket\":\"T-1\"}", null);
        assertEquals(HttpResponseStatus.INVALID_SIGNATURE + " ServiceException", post());
    }

    @Test
    public void refusedStatusesReachTheErrorListenerWithTheServersMessage() throws Exception {
        // Each refused status is reported as its code plus the message field of the JSON body, in
        // the format post builds.
        for (int status : new int[] {403, 500, 503}) {
            answer(status, "{\"message\":\"refused " + status + "\"}", null);
            assertEquals(status + " refused " + status, post());
        }
        // a 401 to a signed-in user also ends the session
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        // The 401 is reported like the others, and the session is then dropped asynchronously,
        // hence the poll.
        answer(401, "{\"message\":\"session expired\"}", null);
        assertEquals("401 session expired", post());
        assertTrue(ShopHost.until(() -> !TickeosLibrary.isUserLoggedIn(context), 10000));
    }

    @Test
    public void eachAuthTypePutsItsOwnHeaders() throws Exception {
        // Each case sends a real ticket sync and compares the headers the shop recorded, looked up
        // by lower-case names.
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        Map<String, String> user = headersOfASync();
        // A user session sends its stored authorization as type and value, sends no anonymous
        // flag, and sends the hashed device id.
        assertEquals(SessionManager.getAuthorizations(context).get(0).getHeader().getTypeAndValue(), user.get("authorization"));
        assertNull(user.get("x-tickeos-anonymous"));
        assertEquals(DeviceIdHelper.getHashedDeviceId(context), user.get("device-identifier"));

        // Anonymous mode drops authorization and sends x-tickeos-anonymous set to "1" instead.
        SessionManager.setAnonymous(context);
        Map<String, String> anonymous = headersOfASync();
        assertEquals("1", anonymous.get("x-tickeos-anonymous"));
        assertNull(anonymous.get("authorization"));
        assertEquals(DeviceIdHelper.getHashedDeviceId(context), anonymous.get("device-identifier"));

        // A connect login sends its token as a Bearer authorization.
        SessionManager.loginWithTConnect(context, "connect-token", "ben", "Ben", "Berg");
        Map<String, String> connect = headersOfASync();
        assertEquals("Bearer connect-token", connect.get("authorization"));
        assertNull(connect.get("x-tickeos-anonymous"));
        assertEquals(DeviceIdHelper.getHashedDeviceId(context), connect.get("device-identifier"));

        // With no session the request throws SimpleException rather than being sent, so fail is
        // reached only if it went out.
        ShopHost.logout();
        try {
            headersOfASync();
            fail("sent without authentication");
        } catch (SimpleException e) {
            // NONE: the request is not sent
        }
    }

    // Builds a complete HTTP/1.1 response with the status, the JSON content type, the fixed date,
    // a signature header only when one is given, and Content-Length counted in UTF-8 bytes rather
    // than characters. Connection: close makes each reply end its connection.
    private void answer(int status, String body, String signature) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        reply = "HTTP/1.1 " + status + " Status\r\nContent-Type: " + JSON + "\r\nX-Eos-Date: " + DATE + "\r\n"
                + (signature == null ? "" : "X-Api-Signature: " + signature + "\r\n")
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n" + body;
    }

    /** A signed POST to this test's server, as the library's requests run: what its listener got. */
    private String post() throws Exception {
        // createResult passes the raw body through, so a success reports exactly the body the
        // client read.
        SignedPostRequest<String> request = new SignedPostRequest<String>(context,
                new URL("http", "127.0.0.1", server.getLocalPort(), ShopHost.shop().getRoute() + "rules")) {
            @Override
            protected String createResult(BaseHttpResponse response) {
                return response.getBody();
            }
        };
        List<String> out = new ArrayList<>();
        // The error listener records the status code followed by the exception's simple name if
        // there is one, otherwise the server message; onSuccess records "ok " plus the result.
        new AsyncHttpRequest<String>(status -> out.add(status.getStatusCode() + " "
                + (status.hasException() ? status.getException().getClass().getSimpleName() : status.getServerMessage()))) {
            @Override
            protected void onSuccess(String result) {
                out.add("ok " + result);
            }
        }.execute(request);
        // execute returns before the outcome arrives; the first entry in out is the only one
        // expected.
        assertTrue(ShopHost.until(() -> !out.isEmpty(), 10000));
        return out.get(0);
    }

    /** The headers the stand-in got with one ticket sync request. */
    private Map<String, String> headersOfASync() throws Exception {
        // Looks only at requests recorded after this point, so earlier syncs in the test cannot be
        // mistaken for this one.
        int before = ShopHost.shop().received.size();
        AnonymousTicketRequest request = AnonymousTicketRequest.create(context, new AnonymousTickets(new ArrayList<>()));
        request.setAutoLogout(false);
        try {
            request.execute();
        } catch (HttpResponseException e) {
            // the stand-in's answer is not the point here
        }
        // In each recorded request map the empty key holds the request line, method and path
        // together.
        String sync = "POST " + ShopHost.shop().getRoute() + ShopHost.shop().paths.get("getSyncUrl");
        for (Map<String, String> received : ShopHost.shop().received.subList(before, ShopHost.shop().received.size())) {
            if (received.get("").equals(sync)) {
                return received;
            }
        }
        throw new AssertionError("no sync request arrived");
    }

    // HMAC-SHA512 keyed with ShopHost.SECRET, written as lower-case hex with two digits per byte;
    // the tests nest it, an HMAC of the body's HMAC joined with the date and content type by "|".
    private static String hmac(String value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(ShopHost.SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff turns the signed byte into 0..255, so, for example, byte -1 prints
            // as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
