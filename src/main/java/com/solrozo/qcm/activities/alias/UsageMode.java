/*
 * Empty base type with no members, extended by PremiumMode and StandardMode.
 */
package com.solrozo.qcm.activities.alias;

public class UsageMode {
}
