/*
 * Declares an empty package-private class with no members.
 */
package com.lantetix.download;

final class DownloadUtils {
}
