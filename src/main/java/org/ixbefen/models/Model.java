/*
 * Declares an empty public class Model with no fields or methods.
 */
package org.ixbefen.models;

public class Model {
}
