// Stand-in for the User Messaging Platform's FormError.
package com.google.android.ump;

public interface FormError {
    int getErrorCode();

    String getMessage();
}
