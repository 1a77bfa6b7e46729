/*
 * A checked exception with an optional message and no extra state.
 */
package com.obvemex.wallpaper.free.util;

public class AppException extends Exception {

    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }

}
