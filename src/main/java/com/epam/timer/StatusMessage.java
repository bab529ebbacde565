/*
 * Gson target for status payloads; value sets the button's checked state.
 */
package com.epam.timer;

public class StatusMessage {
    public boolean value;
}
