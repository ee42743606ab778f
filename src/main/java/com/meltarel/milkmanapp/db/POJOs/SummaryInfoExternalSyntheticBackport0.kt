/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.meltarel.milkmanapp.db.POJOs

class SummaryInfoExternalSyntheticBackport0 {

}
