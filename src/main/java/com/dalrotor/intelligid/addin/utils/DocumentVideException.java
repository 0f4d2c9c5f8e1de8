/*
 * Checked exception type that adds no fields, constructors or methods to Exception.
 */
package com.dalrotor.intelligid.addin.utils;

public class DocumentVideException extends Exception {

}
