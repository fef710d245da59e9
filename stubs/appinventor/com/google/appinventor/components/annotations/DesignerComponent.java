// Stand-in for App Inventor's component runtime, which no registry serves.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

public @interface DesignerComponent {
  int version();
  ComponentCategory category();
  boolean nonVisible();
  String iconName();
  String description();
}
