/*
 * Defines two string constants naming a successful or a failed outcome.
 */
package com.belnedor.penta.pentanote.api;

public class ApiCode {
    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
}
