/*
 * Requests and deletes upload slots through uploadmanager endpoints, and reads a local UTF-8 text
 * file into one string. A slot id returned by newUploadSlot is the value that deleteSlot takes.
 */
package net.galsazo.restapiclient.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;

public class UploadApi {
    
    /**
     * Request a new upload slot.
     * @return id of the new slot
     */
    public  static String newUploadSlot(PfxClient client) throws PfxClientException {
    BaseMap responseMap = client.post("uploadmanager.newuploadslot", null); 
    List<BaseMap> responseData = responseMap == null ? null : responseMap.getListValue("data");
    String slotId=null;
    // A null response or data list gives a null id; otherwise the id is read from the first data
    // entry only.
    if (responseData != null) {  
            BaseMap baseMap = responseData.get(0);
            if (baseMap != null) {
                slotId = baseMap.getStringValue("id");
            }
        }
    return slotId;    
    }
    
  /**
     * Delete an upload slot.
     */
    public static List<BaseMap> deleteSlot(PfxClient client, final String slotID) throws PfxClientException { 
    BaseMap responseMap = client.post("uploadmanager.deleteslot/"+slotID, null); 
    return responseMap == null ? null : responseMap.getListValue("data");
    }
    
    /**
     * readFile
     * @param filePath
     * @return String with file content
     * @throws IOException 
     */
    public static  String readFile(Path filePath) throws IOException {
        final StringBuilder sb = new StringBuilder();
        // Files.lines splits on \n, \r\n or \r, and each line gets a trailing \n, so "a\r\nb"
        // becomes "a\nb\n" and an empty file gives "". Try-with-resources closes the file.
        try (Stream<String> lines = Files.lines(filePath, StandardCharsets.UTF_8)) {
            lines.forEach(s->sb.append(s).append("\n"));
        }
        return sb.toString();
    }
}
