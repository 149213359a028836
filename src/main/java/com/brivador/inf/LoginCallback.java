/*
 * An empty interface with no methods to implement.
 */
package com.brivador.inf;

public interface LoginCallback {
}
