package com.lornevex.android.widget;

/**
 * Another name callers use for SymbolCatalog, so that SymbolLibrary.SymbolEntry is
 * SymbolCatalog.SymbolEntry.
 */
public class SymbolLibrary extends SymbolCatalog
{
}
