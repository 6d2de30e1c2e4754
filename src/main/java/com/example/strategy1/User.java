/*
 * One-method callback interface taking a message string.
 */
package com.example.strategy1;

public interface User {
	public void callback(String msg);
}
