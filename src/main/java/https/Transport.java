package https;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 * Interface declaring methods to be implemented by objects responsible for transporting data.
 */
public interface Transport {

    /**
     * Clean up medium over which the data is transported.
     */
    void cleanUp();

    /**
     * Set the read timeout.
     *
     * @param timeoutMillis desired read timeout
     */
    void setReadTimeout(int timeoutMillis);

    /**
     * Get any errors that were encountered during SSL handshake.
     *
     * @return error log from SSL handshake. May be an empty String.
     */
    String getSslPolicyErrors();

    /**
     * Read data from the network and return it as a String.
     *
     * @return data that was read.
     * @throws IOException if there is an error reading from the stream.
     */
    String readString() throws IOException;

    /**
     * Write the given Document object to the network.
     *
     * @param xmlDoc XML Document object that will be written as a string to the network.
     */
    void writeDocument(Document xmlDoc);

    /**
     * Read data from the network and return it as a Document object.
     *
     * @return data that was read.
     */
    Document readDocument();
}
