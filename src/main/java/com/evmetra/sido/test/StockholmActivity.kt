/*
 * Declares an empty class with no members or behaviour.
 */
package com.evmetra.sido.test

class StockholmActivity
