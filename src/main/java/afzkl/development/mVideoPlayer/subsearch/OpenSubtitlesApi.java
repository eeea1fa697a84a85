/*
 * Wraps the XML-RPC subtitle service, using a client built on a URI taken from a system property
 * or its default. search logs in anonymously first when no session token is held. It then sends
 * that token with a one-entry parameter list and turns the returned data array into
 * SubSearchResult objects, keeping only languages that LanguageUtils accepts. Every call goes
 * through invoke, which clears the token on an XML-RPC fault so that the next search starts a new
 * login.
 */
package afzkl.development.mVideoPlayer.subsearch;

import afzkl.development.mVideoPlayer.xmlrpc.XMLRPCClient;
import afzkl.development.mVideoPlayer.xmlrpc.XMLRPCException;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief The OpenSubtitles api.
 * 
 *
 */
public class OpenSubtitlesApi {

	/**
	 * @brief The URI of the api.
	 */
	private static final URI mUri = URI.create(System.getProperty("mvideoplayer.opensubtitles.api", "https://api.opensubtitles.org/xml-rpc"));
	/**
	 * @brief The session id
	 */
	private String mToken = null;
	/**
	 * Passed as the fifth LogIn argument, after the login language.
	 */
	private static final String USERAGENT = "mVideoPlayer";
	 
	private XMLRPCClient mClient = null;

	public OpenSubtitlesApi() {
		mClient = new XMLRPCClient(mUri);
	}

	/**
	 * Empty user name and password with login language "en"; login stores the token this returns.
	 */
	public void loginAnonymous() throws XMLRPCException, IOException {
		login("", "", "en");
	}

	public synchronized void login(String username, String password,
			String language) throws XMLRPCException, IOException {
		final Map<?,?> map = invoke("LogIn", username, password, language,
				USERAGENT);
		// The token is read from the reply struct and sent as the first argument of every later
		// SearchSubtitles call.
		mToken = map.get("token").toString();
	}

	public ArrayList<SubSearchResult> search(Context context, String query,
			String sublanguageid) throws XMLRPCException, IOException {
		if (mToken == null)
			loginAnonymous();

		final Map<?,?> map = invoke("SearchSubtitles", mToken,
				buildSearchParams(sublanguageid, query));
		
		HashMap[] listmap = null;
		try{
			// If "data" is not an array the cast throws, listmap stays null, and the caller gets
			// an empty list instead of an error.
			listmap = arrayStructToHashMap((Object[]) map.get("data"));
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		ArrayList<SubSearchResult> searchResult = new ArrayList<SubSearchResult>();
		if (listmap != null)
		for (HashMap<?, ?> hashMap : listmap) {
			// LanguageUtils loads the allowed-language resource array on its first call and reuses
			// it afterwards.
			if (LanguageUtils.languageIsSupported(context, hashMap
					.get("SubLanguageID").toString()))
				searchResult.add(new SubSearchResult(hashMap,
						context));
		}

		return searchResult;
	}

	public HashMap<?, ?>[] getSubLanguages() throws XMLRPCException, IOException {
		final Map<?,?> map =invoke("GetSubLanguages");
		return arrayStructToHashMap((Object[]) map.get("data"));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<?,?> invoke(String method, Object... arguments) throws XMLRPCException, IOException {
		try {
			return (Map)mClient.callEx(method, arguments);
		} catch (XMLRPCException e) {
			// drop the session so the next search logs in again
			mToken = null;
			throw e;
		}
	}

	/**
	 * A null array gives null. An element that is not a HashMap throws ClassCastException to the
	 * caller, which search catches and getSubLanguages does not.
	 */
	private HashMap<?, ?>[] arrayStructToHashMap(Object[] array) {
		if (array != null) {
			List<HashMap<?, ?>> list = new ArrayList<HashMap<?, ?>>();
			for (int i = 0; i < array.length; i++) {
				list.add((HashMap<?, ?>) array[i]);
			}
			return list.toArray(new HashMap[list.size()]);
		}
		return null;
	}

	/**
	 * The search call takes an array of structs, so the single parameter map is wrapped in a
	 * one-element list.
	 */
	private List<HashMap<String, String>> buildSearchParams(String languageId,
			String query) {
		final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		final HashMap<String, String> param = new HashMap<String, String>();
		param.put("sublanguageid", languageId);
		param.put("query", query);

		list.add(param);

		return list;
	}
}
