/*
 * Stand-in for the nanotasks library's BackgroundWork (not served here): work run off the main thread.
 */
package com.nanotasks;

public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
