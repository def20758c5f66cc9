/*
 * Declares an empty class with no fields or methods.
 */
package com.jalrolix.eafs.util;

public class LogUtil {
}
