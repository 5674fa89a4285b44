package com.obbebex.ite.ui.views.helper;

/**
 * The ids shared by the plug-ins of the model platform; the program adds its own in its subclass.
 */
public class GlobalPluginIds {
}
