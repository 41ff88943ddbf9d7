/*
 * Empty subclass of UsageMode that declares no members of its own.
 */
package com.solrozo.qcm.activities.alias;

public class PremiumMode extends UsageMode{
}
