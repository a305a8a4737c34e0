/*
 * Empty class with no members.
 */
package com.SeldeVo.MemorionV2;

public class MediaEncoder {
}
