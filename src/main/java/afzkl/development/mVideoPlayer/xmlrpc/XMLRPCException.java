package afzkl.development.mVideoPlayer.xmlrpc;

/**
 * An XML-RPC call that failed: a fault from the server, or an answer that could not be read.
 */
@SuppressWarnings("serial")
public class XMLRPCException extends Exception {

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
