/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.example.strategy1;

class InitBundle {
}
