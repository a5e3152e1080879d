/*
 * Thrown by readStreamBytes once a picked file passes 32 MB; onActivityResult answers it with the
 * error "too_large".
 */
package com.cydevia.miniapi;

public final class TooLargeException extends Exception {
    public TooLargeException() {
        super("more than 32 MB");
    }
}
