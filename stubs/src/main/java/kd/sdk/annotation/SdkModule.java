// Stand-in for the platform: declares an SDK module and the packages it includes.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {

    String cloud();

    String app();

    String name();

    String desc() default "";

    String[] includePackages() default {};
}
