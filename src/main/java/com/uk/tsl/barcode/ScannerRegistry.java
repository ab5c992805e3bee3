/*
 * Registers the given scanner as an observer of its own lifecycle field, and does nothing else.
 */
package com.uk.tsl.barcode;

/**
 * Hooks an available scanner into the application's lifecycle, as its siblings do themselves.
 */
class ScannerRegistry
{
    static void register(HostBarcodeScanner scanner)
    {
        scanner.lifecycle.addObserver(scanner);
    }
}
