// Stand-in for the cloud SDK's query exception: the data file is not set or can't be read.
package com.orm.dao;

public class DbException extends Exception {
    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
