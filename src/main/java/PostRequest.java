import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Gauge;

/**
 * PostRequest implements a generic HTTP Post operation, wrapping
 * the raw HttpConnection calls needed to create a 
 * simple Post connection.
 *
 */
public final class PostRequest {
    /**
     * Volatile because cancel runs on another thread and the reader thread below sets
     * responseReceived and error.
     */
    private volatile boolean cancelled, responseReceived;
    private HttpConnection connection = null;
	private DataInputStream input = null;
    private DataOutputStream output = null;
    private volatile IOException error = null;
    private String url = null;
    private String userAgent = null;

    /**
     * Creates a new PostRequest.
     * @param host Host to post to.
     * @param version Client version used in the User-Agent header.
     */
    public PostRequest(String host, String version) {
    	url = host;
        userAgent = "LJ2ME/" + version + " (MIDP-1.0; CLDC-1.0; J2ME)";
    }

	/** Helper method that cancels I/O operations
     */
    public final void cancel() {
        try {
            cancelled = true;
            // Closing from another thread makes blocked I/O in doPost fail; the catch there
            // reports it as a cancel because the flag is already set.
            if(connection != null) connection.close();
        } catch(IOException e) {}
    }

    /**
    * Performs a post request over an HttpConnection.
    * Allows for client cancellation through the canceled flag.
    * @param postParams Parameters for the post.
    * @return Content returned from the server.
    * @exception LjException in case of I/O errors.
    */
    public final String post(String postParams) throws LjException {
        // Cleared so a cancel left over from an earlier request does not stop this one.
        cancelled = false;
        return doPost(postParams);
    }

    private String doPost(String postParams) throws LjException {
        String response = null;

        try {
            Gauge progressGauge = LoaderScreen.getProgressGauge();
            progressGauge.setValue(1);

            // Open the connection
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, false); 

            // A cancel that arrived while open blocked found no connection to close, so the flag
            // is checked here.
            if (cancelled)
                throw new LjException((short) 5);

            if (connection == null)
                throw new LjException((short) 1, "Unable to connect");

            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "text/plain");

            progressGauge.setValue(2);

            // Open an output stream to the connection, and write the post parameters
			output = connection.openDataOutputStream();
        
            progressGauge.setValue(3);

			// getBytes uses the platform encoding, so the parameters should already be URL-encoded
			// ASCII.
			output.write(postParams.getBytes());
            
            if (cancelled)
                throw new LjException((short) 5);

            progressGauge.setValue(4);

            // Open an input stream from the connection, use it to read a response, if any
            responseReceived = false;
            // Opening the input stream blocks until the server answers, so it runs on its own
            // thread while the loop below checks for a cancel every 300 ms.
            new Thread() {
                    public void run() {
                        try {
                            input = connection.openDataInputStream();
                            responseReceived = true;
                        } catch (IOException ioe) { error = ioe; }
                    }
            }.start();
            
            progressGauge.setValue(5);
            
            while (!responseReceived) {
                try {
                    Thread.sleep(300);
                } catch (Exception e) {}

                // Rethrown here so the IOException catch below maps it like any other I/O failure.
                if (error != null)
                    throw error;

                if (cancelled)
                    throw new LjException((short) 5);
            }
            
            progressGauge.setValue(6);

            if (connection.getResponseCode() != 200) {
                throw new LjException((short) 2, connection.getResponseMessage());
            }

            if(!connection.getType().startsWith("text/plain")) {
                throw new LjException((short) 3, connection.getType());
            }

            progressGauge.setValue(7);
            
            StringBuffer outBuf = new StringBuffer();

            int c;
            // Each byte becomes one char with no charset decoding, the same byte-per-char form
            // that decodeUtf8 takes.
            while((c = input.read()) != -1) {
                outBuf.append((char)c);
                if (cancelled)
                    throw new LjException((short) 5);
            }

            response = outBuf.toString();


            progressGauge.setValue(8);
        } catch (IOException ioe) {
            if (cancelled)
                throw new LjException((short) 5);
            else
                throw new LjException((short) 1, ioe.getMessage());
        } catch(NullPointerException npe) {
            if (cancelled)
                throw new LjException((short) 5);
            else
                throw npe;
        } finally {
            // closed on every path, also after an error or a cancel
            try { if(output != null) output.close(); } catch(IOException e) {}
            try { if(input != null) input.close(); } catch(IOException e) {}
            try { if(connection != null) connection.close(); } catch(IOException e) {}
            // Cleared so a later cancel does not close a finished connection and the next post
            // starts from null.
            input = null;
            output = null;
            connection = null;
            System.gc();
        }

        return response;
    }
}
