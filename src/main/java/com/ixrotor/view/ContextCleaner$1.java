/*
 * Empty package-private class with no fields or methods.
 */
package com.ixrotor.view;

class ContextCleaner$1 {
}
