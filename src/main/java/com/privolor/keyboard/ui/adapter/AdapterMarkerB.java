/*
 * An empty abstract class: it declares no fields, constructors or methods.
 */
package com.privolor.keyboard.ui.adapter;

public abstract class AdapterMarkerB {
}
