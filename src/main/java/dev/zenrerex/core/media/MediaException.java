package dev.zenrerex.core.media;

import java.io.IOException;

/** A media file that can't be used; the message is shown to the user. */
public class MediaException extends IOException {
    public MediaException(String message) {
        super(message);
    }

    public MediaException(String message, Throwable cause) {
        super(message, cause);
    }
}
