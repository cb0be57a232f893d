package uk.vallaren.connect.listener;


/**
 * File upload progress.
 */
public interface FileListener {
    void onFileProgress(int index, int count);

    void onFileSent();
}
