/*
 * Empty class with no members, used as the request parameter type of WebCallback.invoke.
 */
package com.lantetix.utils;

public class WebRequest {
}
