// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.annotations;

public @interface DesignerProperty {
  String PROPERTY_TYPE_BOOLEAN = "boolean";

  String editorType();
  String defaultValue();
}
