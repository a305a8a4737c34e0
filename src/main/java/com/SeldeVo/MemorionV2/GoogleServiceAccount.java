/*
 * Declares GoogleServiceAccount, an empty class with no fields or methods.
 */
package com.SeldeVo.MemorionV2;

public class GoogleServiceAccount {
}
