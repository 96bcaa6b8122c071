/*
 * Keeps one shared list of image ids whose downloads are running, so startDownload launches at
 * most one ImageDownloader per id at a time. The downloader removes its id when it ends, and its
 * copy loop checks isNotPending to stop early. The list methods are synchronized on the single
 * instance, but getInstance itself is not.
 */
package app.support;

import java.util.ArrayList;

public class ImageDownloadRegistry {

    private ArrayList<String> pendingIds = new ArrayList<>();

    private static ImageDownloadRegistry instance;

    public static ImageDownloadRegistry getInstance() {
        if (instance == null) {
            instance = new ImageDownloadRegistry();
        }
        return instance;
    }

    /**
     * The check and the add happen under the same lock, so two callers with the same id cannot
     * both start a thread.
     */
    public synchronized void startDownload(String imageType, String imageId, String url, String filePath, long totalLength){
        if(!isPending(imageId)){
            pendingIds.add(imageId);
            new ImageDownloader(imageType,imageId, url, filePath, totalLength).start();
        }
    }

    public synchronized boolean isPending(String id){
        return pendingIds.contains(id);
    }

    public synchronized boolean isNotPending(String id){
        return !pendingIds.contains(id);
    }

    public synchronized void removePending(String id){
        pendingIds.remove(id);
    }

}
