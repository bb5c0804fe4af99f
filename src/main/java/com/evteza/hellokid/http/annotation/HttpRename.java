/*
 * Defines a field-only annotation, kept at runtime so reflection can read it, whose single
 * required string gives the replacement field name.
 */
package com.evteza.hellokid.http.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 被此注解标识过的字段，用于请求接口参数时进行字段替换，替换完毕后请求到服务器
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpRename {

    String value();
}
