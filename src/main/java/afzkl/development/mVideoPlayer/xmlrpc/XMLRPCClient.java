package afzkl.development.mVideoPlayer.xmlrpc;

import java.io.IOException;
import java.net.URI;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Calls the methods of an XML-RPC server through Apache XML-RPC. A struct comes back as a
 * HashMap, an array as an Object[].
 */
public class XMLRPCClient {

	private XmlRpcClient mClient = new XmlRpcClient();
	private URI mUri;

	public XMLRPCClient(URI uri) {
		mUri = uri;
	}

	/**
	 * A network failure is thrown as the IOException it is; a fault or an unreadable answer as
	 * XMLRPCException.
	 */
	public Object callEx(String method, Object[] params) throws XMLRPCException, IOException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(mUri.toURL());
		try {
			return mClient.execute(config, method, params);
		} catch (XmlRpcException e) {
			if (e.getCause() instanceof IOException)
				throw (IOException) e.getCause();
			throw new XMLRPCException(e.getMessage(), e);
		}
	}
}
