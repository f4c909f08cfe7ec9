/*
 * Empty serializable type with no fields or methods.
 */
package com.fenrivel.halovpnpro.ui.model;

import java.io.Serializable;

public class SmartServer
 implements Serializable {
}
