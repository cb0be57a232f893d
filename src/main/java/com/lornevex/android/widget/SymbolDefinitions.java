package com.lornevex.android.widget;

/**
 * Another name callers use for SymbolCatalog, so that SymbolDefinitions.SymbolEntry is
 * SymbolCatalog.SymbolEntry.
 */
public class SymbolDefinitions extends SymbolCatalog
{
}
