package com.SeldeVo.MemorionV2;

/**
 * Has no fields or methods; it carries no grave data.
 */
class AnkiGrave                   // maps to graves
{
}
