/*
 * Feeds raw request heads to Parser.parseRequest through a fresh Transaction and checks what it
 * stores. That covers the method, the URI still percent-encoded and the HTTP minor version. Header
 * names are case-insensitive, and repeated headers keep their order with trimmed values; cookies
 * are checked too. A request line without a version, or a header line without a colon, is expected
 * to throw ParseException. HttpCode lookups by number are checked as well.
 */
package com.motorola.httpserver.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.ParseException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParserTest {

    private static Transaction parse(String head) throws Exception {
        Parser.init();
        Transaction t = new Transaction();
        // ISO-8859-1 turns each char into one byte, so the length passed with the array equals the
        // string's length.
        byte[] b = head.getBytes("ISO-8859-1");
        t.setRequestHeaderArray(b, b.length);
        Parser.parseRequest(t);
        return t;
    }

    @Test
    public void parsesRequestLineHeadersAndCookies() throws Exception {
        Transaction t = parse("DELETE /http/?url=a%2Fb HTTP/1.0\r\nhost:  h:1 \r\nX-A: 1\r\nx-a: 2\r\n"
                + "Cookie: s=1; bad; t = 2\r\n\r\n");
        assertSame(RequestType.DELETE, t.getRequestType());
        assertEquals("/http/?url=a%2Fb", t.getUri().toString());
        assertEquals(0, t.getHttpMinorVer());
        assertEquals("h:1", t.getHeaders().getHeaderValue("HOST"));
        assertArrayEquals(new String[]{"1", "2"}, t.getHeaders().getHeaderValues("x-a"));
        // The bare "bad" part is expected to be dropped and the spaces around "=" trimmed, leaving
        // s=1 and t=2.
        assertEquals(2, t.getCookies().size());
        assertEquals("t=2", t.getCookies().get(1).getName() + "=" + t.getCookies().get(1).getValue());
        Transaction lower = parse("get / HTTP/1.1\r\nA: b\r\n\r\n");
        // Methods are matched case-sensitively: lower-case get is expected to give UNKNOWN, and a
        // request with no Cookie header gives a null cookie list rather than an empty one.
        assertEquals("UNKNOWN", lower.getRequestType().type());
        assertNull(lower.getCookies());
    }

    @Test
    public void rejectsMalformedLines() throws Exception {
        for (String head : new String[]{"GET /\r\n\r\n", "GET / HTTP/1.1\r\nno colon\r\n\r\n"}) {
            try {
                parse(head);
                fail(head);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void statusCodesCarryReasonAndAreNeverNull() {
        assertSame(HttpCode.NOT_FOUND, HttpCode.code(404));
        assertEquals("Partial Content", HttpCode.code(206).message());
        assertEquals("502 Bad Gateway", HttpCode.code(502).code() + " " + HttpCode.code(502).message());
        // 599 has no named constant, yet code() is expected to return an object carrying that
        // number.
        assertEquals(599, HttpCode.code(599).code());
    }
}
