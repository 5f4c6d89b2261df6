/*
 * Declares an empty class with no fields or methods.
 */
package com.selrivik.android.medhelper;

public class UrlValidator {
}
