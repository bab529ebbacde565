/*
 * Plain data holder pairing a long time with a text string.
 */
package com.epam.timer;

public class Message {
    public long time;
    public String text;
}
