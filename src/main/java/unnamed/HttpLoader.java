/*
 * Sends one HTTP request through MIDP's Connector, either directly or through a proxy, and keeps
 * the whole response body in data. sendText and sendBytes store the target and body, clear the
 * shared static command and call run on the caller's own thread. run writes the body, requires
 * status 200, reads the response and closes the connection. Any failure goes to reportError, which
 * closes what is open and passes a numeric reason to the listener's setNetError. getResponseText
 * decodes data with encoding.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpLoader implements Runnable
{
	public BattleCanvas listener;
	public String url, method, encoding = "utf-8";
	public int bufferSize = 5120;
	public InputStream input;
	public OutputStream output;
	public HttpConnection connection;
	
	public byte[] data;
	
	public static final byte 
		IDLE = 0, 
		FETCHING = 1, 
		INTERRUPTED = 2;
	
	/**
	 * FETCHING while a send is in progress; run and reportError set it back to IDLE, and
	 * readResponse sets INTERRUPTED while paused.
	 */
	public byte state = IDLE;
	
	public static final byte 
		NONE = -1 , 
		STOP = 0,
		INTERRUPT = 2;
	
	/**
	 * command is static, so abort() and any INTERRUPT request reach every loader at once. It is
	 * volatile, so a loader waiting in readResponse sees a change made by another thread.
	 */
	public static volatile byte command;
	
	private String postText=null;
	private byte[]postBytes=null;
	public int offset,length;
	
	public HttpLoader(BattleCanvas listener) {
		// command is static, so creating a loader also clears a STOP or INTERRUPT left on any
		// other loader.
		command = NONE;
		this.listener = listener;
	}
	
	public final void sendText(String method, String url, String text) {
 		this.url = url;
		this.method = method.toUpperCase();
		postText = text;
		command = NONE;
		state = FETCHING;
		// run executes on this thread, so the call returns only after the request has finished or
		// failed.
		run();
	}
	
	public final void sendBytes(String method, String url, byte[] bytes, int offset, int length) {
 		this.url = url;
		this.method = method.toUpperCase();
		postBytes = bytes;
		command = NONE;
		state = FETCHING;
		// offset and length select the slice of bytes that run writes for POSTBYTES.
		this.offset = offset;
		this.length = length;
		run();
	}
	
	public static final void abort() {
		command = STOP;
	}
	
	public static final void logError(final Exception exception) {
		exception.toString();
	}
	
	public static byte useProxy = 0;
	/**
	 * Requests on one loader run one at a time because the method is synchronized.
	 */
	public final synchronized void run()
	{ 
		try
		{
			if (useProxy == 1) {
				// route the request through the gateway proxy, passing the real host in a header
				connection = (HttpConnection) Connector.open("http://10.0.0.172:80/" + getPath(url));
				connection.setRequestProperty("X-Online-Host", getHost(url));
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			} else {
				connection = (HttpConnection) Connector.open(url);
			}
			if ("POST".equals(method))
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("User-Agent", "Mozilla/4.0");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// The header gives the byte length in the chosen encoding, also for a Chinese user name.
				final byte[] body = postText.getBytes(encoding);
				// For example, a user name of two Chinese characters is 2 chars but 6 bytes in
				// UTF-8, so the header uses body.length.
				connection.setRequestProperty("Content-Length", Integer.toString(body.length));

				output = connection.openOutputStream();
				output.write(body);
			} 
			else if ("POSTBYTES".equals(method))
			{
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("User-Agent", "Mozilla/4.0");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				output = connection.openOutputStream();
				output.write(postBytes, offset, length);
			}
			output.close();
			output=null;
			
			int status = connection.getResponseCode();
			
			if (status != HttpConnection.HTTP_OK) {
				// Each failure stage passes its own code (10 to 13), so the listener can tell
				// where the request failed.
				reportError((byte)13);
				return;
			}
		}
		catch (Exception ex)
		{
			  reportError((byte)10);
			  ex.toString();
			  logError(ex);
			  return;
		}
		
		try {
			input=connection.openInputStream();
			connection.getType();
			connection.getLength();
			
			readResponse(input);
			
			input.close();
			input=null;
		} catch (Exception ex) {
			reportError((byte)11);
			return;
		}
		
		try {
			connection.close();
			connection=null;
		} catch (Exception ex) {
			reportError((byte)12);
			return;
		}
		
		state = IDLE;
		
	}
	
	public final String getResponseText()
	{
		try
		{
			return new String(data,encoding);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	private final void readResponse(final InputStream inputStream) 
			throws IOException {	
		
		final byte[] buffer=new byte[bufferSize];
		int i=0, total=0;
		// data starts empty, so a response with no body leaves a zero-length array and not the
		// previous response.
		data=new byte[0];

		// The loop stops on end of stream (-1) and also on a read that returns 0.
		while ((i = inputStream.read(buffer)) > 0) {
			total+=i;
			
			// Interruption! 
			if (command==INTERRUPT)
			{
				state = INTERRUPTED;
				// The read waits here, checking every 100 ms, until another thread sets command to
				// something other than INTERRUPT.
				while (command == INTERRUPT)
				{
					try { 
						Thread.sleep(100);
					} catch (Exception ex) { continue; }
				}
			}
			if (command==STOP)
			{
				state = IDLE;
				// The chunk just read is dropped, so data holds only the chunks copied before the
				// stop.
				break;
			}
			
			final int offset=data.length;
			// Each chunk costs a full copy of what was already read, so the total copying grows
			// with the square of the response size.
			final byte[] newArray=new byte[offset+i];
			
			System.arraycopy(data,0,newArray,0,offset);
			System.arraycopy(buffer,0,newArray,offset,i);
			
			data=newArray;
		}
	}
	
	private static final String getPath(final String fullUrl)
	{
		final int offset=fullUrl.indexOf("/",8)+1;
		return offset == 0 ? "" : fullUrl.substring(offset);
	}
	private static final String getHost(final String fullUrl)
	{
		final int st=7,offset=fullUrl.indexOf("/",8);
		return offset < 0 ? fullUrl.substring(st) : fullUrl.substring(st, offset);
	}
	
	/** Percent-encodes a query value as UTF-8; letters, digits and -_.* stay as they are. */
	public static final String encodeQuery(final String value) {
		final StringBuffer out = new StringBuffer();
		try {
			final byte[] bytes = value.getBytes("utf-8");
			for (int i = 0; i < bytes.length; i++) {
				final int b = bytes[i] & 0xff;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
					out.append((char) b);
				} else {
					// Any other byte becomes two hex digits, so a space (0x20) gives "%20".
					out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
				}
			}
		} catch (Exception ex) {
			logError(ex);
		}
		return out.toString();
	}
	
	private final void reportError(byte reason) {
		// abort sets the static command to STOP, which also stops any other loader that is
		// reading.
		abort();
		// A failed request closes what it opened, so no stream or connection is left open.
		try { if (output != null) output.close(); } catch (Exception ex) { logError(ex); }
		try { if (input != null) input.close(); } catch (Exception ex) { logError(ex); }
		try { if (connection != null) connection.close(); } catch (Exception ex) { logError(ex); }
		output = null;
		input = null;
		connection = null;
		listener.setNetError(reason);
		state = IDLE;
	}
	
}
