// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Kept at run time: the host finds the blocks' properties by it.
@Retention(RetentionPolicy.RUNTIME)
public @interface SimpleProperty {
  PropertyCategory category() default PropertyCategory.BEHAVIOR;
  String description() default "";
}
