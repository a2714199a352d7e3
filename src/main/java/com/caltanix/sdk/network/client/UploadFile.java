package com.caltanix.sdk.network.client;

import androidx.annotation.Nullable;

/** Raw bytes plus basic multipart hints. */
public final class UploadFile {
    /** Multipart form field name (e.g. {@code "file"}). */
    @Nullable
    public String fieldName;
    /** Original file name. */
    @Nullable
    public String fileName;
    /** MIME type, e.g. {@code image/jpeg}; may be {@code null}. */
    @Nullable
    public String mimeType;
    /** Raw payload (plaintext) bytes. */
    @Nullable
    public byte[] data;
}
