/*
 * An empty class that declares no fields or methods, only the implicit constructor.
 */
package com.fentalix.controler.tools.guide;

public class GuideManager {
}
