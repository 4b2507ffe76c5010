/*
 * Runtime-retained field marker naming one or more entity property paths, which code reads back
 * through reflection.
 */
package kd.hr.hbp.business.service.funcentity.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标注数据报文字段对应的动态业务对象实体字段名
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityFieldProperty {

    public String[] value();

}
