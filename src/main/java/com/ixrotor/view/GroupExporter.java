/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.ixrotor.view;

public class GroupExporter {
}
