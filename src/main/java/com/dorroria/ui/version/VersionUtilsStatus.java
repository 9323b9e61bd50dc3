/*
 * Callback contract through which a caller receives a success message string.
 */
package com.dorroria.ui.version;

public interface VersionUtilsStatus {
   public void Success(String msg);
}
