/*
 * Checked I/O exception raised by the DBF package, optionally carrying a message.
 */
package com.ixrotor.javadbf;

import java.io.IOException;

public class DBFException extends IOException {

    public DBFException() {
    }

    public DBFException(String message) {
        super(message);
    }
}
