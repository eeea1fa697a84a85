package afzkl.development.mVideoPlayer.thetvdb;

import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * TheTVDB's list of mirrors, read from <base>/api/<key>/mirrors.xml. Each mirror's typemask tells
 * what it serves: TYPE_XML, TYPE_BANNER and TYPE_ZIP.
 */
public class Mirrors {

	public static final int TYPE_XML = 1;
	public static final int TYPE_BANNER = 2;
	public static final int TYPE_ZIP = 4;

	private static final String BASE_URL = System.getProperty("mvideoplayer.thetvdb", "http://thetvdb.com");

	private ArrayList<String> mPaths = new ArrayList<String>();
	private ArrayList<Integer> mTypes = new ArrayList<Integer>();
	private Random mRandom = new Random();

	/**
	 * Reads the list over the network. When it can't be read, the base address serves every type.
	 */
	public Mirrors(String apiKey) {
		try {
			NodeList mirrors = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(BASE_URL + "/api/" + apiKey + "/mirrors.xml").getElementsByTagName("Mirror");
			for (int i = 0; i < mirrors.getLength(); i++) {
				Element m = (Element) mirrors.item(i);
				String path = m.getElementsByTagName("mirrorpath").item(0).getTextContent().trim();
				mTypes.add(Integer.valueOf(m.getElementsByTagName("typemask").item(0).getTextContent().trim()));
				mPaths.add(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A mirror that serves the type, picked at random, without a trailing slash.
	 */
	public String getMirror(int type) {
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < mPaths.size(); i++) {
			if ((mTypes.get(i) & type) != 0)
				paths.add(mPaths.get(i));
		}
		String path = paths.isEmpty() ? BASE_URL : paths.get(mRandom.nextInt(paths.size()));
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
