/*
 * Runs OpenSubtitlesApi and XMLRPCClient against StubServer. It checks the parsed fields of a
 * search and how failures surface: a server fault as XMLRPCException, a refused connection as
 * IOException.
 */
package afzkl.development.mVideoPlayer.subsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import afzkl.development.mVideoPlayer.xmlrpc.XMLRPCClient;
import afzkl.development.mVideoPlayer.xmlrpc.XMLRPCException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OpenSubtitlesApiTest {

	@Before
	public void startServer() throws Exception {
		StubServer.start();
	}

	@Test
	public void logInAndSearchForALanguage() throws Exception {
		// The query is passed already joined with "+", and "swe" restricts results to that
		// language.
		ArrayList<SubSearchResult> results = new OpenSubtitlesApi().search(RuntimeEnvironment.getApplication(),
				"The+Matrix", "swe");
		assertEquals(1, results.size());
		SubSearchResult r = results.get(0);
		assertEquals("swe", r.getLanguageId());
		assertEquals("Swedish", r.getLanguageName());
		assertEquals("The Matrix", r.getMovieName());
		assertEquals("The.Matrix.1999.720p.BluRay.x264", r.getReleaseName());
		assertEquals("the.matrix.swe.srt", r.getSubFileName());
		// The IMDb id comes without the tt prefix.
		assertEquals("0133093", r.getImdbId());
	}

	@Test
	public void faultIsXMLRPCExceptionAndNoConnectionIOException() throws Exception {
		try {
			// The stub server does not serve this method and answers with a fault.
			new OpenSubtitlesApi().getSubLanguages();
			fail();
		} catch (XMLRPCException e) {
			// GetSubLanguages is not served.
		}
		// Binding to port 0 picks a free port; closing it at once leaves nothing listening there,
		// so the connection is refused.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		try {
			// The call goes straight to that port, and the test expects an IOException rather than
			// an XMLRPCException.
			new XMLRPCClient(URI.create("http://127.0.0.1:" + socket.getLocalPort() + "/xml-rpc")).callEx("LogIn",
					new Object[] { "", "", "en", "mVideoPlayer" });
			fail();
		} catch (IOException e) {
			// SubtitleSearchActivity tells a network failure apart from a fault.
		}
	}
}
