/*
 * Receives a downloaded file's name and content stream to process it.
 */
package net.galsazo.restapiclient.client;

import java.io.IOException;
import java.io.InputStream;

public interface FileDownloadHandler
{
    void handle(String filename, InputStream inputStream) throws IOException;
}
