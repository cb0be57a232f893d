package com.lornevex.android.apps.filetransfer.service;

import app.transfer.Kind;

/**
 * Factory method that returns the transfer object based on the request
 * 
 */
public class TransferFactory {

    // Singleton instance
    private static TransferFactory instance = new TransferFactory();

    private TransferFactory() {
    }

    /**
     * Get the singleton instance
     * 
     * @return the factory instance
     */
    public static TransferFactory getInstance() {
        return instance;
    }
    public FileTransfer createHandler(Kind kind) {
         // kind must be non-null. Only GENERAL and PRIMARY map to a handler; any other kind yields
         // null, which run() skips.
         if (kind.equals(Kind.GENERAL)) {
            return new GetFileOperation();
         } else if (kind.equals(Kind.PRIMARY)) {
            return new FileUploader();
         }
        return null;
    }
}
