/*
 * Exercises the static Utilities helpers under Robolectric: HTTP requests against a local
 * HttpServer, text and URL codecs, asset reading and byte decryption, image download and device
 * queries. Tests that need the network call serve(), which starts a server on a free loopback port
 * and records its address in base, and stop() shuts it down after each test. The /echo path
 * answers with the method, URI, chosen request headers and body joined by '|', so each assertion
 * reads what Utilities actually sent. The header values come from Utilities' static setters and
 * persist across calls until they are changed or cleared.
 */
package belrafen.igb.billing.ut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Robolectric's application, used for assets, system services and the content resolver.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve(); it stays null in tests that never start a server, which stop() allows
     * for.
     */
    HttpServer server;
    /**
     * Scheme, host and the port picked at start; request URLs and redirect targets are built on
     * it.
     */
    String base;

    /**
     * Sends the status and body, then closes the exchange; HttpServer treats a length of 0 as a
     * chunked response, so the empty redirect bodies go out with no bytes.
     */
    static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Drains the stream fully into memory; used for request bodies and for the asset served as the
     * logo.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A server on 127.0.0.1: /echo answers with what it was sent; it also serves as the proxy. */
    void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                // base is filled in after start, so the Location header is built when a request
                // arrives, not when the handler is made.
                exchange.getResponseHeaders().add("Location", base + "/echo");
                answer(exchange, 302, new byte[0]);
            } else if (path.equals("/hop")) {
                // Port 1 refuses a direct connection: only the proxy can follow this redirect.
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:1/echo");
                answer(exchange, 302, new byte[0]);
            } else if (path.equals("/big")) {
                // 5000 zero bytes, long enough to show the length cap in executeHttpRequest.
                answer(exchange, 200, new byte[5000]);
            } else if (path.equals("/big5")) {
                answer(exchange, 200, "\u8c46\u8150".getBytes("BIG5"));
            } else if (path.equals("/logo.png")) {
                answer(exchange, 200, read(app.getAssets().open("qme.png")));
            } else if (path.equals("/echo")) {
                // A header that was not sent prints as null through string concatenation, which is
                // what assertions such as '|null|' check for.
                String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + "|" + exchange.getRequestHeaders().getFirst("User-Agent")
                        + "|" + exchange.getRequestHeaders().getFirst("X-IGB-GOOGLE-ACCOUNT")
                        + "|" + exchange.getRequestHeaders().getFirst("X-IGB-ISP")
                        + "|" + exchange.getRequestHeaders().getFirst("X_UP_SUBNO")
                        + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
                        + "|" + new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                answer(exchange, 200, echo.getBytes(StandardCharsets.UTF_8));
            } else {
                // Any other path, e.g. /nothing, gets a 404, so failure handling can be checked.
                answer(exchange, 404, "missing".getBytes());
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    @Test
    public void httpRequestsCarryTheHeadersAndBodies() throws Exception {
        serve();
        // These setters keep static state: each later request carries the same user agent,
        // account, ISP and subscriber headers until they are changed.
        Utilities.setMyUserAgrnt("Violet/1.0");
        Utilities.setUserAccInfo("player@example.com");
        Utilities.setUserSIMOP("46692");
        Utilities.setTccUid("0912");
        // The subscriber header is the id from setTccUid followed by a fixed suffix; a GET (second
        // argument 0) sends no Content-Type and no body, so those fields echo as null and empty.
        assertEquals("GET /echo|Violet/1.0|player@example.com|46692|0912_upldb.carrier.example|null|",
                Utilities.executeHttpRequest(base + "/echo", 0, 1));
        Utilities.clearTccUid();
        // Once the id is cleared, the subscriber header is left out while the ISP header stays.
        assertTrue(Utilities.executeHttpRequest(base + "/echo", 0, 1).contains("|46692|null|"));

        // With method 1 the query string is moved into a POST body with a form content type.
        assertTrue(Utilities.executeHttpRequest(base + "/echo?a=1&b=2", 1, 1)
                .endsWith("|application/x-www-form-urlencoded; charset=UTF-8|a=1&b=2"));
        // A query that is not name=value pairs is sent as the body unchanged, here including a
        // non-ASCII character.
        assertTrue(Utilities.executeHttpRequest(base + "/echo?{\"a\":\"\u8c46\"}", 1, 1).endsWith("|{\"a\":\"\u8c46\"}"));
        assertTrue(Utilities.executeHttpRequest(base + "/moved", 0, 0).startsWith("GET /echo|"));
        // A POST redirected to an address without a query follows it as a GET.
        assertTrue(Utilities.executeHttpRequest(base + "/moved?a=1", 1, 1).startsWith("GET /echo|"));
        // The same server doubles as the proxy: .invalid names never resolve, so any reply means
        // the request went through the proxy, which sees the absolute URI on the request line.
        int port = server.getAddress().getPort();
        assertTrue(Utilities.executeHttpRequest("http://violet.invalid/echo", "http", "127.0.0.1", port, 0, 1)
                .startsWith("GET http://violet.invalid/echo|"));
        // The redirect to port 1 can only succeed through the proxy, so the echoed absolute URI
        // shows that redirects keep using it.
        assertTrue(Utilities.executeHttpRequest("http://violet.invalid/hop", "http", "127.0.0.1", port, 0, 1)
                .startsWith("GET http://127.0.0.1:1/echo|"));
    }

    @Test
    public void httpResultsFailCapAndDecode() throws Exception {
        serve();
        // Both an HTTP error status and a refused connection come back as null rather than as an
        // exception.
        assertNull(Utilities.executeHttpRequest(base + "/nothing", 0, 1));
        assertNull(Utilities.executeHttpRequest("http://127.0.0.1:1/", 0, 1));
        // A fourth argument caps the returned text: 5000 bytes in, 100 characters out; without it
        // all 5000 come back.
        assertEquals(100, Utilities.executeHttpRequest(base + "/big", 0, 3, 100).length());
        assertEquals(5000, Utilities.executeHttpRequest(base + "/big", 0, 3).length());
        // With a third argument of 2, the BIG5 bytes from /big5 decode back to the two characters
        // the server encoded.
        assertEquals("\u8c46\u8150", Utilities.executeHttpRequest(base + "/big5", 0, 2));
        // A POST whose pair has no '=' cannot be sent.
        assertNull(Utilities.executeHttpRequest(base + "/echo?a", 1, 1));
    }

    @Test
    public void textCodecs() {
        // Empty fields between and after separators are kept: a&&b yields three tokens, and a&
        // yields two.
        assertArrayEquals(new String[] { "a", "", "b" }, Utilities.stringTokenize("a&&b", '&'));
        assertArrayEquals(new String[] { "a", "" }, Utilities.stringTokenize("a&", '&'));
        // Empty input yields null, not an empty array.
        assertNull(Utilities.stringTokenize("", '&'));
        // Left-pads with zeros to the width given; a number already wider, such as 1234 for width
        // 2, is kept whole.
        assertEquals("007", Utilities.TurnStrNumber(7, 3));
        assertEquals("1234", Utilities.TurnStrNumber(1234, 2));

        String tofu = "\u8c46\u8150 a-b";
        // UTF-8 bytes become %XX escapes and the space becomes '+', while '-' passes through.
        assertEquals("%E8%B1%86%E8%85%90+a-b", Utilities.dojaURLEncode(tofu, "UTF-8"));
        assertEquals(tofu, Utilities.dojaURLDecode(Utilities.dojaURLEncode(tofu, "UTF-8"), "UTF-8"));
        // Round trips hold for either charset as long as encode and decode use the same one.
        assertEquals(tofu, Utilities.dojaURLDecode(Utilities.dojaURLEncode(tofu, "BIG5"), "BIG5"));
        // Malformed escapes and raw non-ASCII characters both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Utilities.dojaURLDecode("%zz", "UTF-8"));
        assertThrows(IllegalArgumentException.class, () -> Utilities.dojaURLDecode("\u8c46", "UTF-8"));

        // Each character becomes a decimal character reference, which is then URL-encoded: 'A' is
        // &#65; and U+8C46 is 0x8C46 = 35910, giving &#35910;.
        assertEquals("%26%2365%3B%26%2335910%3B", Utilities.doUNCode("A\u8c46"));
        // Two length bytes, big-endian 0 and 2, come before the two UTF-8 bytes.
        assertArrayEquals(new byte[] { 0, 2, 'a', 'b' }, Utilities.getUTF8Bytes("ab"));
    }

    @Test
    public void assetsOpenAndDecrypt() throws Exception {
        // The static asset manager has to be set before any asset helper is called.
        Utilities.ut_assets = app.getAssets();
        DataInputStream in = Utilities.openDataInputStream("qme.png");
        byte[] data = read(in);
        // Byte 1 of a PNG file is 'P' from its signature, which shows the raw asset bytes arrive
        // unchanged.
        assertEquals('P', data[1]);
        // A missing asset yields null.
        assertNull(Utilities.openDataInputStream("nothing.png"));

        byte[] key = read(app.getAssets().open("qme1.png"));
        byte[] decrypted = Utilities.GetDecryptData("qme.png", "qme1.png");
        assertEquals(data.length, decrypted.length);
        // Each byte is reduced by the key byte at the same position modulo the key length; with a
        // 3-byte key, for example, byte 5 uses key[2]. The expected values use byte arithmetic, so
        // wrap-around matches.
        for (int i = 0; i < data.length; i++) assertEquals((byte) (data[i] - key[i % key.length]), decrypted[i]);
        // Without a key file the data comes back undecrypted.
        assertArrayEquals(data, Utilities.GetDecryptData("qme.png", "nothing.key"));
    }

    @Test
    public void imagesDownload() throws Exception {
        serve();
        Bitmap logo = Utilities.getURLBitmap(base + "/logo.png");
        // qme.png, served as /logo.png, decodes to 200 by 100 pixels.
        assertEquals(200, logo.getWidth());
        assertEquals(100, logo.getHeight());
        // An address that cannot be parsed yields null.
        assertNull(Utilities.getURLBitmap("no address"));
    }

    @Test
    public void deviceFacts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100 total, 50 free and 25 available blocks for the external storage directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 25);
        assertTrue(Utilities.isSdPresent());
        // Space is reported in kilobytes from the available blocks, 25 here, not from the 50 free
        // ones.
        assertEquals(25 * ShadowStatFs.BLOCK_SIZE / 1024f, Utilities.availableSpaceInSD(), 0);
        assertEquals(100 * ShadowStatFs.BLOCK_SIZE / 1024f, Utilities.totalSpaceInSD(), 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(Utilities.isSdPresent());
        // Without mounted storage, both sizes are 0.
        assertEquals(0f, Utilities.availableSpaceInSD(), 0);
        assertEquals(0f, Utilities.totalSpaceInSD(), 0);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", Utilities.getDeviceID(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", Utilities.getAndroidID(app));
        // The UUID stays the same for one ANDROID_ID and changes when that id changes.
        String uuid = Utilities.getUUID(app);
        assertEquals(uuid, Utilities.getUUID(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "c3d4");
        assertNotEquals(uuid, Utilities.getUUID(app));
        assertEquals(35, Utilities.androidVersion());

        long start = System.nanoTime();
        Utilities.sleep(50);
        // 50 ms is 50,000,000 ns; the check only bounds the wait from below.
        assertTrue(System.nanoTime() - start >= 50_000_000L);
    }
}
