// Stand-in for the User Messaging Platform's FormError, in the package Main imports it from (not served; the stand-in
// consent flow never fails, so none is ever made).
package com.google.android.ump;

public class FormError {
    private FormError() {
    }
}
