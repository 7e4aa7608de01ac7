/*
 * Plain JUnit tests of MessageParser.parseMessage, called with a two-element array of header text
 * and body text, a character limit and true. The result is an HTML fragment inside <small> with
 * bold labels, so a < or > inside a value comes out as &lt; or &gt;.
 */
package com.prisanex.checkmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class MessageParserTest {

	private static String parse(String headers, String body, int limit) {
		return MessageParser.parseMessage(new String[] { headers, body }, limit, true);
	}

	@Test
	public void encodedWordsInHeadersAreDecoded() {
		// The second Subject line starts with a space, which makes it a folded continuation.
		// Whitespace between adjacent encoded words is dropped and an underscore means a space, so
		// the two words join into "Café au lait".
		String summary = parse("From: =?UTF-8?B?0J/RgNC40LLQtdGC?= <p@example.com>\nSubject: =?ISO-8859-1?Q?Caf=E9_au?=\n"
				+ " =?ISO-8859-1?Q?_lait?=", "", 200);
		assertTrue(summary, summary.contains("<b>From:</b> Привет &lt;p@example.com&gt;"));
		assertTrue(summary, summary.contains("<b>Subj:</b> Café au lait"));
	}

	@Test
	public void bodiesAreDecodedInTheirCharset() throws Exception {
		String qp = parse("Content-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable",
				"Caf=C3=A9 cr=\n=C3=A8me, file_name", 200);
		assertTrue(qp, qp.contains("<b>Text:</b> Café crème, file_name"));
		// The MIME encoder breaks lines every 8 chars, giving a multi-line base64 body. The
		// charset name is quoted in the header below.
		String b64 = Base64.getMimeEncoder(8, "\n".getBytes()).encodeToString("Привет, мир".getBytes("windows-1251"));
		String summary = parse("Content-Type: text/plain; charset=\"windows-1251\"\nContent-Transfer-Encoding: base64", b64, 200);
		assertTrue(summary, summary.contains("<b>Text:</b> Привет, мир"));
	}

	@Test
	public void multipartShowsFirstTextPartAndAttachmentName() {
		String summary = parse("Subject: Report\nContent-Type: multipart/mixed;\n boundary=\"XYZ\"",
				"--XYZ\nContent-Type: text/plain; charset=us-ascii\n\nSee the report\n--XYZ\n"
						+ "Content-Type: application/pdf; name=\"r.pdf\"\nContent-Disposition: attachment;"
						+ " filename=\"report.pdf\"\n\nJVBERi0=\n--XYZ--", 200);
		assertTrue(summary, summary.contains("<b>Text:</b> See the report"));
		assertTrue(summary, summary.contains("<b>Attachment:</b> report.pdf"));
	}

	@Test
	public void htmlLosesTagsAndHiddenTextAndLongTextIsCut() {
		String html = "<html><head><title>T</title><style>p{}</style></head><body><p>Hi&nbsp;there</p>"
				+ "<table><tr><td>A</td><td>B</td></tr></table></body></html>";
		String summary = parse("Content-Type: text/html; charset=us-ascii", html, 200);
		// Title and style content are dropped, &nbsp; becomes a space, and table cells are
		// separated by spaces.
		assertTrue(summary, summary.endsWith("<b>Text:</b> Hi there A B</small>"));
		summary = parse("Content-Type: text/plain", "The quick brown fox jumps", 12);
		// Limit 12 keeps "The quick br" and adds an ellipsis. A missing From header still yields
		// an empty From line.
		assertEquals("<small><b>From:</b> <br><b>Text:</b> The quick br…</small>", summary);
	}
}
