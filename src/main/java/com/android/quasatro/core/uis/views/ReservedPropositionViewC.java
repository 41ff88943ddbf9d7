/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.android.quasatro.core.uis.views;

public abstract class ReservedPropositionViewC {
}
