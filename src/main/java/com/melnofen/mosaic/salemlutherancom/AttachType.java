/*
 * Sorts an attachment into image, PDF or other, first by its MIME content type and then by its
 * file-name extension. It maps each kind to an icon drawable, so DetectAttachType's result can go
 * straight into ResourceForAttachType.
 */
package com.melnofen.mosaic.salemlutherancom;

import java.util.Locale;

public class AttachType {

    public enum AttachmentType {
        IMAGE, PDF, OTHER
    }

    /** Classifies an attachment by its content type, else by its file name. Never null. */
    public static AttachmentType DetectAttachType(String contentType, String fileName) {
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        // The content type is checked first. The regex must match the whole lowercased name, so
        // "Scan.JPEG" is an image but "a.png.txt" is not.
        if (type.startsWith("image/") || name.matches(".*\\.(png|jpe?g|gif|bmp|webp)")) {
            return (AttachmentType.IMAGE);
        } else if (type.equals("application/pdf") || name.endsWith(".pdf")) {
            return (AttachmentType.PDF);
        }
        return (AttachmentType.OTHER);
    }

    /**
     * A null type would make the switch throw NullPointerException; DetectAttachType never returns
     * null.
     */
    public static int ResourceForAttachType(AttachmentType type) {
        switch (type) {
            case IMAGE:
                return (R.drawable.ic_attach_image);
            case PDF:
                return (R.drawable.ic_attach_pdf);
            default:
                return (R.drawable.ic_attach_file);
        }
    }
}
