/*
 * Declares an empty class with no fields or methods.
 */
package com.meltarel.milkmanapp.db.POJOs

class CustomMilkDetailCalculationExternalSyntheticBackport0
