// Stand-in for the cloud SDK's record class-name annotation: names the cloud class (the key in the
// data file that com.orm.dao.DaoFactory reads) that a record type is stored under.
package com.a.a;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface d {
    String a();
}
