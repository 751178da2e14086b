/*
 * Maps a file extension to an output format ignoring case, so "xlsx" and "xls" both give XLS.
 */
package net.galsazo.restapiclient.calls;

public enum OutputType
{
    DOCX, PDF, XLS;

    public static OutputType fromFileExtension(String fileExtension) {
        String outputType = fileExtension.toUpperCase();

        return "XLSX".equals(outputType) ? XLS : valueOf(outputType);
    }
}
