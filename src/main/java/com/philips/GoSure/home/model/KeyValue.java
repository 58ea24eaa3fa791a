/*
 * Mutable pair of public strings with no behavior.
 */
package com.philips.GoSure.home.model;

public class KeyValue {
    public String key;
    public String value;

}
